/*
 * Converts loosely typed values to Long, String and BigDecimal, where null and blank text become
 * 0, an empty string or BigDecimal.ZERO.
 */
package kd.di.aiqia.common.utils;

import java.math.BigDecimal;

/** Lenient value conversions. */
public class ConvertUtil {

    public static Long toLong(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Anything that is not a Number goes through toString, so null or whitespace gives 0L;
        // other text must parse as a long, or Long.parseLong throws NumberFormatException.
        String s = toString(obj).trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static BigDecimal toBigDecimal(Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        if (obj instanceof Number) {
            // Going through String.valueOf keeps a Double such as 0.1 as 0.1, not the long exact
            // binary expansion that new BigDecimal(double) would give.
            return new BigDecimal(String.valueOf(obj));
        }
        String s = toString(obj).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
