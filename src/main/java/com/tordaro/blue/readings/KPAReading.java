/*
 * Holds a pressure in kilopascals, formatted by the base class to two decimal places and labelled
 * "kPa" when shown with units.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

import org.apache.commons.lang3.NotImplementedException;

public class KPAReading extends Reading {

    public KPAReading(Double value) {
        this.value = value;
    }

    @Override
    public int getTextColour(Cap cap) {
        throw new NotImplementedException("");
    }

    @Override
    protected String getFormat() {
        return TWO_DECIMAL_PLACE_FORMAT;
    }

    @Override
    public String getUnits() {
        return "kPa";
    }

}
