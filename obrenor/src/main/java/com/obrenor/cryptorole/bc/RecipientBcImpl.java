/*
 * Decrypts and checks data for the receiving side, using BouncyCastle CMS structures and standard
 * JCE ciphers. One of the initCertWithKey overloads must run first; it fills the inherited
 * keyOfDecryptor and certOfDecryptor fields, and the CMS decrypt methods refuse to work without
 * them. decryptMessage and decryptMessageEx open a CMS enveloped blob, pick the RecipientInfo that
 * belongs to that certificate and unwrap the content with the private key. The file methods stream
 * Triple DES CBC ciphertext whose key and IV arrive as Base64 text of the form
 * "base64Key|base64IV". That text comes from a CMS envelope at the head of the file, from a header
 * passed in by the caller, or from a key passed in by the caller. Signature checks either go to
 * FileSignVerify or use java.security.Signature directly.
 */
package com.obrenor.cryptorole.bc;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Recipient;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.svm.FileSignVerify;
import com.obrenor.svm.SignerAndEncryptedDigest;
import com.obrenor.util.FileUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * 接收者实现类，也就是解密者实现类。是CMS BouncyCastle API版本。
 */
public class RecipientBcImpl extends Recipient {

    /**
     * Provider name handed to the CMS calls below. The static block registers BouncyCastle under
     * this name once per JVM, so lookups such as getContent(key, PROVIDER) can resolve it.
     */
    private static String PROVIDER = "BC";

