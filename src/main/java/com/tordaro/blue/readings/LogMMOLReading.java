/*
 * Holds a log(mmol/l) value printed to one decimal place; its colour turns to the alarm colour
 * when the cap's value alarm is triggered.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

public class LogMMOLReading extends Reading {

    public LogMMOLReading(Double value) {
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
        return "log(mmol/l)";
    }
}
