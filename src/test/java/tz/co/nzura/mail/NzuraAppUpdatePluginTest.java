/*
 * Robolectric tests that call the NzuraAppUpdate plugin's methods through MailShell's bridge and
 * check the replies or the intents it starts. Each test launches the shell before making calls.
 */
package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NzuraAppUpdatePluginTest {
    private final MailShell shell = new MailShell();

    @Test
    public void getInfoGivesTheInstalledVersion() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        // The expected data is the installed package's versionName and versionCode as Robolectric
        // reports them.
        assertTrue(shell.call("NzuraAppUpdate", "getInfo", "{}").contains("\"data\":{\"versionName\":\"1.0.0\",\"versionCode\":1}"));
    }

    @Test
    public void openUpdateViewsTheUrlAndRejectsABlankOne() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        // A given URL must be opened with an ACTION_VIEW intent that carries the URL unchanged as
        // its data.
        shell.call("NzuraAppUpdate", "openUpdate", "{\"url\":\"https://mail.company.example/app.apk\"}");
        Intent started = shadowOf(shell.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://mail.company.example/app.apk", started.getDataString());
        // A URL of only whitespace counts as blank and gives the url_required error.
        assertTrue(shell.call("NzuraAppUpdate", "openUpdate", "{\"url\":\" \"}").contains("\"error\":{\"message\":\"url_required\""));
        // getNextStartedActivity removes each intent it returns, so null here means the blank URL
        // started nothing.
        assertNull(shadowOf(shell.activity).getNextStartedActivity());
    }
}
