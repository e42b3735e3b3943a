package com.fenvaro.myshape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;
import android.util.Base64;

import com.fenvaro.cordova.plugin.PingUSB;
import com.fenvaro.stubs.UsbPrinter;

import java.nio.charset.StandardCharsets;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PingUSB's actions through Cordova, stubs/'s UsbPrinter standing in for the printers. */
@RunWith(RobolectricTestRunner.class)
public class PingUSBTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /** ESC/POS: ESC @ resets, ESC t 19 picks code page 858 where byte 0xD5 is the euro sign, GS V 0 cuts. */
    private static final byte[] TICKET = ("\u001B@\u001Bt\u0013MyShape - scontrino di prova\nTotale: 12,50 \u00D5\n"
            + "Grazie e arrivederci!\n\n\n\u001DV\u0000").getBytes(StandardCharsets.ISO_8859_1);
    private final CordovaHost host = new CordovaHost();

    /** The JavaScript side's arguments: ids as decimal strings, as JavaScript sends them. */
    private static String args(byte[] message, int vendorId, int productId) throws Exception {
        JSONObject type = new JSONObject().put("vendor_id", String.valueOf(vendorId))
                .put("product_id", String.valueOf(productId)).put("id", 7);
        JSONObject data = new JSONObject().put("knownPrinterTypes", new JSONArray().put(type));
        if (message != null) {
            data.put("message", Base64.encodeToString(message, Base64.DEFAULT));
        }
        return new JSONArray().put(data.toString()).toString();
    }

    private static void assertAnswer(int status, String message, PluginResult result) {
        assertEquals(message, result.getMessage());
        assertEquals(status, result.getStatus());
    }

    @Test
    public void scopriFindsTheKnownPrinter() throws Exception {
        new UsbPrinter(0x1234, 0x0001).attach(false);
        new UsbPrinter(1027, 24577).attach(false);

        assertAnswer(OK, "{\"id\":7,\"productId\":24577,\"vendorId\":1027}", host.exec("PingUSB", "scopri", args(null, 1027, 24577)));
        assertAnswer(ERROR, "1", host.exec("PingUSB", "scopri", args(null, 1027, 1)));
        assertAnswer(ERROR, "6", host.exec("PingUSB", "scopri", "[\"stampante\"]"));
    }

    @Test
    public void stampaSlicesTheMessageToThePrinterClassInterface() throws Exception {
        UsbPrinter printer = new UsbPrinter(0x0dd4, 0x0205);
        printer.attach(true);

        assertAnswer(OK, "1", host.exec("PingUSB", "stampa", args(TICKET, 0x0dd4, 0x0205)));
        assertArrayEquals(TICKET, printer.received(UsbConstants.USB_CLASS_PRINTER));
        assertEquals(0, printer.received(UsbConstants.USB_CLASS_VENDOR_SPEC).length);
    }

    @Test
    public void stampaReachesMc180AndEclips2OnTheirOwnPaths() throws Exception {
        UsbPrinter mc180 = new UsbPrinter(1027, 24577);
        mc180.attach(true);
        UsbPrinter eclips2 = new UsbPrinter(17224, 21815);
        eclips2.attach(true);

        assertAnswer(OK, "1", host.exec("PingUSB", "stampa", args(TICKET, 1027, 24577)));
        assertArrayEquals(TICKET, mc180.received(UsbConstants.USB_CLASS_VENDOR_SPEC));
        assertEquals(0, mc180.received(UsbConstants.USB_CLASS_PRINTER).length);

        assertAnswer(OK, "1", host.exec("PingUSB", "stampa", args(TICKET, 17224, 21815)));
        assertArrayEquals(TICKET, eclips2.received(UsbConstants.USB_CLASS_PRINTER));
    }

    @Test
    public void stampaWaitsForTheUsersPermission() throws Exception {
        UsbPrinter printer = new UsbPrinter(0x0dd4, 0x0205);
        printer.attach(false);

        String denied = host.send("PingUSB", "stampa", args("prima".getBytes(), 0x0dd4, 0x0205));
        printer.answerPermissionRequest(false);
        assertAnswer(ERROR, String.valueOf(PingUSB.ERROR_PERMISSION_DENIED), host.answer(denied));

        String granted = host.send("PingUSB", "stampa", args(TICKET, 0x0dd4, 0x0205));
        printer.answerPermissionRequest(true);
        assertAnswer(OK, "1", host.answer(granted));
        assertArrayEquals(TICKET, printer.received(UsbConstants.USB_CLASS_PRINTER));
    }

    @Test
    public void stampaNeedsAPrinterInterface() throws Exception {
        new UsbPrinter(0x0dd4, 0x0205, UsbConstants.USB_CLASS_HID, UsbConstants.USB_CLASS_VENDOR_SPEC).attach(true);

        assertAnswer(ERROR, String.valueOf(PingUSB.ERROR_INTERFACE_IS_NULL), host.exec("PingUSB", "stampa", args(TICKET, 0x0dd4, 0x0205)));
    }
}
