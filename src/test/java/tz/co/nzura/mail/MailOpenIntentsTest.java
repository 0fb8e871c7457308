package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailOpenIntentsTest {

    private static String read(Intent intent) {
        MailOpenTarget t = MailOpenIntents.fromIntent(intent);
        return t.mailbox + "|" + t.folder + "|" + t.uid;
    }

    @Test
    public void fromIntentReadsExtrasThenTheLinkThenCapacitorsNoticeObject() {
        Context c = RuntimeEnvironment.getApplication();
        Intent open = MailOpenIntents.open(c, new MailOpenTarget(" a@x ", " ", 42));
        assertEquals("a@x|INBOX|42", read(open));
        assertEquals("a@x|INBOX|17", read(new Intent(open).putExtra("uid", " 17 ")));
        assertEquals("a@x|INBOX|42", read(new Intent().setData(open.getData())));
        assertEquals("c@x|Sent|5", read(new Intent().putExtra(
            MailOpenTarget.CAPACITOR_OBJECT_KEY, "{\"id\":1,\"extra\":{\"mailbox\":\"c@x\",\"uid\":5},\"folder\":\"Sent\"}")));
        assertFalse(MailOpenIntents.fromIntent(new Intent()).isOpenable());
    }
}
