/*
 * Checks the post queue end to end: a post is queued through ServerQueryHelper, the services the
 * app starts are run by hand with TestHost.runStartedServices, and success shows as a record on
 * the stub server and an empty queue. The tests cover a plain send, renewing an expired token,
 * logging out after a post for an unknown account, and holding posts while offline until a
 * connectivity broadcast.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.braratro.portallite.data.AppPreferences;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.objects.ServerQuery;

import org.junit.After;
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

    @After
    public void tearDown() {
        TestHost.settle();
    }

    static void queue(String path, String body) {
        // Every test here queues with the same arguments and only varies the path and the JSON
        // body.
        ServerQueryHelper.getInstance(app()).pushQuery(new ServerQuery(path, body, 1), null, true);
    }

    /** Runs the services the app starts until the server stored the record and the queue is empty. */
    static void push(String kind, String text) {
        // Services are rerun on every check, since one run may not finish the send. The wait ends
        // only with the record stored and no query left.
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
        // The saved token is overwritten before queuing, so the first send goes out with a token
        // the server rejects.
        AppPreferences.getInstance(app()).saveData("token", "expired");
        queue("api/customers/BR100103", "{\"notes\":\"After renewal\"}");
        push("customer", "After renewal");
        assertFalse("expired".equals(AppPreferences.getInstance(app()).getData("token")));
        // Afterwards the token has been replaced and no error code is left saved.
        assertEquals("", AppPreferences.getInstance(app()).getData("last.error.code"));
    }

    @Test
    public void postForAnUnknownAccountLogsOut() {
        AccountListActivityTest.logIn("1003", "Merlin-1003", "RT-8W3P-1003");
        queue("api/customers/BR999999", "{\"notes\":\"Nobody\"}");
        waitUntil(() -> {
            TestHost.runStartedServices();
            // Peeks at the application's started intents, where logging out is expected to open
            // SplashActivity.
            Intent start = shadowOf(app()).peekNextStartedActivity();
            return start != null && SplashActivity.class.getName().equals(start.getComponent().getClassName());
        });
        assertFalse(AppPreferences.getInstance(app()).isLoggedIn());
    }

    @Test
    public void postsQueuedOfflineAreSentWhenTheNetworkComesBack() {
        AccountListActivityTest.logIn("1002", "Harrier-1002", "RT-2K9D-1002");
        TestHost.network(-1);
        queue("api/customers/BR100203", "{\"notes\":\"Written offline\"}");
        // The post must be queued before the services run with no network.
        waitUntil(() -> ServerQueryHelper.getInstance(app()).getCount() == 1);
        TestHost.runStartedServices();

        TestHost.network(ConnectivityManager.TYPE_MOBILE);
        // After the broadcast, push shows that the held post is sent.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        push("customer", "Written offline");
    }
}
