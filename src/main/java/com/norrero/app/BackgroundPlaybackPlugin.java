/*
 * Keeps a partial wake lock and a foreground service running while the web page has background
 * playback enabled, and relays native events to the page. enable and disable are counted: the
 * service starts on the first enable, and the lock, service and service state are dropped when the
 * count returns to zero; reset and destroy drop them at once. A static instance lets static
 * methods reach the loaded plugin, and a route sent before load is kept and delivered from load.
 * setNowPlaying forwards playback details to BackgroundPlaybackService.
 */
package com.norrero.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * Keeps playback alive in the background using a wake lock and a foreground service.
 */
@CapacitorPlugin(name = "BackgroundPlayback")
public class BackgroundPlaybackPlugin extends Plugin {
	private static final String TAG = "BackgroundPlaybackPlugin";
	private static final String WAKE_LOCK_TAG = "playerapp:background-playback";

	public static final String EVENT_PLAYER_ROUTE = "playerRoute";
	public static final String EVENT_AUDIO_COMMAND = "audioCommand";

	private static boolean enabled = false;
	/**
	 * Counts outstanding enable calls. For example, enable, enable, disable leaves 1, so playback
	 * stays enabled.
	 */
	private static int enableCount = 0;
	/**
	 * Holds only the latest route sent before load; earlier ones are overwritten.
	 */
	private static String pendingRoute = null;
	/**
	 * Set in load and cleared on destroy, so the static senders reach only a loaded plugin.
	 */
	private static BackgroundPlaybackPlugin instance = null;

	private PowerManager.WakeLock wakeLock;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void sendPlayerRoute(String route) {
		BackgroundPlaybackPlugin activePlugin = instance;
		if (activePlugin == null) {
			// Kept for delivery from load instead of being dropped.
			pendingRoute = route;
			return;
		}

		JSObject data = new JSObject();
		data.put("route", route);
		// Retained until the page adds its listener: at launch the plugin loads before the page listens.
		activePlugin.notifyListeners(EVENT_PLAYER_ROUTE, data, true);
	}

	public static void sendAudioCommand(String command) {
		BackgroundPlaybackPlugin activePlugin = instance;
		if (activePlugin == null) {
			Log.d(TAG, "sendAudioCommand skipped: plugin not loaded");
			return;
		}

		JSObject data = new JSObject();
		data.put("command", command);
		// Unlike routes this is not retained, so it is lost if the page has no listener at that
		// moment.
		activePlugin.notifyListeners(EVENT_AUDIO_COMMAND, data);
	}

	@Override
	public void load() {
		super.load();
		instance = this;
		// An empty route is discarded rather than delivered.
		if (pendingRoute != null && !pendingRoute.isEmpty()) {
			String route = pendingRoute;
			pendingRoute = null;
			// instance is already set, so this call notifies immediately instead of storing the
			// route again.
			sendPlayerRoute(route);
		}
	}

	@PluginMethod
	public void enable(PluginCall call) {
		boolean firstEnable = enableCount == 0;
		enableCount += 1;
		enabled = true;
		// Acquiring is a no-op while the lock is held, so repeated enables do not stack locks.
		acquireWakeLock();
		if (firstEnable) {
			startPlaybackService();
		}

		JSObject ret = new JSObject();
		ret.put("success", true);
		call.resolve(ret);
	}

	@PluginMethod
	public void disable(PluginCall call) {
		// The count never goes below zero. Calling disable with no enable still runs the teardown,
		// since the count stays 0.
		if (enableCount > 0) {
			enableCount -= 1;
		}
		if (enableCount == 0) {
			enabled = false;
			releaseWakeLock();
			stopPlaybackService();
			BackgroundPlaybackService.resetState();
		}
		JSObject ret = new JSObject();
		ret.put("success", true);
		call.resolve(ret);
	}

	@PluginMethod
	public void reset(PluginCall call) {
		// Ignores the count and tears everything down at once.
		enabled = false;
		enableCount = 0;
		releaseWakeLock();
		stopPlaybackService();
		BackgroundPlaybackService.resetState();
		JSObject ret = new JSObject();
		ret.put("success", true);
		call.resolve(ret);
	}

	@PluginMethod
	public void setNowPlaying(PluginCall call) {
		boolean playing = call.getBoolean("playing", false);
		String title = call.getString("title", "");
		String artist = call.getString("artist", "");
		// Rounded, then cast to int. For example, 12.6 becomes 13 and 12.4 becomes 12.
		int position = (int) Math.round(call.getDouble("position", 0.0));
		int duration = (int) Math.round(call.getDouble("duration", 0.0));
		String route = call.getString("route", "");
		BackgroundPlaybackService.updateState(playing, title, artist, position, duration, route);
		JSObject ret = new JSObject();
		ret.put("success", true);
		call.resolve(ret);
	}

	@Override
	protected void handleOnDestroy() {
		enabled = false;
		enableCount = 0;
		// With instance cleared, later routes are stored in pendingRoute for the next load.
		instance = null;
		releaseWakeLock();
		stopPlaybackService();
		super.handleOnDestroy();
	}

	private void acquireWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			return;
		}
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "acquireWakeLock: context is null");
			return;
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			Log.e(TAG, "acquireWakeLock: PowerManager is null");
			return;
		}
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
		// Non-counted, so a single release frees the lock.
		wakeLock.setReferenceCounted(false);
		// Acquired without a timeout; it is held until releaseWakeLock runs.
		wakeLock.acquire();
		Log.d(TAG, "acquireWakeLock: background playback enabled");
	}

	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.d(TAG, "releaseWakeLock: background playback disabled");
		}
		// Nulled so the next acquire creates a fresh lock.
		wakeLock = null;
	}

	private void startPlaybackService() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "startPlaybackService: context is null");
			return;
		}

		Intent intent = new Intent(context, BackgroundPlaybackService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26+ the platform requires the started service to call startForeground shortly
			// afterwards.
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
		Log.d(TAG, "startPlaybackService: foreground service started");
	}

	private void stopPlaybackService() {
		Context context = getContext();
		if (context == null) {
			Log.e(TAG, "stopPlaybackService: context is null");
			return;
		}
		context.stopService(new Intent(context, BackgroundPlaybackService.class));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// The notification is cancelled as well, in case it outlives the stopped service.
			manager.cancel(BackgroundPlaybackService.NOTIFICATION_ID);
		}
		Log.d(TAG, "stopPlaybackService: foreground service stopped");
	}
}
