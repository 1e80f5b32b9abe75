/*
 * Keeps an in-memory list of accounts that mirrors the account table behind AccountApi. The
 * update, delete and query tasks do their AccountApi work in doInBackground and reload every row
 * through getAccountListFromDB. Each then assigns the result to accountList in onPostExecute and
 * calls the listener with a TYPE_ constant for the operation. Rows keep the account as Gson JSON
 * in a data column, keyed by moorcroftreference, with completion and update flags in their own
 * columns. getAccountList and getAccount read only the cached list, so they reflect the last
 * finished task or insert.
 */
package com.braratro.portallite.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.braratro.portallite.data.database.AccountApi;
import com.braratro.portallite.data.database.OnQueryCompleteListener;
import com.braratro.portallite.data.objects.AccountDataObject;
import com.braratro.portallite.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountHelper {
    private static AccountHelper mInstance;
    /**
     * The list starts empty, so callers never see null before the first load. Tasks replace the
     * whole list rather than editing it, so anyone holding the old reference keeps stale data.
     */
    private List<AccountDataObject> accountList = new ArrayList<>();
    private AccountApi accountApi;
    /**
     * These are the values for deleteAccounts' deleteType. Any other value deletes nothing, yet
     * the task still reloads and reports TYPE_DELETE.
     */
    public static final int DELETE_ALL = 1;
    public static final int DELETE_COMPLETED = 2;
    public static final int DELETE_BEFORE_TODAY = 3;

    /**
     * The shared instance is created lazily from the first context passed; later calls ignore
     * their context.
     */
    public static AccountHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AccountHelper(context);
        }

        return mInstance;
    }

    public AccountHelper(Context context) {
        accountApi = new AccountApi(context);
    }

    public List<AccountDataObject> getAccountList() {
        return accountList;
    }

    public void insertAccountListAsync(AccountDataObject[] data, OnQueryCompleteListener listener) {
        new InsertAccountListTask(data, listener).execute();
    }

    public void updateAccountList(OnQueryCompleteListener listener) {
        new GetAccountListTask(listener).execute();
    }

    public void deleteAccounts(int deleteType, OnQueryCompleteListener listener) {
        new DeleteAccountTask(deleteType, listener).execute();
    }

    public void updateAccount(ContentValues values, String referenceNumber, OnQueryCompleteListener listener) {
        new UpdateAccount(values, referenceNumber, listener).execute();
    }

    /**
     * A null note leaves the stored note unchanged, but the whole account is still rewritten to
     * its row and the list is reloaded.
     */
    public void setNote(AccountDataObject account, String notes, OnQueryCompleteListener listener) {
        if (notes != null) {
            account.setNotes(notes);
        }
        updateAccountData(account, listener);
    }

    /**
     * Sets is_updated to isMarkedPaid on the row with this reference, then reloads. The listener
     * gets 2.
     */
    public void markPaymentDone(String braratroReference, boolean isMarkedPaid, OnQueryCompleteListener listener) {
        ContentValues values = new ContentValues();
        values.put("is_updated", isMarkedPaid);
        new UpdateAccount(values, braratroReference, listener).execute();
    }

    /**
     * Each null argument keeps the current field, so callers pass only what changed. The edited
     * object is then serialized whole into the data column of its row.
     */
    public void updateAccount(AccountDataObject account, String addressLine1, String addressLine2, String addressLine3, String addressLine4, String postCode, String phone1, String phone2, OnQueryCompleteListener listener) {
        if (addressLine1 != null) {
            account.setAddressline1(addressLine1);
        }

        if (addressLine2 != null) {
            account.setAddressline2(addressLine2);
        }

        if (addressLine3 != null) {
            account.setAddressline3(addressLine3);
        }

        if (addressLine4 != null) {
            account.setAddressline4(addressLine4);
        }

        if (postCode != null) {
            account.setPostcode(postCode);
        }

        if (phone1 != null) {
            account.setPhone1(phone1);
        }

        if (phone2 != null) {
            account.setPhone2(phone2);
        }

        updateAccountData(account, listener);
    }

    public void markCompleted(String braratroReference, boolean isCompleted, OnQueryCompleteListener listener) {
        ContentValues values = new ContentValues();
        values.put("is_completed", isCompleted);
        new UpdateAccount(values, braratroReference, listener).execute();
    }

    /**
     * This builds new objects from the table, so any change made to objects in the old cached list
     * is lost unless it was written back first.
     */
    private ArrayList<AccountDataObject> getAccountListFromDB() {
        ArrayList<AccountDataObject> accountList = new ArrayList<>();
        Cursor cursor = accountApi.getAllAccount();
        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, so the count check keeps the do-while
            // from reading a row that does not exist.
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                do {
                    String accountJson = cursor.getString(cursor.getColumnIndex("data"));
                    System.out.println("JSON account String Response: " + accountJson);
                    Gson gson = new Gson();
                    AccountDataObject account = gson.fromJson(accountJson, AccountDataObject.class);
                    boolean isCompleted;
                    // The flag columns are read as text, and only the string "1" counts as true. A
                    // boolean true put through ContentValues is stored by SQLite as 1, which reads
                    // back here as "1".
                    if (cursor.getString(cursor.getColumnIndex("is_completed")).contentEquals("1")) {
                        isCompleted = true;
                    } else {
                        isCompleted = false;
                    }

                    // The flags come from their columns, not from the JSON, because markCompleted
                    // and markPaymentDone change only those columns and leave the stored JSON as
                    // it was.
                    account.setCompleted(isCompleted);

                    if (cursor.getString(cursor.getColumnIndex("is_updated")).contentEquals("1")) {
                        account.setUpdated(true);
                    } else {
                        account.setUpdated(false);
                    }

                    accountList.add(account);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return accountList;
    }

    public int insertAccountList(AccountDataObject[] accountList) {
        // The table is emptied first, so after this call it holds only this batch. Every account
        // in the batch starts with both flags false.
        accountApi.clear();
        ContentValues[] cvs = new ContentValues[accountList.length];
        for (int i = 0; i < accountList.length; i++) {
            cvs[i] = new ContentValues();
            cvs[i].put("moorcroftreference", accountList[i].getMoorcroftreference());
            Gson gson = new Gson();
            String accountString = gson.toJson(accountList[i]);
            cvs[i].put("data", accountString);
            cvs[i].put("is_completed", false);
            cvs[i].put("is_updated", false);

            String date = accountList[i].getVisitdate();
            // The visit timestamp is cut to its yyyy-MM-dd day part. DELETE_BEFORE_TODAY uses the
            // same pattern for today's date, so that delete compares dates in one format.
            date = AppUtils.convertDate("yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", date);
            cvs[i].put("date", date);
        }

        // This runs on the worker thread when called from InsertAccountListTask. Arrays.asList
        // gives a fixed-size list backed by the passed array.
        this.accountList = Arrays.asList(accountList);
        return accountApi.insertBulkAccounts(cvs);
    }

    private void updateAccountData(AccountDataObject account, OnQueryCompleteListener listener) {
        ContentValues values = new ContentValues();
        Gson gson = new Gson();
        String accountString = gson.toJson(account);
        values.put("data", accountString);
        // The call goes through the public updateAccount, so the row to overwrite is chosen by
        // moorcroftreference and the whole list is reloaded afterwards.
        updateAccount(values, account.getMoorcroftreference(), listener);
    }

    private class UpdateAccount extends AsyncTask<Void, Void, ArrayList<AccountDataObject>> {
        OnQueryCompleteListener listener;

        ContentValues values;
        String braratroReference;

        public UpdateAccount(ContentValues values, String braratroReference, OnQueryCompleteListener listener) {
            this.listener = listener;
            this.values = values;
            this.braratroReference = braratroReference;
        }

        @Override
        protected ArrayList<AccountDataObject> doInBackground(Void... voids) {
            // The write and the reload both run off the main thread. Only the list assignment in
            // onPostExecute runs on the main thread, just before the listener is called.
            accountApi.updateAccount(values, braratroReference);
            return getAccountListFromDB();
        }

        @Override
        protected void onPostExecute(ArrayList<AccountDataObject> accountDataObjects) {

            accountList = accountDataObjects;
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_UPDATE);
            }
            super.onPostExecute(accountDataObjects);
        }
    }

    private class DeleteAccountTask extends AsyncTask<Void, Void, ArrayList<AccountDataObject>> {
        OnQueryCompleteListener listener;
        int deleteType;

        public DeleteAccountTask(int deleteType, OnQueryCompleteListener listener) {
            this.listener = listener;
            this.deleteType = deleteType;
        }

        @Override
        protected ArrayList<AccountDataObject> doInBackground(Void... params) {
            switch (deleteType) {
                case DELETE_ALL:
                    accountApi.clear();
                    break;
                case DELETE_COMPLETED:
                    accountApi.deleteAccountCompleted();
                    break;
                case DELETE_BEFORE_TODAY:
                    accountApi.deleteAccountBeforeDate(AppUtils.getTodayDate("yyyy-MM-dd"));
                    break;
            }

            return getAccountListFromDB();
        }

        @Override
        protected void onPostExecute(ArrayList<AccountDataObject> accountDataObjects) {

            accountList = accountDataObjects;
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_DELETE);
            }
            super.onPostExecute(accountDataObjects);
        }
    }

    private class GetAccountListTask extends AsyncTask<Void, Void, ArrayList<AccountDataObject>> {
        OnQueryCompleteListener listener;

        public GetAccountListTask(OnQueryCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        protected ArrayList<AccountDataObject> doInBackground(Void... voids) {
            return getAccountListFromDB();
        }

        @Override
        protected void onPostExecute(ArrayList<AccountDataObject> accountDataObjects) {
            accountList = accountDataObjects;

            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_QUERY);
            }

            super.onPostExecute(accountDataObjects);
        }
    }

    private class InsertAccountListTask extends AsyncTask<Void, Void, Integer> {
        OnQueryCompleteListener listener;
        AccountDataObject[] accountList;

        public InsertAccountListTask(AccountDataObject[] accountList, OnQueryCompleteListener listener) {
            this.listener = listener;
            this.accountList = accountList;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Unlike the other tasks, this one does not reload from the table. insertAccountList
            // has already set the cache from the passed array, so onPostExecute only notifies with
            // TYPE_INSERT.
            return insertAccountList(accountList);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (listener != null) {
                listener.OnQueryCompleted(OnQueryCompleteListener.TYPE_INSERT);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Scans the cached list in order and returns the first account whose moorcroftreference
     * matches exactly with contentEquals. It returns null when nothing matches or the list is
     * empty.
     */
    public AccountDataObject getAccount(String braratroReference) {
        AccountDataObject account = null;
        for (AccountDataObject listAccount : accountList) {
            if (listAccount.getMoorcroftreference().contentEquals(braratroReference)) {
                account = listAccount;
                break;
            }
        }
        return account;
    }
}
