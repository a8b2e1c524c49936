/*
 * Tests CRLContext against a CA certificate file, an optional CRL file and a CRL URL served by a
 * local HTTP server or an in-memory LDAP directory. Class setup creates two CA certificates with
 * their key pairs and one HTTP server that every test shares. Each test sets serve to choose the
 * server's answer and reads hits to count requests. conf writes each test's files into a fresh
 * temporary folder. await polls because the tests expect downloaded CRLs to appear after the
 * constructor has returned.
 */
package com.obrenor.cvm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestCerts;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CRLContextTest {

    /**
     * A new folder per test keeps one test's CA and CRL files from being seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static KeyPair caKey, otherKey;
    static X509Certificate ca, other;
    static HttpServer http;
    static String url;
    /**
     * Shared by all tests and incremented by the handler before it calls serve, so a test that
     * checks counts resets it first and sees 1 during its own first request.
     */
    static final AtomicInteger hits = new AtomicInteger();
    /** What the HTTP server gives on each request: a CRL, or null for an error. */
    static volatile Callable<byte[]> serve;

    @BeforeClass
    public static void start() throws Exception {
        caKey = TestCerts.keyPair();
        otherKey = TestCerts.keyPair();
        ca = TestCerts.cert("CN=Test CA,O=Obrenor,C=CN", caKey, null, null, 1);
        other = TestCerts.cert("CN=Other CA", otherKey, null, null, 2);
        // Port 0 asks the system for a free port; url is built below from the port actually bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] b = null;
            try {
                // Any exception thrown by serve is swallowed and, like a null result, leaves b
                // null, which the next line turns into a 500 with no body; tests use this to make
                // a download fail.
                b = serve.call();
            } catch (Exception e) {
            }
            // A length of -1 tells HttpExchange that no body follows; otherwise the exact byte
            // count is announced before the body is written.
            ex.sendResponseHeaders(b == null ? 500 : 200, b == null ? -1 : b.length);
            if (b != null) {
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
    }

    /**
     * Signs a CRL for issuer with key and puts any revoked values in its list; the tests pass
     * TestCerts.DAY for a CRL they treat as current and a negative validFor for one they treat as
     * expired.
     */
    static byte[] crl(KeyPair key, X509Certificate issuer, long validFor, long... revoked) throws Exception {
        return TestCerts.crl(issuer, key.getPrivate(), validFor, revoked).getEncoded();
    }

    /** Settings with the PEM CA file, a CRL file holding crlFile (none when null) and the CRL URL. */
    CRLContextConfInfo conf(byte[] crlFile, String crlUrl, int... policy) throws Exception {
        CRLContextConfInfo c = new CRLContextConfInfo();
        // The CRL file takes the CA file's name in the same folder and is written only when
        // crlFile is given, so with null its path names a file that does not exist.
        File ca = tmp.newFile(), crl = new File(tmp.getRoot(), ca.getName() + ".crl");
        Files.write(ca.toPath(), TestCerts.pem("CERTIFICATE", CRLContextTest.ca.getEncoded()).getBytes());
        if (crlFile != null) {
            Files.write(crl.toPath(), crlFile);
        }
        c.setCAFilePath(ca.getPath());
        c.setCRLFilePath(crl.getPath());
        c.setCRLUrl(crlUrl);
        // With no policy arguments this sets an empty array; the retry test passes 1 and expects
        // the second request no sooner than 900 ms after the start.
        c.setRetryPolicy(policy);
        return c;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Checks the condition first, sleeps 20 ms between tries, and fails with "timed out" once
        // 15 s pass without it becoming true.
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void loadsCAFromPemOrDerAndCurrentCRL() throws Exception {
        byte[] crl = crl(caKey, ca, TestCerts.DAY);
        CRLContext c = new CRLContext(conf(crl, null));
        // The CRL from the file is accepted because it was signed with the CA's key, and the alias
        // is the CA's CN value.
        assertArrayEquals(crl, c.getX509CRL().getEncoded());
        assertEquals("Test CA", c.getCaAlias());
        assertArrayEquals(ca.getEncoded(), c.getCaCert().getEncoded());

        X509Certificate noCN = TestCerts.cert("O=Obrenor", caKey, null, null, 3);
        CRLContextConfInfo der = conf(null, null);
        // The same CA file path now holds raw DER instead of PEM, so the constructor must read
        // both encodings; with no CN present the alias falls back to the O value.
        Files.write(Paths.get(der.getCAFilePath()), noCN.getEncoded());
        c = new CRLContext(der);
        assertEquals("Obrenor", c.getCaAlias());
        assertArrayEquals(noCN.getEncoded(), c.getCaCert().getEncoded());
    }

    @Test
    public void dropsOtherCAsCRLUnlessNotCheckedAndBadFileOnlyLogs() throws Exception {
        byte[] foreign = crl(otherKey, other, TestCerts.DAY);
        // A CRL signed with the other key is dropped, but setNotCheckCRL(true) keeps it; a missing
        // or unparsable file gives a null CRL rather than an exception from the constructor.
        assertNull(new CRLContext(conf(foreign, null)).getX509CRL());
        CRLContextConfInfo notCheck = conf(foreign, null);
        notCheck.setNotCheckCRL(true);
        assertArrayEquals(foreign, new CRLContext(notCheck).getX509CRL().getEncoded());
        assertNull(new CRLContext(conf(null, null)).getX509CRL());
        assertNull(new CRLContext(conf("junk".getBytes(), null)).getX509CRL());
    }

    @Test
    public void downloadsOverHttpAndBothLdapForms() throws Exception {
        // other revokes serial 5, so its encoding differs from crl and the assertions can tell
        // which LDAP attribute was read.
        byte[] crl = crl(caKey, ca, TestCerts.DAY), other = crl(caKey, ca, TestCerts.DAY, 5);
        serve = () -> crl;
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("cn=CA,o=Obrenor");
        // With no schema, the directory accepts an entry that has only objectClass top alongside
        // the two CRL attributes.
        cfg.setSchema(null);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
        Entry e = new Entry("cn=CA,o=Obrenor");
        e.addAttribute("objectClass", "top");
        e.addAttribute("certificateRevocationList;binary", crl);
        e.addAttribute("caCRL", other);
        ldap.add(e);
        ldap.startListening();
        try {
            String l = "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=CA,o=Obrenor";
            // Lined up with expected: a plain LDAP URL must yield the
            // certificateRevocationList;binary value, and the "@caCRL" suffix must yield the caCRL
            // value.
            String[] urls = { url, l, l + "@caCRL" };
            byte[][] expected = { crl, crl, other };
            for (int i = 0; i < urls.length; i++) {
                CRLContext c = new CRLContext(conf(null, urls[i]));
                await(() -> c.getX509CRL() != null);
                assertArrayEquals(expected[i], c.getX509CRL().getEncoded());
                // Each downloaded CRL must also be written to the context's CRL file path.
                assertArrayEquals(expected[i], Files.readAllBytes(Paths.get(c.getCrlFilePath())));
            }
        } finally {
            // Runs even when an assertion fails, so the listener never outlives the test.
            ldap.shutDown(true);
        }
    }

    @Test
    public void retriesRefusesBadCRLsAndStartsAgainAfterFailing() throws Exception {
        byte[] good = crl(caKey, ca, TestCerts.DAY), expired = crl(caKey, ca, -1000);
        hits.set(0);
        // Because the handler counts before it calls serve, only the first request gets null and a
        // 500; the second gets the good CRL.
        serve = () -> hits.get() == 1 ? null : good;
        long t0 = System.currentTimeMillis();
        CRLContext c = new CRLContext(conf(null, url, 1));
        await(() -> c.getX509CRL() != null);
        // With retry policy 1, the successful second request must come about a second after the
        // start, and exactly two requests are made.
        assertTrue(System.currentTimeMillis() - t0 >= 900);
        assertEquals(2, hits.get());
        assertArrayEquals(good, c.getX509CRL().getEncoded());

        // Both a CRL signed by the other CA and an expired one must be refused when downloaded.
        for (byte[] bad : new byte[][] { crl(otherKey, other, TestCerts.DAY), expired }) {
            hits.set(0);
            serve = () -> bad;
            CRLContext d = new CRLContext(conf(expired, url));
            // One request has been answered and getStatus() is back at 0, yet the CRL loaded from
            // the file is still in place.
            await(() -> hits.get() == 1 && d.getStatus() == 0);
            assertArrayEquals(expired, d.getX509CRL().getEncoded());
            serve = () -> good;
            // After serve switches to the good CRL, the test expects a later download, made while
            // it polls getX509CRL(), to replace the file's CRL.
            await(() -> Arrays.equals(good, d.getX509CRL().getEncoded()));
        }
    }

    @Test
    public void downloadsFromUsersUrlOnlyWhenGiven() throws Exception {
        byte[] good = crl(caKey, ca, TestCerts.DAY);
        serve = () -> good;
        // No CRL URL is configured, so nothing is loaded and the status stays 0.
        CRLContext c = new CRLContext(conf(null, null));
        assertNull(c.getX509CRL());
        assertEquals(0, c.getStatus());
        // Passing a URL to getX509CRL fetches from that URL; once it has, the plain getter returns
        // the same CRL.
        await(() -> c.getX509CRL(url) != null);
        assertArrayEquals(good, c.getX509CRL().getEncoded());
    }

    @Test
    public void timedDownloadRepeatsAtEachNextUpdateUntilCancelled() throws Exception {
        // Every served CRL is valid for only 2000, so with timed download on, the test expects at
        // least three requests and at least 1800 ms elapsed.
        serve = () -> crl(caKey, ca, 2000);
        hits.set(0);
        CRLContextConfInfo conf = conf(crl(caKey, ca, TestCerts.DAY), url);
        conf.setTimingDownload(true);
        long t0 = System.currentTimeMillis();
        CRLContext c = new CRLContext(conf);
        await(() -> c.getX509CRL() != null && hits.get() >= 3);
        assertTrue(System.currentTimeMillis() - t0 >= 1800);
        c.cancelTimingDownload();
        int h = hits.get();
        await(() -> c.getStatus() == 0);
        // After cancelling, at most one more request, one already under way, may reach the server.
        assertTrue(hits.get() <= h + 1);
    }
}
