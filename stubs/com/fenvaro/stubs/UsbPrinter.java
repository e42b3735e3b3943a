/*
 * Every endpoint is registered in the static BY_ENDPOINT map, which is how the nested shadows find
 * the printer that owns a transfer or a permission request.
 */
package com.fenvaro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for a USB receipt printer: a device, not rebuilt. It builds the UsbDevice that Android
 * would list and keeps every byte each of its bulk OUT endpoints receives. Its shadows below take
 * the place of Robolectric's for UsbManager.requestPermission, UsbDeviceConnection and UsbRequest;
 * src/test/resources/robolectric.properties switches them on.
 */
public class UsbPrinter {
    private static final Map<UsbEndpoint, UsbPrinter> BY_ENDPOINT = new ConcurrentHashMap<>();
    private static int deviceCount;

    public final UsbDevice device;
    private final Map<UsbEndpoint, ByteArrayOutputStream> received = new ConcurrentHashMap<>();
    private PendingIntent permissionRequest;

    /** A printer with a printer-class and a vendor-specific interface. */
    public UsbPrinter(int vendorId, int productId) {
        this(vendorId, productId, UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_VENDOR_SPEC);
    }

    /** One interface for each class given, each with a bulk IN endpoint first and a bulk OUT one second. */
    public UsbPrinter(int vendorId, int productId, int... interfaceClasses) {
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | (2 * i + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | (2 * i + 2), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            interfaces[i] = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
            interfaces[i].setEndpoints(new UsbEndpoint[] {in, out});
            received.put(out, new ByteArrayOutputStream());
            BY_ENDPOINT.put(in, this);
            BY_ENDPOINT.put(out, this);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        device = new UsbDevice.Builder("/dev/bus/usb/001/" + ++deviceCount, vendorId, productId,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Fenvaro", "USB printer", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the printer in; permitted tells whether the app already holds USB permission for it. */
    public void attach(boolean permitted) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
    }

    /** Every byte that the OUT endpoint of the interface of that class has received, in order. */
    public byte[] received(int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
                return received.get(device.getInterface(i).getEndpoint(1)).toByteArray();
            }
        }
        return null;
    }

    private int receive(UsbEndpoint endpoint, byte[] data, int length) {
        received.get(endpoint).write(data, 0, length);
        return length;
    }

    /** The reply packet read from an IN endpoint: how many bytes the printer has taken so far. */
    private byte[] reply() {
        int total = 0;
        for (ByteArrayOutputStream bytes : received.values()) {
            total += bytes.size();
        }
        return String.valueOf(total).getBytes();
    }

    /**
     * Answers the app's permission request as the user's tap would, once the app has made one:
     * the system grants the permission, if so, and sends the app's PendingIntent with the device.
     */
    public synchronized void answerPermissionRequest(boolean granted) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (permissionRequest == null && System.currentTimeMillis() < deadline) {
            wait(100);
        }
        if (permissionRequest == null) {
            throw new IllegalStateException("No USB permission was requested for " + device.getDeviceName());
        }
        if (granted) {
            shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        }
        permissionRequest.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        permissionRequest = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    public synchronized boolean hasPermissionRequest() {
        return permissionRequest != null;
    }

    @Implements(UsbManager.class)
    public static class ShadowPrinterUsbManager extends ShadowUsbManager {
        /**
         * Unlike Android, which shows the user a dialog and later sends pendingIntent, this only
         * stores the intent for answerPermissionRequest; a device not built by a UsbPrinter is
         * ignored.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            for (UsbPrinter printer : BY_ENDPOINT.values()) {
                if (printer.device == device) {
                    synchronized (printer) {
                        printer.permissionRequest = pendingIntent;
                        printer.notifyAll();
                    }
                    return;
                }
            }
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowPrinterConnection {
        private final Queue<UsbRequest> completed = new ConcurrentLinkedQueue<>();

        /**
         * Always true, whatever the interface or force; Android returns false when the interface
         * cannot be claimed.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        /**
         * Reports the full length at once and ignores timeout; Android's bulkTransfer can return
         * fewer bytes, or a negative value on failure.
         */
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return BY_ENDPOINT.get(endpoint).receive(endpoint, buffer, length);
        }

        /** The oldest completed request; null when none is left, where Android would block. */
        @Implementation
        protected UsbRequest requestWait() {
            return completed.poll();
        }
    }

    @Implements(UsbRequest.class)
    public static class ShadowPrinterRequest {
        @RealObject private UsbRequest realRequest;
        private UsbDeviceConnection connection;
        private UsbEndpoint endpoint;

        /**
         * Accepts any connection and endpoint without opening anything, where Android can return
         * false.
         */
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = connection;
            this.endpoint = endpoint;
            return true;
        }

        /** Completes at once: an OUT request hands the printer the buffer's first length bytes, an IN one gets its reply. */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            UsbPrinter printer = BY_ENDPOINT.get(endpoint);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                printer.receive(endpoint, buffer.array(), length);
            } else {
                byte[] reply = printer.reply();
                buffer.put(reply, 0, Math.min(reply.length, length));
            }
            ShadowPrinterConnection shadowConnection = Shadow.extract(connection);
            shadowConnection.completed.add(realRequest);
            return true;
        }
    }
}
