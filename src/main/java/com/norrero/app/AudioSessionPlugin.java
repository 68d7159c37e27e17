/*
 * Switches the device between a recording setup and a playback setup for a Capacitor web page, and
 * holds audio focus while recording. configureForRecording picks a route: the built-in mic when
 * asked for and a Bluetooth device is present, Bluetooth SCO when an SCO input exists, or
 * otherwise normal mode; on API 31+ it may first ask for BLUETOOTH_CONNECT and continue in the
 * permission callback. SCO connects asynchronously, so the call is kept alive in
 * pendingRecordingCall. Whichever comes first, the SCO-connected broadcast or a 2500 ms timeout,
 * settles it through finishScoSetup, which then requests focus. configureForPlayback and destroy
 * undo the routing, resolve any waiting call with success=false and release focus.
 */
package com.norrero.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * Audio session management plugin for Capacitor.
 * Configures audio routing and audio focus for recording and playback.
 * Recording uses a Bluetooth SCO microphone when one is available, unless
 * the built-in microphone is preferred.
 */
@CapacitorPlugin(
	name = "AudioSession",
	permissions = {
		@Permission(strings = { Manifest.permission.BLUETOOTH_CONNECT }, alias = "sco")
	}
)
public class AudioSessionPlugin extends Plugin {
	private static final String TAG = "AudioSessionPlugin";
	// Upper bound on waiting for the SCO-connected broadcast; after it the pending call is
	// resolved anyway, with success reflecting only the focus request.
	private static final long SCO_SETUP_TIMEOUT_MS = 2500;

	/** True when we're in a configureForRecording session. */
	public static volatile boolean recordingActive = false;

	private AudioManager audioManager;
	private int savedVolume = -1;
	// Set only from a granted request and cleared by the focus listeners on any kind of loss, so a
	// later requestAudioFocus asks again instead of returning early.
	private boolean hasFocus = false;
	// On API 26+ the request last made by requestAudioFocus; it stays set after a loss, so
	// abandonAudioFocus still releases it rather than falling back to steal-and-release.
	private AudioFocusRequest focusRequest;
	/** The listener that focus is held with below API 26, where focusRequest stays null. */
	private AudioManager.OnAudioFocusChangeListener focusListener;
	private BroadcastReceiver scoReceiver;
	private boolean scoReceiverRegistered = false;
	// At most one recording call waits for SCO at a time; it is nulled before being resolved, so a
	// second finishScoSetup or restoreAudioRouting skips it.
	private PluginCall pendingRecordingCall;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Kept so the timeout can be removed when the broadcast arrives first or routing is restored.
	private Runnable scoTimeoutRunnable;

	@PluginMethod()
	public void configureForPlayback(PluginCall call) {
		Log.d(TAG, "configureForPlayback called");

		if (audioManager == null) {
			audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		}

		// Stop Bluetooth SCO if it was routed before
		restoreAudioRouting();

		// Abandon audio focus
		abandonAudioFocus();

		JSObject ret = new JSObject();
		ret.put("success", true);
		call.resolve(ret);
	}

	@PluginMethod()
	public void configureForRecording(PluginCall call) {
		Log.d(TAG, "configureForRecording called");

		if (audioManager == null) {
			audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		}

		if (audioManager == null) {
			Log.e(TAG, "AudioManager is null");
			call.reject("AudioManager not available");
			return;
		}

		// Boolean.TRUE.equals treats a missing or null option as false, so an absent
		// preferBuiltInMic means SCO is tried.
		boolean preferBuiltIn = Boolean.TRUE.equals(call.getBoolean("preferBuiltInMic", Boolean.FALSE));
		// A prompt is needed only when SCO would actually be attempted. For example,
		// preferBuiltIn=true or no SCO input skips the prompt entirely.
		boolean needsBluetoothPermission =
			!preferBuiltIn &&
			hasBluetoothScoDevice() &&
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
			!hasPermission("sco");
		if (needsBluetoothPermission) {
			Log.d(TAG, "Requesting BLUETOOTH_CONNECT permission for SCO recording");
			// Keeps the call alive through the permission prompt; resolveRecordingSetup releases
			// it.
			call.setKeepAlive(Boolean.TRUE);
			requestPermissionForAlias("sco", call, "configureForRecordingCallback");
			return;
		}
		setupRecordingRouting(call, preferBuiltIn);
	}

