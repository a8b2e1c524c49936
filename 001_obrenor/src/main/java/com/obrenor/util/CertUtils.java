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
}
