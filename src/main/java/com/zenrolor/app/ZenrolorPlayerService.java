/*
 * Mirrors the page's playback state into a MediaSession and a media-style notification, and relays
 * system controls back to the page. onStartCommand is the single entry point. ACTION_UPDATE stores
 * title, playing and canNav, rebuilds metadata and playback state, then reposts the notification.
 * Notification buttons are PendingIntents that restart this same service with a control action,
 * and those actions and the session callback both end in sendCmdToJs. While playing, the service
 * stays in the foreground; when paused it keeps only a plain notification; ACTION_STOP removes it
 * and stops the service.
 */
package com.zenrolor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import com.getcapacitor.Bridge;

/**
 * 媒体会话服务：锁屏/通知/耳机按键控播，指令转发给 WebView 里的 JS。
 * 不接管音频，只管"会话/通知/系统 UI"。
 *
 * Owns the MediaSession and the notification but plays no audio. Every control is forwarded to the
 * page as play, pause, next or prev. Shown state is only what the page last sent through
 * ACTION_UPDATE.
 */
public class ZenrolorPlayerService extends Service {
    private static final int NOTIFY_ID = 20260827;
    private static final String CHANNEL_ID = "media_playback";

    public static final String ACTION_UPDATE = "com.zenrolor.app.media.UPDATE";
    public static final String ACTION_PLAY = "com.zenrolor.app.media.PLAY";
    public static final String ACTION_PAUSE = "com.zenrolor.app.media.PAUSE";
    public static final String ACTION_PREV = "com.zenrolor.app.media.PREV";
    public static final String ACTION_NEXT = "com.zenrolor.app.media.NEXT";
    public static final String ACTION_STOP = "com.zenrolor.app.media.STOP";

    /** WebView 侧桥（由 MainActivity 挂上去），接收会话回调后执行 JS */
    public static Bridge bridge;

