/*
 * Turns bytes into Base64 cipher text and back with AES, building a new Cipher on every call. The
 * key and IV are read from KeyManager each time, so armorDecrypt returns what armorEncrypt
 * produced only while neither stored value changes in between.
 */
package com.braratro.portallite.crypto;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and IV held by KeyManager. Cipher text is armoured as Base64.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private KeyManager keyManager;

    public Crypto(Context context) {
        keyManager = new KeyManager(context);
    }

    public String armorEncrypt(byte[] plain) throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * An empty string stands for an unset value and gives an empty string back.
     */
    public String armorDecrypt(String armored) throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // armorEncrypt never gives "": PKCS5 turns even an empty input into one 16-byte block,
        // which is 24 Base64 characters.
        if (armored.length() == 0) {
            return "";
        }
        // A wrong key or altered text usually ends in BadPaddingException from doFinal; NO_WRAP
        // matches the encoding in armorEncrypt.
        byte[] plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(armored, Base64.NO_WRAP));
        // Read as UTF-8, so text given to armorEncrypt should be encoded as UTF-8 bytes.
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // init needs a key of 16, 24 or 32 bytes and an IV of 16 bytes, and throws
        // InvalidKeyException or InvalidAlgorithmParameterException otherwise.
        cipher.init(mode, new SecretKeySpec(keyManager.getKey(), "AES"), new IvParameterSpec(keyManager.getIv()));
        return cipher;
    }
}
