/*
 * Builds a Cordova PluginManager from the app's config.xml on a Robolectric activity and a mocked
 * WebView, then drives plugin actions by callback id. send dispatches and returns at once, answer
 * waits until the WebView mock receives that id's result, and exec chains the two. Callback ids
 * must stay unique within one host, or answer could match the wrong call.
 */
package com.fenvaro.myshape;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;

/**
 * The Cordova host's part, as CordovaActivity does it: the plugins registered in the app's
 * res/xml/config.xml, called as the JavaScript bridge calls them. The WebView is a mock; the
 * answers that JavaScript would get arrive at its sendPluginResult.
 */
public class CordovaHost {
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    public final CordovaWebView webView = mock(CordovaWebView.class);
    public final PluginManager pluginManager;
    private int callbackCount;

    public CordovaHost() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), parser.getPluginEntries());
    }

    /** Sends cordova.exec(service, action, args) and returns its callback id at once. */
    public String send(String service, String action, String argsJson) {
        // The service name plus one counter shared by all services, so a first call gives
        // PingBlue1 and a following PingUSB call gives PingUSB2.
        String callbackId = service + ++callbackCount;
        pluginManager.exec(service, action, callbackId, argsJson);
        return callbackId;
    }

    /** Waits for the answer to callbackId, as JavaScript's success or error callback gets it. */
    public PluginResult answer(String callbackId) {
        ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
        // Waits up to 10 seconds for a sendPluginResult carrying this id, so results that plugin
        // threads post later are still caught; if none arrives in time, the test fails with a
        // Mockito error.
        verify(webView, timeout(10000)).sendPluginResult(result.capture(), eq(callbackId));
        return result.getValue();
    }

    public PluginResult exec(String service, String action, String argsJson) {
        return answer(send(service, action, argsJson));
    }
}
