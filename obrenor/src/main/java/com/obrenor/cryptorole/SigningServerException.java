/*
 * Checked exception, carrying only a message, for failures while talking to a signing server.
 */
package com.obrenor.cryptorole;

/**
 * 与签名服务器通信时发生的异常。
 */
public class SigningServerException extends Exception {

    public SigningServerException(String message) {
        super(message);
    }
}
