/*
 * Regex helpers that compile the pattern again on every call.
 */
package com.obrenor.util;

import java.util.regex.Pattern;

/**
 * 正则表达式工具方法。
 */
public class RegexUtils {

    /**
     * @return 文本中是否有匹配的部分
     */
    public static boolean matches(String text, String regex) {
        // With find, a match anywhere counts, not only one spanning the whole text: ("abc123",
        // "\\d+") is true.
        return Pattern.compile(regex).matcher(text).find();
    }

    /**
     * @return 去掉第一个匹配部分后的文本
     */
    public static String exceptMatches(String text, String regex) {
        // Only the first match is removed: ("a1b2", "\\d") gives "ab2".
        return Pattern.compile(regex).matcher(text).replaceFirst("");
    }
}
