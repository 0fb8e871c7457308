/*
 * Exposes a Capacitor plugin, named MailAlerts, that lets the web layer post incoming-mail
 * notices, set up FCM push registration, keep a session token, ask for notification and microphone
 * permission, drive the launcher badge, and play an alert sound or vibration. Open targets arrive
 * through the launch intent in load and through handleOnNewIntent. acceptOpenIntent parses them
 * with MailOpenIntents, stashes them in MailOpenStore, cancels matching notices, fires an openMail
 * event and also injects them into the web view. consumeOpenTarget lets the page pull a target
 * later, reading the stashed one before the activity intent.
 */
package tz.co.nzura.mail;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.firebase.FirebaseOptions;

/**
 * Sets the plugin name the JavaScript side calls and two permission aliases, "notifications" and
 * "microphone". getPermissionState and requestPermissionForAlias look these up by string, so the
 * strings used below must match them exactly.
 */
@CapacitorPlugin(
    name = "MailAlerts",
    permissions = {
        @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS}),
        @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
    }
)
public class MailAlertsPlugin extends Plugin {

    // Runs when the bridge loads the plugin. It calls IncomingMailChannel.ensure and
    // InboxBadge.cancelShade, then parses the intent that started the activity, so a cold start
    // from a notice tap still delivers its target. With no activity it passes null, which
    // fromIntent maps to MailOpenTarget.none().
    @Override
    public void load() {
        IncomingMailChannel.ensure(getContext());
        InboxBadge.cancelShade(getContext());
        acceptOpenIntent(getActivity() != null ? getActivity().getIntent() : null);
    }

