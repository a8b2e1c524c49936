/*
 * Parses and formats dates in the yyyy-MM-dd HH:mm:ss form, using the default time zone.
 */
package com.obrenor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期相关的工具方法，长格式为 yyyy-MM-dd HH:mm:ss。
 */
public class DateUtils {

    private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 把长格式的字符串转换成日期。
     * @param date 日期字符串
     * @return 日期，字符串为null或不能解析时返回null
     */
    public static Date parseDateLongFormat(String date) {
        if (date == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat per call avoids sharing that non-thread-safe class across
            // threads. Parsing reads from the start of the string and ignores any trailing text.
            return new SimpleDateFormat(LONG_FORMAT).parse(date);
        } catch (ParseException e) {
            // Unparsable input yields null rather than an exception, the same as null input.
            return null;
        }
    }

    /**
     * 把日期转换成长格式的字符串。
     * @param date 日期
     * @return 日期字符串
     */
    public static String formatDateLongFormat(Date date) {
        return new SimpleDateFormat(LONG_FORMAT).format(date);
    }
}
