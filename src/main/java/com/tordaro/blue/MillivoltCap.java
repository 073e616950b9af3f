/*
 * Turns raw readings from a millivolt cap into temperature and electrode readings held by the Cap
 * base class. Each of the four handlers builds a TemperatureReading from the manual temperature
 * when one is set, and otherwise from the raw value. It then checks that reading against the
 * alarms and, when an electrode is attached, passes it the millivolt value and checks the
 * electrode's primary reading too. Live readings end with a broadcast and log readings end with
 * processLogRow. Requested log rows skip setLastTemperature and the electrode's onReadingReceived.
 * Two static helpers format bytes as hex and hex as a UUID string.
 */
package com.tordaro.blue;

import android.content.Context;

import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.TemperatureReading;

/**
 * Basic millivolt T and REL mV ("standard") etc
 *
 */

public class MillivoltCap extends Cap {

// ** CONSTANTS **
private final static String TAG = "MillivoltCap";

/**
 * Each status flag occupies one distinct bit, so a status byte is tested with (status & mask) !=
 * 0.
 */
public static final int BITMASK_STATUS_POWERED_ON = 0x01;
public static final int BITMASK_STATUS_LOGGING = 0x02;
public static final int BITMASK_STATUS_IS_LOGGED_VALUE = 0x04;
public static final int BITMASK_STATUS_IS_EXT_THERM = 0x08;

// ** CONSTRUCTORS **
public MillivoltCap(Context context, AdvertisingPacketTransport transport, CapDTO dto) {
	super(context, transport, dto);
}

// ** OVERRIDE METHODS **
@Override
public void onReadingReceived(String serviceUuid, int millivoltAdc, int temperatureValue, int batteryLevel, boolean isPoweredOn, boolean isJustPoweredOn, boolean isAboutToTurnOff, int loggingCount, int powerMode) {
    // On a live reading, batteryLevel is stored as the battery level and logging is cleared; the
    // logging count is then checked for a log session.
    setLastBatteryLevel(batteryLevel);
    setAboutToAutoPowerOffStatus(isAboutToTurnOff);
    setLoggingStatus(false);

    checkForLogSession(loggingCount);

	// Get the temperature readings
	TemperatureReading temperatureReading;
    // A manual temperature replaces the sensor value both in the stored reading and in the
    // temperature handed to the electrode.
    if (hasManualTemperature()) {
    	temperatureReading = new TemperatureReading(getManualTemperatureCelsius());
    }
    else {
    	temperatureReading = new TemperatureReading(temperatureValue, isInTesting());
    }
    setLastTemperature(temperatureReading);
    checkAlarmTrigger(temperatureReading);

    // Get the electrode readings
    if (hasElectrode()) {
        getElectrode().onReadingReceived(millivoltAdc, temperatureReading);
        // getLastReadings() is read after onReadingReceived, so the alarm check sees the reading
        // just computed from millivoltAdc.
        checkAlarmTrigger(getElectrode().getLastReadings().getPrimaryReading());
    }

    // Broadcast reading values
    sendReadingReceivedBroadcast();
}

@Override
public void onReadingReceived(String capId, int voltage, int temperatureValue) {
    // This overload carries no battery value, so the previous level is written back unchanged. The
    // reading counts as logged, so the about-to-power-off flag is cleared and logging is set true.
    setLastBatteryLevel(getLastBatteryLevel());
    setAboutToAutoPowerOffStatus(false);
    setLoggingStatus(true);

    // Get the temperature readings
    TemperatureReading temperatureReading = null;
    if (hasManualTemperature()) {
        temperatureReading = new TemperatureReading(getManualTemperatureCelsius());
    }
    else {
        temperatureReading = new TemperatureReading(temperatureValue, isInTesting());
    }
    setLastTemperature(temperatureReading);
    checkAlarmTrigger(temperatureReading);

    // Get the electrode readings
    if (hasElectrode()) {
        getElectrode().onReadingReceived(voltage, temperatureReading);
        checkAlarmTrigger(getElectrode().getLastReadings().getPrimaryReading());
    }

    // Broadcast reading values
    sendReadingReceivedBroadcast();
}

@Override
public void onLogReadingReceived(int logSession, int logIndex, int voltageValue, int temperatureValue) {
    setLastBatteryLevel(getLastBatteryLevel());
    setAboutToAutoPowerOffStatus(false);
    setLoggingStatus(true);

	// Get the temperature readings
	TemperatureReading temperatureReading;
    if (hasManualTemperature()) {
    	temperatureReading = new TemperatureReading(getManualTemperatureCelsius());
    }
    else {
    	temperatureReading = new TemperatureReading(temperatureValue, isInTesting());
	}
    setLastTemperature(temperatureReading);	    
    checkAlarmTrigger(getLastTemperature());
	    
    // Get the electrode readings
    if (hasElectrode()) {
	    getElectrode().onReadingReceived(voltageValue, temperatureReading);
	    checkAlarmTrigger(getElectrode().getLastReadings().getPrimaryReading());
    }
    
	// No broadcast is sent for a log reading. The row goes to processLogRow as visible, with null
	// electrode readings when no electrode is attached.
	processLogRow(true, logSession, logIndex, hasElectrode() ? getElectrode().getLastReadings() : null, temperatureReading);
}

@Override
public void onRequestedLogRetrieved(boolean visible, int logSession, int logIndex, int voltageValue, int temperatureValue, boolean isExtTemp) {
    // Get the temperature readings
    TemperatureReading temperatureReading;
    if (hasManualTemperature()) {
        temperatureReading = new TemperatureReading(getManualTemperatureCelsius());
    }
    else {
        temperatureReading = new TemperatureReading(temperatureValue, isInTesting());
    }
    // The cap's stored temperature is left untouched here; the reading is only checked against the
    // alarms and passed on to processLogRow.
    checkAlarmTrigger(temperatureReading);

    // Get the electrode readings
    ElectrodeReadings electrodeReadings = null;
    if (hasElectrode()) {
        // compileReadings is used instead of onReadingReceived, and its result, rather than
        // getLastReadings(), feeds both the alarm check and the log row.
        electrodeReadings = getElectrode().compileReadings(voltageValue, temperatureReading);
        checkAlarmTrigger(electrodeReadings.getPrimaryReading());
    }

    // Process the log row
    processLogRow(visible, logSession, logIndex, electrodeReadings, temperatureReading);
}

	
// ** METHODS **
public static String convertByteArrayToUUIDString(String byteString) {
	// Spaces are stripped, then hyphens are inserted at 8, 13, 18 and 23, each index counting the
	// hyphens already added. This gives an 8-4-4-4-12 layout for 32 hex characters. Fewer than 20
	// characters after stripping makes insert throw StringIndexOutOfBoundsException.
	byteString = byteString.replace(" ", "");
	byteString = new StringBuilder(byteString).insert(8, "-").toString();
	byteString = new StringBuilder(byteString).insert(13, "-").toString();
	byteString = new StringBuilder(byteString).insert(18, "-").toString();
	byteString = new StringBuilder(byteString).insert(23, "-").toString();
	return byteString;
}

public static String byteArrayToHexString(byte[] bytes) {
	String hexString="";
	for (byte b: bytes) {
        // Each byte becomes two lowercase hex digits plus a space, so the result ends with a
        // space. Negative bytes print as their unsigned value, e.g. -1 as "ff ".
        hexString += String.format("%02x ", b);
	}
	return hexString;
}

} // end class
