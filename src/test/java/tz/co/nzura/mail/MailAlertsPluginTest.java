package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MailAlertsPluginTest {
    private final MailShell shell = new MailShell();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void setInboxWatchActiveResolves() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(shell.call("MailAlerts", "setInboxWatchActive", "{\"active\":true}").contains("\"success\":true"));
    }

    @Test
    public void requestNotificationsAsksAndAnswersGranted() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("granted", answerPermission("requestNotifications", PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void requestMicrophoneAnswersHeldAsGrantedElseAsks() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals("denied", answerPermission("requestMicrophone", PackageManager.PERMISSION_DENIED));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(shell.call("MailAlerts", "requestMicrophone", "{}").contains("\"state\":\"granted\""));
    }

    private String answerPermission(String method, int result) throws Exception {
        ShadowActivity activity = shadowOf(shell.activity);
        ShadowActivity.PermissionsRequest before = activity.getLastRequestedPermission();
        String reply = shell.post("{\"callbackId\":\"" + method + "\",\"pluginId\":\"MailAlerts\",\"methodName\":\"" + method + "\",\"options\":{}}");
        for (int i = 0; i < 5000 && activity.getLastRequestedPermission() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        shell.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        String js = shell.reply(reply);
        return js.substring(js.indexOf("\"state\":\"") + 9, js.indexOf("\"}"));
    }

    @Test
    public void openAppSettingsShowsThisAppsDetails() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        shell.call("MailAlerts", "openAppSettings", "{}");
        Intent started = shadowOf(shell.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:tz.co.nzura.mail", started.getDataString());
    }

    @Test
    public void consumeOpenTargetHandsEachTargetOutOnce() throws Exception {
        MailOpenTarget target = new MailOpenTarget("a@x", "Work", 42);
        String opened = "\"data\":{\"mailbox\":\"a@x\",\"folder\":\"Work\",\"uid\":42}";
        // Launched from a notice: the target is stashed on load.
        shell.launch(MailOpenIntents.open(context, target));
        assertTrue(shell.call("MailAlerts", "consumeOpenTarget", "{}").contains(opened));
        assertTrue(shell.call("MailAlerts", "consumeOpenTarget", "{}").contains("\"data\":{}"));
        // Nothing stashed: the target comes from the activity's intent.
        shell.activity.setIntent(MailOpenIntents.open(context, target));
        assertTrue(shell.call("MailAlerts", "consumeOpenTarget", "{}").contains(opened));
        assertTrue(shell.call("MailAlerts", "consumeOpenTarget", "{}").contains("\"data\":{}"));
    }
}
