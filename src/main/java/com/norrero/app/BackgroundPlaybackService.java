/*
 * Runs a foreground service that shows the now-playing notification and relays its play or pause
 * button to the page. Plugin code pushes state through updateState into static fields, and the
 * notification is rebuilt from them whenever a service instance exists. The toggle button starts
 * this service again with ACTION_TOGGLE. The service never changes playing itself: it sends a
 * command through BackgroundPlaybackPlugin and waits for the next updateState. Tapping the
 * notification opens MainActivity with the last stored route.
 */
package com.norrero.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service that keeps background playback alive and shows what is playing.
 */
public class BackgroundPlaybackService extends Service {
    static final int NOTIFICATION_ID = 9001;
    static final String CHANNEL_ID = "background-playback";
    static final String ACTION_TOGGLE = "com.norrero.app.action.TOGGLE_PLAYBACK";

    /**
     * Static so the state outlives any one service instance: a service created later builds its
     * first notification from whatever updateState last stored.
     */
    private static boolean playing = false;
    private static String title = "";
    private static String artist = "";
    private static int position = 0;
    private static int duration = 0;
    private static String route = "";
    /**
     * The live instance between onCreate and onDestroy, otherwise null; only the main thread reads
     * it.
     */
    private static BackgroundPlaybackService running = null;

    /**
     * Stores the state first, then refreshes the notification only if a service is running; with
     * none running the values just wait for the next onCreate.
     */
    public static void updateState(boolean playing, String title, String artist, int position, int duration, String route) {
        BackgroundPlaybackService.playing = playing;
        BackgroundPlaybackService.title = title;
        BackgroundPlaybackService.artist = artist;
        BackgroundPlaybackService.position = position;
        BackgroundPlaybackService.duration = duration;
        BackgroundPlaybackService.route = route;
        // Plugin calls run on their own thread: the notification is rebuilt on the main thread, where
        // onDestroy runs, so a service being stopped does not post it again.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Read once into a local, so the null check and the use see the same instance.
            BackgroundPlaybackService service = running;
            if (service != null) {
                service.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, service.buildNotification());
            }
        });
    }

    /**
     * Clears the stored state and refreshes a running notification to show nothing playing, with
     * empty progress.
     */
    public static void resetState() {
        updateState(false, "", "", 0, 0, "");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before startForeground so that updates posted from now on reach this instance.
        running = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "后台播放", NotificationManager.IMPORTANCE_LOW));
        // From Android Q the foreground start names the media-playback service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing; when playing, the button asks for
        // "pause", otherwise "play".
        if (intent != null && ACTION_TOGGLE.equals(intent.getAction())) {
            BackgroundPlaybackPlugin.sendAudioCommand(playing ? "pause" : "play");
        }
        // Not sticky, so the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before the notification is removed, so a rebuild already queued on the main
        // thread finds no service and cannot bring the notification back.
        running = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service only runs when started.
        return null;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class)
                .setAction("com.norrero.app.action.OPEN_PLAYER")
                .putExtra("playerRoute", route)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Extras are not part of PendingIntent matching, so FLAG_UPDATE_CURRENT is what swaps in
        // the current route on each rebuild.
        PendingIntent openPlayer = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Request code 1 keeps this PendingIntent separate from the open-player one, which uses
        // code 0.
        PendingIntent toggle = PendingIntent.getService(this, 1,
                new Intent(this, BackgroundPlaybackService.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_IMMUTABLE);
        // Progress is clamped to the duration: position 250 with duration 200 shows 200 of 200,
        // and duration 0 shows an empty bar. setOngoing(true) means the user cannot swipe the
        // notification away.
        return NotificationBuilders.createBuilder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(artist)
                .setProgress(duration, Math.min(position, duration), false)
                .setOngoing(true)
                .setContentIntent(openPlayer)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, R.drawable.ic_notification),
                        playing ? "暂停" : "播放", toggle).build())
                .build();
    }
}
