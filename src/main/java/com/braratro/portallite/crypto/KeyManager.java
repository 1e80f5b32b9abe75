/*
 * Stores the AES key and IV as Base64 text under the entries "id" and "iv". Crypto reads both
 * values, and the recording code reads the key, so setKey changes what both of them decrypt.
 */
package com.braratro.portallite.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Keeps the AES key (id) and IV that Crypto uses, in a private preferences file.
 */
public class KeyManager {

    private static final String FILE = "key.manager";
    private static final String KEY_ID = "id";
    private static final String KEY_IV = "iv";

    private SharedPreferences store;

    public KeyManager(Context context) {
        store = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public void setKey(byte[] key) {
        save(KEY_ID, key);
    }

    public void setIv(byte[] iv) {
        save(KEY_IV, iv);
    }

    public byte[] getKey() {
        return read(KEY_ID);
    }

    public byte[] getIv() {
        return read(KEY_IV);
    }

    private void save(String key, byte[] value) {
        // commit writes synchronously, so the value is on disk when the setter returns.
        store.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
    }

    private byte[] read(String key) {
        return Base64.decode(store.getString(key, ""), Base64.NO_WRAP);
    }
}
