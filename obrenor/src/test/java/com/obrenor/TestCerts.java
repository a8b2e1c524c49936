/*
 * Test fixture that builds RSA key pairs, X.509 v3 certificates, v2 CRLs and PEM text with
 * BouncyCastle. It registers the "BC" provider on class load because the generators are called
 * with that name. Certificates and CRLs are backdated by a day, so they are already valid when a
 * test runs.
 */
package com.obrenor;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Test helper: keys, certificates and CRLs made with BouncyCastle's generators.
 */
public class TestCerts {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L suffix keeps products such as
     * 365 * DAY in long arithmetic.
     */
    public static final long DAY = 24L * 3600 * 1000;

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // 1024-bit keys keep key generation quick in tests.
        g.initialize(1024);
        return g.generateKeyPair();
    }

    /** A certificate for subject and key, signed by issuerKey (self-signed when issuerCert is null). */
    public static X509Certificate cert(String subject, KeyPair key, X509Certificate issuerCert, PrivateKey issuerKey,
            long serial) throws Exception {
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(BigInteger.valueOf(serial));
        g.setSubjectDN(new X500Principal(subject));
        // A null issuerCert makes issuer and subject equal. The signing key is chosen separately
        // below, so a self-signed call passes null for both.
        g.setIssuerDN(issuerCert == null ? new X500Principal(subject) : issuerCert.getSubjectX500Principal());
        g.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        g.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
        g.setPublicKey(key.getPublic());
        g.setSignatureAlgorithm("SHA1withRSA");
        // Without issuerKey the certificate is signed with its own private key.
        return g.generate(issuerKey == null ? key.getPrivate() : issuerKey, "BC");
    }

    /** A CRL of the CA, valid from thisUpdate to nextUpdate, revoking the given serials. */
    public static X509CRL crl(X509Certificate ca, PrivateKey caKey, Date thisUpdate, Date nextUpdate,
            long... revoked) throws Exception {
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        g.setIssuerDN(ca.getSubjectX500Principal());
        g.setThisUpdate(thisUpdate);
        g.setNextUpdate(nextUpdate);
        g.setSignatureAlgorithm("SHA1withRSA");
        for (int i = 0; i < revoked.length; i++) {
            // Each serial becomes one entry revoked at thisUpdate, so the CRL lists revoked.length
            // entries, and passing no serials yields an empty list.
            g.addCRLEntry(BigInteger.valueOf(revoked[i]), thisUpdate, 1);
        }
        return g.generate(caKey, "BC");
    }

    /** A CRL of the CA valid from a day ago for the given number of milliseconds from now. */
    public static X509CRL crl(X509Certificate ca, PrivateKey caKey, long validFor, long... revoked) throws Exception {
        long now = System.currentTimeMillis();
        // Example: validFor = DAY gives a CRL valid from 24 hours ago to 24 hours ahead, so it is
        // current when the test checks it.
        return crl(ca, caKey, new Date(now - DAY), new Date(now + validFor), revoked);
    }

    public static String pem(String type, byte[] der) {
        // The regex appends CRLF after every full 64-character run, so 100 Base64 characters
        // become a 64-character line and a 36-character line.
        return "-----BEGIN " + type + "-----\r\n"
                + new String(org.bouncycastle.util.encoders.Base64.encode(der)).replaceAll("(.{64})", "$1\r\n")
                + "\r\n-----END " + type + "-----\r\n";
    }
}