	@PermissionCallback()
	private void configureForRecordingCallback(PluginCall call) {
		// preferBuiltIn is false because the prompt is only raised when it was false. The grant
		// result is not checked, so if routing then throws, startBluetoothScoRouting returns false
		// and the phone mic is used.
		setupRecordingRouting(call, false);
	}

	private void setupRecordingRouting(PluginCall call, boolean preferBuiltIn) {
		// Set before the route is known, so it is true even when the phone-mic fallback is taken;
		// only restoreAudioRouting clears it.
		recordingActive = true;

		boolean routed = false;
		// Without any Bluetooth device this branch is skipped. The SCO check below is then false
		// too, so the result is the same MODE_NORMAL path.
		if (preferBuiltIn && hasBluetoothAudioDevice() && routeToBuiltInMic()) {
			Log.d(TAG, "Bluetooth connected, recording with phone built-in mic");
			resolveRecordingSetup(call);
			return;
		}

		if (hasBluetoothScoDevice()) {
			// A call still waiting from an earlier setup is settled first and its timeout cancelled,
			// so it cannot hang or have its timeout resolve this call early.
			finishScoSetup();
			// The receiver is registered before routing starts, so a CONNECTED broadcast sent
			// right after the start is still received.
			registerScoReceiver();
			routed = startBluetoothScoRouting();
		}

		if (!routed) {
			Log.d(TAG, "No Bluetooth SCO, using MODE_NORMAL (phone mic)");
			audioManager.setMode(AudioManager.MODE_NORMAL);
			resolveRecordingSetup(call);
			return;
		}

		// SCO connection is established asynchronously — wait for it
		Log.d(TAG, "Bluetooth SCO route starting, waiting for connection...");
		// Stored before the wait begins, so that either the broadcast or the timeout can find and
		// settle it.
		pendingRecordingCall = call;
		call.setKeepAlive(Boolean.TRUE);
		waitForScoConnected();
	}

	private void resolveRecordingSetup(PluginCall call) {
		// success reports only the focus grant, not the route. For example, an SCO timeout with
		// focus granted still resolves success=true.
		boolean focusOk = requestAudioFocus();
		JSObject ret = new JSObject();
		ret.put("success", focusOk);
		call.resolve(ret);
		// A call kept alive for the SCO wait or the permission prompt stays saved in the bridge
		// until released.
		call.release(bridge);
	}

	private boolean requestAudioFocus() {
		// Returning early avoids replacing a request that is still held.
		if (hasFocus) {
			Log.d(TAG, "Already have audio focus");
			return true;
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
					.build();

				// A request still held after a transient loss is released before it is replaced.
				if (focusRequest != null) {
					audioManager.abandonAudioFocusRequest(focusRequest);
				}
				// No delayed gain is accepted, so the result is either granted or failed, never
				// delayed.
				focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
					.setAudioAttributes(attrs)
					.setAcceptsDelayedFocusGain(false)
					.setWillPauseWhenDucked(false)
					.setOnAudioFocusChangeListener(focusChange -> {
						Log.d(TAG, "AudioFocus changed: " + focusChange);
						if (
							focusChange == AudioManager.AUDIOFOCUS_LOSS ||
							focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
							focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
						) {
							// The listener only clears the flag; focus is not re-requested when it
							// comes back.
							hasFocus = false;
						}
					})
					.build();

				int result = audioManager.requestAudioFocus(focusRequest);
				hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
				Log.d(TAG, "requestAudioFocus (O+) result: " + result);
			} else {
				@SuppressWarnings("deprecation")
				int result = audioManager.requestAudioFocus(
					focusListener = focusChange -> {
						Log.d(TAG, "AudioFocus changed: " + focusChange);
						if (
							focusChange == AudioManager.AUDIOFOCUS_LOSS ||
							focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
							focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
						) {
							hasFocus = false;
						}
					},
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
				);
				hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
				Log.d(TAG, "requestAudioFocus (pre-O) result: " + result);
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to request audio focus", e);
			// A thrown request counts as not granted, so the recording call resolves with
			// success=false.
			hasFocus = false;
		}

		return hasFocus;
	}

