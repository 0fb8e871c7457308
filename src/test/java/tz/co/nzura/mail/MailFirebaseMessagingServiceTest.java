package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailFirebaseMessagingServiceTest {
    private final MailShell shell = new MailShell();

    private static Intent letter() {
        return new Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("type", "letter")
            .putExtra("mailbox", "a@x")
            .putExtra("uid", "42")
            .putExtra("sender", "Bob")
            .putExtra("subject", "Hi");
    }

    @Test
    public void letterPostsNoticeOnlyWhileTheAppIsNotActive() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shell.launch(new Intent(Intent.ACTION_MAIN));
        MailShell.startMessagingService(letter());
        assertEquals(0, shell.notices().length);

        shell.controller.pause();
        MailShell.startMessagingService(letter().putExtra("gcm.notification.title", "Hi"));
        MailShell.startMessagingService(letter().putExtra("type", "read"));
        assertEquals(0, shell.notices().length);
        MailShell.startMessagingService(letter());
        StatusBarNotification[] notices = shell.notices();
        assertEquals(1, notices.length);
        assertEquals(IncomingMailNotice.tagFor("a@x", 42), notices[0].getTag());
        assertEquals(IncomingMailNotice.idFor("a@x", 42), notices[0].getId());
        assertEquals("New email", notices[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("a@x\nBob — Hi", notices[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
    }
}
