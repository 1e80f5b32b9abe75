/*
 * Checks the server's certificate chain against a PKCS12 store loaded from a stream, with a list
 * of SHA-1 pins as a fallback. The constructor builds the platform's default trust manager over
 * that store and keeps the pins. checkServerTrusted asks that manager first and compares the
 * leaf's fingerprint only when it fails. Client chains are always refused.
 */
package com.braratro.portallite.ssl;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain that the bundled key store validates. Failing that, it trusts a chain
 * whose leaf certificate has a SHA-1 fingerprint among the pins, and refuses anything else.
 */
class SsX509TrustManager implements X509TrustManager {

    private final X509TrustManager keyStoreTrustManager;
    private final List<String> pins;

    public SsX509TrustManager(InputStream keyStore, String keyStorePassword, String[] pins)
            throws GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try {
            // A wrong password or unreadable stream surfaces as IOException; it is rewrapped, so
            // the constructor throws only GeneralSecurityException.
            store.load(keyStore, keyStorePassword.toCharArray());
        } catch (java.io.IOException e) {
            throw new GeneralSecurityException("Cannot read the trust store", e);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        X509TrustManager found = null;
        // If the factory returns more than one X509TrustManager, the last one is kept.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
            }
        }
        keyStoreTrustManager = found;
        // Matched by exact string equality, so each pin must be 40 lowercase hex digits (20 SHA-1
        // bytes, two digits each), with no colons or spaces.
        this.pins = Arrays.asList(pins);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            keyStoreTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Only chain[0], the leaf, is fingerprinted. The store's own exception is rethrown, so
            // callers still see why the store rejected the chain.
            if (chain == null || chain.length == 0 || !pins.contains(sha1(chain[0]))) {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Lists only the store's issuers; the pins add none.
        return keyStoreTrustManager.getAcceptedIssuers();
    }

    private static String sha1(X509Certificate certificate) throws CertificateException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded())) {
                // %02x gives two lowercase digits per byte, adding 256 to negative bytes, so 0x0a
                // becomes "0a" and -1 becomes "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            // Any failure, whether the digest is unavailable or the certificate can't be encoded,
            // comes out as a CertificateException.
            throw new CertificateException(e);
        }
    }
}
