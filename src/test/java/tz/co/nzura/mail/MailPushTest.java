package tz.co.nzura.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mailserver.PushDevicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailPushTest {
    private static final String READY = "\"data\":{\"ready\":true,\"running\":true}";
    private static final String NOT_READY = "\"data\":{\"ready\":false,\"running\":false}";

    private final MailShell shell = new MailShell();
    private final Context context = RuntimeEnvironment.getApplication();
    private PushDevicesServer server;

    @Before
    public void startServer() throws Exception {
        server = new PushDevicesServer(0, List.of("s3cret"));
        shell.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String configurePush(String apiKey, String token) throws Exception {
        return shell.call("MailAlerts", "configurePush",
            "{\"projectId\":\"p\",\"applicationId\":\"1:2:android:3\",\"apiKey\":\"" + apiKey + "\",\"gcmSenderId\":\"2\"," +
            "\"origin\":\"" + server.origin() + "/\",\"token\":\"" + token + "\",\"mailboxes\":[\" A@x \",\"a@x\",\"b@x\",\"\"]}");
    }

    private Map<String, Object> device() {
        assertEquals(1, server.devices().size());
        return server.devices().get(MailPushStore.deviceId(context));
    }

    @Test
    public void configurePushRegistersTheDeviceWithTheMailServer() throws Exception {
        assertTrue(configurePush("key", " s3cret ").contains(READY));
        Map<String, Object> device = device();
        assertEquals("android", device.get("platform"));
        assertEquals(Arrays.asList("a@x", "b@x"), device.get("mailboxes"));
        assertFalse(((String) device.get("pushToken")).isEmpty());
    }

    @Test
    public void blankFirebaseFieldOrRefusedSessionIsNotReady() throws Exception {
        assertTrue(configurePush(" ", "s3cret").contains(NOT_READY));
        assertTrue(configurePush("key", "wrong").contains(NOT_READY));
        assertTrue(server.devices().isEmpty());
    }

    @Test
    public void sessionIsKeptTrimmedAndCleared() throws Exception {
        shell.call("MailAlerts", "setSession", "{\"token\":\" abc \"}");
        assertTrue(shell.call("MailAlerts", "getSession", "{}").contains("\"data\":{\"token\":\"abc\"}"));
        shell.call("MailAlerts", "clearSession", "{}");
        assertTrue(shell.call("MailAlerts", "getSession", "{}").contains("\"data\":{\"token\":\"\"}"));
    }

    @Test
    public void clearPushDeletesTheRegistrationAndForgetsTheCredentials() throws Exception {
        configurePush("key", "s3cret");
        device();
        shell.call("MailAlerts", "clearPush", "{}");
        assertTrue(server.devices().isEmpty());
        assertTrue(shell.call("MailAlerts", "getSession", "{}").contains("\"data\":{\"token\":\"\"}"));
    }

    @Test
    public void newFcmTokenIsStoredAndTheDeviceReRegistered() throws Exception {
        configurePush("key", "s3cret");
        MailShell.startMessagingService(
            new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fresh-token")
        );
        assertEquals("fresh-token", device().get("pushToken"));
    }
}
