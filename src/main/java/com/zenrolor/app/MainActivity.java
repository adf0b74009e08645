/*
 * Sets up the hosting activity so the WebView draws edge to edge under the status bar, navigation
 * bar and short-edge cutout, with dark bar icons. It then gives the page two JavaScript objects.
 * ZenrolorInsets answers synchronous inset queries with a JSON string of pixel values.
 * ZenrolorMedia turns the page's playback updates into Intents for ZenrolorPlayerService. Between
 * onCreate and onDestroy the activity also publishes its bridge in the service's static field, so
 * media commands can travel back to the page.
 */
package com.zenrolor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.JavascriptInterface;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the WebView full-screen under the system bars and cutout, and lets the page read the real
 * inset sizes through the ZenrolorInsets interface.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is created first, and every getBridge() call in this method comes after
        // it.
        super.onCreate(savedInstanceState);

        // Edge-to-Edge：内容延伸到状态栏与底部导航条下方
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // 短边刘海区也允许绘制内容
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        // The changed cutout mode takes effect only once the attributes are written back to the
        // window.
        getWindow().setAttributes(wlp);

        // 状态栏/导航栏图标 → 深色
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(
            getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);

        // 注入安全区通道
        getBridge().getWebView().addJavascriptInterface(new InsetsBridge(), "ZenrolorInsets");

        // 媒体会话桥（通知/耳机按键 → JS），把 Bridge 交给播放服务
        getBridge().getWebView().addJavascriptInterface(new MediaBridge(), "ZenrolorMedia");
        // ZenrolorPlayerService reads this static field to run JS. If it is null, media-button
        // commands are dropped.
        ZenrolorPlayerService.bridge = getBridge();

        // 通知渠道：导师回复
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so repeating this on every
            // onCreate does not add a second channel.
            NotificationChannel ch = new NotificationChannel(
                "mentor_reply", "导师回复", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("导师回复了你的消息");
            ch.setShowBadge(false);
            ch.enableVibration(true);
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before teardown, so the service's sendCmdToJs sees null and returns instead of
        // posting JS to this activity's WebView.
        ZenrolorPlayerService.bridge = null;
        super.onDestroy();
    }

    /** 媒体会话桥：JS 同步播放状态/进度给播放服务 */
    public class MediaBridge {
        @JavascriptInterface
        public void update(String json) {
            try {
                // Missing keys fall back to defaults, so {"playing":true} sends the default title,
                // canNav false and zero duration and position. Malformed JSON throws JSONException
                // and nothing is sent.
                JSONObject o = new JSONObject(json);
                Intent i = new Intent(MainActivity.this, ZenrolorPlayerService.class)
                        .setAction(ZenrolorPlayerService.ACTION_UPDATE)
                        .putExtra("title", o.optString("title", "慕松音频"))
                        .putExtra("playing", o.optBoolean("playing", false))
                        .putExtra("canNav", o.optBoolean("canNav", false))
                        .putExtra("durationSec", o.optLong("durationSec", 0))
                        .putExtra("positionSec", o.optLong("positionSec", 0));
                // Each call delivers a new Intent to the service's onStartCommand, where
                // ACTION_UPDATE rebuilds the session state and the notification.
                startService(i);
            } catch (JSONException ignored) { }
        }
        @JavascriptInterface
        public void stop() {
            Intent i = new Intent(MainActivity.this, ZenrolorPlayerService.class).setAction(ZenrolorPlayerService.ACTION_STOP);
            startService(i);
        }
    }

    /** 安全区通道：返回 px 数值的 JSON */
    public class InsetsBridge {
        @JavascriptInterface
        public String getSafeAreaInsetsPx() {
            // All four stay 0 when no insets can be read, and the page then gets
            // {"top":0,"bottom":0,"left":0,"right":0}.
            int top = 0, bottom = 0, left = 0, right = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics wm = getWindowManager().getCurrentWindowMetrics();
                // Asking for both types at once returns, for each side, the larger of the bar
                // inset and the cutout inset.
                Insets winIns = wm.getWindowInsets().getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = winIns.top;
                bottom = winIns.bottom;
                left = winIns.left;
                right = winIns.right;
            } else {
                // Below API 30 the decor view's root insets are used. They are null until the view
                // is attached, which leaves the zeros.
                WindowInsetsCompat ins = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
                if (ins != null) {
                    androidx.core.graphics.Insets i = ins.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    top = i.top;
                    bottom = i.bottom;
                    left = i.left;
                    right = i.right;
                }
            }
            // Locale.US keeps %d in ASCII digits, so the string always parses as JSON on the page.
            return String.format(Locale.US,
                "{\"top\":%d,\"bottom\":%d,\"left\":%d,\"right\":%d}",
                top, bottom, left, right);
        }
    }

}
