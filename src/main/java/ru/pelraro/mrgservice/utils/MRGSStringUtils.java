/*
 * Thin wrappers over Android's TextUtils.
 */
package ru.pelraro.mrgservice.utils;

import android.text.TextUtils;

import java.util.List;

public class MRGSStringUtils {

    /**
     * Puts the separator only between items; an empty list gives an empty string.
     */
    public static String join(List<String> items, String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }
}
