/*
 * Keeps two message targets: the last opened one in private shared preferences under PREFS, and a
 * pending one held only in a static field for this process. All methods synchronize on the class,
 * so a stash and a consume cannot interleave.
 */
package tz.co.nzura.mail;

import android.content.Context;
import android.content.SharedPreferences;

/** Stores the last opened message target and a pending one waiting to be consumed. */
final class MailOpenStore {
    static final String PREFS = "nzura_mail_open_v1";

    private static MailOpenTarget pending = MailOpenTarget.none();

    private MailOpenStore() {}

    static synchronized void rememberLast(Context context, MailOpenTarget target) {
        // Delegates with notice id 0, which leaves any stored notice id unchanged.
        rememberLast(context, target, 0);
    }

    static synchronized void rememberLast(Context context, MailOpenTarget target, int noticeId) {
        // Targets without a mailbox are not stored, so an earlier openable target survives.
        if (context == null || target == null || !target.isOpenable()) return;
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        edit.putString("mailbox", target.mailbox);
        edit.putString("folder", target.folder);
        edit.putInt("uid", target.uid);
        if (noticeId > 0) {
            edit.putInt(MailOpenTarget.EXTRA_NOTICE_ID, noticeId);
        }
        // apply updates the in-memory preferences at once, so last sees the values immediately,
        // but it writes to disk in the background.
        edit.apply();
    }

    static synchronized int lastNoticeId(Context context) {
        if (context == null) return 0;
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(MailOpenTarget.EXTRA_NOTICE_ID, 0);
    }

    static synchronized MailOpenTarget last(Context context) {
        if (context == null) return MailOpenTarget.none();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new MailOpenTarget(
            prefs.getString("mailbox", ""),
            prefs.getString("folder", "INBOX"),
            prefs.getInt("uid", 0)
        );
    }

    static synchronized void stashPending(MailOpenTarget target) {
        pending = target == null ? MailOpenTarget.none() : target;
    }

    static synchronized MailOpenTarget consumePending() {
        // Returning and resetting together means each pending target is handed out once; later
        // calls get none().
        MailOpenTarget value = pending;
        pending = MailOpenTarget.none();
        return value;
    }
}
