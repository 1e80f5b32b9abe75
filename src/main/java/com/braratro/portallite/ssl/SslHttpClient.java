package com.braratro.portallite.ssl;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * An HTTP client whose https scheme goes through SslSocketFactory, so the server must present a
 * chain the bundled key store (or a pin) accepts. The connection manager is thread safe because
 * Volley runs several network threads on one client, and it has a connection for each of them:
 * RequestApi restarts the queue after each request, which interrupts dispatchers still at work,
 * and an interrupted dispatcher left waiting for a free connection would fail its request.
 */
public class SslHttpClient extends DefaultHttpClient {

    private static final int MAX_CONNECTIONS = 20;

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
        ConnManagerParams.setMaxConnectionsPerRoute(getParams(), new ConnPerRouteBean(MAX_CONNECTIONS));
        return new ThreadSafeClientConnManager(getParams(), registry);
    }
}
