/*
 * Computes the MD5 digest of a string's UTF-8 bytes with BouncyCastle's MD5Digest and returns it
 * as hex.
 */
package com.obrenor.util;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * 摘要相关的工具方法。
 */
public class CipherUtils {

    /**
     * 计算字符串（UTF-8编码）的MD5摘要。
     * @param text 字符串
     * @return 十六进制的摘要
     */
    public static String md5(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // MD5 output is always 16 bytes, so the buffer fits exactly and the hex result has 32
        // lowercase characters.
        byte[] digest = new byte[16];
        MD5Digest md5 = new MD5Digest();
        md5.update(data, 0, data.length);
        md5.doFinal(digest, 0);
        return new String(Hex.encode(digest));
    }
}
