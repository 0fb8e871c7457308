package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(shell.call("MailAlerts", "requestNotifications", "{}").contains("\"state\":\"granted\""));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(shell.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void requestMicrophoneAnswersHeldAsGrantedElseAsks() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        shell.allowPermissions = false;
        assertTrue(shell.call("MailAlerts", "requestMicrophone", "{}").contains("\"state\":\"denied\""));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(shell.call("MailAlerts", "requestMicrophone", "{}").contains("\"state\":\"granted\""));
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