    /**
     * Created in onCreate and released in onDestroy; every other method assumes it is non-null.
     */
    private MediaSession session;
    /**
     * Last values sent by the page. title persists across updates that omit it, while playing and
     * canNav reset to false when their extras are missing.
     */
    private String title = "慕松音频";
    private boolean playing = false;
    private boolean canNav = false;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "正在播放",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("音频播放控制");
            ch.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        // Built once per service instance. The callback receives transport controls from the
        // system, such as headset buttons, and forwards them as the same four words the
        // notification actions use.
        session = new MediaSession(this, "ZenrolorPlayer");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { sendCmdToJs("play"); }
            @Override public void onPause() { sendCmdToJs("pause"); }
            @Override public void onSkipToNext() { sendCmdToJs("next"); }
            @Override public void onSkipToPrevious() { sendCmdToJs("prev"); }
        });
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // The system passes a null intent when it recreates this sticky service after killing it.
        // There is no state to show then, so nothing is built.
        if (i == null || i.getAction() == null) return START_NOT_STICKY;
        switch (i.getAction()) {
            case ACTION_UPDATE: {
                title = i.getStringExtra("title") != null ? i.getStringExtra("title") : title;
                playing = i.getBooleanExtra("playing", false);
                canNav = i.getBooleanExtra("canNav", false);
                // Seconds become milliseconds for the session: durationSec 245 gives a duration of
                // 245000 ms.
                long durSec = i.getLongExtra("durationSec", 0);
                long posSec = i.getLongExtra("positionSec", 0);
                MediaMetadata meta = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "慕松")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, durSec * 1000L)
                    .build();
                session.setMetadata(meta);
                updatePlaybackState(posSec * 1000L);
                showNotification();
                break;
            }
            case ACTION_PLAY: sendCmdToJs("play"); break;
            case ACTION_PAUSE: sendCmdToJs("pause"); break;
            case ACTION_NEXT: sendCmdToJs("next"); break;
            case ACTION_PREV: sendCmdToJs("prev"); break;
            case ACTION_STOP:
                // true removes the foreground notification. A paused one was detached and re-posted,
                // so it is cancelled by id. onDestroy then releases the session.
                stopForeground(true);
                getSystemService(NotificationManager.class).cancel(NOTIFY_ID);
                stopSelf();
                break;
        }
        // Every action that reaches here returns START_STICKY, so the system may recreate the
        // service after killing it.
        return START_STICKY;
    }

    private void updatePlaybackState(long posMs) {
        // Play, pause and seek are always offered; the skip actions are added only when the page
        // reports canNav.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_SEEK_TO;
        if (canNav) actions |= PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        // Speed 0 while paused freezes the reported position: posSec 90 shows a fixed 90000 ms. At
        // 1.0 the system advances the position from that point.
        PlaybackState ps = new PlaybackState.Builder()
            .setActions(actions)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                posMs, playing ? 1.0f : 0.0f)
            .build();
        session.setPlaybackState(ps);
        // Reactivated on every update; it is deactivated only in onDestroy.
        session.setActive(true);
    }

    private void showNotification() {
        Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);

        Notification.MediaStyle style = new Notification.MediaStyle()
            .setMediaSession(session.getSessionToken());
        // Compact-view indices refer to actions in the order they are added. With canNav, 0 is
        // previous, 1 is play/pause and 2 is next; otherwise the lone play/pause button is 0.
        if (canNav) {
            style.setShowActionsInCompactView(0, 1, 2);
            nb.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "上一首", actionIntent(ACTION_PREV)).build());
            nb.addAction(new Notification.Action.Builder(playing
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play, playing ? "暂停" : "播放", actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY)).build());
            nb.addAction(new Notification.Action.Builder(
                android.R.drawable.ic_media_next, "下一首", actionIntent(ACTION_NEXT)).build());
        } else {
            style.setShowActionsInCompactView(0);
            nb.addAction(new Notification.Action.Builder(playing
                ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play, playing ? "暂停" : "播放", actionIntent(playing ? ACTION_PAUSE : ACTION_PLAY)).build());
        }

        // 点通知拉起主界面
        PendingIntent open = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing follows playing, so only a paused notification can be swiped away.
        nb.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText("慕松 · 正在" + (playing ? "播放" : "暂停"))
            .setContentIntent(open)
            .setStyle(style)
            .setOngoing(playing);

        Notification n = nb.build();
        if (playing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 the media-playback foreground type is passed here; older versions
                // use the two-argument form.
                startForeground(NOTIFY_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFY_ID, n);
            }
        } else {
            // false keeps the notification after leaving the foreground, and notify then replaces
            // it under the same id with the paused content.
            stopForeground(false);
            getSystemService(NotificationManager.class).notify(NOTIFY_ID, n);
        }
    }

    private PendingIntent actionIntent(String action) {
        Intent ai = new Intent(this, ZenrolorPlayerService.class).setAction(action);
        // The action's hashCode is the request code, so each action keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes that one.
        return PendingIntent.getService(this, action.hashCode(), ai,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 在 WebView 线程上调用 window.ZenrolorMediaCmd（若已定义） */
    private void sendCmdToJs(final String cmd) {
        // Reading the static field once means a concurrent onDestroy that clears it cannot make it
        // null between the check and the post.
        final Bridge b = bridge;
        if (b == null || b.getWebView() == null) return;
        // evaluateJavascript must run on the WebView's thread, and callbacks may arrive elsewhere.
        // cmd is always one of four fixed words. The page-side guard makes the call a no-op when
        // ZenrolorMediaCmd is undefined.
        b.getWebView().post(() -> b.getWebView().evaluateJavascript(
            "window.ZenrolorMediaCmd&&window.ZenrolorMediaCmd('" + cmd + "')", null));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Deactivating before release stops media-button delivery, and nulling the field means a
        // repeated call skips the release.
        if (session != null) { session.setActive(false); session.release(); session = null; }
        super.onDestroy();
    }
}