    static {
        // 加载BouncyCastle provider
        if (Security.getProvider(PROVIDER) == null) {
            // The provider is added only when the name is still unknown, so loading this class
            // again never registers a second instance.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Loads the recipient key from a JKS store, using one password for the store and a separate
     * one for the entry. The stream is closed in finally even if load fails. If the alias is
     * absent, KeyStore returns null for both the key and the certificate, and the decrypt methods
     * later reject the call with notInitializeKeyMessage. Every checked failure is wrapped in
     * CryptoException.
     */
    @Override
    public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword, String keyAlias, char[] keyPassword)
            throws NotSupportException, CryptoException {
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(keyStoreFileName);
            java.security.KeyStore keystore = KeyStore.getInstance("JKS");
            try {
                keystore.load(fis, keyStorePassword);
            } finally {
                fis.close();
            }

            this.keyOfDecryptor = (PrivateKey) keystore.getKey(keyAlias, keyPassword);
            this.certOfDecryptor = (X509Certificate) keystore.getCertificate(keyAlias);
        } catch (java.io.FileNotFoundException e) {
            throw new CryptoException(e);
        } catch (java.security.KeyStoreException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (java.security.cert.CertificateException e) {
            throw new CryptoException(e);
        } catch (java.io.IOException e) {
            throw new CryptoException(e);
        } catch (java.security.UnrecoverableKeyException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Converts the password to a char array and delegates to the PKCS#12 overload. A null password
     * fails with NullPointerException before any file is opened.
     */
    @Override
    public void initCertWithKey(String pfxFileName, String keyPassword) throws NotSupportException, CryptoException {
        this.initCertWithKey(pfxFileName, keyPassword.toCharArray());
    }

    /**
     * Loads a PKCS#12 file in which the same password unlocks both the store and the key entry. No
     * alias is needed, because every alias is scanned.
     */
    @Override
    public void initCertWithKey(String pfxFileName, char[] keyPassword) throws NotSupportException, CryptoException {
        try {
            java.io.FileInputStream fis = new java.io.FileInputStream(pfxFileName);
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
            try {
                keyStore.load(fis, keyPassword);
            } finally {
                fis.close();
            }

            java.util.Enumeration enums = keyStore.aliases();
            while (enums.hasMoreElements()) {
                String keyAlias = (String) enums.nextElement();
                // Each key entry overwrites both fields, so when the file has several key entries,
                // the last one the enumeration returns is kept. When it has none, the fields keep
                // whatever they held before.
                if (keyStore.isKeyEntry(keyAlias)) {
                    this.keyOfDecryptor = (PrivateKey) keyStore.getKey(keyAlias, keyPassword);
                    this.certOfDecryptor = (X509Certificate) keyStore.getCertificate(keyAlias);
                }
            }
        } catch (java.io.FileNotFoundException e) {
            throw new CryptoException(e);
        } catch (java.security.KeyStoreException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (java.security.cert.CertificateException e) {
            throw new CryptoException(e);
        } catch (java.io.IOException e) {
            throw new CryptoException(e);
        } catch (java.security.UnrecoverableKeyException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Checks a raw signature over originalMessage against the public key in the signer
     * certificate. A mismatch returns false, while an unknown algorithm, an unusable key or a
     * malformed signature becomes a CryptoException.
     */
    @Override
    public boolean doVerify(byte[] originalMessage, byte[] encryptedDigest, X509Certificate signer,
            String signAlgorithm) throws CryptoException {
        if (signAlgorithm == null) {
            // A null algorithm falls back to the inherited signAlgorithm field, so callers may
            // pass null to use the default.
            signAlgorithm = this.signAlgorithm;
        }
        try {
            Signature signature = Signature.getInstance(signAlgorithm);
            signature.initVerify(signer);
            signature.update(originalMessage);
            return signature.verify(encryptedDigest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.SignatureException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Verifies PKCS#7 signed data over originalMessage and returns only the signer certificate.
     * The parsed digest from verifyAndParsePkcs7 is discarded.
     */
    @Override
    public X509Certificate verifySignature(byte[] originalMessage, byte[] signedData) throws CryptoException,
            SignatureVerifyException {
        SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(originalMessage, signedData);
        return signerAndEncryptedDigest.getSigner();
    }

    /**
     * String variant that turns the message into bytes with the platform default charset and
     * passes the signed data string to FileSignVerify unchanged. For non-ASCII text, the result
     * depends on that default charset matching the one the signer used.
     */
    public X509Certificate verifySignature(String originalMessage, String signedData) throws CryptoException,
            SignatureVerifyException {
        try {
            return FileSignVerify.verifySignature(originalMessage.getBytes(), signedData);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.SignatureException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypts a DER-encoded CMS EnvelopedData with the loaded key pair. It needs both fields set,
     * otherwise it throws before parsing anything.
     */
    @Override
    public byte[] decryptMessage(byte[] encryptedData) throws CryptoException {
        if (keyOfDecryptor == null || certOfDecryptor == null) {
            throw new CryptoException(notInitializeKeyMessage);
        }
        try {
            CMSEnvelopedData enveloped = new CMSEnvelopedData(encryptedData);
            // The lookup key is the certificate's serial number plus its DER-encoded issuer, which
            // is how a CMS RecipientInfo identifies an issuer-and-serial recipient.
            RecipientId recId = new RecipientId();
            recId.setSerialNumber(certOfDecryptor.getSerialNumber());
            recId.setIssuer(certOfDecryptor.getIssuerX500Principal().getEncoded());
            RecipientInformationStore recipients = enveloped.getRecipientInfos();
            RecipientInformation recipient = recipients.get(recId);
            // A null result means the envelope holds no RecipientInfo for this certificate, for
            // example when the data was encrypted only for other certificates.
            if (recipient == null)
                throw new CryptoException("指定的接收者（解密证书）与发送者（加密证书）不匹配。");
            // BouncyCastle unwraps the content-encryption key with the private key, then decrypts
            // the content through the BC provider.
            return recipient.getContent(keyOfDecryptor, PROVIDER);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchProviderException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Same result as decryptMessage, but it first finds the matching RecipientInfo by comparing
     * the issuer as text and the serial number, and only then fills the lookup id from that match.
     */
    @Override
    public byte[] decryptMessageEx(byte[] encryptedData) throws CryptoException {
        if (keyOfDecryptor == null || certOfDecryptor == null) {
            throw new CryptoException(notInitializeKeyMessage);
        }
        try {
            CMSEnvelopedData enveloped = new CMSEnvelopedData(encryptedData);
            RecipientId recId = new RecipientId();
            RecipientInformationStore recipients = enveloped.getRecipientInfos();

            // The cast requires getRecipients to return a List. Entries are checked in order, and
            // the loop stops at the first match.
            List list = (List) recipients.getRecipients();
            RecipientInformation rif = null;
            for (int i = 0; i < list.size(); i++) {
                rif = (RecipientInformation) list.get(i);
                // 接收者序列号
                BigInteger serialNumber = rif.getRID().getSerialNumber();
                // 接收者证书颁发者DN
                String issuer = rif.getRID().getIssuer().toString();
                // 与解密证书的颁发者、序列号对比
                String issuer2 = certOfDecryptor.getIssuerDN().toString();
                // Issuer equality compares two DN renderings, BouncyCastle's toString of the RID
                // issuer and the JDK's getIssuerDN().toString(). A match needs both to print the
                // name the same way, and the serial must also be equal as a BigInteger.
                if (issuer.equals(issuer2) && serialNumber.equals(certOfDecryptor.getSerialNumber())) {
                    recId.setSerialNumber(serialNumber);
                    recId.setIssuer(certOfDecryptor.getIssuerX500Principal().getEncoded());
                    break;
                }
            }

            // Looks up with whatever recId the loop left behind. A null result raises the same
            // mismatch error as decryptMessage.
            RecipientInformation recipient = recipients.get(recId);
            if (recipient == null)
                throw new CryptoException("指定的接收者（解密证书）与发送者（加密证书）不匹配。");
            return recipient.getContent(keyOfDecryptor, PROVIDER);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchProviderException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Reads the whole encrypted file into memory, decrypts it as a CMS envelope and writes the
     * plaintext. Read and write IOExceptions pass through unwrapped, unlike in the streaming
     * variants.
     */
    public void decryptFile(String encryptedFileName, String destinationFileName) throws CryptoException, IOException {
        byte[] encryptedMessage = FileUtils.readBytesFromFile(encryptedFileName);
        byte[] originalMessage = decryptMessage(encryptedMessage);
        FileUtils.saveBytesToFile(originalMessage, destinationFileName);
    }

    /**
     * Expects a file laid out as Base64 CMS envelope, then '|', then raw DESede/CBC ciphertext up
     * to EOF. The envelope is opened with the loaded private key to recover the symmetric key and
     * IV, and then the rest of the stream is decrypted in chunks.
     */
    public void decryptFileEx(String encryptedFileName, String destinationFileName) throws CryptoException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(encryptedFileName);
            out = new FileOutputStream(destinationFileName);
            // First, read the BASE64 encoded envelope holding the key and IV, up to the '|' separator.
            int i = 0;
            // The header is read one byte at a time, so the stream stops exactly after the '|' and
            // the cipher loop below starts on the first ciphertext byte.
            byte[] c = new byte[1];
            byte[] p7B64KeyAndIV = new byte[10240];
            while (in.read(c, 0, 1) != -1) {
                String s = new String(c);
                // Each single byte becomes a one-character string, so this test is true only for
                // the '|' byte.
                if (s.compareToIgnoreCase("|") == 0) {
                    if (i < p7B64KeyAndIV.length) {
                        p7B64KeyAndIV[i] = 0;
                    }
                    break;
                }
                // A header of 10240 bytes with no separator yet is rejected instead of overflowing
                // the buffer.
                if (i >= p7B64KeyAndIV.length) {
                    throw new CryptoException("Read Encrypted File Header failed.");
                }
                p7B64KeyAndIV[i++] = c[0];
            }
            // Convert the BASE64 encoded envelope to bytes.
            byte[] p7 = Base64.decode(new String(p7B64KeyAndIV, 0, i));

            // The envelope's plaintext is itself Base64 text. Once decoded, it reads
            // "base64Key|base64IV".
            byte[] bB64KeyAndIV = decryptMessage(p7);

            byte[] szB64KeyAndIV = Base64.decode(new String(bB64KeyAndIV));
            byte[] szB64Key = null;
            byte[] szB64IV = null;

            String temp = new String(szB64KeyAndIV);
            // Splits at the first '|'. For example, "QUJD|REVG" gives the key text "QUJD" and the
            // IV text "REVG". If there is no '|', indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException, which none of the catch clauses wrap.
            int index = temp.indexOf("|");
            String temp2 = temp.substring(0, index);
            String temp3 = temp.substring(index + 1);
            szB64Key = temp2.getBytes();
            szB64IV = temp3.getBytes();

            byte[] bkey = Base64.decode(new String(szB64Key));
            byte[] biv = Base64.decode(new String(szB64IV));

            // DESedeKeySpec reads the first 24 bytes of bkey and throws InvalidKeyException if
            // fewer are present.
            DESedeKeySpec dks = new DESedeKeySpec(bkey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = keyFactory.generateSecret(dks);
            // Only the first 8 bytes of biv form the IV, which matches the DES block size. A
            // shorter array makes the constructor throw IllegalArgumentException.
            IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);
            Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c1.init(Cipher.DECRYPT_MODE, key, iv, null);
            // The ciphertext is streamed in 10240-byte chunks. With CBC and padding, update can
            // hold back the last block, which doFinal later releases.
            byte[] buff = new byte[80 * 128];
            int size = 0;

            byte[] buff2 = null;
            while ((size = in.read(buff)) != -1) {
                buff2 = c1.update(buff, 0, size);
                out.write(buff2);
            }
            // doFinal removes the PKCS5 padding. A wrong key or IV usually shows up here as
            // BadPaddingException.
            buff2 = c1.doFinal();
            out.write(buff2);
        } catch (java.io.FileNotFoundException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        } catch (IllegalStateException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.BadPaddingException e) {
            throw new CryptoException(e);
        } finally {
            // Both streams are closed even when decryption fails. An exception thrown while
            // closing replaces any exception already in flight.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new CryptoException(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new CryptoException(e);
                }
            }
        }
    }

    /**
     * Decrypts the same file layout as decryptFileEx, but the caller supplies the Base64 "key|IV"
     * header text directly, so no private key is used. The envelope stored in the file is simply
     * skipped.
     */
    public void decryptFileWithHeader(String header, String encryptedFileName, String destinationFileName)
            throws CryptoException {
        InputStream in = null;
        OutputStream out = null;
        try {
            boolean readOK = false;
            in = new FileInputStream(encryptedFileName);
            out = new FileOutputStream(destinationFileName);
            // First, skip the file header up to the '|' separator.
            byte[] c = new byte[1];
            // Reading stops just past the first '|', which leaves the stream positioned at the
            // ciphertext.
            while (in.read(c, 0, 1) != -1) {
                String s = new String(c);
                if (s.compareToIgnoreCase("|") == 0) {
                    readOK = true;
                    break;
                }
            }
            // A file without any '|' has no ciphertext boundary, so it is rejected before the
            // output gets any data.
            if (readOK == false) {
                throw new CryptoException("Read Encrypted File Header failed.");
            }

            // header must be the already decrypted Base64 "base64Key|base64IV" text, the same form
            // decryptFileEx gets back from the envelope.
            byte[] bB64KeyAndIV = header.getBytes();

            byte[] szB64KeyAndIV = Base64.decode(new String(bB64KeyAndIV));
            byte[] szB64Key = null;
            byte[] szB64IV = null;

            String temp = new String(szB64KeyAndIV);
            int index = temp.indexOf("|");
            String temp2 = temp.substring(0, index);
            String temp3 = temp.substring(index + 1);
            szB64Key = temp2.getBytes();
            szB64IV = temp3.getBytes();

            byte[] bkey = Base64.decode(new String(szB64Key));
            byte[] biv = Base64.decode(new String(szB64IV));

            DESedeKeySpec dks = new DESedeKeySpec(bkey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = keyFactory.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);
            Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c1.init(Cipher.DECRYPT_MODE, key, iv, null);
            // Same chunked CBC decryption as decryptFileEx. Output is written as each chunk is
            // processed, and the padding is checked only at doFinal.
            byte[] buff = new byte[80 * 128];
            int size = 0;

            byte[] buff2 = null;
            while ((size = in.read(buff)) != -1) {
                buff2 = c1.update(buff, 0, size);
                out.write(buff2);
            }
            buff2 = c1.doFinal();
            out.write(buff2);
        } catch (java.io.FileNotFoundException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        } catch (IllegalStateException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.BadPaddingException e) {
            throw new CryptoException(e);
        } finally {
            // Closes both files on every path. A close failure is wrapped and replaces any earlier
            // exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new CryptoException(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new CryptoException(e);
                }
            }
        }
    }

    /**
     * Delegates PKCS#7 verification and parsing to FileSignVerify. Key and signature exceptions
     * are wrapped in CryptoException, while SignatureVerifyException passes through.
     */
    public SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] oriData, byte[] pkcs7) throws SignatureVerifyException,
            CryptoException {
        try {
            return FileSignVerify.verifyAndParsePkcs7(oriData, pkcs7);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.SignatureException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Static variant that needs no key pair: the whole file is ciphertext with no header, and
     * symmetricKey carries the Base64 "base64Key|base64IV" text.
     */
    public static void decryptFileWithSymmetricKey(String symmetricKey, String encryptedFileName,
            String destinationFileName) throws CryptoException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(encryptedFileName);
            out = new FileOutputStream(destinationFileName);

            byte[] bB64KeyAndIV = symmetricKey.getBytes();

            // Decoding takes two steps: the outer Base64 yields "keyB64|ivB64", and each half is
            // then Base64-decoded into raw key and IV bytes.
            byte[] szB64KeyAndIV = Base64.decode(new String(bB64KeyAndIV));
            byte[] szB64Key = null;
            byte[] szB64IV = null;

            String temp = new String(szB64KeyAndIV);
            int index = temp.indexOf("|");
            String temp2 = temp.substring(0, index);
            String temp3 = temp.substring(index + 1);
            szB64Key = temp2.getBytes();
            szB64IV = temp3.getBytes();

            byte[] bkey = Base64.decode(new String(szB64Key));
            byte[] biv = Base64.decode(new String(szB64IV));

            DESedeKeySpec dks = new DESedeKeySpec(bkey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = keyFactory.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(biv, 0, 8);
            Cipher c1 = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c1.init(Cipher.DECRYPT_MODE, key, iv, null);
            // Streams the whole file through the cipher in 10240-byte chunks, with no header to
            // skip first.
            byte[] buff = new byte[80 * 128];
            int size = 0;

            byte[] buff2 = null;
            while ((size = in.read(buff)) != -1) {
                buff2 = c1.update(buff, 0, size);
                out.write(buff2);
            }
            buff2 = c1.doFinal();
            out.write(buff2);
        } catch (java.io.FileNotFoundException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.spec.InvalidKeySpecException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        } catch (IllegalStateException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (javax.crypto.BadPaddingException e) {
            throw new CryptoException(e);
        } finally {
            // Closes input and output on every path. A close failure is wrapped in
            // CryptoException.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new CryptoException(e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new CryptoException(e);
                }
            }
        }
    }

    /**
     * Parses a CMS SignedData that includes its certificates and verifies each signer with the
     * certificate found by its signer id. It prints each result to standard output and always
     * returns null.
     */
    public X509Certificate verdifyIncludeOriginal(byte[] signdata) throws Exception {

        CMSSignedData sign = new CMSSignedData(signdata);

        //获得证书容器
        CertStore certs = sign.getCertificatesAndCRLs("Collection", PROVIDER);

        //获得签名者列表、验证签名并输出签名者信息  
        SignerInformationStore signers = sign.getSignerInfos();
        Collection c = signers.getSigners();
        Iterator it = c.iterator();
        //如果有多个签名者  
        while (it.hasNext()) {
            SignerInformation signer = (SignerInformation) it.next();
            Collection certCollection = certs.getCertificates(signer.getSID());
            Iterator certIt = certCollection.iterator();
            // Takes the first certificate that matches the signer id. If the collection is empty,
            // next() throws NoSuchElementException.
            X509Certificate cert = (X509Certificate) certIt.next();
            // Verifies the signer's signature over the embedded content with the certificate's
            // public key through the BC provider.
            boolean flag = signer.verify(cert.getPublicKey(), PROVIDER);
            System.out.println(flag);
        }

        return null;
    }

    /**
     * Sample run: loads a PKCS#12 key, decrypts a Base64 CMS envelope and prints the plaintext
     * with the default charset.
     */
    public static void main(String[] args) throws CryptoException, UnsupportedEncodingException {
        RecipientBcImpl rc = new RecipientBcImpl();

        try {
            // The key must be loaded before decryptMessage, which otherwise throws with
            // notInitializeKeyMessage.
            rc.initCertWithKey("F:/zw/cert/1.pfx", "<pfx-password>");
            byte[] encry = Base64
                .decode("MIIEgQYJKoZIhvcNAQcDoIIEcjCCBG4CAQAxggQ6MIIBCgIBADBzMFsxGTAXBgNVBAoeEFkpWgGL2k/h/whtS4vV/wkxGzAZBgNVBAseElkpWgGL2k/h/whtS4vV/wmQ6DEhMB8GA1UEAx4YWSlaAYvaT+H/CG1Li9X/CXUoYjcAQwBBAhRK3zF8y0GrF6dkUbwwOIdO3tYAADANBgkqhkiG9w0BAQEFAASBgGFnGLUSjKQnTazGiGaCIW1MDB2H22ScanuynooUn8M5n3asYOatwkeIpcxDmyXsm+OTo1zCX/tyG8XsGaUh3sKLdwOisGIkhCfSuQpKfpvYliUbSJoYD1PSuwF5Ni2vSY85k50z8D4JUCC9MzWkEzQx6Kw5kb6slMpXOepKqQsKMIIBCgIBADBzMFsxGTAXBgNVBAoeEFkpWgGL2k/h/whtS4vV/wkxGzAZBgNVBAseElkpWgGL2k/h/whtS4vV/wmQ6DEhMB8GA1UEAx4YWSlaAYvaT+H/CG1Li9X/CXUoYjcAQwBBAhRTmoqFvJHIdcOmHStTg/1OBiAMADANBgkqhkiG9w0BAQEFAASBgI4QNNQdJMF9fkB5ujfMjqy/1oqeAGvB8W3bxoG9VOMtWHVmDAipjIWaYmZwUIL0wDWpg1K2tsy6RgUv9c231EMjxuXsGewMJAuD6MXC6CUAKU0QzZJhPn1EGJZ0qtb+BlugZ32DPmHCHZgqU8Ohu4P+DvGR9TpVkNOWJVyWBYtZMIIBCwIBADB0MFsxGTAXBgNVBAoeEFkpWgGL2k/h/whtS4vV/wkxGzAZBgNVBAseElkpWgGL2k/h/whtS4vV/wmQ6DEhMB8GA1UEAx4YWSlaAYvaT+H/CG1Li9X/CXUoYjcAQwBBAhUAm88Tdv72edsgdv5zBn+JTnI3CQAwDQYJKoZIhvcNAQEBBQAEgYAbD4yABbqmpP/Zc4Wg5m/QIr8WUmPcfgKiWG22lCx/6yCt/91K5OfugRNy/IAy7iaG1A1qoxyERVRlr6dTLnLXCu5SoTTAg1r7XYbbkuTS5hAFxTOaAnKNafi/RwSEvr4KZUgF5jxCe7YoGeyzmb/SReLjGTMXnfmveS4w+0jahDCCAQsCAQAwdDBbMRkwFwYDVQQKHhBZKVoBi9pP4f8IbUuL1f8JMRswGQYDVQQLHhJZKVoBi9pP4f8IbUuL1f8JkOgxITAfBgNVBAMeGFkpWgGL2k/h/whtS4vV/wl1KGI3AEMAQQIVALA1Q6voyFW2s513S2jFqE7stQYAMA0GCSqGSIb3DQEBAQUABIGAeiGXbIIVnBeizCxP3B3Ol0sUF6FMJ5t101wttwsL/rsGSLrShPpHCDfXvxZrx4OrtuIUjx2yQ64G8QKobuHiHDKnyUterx2HRK0IMCUvXICGe3fyqK7Y99Lr/+cgavGN7dIiZpJbNiOIa5Kcp8VIt7gZtHCnq5nv++Y+q3xYA6QwKwYJKoZIhvcNAQcBMBQGCCqGSIb3DQMHBAh0jGXvkFxY/4AIlV549EpnQXc=");
            // Decryption succeeds only if one of the envelope's RecipientInfos names the loaded
            // certificate's issuer and serial.
            byte[] b = rc.decryptMessage(encry);
            System.out.println(new String(b));

        } catch (NotSupportException e) {
            e.printStackTrace();
        }

    }

}
