/*
 * Encrypts and decrypts strings with a fixed key and IV. The constructor hands both, as bytes, to
 * a KeyManager built on the given context. Each encrypt or decrypt call then builds a fresh Crypto
 * on the same context and passes the data to armorEncrypt or armorDecrypt.
 */
package com.braratro.portallite.crypto;

import android.content.Context;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CryptoHelper {

    private Context mContext;
    /**
     * This is the shared instance set by getInstance. The public constructor never assigns it, so
     * objects made with new are separate from it.
     */
    private static CryptoHelper cryptoHelper;

    public CryptoHelper getInstance(Context context)
    {
        if(cryptoHelper == null)
        {
            cryptoHelper = new CryptoHelper(context);
        }

        return cryptoHelper;
    }

    public CryptoHelper(Context context)
    {
        mContext = context;
        String key = "REPLACE_WITH_32_BYTE_SECRET_KEY_";
        String iv = "1234567890987654";

        // Both values are set on every construction, so each new CryptoHelper applies the same IV
        // and key again.
        KeyManager km = new KeyManager(context);
        km.setIv(iv.getBytes());
        km.setKey(key.getBytes());
    }

    public String encrypt(String data) {
        // The result starts as the literal "data" and changes only when armorEncrypt returns. Each
        // of the six checked exceptions below is swallowed, so the caller gets "data" back. A null
        // argument makes getBytes throw a NullPointerException, which none of these catches
        // handle.
        String encryptedData = "data";
        try {
            Crypto crypto = new Crypto(mContext);
            encryptedData = crypto.armorEncrypt(data.getBytes());
        } catch (InvalidKeyException e) {

        }
        catch (InvalidAlgorithmParameterException e) {

        } catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        }

        return encryptedData;
    }

    /**
     * Same rule as encrypt: a caught exception returns the literal "data".
     */
    public String decrypt(String data)
    {
        String decryptedData = "data";
        try {
            Crypto crypto = new Crypto(mContext);
            decryptedData = crypto.armorDecrypt(data);
        } catch (InvalidKeyException e) {

        }
        catch (InvalidAlgorithmParameterException e) {

        }
        catch (NoSuchAlgorithmException e) {

        } catch (NoSuchPaddingException e) {

        } catch (IllegalBlockSizeException e) {

        } catch (BadPaddingException e) {

        }
        return decryptedData;
    }
}
