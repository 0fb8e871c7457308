/*
 * Robolectric tests that launch the mail activity through MailShell and then check what it did,
 * mostly through the WebView's shadow. They cover which plugins the bridge holds, how the mail UI
 * is loaded, how a server-error page title leads to reloads, how the back button is routed through
 * the page, and when MailAppState.active is set. Each test calls shell.launch first and only then
 * reads the shell's webView, activity or controller.
 */
package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own MailShell.
     */
    private final MailShell shell = new MailShell();

    @Test
    public void launchRegistersPluginsLoadsMailUiAndAnswersBridgeCalls() throws Exception {
        MainActivity activity = shell.launch(new Intent(Intent.ACTION_MAIN));
        for (String plugin : new String[] {"MailAlerts", "NzuraAppUpdate", "MailFiles"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals(MainActivity.MAIL_UI, shadowOf(shell.webView).getLastLoadedUrl());
        // The launch must clear the cache and switch the WebView to LOAD_NO_CACHE, so the mail UI
        // is not served from an old copy.
        assertTrue(shadowOf(shell.webView).wasClearCacheCalled());
        assertEquals(WebSettings.LOAD_NO_CACHE, shell.webView.getSettings().getCacheMode());
        // The raw bridge message goes through the shell, and the reply is the script the bridge
        // would hand back to the page, which must wrap a successful result in
        // window.Capacitor.fromNative.
        String reply = shell.call("{\"callbackId\":\"7\",\"pluginId\":\"MailAlerts\",\"methodName\":\"getSession\",\"options\":{}}");
        assertTrue(reply, reply.startsWith("window.Capacitor.fromNative({") && reply.contains("\"success\":true"));
    }

    @Test
    public void serverErrorTitleReloadsMailUiAtMostTwice() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(shell.webView).getWebChromeClient();
        // An ordinary title must not trigger a reload, so the last URL is still the plain MAIL_UI.
        chrome.onReceivedTitle(shell.webView, "Inbox");
        assertEquals(MainActivity.MAIL_UI, shadowOf(shell.webView).getLastLoadedUrl());
        // Loading about:blank before each error makes a reload visible as a change of the last
        // URL; the first two errors must each reload MAIL_UI with a ?_= query appended.
        for (int i = 0; i < 2; i++) {
            shell.webView.loadUrl("about:blank");
            chrome.onReceivedTitle(shell.webView, "Error: 500 Internal Server Error");
            assertTrue(shadowOf(shell.webView).getLastLoadedUrl().startsWith(MainActivity.MAIL_UI + "?_="));
        }
        // A third error must not reload, so the last URL stays about:blank.
        shell.webView.loadUrl("about:blank");
        chrome.onReceivedTitle(shell.webView, "500 Internal Server Error");
        assertEquals("about:blank", shadowOf(shell.webView).getLastLoadedUrl());
    }

    @Test
    public void backPressAsksThePageThenGoesBackOrLeavesTheTask() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        ShadowWebView web = shadowOf(shell.webView);
        // A back press first asks the page by evaluating script that calls
        // __nzuraMailHardwareBack, and the step taken depends on the value passed to that script's
        // callback.
        shell.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("__nzuraMailHardwareBack"));
        // The callback gets JSON text, hence the quoted string; "consumed" means the page handled
        // the press, which the goBack count of 1 below confirms.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"consumed\"");
        web.setCanGoBack(true);
        shell.activity.getOnBackPressedDispatcher().onBackPressed();
        // Any other answer, here "pending", falls back to WebView history because canGoBack is
        // true.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"pending\"");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(shell.activity).isTaskMovedToBack());
        web.setCanGoBack(false);
        shell.activity.getOnBackPressedDispatcher().onBackPressed();
        // With no history and no answer, the activity moves its task to the back and goBack is not
        // called again.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(shadowOf(shell.activity).isTaskMovedToBack());
    }

    @Test
    public void activeOnlyBetweenResumeAndPause() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(MailAppState.active);
        // The flag follows the lifecycle: cleared on pause, set again on resume.
        shell.controller.pause();
        assertFalse(MailAppState.active);
        shell.controller.resume();
        assertTrue(MailAppState.active);
    }
}
