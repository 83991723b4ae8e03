/*
 * A static, non-instantiable helper that treats null and zero-length strings alike.
 */
package com.valrorio.meridian.internal.util;

/**
 * String helpers used inside the SDK.
 */
public final class Strings {
    private Strings() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
