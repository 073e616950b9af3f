/*
 * Holds a lazily created singleton that answers whether the device's primary locale is in the
 * United States. getCurrentLocale reads the application context's configuration, taking the first
 * entry of the locale list on Android N and later, and the older single locale field before that.
 */
package com.tordaro.blue.util;

import android.os.Build;

import com.tordaro.blue.TordaroApplication;

import java.util.Locale;

/**
 * Used to access {@link Locale} information throughout the app.
 */

public class LocaleHelper {

    private static LocaleHelper instance;

    public static synchronized LocaleHelper getInstance() {

        if (!hasInstance()) {
            instance = new LocaleHelper();
        }
        return instance;

    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public boolean isUS() {

        // Only the country is compared, so any language qualifies: es_US and en_US both return
        // true, while en_GB returns false.
        return getCurrentLocale().getCountry().equals(Locale.US.getCountry());

    }

    private Locale getCurrentLocale() {

        Locale current;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // retrieving just the first locale in the list.
            current = TordaroApplication.getContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            current = TordaroApplication.getContext().getResources().getConfiguration().locale;
        }

        return current;
    }

}
