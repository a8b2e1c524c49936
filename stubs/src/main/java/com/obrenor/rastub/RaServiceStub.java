/*
 * start builds the CA key, the CA certificate and the accounts, then runs serve on its own thread.
 * serve gives every accepted socket a thread running talk. talk answers requests one at a time
 * under the instance lock, so records and lastId change under one lock across all connections.
 * answer lets revocation, suspension, resumption and the administrator lookup through without
 * ACCOUNT_HASH, and all else needs a known hash. Any exception becomes FAILED with an empty reply.
 * Reply pairs with null values and the keys in SECRET never go out.
 */
package com.obrenor.rastub;

import com.obrenor.util.CipherUtils;
import com.obrenor.util.DateUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A stand-in for the certificate authority's RA service, which this project cannot reach: it is not
 * that service. It listens on 127.0.0.1, keeps its accounts and certificate records in memory, makes
 * its own CA key and CA certificate at start, and issues real certificates and CRLs signed by them.
 * It speaks the protocol of RaStubProtocol and answers with the keys that RaCertManagerImpl reads.
 * <p>
 * Start: {@code java com.obrenor.rastub.RaServiceStub port organization unit [organization unit ...]};
 * each organization and unit pair is an account, with ACCOUNT_HASH the upper-case hex MD5 of
 * organization followed by unit, and one valid administrator certificate serial.
 */
public class RaServiceStub {

    /** 0 for success, 0xA115 for an enrolment kept for pickup, 0xA002 for a missing parameter. */
    public static final long OK = 0, PENDING = 0xA115, MISSING = 0xA002;

    /** The stand-in's own codes. */
    public static final long UNKNOWN_ACCOUNT = 0xA201, UNKNOWN_ENTRY = 0xA202, WRONG_CHALLENGE = 0xA203,
            UNSUPPORTED = 0xA204, FAILED = 0xA2FF;

    /** CRL reason texts, at the index of their reason code. */
    private static final List<String> REASONS = Arrays.asList("Unspecified", "Key compromise", "CA compromise",
            "Affiliation changed", "Superseded", "Cessation of operation", "Certificate hold");

    private static final String CA_NAME = "RA Stand-in CA", CA_ORGANIZATION = "Obrenor",
            CA_ORGUNIT = "RA Stand-in";

    /** Record keys that no reply gives away. */
    private static final List<String> SECRET = Arrays.asList("CERT_REQ_CHALLENGE", "PASSCODE");

    private static final long DAY = 24L * 3600 * 1000;

    private final ServerSocket server;

    /** organization, unit, ACCOUNT_HASH, administrator serial, ACCOUNT_ID */
    private final List<String[]> accounts = new ArrayList<>();

    private final List<Properties> records = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();

    private final KeyPair caKey;

    private final X509Certificate ca;

    private int lastId;

