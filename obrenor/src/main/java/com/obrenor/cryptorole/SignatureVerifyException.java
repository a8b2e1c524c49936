/*
 * Checked exception for a signature that does not match its original; the constructor does not set
 * the signer certificate, which stays null until setSigner is called.
 */
package com.obrenor.cryptorole;

import java.security.cert.X509Certificate;

/**
 * 签名验证失败，原文可能被篡改。带有签名者证书。
 */
public class SignatureVerifyException extends Exception {

    private X509Certificate signer;

    public SignatureVerifyException(String message) {
        super(message);
    }

    public X509Certificate getSigner() {
        return signer;
    }

    public void setSigner(X509Certificate signer) {
        this.signer = signer;
    }
}
