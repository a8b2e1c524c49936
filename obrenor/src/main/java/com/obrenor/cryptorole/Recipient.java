/*
 * Abstract base for the receiving side: it holds the decryption key and certificate and declares
 * verify, decrypt and key-loading operations whose bodies all throw NotSupportException. Each
 * operation works only where a subclass overrides it. Both fields are protected and are assigned
 * nowhere in this class, so until a subclass fills them getCertOfRecipent returns null.
 */
package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * RECIPIENT ROLE CLASS that will decrypt, verify and receive messages.
 */
public abstract class Recipient {
    protected PrivateKey            keyOfDecryptor;
    protected X509Certificate       certOfDecryptor;

    /**
     * Default signature algorithm name; doVerify takes its own signAlgorithm argument, which hides
     * this field inside that method.
     */
    protected String signAlgorithm = "SHA1withRSA";

    /**
     * Built for each instance with getClass(), so the text names the concrete subclass rather than
     * Recipient; it says the called method is not overridden there.
     */
    protected String notSupportMessage = "您调用了不支持的方法，"
            + this.getClass().getName() + "中尚未重载。";

    /**
     * Text telling the caller that no recipient decryption certificate is set and that
     * initCertWithKey must be called first.
     */
    protected String notInitializeKeyMessage = "未指定接收者（解密证书），请先调用initCertWithKey方法。";

    public boolean doVerify(byte[] originalMessage, byte[] encryptedDigest,
            X509Certificate signer, String signAlgorithm)
            throws NotSupportException, CryptoException {
        // Every operation in this class fails the same way, so callers must expect
        // NotSupportException from any method a subclass leaves as is.
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param originalMessage
     * @param signedData
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public X509Certificate verifySignature(byte[] originalMessage,
            byte[] signedData) throws NotSupportException, CryptoException, SignatureVerifyException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param signedDataIncludeOriginal
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public X509Certificate verifySignature(byte[] signedDataIncludeOriginal)
            throws NotSupportException, CryptoException, SignatureVerifyException {
        // Single-argument form for signed data that carries the original content, while the
        // two-argument form takes the original message and the signature separately.
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param keyStoreFileName
     * @param keyStorePassword
     * @param keyAlias
     * @param keyPassword
     * @throws NotSupportException
     * @throws CryptoException
     */
    public void initCertWithKey(String keyStoreFileName, char[] keyStorePassword, String keyAlias, char[] keyPassword)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * load pfx file (a PKCS12 key store file contains only one certificate)
     * @param pfxFileName
     * @param keyPassword
     * @throws NotSupportException
     * @throws CryptoException
     */
    public void initCertWithKey(String pfxFileName, char[] keyPassword)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param pemCertFileName
     * @param pemKeyFileName
     * @param keyPassword
     * @throws NotSupportException
     * @throws CryptoException
     */
    public void initCertWithKey(String pemCertFileName, String pemKeyFileName,
            char[] keyPassword) throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param issuerDN
     * @param serialNumber
     * @throws NotSupportException
     * @throws CryptoException
     */
    public void initCertWithKey(String issuerDN, String serialNumber)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param encryptedData
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] decryptMessage(byte[] encryptedData)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param encryptedData
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] decryptMessageEx(byte[] encryptedData)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }
    
    /**
     * @return X509Certificate from init
     */
    public X509Certificate getCertOfRecipent()
    {
    	// Returns null until a subclass has assigned certOfDecryptor.
    	return certOfDecryptor;
    }
}
