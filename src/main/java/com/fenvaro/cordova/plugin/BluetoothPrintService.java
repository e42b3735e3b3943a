/*
 * Holds at most one RFCOMM socket to a printer plus a state flag: connect opens it and answers the
 * Cordova callback, and write sends bytes through it only while the state is STATE_CONNECTED. All
 * three methods lock the same instance, so a write never sees a socket and a state that disagree,
 * and it waits while a connect is still blocking.
 */
package com.fenvaro.cordova.plugin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.plugin.PingBlue;

/**
 * Keeps one RFCOMM connection to a Bluetooth printer for PingBlue. connect runs on the caller's
 * thread (PingBlue calls it from the Cordova thread pool) and answers the callback it is given.
 */
public class BluetoothPrintService {
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTED = 3;

    private int state = STATE_NONE;
    private BluetoothSocket socket;

    public synchronized int getState() {
        return state;
    }

    /**
     * Opens a socket to the serial-port service PingBlue.PRINTER_SERVICE_ID of device and
     * connects it; success "Stampante connessa" or an error once the attempt ends.
     */
    public synchronized void connect(BluetoothDevice device, CallbackContext callbackContext) {
        // Declared outside the try so that the catch can close a socket that was created but
        // failed to connect.
        BluetoothSocket newSocket = null;
        try {
            newSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(PingBlue.PRINTER_SERVICE_ID));
            newSocket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            if (newSocket != null) {
                try {
                    newSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // A failed attempt also drops any earlier connection, so a later write throws
            // Stampante non connessa until a connect succeeds.
            socket = null;
            state = STATE_NONE;
            callbackContext.error("Connessione alla stampante non riuscita");
            return;
        }
        socket = newSocket;
        state = STATE_CONNECTED;
        callbackContext.success("Stampante connessa");
    }

    /**
     * Writes bytes to the connected printer; without a connection, or when the write fails, an
     * IOException reaches the caller.
     */
    public synchronized void write(byte[] bytes) throws IOException {
        if (state != STATE_CONNECTED) {
            throw new IOException("Stampante non connessa");
        }
        // The flush pushes out any bytes the stream still holds, so the printer gets them with
        // this call rather than a later one.
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }
}
