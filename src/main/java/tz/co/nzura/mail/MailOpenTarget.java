/*
 * Represents a message to open as a mailbox, folder and uid, normalized on construction, and
 * builds one from a notification's JSON text using small string scans rather than a JSON parser.
 * fromCapacitorSourceJson prefers fields inside the nested extra object and falls back to the
 * whole text separately for each field. stringField, intField and objectField each look only at
 * the first occurrence of the quoted key.
 */
package tz.co.nzura.mail;

/** Immutable message destination extracted from a notification or stored state. */
final class MailOpenTarget {
    static final String ACTION = "tz.co.nzura.mail.OPEN_MESSAGE";
    static final String EXTRA_MAILBOX = "mailbox";
    static final String EXTRA_FOLDER = "folder";
    static final String EXTRA_UID = "uid";
    static final String EXTRA_NOTICE_ID = "noticeId";
    static final String CAPACITOR_OBJECT_KEY = "LocalNotficationObject";

    final String mailbox;
    final String folder;
    final int uid;

    MailOpenTarget(String mailbox, String folder, int uid) {
        // Null becomes empty and values are trimmed, a blank folder becomes INBOX and a
        // non-positive uid becomes 0, e.g. (" a ", " ", -3) gives mailbox a, folder INBOX, uid 0.
        this.mailbox = mailbox == null ? "" : mailbox.trim();
        String normalizedFolder = folder == null ? "" : folder.trim();
        this.folder = normalizedFolder.isEmpty() ? "INBOX" : normalizedFolder;
        this.uid = uid > 0 ? uid : 0;
    }

    boolean isOpenable() {
        return !mailbox.isEmpty();
    }

    static MailOpenTarget none() {
        return new MailOpenTarget("", "INBOX", 0);
    }

    static int parseUid(String raw) {
        if (raw == null || raw.isEmpty()) return 0;
        try {
            // Text that does not parse, such as 12x or a value past int range, yields 0, and so do
            // negative numbers.
            int value = Integer.parseInt(raw.trim());
            return value > 0 ? value : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Reads fields from the "extra" object when present, falling back to the top level. */
    static MailOpenTarget fromCapacitorSourceJson(String sourceJson) {
        if (sourceJson == null || sourceJson.isEmpty()) return none();
        String extra = objectField(sourceJson, "extra");
        // Example: for {"mailbox":"m","extra":{"uid":7}} the uid comes from extra, and the
        // mailbox, missing there, comes from the top level.
        String searchable = extra.isEmpty() ? sourceJson : extra;
        String mailbox = stringField(searchable, EXTRA_MAILBOX);
        if (mailbox.isEmpty()) mailbox = stringField(sourceJson, EXTRA_MAILBOX);
        String folder = stringField(searchable, EXTRA_FOLDER);
        if (folder.isEmpty()) folder = stringField(sourceJson, EXTRA_FOLDER);
        int uid = intField(searchable, EXTRA_UID);
        if (uid <= 0) uid = intField(sourceJson, EXTRA_UID);
        return new MailOpenTarget(mailbox, folder, uid);
    }

    static String stringField(String json, String key) {
        String marker = "\"" + key + "\"";
        int keyAt = json.indexOf(marker);
        if (keyAt < 0) return "";
        int colon = json.indexOf(':', keyAt + marker.length());
        if (colon < 0) return "";
        // Skips whitespace after the colon; a value that does not start with a quote, such as a
        // number or null, gives empty.
        int start = colon + 1;
        while (start < json.length() && Character.isWhitespace(json.charAt(start))) start++;
        if (start >= json.length() || json.charAt(start) != '"') return "";
        StringBuilder out = new StringBuilder();
        for (int i = start + 1; i < json.length(); i++) {
            char ch = json.charAt(i);
            // A backslash copies the following character as is, so an escaped quote does not end
            // the value; an unterminated string gives empty.
            if (ch == '\\' && i + 1 < json.length()) {
                out.append(json.charAt(++i));
            } else if (ch == '"') {
                return out.toString();
            } else {
                out.append(ch);
            }
        }
        return "";
    }

    static int intField(String json, String key) {
        String marker = "\"" + key + "\"";
        int keyAt = json.indexOf(marker);
        if (keyAt < 0) return 0;
        int colon = json.indexOf(':', keyAt + marker.length());
        if (colon < 0) return 0;
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;
        int start = i;
        // Accepts an optional minus followed by digits; a bare minus passes the length check but
        // fails parseInt and gives 0, as does an overflowing number.
        if (i < json.length() && json.charAt(i) == '-') i++;
        while (i < json.length() && Character.isDigit(json.charAt(i))) i++;
        if (i <= start) return 0;
        try {
            return Integer.parseInt(json.substring(start, i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String objectField(String json, String key) {
        String marker = "\"" + key + "\"";
        int keyAt = json.indexOf(marker);
        if (keyAt < 0) return "";
        int start = json.indexOf('{', keyAt + marker.length());
        if (start < 0) return "";
        // Counts nesting from the first opening brace after the key and returns the text up to the
        // brace that brings depth back to zero, or empty if depth never returns to zero.
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            char ch = json.charAt(i);
            if (ch == '{') {
                depth++;
            } else if (ch == '}') {
                depth--;
                if (depth == 0) return json.substring(start, i + 1);
            }
        }
        return "";
    }
}
