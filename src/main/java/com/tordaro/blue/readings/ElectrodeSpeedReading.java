/*
 * Turns a stream of millivolt samples into a speed by carrying state from one reading object to
 * the next. Each new object copies the stable and pre-unstable markers and the three-sample
 * history from the electrode's last speed reading. It stores the new sample, then asks the
 * Electrode whether the probe is idle, submerged or floated. Only a floated sample gives a
 * non-zero speed, computed by Electrode.getElectrodeSpeed from the pre-unstable and post-unstable
 * points.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Electrode;

/**
 * Computes a rate of change in millivolts per second. Each new reading continues from the history
 * of its electrode's previous speed reading.
 */
public class ElectrodeSpeedReading extends Reading {

    /**
     * Millivolts and System.nanoTime() of the latest sample the electrode judged idle; carried
     * forward into each new reading.
     */
    private double lastStableMillivolts;
    private double lastStableTimestampNanoSec;

    /**
     * Start point of the speed calculation. It is refreshed from the last stable point on each
     * submerged sample and reset to zero after a floated one.
     */
    private double preUnstableMillivolts;
    private double preUnstableTimestampNanoSec;

    /**
     * End point of the speed calculation; never copied from the previous reading, so it starts at
     * zero in each object.
     */
    private double postUnstableMillivolts;
    private double postUnstableTimestampNanoSec;

    /**
     * Last three samples and their nanoTime stamps, newest at index 0. The constructor shares
     * these arrays by reference with the previous reading, so each shift also changes what earlier
     * readings hold.
     */
    private double[] pastRaws = new double[]{0, 0, 0};
    private long[] pastTimestamps = new long[]{0, 0, 0};

    public ElectrodeSpeedReading(Electrode electrode, double millivolt, boolean isIdle, boolean isFloat) {
        ElectrodeSpeedReading previous = electrode.getLastElectrodeSpeed();
        // With no earlier speed reading, every marker starts at zero and the history holds three
        // zero samples.
        if (previous != null) {
            lastStableMillivolts = previous.lastStableMillivolts;
            lastStableTimestampNanoSec = previous.lastStableTimestampNanoSec;
            preUnstableMillivolts = previous.preUnstableMillivolts;
            preUnstableTimestampNanoSec = previous.preUnstableTimestampNanoSec;
            pastRaws = previous.pastRaws;
            pastTimestamps = previous.pastTimestamps;
        }
        value = calculateElectrodeSpeed(electrode, millivolt, isIdle, isFloat);
    }

    /**
     * Wraps an already computed speed; no markers or history are set up.
     */
    public ElectrodeSpeedReading(Double value) {
        this.value = value;
    }

    @Override
    protected String getFormat() {
        return ONE_DECIMAL_PLACE_FORMAT;
    }

    private double calculateElectrodeSpeed(Electrode electrode, double millivolt, boolean isIdle, boolean isFloat) {

        // Storing first puts the current sample at index 0, so the search below checks it before
        // older samples.
        storeReadingForElectrodeSpeed(electrode, millivolt, isIdle, isFloat);

        // A sample that also counts as idle has already updated lastStable above, so it copies its
        // own values here.
        if (electrode.isSubmerged(isIdle, isFloat)) {
            preUnstableTimestampNanoSec = lastStableTimestampNanoSec;
            preUnstableMillivolts = lastStableMillivolts;

        }

        double electrodeSpeed = 0;
        if (electrode.isFloated(isIdle, isFloat)) {
            // take the timestamp of the first past raw reading that is stable against the current one
            for (int i = 0; i < pastRaws.length; i++) {
                if (electrode.isRawStable(pastRaws[i], millivolt)) {
                    postUnstableTimestampNanoSec = pastTimestamps[i];
                    break;
                }
            }

            // If no stored sample passes isRawStable, the end timestamp keeps its value, which is
            // zero in a fresh object.
            postUnstableMillivolts = millivolt;
            electrodeSpeed = electrode.getElectrodeSpeed(preUnstableMillivolts, postUnstableMillivolts, preUnstableTimestampNanoSec, postUnstableTimestampNanoSec);

            // After clearing, the start point stays zero until a later submerged sample sets it
            // again.
            preUnstableTimestampNanoSec = 0;
            postUnstableTimestampNanoSec = 0;
            preUnstableMillivolts = 0;
            postUnstableMillivolts = 0;


        }

        return electrodeSpeed;
    }

    /**
     * Updates lastStable when the electrode reports idle. It then shifts both histories one slot
     * older, dropping index 2, and writes the new sample at index 0.
     */
    protected void storeReadingForElectrodeSpeed(Electrode electrode, double millivolt, boolean isIdle, boolean isFloat) {

        if (electrode.isIdle(isIdle, isFloat)) {
            lastStableMillivolts = millivolt;
            lastStableTimestampNanoSec = System.nanoTime();
        }

        // Index 1 must be copied to 2 before 0 is copied to 1, or index 1 is lost. Example: {5, 4,
        // 3} plus sample 6 gives {6, 5, 4}.
        System.arraycopy(pastRaws, 1, pastRaws, 2, 1);
        System.arraycopy(pastRaws, 0, pastRaws, 1, 1);
        pastRaws[0] = millivolt;

        System.arraycopy(pastTimestamps, 1, pastTimestamps, 2, 1);
        System.arraycopy(pastTimestamps, 0, pastTimestamps, 1, 1);
        // A second nanoTime call, so this stamp can differ slightly from
        // lastStableTimestampNanoSec.
        pastTimestamps[0] = System.nanoTime();
    }


    /**
     * Plain mean of all three slots, including zero slots not yet filled; after a single 900 mV
     * sample it returns 300.
     */
    protected double getAverageRawReading() {
        double total = 0;
        int itemsIncludedInAverage = 0;
        for (int i = 0; i < pastRaws.length; i++) {
            total += pastRaws[i];
            itemsIncludedInAverage++;
        }

        return total / itemsIncludedInAverage;
    }

    @Override
    public String getUnits() {
        return "mV/s";
    }

}
