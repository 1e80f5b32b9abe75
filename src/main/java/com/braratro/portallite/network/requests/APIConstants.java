/*
 * Relative API paths and request tags shared by the request classes. Paths with %s are filled in
 * order by String.format and appended to BASE_URL; for example, POST_PAYMENT with "7" gives
 * api/customers/7/payments.
 */
package com.braratro.portallite.network.requests;

public interface APIConstants {

    String LOGIN = "api/authentication/login";
    String REGISTER = "api/agents/%s/devices";

    String BASE_URL = "https://api.fieldapp.example/";

    String POST_LOCATION = "api/FieldOperator/%s/FoTracker";
    String GET_AGENT_TAG = "";
    /**
     * Takes one argument, so each formatted value gives its own tag.
     */
    String GET_CODES_TAG = "GET_CODES_%s";
    String GET_SCHEDULE_TAG = "GET_SCHEDULE";
    /**
     * Takes two arguments, filled in the order they are passed.
     */
    String GET_REGISTRATION="api/unregister/%s/%s";

    String POST_UPDATE_ACCOUNT = "api/customers/%s";

    String GET_CODES = "api/codes/%s";
    /**
     * Same path text as POST_RESCHEDULE; both take two arguments.
     */
    String GET_SCHEDULE = "api/agents/%s/schedules/%s";
    String POST_RESCHEDULE = "api/agents/%s/schedules/%s";
    String POST_ABORT = "api/customers/%s/aborts";
    String POST_REPORT = "api/customers/%s/reports";
    String POST_PAYMENT = "api/customers/%s/payments";
    String POST_PAYMENT_PLAN = "api/customers/%s/paymentplans";
    String POST_QUERY = "api/customers/%s/queries";
    String POST_DIRECT_DEBIT = "api/customers/%s/directdebits";
    String POST_IEFORM = "api/customers/%s/ieforms";
    String GET_AGENT_INFORMATION = "api/agents/%s/AgentPhoto";
    String GET_RECORDING_DETAILS ="api/RecordingParameter";
    String AUTO_NOTIFY_RECORD = "api/audionotify";
    String POST_RECORDING = "api/audiofile/%s/%s";
    String  GET_BLOCK_DATES = "api/Blockdate";

}
