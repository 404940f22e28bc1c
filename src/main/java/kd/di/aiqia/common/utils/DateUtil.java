/*
 * Formats and parses dates with the two shared patterns and shifts dates by whole hours, building
 * a new SimpleDateFormat on each call.
 */
package kd.di.aiqia.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;

/** Date formatting and arithmetic. */
public class DateUtil {
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String convert(Date date) {
        return convert(date, DATE_TIME_PATTERN);
    }

    public static String convert(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date convert(String text) {
        try {
            // The pattern is chosen by length: trimmed text longer than the 10 characters of
            // yyyy-MM-dd is read as date-time, anything else as a bare date. A parse failure
            // becomes a KDBizException, and null text throws NullPointerException at trim.
            return new SimpleDateFormat(text.trim().length() > DATE_PATTERN.length() ? DATE_TIME_PATTERN : DATE_PATTERN).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static Date addTimeHour(Date date, int hours) {
        // The long literal makes the product long, so large hour counts don't overflow int;
        // negative hours move back, so -2 subtracts 7,200,000 ms.
        return new Date(date.getTime() + hours * 3600000L);
    }

    public static String currentStrDateTime() {
        // Gives a compact 14-digit timestamp for the current moment, with no separators.
        return convert(new Date(), "yyyyMMddHHmmss");
    }
}
