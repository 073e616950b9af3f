/*
 * Builds 31-byte advertising records for a simulated device from readings held in public fields.
 * Callers set the millivolt, temperature, battery and flag fields, then call setAdvertisingRecord.
 * That call picks the normal or the logging layout by mLogMeta.enabled and keeps the result for
 * getAdvertisingRecord. The static Core class does the work: it packs millivolts into a 3-byte
 * little-endian count, maps temperatures to a 12-bit count through a fixed table, and writes both
 * into a fixed byte layout. The logging layout also carries the last row of mLogs and the next
 * sample index.
 */
package com.tordaro.blue.util;

import com.tordaro.blue.Cap;

import java.util.ArrayList;
import java.util.Arrays;

public class TestAdvertisingPacket {
    private final String TAG = TestAdvertisingPacket.class.getSimpleName();

    /**
     * Inputs for the next setAdvertisingRecord call; changing them has no effect on a record
     * already built.
     */
    public double millivolts;
    public double temperatureCelsius;
    public byte batteryPercent;
    public boolean poweredOn;
    public boolean isLogging;
    public boolean isThisReadingToBeLogged;
    public boolean isExternalThermometer;
    public Cap.LogMetadata mLogMeta;
    /**
     * The constructor replaces this empty list with its argument, so mLogs is the caller's own
     * list, not a copy.
     */
    public ArrayList<TestLogRow> mLogs = new ArrayList<>();

    private final String mMacAddress;
    /**
     * Null until setAdvertisingRecord first runs; each call replaces it with a new array.
     */
    private byte[] advertisingRecord;

    // Constructor
    //
    public TestAdvertisingPacket(String mac, Cap.LogMetadata logMeta, ArrayList<TestLogRow> logs) {
        // logMeta must not be null, since setAdvertisingRecord reads it on every call, and logs
        // must not be null when logging is enabled.
        mMacAddress = mac;
        mLogMeta = logMeta;
        mLogs = logs;
    }

    public Byte[] convertMillivoltsToADCValues(double millivolts) {
        return TestAdvertisingPacket.Core.convertMillivoltsToADCValues(millivolts);
    }

    public Byte[] convertTemperatureToADCValues(double temperatureCelsius) {
        // Only values at or below 0, exact multiples of 5 up to 60 and values at or above 65 get
        // their own count; see Core.
        return TestAdvertisingPacket.Core.convertMultipleOf5TemperatureToADCValue(temperatureCelsius);
    }


    public byte[] setAdvertisingRecord() {

        // The layout is chosen on each call, so toggling mLogMeta.enabled between calls switches
        // the next record. Both layouts take the session identifier and next sample index from
        // mLogMeta.
        if (mLogMeta.enabled) {

            advertisingRecord = Core.doCreateLoggingAdvertisingPacket(millivolts, temperatureCelsius, batteryPercent, poweredOn,
        isLogging, isThisReadingToBeLogged, isExternalThermometer, mLogMeta.sessionIdentifier,
        mLogMeta.nextSampleIndex, mLogs);

        } else {

            advertisingRecord = Core.doCreateNormalAdvertisingPacket(millivolts, temperatureCelsius, batteryPercent, poweredOn,
                    isLogging, isThisReadingToBeLogged, isExternalThermometer, mLogMeta.sessionIdentifier,
                    mLogMeta.nextSampleIndex);

        }

        return advertisingRecord;
    }

    public String getMACAddress() {
        return mMacAddress;
    }

    public byte[] getAdvertisingRecord() {
        return advertisingRecord;
    }

    /**
     * Always 0; no signal strength is simulated.
     */
    public int getRSSI() {
        return 0;
    }


    /**
     * Stateless helpers; each method builds new arrays on every call.
     */
    public static class Core {
        private static final String TAG = "TestAdvertisingPacket.Core";

        public static Byte[] convertMillivoltsToADCValues(double millivolts) {

            Byte[] adcValues = new Byte[3];

            // ADC counts per millivolt, computed with integer division
            long adcResult = (long) (millivolts * ((long) (Math.pow(2d, 24d) / 2d) / 2000L));

            // The factor is 8388608 / 2000 = 4194 and the product is truncated toward zero, so 1
            // mV gives 4194 = 0x1062, stored as 0x62, 0x10, 0x00. Bytes go least significant
            // first, and bits above the 24th are dropped.
            adcValues[0] = (byte)(adcResult & 0xFF);
            adcValues[1] = (byte)((adcResult >> 8) & 0xFF);
            adcValues[2] = (byte)((adcResult>>16) & 0xFF);

            return adcValues;
        }