	private void abandonAudioFocus() {
		try {
			// Either field being set means a request of our own was made: focusRequest on API 26+
			// and focusListener below it.
			if (focusRequest != null || focusListener != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					audioManager.abandonAudioFocusRequest(focusRequest);
				} else {
					@SuppressWarnings("deprecation")
					int ignored = audioManager.abandonAudioFocus(focusListener);
				}
				// Both are cleared so the next recording session builds a fresh request.
				focusRequest = null;
				focusListener = null;
				hasFocus = false;
				Log.d(TAG, "abandonAudioFocus: released our focus");
			} else {
				// We hold no focus request of our own; briefly take focus and release it instead.
				Log.d(TAG, "abandonAudioFocus: steal-and-release from WebView");
				stealAndReleaseFocus();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to abandon audio focus", e);
		}
	}

	/**
	 * After a short delay, request transient media focus and release it right away,
	 * so that focus is handed back to the previous holder.
	 */
	private void stealAndReleaseFocus() {
		// A separate handler, so nothing in this class cancels it; each call schedules its own
		// request-and-release 500 ms later on the main thread.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					AudioAttributes attrs = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.build();
					AudioFocusRequest stealReq = new AudioFocusRequest.Builder(
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
					)
						.setAudioAttributes(attrs)
						.setAcceptsDelayedFocusGain(false)
						.setWillPauseWhenDucked(false)
						.build();
					// The result is only logged; the request is released whether or not it was
					// granted.
					int result = audioManager.requestAudioFocus(stealReq);
					Log.d(TAG, "stealAndReleaseFocus (delayed): request result=" + result);
					// Release immediately
					audioManager.abandonAudioFocusRequest(stealReq);
					Log.d(TAG, "stealAndReleaseFocus (delayed): released, focus returned to music");
				} else {
					@SuppressWarnings("deprecation")
					int ignored = audioManager.abandonAudioFocus(null);
					Log.d(TAG, "stealAndReleaseFocus (delayed): pre-O, abandoned all");
				}
			} catch (Exception e) {
				Log.e(TAG, "stealAndReleaseFocus (delayed) failed", e);
			}
		}, 500); // Wait 500ms before taking focus
	}

	@Override
	protected void handleOnDestroy() {
		// Routing is restored first so that a waiting recording call is resolved before the plugin
		// goes away.
		restoreAudioRouting();
		abandonAudioFocus();
		super.handleOnDestroy();
	}

	/**
	 * Restore audio routing back to MODE_NORMAL and clear SCO if active.
	 */
	private void restoreAudioRouting() {
		// Cleared first, so the flag drops even if a later AudioManager call throws.
		recordingActive = false;
		// If a configureForRecording call was waiting on the SCO callback,
		// resolve it with success=false so the JS-side promise doesn't hang forever.
		if (pendingRecordingCall != null) {
			PluginCall pending = pendingRecordingCall;
			pendingRecordingCall = null;
			JSObject ret = new JSObject();
			ret.put("success", false);
			pending.resolve(ret);
			pending.release(bridge);
		}
		unregisterScoReceiver();
		if (scoTimeoutRunnable != null) {
			mainHandler.removeCallbacks(scoTimeoutRunnable);
			scoTimeoutRunnable = null;
		}
		try {
			// API 31+ undoes setCommunicationDevice; older versions undo startBluetoothSco and
			// setBluetoothScoOn.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				audioManager.clearCommunicationDevice();
			} else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			Log.d(TAG, "Audio routing restored to NORMAL");
		} catch (Exception e) {
			Log.e(TAG, "restoreAudioRouting failed", e);
		}
	}

	/**
	 * Check if any Bluetooth SCO device exists.
	 */
	private boolean hasBluetoothScoDevice() {
		try {
			// The same test as findScoInputDevice. It decides both whether the permission prompt
			// is needed and whether SCO routing is tried.
			AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
			for (AudioDeviceInfo device : inputs) {
				if (
					device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO &&
					device.isSource()
				) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "hasBluetoothScoDevice failed", e);
		}
		return false;
	}

	/**
	 * True when any Bluetooth audio device is connected.
	 */
	private boolean hasBluetoothAudioDevice() {
		try {
			// Outputs are checked first, so A2DP-only headphones count. For example, such
			// headphones return true here and allow the built-in-mic path even though
			// hasBluetoothScoDevice is false.
			AudioDeviceInfo[] outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
			for (AudioDeviceInfo device : outputs) {
				int type = device.getType();
				if (
					(
						type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
						type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET)
					) &&
					device.isSink()
				) {
					return true;
				}
			}

			AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
			for (AudioDeviceInfo device : inputs) {
				int type = device.getType();
				if (
					(
						type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET)
					) &&
					device.isSource()
				) {
					return true;
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "hasBluetoothAudioDevice failed", e);
		}
		return false;
	}

	// Performs the same teardown as restoreAudioRouting but leaves any pending call and the
	// receiver alone. It returns true unless an AudioManager call throws.
	private boolean routeToBuiltInMic() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				audioManager.clearCommunicationDevice();
			} else {
				audioManager.setBluetoothScoOn(false);
				audioManager.stopBluetoothSco();
			}
			audioManager.setSpeakerphoneOn(false);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			Log.d(TAG, "Recording routed to built-in mic (SCO disabled, MODE_NORMAL)");
			return true;
		} catch (Exception e) {
			Log.w(TAG, "routeToBuiltInMic failed", e);
			return false;
		}
	}

	/**
	 * Route audio through the Bluetooth SCO device.
	 * On API 31+ uses setCommunicationDevice, otherwise falls back to startBluetoothSco().
	 */
	private boolean startBluetoothScoRouting() {
		try {
			// On API 31+ the route counts as started only if setCommunicationDevice accepts the
			// device; false leads to the phone-mic path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				AudioDeviceInfo scoDevice = findScoInputDevice();
				if (scoDevice == null) {
					Log.w(TAG, "No SCO input device found on API 31+");
					return false;
				}
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				return audioManager.setCommunicationDevice(scoDevice);
			} else {
				// Below API 31 success is assumed; the connection itself is confirmed by the
				// broadcast or the timeout.
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				audioManager.startBluetoothSco();
				audioManager.setBluetoothScoOn(true);
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "startBluetoothScoRouting failed", e);
			try {
				// Drops communication mode again, so the phone-mic fallback starts from
				// MODE_NORMAL.
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} catch (Exception ignored) {}
			return false;
		}
	}

	// Returns the first SCO source found, or null. Exceptions are not caught here and land in
	// startBluetoothScoRouting's catch.
	@SuppressWarnings("deprecation")
	private AudioDeviceInfo findScoInputDevice() {
		AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
		for (AudioDeviceInfo device : inputs) {
			if (
				device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO &&
				device.isSource()
			) {
				return device;
			}
		}
		return null;
	}

	private void registerScoReceiver() {
		// Prevents a second registration, which would make an unregister later leave one receiver
		// behind.
		if (scoReceiverRegistered && scoReceiver != null) return;

		scoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Defaults to -1 when the extra is missing, which matches no SCO state.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				Log.d(TAG, "SCO broadcast state: " + state);
				// Connecting, disconnected and error states are ignored; the timeout settles the
				// call in those cases.
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					onScoConnected();
				}
			}
		};

		try {
			getContext().registerReceiver(
				scoReceiver,
				new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED)
			);
			scoReceiverRegistered = true;
			Log.d(TAG, "SCO state broadcast receiver registered");
		} catch (Exception e) {
			Log.w(TAG, "registerReceiver(SCO) failed", e);
		}
	}

	private void waitForScoConnected() {
		registerScoReceiver();
		// Register a one-shot timeout fallback in case SCO broadcast is missed.
		scoTimeoutRunnable = () -> finishScoSetup();
		// One-shot: after 2500 ms the call is resolved with whatever route exists by then.
		mainHandler.postDelayed(scoTimeoutRunnable, SCO_SETUP_TIMEOUT_MS);
	}

	private void onScoConnected() {
		finishScoSetup();
	}

	private void finishScoSetup() {
		PluginCall call = pendingRecordingCall;
		// A null call means it was already settled, so whichever of the broadcast and the timeout
		// comes second does nothing.
		if (call == null) return;
		pendingRecordingCall = null;

		// The receiver and timeout are removed before resolving, so neither can fire for a later
		// call.
		unregisterScoReceiver();
		if (scoTimeoutRunnable != null) {
			mainHandler.removeCallbacks(scoTimeoutRunnable);
			scoTimeoutRunnable = null;
		}

		Log.d(TAG, "SCO setup finished, resolving recording config");
		resolveRecordingSetup(call);
	}

	private void unregisterScoReceiver() {
		if (scoReceiverRegistered && scoReceiver != null) {
			try {
				// Failures such as an already-removed receiver are ignored; the fields are reset
				// either way.
				getContext().unregisterReceiver(scoReceiver);
			} catch (Exception ignored) {}
			scoReceiverRegistered = false;
			scoReceiver = null;
		}
	}

	@Override
	public void load() {
		audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		Log.d(TAG, "AudioSessionPlugin loaded");
	}
}
