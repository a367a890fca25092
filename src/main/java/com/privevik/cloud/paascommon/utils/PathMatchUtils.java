/*
 * Matches a path against an Ant-style pattern by splitting both on '/' and comparing segment by
 * segment with recursion. A ** segment tries every count of path segments, zero included. Any
 * other segment must match exactly one path segment, character by character, where * tries every
 * run of characters and ? takes one.
 */
package com.privevik.cloud.paascommon.utils;

/**
 * Ant 风格的路径匹配: ? 匹配一个字符, * 匹配一段路径中的任意字符, ** 匹配任意多段路径
 */
public class PathMatchUtils {

    public static boolean match(String pattern, String path) {
        if (pattern == null || path == null) {
            return false;
        }
        return matchSegments(pattern.split("/"), 0, path.split("/"), 0);
    }

    private static boolean matchSegments(String[] patterns, int p, String[] paths, int i) {
        if (p == patterns.length) {
            return i == paths.length;
        }
        if ("**".equals(patterns[p])) {
            // k runs up to paths.length, so ** can also match nothing at the end of the path.
            for (int k = i; k <= paths.length; k++) {
                if (matchSegments(patterns, p + 1, paths, k)) {
                    return true;
                }
            }
            return false;
        }
        return i < paths.length && matchSegment(patterns[p], 0, paths[i], 0)
                && matchSegments(patterns, p + 1, paths, i + 1);
    }

    private static boolean matchSegment(String pattern, int p, String text, int t) {
        if (p == pattern.length()) {
            return t == text.length();
        }
        char c = pattern.charAt(p);
        if (c == '*') {
            for (int k = t; k <= text.length(); k++) {
                if (matchSegment(pattern, p + 1, text, k)) {
                    return true;
                }
            }
            return false;
        }
        return t < text.length() && (c == '?' || c == text.charAt(t)) && matchSegment(pattern, p + 1, text, t + 1);
    }
}