        public static Byte[] convertMultipleOf5TemperatureToADCValue(double celsius) {

            double temperature = celsius;

            ZLog.DEBUG(TAG, "convertMultipleOf5TemperatureToADCValue(): celsius = " + celsius);

            Byte[] thermistorResult = new Byte[2];

            // 1529 is also the fallback for any value that matches no branch, such as 12.5 or 62,
            // so those encode like 0 °C after the error log.
            long adcResult = 1529l;

            // Comparisons are exact, so 24.999 falls through to the fallback; values at or below 0
            // and at or above 65 are clamped to the table ends.
            if ( temperature <= 0d ) {

                adcResult = 1529l;

            } else if ( temperature == 5d ) {

                adcResult = 1436l;

            } else if ( temperature == 10d ) {

                adcResult = 1337l;

            } else if ( temperature == 15d ) {

                adcResult = 1233l;

            } else if ( temperature == 20d ) {

                adcResult = 1126l;

            } else if ( temperature == 25d ) {

                adcResult = 1020l;

            } else if ( temperature == 30d ) {

                adcResult = 922l;

            } else if ( temperature == 35d ) {

                adcResult = 826l;

            } else if ( temperature == 40d ) {

                adcResult = 735l;

            } else if ( temperature == 45d ) {

                adcResult = 651l;

            } else if ( temperature == 50d ) {

                adcResult = 574l;

            } else if ( temperature == 55d ) {

                adcResult = 505l;

            } else if ( temperature == 60d ) {

                adcResult = 443l;

            } else if ( temperature >= 65d ) {

                adcResult = 388l;

            } else {

                ZLog.ERROR(TAG, "convertMultipleOf5TemperatureToADCValue(): celsius could not be determined - setting as 0 Deg C");
            }


            // The count fits 12 bits: byte 0 takes bits 0-7 and byte 1 takes bits 8-11. For 25 °C,
            // 1020 = 0x3FC gives 0xFC, 0x03.
            thermistorResult[0] = (byte) (adcResult & 0xFF);
            thermistorResult[1] = (byte) ((adcResult >> 8) & 0x0F);

            return thermistorResult;
        }


        public static byte[] doCreateNormalAdvertisingPacket(double millivolts, double temperatureCelsius, byte batteryPercent, boolean isPoweredOn, boolean isCurrentlyLogging, boolean isTimeToLog, boolean isExternalThermocoupleActive, int sessionId, int logIndex ) {

            // Layout: bytes 0-20 are constant header bytes, 21-23 hold the millivolt count, 24-25
            // the temperature count, 26 the battery percent and 27 a constant. Byte 28 holds the
            // status flags and session id, and 29-30 the log index.
            byte[] newAdvRecord = new byte[31];

            // Initialise advertising record
            Arrays.fill(newAdvRecord, (byte) (0x00));

            // Reply header
            newAdvRecord[0] = (byte) (0x02);
            newAdvRecord[1] = (byte) (0x01);
            newAdvRecord[2] = (byte) (0x06);

            newAdvRecord[3] = (byte) (0x1b);     // length
            newAdvRecord[4] = (byte) (0x21);     // type
            newAdvRecord[5] = (byte) (0x84);
            newAdvRecord[6] = (byte) (0xde);
            newAdvRecord[7] = (byte) (0xaa);
            newAdvRecord[8] = (byte) (0x01);

            newAdvRecord[9] = (byte) (0x52);
            newAdvRecord[10] = (byte) (0x96);
            newAdvRecord[11] = (byte) (0x11);
            newAdvRecord[12] = (byte) (0xe3);
            newAdvRecord[13] = (byte) (0x9c);
            newAdvRecord[14] = (byte) (0xbe);
            newAdvRecord[15] = (byte) (0x00);
            newAdvRecord[16] = (byte) (0x02);

            newAdvRecord[17] = (byte) (0xa5);
            newAdvRecord[18] = (byte) (0xd5);
            newAdvRecord[19] = (byte) (0xc5);

            newAdvRecord[20] = (byte) (0x1b);
            Byte[] millivoltADC = convertMillivoltsToADCValues(millivolts);

            newAdvRecord[21] = (byte) (millivoltADC[0]);
            newAdvRecord[22] = (byte) (millivoltADC[1]);
            newAdvRecord[23] = (byte) (millivoltADC[2]);

            Byte[] temperatureADC = convertMultipleOf5TemperatureToADCValue(temperatureCelsius);
            // ZLog.INFO has an empty body, so this builds the string but prints nothing.
            ZLog.INFO(TAG, "doCreateNormalAdvertisingPacket(): temperature = " + temperatureCelsius + ", temperature ADC = " + temperatureADC[0] + temperatureADC[1]);
            newAdvRecord[24] = (byte) (temperatureADC[0]);
            newAdvRecord[25] = (byte) (temperatureADC[1]);

            // batteryPercent is copied as a raw byte with no range check.
            newAdvRecord[26] = batteryPercent;
            newAdvRecord[27] = (byte) (0x01);

            // The flags use bits 0-3: powered 0x01, logging 0x02, time to log 0x04 and external
            // thermocouple 0x08.
            byte statusFlags = 0x00;
            if (isPoweredOn) {
                statusFlags = (byte) (statusFlags | (byte) (0x01));
            }
            if (isCurrentlyLogging) {
                statusFlags = (byte) (statusFlags | (byte) (0x02));
            }
            if (isTimeToLog) {
                statusFlags = (byte) (statusFlags | (byte) (0x04));
            }
            if (isExternalThermocoupleActive) {
                statusFlags = (byte) (statusFlags | (byte) (0x08));
            }
            statusFlags = (byte) (statusFlags | (byte) ((0x3f) & statusFlags));

            // Session id occupies the upper bits of the status byte
            byte sessionIdByte = (byte) (sessionId << 5);
            // Shifting by 5 and narrowing to a byte keeps only the low 3 bits of sessionId, in
            // bits 5-7, so session 9 encodes like session 1. For example, powered and logging in
            // session 1 gives 0x03 | 0x20 = 0x23.
            newAdvRecord[28] = (byte) (sessionIdByte | statusFlags);

            // logIndex goes low byte first, and only its low 16 bits are kept, so 0x12345 becomes
            // 0x45, 0x23.
            newAdvRecord[29] = (byte)(logIndex);
            newAdvRecord[30] = (byte)(logIndex>>8);

            return newAdvRecord;
        }


