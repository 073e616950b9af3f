/*
 * Reports the raw millivolt reading as both the uncalibrated and the primary reading. When the DTO
 * has a zeroReference, the secondary reading is relative millivolts, the reading minus that
 * reference. Calibration is not required for logging, and the log CSV gains one rel mV column.
 * Fixed thresholds are supplied for sensitivity, speed and stability, and accuracy thresholds are
 * a percentage of the expected answer. The Nernst, colour, health and calibration hooks throw
 * NotImplementedException, so callers must not reach them for this type.
 */
package com.tordaro.blue;

import android.content.Context;

import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.EmptyReading;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.RelativeMillivoltsReading;
import com.tordaro.blue.readings.TemperatureReading;

import org.apache.commons.lang3.NotImplementedException;

public class ORPElectrode extends Electrode {
// ** CONSTANTS **
private final static String TAG = "ORPElectrode";

// ** CONSTRUCTORS **
public ORPElectrode(ElectrodeDTO dto) {
	super(dto);
}
	
// ** OVERRIDE METHODS **
@Override
public Reading getUncalibratedReading(MillivoltReading millivolt, TemperatureReading temperatureReading) {
	return millivolt; // no uncalibrated in this context for ORP (eg for ph, to show before calibration)
}
	
@Override
public Reading getPrimaryReading(CalibrationDTO calibration, MillivoltReading millivolt, TemperatureReading temperatureReading) {
	return millivolt;
}
	
@Override
public Reading getSecondaryReading(MillivoltReading millivolt, Reading primaryReading, TemperatureReading temperatureReading) {
	// getSecondaryCalibratedValue returns null when there is no zero reference or no millivolt
	// value, and that null yields an EmptyReading.
	Double relativeMillivolts = getSecondaryCalibratedValue(millivolt.getValue());
	if (relativeMillivolts != null) {
    	return new RelativeMillivoltsReading(relativeMillivolts);
    }
    // else
    return new EmptyReading();
}

public Double getSecondaryCalibratedValue(Double value) {
	if (hasSecondaryValue() && value != null) {
    	// E.g. a 250.0 mV reading with zeroReference 200.0 gives 50.0 rel mV.
    	return value - getDTO().zeroReference;
    }
	else {
		return null;
	}
}

@Override	
public boolean hasSecondaryValue() {
	if (getDTO().zeroReference != null) {
		return true;
	}
	return false;
}
	
@Override
public boolean isCalibrationRequiredForLogging() {
	return false;
}
	
// ** ABSTRACT METHODS **
@Override
public double getTestMVIncrementValue() {
	return 10.0;
}

@Override
public double getCalibratedVoltage(CalibrationDTO calibration, double value, double temperature) {
	throw new NotImplementedException("");
}

@Override
public double getUncalibratedVoltage(double value, double temperature) {
	throw new NotImplementedException("");
}

@Override
protected double getSensitivityGoodPercentageThreshold() {
	return 5.0;
}

@Override
protected double getSensitivityOkayPercentageThreshold() {
	return 9.0;
}

@Override
public double getAccuracyGoodThreshold(Double correctAnswer) {
	// 10% of correct answer is good
	double tenPercent = 10.0;
	// correctAnswer is unboxed, so it must not be null. For an expected 200.0 mV the good
	// threshold is 20.0 mV.
	return (correctAnswer * tenPercent)/100.0;
}

@Override
public double getAccuracyOkayThreshold(Double correctAnswer) {

	// 15% of correct answer is okay
	double fifteenPercent = 15.0;
	// With the same 200.0 mV answer, the okay threshold is 30.0 mV.
	return (correctAnswer * fifteenPercent)/100.0;
}

@Override
protected double getOkaySpeedThreshold() {
	return 1.5;
}

@Override
protected double getGoodSpeedThreshold() {
	return 3.0;
}

@Override
protected double getRawChangeStableThreshold() {
	return 9.0;
}

@Override
public double getExpectedDecadeIncreaseInMVForIonType() {
	throw new NotImplementedException("");
}

@Override
public String getSecondaryUnits() {
	return "rel mV";
}

@Override
public int doGetColourForValue(double value) {
	throw new NotImplementedException("");
}

@Override
public int doGetStandardSolutionColour(double value) {
	throw new NotImplementedException("");
}


@Override
public double getE0Volts() {
	throw new NotImplementedException("");
}

@Override
public String[] getLogCSVColumnHeadings(Context context) {
	return new String[] {"rel mV"};
}

@Override
public String[] getLogCSVExtraRowData(Context context, ElectrodeReadings readings) {
	// The single value lines up with the one rel mV heading. Without a zero reference, the
	// localised "disabled" string fills the column instead of a number.
	return new String[] {
        (hasSecondaryValue()) ? readings.getSecondaryReading().getValueString() : context.getString(R.string.disabled_capitals)
	};
}

@Override
public boolean isReadyToShowReadings() {
	throw new NotImplementedException("");
}

@Override
public double doReactionQuotientToValueConversion(double rq) {
	throw new NotImplementedException("");
}

@Override
public double doValueToReactionQuotient(double value) {
	throw new NotImplementedException("");
}

@Override
public double convertCompensatedValue(double val) {
	throw new NotImplementedException("");
}

@Override
public Health getElectrodeHealth(CalibrationDTO calibrationDTO) {
	throw new NotImplementedException("");
}

@Override
public double getIonChargeForType() {
	throw new NotImplementedException("");
}

@Override
public CalibrationDTO doPostCalibrationOperations(CalibrationDTO previousCalibrationDTO, CalibrationDTO newCalibrationDTO) {
	throw new NotImplementedException("");
}


} // end class
