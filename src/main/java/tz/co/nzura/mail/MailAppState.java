package tz.co.nzura.mail;

/** Set while the app is active; incoming FCM notices are skipped then. */
final class MailAppState {

    /**
     * volatile so a write on one thread is seen by the messaging service's thread.
     */
    static volatile boolean active;

    private MailAppState() {}
}
