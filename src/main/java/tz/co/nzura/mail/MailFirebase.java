/*
 * Starts Firebase from options supplied at run time and fetches the FCM token. ensure must succeed
 * before getToken, because FirebaseMessaging.getInstance needs an initialized default app.
 */
package tz.co.nzura.mail;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

/** Initializes Firebase once per process from the given options and fetches the FCM token. */
final class MailFirebase {

    /**
     * Serializes the check-then-initialize step, so concurrent ensure calls cannot both
     * initialize.
     */
    private static final Object LOCK = new Object();

    private MailFirebase() {}

    /** @return whether a FirebaseApp exists after initialization. */
    static boolean ensure(Context c, @Nullable FirebaseOptions options) {
        if (c == null || options == null) return false;
        synchronized (LOCK) {
            // Once an app exists, later options are ignored, so changed settings apply only in a
            // new process.
            if (FirebaseApp.getApps(c).isEmpty()) {
                FirebaseApp.initializeApp(c.getApplicationContext(), options);
            }
            return !FirebaseApp.getApps(c).isEmpty();
        }
    }

    static void getToken(
        @NonNull OnSuccessListener<String> onSuccess,
        @NonNull OnFailureListener onFailure
    ) {
        // Both listeners are added without an executor, so they run on the main thread.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(onSuccess).addOnFailureListener(onFailure);
    }
}
