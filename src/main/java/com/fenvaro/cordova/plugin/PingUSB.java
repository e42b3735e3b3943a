/*
 * Finds a USB printer whose vendor and product ids match a list sent from JavaScript, then sends
 * it base64-decoded print data in slices no larger than one USB packet. execute runs the "stampa"
 * (print) and "scopri" (discover) actions on the Cordova thread pool, and results come back later
 * through callbacks. If the app lacks USB permission, the message is kept in _instructions and
 * mUsbReceiver finishes the print once the system broadcasts the permission result. Devices
 * matching the ECLIPS2 ids take a path of queued UsbRequest writes and reads on a separate thread.
 * Every other matched device gets blocking bulk transfers on the pool.
 */
package com.fenvaro.cordova.plugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingUSB extends CordovaPlugin {
    private static final boolean DEBUG = false;
    /**
     * The error codes are passed to callbackContext.error as plain ints, so the JavaScript side
     * receives a bare number, not an object.
     */
    public static final int ERROR_PRINTER_NOT_FOUND = 1;
    public static final int ERROR_INTERFACE_IS_NULL = 2;
    public static final int ERROR_CONNECTION_IS_NULL = 3;
    public static final int ERROR_PERMISSION_DENIED = 4;
    public static final int ERROR_ENDPOINT_IS_NULL = 5;
    public static final int ERROR_INVALID_MESSAGE_FORMAT = 6;
    /**
     * The same action string serves as the receiver's filter and as the intent wrapped in the
     * permission PendingIntent, so the two must stay equal or the permission result is never seen.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenvaro.cordova.plugin.USB_PERMISSION";
    private static final String ECLIPS2_INSERT_SHEET = ";:H A L0 ECN U P1;US8;US5;PU1344,0;US6;PU2368,0;PU320,0;!PG;";
    private static final String ECLIPS2_EJECT_SHEET = ";:H A L0 ECN U P1;US8;US10;PU-5659,0;!PG;";
    /**
     * A device with both of these ids goes to _doEclips2Print, both in _connectPrinter and in the
     * receiver; any other matched device goes to _doPrint.
     */
    private static final int ECLIPS2_PRODUCT_ID = 0x5537;
    private static final int ECLIPS2_VENDOR_ID = 0x4348;
    /**
     * A device with both MC180 ids makes _doPrint look for a vendor-specific interface instead of
     * a printer-class one.
     */
    private static final int MC180_PRODUCT_ID = 0x6001;
    private static final int MC180_VENDOR_ID = 0x403;
    /**
     * Every execute call overwrites this field, and the print workers and the receiver report
     * through it, so a result reaches whichever call came last.
     */
    private CallbackContext _callbackContext;
    /**
     * Holds the base64 message while a permission request is pending; the receiver reads it when
     * permission is granted, then clears it.
     */
    private String _instructions;

    @Override
    protected void pluginInitialize() {
        // The receiver is registered for the whole plugin lifetime, because a permission result
        // can arrive after _connectPrinter has already returned.
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        cordova.getContext().registerReceiver(mUsbReceiver, filter);
    }

    @Override
    public void onDestroy() {
        cordova.getContext().unregisterReceiver(mUsbReceiver);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        _callbackContext = callbackContext;
        if ("stampa".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    _connectPrinter(args.getString(0), callbackContext);
                } catch (Exception e) {
                    if (DEBUG) e.printStackTrace();
                    callbackContext.error("Errore");
                }
            });
            return true;
        }
        if ("scopri".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                try {
                    _discoverPrinter(args.getString(0), callbackContext);
                } catch (Exception e) {
                    if (DEBUG) e.printStackTrace();
                    callbackContext.error("Errore");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Handles only the permission broadcast. When permission is granted and the device extra is
     * present, it makes the same ECLIPS2-or-other choice as _connectPrinter, using the stored
     * _instructions. A denial reports ERROR_PERMISSION_DENIED. A grant with no device sends no
     * callback and keeps _instructions. The synchronized block locks the receiver object, not the
     * plugin.
     */
    final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            if (device.getVendorId() == ECLIPS2_VENDOR_ID &&
                                    device.getProductId() == ECLIPS2_PRODUCT_ID) {
                                if (DEBUG) System.out.println("Printing int Eclips2 mode");
                                _doEclips2Print(_instructions, device);
                            } else {
                                if (DEBUG) System.out.println("Printing int CLP 7xx mode");
                                _doPrint(_instructions, device);
                            }
                            // Clearing is safe at this point because both print methods have
                            // already received the string as an argument and their queued lambdas
                            // capture that argument.
                            _instructions = null;
                        }
                    } else {
                        _callbackContext.error(ERROR_PERMISSION_DENIED);
                    }
                }
            }
        }
    };

    /**
     * rawData must hold "message" (base64) and "knownPrinterTypes", an array of objects whose
     * "vendor_id" and "product_id" are decimal strings. For example, an entry
     * {"vendor_id":"100","product_id":"200"} matches a device reporting vendor 100 and product
     * 200. Returns true once a print or a permission request has started; execute ignores the
     * return value.
     */
    private boolean _connectPrinter(String rawData, CallbackContext callbackContext) {
        JSONArray knownPrinterTypes;
        UsbDevice printerDevice = null;
        String message;

        Context context = cordova.getActivity().getApplicationContext();

        try {
            JSONObject data = new JSONObject(rawData);

            message = data.getString("message");
            // Invalid Base64 is refused here, before a device is opened.
            Base64.decode(message, Base64.DEFAULT);
            knownPrinterTypes = data.getJSONArray("knownPrinterTypes");
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            callbackContext.error(ERROR_INVALID_MESSAGE_FORMAT);
            return false;
        }

        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        // With no attached devices the whole block is skipped, and the null check below reports
        // ERROR_PRINTER_NOT_FOUND.
        if (deviceList.size() > 0) {
            String usbDevices = "";
            for (UsbDevice device : deviceList.values()) {
                usbDevices += "\nDeviceID: " + device.getDeviceId() + "\n" +
                        "DeviceName: " + device.getDeviceName() + "\n" +
                        "Protocol: " + device.getDeviceProtocol() + "\n" +
                        "Product Name: " + device.getProductName() + "\n" +
                        "Manufacturer Name: " + device.getManufacturerName() + "\n" +
                        "DeviceClass: " + device.getDeviceClass() + " - " + _translateDeviceClass(device.getDeviceClass()) + "\n" +
                        "DeviceSubClass: " + device.getDeviceSubclass() + "\n" +
                        "VendorID: " + device.getVendorId() + "\n" +
                        "ProductID: " + device.getProductId() + "\n";

                // break leaves only this inner loop. The outer loop goes on, so when several
                // attached devices match, the last one visited wins. Entries missing a key are
                // skipped through the JSONException catch.
                for (int i = 0; i < knownPrinterTypes.length(); i++) {
                    try {
                        JSONObject obj = knownPrinterTypes.getJSONObject(i);
                        int vendorId = Integer.parseInt(obj.getString("vendor_id"));
                        int productId = Integer.parseInt(obj.getString("product_id"));

                        if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                            printerDevice = device;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // These prints run whether DEBUG is set or not.
            System.out.println("USB devices found:");
            System.out.println(usbDevices);

            if (printerDevice != null) {
                // With permission already held, printing starts at once, and _instructions is
                // cleared so no earlier pending message is left behind.
                if (mUsbManager.hasPermission(printerDevice)) {
                    _instructions = null;
                    if (printerDevice.getVendorId() == ECLIPS2_VENDOR_ID &&
                            printerDevice.getProductId() == ECLIPS2_PRODUCT_ID) {
                        if (DEBUG) System.out.println("Printing int Eclips2 mode");
                        _doEclips2Print(message, printerDevice);
                    } else {
                        if (DEBUG) System.out.println("Printing int CLP 7xx mode");
                        _doPrint(message, printerDevice);
                    }
                } else {
                    if (DEBUG) System.out.println("Requesting printer permission");
                    _instructions = message;
                    // The system adds EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to this broadcast,
                    // which mUsbReceiver reads; the user's answer arrives asynchronously.
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(
                            context,
                            0,
                            new Intent(ACTION_USB_PERMISSION),
                            0);

                    mUsbManager.requestPermission(printerDevice, permissionIntent);
                }
            }
        }

        if (printerDevice == null) {
            callbackContext.error(ERROR_PRINTER_NOT_FOUND);
            return false;
        }

        return true;
    }

    /**
     * Matches devices against "knownPrinterTypes" only. On a match it sends success with the
     * entry's "id" and the device's ids. For example, entry
     * {"id":3,"vendor_id":"100","product_id":"200"} and a device with vendor 100 and product 200
     * give {"id":3,"productId":200,"vendorId":100}. As in _connectPrinter, the last matching
     * device wins.
     */
    private boolean _discoverPrinter(String rawData, CallbackContext callbackContext) {
        JSONArray knownPrinterTypes;

        try {
            JSONObject data = new JSONObject(rawData);

            knownPrinterTypes = data.getJSONArray("knownPrinterTypes");
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(ERROR_INVALID_MESSAGE_FORMAT);
            return false;
        }

        Context context = cordova.getActivity().getApplicationContext();
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        int printerTypeId = -1;
        // An empty device list is reported as ERROR_PRINTER_NOT_FOUND in the else branch below.
        if (deviceList.size() > 0) {
            UsbDevice printerDevice = null;
            String usbDevices = "";

            for (UsbDevice device : deviceList.values()) {
                usbDevices += "\nDeviceID: " + device.getDeviceId() + "\n" +
                        "DeviceName: " + device.getDeviceName() + "\n" +
                        "Protocol: " + device.getDeviceProtocol() + "\n" +
                        "Product Name: " + device.getProductName() + "\n" +
                        "Manufacturer Name: " + device.getManufacturerName() + "\n" +
                        "DeviceClass: " + device.getDeviceClass() + " - " + _translateDeviceClass(device.getDeviceClass()) + "\n" +
                        "DeviceSubClass: " + device.getDeviceSubclass() + "\n" +
                        "VendorID: " + device.getVendorId() + "\n" +
                        "ProductID: " + device.getProductId() + "\n";

                for (int i = 0; i < knownPrinterTypes.length(); i++) {
                    try {
                        JSONObject obj = knownPrinterTypes.getJSONObject(i);
                        int vendorId = Integer.parseInt(obj.getString("vendor_id"));
                        int productId = Integer.parseInt(obj.getString("product_id"));

                        if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                            // If "id" is missing, getInt throws before printerDevice is set,
                            // so the entry is skipped like one missing another key.
                            printerTypeId = obj.getInt("id");
                            printerDevice = device;
                            break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            System.out.println("USB devices found:");
            System.out.println(usbDevices);

            if (printerDevice == null) {
                callbackContext.error(ERROR_PRINTER_NOT_FOUND);
                return false;
            } else {
                JSONObject obj = new JSONObject();

                try {
                    obj.put("id", printerTypeId);
                    obj.put("productId", printerDevice.getProductId());
                    obj.put("vendorId", printerDevice.getVendorId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                callbackContext.success(obj);
            }
        } else {
            callbackContext.error(ERROR_PRINTER_NOT_FOUND);
            return false;
        }

        return true;
    }

    /**
     * Runs on the pool and returns true at once. It picks an interface by class, takes its first
     * bulk OUT endpoint, opens and claims the device, and writes the decoded bytes. Every failure
     * step reports a specific error code through _callbackContext and stops.
     */
    private boolean _doPrint(String message, UsbDevice printerDevice) {
        cordova.getThreadPool().execute(() -> {
            UsbInterface usbInterfaceOut = null;
            UsbEndpoint endpointOut = null;
            // There is no break, so when several interfaces have the wanted class, the last one is
            // used.
            for (int i = 0; i < printerDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = printerDevice.getInterface(i);

                if (printerDevice.getVendorId() == MC180_VENDOR_ID &&
                        printerDevice.getProductId() == MC180_PRODUCT_ID) {
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                        usbInterfaceOut = usbInterface;
                    }
                } else {
                    if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        usbInterfaceOut = usbInterface;
                    }
                }
            }

            if (usbInterfaceOut == null) {
                _callbackContext.error(ERROR_INTERFACE_IS_NULL);
                return;
            }

            // Only bulk OUT endpoints qualify; the first one found is used.
            for (int i = 0; i < usbInterfaceOut.getEndpointCount(); i++) {
                UsbEndpoint usbEndpoint = usbInterfaceOut.getEndpoint(i);

                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = usbEndpoint;
                    break;
                }
            }

            if (endpointOut == null) {
                _callbackContext.error(ERROR_ENDPOINT_IS_NULL);
                return;
            }

            UsbDeviceConnection usbDeviceConnection = ((UsbManager) cordova.getContext().getSystemService(Context.USB_SERVICE)).openDevice(printerDevice);

            if (usbDeviceConnection == null) {
                _callbackContext.error(ERROR_CONNECTION_IS_NULL);
                return;
            }
            // Passing true as force lets the claim detach a kernel driver that holds the
            // interface.
            usbDeviceConnection.claimInterface(usbInterfaceOut, true);
            // ISO-8859-1 maps each decoded byte to one character and back, so string offsets equal
            // byte offsets.
            String oneToOnePrintData = new String(Base64.decode(message, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
            int endPointMaxSize = endpointOut.getMaxPacketSize();
            //Split il messaggio in slice della misura del buffer usb che altrimenti la stampante non riceve il comando
            for (int offset = 0; offset < oneToOnePrintData.length(); offset = offset + endPointMaxSize) {
                int end = offset + endPointMaxSize;
                end = (end >= oneToOnePrintData.length()) ? oneToOnePrintData.length() : end;
                byte[] messageByteArray = oneToOnePrintData.substring(offset, end).getBytes(StandardCharsets.ISO_8859_1);
                // A timeout of 0 makes bulkTransfer wait with no limit. The returned count is only
                // logged, and success(1) is sent after the loop whatever the counts were.
                int response = usbDeviceConnection.bulkTransfer(endpointOut, messageByteArray, messageByteArray.length, 0);
                System.out.println("STATUS USB PRINT " + response);
                /* in caso di printDataSlided print slided, aspetta Tot millisecondi tra lo slice per non riempire il buffer della stampante*/
                if (end < oneToOnePrintData.length()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            usbDeviceConnection.releaseInterface(usbInterfaceOut);
            usbDeviceConnection.close();
            _callbackContext.success(1);
        });

        return true;
    }

    /**
     * Always uses interface 0 and picks endpoints by position. If the claim fails, both endpoints
     * stay null, so the connection is closed and ERROR_ENDPOINT_IS_NULL is reported. Sending
     * happens on a separate thread, which this pool task joins.
     */
    private boolean _doEclips2Print(String message, UsbDevice printerDevice) {
        cordova.getThreadPool().execute(() -> {
            final UsbManager mUsbManager = (UsbManager) cordova.getContext().getSystemService(Context.USB_SERVICE);

            UsbInterface usbInterface = printerDevice.getInterface(0);
            UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(printerDevice);
            if (usbDeviceConnection == null) {
                _callbackContext.error(ERROR_CONNECTION_IS_NULL);
                return;
            }
            UsbEndpoint usbEndpointIn;
            UsbEndpoint usbEndpointOut;

            boolean claimed = usbDeviceConnection.claimInterface(usbInterface, true);
            usbEndpointIn = usbEndpointOut = null;

            try {
                if (claimed) {
                    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                        UsbEndpoint usbEndpoint = usbInterface.getEndpoint(i);

                        // the first endpoint is read from, the second one is written to
                        if (i == 0) {
                            usbEndpointIn = usbEndpoint;
                        } else if (i == 1) {
                            usbEndpointOut = usbEndpoint;
                        }
                    }

                    if (DEBUG)
                        System.out.println("Eclips2 endpoints: " + usbEndpointIn + ", " + usbEndpointOut);
                }

                // Because index 0 is assigned before index 1, a non-null OUT endpoint here means
                // the IN endpoint is also set.
                if (usbEndpointOut == null) {
                    usbDeviceConnection.close();
                    _callbackContext.error(ERROR_ENDPOINT_IS_NULL);
                    return;
                }

                Thread thread = _eclipse2SendPrintData(
                        new String(Base64.decode(message, Base64.DEFAULT), StandardCharsets.ISO_8859_1),
                        usbDeviceConnection,
                        usbEndpointIn,
                        usbEndpointOut);

                // join waits until every slice is sent; the pool thread then pauses one more second
                // before the interface is released and success is reported.
                thread.join();
                Thread.sleep(1000);

                if (DEBUG)
                    System.out.println("Returning Eclipse paper to rest position...");

                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
                _callbackContext.success(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        return true;
    }

    /**
     * The lock on the plugin is held only while the thread is created and started, not while data
     * is sent. Each slice goes through sendCommand, which waits for the write to complete and then
     * reads one packet back. The caller must join the returned thread before closing the
     * connection.
     */
    synchronized private Thread _eclipse2SendPrintData(String messaggio, UsbDeviceConnection usbDeviceConnection, final UsbEndpoint usbEndpointIn, final UsbEndpoint usbEndpointOut) {
        final int LunghezzaTotale = messaggio.length();
        final int LunghezzaMaxInvio = usbEndpointOut.getMaxPacketSize();

        // This is a plain Thread, not a pool task, so the pool task in _doEclips2Print can block
        // on join without taking up a second pool slot.
        Thread thread = new Thread() {
            public void run() {
                for (int offset = 0; offset < LunghezzaTotale; offset = offset + LunghezzaMaxInvio) {
                    int end = offset + LunghezzaMaxInvio;
                    end = (end >= LunghezzaTotale) ? LunghezzaTotale : end;
                    String messageSliced = messaggio.substring(offset, end);
                    // ISO-8859-1 turns each character back into the one byte it was decoded from,
                    // so a slice is at most LunghezzaMaxInvio bytes.
                    byte[] messageByteArray = messageSliced.getBytes(StandardCharsets.ISO_8859_1);
                    try {
                        sendCommand(messageByteArray, usbDeviceConnection, usbEndpointOut, usbEndpointIn, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    /* in caso di printDataSlided print slided, aspetta Tot millisecondi tra lo slice per non riempire il buffer della stampante*/
                    if (end < LunghezzaTotale) {
                        try {
                            // The pause is 200 ms here, against 100 ms in _doPrint, and is
                            // likewise skipped after the final slice.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        thread.start();
        return thread;
    }

    /**
     * Used only to label devices in the logged listing; classes not covered by a case return the
     * default text.
     */
    private String _translateDeviceClass(int deviceClass) {
        switch (deviceClass) {
            case UsbConstants.USB_CLASS_APP_SPEC:
                return "Application specific USB class";

            case UsbConstants.USB_CLASS_AUDIO:
                return "USB class for audio devices";

            case UsbConstants.USB_CLASS_CDC_DATA:
                return "USB class for CDC devices (communications device class)";

            case UsbConstants.USB_CLASS_COMM:
                return "USB class for communication devices";

            case UsbConstants.USB_CLASS_CONTENT_SEC:
                return "USB class for content security devices";

            case UsbConstants.USB_CLASS_CSCID:
                return "USB class for content smart card devices";

            case UsbConstants.USB_CLASS_HID:
                return "USB class for human interface devices (for example, mice and keyboards)";

            case UsbConstants.USB_CLASS_HUB:
                return "USB class for USB hubs";

            case UsbConstants.USB_CLASS_MASS_STORAGE:
                return "USB class for mass storage devices";

            case UsbConstants.USB_CLASS_MISC:
                return "USB class for wireless miscellaneous devices";

            case UsbConstants.USB_CLASS_PER_INTERFACE:
                return "USB class indicating that the class is determined on a per-interface basis";

            case UsbConstants.USB_CLASS_PHYSICA:
                return "USB class for physical devices";

            case UsbConstants.USB_CLASS_PRINTER:
                return "USB class for printers";

            case UsbConstants.USB_CLASS_STILL_IMAGE:
                return "USB class for still image devices (digital cameras)";

            case UsbConstants.USB_CLASS_VENDOR_SPEC:
                return "Vendor specific USB class";

            case UsbConstants.USB_CLASS_VIDEO:
                return "USB class for video devices";

            case UsbConstants.USB_CLASS_WIRELESS_CONTROLLER:
                return "USB class for wireless controller devices";

            default:
                return "Unknown USB class!";

        }
    }

    /**
     * Returns what read returns, which is the full packet-sized buffer or null;
     * _eclipse2SendPrintData ignores it.
     */
    public byte[] sendCommand(byte[] command, UsbDeviceConnection connection, UsbEndpoint outEndPoint, UsbEndpoint usbEndpointIn, boolean bulk) throws IOException {
        UsbRequest usbRequest = write(command, connection, outEndPoint);
        return read(usbRequest, connection, usbEndpointIn, bulk);
    }

    /**
     * Queues the write asynchronously and returns the request so that read can recognise its
     * completion through requestWait. The buffer is sized to exactly the command length.
     */
    public UsbRequest write(byte[] command, UsbDeviceConnection connection, UsbEndpoint outEndPoint) throws IOException {
        ByteBuffer byteBuffer = ByteBuffer.allocate(command.length);
        UsbRequest usbRequest = new UsbRequest();

        usbRequest.initialize(connection, outEndPoint);
        byteBuffer.put(command);
        usbRequest.queue(byteBuffer, command.length);

        if (DEBUG)
            System.out.println("Write " + command.length + " bytes to " + outEndPoint);

        return usbRequest;
    }

    /**
     * requestWait returns the next completed request on the connection. A read of one max-size
     * packet is queued only when that request equals the write request. When line is true, the
     * code waits for a second completion before returning. The whole backing array is returned, as
     * long as the packet size, however many bytes arrived. Null is returned when another request
     * completed first or queueing failed.
     */
    public byte[] read(UsbRequest usbRequest, UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, boolean line)
            throws IOException {
        byte[] result = null;
        ByteBuffer byteBuffer = ByteBuffer.allocate(usbEndpoint.getMaxPacketSize());
        if (usbRequest.equals(usbDeviceConnection.requestWait())) {
            usbRequest = new UsbRequest();
            usbRequest.initialize(usbDeviceConnection, usbEndpoint);
            if (usbRequest.queue(byteBuffer, usbEndpoint.getMaxPacketSize())) {
                if (line)
                    usbDeviceConnection.requestWait();
                result = byteBuffer.array();

                if (DEBUG)
                    System.out.println("Read " + byteBuffer.array().length + " bytes from " + usbEndpoint);
            }
        }
        return result;
    }
}
