/*
 * Drives the plugins as a runnable script rather than asserting anything. It grants every
 * permission the app's manifest requests and attaches the USB printers and bonded Bluetooth
 * devices named by system properties. It then replays each call line, printing its status and
 * message, and finally prints what each printer received. While a call is pending, it grants any
 * USB permission request the printers have seen.
 */
package com.fenvaro.myshape;

import static org.mockito.Mockito.mockingDetails;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;

import com.fenvaro.stubs.UsbPrinter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.apache.cordova.plugin.PingBlue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.invocation.Invocation;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Cordova host for the calls in the file -Dcalls names (SERVICE ACTION ARGS,
 * one a line), with the stand-in printers -Dusb=VID:PID,... and -Dbluetooth=ADDRESS,... attached,
 * and prints each answer, then what the printers received. Run with -Dtest=PrinterExample.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    private final CordovaHost host = new CordovaHost();
    private final List<UsbPrinter> usbPrinters = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String packageName = host.activity.getPackageName();
        // Granting the manifest's own permission list up front keeps plugins from waiting on a
        // runtime permission prompt.
        shadowOf(host.activity.getApplication()).grantPermissions(host.activity.getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions);

        // An unset property splits into one empty string, which the check skips; ids are parsed as
        // decimal, so 1027:24577 works, while a hex form such as 0x0dd4 throws
        // NumberFormatException.
        for (String ids : System.getProperty("usb", "").split(",")) {
            if (!ids.isEmpty()) {
                String[] vendorAndProduct = ids.split(":");
                UsbPrinter printer = new UsbPrinter(Integer.parseInt(vendorAndProduct[0]), Integer.parseInt(vendorAndProduct[1]));
                // Attached without permission, so every USB call goes through the permission
                // request that the waiting loop below grants.
                printer.attach(false);
                usbPrinters.add(printer);
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String address : System.getProperty("bluetooth", "").split(",")) {
            if (!address.isEmpty()) {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                // Names follow the order in the property: the first address becomes Stampante 1.
                shadowOf(device).setName("Stampante " + (bonded.size() + 1));
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                bonded.add(device);
            }
        }
        shadowOf(adapter).setBondedDevices(bonded);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Split into at most three fields so the JSON arguments keep their spaces; a blank
            // line, or one without arguments, is skipped.
            String[] call = line.trim().split("\\s+", 3);
            if (call.length < 3) {
                continue;
            }
            String callbackId = host.send(call[0], call[1], call[2]);
            // Polls every 50 ms for at most 300 rounds, about 15 seconds, granting pending USB
            // requests; after that, answer waits up to 10 more seconds and fails if nothing came.
            for (int i = 0; i < 300 && !answered(callbackId); i++) {
                for (UsbPrinter printer : usbPrinters) {
                    if (printer.hasPermissionRequest()) {
                        printer.answerPermissionRequest(true);
                    }
                }
                Thread.sleep(50);
            }
            PluginResult result = host.answer(callbackId);
            System.out.println(call[0] + " " + call[1] + " -> "
                    + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
        }

        for (UsbPrinter printer : usbPrinters) {
            System.out.println("USB " + printer.device.getVendorId() + ":" + printer.device.getProductId()
                    + " printer interface received: " + new String(printer.received(UsbConstants.USB_CLASS_PRINTER))
                    + "\n  vendor-specific interface received: " + new String(printer.received(UsbConstants.USB_CLASS_VENDOR_SPEC)));
        }
        if (!bonded.isEmpty()) {
            // Only one bonded device's sink is read, and with several addresses, which one comes
            // first follows HashSet order.
            InputStream sink = shadowOf(bonded.iterator().next()
                    .createRfcommSocketToServiceRecord(UUID.fromString(PingBlue.PRINTER_SERVICE_ID))).getOutputStreamSink();
            byte[] received = new byte[sink.available()];
            sink.read(received);
            System.out.println("Bluetooth socket received: " + new String(received));
        }
    }

    /**
     * Scans the mock's recorded invocations instead of using verify, so it can be polled without
     * failing; the second argument of sendPluginResult is the callback id.
     */
    private boolean answered(String callbackId) {
        for (Invocation invocation : mockingDetails(host.webView).getInvocations()) {
            if (invocation.getMethod().getName().equals("sendPluginResult") && callbackId.equals(invocation.getArgument(1))) {
                return true;
            }
        }
        return false;
    }
}