    // Receives intents sent to the running activity, such as a notice tap routed here by the
    // SINGLE_TOP and CLEAR_TOP flags that MailOpenIntents.open sets. The super call runs first so
    // the base Plugin handling is kept.
    @Override
    public void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        acceptOpenIntent(intent);
    }

    // Title defaults to "New email", body to empty and id to 0, and uid goes through callUid, so a
    // number or a numeric string is accepted.
    @PluginMethod
    public void showIncoming(PluginCall call) {
        Context c = getContext();
        boolean shown =
            IncomingMailNotice.post(
                c,
                call.getString("title", "New email"),
                call.getString("body", ""),
                call.getString("mailbox"),
                call.getString("folder"),
                callUid(call),
                call.getInt("id", 0)
            );
        // A false result from IncomingMailNotice.post resolves with shown false and reason
        // "disabled". The success path resolves with no data, so callers must treat a missing
        // shown field as success.
        if (!shown) {
            JSObject out = new JSObject();
            out.put("shown", false);
            out.put("reason", "disabled");
            call.resolve(out);
            return;
        }
        call.resolve();
    }

    // Each branch below resolves with ready and running flags rather than rejecting. The result
    // may arrive only after a token fetch and a registration on another thread.
    @PluginMethod
    public void configurePush(PluginCall call) {
        Context c = getContext();
        // A null option becomes empty and blanks are trimmed, so the check below treats missing
        // and whitespace-only values alike.
        final String projectId = trim(call.getString("projectId"));
        final String applicationId = trim(call.getString("applicationId"));
        final String apiKey = trim(call.getString("apiKey"));
        final String gcmSenderId = trim(call.getString("gcmSenderId"));
        final String origin = trim(call.getString("origin"));
        final String sessionToken = trim(call.getString("token"));
        final java.util.List<String> mailboxes = callMailboxes(call);

        // All four Firebase fields are required, while origin, token and mailboxes are not
        // checked. A missing field gives the off result instead of a rejection.
        if (
            projectId.isEmpty() ||
            applicationId.isEmpty() ||
            apiKey.isEmpty() ||
            gcmSenderId.isEmpty()
        ) {
            JSObject off = new JSObject();
            off.put("ready", false);
            off.put("running", false);
            call.resolve(off);
            return;
        }

        FirebaseOptions opts = new FirebaseOptions.Builder()
            .setProjectId(projectId)
            .setApplicationId(applicationId)
            .setApiKey(apiKey)
            .setGcmSenderId(gcmSenderId)
            .build();

        // MailFirebase.ensure returns false when no FirebaseApp exists after initialization, and
        // that case gives the same off result.
        if (!MailFirebase.ensure(c, opts)) {
            JSObject off = new JSObject();
            off.put("ready", false);
            off.put("running", false);
            call.resolve(off);
            return;
        }

        // Origin, session token and mailboxes go to MailPushStore.persist, with a null push token,
        // before the token fetch starts, so this step does not depend on the fetch succeeding.
        MailPushStore.persist(c, origin, sessionToken, mailboxes, null);
        MailFirebase.getToken(
            pushToken -> {
                // Task listeners added without an executor run on the main thread, so register
                // runs on a new named thread and the call resolves from there. ready and running
                // both equal register's result.
                new Thread(
                    () -> {
                        final boolean ok =
                            MailPushStore.register(
                                c,
                                origin,
                                sessionToken,
                                mailboxes,
                                pushToken
                            );
                        JSObject res = new JSObject();
                        res.put("ready", ok);
                        res.put("running", ok);
                        call.resolve(res);
                    },
                    "mail-push-register"
                )
                    .start();
            },
            err -> {
                // A token fetch failure resolves instead of rejecting, so the page sees the same
                // off result as for missing options.
                JSObject off = new JSObject();
                off.put("ready", false);
                off.put("running", false);
                call.resolve(off);
            }
        );
    }

    @PluginMethod
    public void setSession(PluginCall call) {
        // The raw token, possibly null, is passed on untrimmed, unlike the token given to
        // configurePush.
        MailPushStore.persistSession(getContext(), call.getString("token"));
        call.resolve();
    }

    @PluginMethod
    public void getSession(PluginCall call) {
        JSObject out = new JSObject();
        out.put("token", MailPushStore.sessionToken(getContext()));
        call.resolve(out);
    }

    @PluginMethod
    public void clearSession(PluginCall call) {
        MailPushStore.clearSession(getContext());
        call.resolve();
    }

    /** Clears the stored push registration on a background thread. */
    @PluginMethod
    public void clearPush(PluginCall call) {
        // The context is captured before the thread starts, and the call resolves on that thread
        // only after MailPushStore.clear returns.
        final Context c = getContext();
        new Thread(
            () -> {
                MailPushStore.clear(c);
                call.resolve();
            },
            "mail-push-clear"
        )
            .start();
    }

    /** No-op; resolves immediately. */
    @PluginMethod
    public void setInboxWatchActive(PluginCall call) {
        call.resolve();
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below Android 13 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so granted
        // is reported without a prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            JSObject ok = new JSObject();
            ok.put("state", "granted");
            call.resolve(ok);
            return;
        }
        if (
            getPermissionState("notifications") == PermissionState.GRANTED
        ) {
            JSObject ok = new JSObject();
            ok.put("state", "granted");
            call.resolve(ok);
            return;
        }
        // Otherwise the system prompt is shown, and its answer arrives in
        // notificationsPermsCallback, which is named here by string.
        requestPermissionForAlias("notifications", call, "notificationsPermsCallback");
    }

    // Runs after the prompt closes. Any state other than GRANTED, including a dismissed prompt, is
    // reported as denied.
    @PermissionCallback
    private void notificationsPermsCallback(PluginCall call) {
        JSObject out = new JSObject();
        out.put(
            "state",
            getPermissionState("notifications") == PermissionState.GRANTED
                ? "granted"
                : "denied"
        );
        call.resolve(out);
    }

    @PluginMethod
    public void consumeOpenTarget(PluginCall call) {
        // The pending target from MailOpenStore is taken first. The activity's current intent is
        // parsed only when that target is not openable and an activity exists.
        MailOpenTarget target = MailOpenStore.consumePending();
        if (!target.isOpenable() && getActivity() != null) {
            target = MailOpenIntents.fromIntent(getActivity().getIntent());
            // After reading from the intent, the pending slot is reset.
            if (target.isOpenable()) {
                MailOpenStore.stashPending(MailOpenTarget.none());
            }
        }
        // Once a target is handed out, the activity intent, which a notice tap also set, is
        // replaced with a bare one, so the same target is not returned twice.
        if (target.isOpenable() && getActivity() != null) {
            getActivity().setIntent(new Intent(getActivity(), MainActivity.class));
        }
        // When nothing is openable this resolves an empty object, because toJs adds no fields in
        // that case.
        call.resolve(toJs(target));
    }

    /** Applies the unread count reported by the web app to the launcher badge. */
    @PluginMethod
    public void setUnreadCount(PluginCall call) {
        // A missing count becomes 0. Exceptions from InboxBadge.apply are swallowed, so a badge
        // failure still resolves the call.
        int count = 0;
        Integer raw = call.getInt("count");
        if (raw != null) count = raw;
        try {
            InboxBadge.apply(getContext(), count);
        } catch (Exception ignored) {
        }
        call.resolve();
    }

    // Maps null to empty and trims, so callers can test isEmpty without a null check.
    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    // Keeps the non-blank strings of the optional mailboxes array, untrimmed. A missing array
    // gives an empty list, and entries that throw when read are skipped. Example: [" a ", "  ",
    // "b"] yields [" a ", "b"].
    private static java.util.List<String> callMailboxes(PluginCall call) {
        java.util.List<String> out = new java.util.ArrayList<>();
        com.getcapacitor.JSArray arr = call.getArray("mailboxes");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            try {
                String v = arr.getString(i);
                if (v != null && !v.trim().isEmpty()) out.add(v);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    // Accepts uid as an int, a double or a numeric string, and returns 0 when it is missing,
    // non-positive or unparseable. Example: 42 gives 42, 42.9 gives 42 through intValue
    // truncation, " 17 " gives 17, and "-3", "abc" or "  " give 0.
    private static int callUid(PluginCall call) {
        Integer n = call.getInt("uid");
        if (n != null && n > 0) return n;
        Double d = call.getDouble("uid");
        if (d != null && d > 0) return d.intValue();
        String s = call.getString("uid");
        if (s == null || s.isEmpty()) return 0;
        try {
            int v = Integer.parseInt(s.trim());
            return v > 0 ? v : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    // Stops for a non-openable target. Otherwise it stashes the target for consumeOpenTarget,
    // remembers it by context, cancels notices, and then notifies listeners with
    // retainUntilConsumed true, so a listener that registers later still receives openMail.
    // Finally it injects the target into the page.
    private void acceptOpenIntent(Intent intent) {
        MailOpenTarget target = MailOpenIntents.fromIntent(intent);
        if (!target.isOpenable()) return;
        MailOpenStore.stashPending(target);
        MailOpenStore.rememberLast(getContext(), target);
        dismissShade(intent);
        notifyListeners("openMail", toJs(target), true);
        deliverOpenToWeb(target);
    }

    /**
     * Backup path: hand the open target straight to the live page, or queue it
     * on window if the page's handler is not there yet.
     */
    private void deliverOpenToWeb(MailOpenTarget target) {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // toJs output is JSON, which is also a valid JavaScript literal, so it is spliced in as t.
        // The try/catch keeps page errors from surfacing, and the queue variable holds only the
        // latest target.
        String js = "(function(){try{var t=" + toJs(target).toString() +
            ";if(typeof window.__nzuraMailOpenFromNotice==='function'){window.__nzuraMailOpenFromNotice(t);}else{window.__nzuraMailNoticeQueue=t;}}catch(e){}})()";
        getBridge().getWebView().evaluateJavascript(js, null);
    }

    // The id a notice was posted with may not be known, so this cancels by the tag from
    // IncomingMailNotice.tagFor with several candidate ids. Those are the intent's notice id,
    // IncomingMailNotice.idFor, and every active notice carrying that tag. The untagged id is
    // cancelled last.
    private void dismissShade(Intent intent) {
        NotificationManager mgr =
            getContext().getSystemService(NotificationManager.class);
        if (mgr == null) return;
        InboxBadge.cancelShade(getContext());
        MailOpenTarget target = MailOpenIntents.fromIntent(intent);
        // EXTRA_NOTICE_ID is added by MailOpenIntents.activity only for a positive request code,
        // so 0 means absent and MailOpenStore.lastNoticeId is used instead.
        int noticeId = 0;
        if (intent != null) {
            noticeId = intent.getIntExtra(MailOpenTarget.EXTRA_NOTICE_ID, 0);
        }
        if (noticeId <= 0) {
            noticeId = MailOpenStore.lastNoticeId(getContext());
        }
        if (target != null && target.isOpenable()) {
            String tag = IncomingMailNotice.tagFor(
                target.mailbox,
                target.uid
            );
            if (noticeId > 0) {
                mgr.cancel(tag, noticeId);
            }
            mgr.cancel(tag, IncomingMailNotice.idFor(target.mailbox, target.uid));
            // getActiveNotifications lists this app's posted notices, so any copy with the tag is
            // caught whatever id it was posted with.
            for (StatusBarNotification n : mgr.getActiveNotifications()) {
                if (tag.equals(n.getTag())) {
                    mgr.cancel(tag, n.getId());
                }
            }
        }
        // Cancelling with only an id matches a notice posted with a null tag.
        if (noticeId > 0) {
            mgr.cancel(noticeId);
        }
    }

    // Returns an empty object for a null or non-openable target, and otherwise mailbox, folder and
    // uid.
    private static JSObject toJs(MailOpenTarget target) {
        JSObject out = new JSObject();
        if (target == null || !target.isOpenable()) {
            return out;
        }
        out.put("mailbox", target.mailbox);
        out.put("folder", target.folder);
        out.put("uid", target.uid);
        return out;
    }

    // Opens this app's system details page. Starting an activity from a non-activity context needs
    // FLAG_ACTIVITY_NEW_TASK, so that flag is added only when there is no activity.
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Context c = getContext();
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", c.getPackageName(), null));
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(i);
        } else {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        }
        call.resolve();
    }

    // Unlike requestNotifications there is no SDK check. An ungranted alias goes to the prompt,
    // which reports to microphonePermsCallback by name.
    @PluginMethod
    public void requestMicrophone(PluginCall call) {
        if (
            getPermissionState("microphone") == PermissionState.GRANTED
        ) {
            JSObject ok = new JSObject();
            ok.put("state", "granted");
            call.resolve(ok);
            return;
        }
        requestPermissionForAlias("microphone", call, "microphonePermsCallback");
    }

    // Any state other than GRANTED after the prompt, including a dismissed prompt, is reported as
    // denied.
    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        JSObject out = new JSObject();
        out.put(
            "state",
            getPermissionState("microphone") == PermissionState.GRANTED
                ? "granted"
                : "denied"
        );
        call.resolve(out);
    }

    // Chooses feedback from the ringer mode. Silent does nothing, normal plays the bundled sound,
    // and any other mode vibrates when a vibrator exists. Each path resolves without saying which
    // one ran. A missing AudioManager counts as normal mode.
    @PluginMethod
    public void pulseIncoming(PluginCall call) {
        Context c = getContext();
        IncomingMailChannel.ensure(c);
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        int mode = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            call.resolve();
            return;
        }
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            playNotificationSound(c);
            call.resolve();
            return;
        }
        Vibrator vib = vibrator(c);
        if (vib == null || !vib.hasVibrator()) {
            call.resolve();
            return;
        }
        pulseVibrate(vib);
        call.resolve();
    }

    // Uses VibrationAttributes with notification usage on Android 13 and later, AudioAttributes on
    // Android 8 to 12, and the older pattern overload below 8. A repeat index of -1 plays
    // IncomingMailChannel.PATTERN once.
    private static void pulseVibrate(Vibrator vib) {
        VibrationEffect effect = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            effect = VibrationEffect.createWaveform(IncomingMailChannel.PATTERN, -1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && effect != null) {
            vib.vibrate(
                effect,
                new VibrationAttributes.Builder()
                    .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
                    .build()
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && effect != null) {
            vib.vibrate(
                effect,
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
        } else {
            vib.vibrate(IncomingMailChannel.PATTERN, -1);
        }
    }

    // Plays res/raw/mail_incoming through an android.resource URI with notification audio
    // attributes. prepare runs synchronously on the calling thread. The player is released on
    // completion, on an error callback or when setup throws.
    private static void playNotificationSound(Context c) {
        Uri uri = Uri.parse(
            "android.resource://" + c.getPackageName() + "/raw/mail_incoming"
        );
        android.media.MediaPlayer mp = new android.media.MediaPlayer();
        mp.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        );
        try {
            mp.setDataSource(c, uri);
            mp.setOnCompletionListener(m -> m.release());
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards to release the player a second time.
            mp.setOnErrorListener((m, w, e) -> {
                m.release();
                return true;
            });
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            mp.release();
        }
    }

    // From Android 12 (S) the default vibrator comes from VibratorManager, and earlier releases
    // use VIBRATOR_SERVICE. Either route may yield null, which pulseIncoming checks.
    private static Vibrator vibrator(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) c.getSystemService(
                Context.VIBRATOR_MANAGER_SERVICE
            );
            return vm != null ? vm.getDefaultVibrator() : null;
        }
        return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
