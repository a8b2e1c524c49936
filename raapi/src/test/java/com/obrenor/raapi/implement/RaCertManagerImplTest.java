/*
 * Runs RaCertManagerImpl end to end against a RaServiceStub started once per class on a free
 * loopback port, with the single account Obrenor/Dev. Each test builds its own manager from
 * manager() or by hand. The stub's records outlive each test and build up in whatever order JUnit
 * runs them. So tests pick distinct user names or an organizational unit of their own and query by
 * those. Helpers make PKCS#10 requests, CertInfo users with the challenge "secret", and
 * X509Certificates from base64 DER.
 */
package com.obrenor.raapi.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrenor.TestCerts;
import com.obrenor.cert.X509CRL;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RevokeResult;
import com.obrenor.rastub.RaServiceStub;
import com.obrenor.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RaCertManagerImplTest {

    /**
     * Shared by every test. Its in-memory records only grow until stopStub closes the socket.
     */
    static RaServiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the OS pick a free port. Managers read it back through stub.getPort().
        stub = RaServiceStub.start(0, "Obrenor", "Dev");
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.close();
    }

    static RaCertManagerImpl manager() {
        RaCertManagerImpl m = new RaCertManagerImpl();
        m.addRaService("127.0.0.1", stub.getPort());
        m.setAccountHash("Obrenor", "Dev");
        return m;
    }

    static String pkcs10(KeyPair key) throws Exception {
        // The request's own subject CN=Any is not used for the certificate. The issued subject
        // comes from the user's fields, as the Alice assertion shows. The "BC" provider this needs
        // is registered by the stub's constructor, which runs first in @BeforeClass.
        return new String(Base64.encode(new PKCS10CertificationRequest("SHA1withRSA", new X500Principal("CN=Any"),
                key.getPublic(), null, key.getPrivate(), "BC").getEncoded()));
    }

    /**
     * Every user gets the challenge "secret". The pickup and revoke tests later send that exact
     * text back.
     */
    static CertInfo user(String name, String keyMode, String request) {
        CertInfo user = new CertInfo();
        user.setUserName(name);
        user.setUserEmail(name + "@obrenor.com");
        user.setCertReqChallenge("secret");
        user.setKeyMode(keyMode);
        user.setCertReqBuffer(request);
        return user;
    }

    /**
     * Expects base64 of DER bytes, as both getCACertBuf and getCertSignBuf give.
     */
    static X509Certificate cert(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    @Test
    public void connectsInRandomOrderAndDropsFailingAddresses() throws Exception {
        // These sockets are never accepted inside the loop. Connections to them wait in the
        // backlog of 50, so twenty attempts cannot overflow it.
        ServerSocket a = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ServerSocket b = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        RaCertManagerImpl m = new RaCertManagerImpl();
        m.addRaService("127.0.0.1", a.getLocalPort());
        m.addRaService("ica://127.0.0.1:" + b.getLocalPort());
        // The .invalid name cannot resolve, so every attempt on this entry fails.
        m.addRaService("nonexistent.invalid", 9);
        // With three addresses and one always failing, the later accept calls expect each good
        // socket to have been picked at least once in twenty tries.
        for (int i = 0; i < 20; i++) {
            m.getRaConnection(30).close();
        }
        a.setSoTimeout(5000);
        b.setSoTimeout(5000);
        // accept throws SocketTimeoutException after 5000 ms if nothing queued, which fails the
        // test.
        a.accept().close(); // both were taken
        b.accept().close();
        // With both sockets closed no address can connect, so the next attempt must throw
        // RaServiceUnavailable.
        a.close();
        b.close();
        try {
            m.getRaConnection(30);
            fail();
        } catch (RaServiceUnavailable e) {
            // The test expects all three addresses still to be listed after that failure.
            assertEquals(3, m.getAvailableRaServices().size());
        }
    }

    @Test
    public void enrolsForCertificatesOfTheCA() throws Exception {
        RaCertManagerImpl m = manager();
        // Downloaded first so that the issued certificate can be checked against the CA key.
        X509Certificate ca = cert(m.downloadCA().getCACertBuf());
        KeyPair key = TestCerts.keyPair();
        // ENROLL mode with a request is expected to return a PickupResult, so the cast holds.
        PickupResult issued = (PickupResult) m.enrollCert(user("Alice", "ENROLL", pkcs10(key)));
        X509Certificate cert = cert(issued.getCertSignBuf());
        cert.verify(ca.getPublicKey());
        assertEquals(key.getPublic(), cert.getPublicKey());
        // The order and spelling are those of X500Principal.toString: EMAILADDRESS first, then CN.
        assertEquals("EMAILADDRESS=Alice@obrenor.com, CN=Alice", cert.getSubjectX500Principal().toString());
        assertEquals(cert.getSerialNumber(), new BigInteger(issued.getCertSerialNumber(), 16));

        // DOWNLOAD mode issues nothing yet. The reply code A115 stays visible, while isSuccess
        // must still be true.
        OperationResult pending = m.enrollCert(user("Bob", "DOWNLOAD", pkcs10(key)));
        assertTrue(pending.isSuccess());
        assertEquals("A115", pending.getHexCode());

        RaCertManagerImpl byHash = new RaCertManagerImpl();
        byHash.addRaService("ica://127.0.0.1:" + stub.getPort());
        // Works only if this hash equals the one the stub computes for Obrenor and Dev, so it
        // reaches the same account as manager().
        byHash.setAccountHash("7D6CDB5C349D7A5E244B12FFB91FED1F"); // MD5 of "ObrenorDev"
        // A null key mode together with enrollCertEx, and requested validity dates the certificate
        // must follow.
        CertInfo carol = user("Carol", null, pkcs10(key));
        carol.setCertNotBefore("2030-01-01 00:00:00");
        carol.setCertNotAfter("2031-01-01 00:00:00");
        PickupResult later = (PickupResult) byHash.enrollCertEx(carol);
        // The requested end date survives into the issued certificate exactly, to the second.
        assertEquals(DateUtils.parseDateLongFormat("2031-01-01 00:00:00"), cert(later.getCertSignBuf()).getNotAfter());
        assertEquals(carol.getCertNotBeforeDate(), later.getCertNotBefore());

        m.setAccountHash("Nobody", "Nowhere");
        // With an unknown pair the request still reaches the stub and returns its UNKNOWN_ACCOUNT,
        // not A002.
        assertEquals(RaServiceStub.UNKNOWN_ACCOUNT, m.enrollCert(user("Dan", "ENROLL", pkcs10(key))).getReturnCode());
    }

    @Test
    public void enrolmentChecksGiveA002WithoutConnecting() throws Exception {
        RaCertManagerImpl m = new RaCertManagerImpl(); // no RA service: connecting would throw
        // No account hash is set at all, which already gives A002.
        assertEquals("A002", m.enrollCert(user("Alice", "ENROLL", "request")).getHexCode());
        m.setAccountHash("ABC");
        // Each entry breaks one rule: an empty name, an empty email, a null challenge, the key
        // mode in lower case, and ENROLL without a request.
        CertInfo[] bad = {user("", "ENROLL", "request"), user("Alice", "ENROLL", "request"),
            user("Alice", "ENROLL", "request"), user("Alice", "enroll", "request"), user("Alice", "ENROLL", null)};
        bad[1].setUserEmail("");
        bad[2].setCertReqChallenge(null);
        // Both methods must reject every entry with A002. m has no RA service, so any attempt to
        // connect would throw instead.
        for (int i = 0; i < bad.length; i++) {
            assertEquals("A002", m.enrollCert(bad[i]).getHexCode());
            assertEquals("A002", m.enrollCertEx(bad[i]).getHexCode());
        }
    }

    @Test
    public void downloadsCAAndCRL() throws Exception {
        RaCertManagerImpl m = manager();
        DownloadCAResult ca = m.downloadCA();
        X509Certificate caCert = cert(ca.getCACertBuf());
        // The CA certificate is self-signed, so it verifies with its own key.
        caCert.verify(caCert.getPublicKey());
        assertEquals(caCert.getSerialNumber(), new BigInteger(ca.getCASerialNumber(), 16));
        assertEquals(caCert.getNotAfter(), ca.getCANotAfter());
        // getName gives RFC 2253 text without spaces. The result's name fields must therefore
        // rebuild the subject in the order CN, OU, O, then C=CN.
        assertEquals("CN=" + ca.getCAName() + ",OU=" + ca.getCAOrgUnit() + ",O=" + ca.getCAOrganization() + ",C=CN",
                caCert.getSubjectX500Principal().getName());
        // getCertificates(null) matches every certificate. The P7 form must hold the same CA
        // certificate as the DER form.
        assertEquals(caCert, new CMSSignedData(Base64.decode(ca.getCACertBufP7()))
                .getCertificatesAndCRLs("Collection", "BC").getCertificates(null).iterator().next());

        DownloadCRLResult crl = m.downloadCRL();
        X509CRL x509CRL = X509CRL.getInstance(crl.getCRLBuf());
        x509CRL.verify(caCert.getPublicKey());
        assertTrue(x509CRL.isOnValidPeriod());
        assertEquals(x509CRL.getNextUpdate(), crl.getCRLNextUpdate());
    }

    static PickupResult enrol(RaCertManagerImpl m, CertInfo user) throws Exception {
        // A null key mode stands for a normal enrolment here, so a fresh key request is attached
        // and a PickupResult expected.
        if (user.getKeyMode() == null) {
            user.setCertReqBuffer(pkcs10(TestCerts.keyPair()));
        }
        return (PickupResult) m.enrollCert(user);
    }

    static CertInfo bySerial(RaCertManagerImpl m, String serial) throws Exception {
        // A null template name. The second query below shows the result for the ra_UserCertDetail
        // template must agree.
        return m.queryCertBySerialNumber(serial, null).getResult();
    }

    @Test
    public void queriesByFieldsSerialAndId() throws Exception {
        RaCertManagerImpl m = manager();
        CertInfo filter = new CertInfo();
        filter.setUserOrgUnit("Queries");
        for (String name : new String[] {"Quinn", "Quincy"}) {
            CertInfo user = user(name, null, null);
            user.setUserOrgUnit("Queries");
            enrol(m, user);
        }
        // Two users match the unit. The test expects only the second, Quincy, enrolled after
        // Quinn. That fits page 2 in pages of one.
        QueryResult page = m.queryCerts(filter, 2, 1, null, null, null);
        assertEquals(2, page.getTotal());
        assertEquals(1, page.getResults().size());
        CertInfo second = (CertInfo) page.getResults().get(0);
        assertEquals("Quincy", second.getUserName());
        assertEquals("VALID", second.getCertStatus());
        // Lowercased on purpose. The stub stores and compares serials as upper-case hex, so this
        // lookup succeeds only if the manager upper-cases it.
        String serial = second.getCertSerialNumber().toLowerCase();
        // Three routes to the same record: by serial with no template, by serial with
        // ra_UserCertDetail, and by numeric id.
        QueryResult[] found = {m.queryCertBySerialNumber(serial, null),
            m.queryCertBySerialNumber(serial, "ra_UserCertDetail"),
            m.queryCertByCertId(Integer.parseInt(second.getCertIdString()), "ra_UserCertDetail")};
        for (int i = 0; i < found.length; i++) {
            assertEquals(second.getCertPin(), found[i].getResult().getCertPin());
            assertEquals(second.getCertNotAfterDate(), found[i].getResult().getCertNotAfterDate());
        }
        // "ABC" is a serial that no record has, and 99999 an id beyond those issued. Each must
        // give a null result with the fixed not-found message.
        QueryResult[] none = {m.queryCertBySerialNumber("ABC", null), m.queryCertBySerialNumber("ABC", "ra_UserCertDetail"),
            m.queryCertByCertId(99999, "ra_UserCertDetail")};
        for (int i = 0; i < none.length; i++) {
            assertNull(none[i].getResult());
            assertTrue(none[i].getExtMessage().startsWith("没有找到"));
        }
        CertInfo old = user("Olga", null, null);
        old.setCertNotBefore("2001-01-01 00:00:00");
        old.setCertNotAfter("2002-01-01 00:00:00");
        // The stub stores VALID for this certificate. The expected OVERDUE must come from its end
        // date, which is already past.
        assertEquals("OVERDUE", bySerial(m, enrol(m, old).getCertSerialNumber()).getCertStatus());
    }

    @Test
    public void picksUpADownloadEnrolment() throws Exception {
        RaCertManagerImpl m = manager();
        KeyPair key = TestCerts.keyPair();
        // DOWNLOAD without a request. The record waits with a pin and no certificate, and the pin
        // is then found through a query by name.
        m.enrollCert(user("Paula", "DOWNLOAD", null));
        CertInfo filter = new CertInfo();
        filter.setUserName("Paula");
        String pin = ((CertInfo) m.queryCerts(filter, 1, 10, null, null, null).getResults().get(0)).getCertPin();
        // A wrong challenge must not issue anything. The later pickup with "secret" still issues
        // for the same pin.
        assertEquals(RaServiceStub.WRONG_CHALLENGE, m.pickupCert(pin, "wrong", pkcs10(key)).getReturnCode());
        PickupResult issued = m.pickupCert(pin, "secret", pkcs10(key));
        assertEquals(key.getPublic(), cert(issued.getCertSignBuf()).getPublicKey());
        // Once issued, a pickup by pin alone returns the same certificate, with no challenge or
        // request.
        assertEquals(issued.getCertSignBuf(), m.pickupCert(pin).getCertSignBuf());
        assertEquals(RaServiceStub.UNKNOWN_ENTRY, m.pickupCert("NOPIN").getReturnCode());
        RaCertManagerImpl offline = new RaCertManagerImpl();
        offline.setAccountHash("ABC");
        // A missing request, then a missing challenge, each give A002 on a manager with no RA
        // service, so they are rejected before connecting.
        assertEquals("A002", offline.pickupCert(pin, "secret", null).getHexCode());
        assertEquals("A002", offline.pickupCert(pin, null, "request").getHexCode());
    }

    @Test
    public void renewsIntoLinkedRecords() throws Exception {
        RaCertManagerImpl m = manager();
        CertInfo user = user("Rita", null, null);
        // Stored at enrolment. PASSCODE renewal compares against this value.
        user.setPasscode("pass");
        PickupResult old = enrol(m, user);
        RenewInfo renew = new RenewInfo();
        renew.setOrigCertSerialNumber(old.getCertSerialNumber());
        renew.setOrigCert(old.getCertSignBuf());
        // Any non-empty text passes. The stub checks only that it is present.
        renew.setPkcsInformation("signed by the old key");
        renew.setCertReqBuf(pkcs10(TestCerts.keyPair()));
        renew.setRenewMode("PASSCODE");
        renew.setPasscode("wrong");
        // A wrong passcode leaves no new record. The next call with the right passcode renews the
        // same old certificate.
        assertEquals(RaServiceStub.WRONG_CHALLENGE, m.renewCert(renew).getReturnCode());
        renew.setPasscode("pass");
        PickupResult renewed = (PickupResult) m.renewCert(renew);
        CertInfo before = bySerial(m, old.getCertSerialNumber()), after = bySerial(m, renewed.getCertSerialNumber());
        // The renewal links both ways: the old record points forward to the new id and the new one
        // back to the old id.
        assertEquals(after.getCertIdString(), before.getCertRenewalNextIdString());
        assertEquals(before.getCertIdString(), after.getCertRenewalPrevIdString());

        // The serial now names the renewed certificate, while origCert is still the old one, so
        // the pair does not match.
        renew.setOrigCertSerialNumber(renewed.getCertSerialNumber());
        assertEquals(RaServiceStub.UNKNOWN_ENTRY, m.renewCert(renew).getReturnCode()); // not its certificate
        renew.setOrigCert(renewed.getCertSignBuf());
        renew.setRenewMode(null); // goes as MANUAL, with no passcode
        renew.setPasscode(null);
        // A null mode and passcode still renew, giving a new PickupResult.
        assertTrue(m.renewCert(renew) instanceof PickupResult);
        renew.setRenewMode("PASSCODE");
        // With PASSCODE mode and a null passcode, this manager with no RA service must give A002
        // without connecting.
        RaCertManagerImpl offline = new RaCertManagerImpl();
        offline.setAccountHash("ABC");
        assertEquals("A002", offline.renewCert(renew).getHexCode());
    }

    @Test
    public void revokesIntoTheCRL() throws Exception {
        RaCertManagerImpl m = manager();
        PickupResult issued = enrol(m, user("Vera", null, null));
        String serial = issued.getCertSerialNumber();
        // The wrong challenge must leave the certificate unrevoked, or the revocation below would
        // find it already revoked.
        assertEquals(RaServiceStub.WRONG_CHALLENGE, m.revokeCert(serial, "wrong", null).getReturnCode());
        // The stub falls back to "Unspecified" when no reason is sent. So the expected "Key
        // compromise" must be sent by the two-argument form.
        RevokeResult revoked = m.revokeCert(serial, "secret");
        assertTrue(revoked.isSuccess());
        assertEquals("Key compromise", revoked.getCertRevokeReason());
        assertNotNull(revoked.getCertRevokeDate());
        assertEquals("REVOKED", bySerial(m, serial).getCertStatus());
        // The freshly generated CRL must list the serial just revoked.
        assertTrue(X509CRL.getInstance(m.downloadCRL().getCRLBuf()).isRevoked(cert(issued.getCertSignBuf())));
    }

    @Test
    public void suspendsAndResumesThroughTheAdministrator() throws Exception {
        RaCertManagerImpl m = manager();
        String serial = enrol(m, user("Sam", null, null)).getCertSerialNumber();
        // Takes its account hash from m, which was set from organization and unit, so both
        // managers act on the same account.
        RaCertManagerImpl byHash = new RaCertManagerImpl();
        byHash.addRaService("127.0.0.1", stub.getPort());
        byHash.setAccountHash(m.getAccountHash());
        // Only a suspension sets the date, and it must be present.
        assertNotNull(byHash.suspendCert(serial).getCertSuspendDate());
        assertEquals("SUSPENDED", bySerial(m, serial).getCertStatus());
        assertTrue(m.unsuspendCert(serial).isSuccess());
        assertEquals("VALID", bySerial(m, serial).getCertStatus());
        // With an unknown pair the test expects A002 for a suspension, unlike the enrolment case,
        // which got the stub's UNKNOWN_ACCOUNT.
        m.setAccountHash("Nobody", "Nowhere");
        assertEquals("A002", m.suspendCert(serial).getHexCode());
    }
}
