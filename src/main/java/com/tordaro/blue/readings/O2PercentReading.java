/*
 * Holds an oxygen percentage printed to one decimal with "%O2"; its colour turns to the alarm
 * colour when the cap's value alarm is triggered.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

public class O2PercentReading extends Reading {

    public O2PercentReading(Double value) {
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
        return "%O2";
    }

}
