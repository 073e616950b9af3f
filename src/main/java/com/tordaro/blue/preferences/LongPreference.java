/*
 * Stores a whole-number preference as decimal text in the DTO and parses it back as a Long on each
 * read.
 */
package com.tordaro.blue.preferences;

import android.support.annotation.CallSuper;

public class LongPreference extends Preference {
    @Override
    public Long getDisplayValue() {
        return Long.parseLong(dto.value);
    }

    @Override
    public Long getValue() {
        return Long.parseLong(dto.value);
    }

    @Override
    @CallSuper
    public void setValue(Object value) {
        // Integer values are accepted as well as Long, and both give the same text. For example,
        // 30 and 30L both store "30", so reads always return a Long.
        if (value instanceof Integer) {
            dto.value = Integer.toString(((Integer) value).intValue());
        } else {
            // Any argument that is not an Integer must be a Long, or the cast throws.
            dto.value = Long.toString(((Long) value).longValue());
        }
    }

    @Override
    protected int getValueType() {
        return PreferencesManager.VALUE_TYPE_LONG;
    }
}
