/*
 * Lets MainActivity start under Robolectric with Capacitor's real Bridge by shadowing the platform
 * pieces it needs. The ServiceWorkerController shadow hands out an inert controller.
 * startMainActivity registers a current WebView package before building the activity.
 * MediaSessionService replaces MediaSession's setters so tests can read back the metadata,
 * playback state and callback the app set. Call startMainActivity rather than building
 * MainActivity directly, or no WebView package is registered.
 */
package com.zenrolor.app;

import android.content.pm.PackageInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for what a device has and the Robolectric host lacks: a service-worker controller
 * (Capacitor's Bridge hands it a client that is never called here), an installed system WebView
 * package and the system's media session service. Its shadows are registered in
 * robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class AndroidHost {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            // Settings come back null and the client is dropped, so no service-worker callback is
            // ever invoked.
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
        };
    }

    /** Takes MainActivity through create, start and resume with Capacitor's real Bridge. */
    public static ActivityController<MainActivity> startMainActivity() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        // Registered before buildActivity, so it is already in place when the create step runs.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() drives the activity through create, start, postCreate, resume and visible, and
        // returns the controller so callers can later pause, stop and destroy it.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The system's media session service: keeps what the app last set on its session, and the
     * callback that headset and lock-screen buttons reach.
     */
    @Implements(MediaSession.class)
    public static class MediaSessionService {
        /**
         * Only setCallback assigns this, so it points at the newest session that registered a
         * callback.
         */
        static MediaSessionService last;
        MediaSession.Callback callback;
        MediaMetadata metadata;
        PlaybackState state;

        @Implementation
        protected void setCallback(MediaSession.Callback c) { callback = c; last = this; }
        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }
        @Implementation
        protected void setPlaybackState(PlaybackState s) { state = s; }
    }
}
