// Stand-in for khandroid's SSLSocketFactory (khandroid is not served by any registry). It builds
// on the platform's org.apache.http.conn.ssl.SSLSocketFactory with the given TLS context and
// host name verifier.
package khandroid.ext.apache.http.conn.ssl;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.X509HostnameVerifier;

public class SSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {

    public SSLSocketFactory(SSLContext ctx, X509HostnameVerifier v) {
        super(ctx.getSocketFactory());
        setHostnameVerifier(v);
    }
}
