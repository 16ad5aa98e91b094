/*
 * Reports whether the default locale's language is "zh", whatever its region.
 */
package com.dorsazo.bindscreen.util;

import java.util.Locale;

/**
 * The device's language.
 */
public class LangUtil {
    public static boolean isChinese() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
