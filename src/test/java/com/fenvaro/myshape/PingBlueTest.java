/*
 * Tests PingBlue's actions end to end through CordovaHost. Before each test, Robolectric's
 * shadowed default adapter is set up with Bluetooth on and two bonded, named printers. Arguments
 * are built as the JavaScript side sends them, and each answer is checked by its string message
 * and its status ordinal.
 */
package com.fenvaro.myshape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.apache.cordova.plugin.PingBlue;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PingBlue's actions through Cordova, Robolectric's Bluetooth shadows standing in for printers. */
@RunWith(RobolectricTestRunner.class)
public class PingBlueTest {
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice first = adapter.getRemoteDevice("00:11:22:33:44:55");
    private final BluetoothDevice second = adapter.getRemoteDevice("66:77:88:99:AA:BB");
    private CordovaHost host;

    @Before
    public void setUp() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(first).setName("P1");
        shadowOf(second).setName("P2");
        // Only these two are bonded; other addresses such as 01:02:03:04:05:06 give devices the
        // adapter can reach but has not bonded, which the not-found cases below use.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
        host = new CordovaHost();
    }

    private static String args(String address, String text) {
        String message = Base64.encodeToString(text.getBytes(StandardCharsets.ISO_8859_1), Base64.DEFAULT);
        // trim drops the line end that Base64.DEFAULT appends; the object is put as a string, so
        // the array's one element is text such as {"address":"00:11:22:33:44:55","message":"eA=="}
        // for the message x.
        return new JSONArray().put("{\"address\":\"" + address + "\",\"message\":\"" + message.trim() + "\"}").toString();
    }

    private static void assertAnswer(int status, String message, PluginResult result) {
        assertEquals(message, result.getStrMessage());
        assertEquals(status, result.getStatus());
    }

    @Test
    public void scopriListsBondedDevices() throws Exception {
        PluginResult result = host.exec("PingBlue", "scopri", "[]");

        assertEquals(OK, result.getStatus());
        JSONArray devices = new JSONArray(result.getStrMessage());
        assertEquals(2, devices.length());
        String listed = devices.toString();
        // Checked by containment rather than by position, since the bonded set is a HashSet with
        // no fixed order.
        assertTrue(listed, listed.contains("{\"name\":\"P1\",\"address\":\"00:11:22:33:44:55\"}"));
        assertTrue(listed, listed.contains("{\"name\":\"P2\",\"address\":\"66:77:88:99:AA:BB\"}"));

        shadowOf(adapter).setBondedDevices(new HashSet<>());
        assertAnswer(ERROR, "Nessun dispositivo disponibile.", host.exec("PingBlue", "scopri", "[]"));
    }

    @Test
    public void pairBondsOnlyWithBluetoothAdmin() {
        BluetoothDevice unbonded = adapter.getRemoteDevice("01:02:03:04:05:06");
        // Lets this shadow's createBond report success, so only the missing permission can hold
        // pair back.
        shadowOf(unbonded).setCreatedBond(true);
        String args = "[\"{\\\"address\\\":\\\"01:02:03:04:05:06\\\"}\"]";

        String callbackId = host.send("PingBlue", "pair", args);
        // after(500).never() waits the full 500 ms and fails on any answer: without the
        // permission, pair must stay silent and must have asked the activity for it.
        verify(host.webView, after(500).never()).sendPluginResult(any(), eq(callbackId));
        assertArrayEquals(new String[] {PingBlue.BluetoothPermission},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PingBlue.BluetoothPermission);
        assertAnswer(OK, "Bonded", host.exec("PingBlue", "pair", args));
        assertEquals(BluetoothDevice.BOND_BONDED, unbonded.getBondState());
        // An address the test never set up is expected to give Errore.
        assertAnswer(ERROR, "Errore", host.exec("PingBlue", "pair", args("07:08:09:0A:0B:0C", "")));
        shadowOf(first).setBondState(BluetoothDevice.BOND_BONDED);
        assertAnswer(OK, "Bonded", host.exec("PingBlue", "pair", args(first.getAddress(), "")));
    }

    @Test
    public void connettiThenStampaWritesTheDecodedMessage() throws IOException {
        // Made for the same device and service as PingBlue's connection, so that its output sink,
        // read at the end, shows the bytes stampa wrote.
        BluetoothSocket socket = first.createRfcommSocketToServiceRecord(UUID.fromString(PingBlue.PRINTER_SERVICE_ID));

        assertAnswer(OK, "Stampante connessa", host.exec("PingBlue", "connetti", args(first.getAddress(), "")));
        assertAnswer(OK, "Stampante connessa", host.exec("PingBlue", "connetti", args(first.getAddress(), "")));
        // ESC/POS bytes, 0xD5 being the euro sign in code page 858.
        assertAnswer(OK, "Stampato", host.exec("PingBlue", "stampa", args(first.getAddress(), "\u001B@Totale \u00D5\n")));

        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] received = new byte[sink.available()];
        sink.read(received);
        assertEquals("\u001B@Totale \u00D5\n", new String(received, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void connettiAndStampaRefuseWhatTheyCannotReach() throws IOException {
        // Each test gets a fresh CordovaHost, so no connetti has run yet here.
        assertAnswer(ERROR, "Stampante non connessa", host.exec("PingBlue", "stampa", args(first.getAddress(), "x")));
        assertAnswer(ERROR, "Device non trovato", host.exec("PingBlue", "connetti", args("01:02:03:04:05:06", "")));
        assertAnswer(ERROR, "Device non trovato", host.exec("PingBlue", "stampa", args("01:02:03:04:05:06", "x")));

        BluetoothSocket socket = first.createRfcommSocketToServiceRecord(UUID.fromString(PingBlue.PRINTER_SERVICE_ID));
        // Closing this socket and giving its shadow a connect exception make PingBlue's next
        // connect fail, which BluetoothPrintService.connect turns into Connessione alla stampante
        // non riuscita.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("Stampante spenta"));
        assertAnswer(ERROR, "Connessione alla stampante non riuscita",
                host.exec("PingBlue", "connetti", args(first.getAddress(), "")));
    }

    @Test
    public void everyActionAsksForBluetoothWhenItIsOff() {
        shadowOf(adapter).setEnabled(false);

        // stampaTutto is included although PluginRegistrationTest expects INVALID_ACTION for it
        // with Bluetooth on, so the Bluetooth check is expected to come before the action lookup.
        for (String action : new String[] {"scopri", "pair", "connetti", "stampa", "stampaTutto"}) {
            assertAnswer(ERROR, "Attiva il bluetooth per continuare", host.exec("PingBlue", action, args(first.getAddress(), "x")));
        }
    }
}
