/*
 * Holds shared string keys, single-letter payment-method codes, query codes, integer request
 * codes, a regex and location and alarm keys used across the app. Because it is an interface,
 * every member is implicitly public static final, and classes such as AppUtils implement it to use
 * the names without a prefix. Many stored strings differ from their constant names, so callers
 * must use the constant rather than retyping the text.
 */
package com.braratro.portallite.utils;

public interface AppConstants {
    public static final String IS_POST_LOCATION = "is_post_location";

    /**
     * The five permission keys are short lowercase words, not their IS_ names; lookups must use
     * these exact values.
     */
    public static final String IS_EDIT_ALLOWED = "edit";
    public static final String IS_ABORT_ALLOWED = "abort";
    public static final String IS_PAYMENT_ALLOWED = "payment";
    public static final String IS_REPORT_ALLOWED = "report";
    public static final String IS_QUERY_ALLOWED = "query";

    public static final String IS_MANUAL = "is_manual";
    public static final String DATA = "data";
    public static final String METHOD = "method";
    public static final String REQUEST = "request";

    public static final String HOME_OWNER_STATUS = "homeownerstatus";
    /**
     * The stored key differs from the constant name, and AppUtils.bundleToJSON skips any Bundle
     * key equal to it, so this field never appears in the JSON it builds.
     */
    public static final String BRARATRO_REFERENCE_NO = "moorcroftreference";
    public static final String CLIENT_CONTACT1 = "clientcontact1";
    public static final String CLIENT_CONTACT2 = "clientcontact2";
    /**
     * Unlike the other keys, this value has capitals and a space, so it only matches text written
     * exactly that way.
     */
    public static final String FO_ID = "FO ID";

    public static final String DATE_OF_BIRTH = "dateofbirth";

    public static final String ADVISE = "advisedofadvice";
    public static final String ADVISE_BREATHINGSPACE = "advisedofbreathingspace";
    public static final String RECEIVING_HELP = "receivinghelp";
    public static final String AGENCY_NAME = "agencyname";

    public static final String TOTAL_INCOME = "totalincome";
    public static final String SALARY = "salary";
    public static final String BENEFITS = "benefits";
    public static final String PENSION = "pension";
    public static final String ADDITIONAL_INCOME = "additionalincome";
    public static final String OTHER_INCOME = "otherincome";

    public static final String TOTAL_OUTGOING = "totaloutgoing";
    public static final String COUNCILTAX = "counciltax";
    public static final String WATER = "water";
    public static final String TRAVEL = "travel";
    public static final String TVLICENSE = "tvlicense";
    public static final String MORTGAGERENT = "mortgagerent";
    public static final String POWER = "power";
    public static final String TELEPHONETV = "telephonetv";
    /**
     * SECUREDLOANS is stored as "securedcredit", so the key and the constant name do not match.
     */
    public static final String SECUREDLOANS = "securedcredit";
    public static final String OTHERCREDIT = "othercredit";
    public static final String HOUSEKEEPING = "housekeeping";
    public static final String CHILDCOST = "childcost";

    /**
     * The count keys carry a "no" prefix in their stored values, as in "noadults" for ADULTS.
     */
    public static final String ADULTS = "noadults";
    public static final String CHILDREN = "nochildren";
    public static final String CARS = "nocars";

    /**
     * Both last-payment keys are stored with a "past" prefix rather than "last".
     */
    public static final String LAST_PAYMENT_DATE = "pastpaymentdate";
    public static final String LAST_PAYMENT_AMOUNT = "pastpaymentamount";
    public static final String DISPOSABLE_INCOME = "disposableincome";

    public static final String OFFER_FREQUENCY = "offerfrequency";
    public static final String OFFER_AMOUNT = "offeramount";

    public static final String CONTACT_CONSENSUS = "contactconsensus";
    public static final String CUSTOMER_AGREES_AFFORDABLE = "customeragreesaffordable";
    public static final String STATE_REASON = "statedreason";
    public static final String COPY_REQUIRED = "copyrequired";
    public static final String DATE_COMPLETED = "datecompleted";

    /**
     * The six request codes are distinct multiples of 100 from 100 to 600 but are not declared in
     * numeric order; a new code must not reuse any of them.
     */
    public static final int REQUEST_COMPLETE_ACCOUNT = 100;
    public static final int REQUEST_COMPLETE_IEFORM = 200;
    public static final int REQUEST_BEFORE_DATA_PROTECTION = 500;
    public static final int REQUEST_AFTER_DATA_PROTECTION = 600;
    public static final int REQUEST_REJECT_OFFER = 400;
    public static final int REQUEST_UPDATE_ACCOUNT = 300;

