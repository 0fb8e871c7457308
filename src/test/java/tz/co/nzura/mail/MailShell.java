package tz.co.nzura.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches MainActivity under Robolectric as Android does, then plays the mail page's
 * part. Each line of the file named by -Dcalls is one message as Capacitor's page runtime posts
 * it; the launcher posts it through the bridge's "androidBridge" interface and prints it with the
 * reply that the page gets. A line "tap" taps the newest mail notice, as the user would, and the user
 * allows what the app asks for (allowPermissions). At the end it prints what Android got from the
 * app.
 * <pre>mvn -B test -Dtest=MailShell -Dcalls=FILE</pre>
 * Tests post their calls through the same code.
 */
@RunWith(RobolectricTestRunner.class)
public class MailShell {
    private static final long REPLY_MS = 10000;

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    /** How the user answers the app's permission requests. */
    boolean allowPermissions = true;
    private ShadowActivity.PermissionsRequest answered;
    private int callbackId;

    @Test
    public void start() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            if (line.equals("tap")) {
                StatusBarNotification tapped = tap();
                System.out.println("tapped:   " + tapped.getTag() + " " + tapped.getId());
                System.out.println("page:     " + shadowOf(webView).getLastEvaluatedJavascript());
                continue;
            }
            System.out.println("call:     " + line);
            System.out.println("reply:    " + call(line));
        }
        System.out.println("loaded:   " + shadowOf(webView).getLastLoadedUrl());
        for (StatusBarNotification n : notices()) {
            System.out.println(
                "notice:   " + n.getTag() + " " + n.getId() + " " +
                n.getNotification().extras.get(Notification.EXTRA_TITLE) + " | " +
                n.getNotification().extras.get(Notification.EXTRA_TEXT)
            );
        }
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity: " + started.getAction() + " " + started.getData() + " " + started.getExtras());
        }
    }

    /** Launches MainActivity with the intent, as Android does, on a host that has a WebView. */
    MainActivity launch(Intent intent) throws Exception {
        // Each test is a new install in one process: FileProvider must not keep an earlier one's paths.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        return activity;
    }

    /** Posts one page message and returns the script that hands its reply to the page. */
    String call(String message) throws Exception {
        String callbackId = "\"callbackId\":\"" + new JSONObject(message).getString("callbackId") + "\"";
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        long end = System.currentTimeMillis() + REPLY_MS;
        while (System.currentTimeMillis() < end) {
            // Plugin calls run on other threads; their replies come back through the main looper.
            shadowOf(Looper.getMainLooper()).runOneTask();
            answerPermissionRequest();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != before && js != null && js.contains(callbackId)) return js;
            Thread.sleep(2);
        }
        throw new AssertionError("no reply to " + message);
    }

    String call(String pluginId, String methodName, String options) throws Exception {
        return call(
            "{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + pluginId +
            "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}"
        );
    }

    /** Starts the messaging service with the intent, as FCM does, and waits until it is done. */
    static void startMessagingService(Intent intent) throws Exception {
        MailFirebaseMessagingService service =
            Robolectric.buildService(MailFirebaseMessagingService.class, intent).create().startCommand(0, 1).get();
        for (long end = System.currentTimeMillis() + REPLY_MS; !shadowOf(service).isStoppedBySelf(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("service still running");
        }
    }

    /** Taps the newest notice that opens something: Android sends its content intent to the activity. */
    StatusBarNotification tap() {
        StatusBarNotification newest = null;
        for (StatusBarNotification n : notices()) {
            if (n.getNotification().contentIntent != null && (newest == null || n.getPostTime() >= newest.getPostTime())) {
                newest = n;
            }
        }
        controller.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
        return newest;
    }

    /** Answers the app's newest permission request as the user would. */
    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) return;
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allowPermissions) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        System.out.println("asked:    " + Arrays.toString(asked.requestedPermissions) + (allowPermissions ? " allowed" : " denied"));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    StatusBarNotification[] notices() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** Robolectric has no WebView provider, so the real ServiceWorkerController can't start. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