        public static byte[] doCreateLoggingAdvertisingPacket(double millivolts, double temperatureCelsius, byte batteryPercent, boolean isPoweredOn, boolean isCurrentlyLogging, boolean isTimeToLog, boolean isExternalThermocoupleActive, int sessionId, int logIndex, ArrayList<TestLogRow> logs) {

            TestLogRow log = null;
            // logs must not be null, because size() runs before any check; an empty list is
            // allowed.
            int listSize = logs.size();

            // Layout: bytes 0-18 are constant header bytes and 19-20 hold the log index. Bytes
            // 21-25 hold the current millivolt and temperature counts, and 26-28 the millivolt
            // count of the last log row. Bytes 29-30 hold that row's temperature count, with the
            // session id in the top bits of byte 30.
            byte[] newAdvRecord = new byte[31];

            // Initialise advertising record
            Arrays.fill(newAdvRecord, (byte) (0x00));

            // Reply header
            newAdvRecord[0] = (byte) (0x02);
            newAdvRecord[1] = (byte) (0x01);
            newAdvRecord[2] = (byte) (0x06);

            newAdvRecord[3] = (byte) (0x1b);     // length
            newAdvRecord[4] = (byte) (0x21);     // type
            newAdvRecord[5] = (byte) (0xf6);
            newAdvRecord[6] = (byte) (0x53);
            newAdvRecord[7] = (byte) (0x32);

            newAdvRecord[8] = (byte) (0x46);
            newAdvRecord[9] = (byte) (0xba);
            newAdvRecord[10] = (byte) (0x2e);
            newAdvRecord[11] = (byte) (0x42);
            newAdvRecord[12] = (byte) (0xdf);
            newAdvRecord[13] = (byte) (0xb3);
            newAdvRecord[14] = (byte) (0x89);
            newAdvRecord[15] = (byte) (0x13);
            newAdvRecord[16] = (byte) (0x69);
            newAdvRecord[17] = (byte) (0xb1);
            newAdvRecord[18] = (byte) (0x86);



            // Unlike the normal layout, the log index comes before the readings, least significant
            // byte first.
            newAdvRecord[19] = (byte) logIndex;
            newAdvRecord[20] = (byte) (logIndex>>8);

            Byte[] millivoltADC = convertMillivoltsToADCValues(millivolts);

            newAdvRecord[21] = (byte) (millivoltADC[0]);
            newAdvRecord[22] = (byte) (millivoltADC[1]);
            newAdvRecord[23] = (byte) (millivoltADC[2]);

            Byte[] temperatureADC = convertMultipleOf5TemperatureToADCValue(temperatureCelsius);

            newAdvRecord[24] = (byte) (temperatureADC[0]);
            newAdvRecord[25] = (byte) (temperatureADC[1]);

            // Most recent log row, if any
            if ( !(logs.isEmpty()) ) {

                // Takes the last element in list order, not the row with the largest index field.
                log = logs.get(listSize-1);

            }
            // With no rows, both log readings encode as zero rather than as the 0 °C table value.
            Byte[] logMillivoltsADC = ( log != null ? convertMillivoltsToADCValues(log.millivolts) : new Byte[] { 0x00, 0x00, 0x00 } );

            newAdvRecord[26] = (byte) (logMillivoltsADC[0]);
            newAdvRecord[27] = (byte) (logMillivoltsADC[1]);
            newAdvRecord[28] = (byte) (logMillivoltsADC[2]);

            Byte[] logTemperatureADC = ( log != null ? convertMultipleOf5TemperatureToADCValue(log.temperatureCelsius) : new Byte[] { 0x00, 0x00 } );

            newAdvRecord[29] = (byte) (logTemperatureADC[0]);
            // The mask keeps bits 8-11 of the temperature count in bits 0-3, and the low 3 bits of
            // sessionId fill bits 5-7. For 25 °C in session 2 this gives 0x03 | 0x40 = 0x43.
            newAdvRecord[30] = (byte) ((logTemperatureADC[1] & 0x0f) | (byte)(sessionId << 5));

            return newAdvRecord;
        }

    }  //  end class Core

}  //  end class TestAdvertisingPacket
