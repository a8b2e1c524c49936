/*
 * Exercises SenderBcImpl with RecipientBcImpl and FileSignVerify, using throwaway keys and
 * certificates from TestCerts that store saves into temporary JKS or PKCS#12 files. The first test
 * signs in raw, detached and encapsulated forms and checks that every verification entry point
 * returns the signer, including for a SHA-256 signature with signed attributes made directly with
 * BouncyCastle. The second encrypts for two recipients and decrypts plain envelopes and the
 * symmetric-key file formats. The third checks the exact error messages for a missing key, no
 * recipients and a mismatched recipient.
 */
package com.obrenor.cryptorole.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obrenor.TestCerts;
import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.svm.FileSignVerify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SenderBcImplTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final char[] PW = "pw".toCharArray();
    /**
     * getBytes uses the platform charset and MSG holds non-ASCII text, so the tests compare bytes
     * and use new String(MSG) with the same charset.
     */
    static final byte[] MSG = "原文 message".getBytes();

    @Test
    public void signsAndVerifiesInEveryForm() throws Exception {
        KeyPair kp = TestCerts.keyPair();
        X509Certificate cert = TestCerts.cert("CN=Signer,O=Obrenor,C=CN", kp, null, null, 5);
        SenderBcImpl jks = new SenderBcImpl();
        // JKS uses "store" for the store and PW for the key, while the PKCS#12 store below uses PW
        // for both, matching the two-password and one-password forms of initCertWithKey.
        jks.initCertWithKey(store("JKS", kp, cert, "store".toCharArray()), "store".toCharArray(), "key", PW);
        SenderBcImpl s = new SenderBcImpl();
        s.initCertWithKey(store("PKCS12", kp, cert, PW), PW);
        // The same key and algorithm must give identical raw signatures, whichever store the key
        // came from.
        assertArrayEquals(jks.doSign(MSG), s.doSign(MSG));
        RecipientBcImpl r = new RecipientBcImpl();
        assertTrue(r.doVerify(MSG, s.doSign(MSG), cert, null));
        // Different data must fail verification against the same signature.
        assertFalse(r.doVerify("x".getBytes(), s.doSign(MSG), cert, null));

        byte[] p7 = s.signMessage(MSG);
        String b64 = new String(Base64.encode(p7));
        // as common signing tools make it: SHA-256, with signed attributes
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // This overload adds the library's default signed attributes, which SenderBcImpl.sign
        // leaves out, so FileSignVerify is checked on both layouts.
        generator.addSigner(kp.getPrivate(), cert, CMSSignedDataGenerator.DIGEST_SHA256);
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(cert))));
        String withSignedAttributes = new String(Base64.encode(
                generator.generate(new CMSProcessableByteArray(MSG), false, "BC").getEncoded()));
        File file = tmp.newFile();
        Files.write(file.toPath(), MSG);
        // Each entry is one verification route: a byte or String original; DER, Base64 or hex
        // PKCS#7; an original given as a file path; and encapsulated data passed with a null
        // original. All must name the same signer.
        X509Certificate[] signers = {
            r.verifySignature(MSG, p7), r.verifySignature(new String(MSG), b64),
            r.verifyAndParsePkcs7(MSG, p7).getSigner(), FileSignVerify.verifySignature(MSG, b64),
            FileSignVerify.verifySignature(MSG, new String(Hex.encode(p7))),
            FileSignVerify.verifySignature(file.getPath(), b64),
            r.verifyAndParsePkcs7(null, s.signMessageIncludeOriginal(MSG)).getSigner(),
            FileSignVerify.verifySignature(MSG, withSignedAttributes),
            FileSignVerify.verifySignature(file.getPath(), withSignedAttributes) };
        for (int i = 0; i < signers.length; i++) {
            assertEquals(cert.getSubjectX500Principal(), signers[i].getSubjectX500Principal());
        }
        // The signature value inside the detached PKCS#7 equals the raw doSign output, because
        // SenderBcImpl adds no signed attributes.
        assertArrayEquals(s.doSign(MSG), FileSignVerify.fetchEncryptedDigest(new String(MSG), b64));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // verdifyIncludeOriginal reports by printing, so System.out is swapped for a buffer and
        // restored in finally.
        System.setOut(new PrintStream(printed));
        try {
            r.verdifyIncludeOriginal(s.signMessageIncludeOriginal(MSG));
        } finally {
            System.setOut(out);
        }
        assertEquals("true", printed.toString().trim());

        // A changed original must fail, and the exception must still carry the signer certificate.
        SignatureVerifyException e = assertThrows(SignatureVerifyException.class,
                () -> FileSignVerify.verifySignature("changed".getBytes(), b64));
        assertEquals(cert.getSubjectX500Principal(), e.getSigner().getSubjectX500Principal());
        // For encapsulated data, a supplied original that differs from the embedded one must also
        // fail.
        assertThrows(SignatureVerifyException.class,
                () -> FileSignVerify.verifyAndParsePkcs7("x".getBytes(), s.signMessageIncludeOriginal(MSG)));
        assertThrows(SignatureVerifyException.class,
                () -> FileSignVerify.verifySignature("changed".getBytes(), withSignedAttributes));
    }

    @Test
    public void encryptsForEachRecipientAndDecryptsEveryFileFormat() throws Exception {
        KeyPair kc = TestCerts.keyPair(), ka = TestCerts.keyPair(), kb = TestCerts.keyPair();
        // One self-signed CA issues both recipient certificates, with serials 7 and 8.
        X509Certificate issuer = TestCerts.cert("CN=CA,O=Obrenor,C=CN", kc, null, null, 1);
        X509Certificate ca = TestCerts.cert("CN=Recipient A,O=Obrenor,C=CN", ka, issuer, kc.getPrivate(), 7);
        X509Certificate cb = TestCerts.cert("CN=Recipient B,O=Obrenor,C=CN", kb, issuer, kc.getPrivate(), 8);
        RecipientBcImpl a = new RecipientBcImpl();
        // Recipient A is loaded from PKCS#12 with a String password, and B from JKS with separate
        // store and key passwords.
        a.initCertWithKey(store("PKCS12", ka, ca, PW), "pw");
        RecipientBcImpl b = new RecipientBcImpl();
        b.initCertWithKey(store("JKS", kb, cb, "store".toCharArray()), "store".toCharArray(), "key", PW);
        SenderBcImpl s = new SenderBcImpl();
        s.addRecipientCert(ca);
        s.addRecipientCert(cb);
        // One envelope, wrapped for both certificates, must open with either private key.
        byte[] env = s.encryptMessage(MSG);
        RecipientBcImpl[] rs = { a, b };
        for (int i = 0; i < rs.length; i++) {
            assertArrayEquals(MSG, rs[i].decryptMessage(env));
            assertArrayEquals(MSG, rs[i].decryptMessageEx(env));
        }
        File in = tmp.newFile(), out = tmp.newFile();
        Files.write(in.toPath(), env);
        // decryptFile reads the envelope from one path and writes the plaintext to the other.
        b.decryptFile(in.getPath(), out.getPath());
        assertArrayEquals(MSG, Files.readAllBytes(out.toPath()));

        // Builds a file in the symmetric format by hand: Triple DES in CBC mode with an 8-byte IV,
        // which matches the cipher's block size.
        SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
        byte[] iv = "12345678".getBytes();
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] data = c.doFinal(MSG);
        // The key text is Base64 of "Base64(key)|Base64(iv)", encoded again as a whole.
        String keyAndIv = new String(Base64.encode((new String(Base64.encode(key.getEncoded())) + "|"
                + new String(Base64.encode(iv))).getBytes()));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // File layout: Base64 of an envelope holding that key text, then a '|' separator, then the
        // raw ciphertext.
        file.write(Base64.encode(s.encryptMessage(keyAndIv.getBytes())));
        file.write('|');
        file.write(data);
        Files.write(in.toPath(), file.toByteArray());
        // decryptFileEx recovers the key text with A's private key, while decryptFileWithHeader
        // below is given the key text directly, with the header still in the file.
        a.decryptFileEx(in.getPath(), out.getPath());
        assertArrayEquals(MSG, Files.readAllBytes(out.toPath()));
        b.decryptFileWithHeader(keyAndIv, in.getPath(), out.getPath());
        assertArrayEquals(MSG, Files.readAllBytes(out.toPath()));
        // The file now holds only ciphertext, for the static method that takes the key text and
        // needs no recipient key.
        Files.write(in.toPath(), data);
        RecipientBcImpl.decryptFileWithSymmetricKey(keyAndIv, in.getPath(), out.getPath());
        assertArrayEquals(MSG, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void errorsCarryTheFilesMessages() throws Exception {
        KeyPair ka = TestCerts.keyPair();
        X509Certificate ca = TestCerts.cert("CN=Recipient A,O=Obrenor,C=CN", ka, null, null, 7);
        SenderBcImpl s = new SenderBcImpl();
        // Expected message when no signer key has been loaded; each signing method must throw with
        // exactly this text.
        String noKey = "未指定发送者（签名证书或私钥），请先调用initCertWithKey方法。";
        assertEquals(noKey, assertThrows(CryptoException.class, () -> s.doSign(MSG)).getMessage());
        assertEquals(noKey, assertThrows(CryptoException.class, () -> s.signMessage(MSG)).getMessage());
        assertEquals(noKey, assertThrows(CryptoException.class, () -> s.signMessageIncludeOriginal(MSG)).getMessage());
        assertEquals("未找到任何加密证书！加密前请先调用addRecipientCert方法。",
                assertThrows(CryptoException.class, () -> s.encryptMessage(MSG)).getMessage());

        s.addRecipientCert(ca);
        byte[] env = s.encryptMessage(MSG);
        RecipientBcImpl r = new RecipientBcImpl();
        // An uninitialised recipient must fail with its own message before any decryption attempt.
        assertEquals("未指定接收者（解密证书），请先调用initCertWithKey方法。",
                assertThrows(CryptoException.class, () -> r.decryptMessage(env)).getMessage());
        KeyPair kb = TestCerts.keyPair();
        // A recipient whose certificate is not among the envelope's recipients must get the
        // mismatch message rather than a library error.
        r.initCertWithKey(store("PKCS12", kb, TestCerts.cert("CN=Other,O=Obrenor,C=CN", kb, null, null, 9), PW), PW);
        assertEquals("指定的接收者（解密证书）与发送者（加密证书）不匹配。",
                assertThrows(CryptoException.class, () -> r.decryptMessage(env)).getMessage());
    }

    /**
     * Builds an empty keystore of the given type and stores one key entry under alias "key" with
     * key password PW. It saves the keystore to a temporary file with storePassword and returns
     * the path.
     */
    private String store(String type, KeyPair kp, X509Certificate cert, char[] storePassword) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        // load(null, null) initialises an empty keystore; setKeyEntry needs that first.
        ks.load(null, null);
        ks.setKeyEntry("key", kp.getPrivate(), PW, new Certificate[] { cert });
        File f = tmp.newFile();
        FileOutputStream out = new FileOutputStream(f);
        ks.store(out, storePassword);
        // The stream is closed before the path is returned, so the file is complete when it is
        // read.
        out.close();
        return f.getPath();
    }
}
