/*
 * Reads and writes session values through one lazily created shared instance. Strings go through
 * CryptoHelper on the way in and out via saveData and getData. The logged-in flag is stored as a
 * plain boolean instead. isRegistered looks at the raw stored string under KEY_FO_ID. clear wipes
 * every key, whereas removeSharedPreference drops only four of them.
 */
package com.braratro.portallite.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.braratro.portallite.crypto.CryptoHelper;

/**
 * Wrapper around the single private preferences file named by PREFS_NAME. Strings written through
 * saveData are stored encrypted.
 */
public class AppPreferences {

    public final static String PREFS_NAME = "portal.lite.prefs";

    private Context context;
    private CryptoHelper cryptHelper;
    /**
     * This is the shared instance from getInstance, created once from the first context passed.
     * The public constructor builds unrelated instances.
     */
    public static AppPreferences preferences;

    public static final String KEY_FO_ID = "fo.id";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_LAST_ERROR_CODE = "last.error.code";
    public static final String TODAYS_DATE = "todays.date";
	private static final String KEY_IS_LOGGED_IN = "is.logged.in";

    public AppPreferences(Context context) {
        this.context = context;
        // Each construction makes a new CryptoHelper, whose constructor loads the key and IV into
        // a KeyManager again.
        cryptHelper = new CryptoHelper(context);
    }

    public static AppPreferences getInstance(Context context)
    {
        if(preferences == null)
        {
            preferences = new AppPreferences(context);
        }

        return preferences;
    }

    public SharedPreferences getSharedPreferences()
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void clear()
    {
        SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The value goes through encrypt, so read it with getData rather than straight from
     * getSharedPreferences. apply writes to disk asynchronously.
     */
    public void saveData(String key, String data) {
        SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        editor.putString(key, cryptHelper.encrypt(data));
        editor.apply();
    }

    public String getData(String key)
    {
        SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty string, which still goes through decrypt. Whatever
        // decrypt returns, including its fallback, is passed to the caller.
        String encryptedData = session.getString(key, "");
        return cryptHelper.decrypt(encryptedData);
    }

    public Boolean isLoggedIn()
    {
        SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // This flag is stored unencrypted, so it is read with getBoolean and defaults to false
        // when it was never set.
        return session.getBoolean(KEY_IS_LOGGED_IN, false);
    }

	public void setLoggedIn(boolean status) {
		SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = session.edit();
		editor.putBoolean(KEY_IS_LOGGED_IN, status);
		editor.apply();
	}

    public Boolean isRegistered() {
        SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Checks the raw stored string, not the decrypted one. Any non-empty value, such as one
        // written by saveData, counts as registered.
        return !session.getString(KEY_FO_ID, "").contentEquals("");
    }

    public void removeSharedPreference() {
        SharedPreferences session = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = session.edit();
        // Only these four keys are removed, so the last error code and today's date survive.
        // clear, by contrast, empties the whole file.
        editor.remove(KEY_FO_ID);
        editor.remove(KEY_IS_LOGGED_IN);
        editor.remove(KEY_PASSWORD);
        editor.remove(KEY_TOKEN);
        editor.apply();
    }
}
