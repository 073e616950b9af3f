/*
 * Stands for a missing reading: its value is null, so it prints "-" with "-" as units, and its
 * text always takes the disabled colour.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;

public class EmptyReading extends Reading {

    @Override
    public String getUnits() {
        return EMPTY_VALUE_STRING;
    }

    @Override
    protected String getFormat() {
        return ZERO_DECIMAL_PLACE_FORMAT;
    }

    @Override
    public int getTextColour(Cap cap) {
        return R.color.disabled;
    }

}
