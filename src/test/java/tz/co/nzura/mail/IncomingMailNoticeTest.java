package tz.co.nzura.mail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class IncomingMailNoticeTest {
    private final MailShell shell = new MailShell();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void showIncomingPostsNoticeAndItsTapOpensTheMessageAndDismissesIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shell.launch(new Intent(Intent.ACTION_MAIN));
        String reply = shell.call("MailAlerts", "showIncoming",
            "{\"title\":\"New email\",\"body\":\"a@x\\nBob — Hi\",\"mailbox\":\" a@x \",\"folder\":\"Work\",\"uid\":\"42\",\"id\":0}");
        assertTrue(reply, reply.contains("\"success\":true") && !reply.contains("shown"));
        StatusBarNotification[] notices = shell.notices();
        assertEquals(1, notices.length);
        assertEquals(IncomingMailNotice.tagFor("a@x", 42), notices[0].getTag());
        assertEquals(IncomingMailNotice.idFor("a@x", 42), notices[0].getId());
        Notification notice = notices[0].getNotification();
        assertEquals("New email", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a@x\nBob — Hi", notice.extras.getString(Notification.EXTRA_TEXT));

        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        shell.tap();
        assertEquals(0, shell.notices().length);
        assertTrue(shadowOf(shell.webView).getLastEvaluatedJavascript().contains("__nzuraMailOpenFromNotice"));
        reply = shell.call("MailAlerts", "consumeOpenTarget", "{}");
        assertTrue(reply, reply.contains("\"data\":{\"mailbox\":\"a@x\",\"folder\":\"Work\",\"uid\":42}"));
    }

    @Test
    public void noticesOffAnswersDisabledAndPostsNothing() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        String options = "{\"title\":\"New email\",\"mailbox\":\"a@x\",\"uid\":1}";
        assertTrue(shell.call("MailAlerts", "showIncoming", options).contains("\"data\":{\"shown\":false,\"reason\":\"disabled\"}"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertTrue(shell.call("MailAlerts", "showIncoming", options).contains("\"reason\":\"disabled\""));
        assertEquals(0, shell.notices().length);
    }

    @Test
    public void pulseIncomingSoundsVibratesOrKeepsSilentByRingerMode() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        Uri sound = Uri.parse("android.resource://tz.co.nzura.mail/raw/mail_incoming");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, sound), new ShadowMediaPlayer.MediaInfo(250, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = context.getSystemService(VibratorManager.class).getDefaultVibrator();
        AudioManager audio = context.getSystemService(AudioManager.class);

        shell.call("MailAlerts", "pulseIncoming", "{}");
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(context, sound), players.get(0).getDataSource());
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        shell.call("MailAlerts", "pulseIncoming", "{}");
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        shell.call("MailAlerts", "pulseIncoming", "{}");
        assertArrayEquals(IncomingMailChannel.PATTERN, shadowOf(vibrator).getPattern());
        assertEquals(1, players.size());
    }

    @Test
    public void unreadCountShowsOnTheBadgeNoticeAndZeroRemovesIt() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        shell.call("MailAlerts", "setUnreadCount", "{\"count\":3}");
        assertEquals(1, shell.notices().length);
        assertEquals(3, shell.notices()[0].getNotification().number);
        shell.call("MailAlerts", "setUnreadCount", "{\"count\":0}");
        assertEquals(0, shell.notices().length);
    }
}
