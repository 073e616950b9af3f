/*
 * Holds a relative millivolt value printed to one decimal with "rel mV"; it keeps the base class's
 * fixed live-reading colour.
 */
package com.tordaro.blue.readings;

public class RelativeMillivoltsReading extends Reading {

    public RelativeMillivoltsReading(Double mV) {
        this.value = mV;
    }

    @Override
    protected String getFormat() {
        return ONE_DECIMAL_PLACE_FORMAT;
    }

    @Override
    public String getUnits() {
        return "rel mV";
    }
}
