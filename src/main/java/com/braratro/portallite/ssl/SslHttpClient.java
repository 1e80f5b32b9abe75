package com.braratro.portallite.ssl;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * An HTTP client whose https scheme goes through SslSocketFactory, so the server must present a
 * chain the bundled key store (or a pin) accepts. The connection manager is thread safe because
 * Volley runs several network threads on one client.
 */
public class SslHttpClient extends DefaultHttpClient {

    private final InputStream keyStore;
    private final String keyStorePassword;
    private final String[] pins;

    public SslHttpClient(InputStream keyStore, String keyStorePassword, String[] pins) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.pins = pins;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            registry.register(new Scheme("https", new SslSocketFactory(keyStore, keyStorePassword, pins), 443));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up the SSL socket factory", e);
        }
        return new ThreadSafeClientConnManager(getParams(), registry);
    }
}
