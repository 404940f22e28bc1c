/*
 * Null-tolerant emptiness, blankness and equality checks on strings: isBlank also counts
 * whitespace-only text as blank, and equals holds when both values are null.
 */
package kd.di.aiqia.common.utils;

/** Null-safe string checks. */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
