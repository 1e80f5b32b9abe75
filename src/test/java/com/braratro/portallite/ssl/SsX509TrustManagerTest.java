package com.braratro.portallite.ssl;

import static org.junit.Assert.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/**
 * The trust rule under every request RequestApi sends: the bundled key store's chain, else a
 * pinned certificate, else refusal.
 */
public class SsX509TrustManagerTest {

    @Test
    public void trustsTheKeyStoreThenAPinAndRefusesAnythingElse() throws Exception {
        X509Certificate[] chain = {(X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/server.crt"))};
        StringBuilder pin = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(chain[0].getEncoded())) {
            pin.append(String.format("%02x", b));
        }

        new SsX509TrustManager(new FileInputStream("src/main/res/raw/hcportal2015"), "<keystore-password>",
                new String[0]).checkServerTrusted(chain, "RSA");
        new SsX509TrustManager(otherKeyStore(), "changeit", new String[]{pin.toString()}).checkServerTrusted(chain, "RSA");
        assertThrows(CertificateException.class, () -> new SsX509TrustManager(otherKeyStore(), "changeit",
                new String[]{"12159c4758817f4b51fee35c80c75b26f594856c"}).checkServerTrusted(chain, "RSA"));
    }

    /** The JDK's own CA store, which does not hold the stub server's self-signed certificate. */
    private static InputStream otherKeyStore() throws Exception {
        return new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts");
    }
}
