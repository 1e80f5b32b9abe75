/*
 * Runs each visit-outcome screen (UpdateAccount, QueryActivity, ReportActivity, AbortActivity) on
 * agent 1005's synced accounts against the stub server. Each test then checks what the server
 * stored, the local account state or the list. setUp logs in, syncs and waits until the list has
 * rows and the status codes are loaded, so the screens' spinners have codes to show. open puts the
 * device clock ahead, gives a GPS fix, removes the "registered" preference and waits until the
 * screen's registration check writes it again. Each screen therefore starts with a fix and a known
 * registration answer. Posts reach the server through PushQueryServiceTest.push, after which
 * TestHost.stored reads the records the server kept.
 */
package com.braratro.portallite;

import static com.braratro.portallite.TestHost.app;
import static com.braratro.portallite.TestHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braratro.portallite.data.AccountHelper;
import com.braratro.portallite.data.CodeHelper;
import com.braratro.portallite.data.ServerQueryHelper;
import com.braratro.portallite.data.objects.Code;
import com.braratro.portallite.data.objects.ServerQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The visit outcomes opened from an account's options dialog (update, query, report or revisit,
 * abort), for agent 1005's accounts, from SplashActivity against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitOutcomeTest {

    /** The location fields of each post, from the fix open() gives the device. */
    private static final String FIX = "\"gpslocation\":\"53.42, -2.23\",\"LocAccuracy\":9";

    /**
     * The account list opened in setUp; the query test feeds it a result and reads its rows.
     */
    private AccountListActivity list;

    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("outcome-device");
        list = AccountListActivityTest.logIn("1005", "Osprey-1005", "RT-3N8B-1005");
        AccountListActivityTest.sync(list);
        // Both conditions are needed: rows alone do not mean the codes that fill the spinners have
        // arrived.
        waitUntil(() -> ((ListView) list.findViewById(R.id.account_list)).getCount() > 0
                && !CodeHelper.getInstance(app()).getHomeOwnerStatusCodes().isEmpty());
    }

    @After
    public void tearDown() {
        // Lets services and request workers finish so no answer leaks into the next test.
        TestHost.settle();
    }

    /**
     * Opens the screen for the account as the options dialog does (ReportActivity with "request"
     * 600), with a GPS fix on the device, once the device's registration check is answered.
     */
    private static <T extends Activity> T open(Class<T> screen, String reference) {
        // Moves the framework clock a minute ahead of the JVM's before the screen builds its
        // DatePicker, so the picker's minimum date is not rejected.
        TestHost.deviceClock();
        // This fix, at accuracy 9, is what produces the location text in FIX and the "gps"
        // provider in the stored posts.
        TestHost.fix(LocationManager.GPS_PROVIDER, 53.42, -2.23, 9);
        // commit() is synchronous, so the key is gone before the screen starts, and the wait below
        // can only end on this screen's own answer.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("registered").commit();
        Intent intent = new Intent(app(), screen).putExtra("moorcroftreference", reference).putExtra("request", 600);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the looper until the registration check writes "registered", true or false; the
        // unregistered-device test relies on it writing false.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains("registered"));
        return activity;
    }

    /**
     * Scans every position; if several items share the code the last wins, and if none does the
     * selection stays unchanged without failing. Idling runs the selection listener that shows or
     * hides the screen's fields.
     */
    private static void select(Activity screen, int spinner, String code) {
        Spinner view = (Spinner) screen.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            // The cast assumes the spinner's adapter holds Code items.
            if (((Code) view.getItemAtPosition(i)).getCode().equals(code)) {
                view.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No idle is needed, because setText updates the field at once.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Idles after the click so dialogs and posted work from the handler are in place before the
     * next check.
     */
    private static void click(Activity screen, int view) {
        screen.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Presses the positive button of the newest alert dialog; it needs one to be showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        // The message of the newest alert dialog; the tests reset ShadowAlertDialog when an older
        // dialog could otherwise be read.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Opens the revisit date picker, turns it to the date and confirms it. */
    private static DatePickerDialog pick(Activity screen, LocalDate date) {
        click(screen, R.id.date);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so a date in month 3 is passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is returned so callers can read the picker's minimum and maximum dates.
        return dialog;
    }

    private static LocalDate day(long millis) {
        // Turns picker milliseconds into a local date in the default zone, so they compare with
        // LocalDate.now().
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The first day from today + offset that is no Sunday, holiday or block date (seed offsets 3, 4, 10). */
    private static LocalDate freeDay(int offset) {
        LocalDate today = LocalDate.now();
        LocalDate d = today.plusDays(offset);
        // Skips Sundays, 25–26 December, 1 January and the block dates at today + 3, 4 and 10. For
        // example, an offset of 2 with today + 2 a Sunday skips +2, +3 and +4 and returns today +
        // 5, unless that day is a holiday.
        while (d.getDayOfWeek() == DayOfWeek.SUNDAY || (d.getMonthValue() == 12 && d.getDayOfMonth() >= 25
                && d.getDayOfMonth() <= 26) || (d.getMonthValue() == 1 && d.getDayOfMonth() == 1)
                || d.equals(today.plusDays(3)) || d.equals(today.plusDays(4)) || d.equals(today.plusDays(10))) {
            d = d.plusDays(1);
        }
        return d;
    }

    @Test
    public void updateAccountPostsTheEditAndTheAccountShowsTheNewAddress() {
        UpdateAccount update = open(UpdateAccount.class, "BR100501");
        type(update, R.id.address_line1, "9 Heron Close");
        type(update, R.id.post_code, "M20 1HC");
        type(update, R.id.mobile, "07700 900555");
        // The address, postcode and mobile fields are filled before sending; the screen finishes
        // once the post is handled.
        click(update, R.id.send);
        waitUntil(update::isFinishing);
        PushQueryServiceTest.push("customer", "9 Heron Close");

        // get(0) throws if the server kept no record with this address, which fails the test.
        String record = TestHost.stored("customer", "9 Heron Close").get(0);
        assertTrue(record, record.contains("\"postcode\":\"M20 1HC\"") && record.contains("\"phone2\":\"07700 900555\"")
                && record.contains(FIX) && record.contains("\"LocProvider\":\"gps\""));
        // The local account holds the new address line right after the screen closes.
        assertEquals("9 Heron Close", AccountHelper.getInstance(app()).getAccount("BR100501").getAddressline1());
        CustomerAccountNR account = Robolectric.buildActivity(CustomerAccountNR.class,
                new Intent(app(), CustomerAccountNR.class).putExtra("moorcroftreference", "BR100501")).setup().get();
        // The detail screen joins the edited line and postcode with the account's other address
        // parts, separated by commas.
        assertEquals("9 Heron Close, Didsbury, Manchester, M20 1HC",
                ((TextView) account.findViewById(R.id.address)).getText().toString());
    }

    @Test
    public void queryIsPostedAndTheAccountGreyedInTheList() {
        QueryActivity query = open(QueryActivity.class, "BR100502");
        select(query, R.id.query_reason, "1");
        type(query, R.id.reason, "Never held this account");
        type(query, R.id.write_notes, "Asked for a copy of the agreement");
        // Ticking the checkbox is what makes the stored query carry "copyrequired":true.
        click(query, R.id.checkbox);
        click(query, R.id.query);
        waitUntil(query::isFinishing);
        PushQueryServiceTest.push("query", "Never held this account");

        String record = TestHost.stored("query", "Never held this account").get(0);
        assertTrue(record, record.contains("\"querycode\":\"1\"") && record.contains("\"copyrequired\":true")
                && record.contains("Asked for a copy") && record.contains(FIX));
        // Passes the list the result it gets when a screen it opened returns, so it reloads its
        // rows.
        list.onActivityResult(100, Activity.RESULT_OK, null);
        int last = ((ListView) list.findViewById(R.id.account_list)).getCount() - 1;
        View row = AccountListActivityTest.row(list, last);
        assertEquals("BR100502", ((TextView) row.findViewById(R.id.reference_number)).getText().toString());
        // The queried account is now the last row and its overlay is visible, greying it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void eachQueryCodeShowsAndNeedsItsOwnFields() {
        QueryActivity query = open(QueryActivity.class, "BR100502");
        int[] fields = {R.id.reason, R.id.last_payment_amount, R.id.date, R.id.agency_name, R.id.reference_no};
        // Each string has one digit per entry in fields, '1' meaning shown. For example, code 2 is
        // "11000", so only the reason and the last payment amount are shown; code 6 shows none.
        String[] shown = {"10000", "11000", "01100", "01100", "00011", "00000"};
        for (int code = 1; code <= 6; code++) {
            select(query, R.id.query_reason, "" + code);
            for (int f = 0; f < fields.length; f++) {
                assertEquals("code " + code + " field " + f, shown[code - 1].charAt(f) == '1' ? View.VISIBLE : View.GONE,
                        query.findViewById(fields[f]).getVisibility());
            }
            // For codes 1 to 5, sending with empty fields must give fill_details. Code 6 is not
            // sent, because it needs no fields.
            if (code < 6) {
                click(query, R.id.query);
                assertEquals(app().getString(R.string.fill_details), latestMessage());
                // Dismissed so the next send opens a new dialog.
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
            }
        }
        select(query, R.id.query_reason, "2");
        type(query, R.id.reason, "Paid more than shown");
        click(query, R.id.query);
        assertEquals(app().getString(R.string.fill_details), latestMessage());
        // A lone "." is not accepted as an amount, so the form is still refused.
        type(query, R.id.last_payment_amount, ".");
        // Reset so latestMessage reads the dialog from this send, not the previous one.
        ShadowAlertDialog.reset();
        click(query, R.id.query);
        assertEquals(app().getString(R.string.fill_details), latestMessage());
        select(query, R.id.query_reason, "5");
        type(query, R.id.agency_name, "StepChange");
        ShadowAlertDialog.reset();
        click(query, R.id.query);
        // Code 5 is accepted with only the agency name, leaving the reference empty. No dialog
        // appears, and the button is disabled once the query is sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(query.findViewById(R.id.query).isEnabled());
        waitUntil(query::isFinishing);
    }

    @Test
    public void queryAmountIsSentWithTwoDecimalsAndADotInAnyLocale() {
        Locale locale = Locale.getDefault();
        // German number formatting uses a decimal comma, so this checks that the amount is not
        // formatted in the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            QueryActivity query = open(QueryActivity.class, "BR100501");
            select(query, R.id.query_reason, "2");
            type(query, R.id.reason, "Balance differs after a refund");
            type(query, R.id.last_payment_amount, "12.5");
            click(query, R.id.query);
            waitUntil(query::isFinishing);
        } finally {
            // Restored in finally so a failure here cannot leave other tests in the German locale.
            Locale.setDefault(locale);
        }
        PushQueryServiceTest.push("query", "Balance differs after a refund");
        String record = TestHost.stored("query", "Balance differs after a refund").get(0);
        // "12.5" must be stored as "12.50", with two decimals and a dot.
        assertTrue(record, record.contains("\"balance\":\"12.50\""));
    }

    @Test
    public void revisitPostsTheReportAndRescheduleAndTheNewDateListsTheAccount() {
        ReportActivity report = open(ReportActivity.class, "BR100503");
        select(report, R.id.report_reason, "2");
        click(report, R.id.checkbox);
        // The first Sunday on or after today + 2, inside this account's picker range.
        LocalDate sunday = LocalDate.now().plusDays(2).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        DatePickerDialog dialog = pick(report, sunday);
        // For this account the picker allows today + 2 up to today + 14.
        assertEquals(LocalDate.now().plusDays(2), day(dialog.getDatePicker().getMinDate()));
        assertEquals(LocalDate.now().plusDays(14), day(dialog.getDatePicker().getMaxDate()));
        type(report, R.id.write_notes, "Customer asked to call back");
        // Reset so the wait below sees only the dialog raised by this save.
        ShadowAlertDialog.reset();
        click(report, R.id.save);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The save refuses a Sunday with the sunday message.
        assertEquals(app().getString(R.string.sunday), latestMessage());
        LocalDate date = freeDay(2);
        pick(report, date);
        click(report, R.id.save);
        waitUntil(report::isFinishing);
        PushQueryServiceTest.push("reschedule", "BR100503");
        // Exactly one report is kept, so the refused Sunday save posted nothing.
        assertEquals(1, TestHost.stored("report", "Customer asked to call back").size());

        // LocalDate prints as year-month-day, the form the reschedule record must hold.
        assertTrue(TestHost.stored("reschedule", "BR100503").get(0).contains("\"date\":\"" + date + "\""));
        String record = TestHost.stored("report", "Customer asked to call back").get(0);
        assertTrue(record, record.contains("\"reportcode\":\"2\"") && record.contains(FIX));
        // After the report and reschedule the account is marked completed.
        assertTrue(AccountHelper.getInstance(app()).getAccount("BR100503").isCompleted());
    }

    @Test
    public void revisitDatesKeepTheInstructionDelaysAndRefuseSundaysBlockDatesAndSpentVisits() {
        ReportActivity report = open(ReportActivity.class, "BR100504");
        // Waits for the block dates from the server; without them a blocked day would not be
        // refused.
        waitUntil(() -> !blockDates(report).isEmpty());
        assertEquals(app().getString(R.string.revisit), report.getActionBar().getTitle().toString());
        select(report, R.id.report_reason, "2");
        LocalDate sunday = LocalDate.now().plusDays(1);
        while (sunday.getDayOfWeek() != DayOfWeek.SUNDAY) {
            sunday = sunday.plusDays(1);
        }
        // Today + 3 is a seeded block date; if it is a Sunday, today + 4 is used, so the refusal
        // comes from the block date rather than the Sunday rule.
        LocalDate blocked = LocalDate.now().plusDays(3).getDayOfWeek() == DayOfWeek.SUNDAY
                ? LocalDate.now().plusDays(4) : LocalDate.now().plusDays(3);
        Object[][] refused = {{sunday, R.string.sunday}, {blocked, R.string.block_date}};
        DatePickerDialog dialog = pick(report, sunday);
        assertEquals(LocalDate.now().plusDays(1), day(dialog.getDatePicker().getMinDate()));
        // This account's instruction gives a range of today + 1 to today + 12, narrower than the
        // previous test's.
        assertEquals(LocalDate.now().plusDays(12), day(dialog.getDatePicker().getMaxDate()));
        for (Object[] rule : refused) {
            pick(report, (LocalDate) rule[0]);
            click(report, R.id.save);
            // The date is the failure message, so a failing rule shows which day was accepted.
            assertEquals(rule[0].toString(), app().getString((Integer) rule[1]), latestMessage());
        }
        LocalDate date = freeDay(1);
        pick(report, date);
        click(report, R.id.save);
        waitUntil(report::isFinishing);
        PushQueryServiceTest.push("reschedule", "BR100504");
        // The checkbox was never ticked here, so only the reschedule is posted and no report is
        // kept.
        assertTrue(TestHost.stored("report", "BR100504").isEmpty());

        ReportActivity spent = open(ReportActivity.class, "BR100505");
        select(spent, R.id.report_reason, "2");
        click(spent, R.id.checkbox);
        // For BR100505 the visit limit is already used, so ticking the box shows visit exceeded,
        // and the box stays checked.
        assertEquals(app().getString(R.string.message_visit_exceeded), latestMessage());
        assertTrue(((CheckBox) spent.findViewById(R.id.checkbox)).isChecked());
    }

    /** The block dates the screen got from GET api/Blockdate. */
    private static List<?> blockDates(ReportActivity report) {
        try {
            // Read by reflection from the screen's blockedDatesList field.
            Field field = ReportActivity.class.getDeclaredField("blockedDatesList");
            field.setAccessible(true);
            return (List<?>) field.get(report);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void abortNeedsTheThirdPartyNameAndPostsItWithTheNotes() {
        AbortActivity abort = open(AbortActivity.class, "BR100506");
        select(abort, R.id.abort_reason, "3");
        // Code 3 shows the layout with the third-party fields.
        assertEquals(View.VISIBLE, abort.findViewById(R.id.linearLayout2).getVisibility());
        click(abort, R.id.abort);
        // Sending with the third-party name empty is refused before the confirmation dialog.
        assertEquals(app().getString(R.string.third_party_name_not_empty), latestMessage());
        type(abort, R.id.third_party, "StepChange");
        type(abort, R.id.reference_no, "SC-881");
        type(abort, R.id.write_notes, "In a debt plan");
        click(abort, R.id.abort);
        assertEquals(app().getString(R.string.abort_message), latestMessage());
        confirm();
        waitUntil(abort::isFinishing);
        PushQueryServiceTest.push("abort", "BR100506");

        String record = TestHost.stored("abort", "BR100506").get(0);
        assertTrue(record, record.contains("\"abortcode\":\"3\"")
                && record.contains("3rdPartyName:StepChange:\\nReference:SC-881:\\nIn a debt plan") && record.contains(FIX));
        assertTrue(AccountHelper.getInstance(app()).getAccount("BR100506").isCompleted());
    }

    @Test
    public void unregisteredDeviceQueuesEachPostUnsentAndGoesBackToTheLoginForm() {
        // An id the server does not know, so each screen's registration check stores "registered"
        // as false.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-device");
        // getNextStartedService removes each entry, so this drains the earlier starts and the
        // final check sees only what the screens start.
        while (shadowOf(app()).getNextStartedService() != null) {
            // only what the screens start below counts
        }
        Object[][] screens = {{UpdateAccount.class, "BR100501", R.id.send}, {QueryActivity.class, "BR100502", R.id.query},
                {ReportActivity.class, "BR100505", R.id.save}, {AbortActivity.class, "BR100506", R.id.abort}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) s[0], (String) s[1]);
            // The default is true, so false means this screen's check wrote false.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("registered", true));
            if (!(screen instanceof UpdateAccount)) {
                // Each screen except UpdateAccount needs a reason code, and code 6 is chosen.
                select(screen, screen instanceof QueryActivity ? R.id.query_reason
                        : screen instanceof ReportActivity ? R.id.report_reason : R.id.abort_reason, "6");
            }
            click(screen, (Integer) s[2]);
            // Abort first asks for confirmation; the second confirm answers the pending-post
            // error.
            if (screen instanceof AbortActivity) {
                confirm();
            }
            assertEquals(app().getString(R.string.pending_post_error), latestMessage());
            confirm();
            // After the error the screen starts SplashActivity, which must show the login form.
            SplashActivityTest.landsOnTheLoginForm(shadowOf(screen).getNextStartedActivity());
        }
        List<String> queued = new ArrayList<>();
        // Re-reads the queued posts on each poll and clears the list first, so it holds only the
        // latest read.
        waitUntil(() -> {
            queued.clear();
            for (ServerQuery query : ServerQueryHelper.getInstance(app()).pullServerQuery()) {
                queued.add(query.getQuery());
            }
            // All four posts must be queued on the device under their API paths.
            return queued.containsAll(Arrays.asList("api/customers/BR100501", "api/customers/BR100502/queries",
                    "api/customers/BR100505/reports", "api/customers/BR100506/aborts"));
        });
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            // No PushQueryService is started, so nothing is sent while the device is unregistered.
            assertFalse(started.getComponent().getClassName().endsWith("PushQueryService"));
        }
    }

    @Test
    public void withALocationProviderOffEachScreenAsksToEnableLocation() {
        // Both providers are off before each screen opens; open still gives a GPS fix.
        TestHost.locationProviders(false);
        for (Class<? extends Activity> screen : Arrays.asList(UpdateAccount.class, QueryActivity.class,
                ReportActivity.class, AbortActivity.class)) {
            Activity activity = open(screen, "BR100506");
            assertEquals(app().getString(R.string.enable_location),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            confirm();
            // Confirming opens the system location settings and finishes the screen.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
            assertTrue(activity.isFinishing());
        }
    }
}
