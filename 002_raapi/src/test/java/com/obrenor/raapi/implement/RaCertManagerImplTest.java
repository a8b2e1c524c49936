package com.obrenor.raapi.implement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrenor.TestCerts;
import com.obrenor.cert.X509CRL;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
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

    static RaServiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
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
        return new String(Base64.encode(new PKCS10CertificationRequest("SHA1withRSA", new X500Principal("CN=Any"),
                key.getPublic(), null, key.getPrivate(), "BC").getEncoded()));
    }

    static CertInfo user(String name, String keyMode, String request) {
        CertInfo user = new CertInfo();
        user.setUserName(name);
        user.setUserEmail(name + "@obrenor.com");
        user.setCertReqChallenge("secret");
        user.setKeyMode(keyMode);
        user.setCertReqBuffer(request);
        return user;
    }

    static X509Certificate cert(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(base64)));
    }

    @Test
    public void connectsInRandomOrderAndDropsFailingAddresses() throws Exception {
        ServerSocket a = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        ServerSocket b = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        RaCertManagerImpl m = new RaCertManagerImpl();
        m.addRaService("127.0.0.1", a.getLocalPort());
        m.addRaService("ica://127.0.0.1:" + b.getLocalPort());
        m.addRaService("nonexistent.invalid", 9);
        for (int i = 0; i < 20; i++) {
            m.getRaConnection(30).close();
        }
        a.setSoTimeout(5000);
        b.setSoTimeout(5000);
        a.accept().close(); // both were taken
        b.accept().close();
        a.close();
        b.close();
        try {
            m.getRaConnection(30);
            fail();
        } catch (RaServiceUnavailable e) {
            assertEquals(3, m.getAvailableRaServices().size());
        }
    }

    @Test
    public void enrolsForCertificatesOfTheCA() throws Exception {
        RaCertManagerImpl m = manager();
        X509Certificate ca = cert(m.downloadCA().getCACertBuf());
        KeyPair key = TestCerts.keyPair();
        PickupResult issued = (PickupResult) m.enrollCert(user("Alice", "ENROLL", pkcs10(key)));
        X509Certificate cert = cert(issued.getCertSignBuf());
        cert.verify(ca.getPublicKey());
        assertEquals(key.getPublic(), cert.getPublicKey());
        assertEquals("EMAILADDRESS=Alice@obrenor.com, CN=Alice", cert.getSubjectX500Principal().toString());
        assertEquals(cert.getSerialNumber(), new BigInteger(issued.getCertSerialNumber(), 16));

        OperationResult pending = m.enrollCert(user("Bob", "DOWNLOAD", pkcs10(key)));
        assertTrue(pending.isSuccess());
        assertEquals("A115", pending.getHexCode());

        RaCertManagerImpl byHash = new RaCertManagerImpl();
        byHash.addRaService("ica://127.0.0.1:" + stub.getPort());
        byHash.setAccountHash("7D6CDB5C349D7A5E244B12FFB91FED1F"); // MD5 of "ObrenorDev"
        CertInfo carol = user("Carol", null, pkcs10(key));
        carol.setCertNotBefore("2030-01-01 00:00:00");
        carol.setCertNotAfter("2031-01-01 00:00:00");
        PickupResult later = (PickupResult) byHash.enrollCertEx(carol);
        assertEquals(DateUtils.parseDateLongFormat("2031-01-01 00:00:00"), cert(later.getCertSignBuf()).getNotAfter());
        assertEquals(carol.getCertNotBeforeDate(), later.getCertNotBefore());

        m.setAccountHash("Nobody", "Nowhere");
        assertEquals(RaServiceStub.UNKNOWN_ACCOUNT, m.enrollCert(user("Dan", "ENROLL", pkcs10(key))).getReturnCode());
    }

    @Test
    public void enrolmentChecksGiveA002WithoutConnecting() throws Exception {
        RaCertManagerImpl m = new RaCertManagerImpl(); // no RA service: connecting would throw
        assertEquals("A002", m.enrollCert(user("Alice", "ENROLL", "request")).getHexCode());
        m.setAccountHash("ABC");
        CertInfo[] bad = {user("", "ENROLL", "request"), user("Alice", "ENROLL", "request"),
            user("Alice", "ENROLL", "request"), user("Alice", "enroll", "request"), user("Alice", "ENROLL", null)};
        bad[1].setUserEmail("");
        bad[2].setCertReqChallenge(null);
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
        caCert.verify(caCert.getPublicKey());
        assertEquals(caCert.getSerialNumber(), new BigInteger(ca.getCASerialNumber(), 16));
        assertEquals(caCert.getNotAfter(), ca.getCANotAfter());
        assertEquals("CN=" + ca.getCAName() + ",OU=" + ca.getCAOrgUnit() + ",O=" + ca.getCAOrganization() + ",C=CN",
                caCert.getSubjectX500Principal().getName());
        assertEquals(caCert, new CMSSignedData(Base64.decode(ca.getCACertBufP7()))
                .getCertificatesAndCRLs("Collection", "BC").getCertificates(null).iterator().next());

        DownloadCRLResult crl = m.downloadCRL();
        X509CRL x509CRL = X509CRL.getInstance(crl.getCRLBuf());
        x509CRL.verify(caCert.getPublicKey());
        assertTrue(x509CRL.isOnValidPeriod());
        assertEquals(x509CRL.getNextUpdate(), crl.getCRLNextUpdate());
    }
}
