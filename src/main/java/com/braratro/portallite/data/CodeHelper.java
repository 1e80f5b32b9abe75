/*
 * Keeps an in-memory cache of lookup code lists, one per type key, backed by a CodesApi table
 * where each row holds a type and that type's codes as a JSON array string. Loading and inserting
 * both go through updateData, which parses the JSON with Gson into Code objects, and setData,
 * which replaces the cached list for that type. The getters return empty lists until
 * fetchAllCodes, getCode or insertCodes has filled them. The async methods wrap the synchronous
 * ones in AsyncTask subclasses that notify an OnQueryCompleteListener on the main thread when they
 * finish.
 */
package com.braratro.portallite.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.braratro.portallite.data.database.CodesApi;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.Code;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class CodeHelper {
    private CodesApi codesApi;
    /**
     * Shared instance created by the first getInstance call; later calls ignore their context
     * argument.
     */
    private static CodeHelper mInstance;

    /**
     * Cached lists start empty and are replaced wholesale by setData with fixed-size Arrays.asList
     * views, so callers can read or set entries but adding or removing throws
     * UnsupportedOperationException.
     */
    private List<Code> instructionTypeCodes;
    private List<Code> abortCodes, reportCodes;
    private List<Code> paymentTypeCodes;
    private List<Code> paymentFrequencyCodes;
    private List<Code> queryCodes;
    private List<Code> homeOwnerStatusCodes;
    
    /**
     * Type keys serve both as the row key in the codes table and as the selector in getListByType
     * and setData; matching uses contentEquals, so it is exact and case-sensitive.
     */
    public final static String TYPE_ABORT = "abort";
    public final static String TYPE_INSTRUCTION_TYPE = "instructiontype";
    public final static String TYPE_PAYMENT_FREQUENCY = "paymentfrequency";
    public final static String TYPE_PAYMENT_TYPE = "paymenttype";
    public final static String TYPE_REPORT = "report";
    public final static String TYPE_QUERY = "query";
    public final static String TYPE_HOME_OWNER_STATUS = "homeownerstatus";

    public static CodeHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CodeHelper(context);
        }
        return mInstance;
    }

    /**
     * Lists are created empty here so the getters never return null before any load.
     */
    public CodeHelper(Context context) {
        codesApi = new CodesApi(context);

        instructionTypeCodes = new ArrayList<>();
        abortCodes = new ArrayList<>();
        reportCodes = new ArrayList<>();
        paymentTypeCodes = new ArrayList<>();
        paymentFrequencyCodes = new ArrayList<>();
        queryCodes = new ArrayList<>();
        homeOwnerStatusCodes=new ArrayList<>();
    }

    /**
     * Returns the live cached list, not a copy; after a reload the field points to a new list, so
     * a reference held from before keeps the old contents.
     */
    public List<Code> getInstructionTypeCodes() {
        return instructionTypeCodes;
    }

    public List<Code> getAbortCodes() {
        return abortCodes;
    }

    public List<Code> getReportCodes() {
        return reportCodes;
    }

    /**
     * Builds a sorted list of cloned report codes, so callers can change entries without touching
     * the cache. When isDataProtectionCompleted is false, codes "1" and "4" are left out; a code
     * that fails to clone is logged and dropped.
     */
    public List<Code> getReportCodesCopy(boolean isDataProtectionCompleted) {
        List<Code> newList = new ArrayList<>();
        for (Code code : reportCodes) {
            try {
                if (!isDataProtectionCompleted) {
                    if (code.getCode().equals("1") || code.getCode().equals("4")) {
                        continue;
                    }
                }

                newList.add(code.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        // Sorting compares code strings, not numbers: report codes "2", "10", "3" come out as
        // "10", "2", "3".
        Collections.sort(newList, new Comparator<Code>() {
            @Override
            public int compare(Code code1, Code code2) {
                return code1.getCode().compareTo(code2.getCode());
            }
        });

        return newList;
    }

    public List<Code> getPaymentTypeCodes() {
        return paymentTypeCodes;
    }

    public List<Code> getPaymentFrequencyCodes() {
        return paymentFrequencyCodes;
    }

    public List<Code> getQueryCodes() {
        return queryCodes;
    }

    public List<Code> getHomeOwnerStatusCodes() {
        return homeOwnerStatusCodes;
    }

    /**
     * Runs insertCodes off the main thread; the listener gets TYPE_INSERT whatever row id or count
     * insertCodes returned.
     */
    public void insertCodesAsync(String type, JSONArray data, OnQueryCompleteListener listener) {
        InsertTask insert = new InsertTask(type, data, listener);
        insert.execute();
    }

    public void deleteCodeAsync(String type, OnQueryCompleteListener listener) {
        DeleteTask delete = new DeleteTask(type, listener);
        delete.execute();
    }

    public void getCodesAsync(String type, OnQueryCompleteListener listener) {
        GetTask get = new GetTask(type, listener);
        get.execute();
    }

    public void fetchAllCodesAsync(OnQueryCompleteListener listener) {
        GetAllTask get = new GetAllTask(listener);
        get.execute();
    }

    /**
     * Parses every stored row into its cached list. A row whose type setData does not know is
     * parsed and then discarded. Any error, such as JSON that does not map to Code[], is swallowed
     * and ends the loop, so rows read before it stay loaded.
     */
    public void fetchAllCodes() {
        Cursor data = null;

        try {
            data = codesApi.getAllData();

            if (data != null) {
                data.moveToFirst();

                // The count check keeps the do-while from reading a row when moveToFirst found
                // none.
                if (data.getCount() > 0) {
                    do {
                        updateData(data.getString(data.getColumnIndex("type")), data.getString(data.getColumnIndex("data")));
                    } while (data.moveToNext());
                }
            }
        } catch (Throwable t) {
        } finally {
            if (data != null) {
                data.close();
            }
        }
    }

    /**
     * Returns the freshly parsed list for one type and also refreshes its cache. Returns null when
     * there is no row, when setData does not know the type, or on any error. Only the first
     * matching row is read.
     */
    public List<Code> getCode(String type) {
        List<Code> codes = null;
        Cursor data = null;

        try {
            data = codesApi.getData(type);
            if (data != null) {
                data.moveToFirst();

                if (data.getCount() > 0) {
                    codes = updateData(type, data.getString(data.getColumnIndex("data")));
                }
            }
        } catch (Throwable t) {
        } finally {
            if (data != null) {
                data.close();
            }
        }

        return codes;
    }

    /**
     * Replaces a type's stored codes: deletes the old row first, so repeated inserts do not pile
     * up rows for the same type. A failed delete is only logged and the insert still goes ahead.
     */
    public int insertCodes(String type, JSONArray data) {
        try {
            deleteCode(type);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        ContentValues value = new ContentValues();
        value.put("type", type);
        value.put("data", data.toString());

        // The cache is updated before the database write, so the in-memory list changes even if
        // codesApi.insert then fails.
        updateData(type, data.toString());

        return codesApi.insert(value);
    }

    public void deleteCode(String type) {
        codesApi.delete(type);
    }

    /**
     * A new Gson is made on each call; the string must be a JSON array whose objects map onto
     * Code.
     */
    private List<Code> updateData(String type, String data) {
        Gson g = new Gson();

        Code[] codes = g.fromJson(data, Code[].class);

        return setData(type, codes);
    }

    /**
     * Returns the current cached list for a type, or null for an unknown key.
     */
    public List<Code> getListByType(String type) {
        if (type.contentEquals(TYPE_ABORT)) {
            return abortCodes;
        } else if (type.contentEquals(TYPE_INSTRUCTION_TYPE)) {
            return instructionTypeCodes;
        } else if (type.contentEquals(TYPE_PAYMENT_FREQUENCY)) {
            return paymentFrequencyCodes;
        } else if (type.contentEquals(TYPE_PAYMENT_TYPE)) {
            return paymentTypeCodes;
        } else if (type.contentEquals(TYPE_REPORT)) {
            return reportCodes;
        } else if (type.contentEquals(TYPE_QUERY)) {
            return queryCodes;
        } else if (type.contentEquals(TYPE_HOME_OWNER_STATUS)) {
            return homeOwnerStatusCodes;
        } else {
            return null;
        }
    }

    /**
     * For an unknown type no field changes and null is returned. The stored list is a view over
     * the given array, so later writes to that array show up in the cache.
     */
    public List<Code> setData(String type, Code[] codes) {
        List<Code> codeList = null;

        if (type.contentEquals(TYPE_ABORT)) {
            abortCodes = Arrays.asList(codes);
            codeList = abortCodes;
        } else if (type.contentEquals(TYPE_INSTRUCTION_TYPE)) {
            instructionTypeCodes = Arrays.asList(codes);
            codeList = instructionTypeCodes;
        } else if (type.contentEquals(TYPE_PAYMENT_FREQUENCY)) {
            paymentFrequencyCodes = Arrays.asList(codes);
            codeList = paymentFrequencyCodes;
        } else if (type.contentEquals(TYPE_PAYMENT_TYPE)) {
            paymentTypeCodes = Arrays.asList(codes);
            codeList = paymentTypeCodes;
        } else if (type.contentEquals(TYPE_REPORT)) {
            reportCodes = Arrays.asList(codes);
            codeList = reportCodes;
        } else if (type.contentEquals(TYPE_QUERY)) {
            queryCodes = Arrays.asList(codes);
            codeList = queryCodes;
        } else if (type.contentEquals(TYPE_HOME_OWNER_STATUS)){
            homeOwnerStatusCodes=Arrays.asList(codes);
            codeList=homeOwnerStatusCodes;
        }

        return codeList;
    }

    /**
     * Each task instance can run only once; a new one is made per call.
     */
    private class InsertTask extends AsyncTask<Void, Void, Integer> {
        OnQueryCompleteListener listener;
        JSONArray data;
        String type;

        public InsertTask(String type, JSONArray data, OnQueryCompleteListener listener) {
            this.listener = listener;
            this.data = data;
            this.type = type;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return insertCodes(type, data);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_INSERT);
            }
            super.onPostExecute(result);
        }
    }

    private class DeleteTask extends AsyncTask<Void, Void, Void> {
        OnQueryCompleteListener listener;
        String type;

        public DeleteTask(String type, OnQueryCompleteListener listener) {
            this.listener = listener;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... params) {
            codesApi.delete(type);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_DELETE);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * The parsed list is returned to onPostExecute but not handed to the listener, so callers read
     * the refreshed cache through the getters after TYPE_QUERY arrives.
     */
    private class GetTask extends AsyncTask<Void, Void, List<Code>> {
        OnQueryCompleteListener listener;
        String type;

        public GetTask(String type, OnQueryCompleteListener listener) {
            this.listener = listener;
            this.type = type;
        }

        @Override
        protected List<Code> doInBackground(Void... params) {
            return getCode(type);
        }

        @Override
        protected void onPostExecute(List<Code> result) {
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_QUERY);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Signals TYPE_QUERY once every row has been loaded into the cache, even if loading stopped
     * early on an error.
     */
    private class GetAllTask extends AsyncTask<Void, Void, Void> {
        OnQueryCompleteListener listener;

        public GetAllTask(OnQueryCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            fetchAllCodes();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_QUERY);
            }
            super.onPostExecute(result);
        }
    }
}
