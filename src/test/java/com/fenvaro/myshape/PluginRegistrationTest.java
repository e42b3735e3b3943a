/*
 * Checks that both plugins are registered through config.xml and that stampaTutto, an action
 * neither of them handles, comes back as INVALID_ACTION.
 */
package com.fenvaro.myshape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistrationTest {
    @Test
    public void unknownActionsOfBothPluginsAreInvalid() {
        // Bluetooth is turned on first, because with it off PingBlue answers every action with its
        // Bluetooth error instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CordovaHost host = new CordovaHost();

        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("PingUSB", "stampaTutto", "[]").getStatus());
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.exec("PingBlue", "stampaTutto", "[]").getStatus());
    }
}
