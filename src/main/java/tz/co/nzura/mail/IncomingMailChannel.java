package tz.co.nzura.mail;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

/** The notification channel that incoming-mail notices are posted to. */
final class IncomingMailChannel {
    static final String ID = "incoming_mail";
    /** Off, on, off, on in milliseconds; played by the channel and by pulseIncoming. */
    static final long[] PATTERN = {0, 250, 150, 250};

    private IncomingMailChannel() {}

    /** Creates the channel once; an existing channel is left as it is. */
    static void ensure(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager mgr = context.getSystemService(NotificationManager.class);
        if (mgr == null || mgr.getNotificationChannel(ID) != null) return;
        NotificationChannel channel =
            new NotificationChannel(ID, "Incoming mail", NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(
            Uri.parse("android.resource://" + context.getPackageName() + "/raw/mail_incoming"),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        channel.enableVibration(true);
        channel.setVibrationPattern(PATTERN);
        mgr.createNotificationChannel(channel);
    }
}
