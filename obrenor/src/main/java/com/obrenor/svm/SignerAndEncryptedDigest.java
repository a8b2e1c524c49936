/*
 * Bean pairing a signer certificate with a signature value; both fields are null until set, and
 * the byte array is stored and returned by reference.
 */
package com.obrenor.svm;

import java.security.cert.X509Certificate;

/**
 * 签名者证书和签名值（加密后的摘要）。
 */
public class SignerAndEncryptedDigest {

    private X509Certificate signer;

    private byte[] encryptedDigest;

    public X509Certificate getSigner() {
        return signer;
    }

    public void setSigner(X509Certificate signer) {
        this.signer = signer;
    }

    public byte[] getEncryptedDigest() {
        return encryptedDigest;
    }

    public void setEncryptedDigest(byte[] encryptedDigest) {
        this.encryptedDigest = encryptedDigest;
    }
}