    /**
     * UPDATE_DATE is stored as "datecreated" while PAYMENT_CREATE_DATE below is "createddate"; the
     * two keys are not interchangeable.
     */
    public static final String UPDATE_DATE = "datecreated";
    public static final String PAYMENT_TYPE_CODE = "paymenttypecode";
    public static final String PAYMENT_FREQUENCY_CODE = "paymentfrequencycode";
    public static final String PAYMENT_METHOD_CODE = "paymentmethodcode";
    public static final String PAYMENT_ID = "paymentplanid";
    public static final String START_DATE = "startdate";
    public static final String BALANCE = "balance";
    public static final String IE_FORM = "ieform";
    public static final String ADDRESS_LINE1 = "addressline1";
    public static final String ADDRESS_LINE2 = "addressline2";
    public static final String ADDRESS_LINE3 = "addressline3";
    public static final String ADDRESS_LINE4 = "addressline4";
    public static final String POST_CODE = "postcode";
    public static final String QUERY_CODE = "querycode";
    public static final String QUERY_DATE = "querydate";
    public static final String REPORT_CODE = "reportcode";
    public static final String REPORT_DATE = "reportdate";
    public static final String ABORT_CODE = "abortcode";
    public static final String ABORT_REASON = "abortreason";
    public static final String ABORT_DATE = "abortdate";
    public static final String VERSION_NO = "version_no";
    public static final String EMAIL = "email";


    public static final String PAYMENT_DATE = "paymentdate";
    public static final String PAYMENT_AMOUNT = "paymentamount";
    public static final String PAYMENT_CREATE_DATE = "createddate";

    /**
     * The letters do not always match the names: DIRECT_DEBIT is "T", CARD is "D" and CHEQUE is
     * "X", so compare codes against these constants.
     */
    public static final String STANDING_ORDER = "S";
    public static final String DIRECT_DEBIT = "T";
    public static final String CARD = "D";
    public static final String CASH = "C";
    public static final String GIRO_BOOK = "G";
    public static final String PAY_POINT = "P";
    public static final String CHEQUE = "X";
    public static final String OTHER = "O";

    /**
     * The three numbers share the same digits, but GIROBOOK_NO has a trailing space, so an
     * equality check against it differs from the other two.
     */
    public static final String PAYPOINT_NO = "0161 496 0123";
    public static final String STANDING_ORDER_NO = "0161 496 0123";
    public static final String GIROBOOK_NO = "0161 496 0123 ";

    public static final String NOTES = "notes";
    public static final String REFERENCE_NO = "referencenumber";
    public static final String CHECKPLAN = "checkplan";
    /**
     * Query reason codes are the strings "1" to "6", not integers, so they must be compared with
     * equals rather than ==.
     */
    public static final String QUERY_DISPUTES_DEBT = "1";
    public static final String QUERY_DISPUTES_BAL = "2";
    public static final String QUERY_CLAIMS_CLIENT = "3";
    public static final String QUERY_CLAIMS_BRARATRO = "4";
    public static final String QUERY_ANOTHER_AGENCY = "5";
    public static final String QUERY_OTHER = "6";

    public static final String ER = "ER";
    public static final String NR = "NR";
    public static final String IR = "IR";

    public static final String EXTERNAL_RECONNECTION = "External Reconnection";
    public static final String NON_RECONNECTION = "Non Reconnection";
    public static final String RECONNECTION = "Reconnection";


    /**
     * The direct-debit keys use short generic strings such as "amount" and "frequency", so they
     * share spellings with any other map that uses those words.
     */
    public static final String DEBIT_TOKEN = "token";
    public static final String DEBIT_ACCOUNT_NAME = "accountname";
    public static final String DEBIT_BANK = "bank";
    public static final String DEBIT_AMOUNT = "amount";
    public static final String DEBIT_SORT_CODE = "sortcode";
    public static final String DEBIT_ACCOUNT_NUMBER = "accountnumber";
    public static final String DEBIT_FREQUENCY = "frequency";
    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * These keys are capitalised, unlike most keys above, and RESULT is stored as "Description".
     */
    public static final String RESPONSE = "Response";
    public static final String RESULT = "Description";
    public static final String GPS_ACCURACY = "LocAccuracy";
    public static final String GPS_SOURCE = "LocProvider";
    public static final String GPS_AGE = "LocAge";
    public static final String GPS_LOCATION = "gpslocation";

    public static final String LOCATION = "location";
    public static final String DATE = "date";
    /**
     * LAT is stored as "lattitude" with a double t, so only text spelled the same way matches it.
     */
    public static final String LAT = "lattitude";
    public static final String LONGT = "longitude";

    public static final String BROADCAST_LOCATION_ACTION = "broadcast_location";
    public static final String ALARM_INTERVAL = "interval";
    public static final String LONG_INTERVAL = "long_interval";
    public static final String SHORT_INTERVAL = "short_interval";
    public static final String CUTTING_BACK = "cuttingback";
    public static final String PHONE1 = "phone1";
    public static final String PHONE2 = "phone2";

}
