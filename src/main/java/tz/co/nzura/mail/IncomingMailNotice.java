package tz.co.nzura.mail;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/** Posts the incoming-mail notice that opens its message when tapped. */
final class IncomingMailNotice {

    private IncomingMailNotice() {}

    /**
     * @return false, with nothing posted, when the app may not show notices. An id of 0 or less
     * takes the message's default id.
     */
    static boolean post(
        Context context,
        String title,
        String body,
        String mailbox,
        String folder,
        int uid,
        int id
    ) {
        NotificationManagerCompat mgr = NotificationManagerCompat.from(context);
        if (!mgr.areNotificationsEnabled()) return false;
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            return false;
        }
        IncomingMailChannel.ensure(context);
        MailOpenTarget target = new MailOpenTarget(mailbox, folder, uid);
        int noticeId = id > 0 ? id : idFor(target.mailbox, target.uid);
        mgr.notify(
            tagFor(target.mailbox, target.uid),
            noticeId,
            new NotificationCompat.Builder(context, IncomingMailChannel.ID)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
                .setVibrate(IncomingMailChannel.PATTERN)
                .setContentIntent(MailOpenIntents.activity(context, noticeId, target))
                .setAutoCancel(true)
                .build()
        );
        MailOpenStore.rememberLast(context, target, noticeId);
        return true;
    }

    /** The notice tag of a message, from its normalized mailbox and uid. */
    static String tagFor(String mailbox, int uid) {
        return "mail:" + mailbox + ":" + uid;
    }

    /** The default notice id of a message: positive, and the same for the same tag. */
    static int idFor(String mailbox, int uid) {
        int id = tagFor(mailbox, uid).hashCode() & Integer.MAX_VALUE;
        return id == 0 ? 1 : id;
    }
}
