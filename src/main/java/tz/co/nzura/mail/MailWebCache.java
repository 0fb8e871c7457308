package tz.co.nzura.mail;

import java.util.Locale;

/** Detects a server error page by its document title. */
final class MailWebCache {
    private MailWebCache() {}

    /**
     * Case-insensitive substring match, so "Error: 500 Internal Server Error" also matches. Null
     * or empty gives false.
     */
    static boolean isServerErrorTitle(String title) {
        if (title == null || title.isEmpty()) return false;
        return title.toLowerCase(Locale.ROOT).contains("500 internal server error");
    }
}
