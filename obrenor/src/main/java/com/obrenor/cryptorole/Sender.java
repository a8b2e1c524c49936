/*
 * Abstract base for the sending side: it keeps the signer's key and certificate, a growing list of
 * recipient certificates and the chosen sign, encrypt and digest algorithms. It also declares
 * sign, encrypt, timestamp and key-loading operations. Only initCertWithKey(PrivateKey,
 * X509Certificate), the two setters, addRecipientCert and getSignerCert have working bodies, and
 * the rest throw NotSupportException unless overridden. getSignerCert and encryptMessage check
 * that the signer or the recipients were set first.
 */
package com.obrenor.cryptorole;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;

/**
 * SENDER ROLE CLASS that will encrypt, sign and send messages.<br>
 *
 */
public abstract class Sender {
    protected PrivateKey            keyOfSigner;
    protected X509Certificate       certOfSigner;

    /**
     * Raw Vector that only grows: addRecipientCert appends without checking for null or
     * duplicates, and nothing here removes entries.
     */
    protected Vector recipientCerts = new Vector();

    protected String signAlgorithm = "SHA1withRSA";
    /**
     * The default content cipher is BouncyCastle's triple-DES CBC OID constant, and
     * setEncryptAlgorithm replaces it.
     */
    protected String encryptAlgorithm = CMSEnvelopedGenerator.DES_EDE3_CBC;
    /**
     * SHA-1 digest OID from CMSSignedGenerator; no setter exists here, so only subclasses can
     * change it.
     */
    protected String digestOID = CMSSignedGenerator.DIGEST_SHA1;

    /**
     * Uses getClass(), so the message names the runtime subclass.
     */
    protected String notSupportMessage = "您调用了不支持的方法，"
            + this.getClass().getName() + "中尚未重载。";

    /**
     * getSignerCert throws this when the signer key or certificate is missing; it tells the caller
     * to call initCertWithKey first.
     */
    protected String notInitializeKeyMessage = "未指定发送者（签名证书或私钥），请先调用initCertWithKey方法。";

    /**
     * Tells the caller to call addRecipientCert first; encryptMessage throws its own literal text
     * instead.
     */
    protected String notAddEncryptCertMessage = "未指定接收者（加密证书），请先调用addRecipientCert方法。";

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
    public void initCertWithKey(String pemCertFileName,
            String pemKeyFileName, char[] keyPassword)
            throws NotSupportException, CryptoException {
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
     * @param priKey
     * @param cert
     */
    public void initCertWithKey(PrivateKey priKey, X509Certificate cert)
    {
    	// The only concrete initializer stores both references as given, with no null check, so a
    	// null key or certificate makes later getSignerCert calls fail.
    	this.keyOfSigner = priKey;
    	this.certOfSigner = cert;
    }

    /**
     * @param signingServerIp
     * @param signingServerPort
     * @param serialNumber
     * @throws NotSupportException
     * @throws CryptoException
     * @throws SigningServerException
     */
    public void initCertWithKey(String signingServerIp, int signingServerPort,
            String serialNumber) throws NotSupportException, CryptoException, SigningServerException {
        // Takes a server address, a port and a serial number, and the base body throws before
        // using any of them.
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param algorithmName
     */
    public void setSignAlgorithm(String algorithmName) {
        // Stored without validation.
        signAlgorithm = algorithmName;
    }

    /**
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public X509Certificate getSignerCert() throws NotSupportException,
            CryptoException {
        // The key and the certificate must both be set, even though only the certificate is
        // returned, so a certificate alone is not enough.
        if (keyOfSigner == null || certOfSigner == null) {
            throw new CryptoException(notInitializeKeyMessage);
        }
        return certOfSigner;
    }

    /**
     * @param originalMessage
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] doSign(byte[] originalMessage) throws NotSupportException,
            CryptoException {
        // None of the base sign bodies checks keyOfSigner before throwing NotSupportException.
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param originalMessage
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] signMessage(byte[] originalMessage)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param originalMessage
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] signMessageIncludeOriginal(byte[] originalMessage)
            throws NotSupportException, CryptoException {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param cert
     */
    public void addRecipientCert(X509Certificate cert) {
        recipientCerts.add(cert);
    }

    /**
     * @param algorithmName
     */
    public void setEncryptAlgorithm(String algorithmName) {
        encryptAlgorithm = algorithmName;
    }

    /**
     * @param originalMessage
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] encryptMessage(byte[] originalMessage)
            throws NotSupportException, CryptoException {
        // An empty recipient list is rejected with CryptoException first; with one or more
        // recipients the base body still throws NotSupportException, so encryption comes only from
        // an override.
        if (recipientCerts.size() == 0) {
            throw new CryptoException("未找到任何加密证书！加密前请先调用addRecipientCert方法。");
        }
        throw new NotSupportException(notSupportMessage);

    }

    /**
     * @param originalMessage
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] encryptMessageEx(byte[] originalMessage)
    throws NotSupportException, CryptoException
    {
        throw new NotSupportException(notSupportMessage);
    }

    /**
     * @param originalMessage
     * @param url
     * @return
     * @throws NotSupportException
     * @throws CryptoException
     */
    public byte[] getTimeStamp(byte[] originalMessage, String url)
            throws NotSupportException, CryptoException {
        // Takes the message and a URL string, but throws before any network use.
        throw new NotSupportException(notSupportMessage);
    }
}
