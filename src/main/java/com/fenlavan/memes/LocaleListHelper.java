/*
 * Wraps an array of locales in an Android LocaleList, keeping their order.
 */
package com.fenlavan.memes;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleListHelper {
    public static LocaleList toLocaleList(Locale[] localesArray) {
        return new LocaleList(localesArray);
    }
}
