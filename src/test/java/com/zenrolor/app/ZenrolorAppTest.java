/*
 * Drives MainActivity and ZenrolorPlayerService together under Robolectric. Each test starts the
 * activity with its real Bridge and calls the ZenrolorMedia interface. It then replays the service
 * intents that were queued into service instances by calling onStartCommand directly. Results are
 * read from three places: the MediaSession state recorded in MediaSessionService, the
 * notifications posted to NotificationManager, and the last JavaScript the WebView evaluated.
 * Started-service intents are taken from the application's queue one per nextServiceIntent call,
 * so a test must consume them in the order they were sent.
 */
package com.zenrolor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.webkit.WebView;

import com.zenrolor.app.AndroidHost.MediaSessionService;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZenrolorAppTest {
    /**
     * Tests AND this mask with getActions, so other action bits are ignored: the result is SKIPS
     * when navigation is allowed and 0 when it is not.
     */
    private static final long SKIPS = PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.MediaBridge media;

    /**
     * Runs before every test, so each one gets a freshly started activity; media is null if the
     * interface was never added.
     */
    @Before
    public void start() {
        controller = AndroidHost.startMainActivity();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        media = (MainActivity.MediaBridge) shadowOf(webView).getJavascriptInterface("ZenrolorMedia");
    }

    @Test
    public void startAddsInterfacesHandsOverTheBridgeAndClearsItOnDestroy() {
        assertTrue(shadowOf(webView).getJavascriptInterface("ZenrolorInsets") instanceof MainActivity.InsetsBridge);
        assertNotNull(media);
        // The activity hands its Bridge to the service through a static field, and that field is
        // how service commands reach the page.
        assertSame(activity.getBridge(), ZenrolorPlayerService.bridge);
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            notifications().getNotificationChannel("mentor_reply").getImportance());
        // Destroying the activity must clear that static field, so later commands have no page to
        // reach.
        controller.pause().stop().destroy();
        assertNull(ZenrolorPlayerService.bridge);
    }

    @Test
    public void safeAreaInsetsAreJsonWithAsciiDigitsInEveryLocale() {
        MainActivity.InsetsBridge insets =
            (MainActivity.InsetsBridge) shadowOf(webView).getJavascriptInterface("ZenrolorInsets");
        Locale before = Locale.getDefault();
        // This tag asks for Arabic-Indic digits, so any locale-dependent number formatting would
        // break the ASCII JSON expected below.
        Locale.setDefault(Locale.forLanguageTag("ar-u-nu-arab"));
        try {
            // The host's window has no system bars or cutout.
            assertEquals("{\"top\":0,\"bottom\":0,\"left\":0,\"right\":0}", insets.getSafeAreaInsetsPx());
        } finally {
            // Restored in finally so later tests in the same JVM see the original default locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void playingWithNavigationIsShownInTheForegroundWithThreeControls() {
        media.update("{\"title\":\"晨间冥想\",\"playing\":true,\"canNav\":true,\"durationSec\":245,\"positionSec\":30}");
        // update queues a service intent rather than touching the session; runService replays it
        // into a new service.
        ZenrolorPlayerService service = runService(nextServiceIntent());
        MediaSessionService session = MediaSessionService.last;
        assertEquals("晨间冥想", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        // The JSON carries no artist, so this value comes from the service itself.
        assertEquals("慕松", session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        // Seconds become milliseconds: durationSec 245 gives 245000, and positionSec 30 gives a
        // position of 30000 below.
        assertEquals(245000, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
        assertEquals(30000, session.state.getPosition());
        assertEquals(SKIPS, session.state.getActions() & SKIPS);

        Notification n = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is also the latest one posted, so both lookups return the
        // same object.
        assertSame(n, shown());
        assertEquals("晨间冥想", n.extras.getString(Notification.EXTRA_TITLE));
        // Titles map to prev, pause and next in the commands map; pause appears because playing is
        // true.
        assertEquals(List.of("上一首", "暂停", "下一首"), titles(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void pausedOrDefaultUpdateIsPostedWithPlayAloneAndMalformedJsonSendsNothing() {
        media.update("{not json");
        // Unparseable JSON starts no service, so the queue stays empty and returns null.
        assertNull(nextServiceIntent());

        // Only title is given, so playing, canNav, duration and position fall back to paused, no
        // skips and zero, as checked below.
        media.update("{\"title\":\"晨间冥想\"}");
        ZenrolorPlayerService service = runService(nextServiceIntent());
        // An update without title keeps the last one.
        media.update("{}");
        Intent noTitle = nextServiceIntent();
        // The page side still sends a default title, so the extra is stripped next to reach the
        // service's no-title path.
        assertEquals("慕松音频", noTitle.getStringExtra("title"));
        noTitle.removeExtra("title");
        // Same service instance as before, so this call uses startId 2.
        service.onStartCommand(noTitle, 0, 2);

        MediaSessionService session = MediaSessionService.last;
        assertEquals("晨间冥想", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(0, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());
        assertEquals(0, session.state.getPosition());
        assertEquals(0, session.state.getActions() & SKIPS);
        // Paused playback leaves the foreground, yet the notification stays posted without
        // FLAG_ONGOING_EVENT.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(List.of("播放"), titles(shown()));
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void stopEndsTheServiceAndRemovesItsNotification() {
        media.update("{\"playing\":true}");
        ZenrolorPlayerService service = runService(nextServiceIntent());
        media.stop();
        Intent stop = nextServiceIntent();
        assertEquals(ZenrolorPlayerService.ACTION_STOP, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // stopSelf alone is not enough here: the posted notification must be gone too.
        assertEquals(0, shadowOf(notifications()).size());

        // While paused the notification is no longer the foreground one, and stop removes it too.
        media.update("{\"playing\":false}");
        ZenrolorPlayerService paused = runService(nextServiceIntent());
        media.stop();
        paused.onStartCommand(nextServiceIntent(), 0, 2);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void controlsReachThePageUntilTheActivityIsDestroyed() throws Exception {
        Map<String, String> commands = Map.of("上一首", "prev", "播放", "play", "暂停", "pause", "下一首", "next");
        // One service instance receives every command, so the Bridge it reads is the one this
        // activity set.
        ZenrolorPlayerService service = Robolectric.buildService(ZenrolorPlayerService.class).create().get();
        // Paused shows play and playing shows pause, so with canNav the two rounds cover all four
        // commands.
        for (String playing : new String[] {"false", "true"}) {
            media.update("{\"canNav\":true,\"playing\":" + playing + "}");
            service.onStartCommand(nextServiceIntent(), 0, 2);
            for (Notification.Action action : shown().actions) {
                // send() starts the service through the PendingIntent, which queues the intent
                // that the next line replays.
                action.actionIntent.send();
                service.onStartCommand(nextServiceIntent(), 0, 3);
                assertEquals(js(commands.get(action.title.toString())), evaluated());
            }
        }
        // Headset and lock-screen buttons go through the session callback and must produce the
        // same JavaScript as the notification actions.
        MediaSession.Callback buttons = MediaSessionService.last.callback;
        buttons.onPlay();
        assertEquals(js("play"), evaluated());
        buttons.onPause();
        assertEquals(js("pause"), evaluated());
        buttons.onSkipToNext();
        assertEquals(js("next"), evaluated());
        buttons.onSkipToPrevious();
        assertEquals(js("prev"), evaluated());

        // After destroy the static bridge is null, so neither a button nor ACTION_NEXT evaluates
        // anything new.
        controller.pause().stop().destroy();
        String beforeButtons = evaluated();
        buttons.onPlay();
        service.onStartCommand(new Intent(activity, ZenrolorPlayerService.class)
            .setAction(ZenrolorPlayerService.ACTION_NEXT), 0, 4);
        assertEquals(beforeButtons, evaluated());
    }

    @Test
    public void tappingTheNotificationOpensTheAppAndANullRestartShowsNothing() throws Exception {
        media.update("{\"playing\":true}");
        runService(nextServiceIntent());
        shown().contentIntent.send();
        assertEquals(MainActivity.class.getName(),
            shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Cleared so that the size check below counts only what the restarted service posts.
        notifications().cancelAll();
        ZenrolorPlayerService restarted = Robolectric.buildService(ZenrolorPlayerService.class).create().get();
        // A null intent, as on a system restart, returns START_NOT_STICKY and posts nothing.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1));
        assertEquals(0, shadowOf(notifications()).size());
    }

    private Intent nextServiceIntent() {
        // Returns null once the queue is empty.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    private ZenrolorPlayerService runService(Intent intent) {
        // A new instance per call, always started with startId 1.
        ZenrolorPlayerService service = Robolectric.buildService(ZenrolorPlayerService.class).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    private Notification shown() {
        // Latest posted notification; throws if none was posted.
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private static List<String> titles(Notification n) {
        return java.util.Arrays.stream(n.actions).map(a -> a.title.toString()).toList();
    }

    private String evaluated() {
        // Runs pending main-looper work first, so any script queued there is evaluated before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private static String js(String cmd) {
        // For example, js("play") gives window.ZenrolorMediaCmd&&window.ZenrolorMediaCmd('play');
        // the && guard skips the call when the page has not defined the function.
        return "window.ZenrolorMediaCmd&&window.ZenrolorMediaCmd('" + cmd + "')";
    }
}
