/*
 * Sender implementation on the BouncyCastle CMS API. initCertWithKey loads the signer's private
 * key and certificate from a JKS or PKCS#12 file into fields inherited from Sender. doSign then
 * yields a raw signature, and signMessage and signMessageIncludeOriginal yield PKCS#7 SignedData
 * without or with the original. encryptMessage yields EnvelopedData for every certificate added
 * with addRecipientCert. Signing needs initCertWithKey first and encryption needs at least one
 * recipient certificate, or CryptoException is thrown; checked library exceptions are all wrapped
 * in CryptoException with the original as cause.
 */
package com.obrenor.cryptorole.bc;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.NotSupportException;
import com.obrenor.cryptorole.Sender;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 发送者实现类，也就是签名者、加密者实现类。是CMS BouncyCastle API版本。
 */
public class SenderBcImpl extends Sender {

    /**
     * Provider name used for the certificate store and for CMS generation; the static block makes
     * sure it is registered before any instance works.
     */
    private static String PROVIDER = "BC";

    static {
        // 加载BouncyCastle provider
        if (Security.getProvider(PROVIDER) == null) {
            // Checking by name first means class loading adds the provider only when it is not yet
            // installed.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Override
    public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword, String keyAlias, char[] keyPassword)
            throws NotSupportException, CryptoException {
        // Here the store and the key have separate passwords, and the entry is picked by alias.
        loadKeyStore("JKS", keyStoreFileName, keyStorePassword, keyAlias, keyPassword);
    }

    @Override
    public void initCertWithKey(String pfxFileName, char[] keyPassword) throws NotSupportException, CryptoException {
        // A PFX file has one password for the store and the key; a null alias makes loadKeyStore
        // take key entries instead of matching a name.
        loadKeyStore("PKCS12", pfxFileName, keyPassword, null, keyPassword);
    }

    /**
     * 从密钥库文件中读出签名私钥和证书；keyAlias为null时取其中的私钥条目（pfx文件）。
     */
    private void loadKeyStore(String type, String fileName, char[] storePassword, String keyAlias, char[] keyPassword)
            throws CryptoException {
        try {
            FileInputStream fis = new FileInputStream(fileName);
            KeyStore keyStore = KeyStore.getInstance(type);
            try {
                // The stream is closed even when load fails, for example on a wrong store
                // password.
                keyStore.load(fis, storePassword);
            } finally {
                fis.close();
            }

            // Every alias is examined and each match overwrites the fields, so with several
            // matches the last one enumerated wins. With no match the fields keep their previous
            // values, which are null on a new instance, and later signing fails with the
            // not-initialised message.
            Enumeration enums = keyStore.aliases();
            while (enums.hasMoreElements()) {
                String alias = (String) enums.nextElement();
                // A null alias selects only entries that hold a private key, skipping
                // trusted-certificate entries. A given alias is compared ignoring case, so "KEY"
                // finds an entry stored as "key".
                if (keyAlias == null ? keyStore.isKeyEntry(alias) : alias.equalsIgnoreCase(keyAlias)) {
                    // getKey uses keyPassword, which for PKCS#12 is the same array as the store
                    // password.
                    this.keyOfSigner = (PrivateKey) keyStore.getKey(alias, keyPassword);
                    this.certOfSigner = (X509Certificate) keyStore.getCertificate(alias);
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
        } catch (IOException e) {
            throw new CryptoException(e);
        } catch (java.security.UnrecoverableKeyException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public byte[] doSign(byte[] originalMessage) throws CryptoException {
        // Both the key and the certificate must be loaded, even though a raw signature uses only
        // the key.
        if (keyOfSigner == null || certOfSigner == null) {
            throw new CryptoException(notInitializeKeyMessage);
        }
        try {
            // The algorithm comes from the inherited signAlgorithm and is looked up among all
            // installed providers rather than forced to "BC". The result is the bare signature
            // value, without any PKCS#7 wrapper.
            Signature signature = Signature.getInstance(signAlgorithm);
            signature.initSign(keyOfSigner);
            signature.update(originalMessage);
            return signature.sign();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (java.security.InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (java.security.SignatureException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public byte[] signMessage(byte[] originalMessage) throws CryptoException {
        // Detached form: the receiver must supply the original to verify.
        return sign(originalMessage, false);
    }

    @Override
    public byte[] signMessageIncludeOriginal(byte[] originalMessage) throws CryptoException {
        return sign(originalMessage, true);
    }

    /**
     * 生成PKCS#7签名数据，带签名者证书，不带签名属性（FileSignVerify直接对原文验证签名）。
     * @param encapsulate 是否包含原文
     */
    private byte[] sign(byte[] originalMessage, boolean encapsulate) throws CryptoException {
        if (keyOfSigner == null || certOfSigner == null) {
            throw new CryptoException(notInitializeKeyMessage);
        }
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // Two null attribute generators mean no signed or unsigned attributes, so the
            // signature value covers the content digest directly; digestOID is inherited.
            generator.addSigner(keyOfSigner, certOfSigner, digestOID, (CMSAttributeTableGenerator) null,
                    (CMSAttributeTableGenerator) null);
            // A collection store holding just the signer certificate embeds it in the output, so a
            // verifier can find the signer without other input.
            CertStore certs = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(Collections.singletonList(certOfSigner)), PROVIDER);
            generator.addCertificatesAndCRLs(certs);
            // encapsulate decides whether the original is stored inside the SignedData.
            return generator.generate(new CMSProcessableByteArray(originalMessage), encapsulate, PROVIDER)
                    .getEncoded();
        } catch (java.security.InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchProviderException e) {
            throw new CryptoException(e);
        } catch (java.security.cert.CertStoreException e) {
            throw new CryptoException(e);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public byte[] encryptMessage(byte[] originalMessage) throws CryptoException {
        // Checked before any CMS work, so the caller gets a clear message instead of an empty
        // envelope.
        if (recipientCerts.size() == 0) {
            throw new CryptoException("未找到任何加密证书！加密前请先调用addRecipientCert方法。");
        }
        try {
            // The generator draws a fresh content key per call and wraps it once per recipient
            // public key. Repeated calls therefore give different bytes, while any one recipient
            // can decrypt.
            CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
            // 每个接收者（加密证书）都能解密
            for (int i = 0; i < recipientCerts.size(); i++) {
                generator.addKeyTransRecipient((X509Certificate) recipientCerts.get(i));
            }
            // encryptAlgorithm, inherited from Sender, selects the symmetric algorithm for the
            // content.
            return generator.generate(new CMSProcessableByteArray(originalMessage), encryptAlgorithm, PROVIDER)
                    .getEncoded();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (java.security.NoSuchProviderException e) {
            throw new CryptoException(e);
        } catch (org.bouncycastle.cms.CMSException e) {
            throw new CryptoException(e);
        } catch (IOException e) {
            throw new CryptoException(e);
        }
    }
}
