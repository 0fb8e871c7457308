/*
 * Hosts the mail web app in the Capacitor bridge, registers three native plugins, disables the
 * WebView cache and adds two behaviors around it. A title listener reloads the mail UI when a
 * server error page appears. The back button is first offered to the web app through a JavaScript
 * hook, then falls back to native back navigation or moving the task to the back. Resume and pause
 * flip the shared MailAppState.active flag.
 */
package tz.co.nzura.mail;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {
    static final String MAIL_UI = "https://mail.company.example/mail/";

    /**
     * True while a back press is waiting for its JavaScript answer, so further presses are ignored
     * until the callback runs.
     */
    private boolean backInFlight;
    /**
     * Counts error-page reloads for this activity instance; nothing here resets it, so recovery
     * stops after two per instance.
     */
    private int recoverAttempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which creates the bridge that loads them.
        registerPlugin(MailAlertsPlugin.class);
        registerPlugin(NzuraAppUpdatePlugin.class);
        registerPlugin(MailFilesPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the WebView exists only once the bridge is built.
        dropCachedDocuments();
        WebView webView = bridgeWebView();
        if (webView != null) {
            webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    recoverIfCached500(title);
                }
            });
        }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backInFlight) return;
                if (getBridge() == null || getBridge().getWebView() == null) {
                    moveTaskToBack(true);
                    return;
                }
                backInFlight = true;
                // The web app may consume the back press; otherwise navigate back or leave the task.
                getBridge().getWebView().evaluateJavascript(
                    "(function(){try{if(typeof window.__nzuraMailHardwareBack==='function')return window.__nzuraMailHardwareBack();return 'pending';}catch(e){return 'pending';}})()",
                    value -> {
                        try {
                            // evaluateJavascript returns a JSON-encoded result, so the quotes
                            // around a returned string are removed before comparing.
                            String answer = value == null ? "" : value.replace("\"", "");
                            // Any answer other than consumed, including pending or a null from the
                            // hook, falls through to WebView history and then to leaving the task.
                            if ("consumed".equals(answer)) return;
                            if (
                                getBridge() != null &&
                                getBridge().getWebView() != null &&
                                getBridge().getWebView().canGoBack()
                            ) {
                                getBridge().getWebView().goBack();
                                return;
                            }
                            moveTaskToBack(true);
                        } finally {
                            // Reset in finally so that a throw in the branch above cannot leave
                            // back presses blocked.
                            backInFlight = false;
                        }
                    }
                );
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MailAppState.active = true;
    }

    @Override
    public void onPause() {
        MailAppState.active = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls return this intent rather than
        // the one that created the activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private WebView bridgeWebView() {
        return getBridge() == null ? null : getBridge().getWebView();
    }

    /** Clears the WebView cache and stops loading documents from it. */
    private void dropCachedDocuments() {
        WebView webView = bridgeWebView();
        if (webView == null) return;
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /** Reloads the mail UI with a cache-busting query when a server error page shows, at most twice. */
    private void recoverIfCached500(String title) {
        if (!MailWebCache.isServerErrorTitle(title) || recoverAttempts >= 2) return;
        WebView webView = bridgeWebView();
        if (webView == null) return;
        recoverAttempts++;
        dropCachedDocuments();
        // The current time as a query parameter makes each reload URL distinct from any cached
        // one.
        webView.loadUrl(MAIL_UI + "?_=" + System.currentTimeMillis());
    }
}
