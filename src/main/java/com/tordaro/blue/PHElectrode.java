/*
 * Converts electrode millivolts to pH and back through the Nernst helpers inherited from
 * Electrode, with E0 at 0 V and charge 1. Everything is shifted by 7, so pH 7 corresponds to a
 * reaction quotient of zero. A calibration supplies the fitted slope and intercept; without one
 * the conversion uses slope 1.0 and intercept 0.0. getElectrodeHealth checks a calibration by
 * feeding pH 7 back through the voltage formula and requiring a result within ±0.02 of zero.
 * Values near pH 4, 7 and 10 map to their buffer colours, and the raw millivolts serve as the
 * secondary reading.
 */
package com.tordaro.blue;

import android.content.Context;

import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.EmptyReading;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.PHReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.Thermistor;
import com.tordaro.blue.util.ZLog;

public class PHElectrode extends Electrode {
	
// ** CONSTANTS **
private final static String TAG = "PHElectrode";	
	
// ** CONSTRUCTORS **
public PHElectrode(ElectrodeDTO dto) {
	super(dto);
}
	
// ** OVERRIDE METHODS **
@Override
public Reading getPrimaryReading(CalibrationDTO calibration, MillivoltReading millivolt, TemperatureReading temperatureReading) {
	// With no calibration an EmptyReading is returned. Unlike getCalibratedVoltage, this path does
	// not fall back to the latest stored calibration.
	Reading reading = new EmptyReading();
	if (calibration != null) {
		// Determine the coefficients (A and B) of the line for the electrode fit
		double b_slope = calculateLineOfBestFitM(calibration);
		// The formula's slope is the line-of-best-fit slope, while the intercept is derived from
		// the actual slope.
		double a_line_intercept = calculateCOfLine(calibration, calculateActualSlope(calibration));
		// getValue returns null when the millivolt value or the temperature is null, and that null
		// goes into the PHReading.
		reading = new PHReading(getValue(b_slope, a_line_intercept, millivolt.getValue(), temperatureReading.getKelvin()));
	}
	return reading;
}
	
public Double getValue(double b_slope, double a_line_intercept, Double voltage, Double temperature) {	
	Double value=null;
	double electrodeSlope = b_slope;
	
	if (voltage != null && temperature != null) {
		// Millivolts are divided by 1000 to give volts. Adding 7.0 turns the log10 reaction
		// quotient into pH, so e.g. a result of -1.0 gives pH 6.0.
		value = calculateNernstLog10ReactionQuotientValue(voltage / 1000.0, getE0Volts(), a_line_intercept, electrodeSlope, temperature, getIonChargeForType()) + 7.0;
	}
	else {
		ZLog.WARNING(TAG, "getCalibratedValue(): input args are null");
	}
	return value;
}
	
@Override
public Reading getUncalibratedReading(MillivoltReading millivolt, TemperatureReading temperatureReading) {
	// Slope 1.0 and intercept 0.0 are the same line getUncalibratedVoltage uses, so a value can be
	// shown before any calibration exists.
	return new PHReading(getValue(1.0, 0.0, millivolt.getValue(), temperatureReading.getKelvin()));
}
	
@Override
public Reading getSecondaryReading(MillivoltReading millivolt, Reading primaryReading, TemperatureReading temperatureReading) {
	return millivolt;
}

@Override
public double getCalibratedVoltage(CalibrationDTO calibration, double pH, double temperature) {
	
	// The fallback order is the supplied calibration, then the latest stored one, then slope 1.0
	// with intercept 0, which matches getUncalibratedVoltage.
	if (calibration == null) {
		ZLog.WARNING(TAG, "getCalibratedVoltage(): using most recent calibration as calibration dto was not supplied");
		calibration = getLatestCalibration();
	}
	
	double a_line_intercept;
	double b_slope;
	
	if (calibration != null) {
		// Determine the coefficients (A and B) of the line for the electrode fit
		b_slope = calculateLineOfBestFitM(calibration);
		a_line_intercept = calculateCOfLine(calibration, calculateActualSlope(calibration));
	}
	else {
		ZLog.ERROR(TAG, "getCalibratedVoltage(): calibration was STILL null - getting UNCALIBRATED voltage");
		a_line_intercept =0;
		b_slope = 1.0;
	}
	// Subtracting 7 turns pH into a reaction quotient, the inverse of the +7 in getValue; e.g. pH
	// 4 gives -3.0.
	return calculateNernstVoltage(pH - 7.0, getE0Volts(),  a_line_intercept, b_slope, temperature, getIonChargeForType());
}

@Override
public double getUncalibratedVoltage(double value, double temperature) {
	return calculateNernstVoltage(value - 7.0, getE0Volts(), 0.0, 1.0, temperature, getIonChargeForType());
}

@Override
public boolean hasSecondaryValue() {
	return true;
}
	
@Override
public boolean isCalibrationRequiredForLogging() {
	return true;
}
	
// ** ABSTRACT METHODS **
@Override
public double getTestMVIncrementValue() {
	return 30.0;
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
	return 0.2;
}

@Override
public double getAccuracyOkayThreshold(Double correctAnswer) {
	return 0.5;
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
	return 0;
}

@Override
public String getSecondaryUnits() {
	return "mV";
}

@Override
public int doGetColourForValue(double value) {
	int colour = R.color.text;
	// Each band is ±0.25 around a buffer pH and includes its ends. So 3.9 gets the pH4 colour,
	// while 5.0 falls outside every band, logs an error and keeps the text colour.
	if (value >= 3.75 && value <=4.25) {
		ZLog.DEBUG(TAG, "doGetColourForValue(): colour is pH4");
		colour = R.color.ph4;
	}
	else if (value >= 6.75 && value <=7.25) {
		ZLog.DEBUG(TAG, "doGetColourForValue(): colour is pH7");
		colour = R.color.ph7;
	}
	else if (value >= 9.75 && value <=10.25) {
		ZLog.DEBUG(TAG, "doGetColourForValue(): colour is pH10");
		colour = R.color.ph10;
	}
	else {
		ZLog.ERROR(TAG, "doGetColourForValue(): colour could not be determined");
	}
	return colour;
}

@Override
public int doGetStandardSolutionColour(double value) {

	ZLog.WARNING(TAG, "doGetStandardSolutionColour() not fully implemented");
	return R.color.grey_light;
}
	
@Override
public double getE0Volts() {
	return 0.0;
}

@Override
public double doReactionQuotientToValueConversion(double rq) {
	return convertReactionQuotientToPH(rq);
}

@Override
public double doValueToReactionQuotient(double value) {
	return convertPHToReactionQuotient(value);
}

private double convertPHToReactionQuotient(double ph) {
	//  for pH, the RQ is the pH minus 7.0
	return ph - 7.0;
}

private double convertReactionQuotientToPH(double RQ) {
	//  for pH, the RQ is the pH minus 7.0
	//  so the RQ plus 7.0 is pH
	return RQ + 7.0;
}

@Override
public double convertCompensatedValue(double value) {
	return value - 7.0;
}

@Override
public double getIonChargeForType() {
	return 1.0;
}
	
@Override
public Health getElectrodeHealth(CalibrationDTO calibrationDTO) {
	Health health = Health.POOR;
	// With no calibration, or a calibration that has no points, the electrode stays POOR.
	if (calibrationDTO != null && !calibrationDTO.calibrationPoints.isEmpty()) {
		// STEP 1: Determine the coefficients (A and B) of the line for the electrode fit.
		double referenceTemperature = Thermistor.convertCelsiusToKelvin(calibrationDTO.calibrationPoints.get(0).temperatureCelsius);
		double b_slope = calculateLineOfBestFitM(calibrationDTO);
		double a_line_intercept = calculateCOfLine(calibrationDTO, calculateActualSlope(calibrationDTO));
		
		// STEP 2: Run through the formula again, using value=7.0 (ie reactionQuotient of 0) to check we get a value close to 0
		double value = 7.0;
		double rq = doValueToReactionQuotient(value);
		// The check uses the first calibration point's temperature in Kelvin. With rq 0, e.g. a
		// result of 0.015 rates GOOD and 0.03 rates POOR.
		double reading = calculateNernstVoltage(rq, getE0Volts(),  a_line_intercept, b_slope, referenceTemperature, getIonChargeForType());
		
		// Now ensure the value is close to 0 (within +/- 0.02)
		if (-0.02 <= reading && 0.02 >= reading) {
			health = Health.GOOD;
		}
		else {
			health = Health.POOR;
		}
	}
	return health;
}

@Override
public String[] getLogCSVColumnHeadings(Context context) {
	// pH adds no log CSV columns, and both CSV hooks return null rather than an empty array.
	return null;
}

@Override
public String[] getLogCSVExtraRowData(Context context, ElectrodeReadings readings) {
	return null;
}

@Override
public CalibrationDTO doPostCalibrationOperations(CalibrationDTO previousCalibrationDTO, CalibrationDTO newCalibrationDTO) {
	// The new calibration is returned unchanged and the previous one is ignored.
	return newCalibrationDTO;
}

@Override
public boolean isReadyToShowReadings() {
	return true;
}
	
} // end class
