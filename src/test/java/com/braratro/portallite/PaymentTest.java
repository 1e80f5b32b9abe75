/*
 * Drives each payment flow under Robolectric one activity at a time. A click only records the
 * intent the screen would start, and next checks that intent's class and builds the following
 * screen from it, so a test walks selection, summary, debit, signature and each I&E step by hand.
 * What the app posts is read back from the stub server after PushQueryServiceTest.push has run the
 * started services until the record is stored and the queue is empty. completes then needs both
 * the stored account marked completed and the last screen finishing with RESULT_OK.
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
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import com.braratro.portallite.data.objects.Paymentplan;
import com.braratro.portallite.utils.AppUtils;
import com.github.gcacace.signaturepad.views.SignaturePad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Payments of agent 1006's accounts, from the screens the account screen opens: offers and plans,
 * cash and cheque, direct debit with a signature, the I&E form and the rejected offer.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * Runs before each test, calling TestHost.newProcess, startServer and device in this order.
     */
    @Before
    public void setUp() {
        TestHost.newProcess();
        TestHost.startServer();
        TestHost.device("payment-device");
    }

    /**
     * JUnit runs this after each test, including one that failed.
     */
    @After
    public void tearDown() {
        TestHost.settle();
    }

    /** Logs in as agent 1006 from SplashActivity and syncs its six accounts and the codes. */
    static AccountListActivity synced() {
        // Signs in through the splash screen with the agent id and two credential strings, then
        // ends on the account list.
        AccountListActivity list = AccountListActivityTest.logIn("1006", "Buzzard-1006", "RT-9C2V-1006");
        AccountListActivityTest.sync(list);
        // Waits for all six rows and for at least one home owner status code, because the I&E test
        // below selects a home owner status from the synced codes.
        waitUntil(() -> ((ListView) list.findViewById(R.id.account_list)).getCount() == 6
                && !CodeHelper.getInstance(app()).getHomeOwnerStatusCodes().isEmpty());
        return list;
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume with this intent, so the
        // screen reads its extras as if another screen had launched it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen the given one started last, which must be of this class. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each started
        // intent can be taken only once. A second call for the same click gets null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If the click led to another screen, this fails with both class names before the wrong
        // screen is built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as a dialog or a started
        // activity, so the caller can check it at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike click, this does not idle the looper, so anything a text watcher posts runs at the
     * next click.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        // Fails if no alert has been shown yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissed so it does not stay over the screen for later clicks.
        dialog.dismiss();
        return message;
    }

    /** OfferSelection as the account screen opens it, on the device's clock (TestHost.deviceClock). */
    static OfferSelection offerSelection(Intent intent) {
        // The clock is set before the screen is built, so anything the screen reads from it at
        // creation sees the device's time.
        TestHost.deviceClock();
        return start(OfferSelection.class, intent);
    }

    static Intent plainOffer(String reference) {
        // Only the account reference and no ieform bundle, so the offer has no disposable income
        // to check against.
        return new Intent(app(), OfferSelection.class).putExtra("moorcroftreference", reference);
    }

    /** Fills in the offer with the frequency and method codes and sends it. */
    static void offer(OfferSelection screen, String amount, String frequency, String method) {
        type(screen, R.id.offer, amount);
        // Both spinners hold Code items, so they are chosen by code, not by position.
        select(screen.findViewById(R.id.per), frequency);
        select(screen.findViewById(R.id.method), method);
        // Send is clicked last, so every field is set before the screen checks them.
        click(screen, R.id.send);
    }

    static void select(View spinner, String code) {
        Spinner s = (Spinner) spinner;
        // Scans the adapter in order, so if two items share a code the first one is picked.
        for (int i = 0; i < s.getCount(); i++) {
            if (((Code) s.getItemAtPosition(i)).getCode().equals(code)) {
                s.setSelection(i);
                // AdapterView reports a new selection through a posted message, and idling
                // delivers it before the caller goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing code fails the test by name instead of leaving the previous selection in
        // place.
        throw new AssertionError("No code " + code);
    }

    /** OfferSummary with the account's plan, as the account screen opens it. */
    static OfferSummary planSummary(String reference) {
        // Reads the synced account's plan. An account without a plan fails here with a
        // NullPointerException on the next line.
        Paymentplan plan = AccountHelper.getInstance(app()).getAccount(reference).getPaymentplan();
        // These are the plan's fields under the extra names the account screen uses. checkplan
        // marks the summary as opened for an existing plan.
        return start(OfferSummary.class, new Intent(app(), OfferSummary.class)
                .putExtra("paymentmethodcode", plan.getPaymenttype())
                .putExtra("paymentplanid", plan.getPaymentplanid())
                .putExtra("paymentfrequencycode", plan.getPaymentfrequency())
                .putExtra("paymentamount", plan.getOfferamount())
                .putExtra("moorcroftreference", reference)
                .putExtra("startdate", plan.getCreateddate())
                .putExtra("checkplan", true));
    }

    static void completes(String reference, Activity screen) {
        // The completed flag comes from AccountHelper, so it is the stored account that must
        // change, not just the screen's state.
        waitUntil(() -> AccountHelper.getInstance(app()).getAccount(reference).isCompleted() && screen.isFinishing());
        // Read only after finishing, when the screen has set its final result code.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    /**
     * One offer taken from selection to a queued plan: empty send refused, start date picked, and
     * the amount rounded on screen and in the post.
     */
    @Test
    public void offerIsQueuedAsAPlanAndCompletesTheAccount() {
        synced();
        OfferSelection selection = offerSelection(plainOffer("BR100601"));
        // With no ieform extra there is no disposable income to show.
        assertEquals(View.GONE, selection.findViewById(R.id.disposable_income).getVisibility());
        // A plain offer lists six payment methods. The I&E path below lists eight.
        assertEquals(6, ((Spinner) selection.findViewById(R.id.method)).getCount());
        click(selection, R.id.send);
        assertEquals(app().getString(R.string.fill_details), dialogMessage());

        click(selection, R.id.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate today = LocalDate.now();
        // The picker must span two years, counted in days from today so leap days count: 730 days,
        // or 731 when a 29 February falls inside, times 86,400,000 ms.
        long twoYears = Duration.ofDays(today.plusYears(2).toEpochDay() - today.toEpochDay()).toMillis();
        // One second of slack covers the time between the screen reading the clock and this line.
        assertTrue(Math.abs(picker.getDatePicker().getMaxDate() - picker.getDatePicker().getMinDate() - twoYears) < 1000);
        LocalDate start = today.plusMonths(1);
        // DatePicker months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three decimals test rounding: 12.345 must show as £ 12.35 and be posted as 12.35.
        offer(selection, "12.345", "F", "G");

        OfferSummary summary = next(selection, OfferSummary.class);
        assertEquals("£ 12.35", text(summary, R.id.offer));
        assertEquals("Fortnightly", text(summary, R.id.frequency));
        assertEquals("Giro Book", text(summary, R.id.type));
        click(summary, R.id.new_ie);
        // The new I&E button starts a screen carrying the same reference. The intent is only
        // taken, not followed.
        assertEquals("BR100601", shadowOf(summary).getNextStartedActivity().getStringExtra("moorcroftreference"));
        click(summary, R.id.done);
        // Done queues the plan, and push waits until the stub server has stored a paymentplan
        // record that mentions the reference.
        PushQueryServiceTest.push("paymentplan", "BR100601");
        String plan = TestHost.stored("paymentplan", "BR100601").get(0);
        // This matches one unbroken slice of the JSON, so it also fixes the order of these four
        // fields and the start date as LocalDate's year-month-day text.
        assertTrue(plan, plan.contains("\"paymentamount\":12.35,\"paymentfrequencycode\":\"F\",\"paymentmethodcode\":\"G\","
                + "\"startdate\":\"" + start + "\""));
        completes("BR100601", summary);
    }

    /**
     * An account synced with a plan: the summary is filled from the plan, and done completes the
     * account without queuing anything.
     */
    @Test
    public void accountWithAPlanOpensItsSummaryAndDoneCompletesIt() {
        synced();
        OfferSummary summary = planSummary("BR100605");
        assertEquals("£ 30.00", text(summary, R.id.offer));
        assertEquals("Monthly", text(summary, R.id.frequency));
        assertEquals("Standing Order", text(summary, R.id.type));
        // The plan's created date is shown as day, full month name and year.
        assertEquals("02-December-2024", text(summary, R.id.start_date));
        click(summary, R.id.done);
        completes("BR100605", summary);
        // An empty queue shows that confirming an existing plan posted nothing.
        assertEquals(0, ServerQueryHelper.getInstance(app()).getCount());
    }

    /**
     * A cash plan's done leads to RecordPayment, whose post carries the amount and the GPS fix.
     */
    @Test
    public void cashPlanTakesAChequePaymentWithTheLocation() {
        synced();
        // Injects a GPS fix of 53.5, -2.25 with accuracy 8 before the payment screen starts, so
        // the post must carry exactly these values.
        TestHost.fix(LocationManager.GPS_PROVIDER, 53.5, -2.25, 8);
        OfferSummary summary = planSummary("BR100602");
        assertEquals(View.GONE, summary.findViewById(R.id.call).getVisibility());
        click(summary, R.id.done);
        RecordPayment payment = next(summary, RecordPayment.class);
        // This plan offers two payment types.
        assertEquals(2, ((Spinner) payment.findViewById(R.id.payment_type)).getCount());
        click(payment, R.id.send);
        // Sending with no type or amount shows error_string.
        assertEquals(app().getString(R.string.error_string), dialogMessage());

        // X is the code the confirmation below calls Cheque.
        select(payment.findViewById(R.id.payment_type), "X");
        type(payment, R.id.amount, "40");
        click(payment, R.id.send);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The amount is echoed as typed: 40, not 40.00.
        assertEquals("Record a Cheque payment of £40?", shadowOf(confirm).getMessage().toString());
        // Only the positive button queues the payment.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PushQueryServiceTest.push("payment", "BR100602");
        String stored = TestHost.stored("payment", "BR100602").get(0);
        // Here the amount is posted as the typed string, while a plan's paymentamount is a number.
        assertTrue(stored, stored.contains("\"paymentamount\":\"40\""));
        // gpslocation is latitude and longitude joined by a comma and a space, and the accuracy
        // follows as a number.
        assertTrue(stored, stored.contains("\"paymenttypecode\":\"X\",\"gpslocation\":\"53.5, -2.25\",\"LocAccuracy\":8"));
        completes("BR100602", payment);
    }

    /** Draws a stroke across the pad, as the customer's finger would. */
    static void sign(SignaturePad pad) {
        // All events share the down time t. The eight moves come 20 ms apart, each 25 px further
        // right and 10 px further down, so the stroke runs from (20,20) and lifts at (220,100) at
        // t+200.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 8; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 20 + 25 * i, 20 + 10 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 220, 100, 0));
    }

    /** Types the account holder and number, with Northern Bank's sort code 401276. */
    static void bankDetails(DirectDebit debit, String accountName, String accountNumber) {
        // The sort code is typed as six plain digits.
        type(debit, R.id.bank, "Northern Bank");
        type(debit, R.id.account_name, accountName);
        type(debit, R.id.account_no, accountNumber);
        type(debit, R.id.sort_code, "401276");
    }

    /**
     * A direct debit offer: bank details checked, a signature drawn, and the debit posted with the
     * signature image, whose size is read back from the upload.
     */
    @Test
    public void directDebitIsSignedAndPostedWithTheSignatureImage() throws Exception {
        synced();
        OfferSelection selection = offerSelection(plainOffer("BR100603"));
        // Method T makes the summary's done button read record_debit and lead to DirectDebit.
        offer(selection, "20", "M", "T");
        OfferSummary summary = next(selection, OfferSummary.class);
        assertEquals(app().getString(R.string.record_debit), text(summary, R.id.done_btn));
        click(summary, R.id.done);
        DirectDebit debit = next(summary, DirectDebit.class);
        // The offer amount carries over with two decimals.
        assertEquals("20.00", text(debit, R.id.amount));
        bankDetails(debit, "T Ashworth", "1234567");
        click(debit, R.id.send);
        // A seven-digit account number is refused with fill_details, and the eight-digit one typed
        // next is accepted.
        assertEquals(app().getString(R.string.fill_details), dialogMessage());
        type(debit, R.id.account_no, "12345678");
        click(debit, R.id.send);

        Signature signature = next(debit, Signature.class);
        SignaturePad pad = (SignaturePad) signature.findViewById(R.id.signature_pad);
        // 300 ms of posted layout work runs first, so the pad has its measured size before it is
        // checked and drawn on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The pad is half as high as it is wide, the same 2:1 shape as the 600 by 300 image
        // checked below.
        assertTrue(pad.getWidth() > 0 && pad.getHeight() == pad.getWidth() / 2);
        // Save stays disabled until something is drawn.
        assertFalse(signature.findViewById(R.id.save).isEnabled());
        sign(pad);
        assertTrue(signature.findViewById(R.id.save).isEnabled());
        click(signature, R.id.save);
        // A drawn signature alone is not enough: without the terms box ticked, save shows
        // agree_terms.
        assertEquals(app().getString(R.string.agree_terms), dialogMessage());
        ((CheckBox) signature.findViewById(R.id.agree_terms)).setChecked(true);
        click(signature, R.id.save);

        PushQueryServiceTest.push("directdebit", "BR100603");
        String plan = TestHost.stored("paymentplan", "BR100603").get(0);
        // An amount of 20 is posted as a whole number, with no decimals.
        assertTrue(plan, plan.contains("\"paymentamount\":20,\"paymentfrequencycode\":\"M\",\"paymentmethodcode\":\"T\""));
        String stored = TestHost.stored("directdebit", "BR100603").get(0);
        assertTrue(stored, stored.contains("\"bank\":\"Northern Bank\""));
        assertTrue(stored, stored.contains("\"accountnumber\":\"12345678\""));
        assertTrue(stored, stored.contains("\"sortcode\":\"401276\""));
        // The upload is embedded in the directdebit JSON with a numeric file name ending in
        // _image.jpeg, the jpeg content type, a length and the stored name, which group 1
        // captures.
        Matcher image = Pattern.compile("\\{\"name\":\"foo\",\"filename\":\"\\d+_image.jpeg\",\"contentType\":\"image/jpeg\","
                + "\"length\":\\d+,\"storedAs\":\"([^\"]+)\"}").matcher(stored);
        assertTrue(stored, image.find());
        // The stub server keeps uploads in target/stub-uploads under the stored name, and the
        // image is read back to check its size in pixels.
        BufferedImage jpeg = ImageIO.read(new File("target/stub-uploads", image.group(1)));
        assertEquals(600, jpeg.getWidth());
        assertEquals(300, jpeg.getHeight());
        // The account completes when the signature screen finishes, not the summary.
        completes("BR100603", signature);
    }

    /**
     * After an I&E form the debit has its own first date, while the queued plan keeps the start
     * date the summary chose.
     */
    @Test
    public void directDebitAfterTheFormPostsThePlanWithTheOfferStartDate() throws Exception {
        synced();
        Bundle form = new Bundle();
        form.putString("moorcroftreference", "BR100606");
        // A disposable income of 100 lets a monthly offer of 20 pass the affordability check.
        form.putDouble("disposableincome", 100);
        OfferSelection selection = offerSelection(new Intent(app(), OfferSelection.class).putExtra("ieform", form));
        offer(selection, "20", "M", "T");
        OfferSummary summary = next(selection, OfferSummary.class);
        // The summary puts the chosen start date into the ieform bundle as ISO text, and it is
        // parsed so the debit's first date can be set from it.
        LocalDate start = LocalDate.parse(summary.getIntent().getBundleExtra("ieform").getString("startdate"));
        click(summary, R.id.done);
        DirectDebit debit = next(summary, DirectDebit.class);
        bankDetails(debit, "R Patel", "87654321");
        // A lone dot is not a number and is refused like an empty amount.
        type(debit, R.id.amount, ".");
        click(debit, R.id.send);
        assertEquals(app().getString(R.string.fill_details), dialogMessage());
        type(debit, R.id.amount, "20");
        click(debit, R.id.date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The first debit date is a week after the plan start, so the two posted dates can be told
        // apart.
        LocalDate first = start.plusDays(7);
        picker.updateDate(first.getYear(), first.getMonthValue() - 1, first.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(debit, R.id.send);

        Signature signature = next(debit, Signature.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        sign((SignaturePad) signature.findViewById(R.id.signature_pad));
        ((CheckBox) signature.findViewById(R.id.agree_terms)).setChecked(true);
        click(signature, R.id.save);
        // This debit record is looked for by the account holder's name.
        PushQueryServiceTest.push("directdebit", "R Patel");
        assertTrue(TestHost.stored("directdebit", "R Patel").get(0).contains("\"startdate\":\"" + first + "\""));
        String plan = TestHost.stored("paymentplan", "BR100606").get(0);
        // The plan keeps the offer's start date, directly after its method code.
        assertTrue(plan, plan.contains("\"paymentmethodcode\":\"T\",\"startdate\":\"" + start + "\""));
    }

    @Test
    public void directDebitForAPlanWithAnUnreadableStartDateStartsToday() {
        // Logs in as agent 1002, whose account BR100201 carries the plan this test needs.
        AccountListActivity list = AccountListActivityTest.logIn("1002", "Harrier-1002", "RT-2K9D-1002");
        AccountListActivityTest.sync(list);
        // Waits for just this account, not for the whole list.
        waitUntil(() -> AccountHelper.getInstance(app()).getAccount("BR100201") != null);
        OfferSummary summary = planSummary("BR100201");
        click(summary, R.id.done);
        DirectDebit debit = next(summary, DirectDebit.class);
        // The debit's date shows today, in AppUtils.getDate's format.
        assertEquals(AppUtils.getDate(System.currentTimeMillis()), text(debit, R.id.selected_date));
    }

    /** Declining a form step opens a plain offer for the account. */
    static void declines(Activity form) {
        // Declining opens OfferSelection for the same account without the ieform bundle, so the
        // answers given so far are not passed on.
        click(form, R.id.decline);
        // This takes the decline's intent off the queue, so the next call later sees only the
        // send's intent.
        Intent offer = shadowOf(form).getNextStartedActivity();
        assertEquals(OfferSelection.class.getName(), offer.getComponent().getClassName());
        assertEquals("BR100604", offer.getStringExtra("moorcroftreference"));
        assertNull(offer.getBundleExtra("ieform"));
    }

    /**
     * The full I&E form from the account screen, ending in a plan. The result is then passed back
     * down the chain of screens until the account screen closes.
     */
    @Test
    public void ieFormFromTheAccountScreenIsPostedWithThePlanAndClosesTheAccount() {
        CustomerAccountNR account = CustomerAccountTest.open(synced(), "BR100604");
        // The contact form is built from the intent the account screen's payment option gives.
        FormContactDetails contact = start(FormContactDetails.class, CustomerAccountTest.option(account, R.id.payment));
        declines(contact);
        type(contact, R.id.phone1, "0161 496 0999");
        type(contact, R.id.email, "t.ashworth@example.com");
        click(contact, R.id.send);
        FormHouseHoldInfo household = next(contact, FormHouseHoldInfo.class);
        declines(household);
        type(household, R.id.adults, "2");
        // P must be one of the synced home owner status codes.
        select(household.findViewById(R.id.home_owner_status), "P");
        click(household, R.id.send);
        FormMonthlyHouseHoldInfo income = next(household, FormMonthlyHouseHoldInfo.class);
        declines(income);
        type(income, R.id.salary, "1200");
        type(income, R.id.benefits, "150.50");
        click(income, R.id.send);
        FormHouseHoldExpenditure expenditure = next(income, FormHouseHoldExpenditure.class);
        declines(expenditure);
        click(expenditure, R.id.send);
        // An expenditure step with nothing filled in is refused.
        assertEquals(app().getString(R.string.fill_details), dialogMessage());
        type(expenditure, R.id.rent, "450");
        type(expenditure, R.id.electricity, "60");
        click(expenditure, R.id.send);
        FormHouseHoldExpenditureContinued more = next(expenditure, FormHouseHoldExpenditureContinued.class);
        declines(more);
        type(more, R.id.housekeeping, "300");
        click(more, R.id.send);
        FormMonthlySummary summary = next(more, FormMonthlySummary.class);
        // Income is 1200 + 150.50 = 1350.50, outgoings are 450 + 60 + 300 = 810, so 1350.50 - 810
        // = 540.50.
        assertEquals("£ 540.50", text(summary, R.id.disposable_income));
        click(summary, R.id.send);

        // The summary's send carries the form to OfferSelection, which shows the same income.
        OfferSelection selection = offerSelection(shadowOf(summary).getNextStartedActivity());
        assertEquals("£ 540.50", text(selection, R.id.income));
        // With a form there are eight payment methods instead of six.
        assertEquals(8, ((Spinner) selection.findViewById(R.id.method)).getCount());
        // 80 weekly is below a quarter of 540.50, which is 135.125, so the offer goes to the
        // summary and not to OfferUnaffordable.
        offer(selection, "80", "W", "P");
        OfferSummary offer = next(selection, OfferSummary.class);
        assertEquals(View.VISIBLE, offer.findViewById(R.id.details).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.new_ie).getVisibility());
        // With a form the summary shows the details, hides the new I&E button and shows the
        // outgoings total of 810.
        assertEquals("£ 810.00", text(offer, R.id.outgoing));
        click(offer, R.id.done);
        // Done is disabled straight after the click.
        assertFalse(offer.findViewById(R.id.done).isEnabled());
        // push waits for the plan and an empty queue, so the ieform post queued with it has been
        // sent too.
        PushQueryServiceTest.push("paymentplan", "BR100604");
        String form = TestHost.stored("ieform", "BR100604").get(0);
        // Blank fields are posted as defaults, such as an empty phone2 and a council tax of 0, and
        // whole amounts are posted without decimals.
        for (String field : new String[]{"\"phone1\":\"0161 496 0999\"", "\"phone2\":\"\"",
                "\"email\":\"t.ashworth@example.com\"", "\"noadults\":2", "\"homeownerstatus\":\"P\"", "\"salary\":1200",
                "\"benefits\":150.5", "\"mortgagerent\":450", "\"counciltax\":0", "\"housekeeping\":300",
                "\"totalincome\":1350.5", "\"totaloutgoing\":810", "\"disposableincome\":540.5",
                "\"offeramount\":80", "\"datecompleted\":\"" + LocalDate.now() + "\""}) {
            assertTrue(field + " in " + form, form.contains(field));
        }
        assertTrue(TestHost.stored("paymentplan", "BR100604").get(0).contains("\"paymentmethodcode\":\"P\""));
        completes("BR100604", offer);
        // The screens in the order they were opened, from the account screen to the offer summary.
        Activity[] chain = {account, contact, household, income, expenditure, more, summary, selection, offer};
        // Robolectric does not deliver results, so each screen, from the last back to the first,
        // hands its intent and result code to the screen that opened it.
        for (int i = chain.length - 1; i > 0; i--) {
            shadowOf(chain[i - 1]).receiveResult(chain[i].getIntent(), shadowOf(chain[i]).getResultCode(), null);
        }
        // Only after the result has come back down the whole chain does the account screen finish
        // with RESULT_OK.
        assertTrue(account.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
    }

    static Intent monthlySummary(Bundle form) {
        // Builds the summary straight from a form bundle, without the steps before it.
        return new Intent(app(), FormMonthlySummary.class).putExtra("ieform", form);
    }

    /**
     * The summary adds up every income and outgoing field, shows a deficit in red, and treats zero
     * as no deficit.
     */
    @Test
    public void monthlySummaryTotalsEveryIncomeAndOutgoingAndShowsADeficitInRed() {
        Bundle form = new Bundle();
        form.putString("moorcroftreference", "BR100604");
        String[] keys = {"salary", "benefits", "pension", "otherincome", "mortgagerent", "counciltax", "power",
                "tvlicense", "securedcredit", "childcost", "water", "housekeeping", "telephonetv", "travel", "othercredit"};
        for (int i = 0; i < keys.length; i++) {
            // Field i gets 2^i (1, 2, 4 up to 16384), so each total is a unique sum and a missed
            // or doubled field changes it.
            form.putDouble(keys[i], 1 << i);
        }
        FormMonthlySummary deficit = start(FormMonthlySummary.class, monthlySummary(form));
        // Income is the first four fields: 1 + 2 + 4 + 8 = 15.
        assertEquals("£ 15.00", text(deficit, R.id.income));
        // Outgoings are the other eleven, 2^4 to 2^14: 32768 - 16 = 32752.
        assertEquals("£ 32752.00", text(deficit, R.id.outgoing));
        // 15 - 32752 = -32737, with the minus after the pound sign.
        assertEquals("£ -32737.00", text(deficit, R.id.disposable_income));
        int red = app().getResources().getColor(R.color.red);
        assertEquals(red, ((TextView) deficit.findViewById(R.id.disposable_income)).getCurrentTextColor());
        click(deficit, R.id.send);
        Bundle sent = shadowOf(deficit).getNextStartedActivity().getBundleExtra("ieform");
        // The bundle sent on carries the same totals as doubles.
        assertEquals(-32737, sent.getDouble("disposableincome"), 0);
        assertEquals(32752, sent.getDouble("totaloutgoing"), 0);

        Bundle even = new Bundle();
        even.putDouble("salary", 500);
        // Salary equals rent, so disposable income is exactly zero.
        even.putDouble("mortgagerent", 500);
        FormMonthlySummary zero = start(FormMonthlySummary.class, monthlySummary(even));
        assertEquals("£ 0.00", text(zero, R.id.disposable_income));
        // A result of zero is not drawn in red.
        assertFalse(red == ((TextView) zero.findViewById(R.id.disposable_income)).getCurrentTextColor());
    }

    /**
     * Offers are compared with the monthly disposable income scaled to their frequency, and
     * anything above the limit goes to OfferUnaffordable.
     */
    @Test
    public void offerAboveTheDisposableIncomeForItsFrequencyIsUnaffordable() {
        synced();
        Bundle form = new Bundle();
        form.putString("moorcroftreference", "BR100606");
        form.putDouble("disposableincome", 100);
        OfferSelection selection = offerSelection(new Intent(app(), OfferSelection.class).putExtra("ieform", form));
        // The largest offer that still fits 100 a month for each frequency: 25 weekly, 50
        // fortnightly, and 100 both four-weekly and monthly.
        String[][] monthly = {{"W", "25"}, {"F", "50"}, {"4", "100"}, {"M", "100"}};
        for (String[] offer : monthly) {
            // The same screen is reused, and each send's intent is taken at once so the queue
            // stays in step.
            offer(selection, offer[1], offer[0], "S");
            assertEquals(offer[0], OfferSummary.class.getName(),
                    shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
            // One penny more, such as 25.01 weekly, must lead to OfferUnaffordable.
            offer(selection, offer[1] + ".01", offer[0], "S");
            Intent unaffordable = shadowOf(selection).getNextStartedActivity();
            assertEquals(offer[0], OfferUnaffordable.class.getName(), unaffordable.getComponent().getClassName());
            // The tolerance of 1e-9 covers binary rounding in sums such as 25 + 0.01.
            assertEquals(Double.parseDouble(offer[1]) + 0.01, unaffordable.getBundleExtra("ieform").getDouble("offeramount"), 1e-9);
        }
    }

    @Test
    public void rejectedOfferPostsTheFormWithTheAdviceGivenAfterTheAbort() {
        // Logs in without syncing, since the screen is built from the bundle alone.
        AccountListActivityTest.logIn("1006", "Buzzard-1006", "RT-9C2V-1006");
        Bundle form = new Bundle();
        form.putString("moorcroftreference", "BR100606");
        form.putDouble("disposableincome", -40);
        form.putDouble("offeramount", 10);
        OfferUnaffordable unaffordable = start(OfferUnaffordable.class,
                new Intent(app(), OfferUnaffordable.class).putExtra("ieform", form));
        click(unaffordable, R.id.abort);
        ShadowActivity.IntentForResult started = shadowOf(unaffordable).getNextStartedActivityForResult();
        // Abort starts OfferRejected for a result under request code 400.
        assertEquals(400, started.requestCode);
        OfferRejected rejected = start(OfferRejected.class, started.intent);
        click(rejected, R.id.send);
        // Sending with no box ticked asks for one to be selected.
        assertEquals(app().getString(R.string.msg_select_one), dialogMessage());
        ((CheckBox) rejected.findViewById(R.id.advise)).setChecked(true);
        click(rejected, R.id.send);
        Intent abort = shadowOf(rejected).getNextStartedActivity();
        assertEquals(AbortActivity.class.getName(), abort.getComponent().getClassName());
        assertEquals("BR100606", abort.getStringExtra("moorcroftreference"));

        // The form is posted only once AbortActivity's RESULT_OK is fed back by hand.
        shadowOf(rejected).receiveResult(abort, Activity.RESULT_OK, null);
        PushQueryServiceTest.push("ieform", "BR100606");
        String stored = TestHost.stored("ieform", "BR100606").get(0);
        // The ticked advice box is posted as true and the unticked one as false.
        assertTrue(stored, stored.contains("\"advisedofadvice\":true") && stored.contains("\"advisedofbreathingspace\":false"));
        assertTrue(stored, stored.contains("\"disposableincome\":-40"));
        assertTrue(rejected.isFinishing());
        // Passing the rejection screen's result code back closes the unaffordable screen too.
        shadowOf(unaffordable).receiveResult(started.intent, shadowOf(rejected).getResultCode(), null);
        assertTrue(unaffordable.isFinishing());
    }
}
