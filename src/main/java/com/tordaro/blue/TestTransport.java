package com.tordaro.blue;

import android.content.Context;

/**
 * This class is a simulated Transport used for testing.
 */
public abstract class TestTransport extends AdvertisingPacketTransport {

    public TestTransport(final Context context) {
        super(context);
    }

    /**
     * Lets callers detect a simulated transport without checking its concrete class.
     */
    @Override
    public boolean isTestTransport() {
        return true;
    }

     /**
     * Start the values generator thread
     */
    public abstract void startValuesGeneratorThread();

    /**
     * Stop the values generator thread
     */
    public abstract void stopValuesGeneratorThread();

    /**
     * Sets the millivolts reported by the simulated cap
     */
    public abstract void setMillivolts(double millivolts);

    /**
     * Sets the temperature reported by the simulated cap
     */
    public abstract void setTemperature(double temperature);

    /**
     * Sets the battery percent reported by the simulated cap
     */
    public abstract void setBatteryPercent(int batteryPercent);
}
