/*
 * Stores a boolean preference as the text "true" or "false" in the DTO and parses it back on each
 * read. Any other stored text, in any letter case other than "true", reads as false.
 */
package com.tordaro.blue.preferences;

import android.support.annotation.CallSuper;

public class BooleanPreference extends Preference {
    @Override
    public Boolean getDisplayValue() {
        return Boolean.parseBoolean(dto.value);
    }

    @Override
    public Boolean getValue() {
        return Boolean.parseBoolean(dto.value);
    }

    @Override
    @CallSuper
    public void setValue(Object value) {
        // The argument must be a Boolean. Another type throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        dto.value = Boolean.toString(((Boolean) value).booleanValue());
    }

    @Override
    protected int getValueType() {
        return PreferencesManager.VALUE_TYPE_BOOLEAN;
    }
}
