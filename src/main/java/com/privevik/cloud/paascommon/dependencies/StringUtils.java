/*
 * Null-safe string tests: null counts as both empty and blank, and two nulls are equal.
 */
package com.privevik.cloud.paascommon.dependencies;

public abstract class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * trim drops every character up to U+0020, so " \t " counts as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
