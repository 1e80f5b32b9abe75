package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.objects.ServerQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Queued posts: ServerQueryHelper stores them and PushQueryService sends them to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushQueryServiceTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("push-device");
    }

    static void queue(String path, String body) {
        ServerQueryHelper.getInstance(app()).pushQuery(new ServerQuery(path, body, 1), null, true);
    }

    /** Runs the services the app starts until the server stored the record and the queue is empty. */
    static void push(String kind, String text) {
        waitUntil(() -> {
            TestHost.runStartedServices();
            return !TestHost.stored(kind, text).isEmpty() && ServerQueryHelper.getInstance(app()).getCount() == 0;
        });
    }

    @Test
    public void queuedPostIsSentWithTheTokenAndDeleted() {
        AccountListActivityTest.logIn("1001", "Kestrel-1001", "RT-7Q4M-1001");
        queue("api/customers/BR100103", "{\"notes\":\"Queued note\"}");
        push("customer", "Queued note");
    }

    @Test
    public void expiredTokenIsRenewedAndThePostRetried() {
        AccountListActivityTest.logIn("1001", "Kestrel-1001", "RT-7Q4M-1001");
        AppPreferences.getInstance(app()).saveData("token", "expired");
        queue("api/customers/BR100103", "{\"notes\":\"After renewal\"}");
        push("customer", "After renewal");
        assertFalse("expired".equals(AppPreferences.getInstance(app()).getData("token")));
        assertEquals("", AppPreferences.getInstance(app()).getData("last.error.code"));
    }
}
