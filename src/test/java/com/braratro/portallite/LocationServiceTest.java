/*
 * Robolectric tests of location tracking after agent 1007 logs in, whose login answer sets an
 * interval of 20. fireAlarm sends the scheduled PendingIntent and runs the started services, so
 * LocationService starts as the alarm would start it. TestHost.fix feeds fixes to it, and stored
 * reads what the stub server received. Offline fixes go to AppDatabaseHelper and must be posted
 * and removed once a connectivity broadcast shows the network is back; a database left by version
 * 3 must still store one after its upgrade.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.stored;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.braratro.portallite.data.database.AppDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Location tracking after login (agent 1007, Interval 20): the alarm starts LocationService, which
 * posts a fix to the stub server, or stores it offline until the network comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("location-device");
        // Logging in sets the first location alarm, which every test below fires.
        AccountListActivityTest.logIn("1007", "Kite-1007", "RT-4F7L-1007");
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires the next alarm, as the system would, and runs the services it started. */
    private static void fireAlarm() throws Exception {
        // Sending the operation fires the broadcast; idling delivers it, and runStartedServices
        // then runs the service it started.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.runStartedServices();
    }

    @Test
    public void alarmPostsTheFirstFixUnder300MetresOrElseTheFifth() throws Exception {
        fireAlarm();
        // An accuracy of 25 is under the 300 metre limit, so this first fix must be posted at
        // once.
        TestHost.fix(LocationManager.GPS_PROVIDER, 51.5007, -0.1246, 25f);
        waitUntil(() -> !stored("location", "\"FieldOperatorId\":\"1007\",\"gpslocation\":\"51.5007, -0.1246\"").isEmpty());
        String posted = stored("location", "51.5007, -0.1246").get(0);
        for (String field : new String[]{"\"LocAge\":", "\"LocAccuracy\":25,", "\"LocProvider\":\"gps\"", "\"createddate\":\""}) {
            assertTrue(field, posted.contains(field));
        }
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        for (android.location.LocationRequest request : shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER)) {
            // Every GPS request must ask for updates every 10 seconds.
            assertEquals(10_000, request.getIntervalMillis());
        }

        fireAlarm();
        // Each fix is 500 metres, above the limit, so none is accepted early: the fifth, 57.0,
        // must be posted and the fourth, 56.0, must not.
        for (int i = 1; i <= 5; i++) {
            TestHost.fix(LocationManager.NETWORK_PROVIDER, 52.0 + i, -1.5, 500f);
        }
        waitUntil(() -> !stored("location", "57.0, -1.5").isEmpty());
        assertTrue(stored("location", "56.0, -1.5").isEmpty());
    }

    @Test
    public void offlineFixIsStoredAndPostedWhenTheNetworkReturns() throws Exception {
        TestHost.network(-1);
        fireAlarm();
        TestHost.fix(LocationManager.GPS_PROVIDER, 53.4808, -2.2426, 40f);
        // Offline, the fix must be stored with the operator's ID instead of posted.
        AppDatabaseHelper database = new AppDatabaseHelper(app());
        assertEquals("1007", database.getLocationList().get(0).getFoId());

        TestHost.network(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast prompts the upload; the wait needs both the post and an
        // emptied table.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> !stored("location", "53.4808, -2.2426").isEmpty() && database.getLocationList().isEmpty());
    }

    @Test
    public void afterAnUpdateFromVersion3AnOfflineFixIsStored() throws Exception {
        // The database as version 3 left it: its location table had no age, accuracy or source.
        String path = app().getDatabasePath("portal_lite.db").getPath();
        // Waits for the app to create the database at version 5 before changing it.
        waitUntil(() -> {
            try (SQLiteDatabase created = SQLiteDatabase.openOrCreateDatabase(path, null)) {
                return created.getVersion() == 5;
            }
        });
        try (SQLiteDatabase old = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            old.execSQL("drop table location");
            // Rebuilds the table with only the older columns and sets version 3, so the next open
            // runs the upgrade from 3.
            old.execSQL("create table location(_id integer primary key autoincrement, LatLon text, time text, FOId text)");
            old.setVersion(3);
        }
        // A new process makes the app open the database again, which runs the upgrade.
        TestHost.newProcess();
        TestHost.network(-1);
        fireAlarm();
        TestHost.fix(LocationManager.GPS_PROVIDER, 53.4808, -2.2426, 40f);
        // The accuracy can only be read back if the upgrade added its column.
        assertEquals(40.0, new AppDatabaseHelper(app()).getLocationList().get(0).getAccuracy(), 0.0);
    }

    @Test
    public void theNextAlarmIsSetAtTheIntervalOfTheLoginAnswer() throws Exception {
        long before = System.currentTimeMillis();
        fireAlarm();
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms()).peekNextScheduledAlarm();
        // An interval of 20 minutes is 20 × 60,000 = 1,200,000 ms, so the next alarm must fall
        // that far after a moment between the two clock readings.
        assertTrue(next.triggerAtTime >= before + 20 * 60_000L && next.triggerAtTime <= after + 20 * 60_000L);
    }
}
