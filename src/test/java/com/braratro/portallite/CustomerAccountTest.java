/*
 * Robolectric tests walk from the account list of agent 1004 into the account screens and their
 * follow-on screens, against the stub server that TestHost starts. list logs in and syncs; tap
 * clicks a row and builds the AccountSummaryActivity that click starts; start builds whatever
 * screen an activity started last, by the class name in its intent; option opens the options
 * dialog and clicks one entry. Screens are chained by reading each started intent from the shadow
 * of the activity that started it and building the next activity from it, so the intents, extras
 * and results pass just as they would on a device. Results are fed back with receiveResult to
 * check how each screen finishes.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.braratro.portallite.data.AccountHelper;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The account screens opened from the list of agent 1004: AccountSummaryActivity hands on to
 * CustomerAccountNR or CustomerAccountIR, whose options, notes and map open the next screens.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerAccountTest {

    @Before
    public void setUp() {
        // The process is reset first, so the server and the device ID are set up on clean state
        // for each test.
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("account-device");
    }

    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** Logs in as agent 1004 and syncs its two accounts of today. */
    static ActivityController<AccountListActivity> list() {
        // The list is built from the intent the splash screen started, then synced; the wait for
        // exactly two rows confirms both accounts of agent 1004 arrived.
        ActivityController<AccountListActivity> controller = Robolectric.buildActivity(AccountListActivity.class,
                SplashActivityTest.waitForActivity(SplashActivityTest.register("1004", "Falcon-1004", "RT-5H6J-1004"),
                        AccountListActivity.class)).setup();
        AccountListActivityTest.sync(controller.get());
        waitUntil(() -> ((ListView) controller.get().findViewById(R.id.account_list)).getCount() == 2);
        return controller;
    }

    /** Taps the account's row; returns the AccountSummaryActivity the list starts. */
    static AccountSummaryActivity tap(AccountListActivity list, String reference) {
        ListView view = (ListView) list.findViewById(R.id.account_list);
        // Compares every row's reference text and clicks the row that matches; with no match
        // nothing is clicked.
        for (int i = 0; i < view.getCount(); i++) {
            if (reference.equals(((TextView) AccountListActivityTest.row(list, i).findViewById(R.id.reference_number)).getText().toString())) {
                view.performItemClick(AccountListActivityTest.row(list, i), i, i);
            }
        }
        // The row click starts AccountSummaryActivity; it is built from that intent so the
        // reference extra reaches it.
        Intent intent = SplashActivityTest.waitForActivity(list, AccountSummaryActivity.class);
        return Robolectric.buildActivity(AccountSummaryActivity.class, intent).setup().get();
    }

    /** Opens the account screen the summary starts. */
    static CustomerAccountNR open(AccountListActivity list, String reference) {
        // The cast also works for CustomerAccountIR, which the tests below show is a subclass of
        // CustomerAccountNR.
        return (CustomerAccountNR) start(tap(list, reference));
    }

    /** Builds the activity the given one started last. */
    static Activity start(Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each call builds the next
        // screen started and a second call does not rebuild the same one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The class is loaded from the intent's component name, so this works for any screen
            // without naming it here.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the option from the account screen's options dialog; returns the screen it starts. */
    static Intent option(CustomerAccountNR account, int option) {
        account.findViewById(R.id.options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The options dialog is tagged with the account's reference extra, so that extra is the
        // lookup key.
        String reference = account.getIntent().getStringExtra("moorcroftreference");
        DialogFragment dialog = (DialogFragment) account.getFragmentManager().findFragmentByTag(reference);
        // Each option is a view inside the dialog, found by the id the caller passes.
        dialog.getView().findViewById(option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(account).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void accountScreenShowsTheAccountAndBackReturnsToTheList() {
        AccountListActivity list = list().get();
        AccountSummaryActivity summary = tap(list, "BR100401");
        // Peeking leaves the intent queued for start below, and keeps it to answer the summary's
        // request later.
        Intent intent = shadowOf(summary).peekNextStartedActivityForResult().intent;
        CustomerAccountNR account = (CustomerAccountNR) start(summary);

        assertEquals(CustomerAccountNR.class, account.getClass());
        assertEquals("Non Reconnection", account.getActionBar().getTitle().toString());
        assertEquals("Existing arrangement in place", text(account, R.id.messagetoagent));
        assertEquals("Check the plan is being kept.", text(account, R.id.messagetoagentbody));
        assertEquals("BR100401", text(account, R.id.braratro_reference));
        assertEquals("Mr Daniel Foster", text(account, R.id.debtors_name));
        assertEquals("8 Lark Hill, Didsbury, Manchester, M20 6RT", text(account, R.id.address));
        // Only the ending is checked, so the currency sign before the amount is not fixed by the
        // test.
        assertTrue(text(account, R.id.balance_outstanding).endsWith(" 512.30"));
        assertEquals("Northwest Power Ltd", text(account, R.id.client_name));
        assertEquals("NWP-55131207", text(account, R.id.client_reference));
        assertEquals("Electricity supply arrears\nMeter serial E12K04417", text(account, R.id.detail));
        assertEquals("05-October-2024", text(account, R.id.last_payment_date));
        assertTrue(text(account, R.id.last_payment_amt).endsWith(" 20.00"));
        assertEquals("20-November-2024", text(account, R.id.last_visit_date));
        assertEquals("2", text(account, R.id.total_visits));

        account.onBackPressed();
        assertTrue(account.isFinishing());
        // A cancelled result from the account screen must close the summary too.
        shadowOf(summary).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(summary.isFinishing());

        CustomerAccountNR reconnection = open(list, "BR100402");
        // This reference opens the reconnection screen, which is the subclass.
        assertEquals(CustomerAccountIR.class, reconnection.getClass());
        assertEquals("Reconnection", reconnection.getActionBar().getTitle().toString());
        // Its instruction rules give no allowreports: the report option is a revisit.
        TestHost.deviceClock();
        // With no allowreports in its instruction rules, the report option must open
        // ReportActivity titled as a revisit.
        ReportActivity revisit = Robolectric.buildActivity(ReportActivity.class, option(reconnection, R.id.report)).setup().get();
        assertEquals(app().getString(R.string.revisit), revisit.getActionBar().getTitle().toString());
    }

    @Test
    public void optionsOpenEachScreenWithTheReferenceAndAResultOkGoesBackToTheList() {
        AccountListActivity list = list().get();
        AccountSummaryActivity summary = tap(list, "BR100401");
        Intent intent = shadowOf(summary).peekNextStartedActivityForResult().intent;
        CustomerAccountNR account = (CustomerAccountNR) start(summary);
        // The two arrays pair by index: the option at index i must start the screen at index i.
        int[] options = {R.id.report, R.id.query, R.id.payment, R.id.edit, R.id.abort};
        Class<?>[] screens = {ReportActivity.class, QueryActivity.class, OfferSummary.class, UpdateAccount.class, AbortActivity.class};
        Intent screen = null;
        for (int i = 0; i < options.length; i++) {
            // The account screen stays open between options, and screen ends as the last intent,
            // the abort screen's.
            screen = option(account, options[i]);
            assertEquals(screens[i].getName(), screen.getComponent().getClassName());
            assertEquals("BR100401", screen.getStringExtra("moorcroftreference"));
        }

        // RESULT_OK from any started screen must finish the account screen with OK, which the
        // summary then passes on the same way.
        shadowOf(account).receiveResult(screen, Activity.RESULT_OK, null);
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        shadowOf(summary).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        assertTrue(summary.isFinishing());
    }

    @Test
    public void savedNotesAreStoredAndSentToTheServer() {
        CustomerAccountNR account = open(list().get(), "BR100401");
        account.findViewById(R.id.view_notes).performClick();
        ViewNote note = (ViewNote) start(account);
        EditText notes = (EditText) note.findViewById(R.id.notes);
        assertEquals("Dog in the garden; use the side gate.", notes.getText().toString());

        notes.setText("Gate code 4417");
        note.findViewById(R.id.save).performClick();
        // Saving finishes the note screen only after its work, so the test waits for that before
        // reading the database.
        waitUntil(note::isFinishing);
        assertEquals("Gate code 4417", AccountHelper.getInstance(app()).getAccount("BR100401").getNotes());
        // The push sends the queued customer post; the stored copy must carry the account's
        // reference with the new notes.
        PushQueryServiceTest.push("customer", "\"notes\":\"Gate code 4417\"");
        assertTrue(TestHost.stored("customer", "Gate code 4417").get(0).contains("\"reference\":\"BR100401\""));
    }

    /** The device's geocoder, answering the addresses the test gives for a place name. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Keyed by the exact place name the map looks up; a name not in the map gives an empty
         * list, so no marker.
         */
        static final Map<String, List<Address>> places = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            return places.getOrDefault(name, new ArrayList<>());
        }
    }

    /**
     * Only the coordinates matter to the map; the locale just satisfies the Address constructor.
     */
    private static Address place(double latitude, double longitude) {
        Address address = new Address(Locale.UK);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void mapShowsThePostcodeMarkersAndTheDebtorsPanel() {
        // Two places for the postcode should give one marker each, in the order listed.
        PlaceGeocoder.places.put("M20 6RT", Arrays.asList(place(53.4152, -2.2309), place(53.4161, -2.2297)));
        CustomerAccountNR account = open(list().get(), "BR100401");
        account.findViewById(R.id.address).performClick();
        MapActivity map = (MapActivity) start(account);

        List<Marker> markers = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
        assertEquals(2, markers.size());
        // The second marker sits at the second place's latitude, with zero tolerance since no
        // rounding happens.
        assertEquals(53.4161, markers.get(1).getPosition().latitude, 0);
        assertEquals("8 Lark Hill", markers.get(0).getTitle());
        assertEquals("M20 6RT", markers.get(0).getSnippet());
        View panel = map.findViewById(R.id.debtors_info);
        map.findViewById(R.id.info).performClick();
        // Idling a second lets the panel's show or hide run to its end before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Mr Daniel Foster", text(map, R.id.name));
        assertEquals("30-September-1975", text(map, R.id.dob));
        map.findViewById(R.id.close_info).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
