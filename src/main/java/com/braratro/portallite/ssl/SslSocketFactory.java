/*
 * Builds a TLS socket factory for the khandroid Apache HTTP client that uses strict hostname
 * verification and a single SsX509TrustManager made from the given key store, password and pins.
 * The static helper runs before super, so the SSLContext is fully initialised before the parent
 * class receives it.
 */
package com.braratro.portallite.ssl;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import khandroid.ext.apache.http.conn.ssl.SSLSocketFactory;

/**
 * A {@link SSLSocketFactory} with strict hostname verification that uses
 * {@link SsX509TrustManager} as the single trust manager.
 */
class SslSocketFactory extends SSLSocketFactory {

    public SslSocketFactory(InputStream keyStore, String keyStorePassword, String[] pins)
            throws GeneralSecurityException {
        super(createSSLContext(keyStore, keyStorePassword, pins), STRICT_HOSTNAME_VERIFIER);
    }    
       
    private static SSLContext createSSLContext(InputStream keyStore, String keyStorePassword, String[] pins) 
                              throws GeneralSecurityException {
        try {
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom let the installed providers supply their
            // defaults; only the trust manager array is set here.
            sslcontext.init(null, new TrustManager[] {new SsX509TrustManager(keyStore, keyStorePassword, pins)}, null);
            return sslcontext;
        } catch (NoSuchAlgorithmException e) {
            // Algorithm and key-management failures are rethrown as unchecked
            // IllegalStateException, so callers see them outside the declared
            // GeneralSecurityException.
            throw new IllegalStateException("Failure initializing default SSL context", e);
        } catch (KeyManagementException e) {
            throw new IllegalStateException("Failure initializing default SSL context", e);
        }
    }
   
}
