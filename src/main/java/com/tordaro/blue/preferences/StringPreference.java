/*
 * Stores a text preference directly in the DTO with no conversion, so the display value and the
 * stored value are the same string.
 */
package com.tordaro.blue.preferences;

import android.support.annotation.CallSuper;

public class StringPreference extends Preference {
    @Override
    public String getDisplayValue() {
        return dto.value;
    }

    @Override
    public String getValue() {
        return dto.value;
    }

    @Override
    @CallSuper
    public void setValue(Object value) {
        // A non-String argument throws ClassCastException, and null is stored as null.
        dto.value = (String) value;
    }

    @Override
    protected int getValueType() {
        return PreferencesManager.VALUE_TYPE_STRING;
    }
}
