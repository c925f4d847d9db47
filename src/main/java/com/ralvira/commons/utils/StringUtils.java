package com.ralvira.commons.utils;

public class StringUtils {

    /** True for null or blank. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** True when s is one or more digits only. */
    public static boolean isNumber(String s) {
        return s != null && s.matches("[0-9]+");
    }
}
