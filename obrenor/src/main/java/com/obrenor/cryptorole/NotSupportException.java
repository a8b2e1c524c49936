/*
 * Checked exception, built from a message only, for an operation an implementation does not
 * support.
 */
package com.obrenor.cryptorole;

/**
 * 调用了实现类中尚未重载（不支持）的方法。
 */
public class NotSupportException extends Exception {

    public NotSupportException(String message) {
        super(message);
    }
}
