/*
 * Turns an FCM "letter" data message into a notice whose body is the mailbox name, a newline, and
 * then the sender with the subject, or the subject alone. A refreshed token is handed to
 * MailPushStore before registration is attempted.
 */
package tz.co.nzura.mail;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM messages and posts an incoming-mail notice for "letter" data
 * messages while the app is not active. New tokens are stored and registered.
 */
public class MailFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        // The token is remembered first, so registerIfStored can use it.
        MailPushStore.rememberPushToken(this, token);
        MailPushStore.registerIfStored(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data == null || !"letter".equals(data.get("type"))) return;

        // MailAppState.active is volatile, so a change made on another thread is seen here.
        if (MailAppState.active) return;

        // Skip messages that also carry a notification payload.
        if (message.getNotification() != null) return;

        String mailbox = data.get("mailbox");
        String folder = data.get("folder");
        int uid = parseUid(data.get("uid"));
        String from = data.get("sender");
        if (from == null || from.isEmpty()) from = data.get("from");
        String subject = data.get("subject");
        if (subject == null || subject.isEmpty()) subject = "(no subject)";
        // Example: mailbox "M", sender "S" and subject "Hi" give "M\nS — Hi". With no sender the
        // body is "M\nHi", and with no mailbox the first line is empty.
        String body = (mailbox == null ? "" : mailbox) + "\n" +
            (from != null && !from.isEmpty() ? from + " — " + subject : subject);

        // Folder defaults to INBOX and id 0 is passed. The boolean result of post is ignored.
        IncomingMailNotice.post(this, "New email", body, mailbox, folder == null ? "INBOX" : folder, uid, 0);
    }

    /**
     * Trims the text and keeps positive values only, and returns 0 when it is null, empty,
     * non-positive or not a number.
     */
    private static int parseUid(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        try {
            int v = Integer.parseInt(raw.trim());
            return v > 0 ? v : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
