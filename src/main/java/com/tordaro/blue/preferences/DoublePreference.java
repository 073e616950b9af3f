/*
 * Stores a double preference as decimal text in the DTO and parses it again on each read, so both
 * getters return the same value.
 */
package com.tordaro.blue.preferences;

import android.support.annotation.CallSuper;

public class DoublePreference extends Preference {
    @Override
    public Double getDisplayValue() {
        // Stored text that does not parse as a number throws NumberFormatException.
        return Double.parseDouble(dto.value);
    }

    @Override
    public Double getValue() {
        return Double.parseDouble(dto.value);
    }

    @Override
    @CallSuper
    public void setValue(Object value) {
        dto.value = Double.toString(((Double) value).doubleValue());
    }

    @Override
    protected int getValueType() {
        return PreferencesManager.VALUE_TYPE_DOUBLE;
    }
}
