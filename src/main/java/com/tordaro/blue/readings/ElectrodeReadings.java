/*
 * Groups the four readings from one electrode sample (primary, secondary, uncalibrated and
 * millivolt) into one serializable holder. The fields are set only in the constructor and are then
 * read through the getters.
 */
package com.tordaro.blue.readings;

import java.io.Serializable;

public class ElectrodeReadings implements Serializable {

    private Reading primaryReading;
    private Reading secondaryReading;
    private Reading uncalibratedReading;
    private MillivoltReading millivoltReading;

    public ElectrodeReadings(Reading primaryReading, Reading secondaryReading, Reading uncalibratedReading, MillivoltReading millivoltReading) {
        this.primaryReading = primaryReading;
        this.secondaryReading = secondaryReading;
        this.uncalibratedReading = uncalibratedReading;
        this.millivoltReading = millivoltReading;
    }

    public Reading getPrimaryReading() {
        return primaryReading;
    }

    public Reading getSecondaryReading() {
        return secondaryReading;
    }

    public Reading getUncalibratedReading() {
        return uncalibratedReading;
    }

    /**
     * Named differently from its field; returns the millivolt reading passed as the fourth
     * constructor argument.
     */
    public MillivoltReading getMillivolts() {
        return millivoltReading;
    }
}
