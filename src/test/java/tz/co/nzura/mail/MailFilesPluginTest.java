package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailFilesPluginTest {
    private final MailShell shell = new MailShell();
    private final Context context = RuntimeEnvironment.getApplication();

    private String call(String method, String fileName, String base64) throws Exception {
        return shell.call("MailFiles", method, "{\"fileName\":\"" + fileName + "\",\"base64\":\"" + base64 + "\"}");
    }

    @Test
    public void saveWritesUnderDocumentsAndRejectsBadBytes() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        File saved = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "NzuraMail/a_b.txt");
        String reply = call("save", "..\\\\docs\\\\a:b.txt", "b2xk");
        assertTrue(reply, reply.contains(
            "\"data\":{\"savePath\":\"Documents\\/NzuraMail\\/a_b.txt\",\"uri\":\"content:\\/\\/tz.co.nzura.mail.fileprovider\\/documents\\/a_b.txt\"}"));
        assertEquals("old", Files.readString(saved.toPath()));
        call("save", "a_b.txt", "aGVsbG8=");
        assertEquals("hello", Files.readString(saved.toPath()));

        assertTrue(call("save", "x.txt", "").contains("\"error\":{\"message\":\"bytes_required\""));
        assertTrue(call("save", "x.txt", "\\n").contains("\"error\":{\"message\":\"bytes_required\""));
        assertTrue(call("save", "x.txt", "A").contains("\"error\":{\"message\":\"bytes_invalid\""));
    }

    @Test
    public void openOffersTheCachedFileToViewerApps() throws Exception {
        shell.launch(new Intent(Intent.ACTION_MAIN));
        String reply = call("open", "scan.PDF", "aGVsbG8=");
        assertTrue(reply, reply.contains("\"data\":{\"ok\":true,\"uri\":\"content:\\/\\/tz.co.nzura.mail.fileprovider\\/cache\\/scan.PDF\"}"));
        assertEquals("hello", Files.readString(new File(context.getCacheDir(), "NzuraMail/scan.PDF").toPath()));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://tz.co.nzura.mail.fileprovider/cache/scan.PDF"), view.getData());
        assertEquals("application/pdf", view.getType());
    }
}