    private RaServiceStub(int port, String[] organizationUnitPairs) throws Exception {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        caKey = kpg.generateKeyPair();
        X500Principal name = new X500Principal("CN=" + CA_NAME + ",OU=" + CA_ORGUNIT + ",O=" + CA_ORGANIZATION + ",C=CN");
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(serial());
        g.setIssuerDN(name);
        g.setSubjectDN(name);
        g.setNotBefore(new Date(now - DAY));
        g.setNotAfter(new Date(now + 3650 * DAY));
        g.setPublicKey(caKey.getPublic());
        g.setSignatureAlgorithm("SHA256withRSA");
        g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        ca = g.generate(caKey.getPrivate(), "BC");
        for (int i = 0; i + 1 < organizationUnitPairs.length; i += 2) {
            String organization = organizationUnitPairs[i], unit = organizationUnitPairs[i + 1];
            accounts.add(new String[] {organization, unit, CipherUtils.md5(organization + unit).toUpperCase(),
                    hex(serial()), String.valueOf(accounts.size() + 1)});
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Makes the CA and starts serving on 127.0.0.1 in a thread of its own.
     * @param port the port, 0 for a free one (see getPort)
     * @param organizationUnitPairs the accounts, as organization and unit pairs
     */
    public static RaServiceStub start(int port, String... organizationUnitPairs) throws Exception {
        RaServiceStub stub = new RaServiceStub(port, organizationUnitPairs);
        new Thread(stub::serve, "ra-stub").start();
        return stub;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length % 2 == 0) {
            System.err.println("usage: RaServiceStub port organization unit [organization unit ...]");
            System.exit(2);
        }
        RaServiceStub stub = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        for (String[] account : stub.accounts) {
            System.out.println(account[0] + "/" + account[1] + ": ACCOUNT_HASH " + account[2]
                    + ", administrator certificate " + account[3]);
        }
        System.out.println("RA stand-in listening on 127.0.0.1:" + stub.getPort());
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> talk(socket), "ra-stub-connection").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Answers the requests of one connection until the client closes it. */
    private void talk(Socket socket) {
        try (Socket s = socket) {
            RaStubProtocol protocol = new RaStubProtocol(s);
            Properties request;
            while ((request = protocol.readRequest()) != null) {
                List<String[]> reply = new ArrayList<>();
                long code;
                try {
                    synchronized (this) {
                        code = answer(request, reply);
                    }
                } catch (Exception e) {
                    code = FAILED;
                    reply.clear();
                }
                protocol.writeReply(code, reply);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private long answer(Properties in, List<String[]> out) throws Exception {
        String operation = in.getProperty("OPERATION", "");
        switch (operation) {
            case "EERevoke":
                return revoke(in, out);
            case "AdminSuspend":
                return suspend(in, out, "SUSPENDED");
            case "AdminResume":
                return suspend(in, out, "VALID");
            default:
        }
        if (operation.equals("Query") && "ra_SelectAdminByOOU".equals(in.getProperty("SQL_TEMPLATE_FILENAME"))) {
            return selectAdmin(in, out);
        }
        if (missing(in, "ACCOUNT_HASH")) {
            return MISSING;
        }
        String[] account = account(2, in.getProperty("ACCOUNT_HASH"));
        if (account == null) {
            return UNKNOWN_ACCOUNT;
        }
        switch (operation) {
            case "Query":
                return query(in, account, out);
            case "EEEnroll":
                return enroll(in, account, out);
            case "EEPickup":
                return pickup(in, account, out);
            case "EERenewal":
                return renew(in, account, out);
            case "EEDownloadCA":
                return downloadCA(out);
            case "EEDownloadCRL":
                return downloadCRL(out);
            default:
                return UNSUPPORTED;
        }
    }

    private long enroll(Properties in, String[] account, List<String[]> out) throws Exception {
        String keyMode = in.getProperty("KEYMODE", "ENROLL");
        if (missing(in, "USER_NAME", "USER_EMAIL", "CERT_REQ_CHALLENGE")
                || keyMode.equals("ENROLL") && missing(in, "CERT_REQ_BUF")) {
            return MISSING;
        }
        if (!keyMode.equals("ENROLL") && !keyMode.equals("DOWNLOAD")) {
            return UNSUPPORTED;
        }
        Properties record = new Properties();
        for (String key : in.stringPropertyNames()) {
            if (key.startsWith("USER_") || key.startsWith("CERT_") || key.equals("PASSCODE")) {
                record.setProperty(key, in.getProperty(key));
            }
        }
        record.remove("CERT_SERIALNUMBER");
        record.remove("CERT_REQ_BUF");
        record.setProperty("USER_ID", String.valueOf(++lastId));
        record.setProperty("ACCOUNT_ID", account[4]);
        record.setProperty("CERT_STATUS", "APPROVED");
        newCert(record);
        if (keyMode.equals("ENROLL")) {
            issue(record, in.getProperty("CERT_REQ_BUF"));
        }
        records.add(record);
        add(out, record, null);
        return keyMode.equals("ENROLL") ? OK : PENDING;
    }

    /** Gives a record of a new certificate its CERT_ID, CERT_PIN and CERT_REQ_DATE. */
    private void newCert(Properties record) {
        record.setProperty("CERT_ID", String.valueOf(++lastId));
        record.setProperty("CERT_PIN", hex(new BigInteger(64, random)));
        record.setProperty("CERT_REQ_DATE", DateUtils.formatDateLongFormat(new Date()));
    }

    /**
     * Templates: UserCertQueryAll, the records matching the USER_ and CERT_ keys given, paged, with the
     * total; caCheckCertAccount, the USER_ID of the record matching them; ra_UserCertDetail, that
     * record.
     */
    private long query(Properties in, String[] account, List<String[]> out) {
        String template = in.getProperty("SQL_TEMPLATE_FILENAME", "");
        if (!Arrays.asList("UserCertQueryAll", "caCheckCertAccount", "ra_UserCertDetail").contains(template)) {
            return UNSUPPORTED;
        }
        if (!template.equals("UserCertQueryAll") && missing(in, "CERT_SERIALNUMBER") && missing(in, "CERT_ID")) {
            return MISSING;
        }
        long start = System.currentTimeMillis();
        List<Properties> found = new ArrayList<>();
        for (Properties record : records) {
            boolean match = record.getProperty("ACCOUNT_ID").equals(account[4]);
            for (String key : in.stringPropertyNames()) {
                if (key.startsWith("USER_") || key.startsWith("CERT_")) {
                    match &= in.getProperty(key).equals(record.getProperty(key));
                }
            }
            if (match) {
                found.add(record);
            }
        }
        if (template.equals("UserCertQueryAll")) {
            int from = Math.min(found.size(), Math.max(0, Integer.parseInt(in.getProperty("SQL_RECORDS_INDEX", "0"))));
            int to = Math.min(found.size(), from + Math.max(0,
                    Integer.parseInt(in.getProperty("SQL_WANTTOGET_RECORDS", String.valueOf(found.size())))));
            put(out, "SQL_RECORDS_INDEX", String.valueOf(from));
            put(out, in.getProperty("TOTAL_TAG", "USER_TOTAL"), String.valueOf(found.size()));
            found = found.subList(from, to);
        }
        put(out, "SQL_RECORDS_COUNT", String.valueOf(found.size()));
        put(out, "SQL_SCRIPT_RUNTIME", String.valueOf(System.currentTimeMillis() - start));
        for (Properties record : found) {
            if (template.equals("caCheckCertAccount")) {
                put(out, "USER_ID", record.getProperty("USER_ID"));
            } else {
                add(out, record, in.getProperty("NEXT_RESULT_TAG", "USER_ID"));
            }
        }
        return OK;
    }

    /** The account's valid administrator certificate serial, by ACCOUNT_HASH or by organization and unit. */
    private long selectAdmin(Properties in, List<String[]> out) {
        String[] account = account(2, in.getProperty("ACCOUNT_HASH"));
        for (String[] a : accounts) {
            if (a[0].equals(in.getProperty("ADMIN_ORGANIZATION")) && a[1].equals(in.getProperty("ADMIN_ORGUNIT"))) {
                account = a;
            }
        }
        put(out, "SQL_RECORDS_COUNT", account == null ? "0" : "1");
        if (account != null) {
            put(out, "ADMIN_CERT_SERIALNUMBER", account[3]);
        }
        return OK;
    }

    /**
     * Gives the certificate of CERT_PIN, issuing it first for a DOWNLOAD enrolment from the PKCS#10
     * request that comes with the challenge given at enrolment.
     */
    private long pickup(Properties in, String[] account, List<String[]> out) throws Exception {
        if (missing(in, "CERT_PIN")) {
            return MISSING;
        }
        Properties record = record("CERT_PIN", in.getProperty("CERT_PIN"), account[4]);
        if (record == null) {
            return UNKNOWN_ENTRY;
        }
        if (record.getProperty("CERT_SIGN_BUF") == null) {
            if (missing(in, "CERT_REQ_BUF")) {
                return MISSING;
            }
            if (!record.getProperty("CERT_REQ_CHALLENGE").equals(in.getProperty("CERT_REQ_CHALLENGE"))) {
                return WRONG_CHALLENGE;
            }
            issue(record, in.getProperty("CERT_REQ_BUF"));
        }
        add(out, record, null);
        return OK;
    }

    /**
     * Issues a new certificate for the user of ORIG_CERT_SERIALNUMBER, whose certificate must be ORIG_CERT,
     * in a new record linked to the old one; in PASSCODE mode the passcode must be the enrolment's.
     */
    private long renew(Properties in, String[] account, List<String[]> out) throws Exception {
        if (missing(in, "ORIG_CERT_SERIALNUMBER", "ORIG_CERT", "PKCSINFORMATION", "CERT_REQ_BUF", "RENEWMODE")) {
            return MISSING;
        }
        Properties old = record("CERT_SERIALNUMBER", in.getProperty("ORIG_CERT_SERIALNUMBER"), account[4]);
        if (old == null || !Arrays.equals(Base64.decode(old.getProperty("CERT_SIGN_BUF")),
                Base64.decode(in.getProperty("ORIG_CERT")))) {
            return UNKNOWN_ENTRY;
        }
        if (in.getProperty("RENEWMODE").equals("PASSCODE")) {
            if (!in.getProperty("PASSCODE", "").equals(old.getProperty("PASSCODE"))) {
                return WRONG_CHALLENGE;
            }
        } else if (!in.getProperty("RENEWMODE").equals("MANUAL")) {
            return UNSUPPORTED;
        }
        Properties record = (Properties) old.clone();
        for (String key : new String[] {"CERT_NOTBEFORE", "CERT_NOTAFTER", "CERT_RENEWAL_NEXT_ID",
            "CERT_SUSPEND_DATE", "CERT_REVOKE_DATE", "CERT_REVOKE_REASON"}) {
            record.remove(key);
        }
        if (!missing(in, "CERT_REQ_CHALLENGE")) {
            record.setProperty("CERT_REQ_CHALLENGE", in.getProperty("CERT_REQ_CHALLENGE"));
        }
        newCert(record);
        issue(record, in.getProperty("CERT_REQ_BUF"));
        String now = DateUtils.formatDateLongFormat(new Date());
        record.setProperty("CERT_RENEWAL_PREV_ID", old.getProperty("CERT_ID"));
        record.setProperty("CERT_RENEWAL_DATE", now);
        old.setProperty("CERT_RENEWAL_NEXT_ID", record.getProperty("CERT_ID"));
        old.setProperty("CERT_RENEWAL_DATE", now);
        records.add(record);
        add(out, record, null);
        return OK;
    }

    /** Revokes the certificate of CERT_SERIALNUMBER, in any account, for the challenge given at enrolment. */
    private long revoke(Properties in, List<String[]> out) {
        if (missing(in, "CERT_SERIALNUMBER", "CERT_REQ_CHALLENGE")) {
            return MISSING;
        }
        Properties record = record("CERT_SERIALNUMBER", in.getProperty("CERT_SERIALNUMBER"), null);
        if (record == null) {
            return UNKNOWN_ENTRY;
        }
        if (!in.getProperty("CERT_REQ_CHALLENGE").equals(record.getProperty("CERT_REQ_CHALLENGE"))) {
            return WRONG_CHALLENGE;
        }
        record.setProperty("CERT_STATUS", "REVOKED");
        record.setProperty("CERT_REVOKE_DATE", DateUtils.formatDateLongFormat(new Date()));
        record.setProperty("CERT_REVOKE_REASON", in.getProperty("CERT_REVOKE_REASON", REASONS.get(0)));
        for (String key : new String[] {"CERT_SERIALNUMBER", "CERT_REVOKE_DATE", "CERT_REVOKE_REASON"}) {
            put(out, key, record.getProperty(key));
        }
        return OK;
    }

    /**
     * Sets the status of CERT_SERIALNUMBER in the account of the administrator ICA_ADMIN_CERT_SERIALNUMBER:
     * SUSPENDED with its date, or VALID again.
     */
    private long suspend(Properties in, List<String[]> out, String status) {
        if (missing(in, "ICA_ADMIN_CERT_SERIALNUMBER", "CERT_SERIALNUMBER")) {
            return MISSING;
        }
        String[] account = account(3, in.getProperty("ICA_ADMIN_CERT_SERIALNUMBER"));
        Properties record = account == null ? null
                : record("CERT_SERIALNUMBER", in.getProperty("CERT_SERIALNUMBER"), account[4]);
        if (record == null) {
            return UNKNOWN_ENTRY;
        }
        record.setProperty("CERT_STATUS", status);
        if (status.equals("SUSPENDED")) {
            record.setProperty("CERT_SUSPEND_DATE", DateUtils.formatDateLongFormat(new Date()));
        }
        put(out, "CERT_SERIALNUMBER", record.getProperty("CERT_SERIALNUMBER"));
        put(out, "CERT_SUSPEND_DATE", record.getProperty("CERT_SUSPEND_DATE"));
        if (status.equals("VALID")) {
            record.remove("CERT_SUSPEND_DATE");
        }
        return OK;
    }

    /**
     * Issues the record's certificate for the public key of a PKCS#10 request (base64 DER), with the
     * user's registered fields as subject, over the record's CERT_NOTBEFORE to CERT_NOTAFTER when it
     * has them and for a year from now when not.
     */
    private void issue(Properties record, String requestBuf) throws Exception {
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(requestBuf));
        if (!request.verify("BC")) {
            throw new SignatureException("the PKCS#10 request's signature does not verify");
        }
        Date now = new Date();
        Date notBefore = DateUtils.parseDateLongFormat(record.getProperty("CERT_NOTBEFORE"));
        Date notAfter = DateUtils.parseDateLongFormat(record.getProperty("CERT_NOTAFTER"));
        String[] keys = {"USER_COUNTRY", "USER_STATE", "USER_LOCALITY", "USER_ORGANIZATION", "USER_ORGUNIT",
            "USER_NAME", "USER_EMAIL"};
        DERObjectIdentifier[] types = {X509Name.C, X509Name.ST, X509Name.L, X509Name.O, X509Name.OU, X509Name.CN,
            X509Name.E};
        Vector<DERObjectIdentifier> oids = new Vector<>();
        Vector<String> values = new Vector<>();
        for (int i = 0; i < keys.length; i++) {
            if (record.getProperty(keys[i]) != null) {
                oids.add(types[i]);
                values.add(record.getProperty(keys[i]));
            }
        }
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(serial());
        g.setIssuerDN(ca.getSubjectX500Principal());
        g.setSubjectDN(new X509Name(oids, values));
        g.setNotBefore(notBefore != null ? notBefore : now);
        g.setNotAfter(notAfter != null ? notAfter : new Date(now.getTime() + 365 * DAY));
        g.setPublicKey(request.getPublicKey("BC"));
        g.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = g.generate(caKey.getPrivate(), "BC");
        record.setProperty("CERT_STATUS", "VALID");
        record.setProperty("CERT_SERIALNUMBER", hex(cert.getSerialNumber()));
        record.setProperty("CERT_NOTBEFORE", DateUtils.formatDateLongFormat(cert.getNotBefore()));
        record.setProperty("CERT_NOTAFTER", DateUtils.formatDateLongFormat(cert.getNotAfter()));
        record.setProperty("CERT_APPROVE_DATE", DateUtils.formatDateLongFormat(now));
        record.setProperty("CERT_SIGN_DATE", DateUtils.formatDateLongFormat(now));
        record.setProperty("CERT_SIGN_BUF", base64(cert.getEncoded()));
        record.setProperty("CERT_SIGN_BUF_P7", p7(cert));
        record.setProperty("CERT_ISSUER_DN", cert.getIssuerX500Principal().toString());
        record.setProperty("CERT_ISSUER_HASH_MD5", hash("MD5", cert.getIssuerX500Principal()));
        record.setProperty("CERT_SUBJECT_DN", cert.getSubjectX500Principal().toString());
        record.setProperty("CERT_SUBJECT_HASH_MD5", hash("MD5", cert.getSubjectX500Principal()));
    }

    private long downloadCA(List<String[]> out) throws Exception {
        put(out, "CA_CERT_BUF", base64(ca.getEncoded()));
        put(out, "CA_CERT_BUF_P7", p7(ca));
        put(out, "CA_NAME", CA_NAME);
        put(out, "CA_ORGANIZATION", CA_ORGANIZATION);
        put(out, "CA_ORGUNIT", CA_ORGUNIT);
        put(out, "CA_SERIALNUMBER", hex(ca.getSerialNumber()));
        put(out, "CA_NOT_BEFORE", DateUtils.formatDateLongFormat(ca.getNotBefore()));
        put(out, "CA_NOT_AFTER", DateUtils.formatDateLongFormat(ca.getNotAfter()));
        put(out, "CA_ISSUER_DN", ca.getIssuerX500Principal().toString());
        put(out, "CA_ISSUER_HASH_MD5", hash("MD5", ca.getIssuerX500Principal()));
        put(out, "CA_SUBJECT_HASH_MD5", hash("MD5", ca.getSubjectX500Principal()));
        put(out, "CA_SUBJECT_HASH_SHA1", hash("SHA-1", ca.getSubjectX500Principal()));
        return OK;
    }

    private long downloadCRL(List<String[]> out) throws Exception {
        Date now = new Date();
        X509V2CRLGenerator g = new X509V2CRLGenerator();
        g.setIssuerDN(ca.getSubjectX500Principal());
        g.setThisUpdate(now);
        g.setNextUpdate(new Date(now.getTime() + DAY));
        g.setSignatureAlgorithm("SHA256withRSA");
        int revoked = 0;
        for (Properties record : records) {
            if ("REVOKED".equals(record.getProperty("CERT_STATUS"))) {
                g.addCRLEntry(new BigInteger(record.getProperty("CERT_SERIALNUMBER"), 16),
                        DateUtils.parseDateLongFormat(record.getProperty("CERT_REVOKE_DATE")),
                        Math.max(0, REASONS.indexOf(record.getProperty("CERT_REVOKE_REASON"))));
                revoked++;
            }
        }
        X509CRL crl = g.generate(caKey.getPrivate(), "BC");
        put(out, "CRL_BUF", base64(crl.getEncoded()));
        put(out, "CA_NAME", CA_NAME);
        put(out, "CA_SERIALNUMBER", hex(ca.getSerialNumber()));
        put(out, "CRL_LASTUPDATE", DateUtils.formatDateLongFormat(crl.getThisUpdate()));
        put(out, "CRL_NEXTUPDATE", DateUtils.formatDateLongFormat(crl.getNextUpdate()));
        put(out, "CRL_VERSION", String.valueOf(crl.getVersion()));
        put(out, "REVOKE_ID_END", String.valueOf(revoked));
        return OK;
    }

    private static boolean missing(Properties in, String... keys) {
        for (String key : keys) {
            if (in.getProperty(key) == null || in.getProperty(key).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The account whose field at index has the value. */
    private String[] account(int index, String value) {
        for (String[] account : accounts) {
            if (account[index].equals(value)) {
                return account;
            }
        }
        return null;
    }

    /** The first record whose key has the value, in the account of accountId or, for null, in any. */
    private Properties record(String key, String value, String accountId) {
        for (Properties record : records) {
            if (value.equals(record.getProperty(key))
                    && (accountId == null || accountId.equals(record.getProperty("ACCOUNT_ID")))) {
                return record;
            }
        }
        return null;
    }

    /** Adds the pair, unless the value is null. */
    private static void put(List<String[]> out, String key, String value) {
        if (value != null) {
            out.add(new String[] {key, value});
        }
    }

    /** Adds the record's keys, firstKey first when given, leaving out its secrets. */
    private static void add(List<String[]> out, Properties record, String firstKey) {
        if (firstKey != null && record.getProperty(firstKey) != null) {
            put(out, firstKey, record.getProperty(firstKey));
        }
        for (String key : new TreeSet<>(record.stringPropertyNames())) {
            if (!key.equals(firstKey) && !SECRET.contains(key)) {
                put(out, key, record.getProperty(key));
            }
        }
    }

    private BigInteger serial() {
        return new BigInteger(63, random).add(BigInteger.ONE);
    }

    private static String hex(BigInteger serial) {
        return serial.toString(16).toUpperCase();
    }

    private static String base64(byte[] der) {
        return new String(Base64.encode(der));
    }

    private static String hash(String algorithm, X500Principal name) throws Exception {
        return new String(Hex.encode(MessageDigest.getInstance(algorithm).digest(name.getEncoded()))).toUpperCase();
    }

    /** A PKCS#7 (CMS SignedData without signers) holding the certificate, in base64. */
    private static String p7(X509Certificate cert) throws Exception {
        CMSSignedDataGenerator g = new CMSSignedDataGenerator();
        g.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(cert)), "BC"));
        return base64(g.generate(new CMSProcessableByteArray(new byte[0]), false, "BC").getEncoded());
    }
}
