/*
 * Checked exception that wraps the message or cause of any signing, verification or encryption
 * failure.
 */
package com.obrenor.cryptorole;

/**
 * 加解密、签名验证过程中发生的异常。
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
