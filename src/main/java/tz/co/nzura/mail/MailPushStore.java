/*
 * Keeps push registration data (server origin, session bearer token, device id, mailbox list and
 * push token) in private shared preferences and uses it to register or remove this device on the
 * server over HTTP. register validates and persists explicit values before posting.
 * registerIfStored rebuilds the same request from saved values, so persist or register must have
 * run and a push token must be known first. clear sends a delete using the stored values and then
 * wipes every key, including the device id. All writes use commit, which blocks until the
 * preferences are saved, and network calls run on the calling thread.
 */
package tz.co.nzura.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists the push registration credentials so a device can be registered and later
 * deregistered from native code. The session token is sent as an `Authorization: Bearer` token.
 */
final class MailPushStore {
    private static final String PREFS = "nzura_mail_push";
    private static final String KEY_ORIGIN = "origin";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DEVICE = "device_id";
    private static final String KEY_MAILBOXES = "mailboxes";
    private static final String KEY_PUSH = "push_token";
    /**
     * Timeouts in milliseconds: 15 s to connect and 20 s to read each response.
     */
    private static final int CONNECT_MS = 15 * 1000;
    private static final int READ_MS = 20 * 1000;

    private MailPushStore() {}

    /** Provisions an id once, then returns the same value for this install. */
    static String deviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String existing = prefs.getString(KEY_DEVICE, "");
        // Once stored, the id is reused until clear wipes the preferences.
        if (existing != null && !existing.isEmpty()) return existing;
        String id;
        try {
            id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
            );
        } catch (Exception e) {
            id = "";
        }
        // Falls back to a random UUID when the platform id is missing or blank, or when its lookup
        // throws.
        String value = (id == null || id.trim().isEmpty())
            ? UUID.randomUUID().toString()
            : id.trim();
        prefs.edit().putString(KEY_DEVICE, value).commit();
        return value;
    }

    /** Persist everything needed to re-register later. */
    static void persist(
        Context context,
        String origin,
        String token,
        List<String> mailboxes,
        String pushToken
    ) {
        if (context == null) return;
        SharedPreferences.Editor edit = prefs(context).edit();
        edit.putString(KEY_ORIGIN, trimOrigin(origin));
        edit.putString(KEY_TOKEN, token == null ? "" : token.trim());
        // Mailboxes are saved as a JSON array string after normalizeBoxes, so parseBoxes can read
        // them back.
        edit.putString(KEY_MAILBOXES, new JSONArray(normalizeBoxes(mailboxes)).toString());
        // An empty push token leaves the stored one in place rather than erasing it.
        if (pushToken != null && !pushToken.isEmpty()) {
            edit.putString(KEY_PUSH, pushToken);
        }
        edit.commit();
    }

    /** Remember the current push token so the next registration carries it. */
    static void rememberPushToken(Context context, String pushToken) {
        if (context == null || pushToken == null || pushToken.isEmpty()) return;
        prefs(context).edit().putString(KEY_PUSH, pushToken).commit();
    }

    /** Re-register with the stored credentials. */
    static boolean registerIfStored(Context context) {
        if (context == null) return false;
        SharedPreferences prefs = prefs(context);
        String origin = trimOrigin(prefs.getString(KEY_ORIGIN, ""));
        String token = prefs.getString(KEY_TOKEN, "");
        String pushToken = prefs.getString(KEY_PUSH, "");
        // Normalizing here also covers a stored value that is not valid JSON, which parseBoxes
        // turns into an empty list and so a false return.
        List<String> boxes = normalizeBoxes(parseBoxes(prefs.getString(KEY_MAILBOXES, "")));
        if (origin.isEmpty() || token == null || token.isEmpty()) return false;
        if (pushToken == null || pushToken.isEmpty() || boxes.isEmpty()) return false;
        // Returns true only when the server answers with a 2xx status.
        return postDevice(origin, token, deviceId(context), pushToken, boxes);
    }

    /** One-shot registration with explicit credentials (also persists them). */
    static boolean register(
        Context context,
        String origin,
        String token,
        List<String> mailboxes,
        String pushToken
    ) {
        String url = trimOrigin(origin);
        List<String> boxes = normalizeBoxes(mailboxes);
        // These checks run before persisting, so rejected input never replaces the stored
        // credentials.
        if (url.isEmpty() || token == null || token.trim().isEmpty()) return false;
        if (pushToken == null || pushToken.isEmpty() || boxes.isEmpty()) return false;
        persist(context, url, token, boxes, pushToken);
        // The token is trimmed here the same way persist trims it, so the sent and stored bearer
        // match.
        return postDevice(url, token.trim(), deviceId(context), pushToken, boxes);
    }

    /** Delete the server registration and forget the credentials. */
    static void clear(Context context) {
        if (context == null) return;
        SharedPreferences prefs = prefs(context);
        String origin = trimOrigin(prefs.getString(KEY_ORIGIN, ""));
        String token = prefs.getString(KEY_TOKEN, "");
        String id = prefs.getString(KEY_DEVICE, "");
        // The delete is attempted only when origin, token and device id are all stored, and its
        // outcome does not affect the wipe below.
        if (!origin.isEmpty() && token != null && !token.isEmpty()
            && id != null && !id.isEmpty()) {
            deleteDevice(origin, token, id);
        }
        // Clears every key, so the next deviceId call provisions an id again, and registerIfStored
        // returns false until register or persist runs.
        prefs.edit().clear().commit();
    }

    /** Store the session token; an empty value removes it. */
    static void persistSession(Context context, String token) {
        if (context == null) return;
        String value = (token == null) ? "" : token.trim();
        SharedPreferences.Editor edit = prefs(context).edit();
        // A blank token removes the key, which registerIfStored then reads as empty and refuses.
        if (value.isEmpty()) {
            edit.remove(KEY_TOKEN);
        } else {
            edit.putString(KEY_TOKEN, value);
        }
        edit.commit();
    }

    /** The persisted session bearer, or "" if none. */
    static String sessionToken(Context context) {
        if (context == null) return "";
        String token = prefs(context).getString(KEY_TOKEN, "");
        return token == null ? "" : token.trim();
    }

    /** Forget only the session credential. */
    static void clearSession(Context context) {
        persistSession(context, "");
    }

    private static boolean postDevice(
        String origin,
        String token,
        String deviceId,
        String pushToken,
        List<String> mailboxes
    ) {
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("deviceId", deviceId);
            body.put("pushToken", pushToken);
            body.put("platform", "android");
            body.put("mailboxes", new JSONArray(mailboxes));
            // The path is appended to the origin, which trimOrigin has already stripped of
            // trailing slashes, so no double slash appears.
            URL url = new URL(origin + "/api/mail/messenger/push-devices");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.setDoOutput(true);
            byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the body with a Content-Length header instead of buffering
            // or chunking it.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int status = conn.getResponseCode();
            // Reading the body to its end lets the connection be reused; for a non-2xx status
            // getInputStream throws, and drain ignores that.
            drain(conn);
            return status >= 200 && status < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void deleteDevice(String origin, String token, String deviceId) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(
                origin + "/api/mail/messenger/push-devices?deviceId="
                    + URLEncoder.encode(deviceId, "UTF-8")
            );
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("DELETE");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            conn.getResponseCode();
            drain(conn);
        } catch (Exception e) {
            // Non-fatal: the credentials are cleared regardless.
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void drain(HttpURLConnection conn) {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)
            );
            while (reader.readLine() != null) {}
            reader.close();
        } catch (Exception e) {
            // ignore
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String trimOrigin(String origin) {
        if (origin == null) return "";
        // Removes surrounding whitespace and all trailing slashes, e.g. " origin// " becomes
        // "origin".
        return origin.trim().replaceAll("/+$", "");
    }

    private static List<String> parseBoxes(String json) {
        List<String> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Entries become their text form; if the JSON fails to parse, the result is an
                // empty list.
                out.add(arr.optString(i, ""));
            }
        } catch (Exception e) {
            // ignore
        }
        return out;
    }

    private static List<String> normalizeBoxes(List<String> boxes) {
        List<String> out = new ArrayList<>();
        if (boxes == null) return out;
        for (String box : boxes) {
            if (box == null) continue;
            // Trims, lowercases with the root locale and keeps first occurrences, so [" Work ",
            // "work", null, ""] becomes ["work"].
            String value = box.trim().toLowerCase(Locale.ROOT);
            if (value.isEmpty() || out.contains(value)) continue;
            out.add(value);
        }
        return out;
    }
}
