/*
 * Android Cordova plugin that exposes Bluetooth printing to JavaScript. execute routes action
 * names to code that lists bonded devices, bonds with a device, opens a printer connection and
 * writes Base64-decoded bytes. Each action reads a JSON string from args[0] that carries an
 * "address" and, for printing, a "message". The shared printService is created only by connetti
 * and reused by stampa, so connetti must succeed before stampa can print. stampa, scopri and
 * connetti run on Cordova's thread pool, while pair runs on the thread that calls execute.
 */
package org.apache.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.util.Base64;

import com.fenvaro.cordova.plugin.BluetoothPrintService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingBlue extends CordovaPlugin {

    public boolean printed = false;
    public static final String BluetoothPermission = "android.permission.BLUETOOTH_ADMIN";
    /**
     * The request codes passed to requestPermission tell the Bluetooth and location requests
     * apart.
     */
    public static final int BluetoothPermissionCode = 0;

    public static final String LocationPermission = "android.permission.ACCESS_COARSE_LOCATION";
    public static final int LocationPermissionCode = 1;

    public static final String PRINTER_SERVICE_ID = "00001101-0000-1000-8000-00805F9B34FB";

    /**
     * Stays null until connetti finds a bonded device with the requested address, then lives
     * across calls.
     */
    private BluetoothPrintService printService;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        // This check runs before dispatch, so every action, unknown ones included, is rejected
        // with an error while the adapter is off.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            callbackContext.error("Attiva il bluetooth per continuare");
            return false;
        }

        if ("stampa".equals(action)) {
            // Any exception in the task, including a missing args[0], is reported only as the
            // generic error.
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        stampa(args.getString(0), callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("Errore");
                    }
                }
            };

            // Returning true right away accepts the action, and the result reaches JavaScript
            // later through callbackContext.
            cordova.getThreadPool().execute(r);
            return true;
        }

        if ("scopri".equals(action)) {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    scopri(callbackContext);
                }
            });
            return true;
        }


        if ("pair".equals(action)) {
            // A missing args[0] throws JSONException out of execute here, because this call is not
            // wrapped like the pooled actions.
            pair(args.getString(0), callbackContext);
            return true;
        }

        if ("connetti".equals(action)) {
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        connetti(args.getString(0), callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("Errore");
                    }
                }
            };

            cordova.getThreadPool().execute(r);

            return true;

        }

        // Returning false marks an unrecognised action.
        return false;
    }

    private void connetti(String params, CallbackContext callbackContext) {
        try {
            boolean found = false;
            JSONObject obj = new JSONObject(params);
            // optString yields an empty string when "address" is absent, so no bonded device
            // matches and the not-found error is sent.
            String address = obj.optString("address");

            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (device.getAddress().equals(address)) {
                    found = true;
                    if (printService == null) {
                        // The instance is created once and kept, so a later stampa call finds it.
                        printService = new BluetoothPrintService();
                    }
                    // When the service already reports a connection, success is sent and connect
                    // is not called again.
                    if (printService.getState() == BluetoothPrintService.STATE_CONNECTED) {
                        callbackContext.success("Stampante connessa");
                        break;
                    }
                    // This method sends no result itself on this path; the callback is handed to
                    // connect.
                    printService.connect(device, callbackContext);
                    break;
                }
            }
            if (!found) {
                callbackContext.error("Device non trovato");
            }

        } catch (Exception e) {
            callbackContext.error("Errore msg");
        }

    }

    private void pair(String params, CallbackContext callbackContext) {
        String address = "";
        try {
            JSONObject obj = new JSONObject(params);
            // Unlike the other actions, getString throws when "address" is missing, and that ends
            // the call with an error.
            address = obj.getString("address");

        } catch (JSONException e) {
            callbackContext.error("Errore");
            return;
        }

        // Without the permission, a request is made and this call sends no result, so the caller
        // must try again once it is granted.
        if (cordova.hasPermission(BluetoothPermission)) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = btAdapter.getRemoteDevice(address);

            try {
                // createBond is false when bonding cannot start, as for a device already bonded.
                if (device.createBond() || device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    callbackContext.success("Bonded");
                } else {
                    callbackContext.error("Errore");
                }
            } catch (Exception e) {
                callbackContext.error("Errore");
            }
        } else {
            cordova.requestPermission(this, BluetoothPermissionCode, BluetoothPermission);
        }

    }

    /**
     * Reports only devices that are already bonded and does no discovery; the success value is a
     * JSON array string such as [{"name":"P1","address":"..."}].
     */
    private void scopri(CallbackContext callbackContext) {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        JSONArray array = new JSONArray();
        // Stays true only for an empty bonded set, which produces an error instead of "[]".
        boolean noResult = true;
        for (BluetoothDevice bt : pairedDevices) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("name", bt.getName());
                obj.put("address", bt.getAddress());
            } catch (Exception e) {
                // If a put fails, the object is still added to the array with whatever fields it
                // had already received.
                e.printStackTrace();
            }
            noResult = false;
            array.put(obj);
        }

        if (noResult) {
            callbackContext.error("Nessun dispositivo disponibile.");
        } else callbackContext.success(array.toString());

    }

    /**
     * Discovery-based search: the receiver collects found devices whose names contain "Portrait".
     * When discovery ends, it requests their SDP service UUIDs one device at a time, and each UUID
     * broadcast starts the request for the next queued device until the queue is empty.
     */
    private void _scopri(CallbackContext callbackContext) {
        ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();

        BroadcastReceiver receiver = (new BroadcastReceiver() {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_UUID.equals(action)) {

                    // The array is rebuilt for each broadcast, so a success result holds at most
                    // the one device whose UUIDs arrived after the queue had emptied.
                    JSONArray array = new JSONArray();
                    boolean send = false;

                    BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                    if (uuidExtra != null) {
                        if (uuidExtra.length == 0) {
                            return;
                        }
                        send = true;

                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("name", btDevice.getName());
                            obj.put("address", btDevice.getAddress());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        array.put(obj);
                    }

                    // An empty queue means the chain is over and the callback is answered;
                    // otherwise the next device is dequeued and its UUID fetch keeps the chain
                    // going.
                    if (mDeviceList.isEmpty()) {
                        if (!send) callbackContext.error("Nessun servizio disponibile.");
                        else callbackContext.success(array.toString());
                    } else {
                        BluetoothDevice nextDevice = mDeviceList.remove(0);
                        nextDevice.fetchUuidsWithSdp();
                    }
                }

                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                    // If no matching device was found, discovery is cancelled and an error is
                    // sent; otherwise the first queued device starts the UUID chain.
                    if (mDeviceList.isEmpty()) {
                        mBluetoothAdapter.cancelDiscovery();
                        callbackContext.error("Nessuna stampante disponibile.");
                    } else {
                        BluetoothDevice nextDevice = mDeviceList.remove(0);
                        nextDevice.fetchUuidsWithSdp();
                    }
                    mBluetoothAdapter.cancelDiscovery();
                }

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice paired = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = paired.getName();
                    paired.getBluetoothClass();
                    // Devices that report no name are skipped, and so is any name lacking
                    // "Portrait".
                    if (deviceName != null && deviceName.contains("Portrait")) {
                        mDeviceList.add(paired);
                    }
                }
            }
        });


        // The location request does not stop the code, which goes on to the Bluetooth permission
        // check either way.
        if (!cordova.hasPermission(LocationPermission)) {
            cordova.requestPermission(this, LocationPermissionCode, LocationPermission);
        }

        if (cordova.hasPermission(BluetoothPermission)) {
            // Discovery starts before the receiver is registered.
            BluetoothAdapter.getDefaultAdapter().startDiscovery();

            IntentFilter filter = new IntentFilter();
            // STATE_CHANGED and DISCOVERY_STARTED broadcasts reach onReceive but match none of its
            // branches.
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_UUID);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            cordova.getActivity().registerReceiver(receiver, filter);
        } else {
            cordova.requestPermission(this, BluetoothPermissionCode, BluetoothPermission);
        }
    }

    private void stampa(String params, CallbackContext callbackContext) {

        try {
            JSONObject obj = new JSONObject(params);
            // A missing "message" gives an empty string, which decodes to zero bytes.
            String message = obj.optString("message");
            // The decoded bytes pass through a String here and are turned back into bytes at the
            // write below, with ISO-8859-1 both times so that every byte value comes back as it was.
            message = new String(Base64.decode(message, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
            boolean found = false;
            String address = obj.optString("address");

            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                // The address must still be in the bonded set, even though printService already
                // holds its own connection.
                if (device.getAddress().equals(address)) {
                    found = true;

                    // A null service means connetti has not yet created one.
                    if (printService == null) {
                        callbackContext.error("Stampante non connessa");
                        break;
                    }
                    System.out.println("Inizio invio byte");
                    printService.write(message.getBytes(StandardCharsets.ISO_8859_1));
                    System.out.println("Invio byte concluso");
                    // Success is sent as soon as write returns.
                    callbackContext.success("Stampato");
                    break;
                }
            }

            if (!found)
                callbackContext.error("Device non trovato");

        } catch (Exception e) {
            // Invalid JSON or Base64 input, or any failure while writing, ends here with a single
            // generic error.
            callbackContext.error("Errore msg");
        }

    }
}
