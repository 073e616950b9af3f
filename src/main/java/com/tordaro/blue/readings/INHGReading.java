/*
 * Holds a pressure in inches of mercury, formatted by the base class to two decimal places and
 * labelled "in-Hg" when shown with units.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

import org.apache.commons.lang3.NotImplementedException;

public class INHGReading extends Reading {

    public INHGReading(Double value) {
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
        return "in-Hg";
    }

}
