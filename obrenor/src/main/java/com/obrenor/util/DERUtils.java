/*
 * Converts a hexadecimal string into bytes through BouncyCastle's Hex decoder, two characters per
 * byte.
 */
package com.obrenor.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * DER编码数据相关的工具方法。
 */
public class DERUtils {

    /**
     * 十六进制字符串转换为字节数组。
     * @param hexString 十六进制字符串
     * @return 字节数组
     */
    public static byte[] HexStringToBytes(String hexString) {
        return Hex.decode(hexString);
    }
}
