package tz.co.nzura.mail;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** The unread count on the launcher badge, carried by one silent notice of its own. */
final class InboxBadge {
    private static final String CHANNEL = "inbox_badge";
    private static final String TAG = "inbox_badge";
    private static final int ID = 1;

    private InboxBadge() {}

    /** Shows count on the badge; 0 or less takes the badge away. */
    static void apply(Context context, int count) {
        if (count <= 0) {
            cancelShade(context);
            return;
        }
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mgr.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel channel =
                new NotificationChannel(CHANNEL, "Unread mail", NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(true);
            mgr.createNotificationChannel(channel);
        }
        mgr.notify(
            TAG,
            ID,
            new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mail)
                .setContentTitle(count + " unread")
                .setNumber(count)
                .setOnlyAlertOnce(true)
                .build()
        );
    }

    /** Takes the badge notice out of the shade. */
    static void cancelShade(Context context) {
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr != null) mgr.cancel(TAG, ID);
    }
}
