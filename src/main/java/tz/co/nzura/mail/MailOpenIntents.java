/*
 * Converts between MailOpenTarget values and intents that open MainActivity. open writes a target
 * as named extras and as a query URI, and activity wraps that intent in a PendingIntent keyed by
 * the notice id. fromIntent reads a target back from the extras, then the URI query, then a JSON
 * extra under CAPACITOR_OBJECT_KEY.
 */
package tz.co.nzura.mail;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Builds/parses notification -> app deep link intents. */
final class MailOpenIntents {

    private MailOpenIntents() {}

    /**
     * A null or non-openable target yields a plain launcher intent instead of the open action.
     */
    static Intent open(
        @NonNull Context ctx,
        @Nullable MailOpenTarget target
    ) {
        Intent i = new Intent(ctx, MainActivity.class);
        if (target != null && target.isOpenable()) {
            i.setAction(MailOpenTarget.ACTION);
            i.putExtra(MailOpenTarget.EXTRA_MAILBOX, target.mailbox);
            i.putExtra(MailOpenTarget.EXTRA_FOLDER, target.folder);
            i.putExtra(MailOpenTarget.EXTRA_UID, target.uid);
            // Deep-link form of the same target; fromIntent reads it back.
            String url =
                "https://mail.app.example/mail/?openMailbox=" +
                Uri.encode(target.mailbox) +
                "&folder=" +
                Uri.encode(target.folder);
            if (target.uid > 0) {
                url += "&uid=" + target.uid;
            }
            i.setData(Uri.parse(url));
        } else {
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // SINGLE_TOP + CLEAR_TOP so a tap while the shell is already open
        // reroutes into onNewIntent instead of stacking another activity.
        i.addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return i;
    }

    /**
     * requestCode serves as both the PendingIntent request code and the notice-id extra, so
     * distinct notices get distinct PendingIntents, and 0 adds no extra. FLAG_CANCEL_CURRENT
     * replaces an earlier match. From Android 12, mutability must be stated, so FLAG_MUTABLE is
     * added.
     */
    static PendingIntent activity(
        @NonNull Context ctx,
        int requestCode,
        @Nullable MailOpenTarget target
    ) {
        Intent intent = open(ctx, target);
        if (requestCode > 0) {
            intent.putExtra(MailOpenTarget.EXTRA_NOTICE_ID, requestCode);
        }
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getActivity(ctx, requestCode, intent, flags);
    }

    static @NonNull MailOpenTarget fromIntent(@Nullable Intent intent) {
        if (intent == null) {
            return MailOpenTarget.none();
        }
        MailOpenTarget extras = fromNamedExtras(intent);
        if (extras.isOpenable()) {
            return extras;
        }
        Uri data = intent.getData();
        if (data != null) {
            // The URI path needs only a non-empty mailbox. folder may be null, and uid goes
            // through MailOpenTarget.parseUid.
            String mailbox = data.getQueryParameter("openMailbox");
            if (mailbox != null && !mailbox.isEmpty()) {
                String folder = data.getQueryParameter("folder");
                int uid = MailOpenTarget.parseUid(data.getQueryParameter("uid"));
                return new MailOpenTarget(mailbox, folder, uid);
            }
        }
        return MailOpenTarget.fromCapacitorSourceJson(
            intent.getStringExtra(MailOpenTarget.CAPACITOR_OBJECT_KEY)
        );
    }

    /** Reads the target from the named "mailbox", "folder" and "uid" extras. */
    static @NonNull MailOpenTarget fromNamedExtras(@NonNull Intent intent) {
        // A missing or blank mailbox gives none, and a missing folder becomes an empty string.
        String mailbox = trimmedExtra(intent, MailOpenTarget.EXTRA_MAILBOX);
        if (mailbox.isEmpty()) {
            return MailOpenTarget.none();
        }
        return new MailOpenTarget(
            mailbox,
            trimmedExtra(intent, MailOpenTarget.EXTRA_FOLDER),
            uidExtra(intent)
        );
    }

    private static @NonNull String trimmedExtra(@NonNull Intent intent, @NonNull String key) {
        String v = intent.getStringExtra(key);
        return v == null ? "" : v.trim();
    }

    /**
     * Accepts uid stored as an int or as a string. getStringExtra returns null for an int extra,
     * so a non-positive int falls through to parseUid with null.
     */
    private static int uidExtra(@NonNull Intent intent) {
        int n = intent.getIntExtra(MailOpenTarget.EXTRA_UID, 0);
        if (n > 0) {
            return n;
        }
        return MailOpenTarget.parseUid(intent.getStringExtra(MailOpenTarget.EXTRA_UID));
    }
}
