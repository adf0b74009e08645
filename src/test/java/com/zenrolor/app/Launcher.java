/*
 * Runs as a JUnit test that starts MainActivity through AndroidHost and prints what startup
 * produced: the URL the WebView last loaded, both JavaScript interfaces and every notification
 * channel. It asserts nothing, so it passes whenever startup does not throw.
 */
package com.zenrolor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in the Android host and prints what came up: mvn test -Dtest=Launcher */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = AndroidHost.startMainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[] {"ZenrolorInsets", "ZenrolorMedia"}) {
            // A name that was never added prints as null.
            System.out.println("JavaScript interface " + name + ": "
                + shadowOf(webView).getJavascriptInterface(name));
        }
        for (NotificationChannel ch : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + ch.getId() + " (" + ch.getName() + ")");
        }
    }
}
