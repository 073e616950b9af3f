/*
 * Holds a mg/l concentration printed to two decimal places; its colour turns to the alarm colour
 * when the cap's value alarm is triggered.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

public class MGLReading extends Reading {

    public MGLReading(Double value) {
        this.value = value;
    }

    @Override
    public int getTextColour(Cap cap) {
        return getTextColour(cap, cap.isValueAlarmTriggered());
    }

    @Override
    protected String getFormat() {
        return TWO_DECIMAL_PLACE_FORMAT;
    }

    @Override
    public String getUnits() {
        return "mg/l";
    }
}
