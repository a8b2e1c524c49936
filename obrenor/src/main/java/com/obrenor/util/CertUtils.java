/*
 * Helpers for DN strings and for normalising certificate serial numbers.
 */
package com.obrenor.util;

import javax.security.auth.x500.X500Principal;

/**
 * 证书相关的工具方法。
 */
public class CertUtils {

    /**
     * 把DN转换成常规形式（RFC 2253）的字符串，如 CN=test,O=obrenor,C=CN。
     * @param principal DN
     * @return DN字符串
     */
    public static String getX509NameString(X500Principal principal) {
        return principal.getName();
    }

    /**
     * 把证书序列号转换成RA保存的形式：十六进制大写，去掉空白和前导0。
     * @param serialNumber 证书序列号
     * @return RA形式的序列号，null仍为null
     */
    public static String getICAValidSerialNumber(String serialNumber) {
        if (serialNumber == null) {
            return null;
        }
        // Whitespace is removed and letters are upper-cased, then leading zeros are dropped while
        // the lookahead keeps at least one character: " 00 0a 1b " becomes "A1B" and "000" becomes
        // "0".
        return serialNumber.replaceAll("\\s", "").toUpperCase().replaceFirst("^0+(?=.)", "");
    }
}
