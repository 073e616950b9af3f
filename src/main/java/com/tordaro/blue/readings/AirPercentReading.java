/*
 * Holds a percent-of-air value, printed with one decimal and "%Air"; its text colour follows the
 * cap's power, busy and value-alarm state.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

public class AirPercentReading extends Reading {

    public AirPercentReading(Double value) {
        this.value = value;
    }

    @Override
    public int getTextColour(Cap cap) {
        return getTextColour(cap, cap.isValueAlarmTriggered());
    }

    @Override
    protected String getFormat() {
        return ONE_DECIMAL_PLACE_FORMAT;
    }

    @Override
    public String getUnits() {
        return "%Air";
    }

}
