package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;

public class MillivoltReading extends Reading {

    public MillivoltReading(Double millivolts) {
        this.value = millivolts;
    }

    public MillivoltReading(long adcCount) {
        value = adcToMillivolts(adcCount);
    }

    @Override
    public int getTextColour(Cap cap) {
        return getTextColour(cap, cap.isValueAlarmTriggered());
    }

    @Override
    protected String getFormat() {
        return ONE_DECIMAL_PLACE_FORMAT;
    }

    /**
     * Counts are a 24-bit two's-complement value spread over ±2000 mV: 4194.304 counts per mV, so
     * 0x7FFFFF gives about 2000 mV.
     */
    private double adcToMillivolts(long counts) {

        // sign-extend the 24-bit ADC value
        if ((counts & 0x800000) == 0x800000) {
            // Example: 0xFFFFFF becomes 0x7FFFFF - 0x800000 = -1, which is about -0.00024 mV.
            counts = (counts & 0x7FFFFF) + ((1L << 23) * -1);
        }

        return counts / (Math.pow(2, 24) / 2000 / 2.0);
    }


    @Override
    public String getUnits() {
        return "mV";
    }

}
