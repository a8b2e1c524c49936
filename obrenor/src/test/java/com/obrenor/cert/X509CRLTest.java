/*
 * Tests the X509CRL class against one CA and one CRL built once in makeCA. readsEveryForm feeds
 * the same CRL through DER bytes, PEM text, bare Base64, a stream, a JCA CRL object, and PEM and
 * DER files. Each result must verify against the CA key and report the same issuer, validity and
 * two revoked entries. Other tests cover an expired CRL and a download over HTTP from a local
 * server.
 */
package com.obrenor.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestCerts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class X509CRLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static KeyPair caKey;
    static X509Certificate ca;
    static byte[] der;

    @BeforeClass
    public static void makeCA() throws Exception {
        caKey = TestCerts.keyPair();
        ca = TestCerts.cert("CN=Test CA,O=Obrenor,C=CN", caKey, null, null, 1);
        // The CRL is valid from a day ago to a day ahead and revokes serials 7 and 9; its DER
        // bytes are shared by all tests.
        der = TestCerts.crl(ca, caKey.getPrivate(), TestCerts.DAY, 7, 9).getEncoded();
    }

    @Test
    public void readsEveryForm() throws Exception {
        String pem = TestCerts.pem("X509 CRL", der);
        X509CRL[] crls = {
            X509CRL.getInstance(der),
            X509CRL.getInstance(pem),
            X509CRL.getInstance(new String(org.bouncycastle.util.encoders.Base64.encode(der))),
            X509CRL.getInstance(new ByteArrayInputStream(der)),
            X509CRL.getInstance(TestCerts.crl(ca, caKey.getPrivate(), TestCerts.DAY, 7, 9)),
            X509CRL.getInstanceFromFile(write("crl.pem", pem.getBytes())),
            X509CRL.getInstanceFromFile(write("crl.der", der)),
        };
        for (int i = 0; i < crls.length; i++) {
            crls[i].verify(ca.getPublicKey());
            // getIssuerDNString must give the RFC 2253 form that matches the DN the CA was created
            // with.
            assertEquals("CN=Test CA,O=Obrenor,C=CN", crls[i].getIssuerDNString());
            assertTrue(crls[i].isOnValidPeriod());
            assertEquals(2, crls[i].getRevokedCertificates().size());
        }
        // Parsing and then encoding DER must give back the same bytes.
        assertArrayEquals(der, crls[0].getEncoded());
        // A file that does not exist yields null rather than an exception.
        assertNull(X509CRL.getInstanceFromFile(new File(tmp.getRoot(), "missing.crl").getPath()));
    }

    @Test
    public void expiredCRLIsNotOnValidPeriod() throws Exception {
        long now = System.currentTimeMillis();
        // Valid from three days ago until one day ago, so nextUpdate is already in the past.
        java.security.cert.X509CRL old = TestCerts.crl(ca, caKey.getPrivate(), new Date(now - 3 * TestCerts.DAY),
                new Date(now - TestCerts.DAY));
        assertFalse(X509CRL.getInstance(old).isOnValidPeriod());
    }

    @Test
    public void downloadsOverHttp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ca.crl", exchange -> {
            // The exact length is declared so the client receives a complete body.
            exchange.sendResponseHeaders(200, der.length);
            OutputStream out = exchange.getResponseBody();
            out.write(der);
            out.close();
        });
        server.start();
        try {
            X509CRL crl = X509CRL.getInstanceFromURL("http://127.0.0.1:" + server.getAddress().getPort() + "/ca.crl");
            assertArrayEquals(der, crl.getEncoded());
        } finally {
            // stop(0) shuts the server down at once, even when the assertion fails.
            server.stop(0);
        }
    }

    /**
     * Writes data to a named file in the per-test temporary folder and returns its path.
     */
    private String write(String name, byte[] data) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        return f.getPath();
    }
}
