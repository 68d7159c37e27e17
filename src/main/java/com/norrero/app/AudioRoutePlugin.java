/*
 * Exposes a Capacitor plugin that watches for headphones and Bluetooth audio outputs and tells the
 * page when one appears or disappears. startListening registers an AudioDeviceCallback on the main
 * looper and records whether an external output is already present. Each add or remove event
 * recomputes that state and emits audioRouteChanged only when it flips. When an output connects
 * while AudioSessionPlugin.recordingActive is false, the audio mode is reset to normal with SCO
 * and speakerphone off. stopListening and destroy both unregister the callback.
 */
package com.norrero.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

    private static final String TAG = "AudioRoutePlugin";

    private static final String EVENT_ROUTE_CHANGED = "audioRouteChanged";

    private AudioManager audioManager;
    private AudioDeviceCallback deviceCallback;
    /**
     * Guards startListening, so a repeated call succeeds without registering twice; stopListening
     * and handleOnDestroy clear it.
     */
    private boolean listening = false;

    /**
     * Last observed presence of an external output; handleDevicesChanged compares against it so
     * that only real transitions produce events.
     */
    private boolean externalConnected = false;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "AudioRoutePlugin loaded");
    }

    @Override
    protected void handleOnDestroy() {
        // The callback is removed on destroy so the AudioManager stops calling into this plugin.
        unregisterDeviceCallback();
        listening = false;
        super.handleOnDestroy();
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        if (listening) {
            call.resolve(successResult());
            return;
        }

        if (audioManager == null) {
            // load normally sets this, but it is fetched again in case it was null there.
            audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) {
            call.reject("AudioManager not available");
            return;
        }

        listening = true;
        registerDeviceCallback();

        // The initial state is only recorded, not emitted, so the page learns of later changes
        // only.
        externalConnected = hasExternalOutputDevice();
        Log.d(TAG, "startListening, initial externalConnected=" + externalConnected);

        call.resolve(successResult());
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Unregistering is a no-op when no callback exists, so stopping a plugin that never
        // started still resolves.
        unregisterDeviceCallback();
        listening = false;
        call.resolve(successResult());
    }

    /**
     * Force media routing to system default output.
     * Only called when an external output device connects and no recording is active,
     * to avoid breaking the SCO channel.
     */
    private void forceMediaRoutingToSystemDefault() {
        try {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setBluetoothScoOn(false);
            audioManager.setSpeakerphoneOn(false);
            Log.d(TAG, "Audio mode reset to NORMAL, media will route to system default");
        } catch (Exception e) {
            Log.e(TAG, "forceMediaRoutingToSystemDefault failed", e);
        }
    }

    private void handleDevicesChanged() {
        boolean nowConnected = hasExternalOutputDevice();

        // Add and remove events fire for any device, so an unchanged external state is ignored.
        // For example, plugging in wired headphones while Bluetooth A2DP is already connected
        // keeps the value true and emits nothing.
        if (nowConnected == externalConnected) {
            return;
        }
        externalConnected = nowConnected;
        Log.d(TAG, "External output device changed, connected=" + nowConnected);

        // Routing is reset only on connect; a disconnect just notifies the page.
        if (nowConnected) {
            // Reads the static recordingActive flag on AudioSessionPlugin; while it is true, the
            // mode and SCO state are left alone.
            if (AudioSessionPlugin.recordingActive) {
                Log.d(TAG, "Recording active, skip media routing reset to protect SCO channel");
            } else {
                forceMediaRoutingToSystemDefault();
            }
        }

        notifyRouteChanged(nowConnected);
    }

    /**
     * Only sinks of type Bluetooth A2DP, Bluetooth SCO, wired headphones or wired headset count as
     * external; any other output type, such as the built-in speaker, reads as not connected.
     */
    private boolean hasExternalOutputDevice() {
        AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo dev : outputs) {
            if (!dev.isSink()) continue;
            int type = dev.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return true;
            }
        }
        return false;
    }

    private void notifyRouteChanged(boolean connected) {
        JSObject data = new JSObject();
        data.put("connected", connected);
        notifyListeners(EVENT_ROUTE_CHANGED, data);
    }

    private void registerDeviceCallback() {
        // Keeps a single registration; a second call while one exists does nothing.
        if (deviceCallback != null) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                handleDevicesChanged();
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                handleDevicesChanged();
            }
        };
        // The main-looper Handler makes device events arrive on the main thread.
        audioManager.registerAudioDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
    }

    private void unregisterDeviceCallback() {
        if (deviceCallback != null) {
            try {
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
            } catch (Exception e) {
                Log.e(TAG, "unregisterAudioDeviceCallback failed", e);
            }
            // Cleared even when unregistering threw, so a later startListening can register again.
            deviceCallback = null;
        }
    }

    private JSObject successResult() {
        JSObject data = new JSObject();
        data.put("success", true);
        return data;
    }
}
