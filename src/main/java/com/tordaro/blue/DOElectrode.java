package com.tordaro.blue;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.readings.AirPercentReading;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.EmptyReading;
import com.tordaro.blue.readings.MGLReading;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.O2PercentReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.Thermistor;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.apache.commons.lang3.NotImplementedException;

public class DOElectrode extends Electrode {
	
	private static final String TAG = "DOElectrode";
	
	private Double[][] mElectrodeResponseTable;

	public DOElectrode(ElectrodeDTO electrodeDTO) {
		super(electrodeDTO);
		mElectrodeResponseTable = compileElectrodeResponseTable();
	}
	
	@Override
	@NonNull
	public Reading getPrimaryReading(CalibrationDTO calibrationDTO, MillivoltReading millivoltReading, TemperatureReading temperatureReading) {
		Reading reading;
		if (calibrationDTO != null) {
			// Both %Air and %O2 outputs come from an O2 percentage, so %Air is derived by dividing
			// by 0.209. A calibrated value of 20.9 %O2 shows as 100 %Air.
			Double calibratedReadingForTemperatureAndRawMillivolts = getCalibratedValue(calibrationDTO, millivoltReading.getValue(), temperatureReading.getKelvin());
			if (getUnitsFromCalibration(calibrationDTO).equals("%Air")) {
				Double airPercent = convertO2PercentToAirPercent(calibratedReadingForTemperatureAndRawMillivolts);
				reading = new AirPercentReading(airPercent);
			} else if (getUnitsFromCalibration(calibrationDTO).equals("%O2")) {
				reading = new O2PercentReading(calibratedReadingForTemperatureAndRawMillivolts);
			} else {
				// Any calibration units other than %Air or %O2 fail here rather than produce a
				// reading of unknown meaning.
				throw new NotImplementedException("");
			}
		} else {
			reading = new EmptyReading();
		}
        return reading;
	}

	/**
	 * The Calibration must only hold two points. One single point calibration
	 * should have already been processed into two points as part of
	 * doPostCalibrationOperations() method 
	 * 
	 * @throws NullPointerException if the calibration doesn't have two points
	 */
	public Double getCalibratedValue(CalibrationDTO calibrationDTO, Double mv,
			Double currentTemperatureKelvin) {
		Double calibratedValue = null;
		if (mv != null && currentTemperatureKelvin != null) {
			// A single-point calibration only reaches this check after
			// doPostCalibrationOperations() has added its theoretical zero, so a point count other
			// than two means that step was skipped.
			if (calibrationDTO.calibrationPoints.size() == 2) {
				double[][] calibrationTable = getCalibrationTable(calibrationDTO, currentTemperatureKelvin);
				calibratedValue = getO2PercentValueFromCurve(calibrationTable, mv);
			} else {
				ZLog.ERROR(TAG, "calculateValueFromLineBetweenTwoPoints(): calibration does not have two points - it has " + calibrationDTO.calibrationPoints.size());
				throw new NullPointerException("getCalibratedReading(): calibration does not have two points. There should be a DOStandard and a ZeroSolution (either user-entered of theoretical)");
			}
		} else {
			ZLog.WARNING(TAG, "getCalibratedValue(): value(s) are null");
		}
		return calibratedValue;
	}

	@Override
	public double getExpectedDecadeIncreaseInMVForIonType() {
		return 50;
	}

	@Override
	public double getIonChargeForType() {
		return 1;
	}

	@Override
	public Reading getSecondaryReading(MillivoltReading millivoltReading, Reading primaryReading, TemperatureReading temperatureReading){
		// The primary reading's value is converted back using the electrode's current units, not
		// the units of the calibration that produced it.
		Double secondaryCalibrationValue = getSecondaryCalibratedValue(primaryReading.getValue(), temperatureReading.getCelsius());
		if (secondaryCalibrationValue != null){
			return new MGLReading(secondaryCalibrationValue);
		}else{
			return new EmptyReading();
		}
	}

	public Double getSecondaryCalibratedValue(Double primaryReading, Double currentTemperatureCelcius) {
		Double returnVal;
		if (isCalibrated()) {
			Double currentTemperatureKelvin = Thermistor.convertCelsiusToKelvin(currentTemperatureCelcius);
			String units = getUnitsForCurrentStatus();
			if (units.equals("%Air")) {
				returnVal = convertAirPercentToAbsoluteMGL(primaryReading, currentTemperatureKelvin);
			} else if (units.equals("%O2")) {
				// An O2 percentage is converted to air percent first because the mg/l formula
				// works from air saturation.
				returnVal = convertAirPercentToAbsoluteMGL(convertO2PercentToAirPercent(primaryReading), currentTemperatureKelvin);
			} else {
				ZLog.ERROR(TAG, "getSecondaryCalibratedValue(): returning null because of unhandled units '" + getUnitsForCurrentStatus() + "'");
				returnVal = null;
			}
		} else {
			ZLog.INFO(TAG, "getSecondaryCalibratedValue(): electrode is either not yet calibrated or no viable reading was input");
			returnVal = null;
		}
		return returnVal;
	}

	@Override
	public Reading getUncalibratedReading(MillivoltReading millivoltReading, TemperatureReading temperatureReading) {
		return new O2PercentReading(getUncalibratedValue(millivoltReading.getValue()));
	}

	/**
	 * Sets necessary default values in the electrodeDTO. It's important to know
	 * that this method should only be called ONCE when FIRST creating the
	 * electrode. After the user has started calibrating values like salinity
	 * and atmospehic pressure may change.
	 * 
	 * @param dto
	 *            the dto of the electrode to use when setting defaults
	 */
	@Override
	protected ElectrodeDTO setDefaultDTOValues(ElectrodeDTO dto) {
		// important to check if we have been created anew...
		if (dto.atmosphericPressure == null && dto.salinity == null) {
			dto.atmosphericPressure = getDefaultAtmosphericPressure();
			dto.atmosphericPressureUnits = getDefaultAtmosphericPressureUnits();
			dto.salinity = getDefaultSalinity();
			dto.salinityUnits = getDefaultSalinityUnits();
		} else {
			// already been set - nothing to do
			ZLog.INFO(TAG, "setDefaultsIfNull(): values have already been set.");
		}
		return dto;
	}

	public Double getUncalibratedValue(Double mv) {
		Double v;
		if (mv != null) {
			// fixed two-point curve used while the electrode is uncalibrated
			double[][] WEBER_FERRARI_TABLE = new double[2][2];
			// Row 0 holds millivolts and row 1 holds percentages, the same layout
			// getCalibrationTable() builds. Here 50 mV maps to 20.9% and 0 mV maps to 0%, so 25 mV
			// reads as about 10.45% O2.
			WEBER_FERRARI_TABLE[0][0] = 50.0; // 50mV in air
			WEBER_FERRARI_TABLE[1][0] = 20.9; // air
			WEBER_FERRARI_TABLE[0][1] = 0.0; // 0mV
			WEBER_FERRARI_TABLE[1][1] = 0.0; // 0% O2
			v = getO2PercentValueFromCurve(WEBER_FERRARI_TABLE, mv);
		} else {
			ZLog.WARNING(TAG, "getUncalibratedValue(): millivolts is null");
			v = null;
		}
		return v;
	}

	@Override
	public Electrode.Health getElectrodeHealth(CalibrationDTO dto) {
		ZLog.WARNING(TAG, "getElectrodeHealth(): needs implementing");
		return Health.GOOD;
	}

	public boolean hasExpectedSlope(CalibrationDTO calibrationDTO) {
		boolean result = true; 
		// Calibrations with any point count other than two are reported as having the expected
		// slope.
		if(calibrationDTO.calibrationPoints.size()==2){
			double actualSlope = getAverageMVChangeBetweenCalibrationPoints(calibrationDTO);
			double expectedSlope = getExpectedDecadeIncreaseInMVForIonType();
			double threshold = getExpectedSlopeThreshold(expectedSlope);
			// The bounds are exclusive, so a slope exactly at expected plus or minus the threshold
			// counts as outside.
			result = actualSlope > (expectedSlope - threshold) && actualSlope < (expectedSlope + threshold);
		}
		return result;
	}

	@Override
	public int doGetColourForValue(double value) {
		ZLog.WARNING(TAG, "doGetColourForValue() not fully implemented");
		return android.R.color.transparent;
	}

	@Override
	public int doGetStandardSolutionColour(double solution) {
		ZLog.WARNING(TAG, "doGetStandardSolutionColour() not fully implemented");
		return R.color.grey_light;
	}

	@Override
	public double getE0Volts() {
		throw new NotImplementedException("getE0Volts()");
	}

	@Override
	public boolean hasSecondaryValue() {
		return isCalibrated();
	}

	/**
	 * Turns a single-point calibration into a two-point calibration by adding
	 * a theoretical zero point.
	 * 
	 * @param previousCalibrationDTO the previous calibration
	 * @param calibrationDTO the calibration just taken
	 * @return the given calibrationDTO
	 */
	@Override
	public CalibrationDTO doPostCalibrationOperations(CalibrationDTO previousCalibrationDTO, CalibrationDTO calibrationDTO) {
		// Only a calibration with exactly one point gets a zero point added; empty and multi-point
		// calibrations are returned unchanged.
		if (isSinglePointCalibration(calibrationDTO)) {
			/* Convert single point calibration to 2 point */

			calibrationDTO = addTheoreticalZeroPoint(calibrationDTO);

		} else {

			ZLog.WARNING(TAG,
					"doPostCalibrationOperations(): there either no calibration points or the user has done a 2-point calibration");
		}

		return calibrationDTO;
	}

	@Override
	public double getCalibratedVoltage(CalibrationDTO calibrationDTO, double raw, double tempC) {
		if (calibrationDTO == null) {
			ZLog.WARNING(TAG, "getCalibratedVoltage(): using most recent calibration as calibration dto was not supplied"); 
			calibrationDTO = getLatestCalibration();
		}

		double slope;
		double intercept;

		if (calibrationDTO != null){
			slope = calculateLineOfBestFitM(calibrationDTO);
			double actualSlope = calculateActualSlope(calibrationDTO);
			intercept = calculateCOfLine(calibrationDTO, actualSlope);
		}else{
			ZLog.ERROR(TAG, "getCalibratedVoltage(): calibration was STILL null - getting UNCALIBRATED voltage");
			slope = 1.0;
			intercept = 0.0;
		}

		// getE0Volts() always throws for this electrode, so this call never returns normally.
		return calculateNernstVoltage(raw, getE0Volts(), intercept, slope, tempC, getIonChargeForType());
	}

	@Override
	public double getUncalibratedVoltage(double raw, double tempC) {
		return calculateNernstVoltage(raw - 7, getE0Volts(), 0, 1.0, tempC, getIonChargeForType());
	}

	@Override
	public double convertCompensatedValue(double value) {
		return value;//Nothing to do
	}

	/**
	 * @param calibrationDTO
	 * @return the same calibrationDTO passed into it but with a theoretical
	 * calibration point added
	 */
	private CalibrationDTO addTheoreticalZeroPoint(CalibrationDTO calibrationDTO) {
		CalibrationPointDTO theoreticalZeroPoint = new CalibrationPointDTO();
		theoreticalZeroPoint.value = 0.0;
		theoreticalZeroPoint.millivolt = 0.0;
		// The theoretical point copies the real point's temperature, so compensating its 0 mV for
		// temperature still gives 0 mV.
		theoreticalZeroPoint.temperatureCelsius = calibrationDTO.calibrationPoints.get(0).temperatureCelsius;// Take temp from the real cal point
		theoreticalZeroPoint.electrodeSpeed = calibrationDTO.calibrationPoints.get(0).electrodeSpeed;
		theoreticalZeroPoint.isTheoretical = true; // this is a theoretical
		// zero standard
		theoreticalZeroPoint.calibration = calibrationDTO; 

		// Adding to the list changes the DTO passed in, so the caller's object gains the extra
		// point as well as the returned one.
		calibrationDTO.calibrationPoints.add(theoreticalZeroPoint);
		theoreticalZeroPoint.calibration = calibrationDTO;
		return calibrationDTO;
	}

	/**
	 * @param calibrationDTO
	 * @return true iff the calibration only holds one point
	 */
	private boolean isSinglePointCalibration(CalibrationDTO calibrationDTO) {
		// This is true only when the size is exactly one.
		return calibrationDTO.calibrationPoints.size() < 2
				&& calibrationDTO.calibrationPoints.size() == 1;
	}

	/**
	 * @param calibrationDTO
	 * @return the calibration points of the given calibration as a 2d array. x
	 *         is the mv reading and y is DO percentage
	 * 
	 * @throws NullPointerException
	 *             if we don't understand the units of the calibration point
	 */
	private double[][] getCalibrationTable(
			CalibrationDTO calibrationDTO, double currentTemperatureKelvin) {
		// Columns follow the order of the calibration points. A point that matches none of the
		// three kinds leaves its column at 0 mV and 0%.
		double[][] calibrationTable = new double[2][calibrationDTO.calibrationPoints
		                                  				.size()];
		for (int i = 0; i < calibrationDTO.calibrationPoints.size(); i++) {
			CalibrationPointDTO calibrationPoint = calibrationDTO.calibrationPoints
					.get(i);
			// A point is checked for an air environment first, so a point with both a DO
			// environment and a zero solution is treated as measured in air.
			if (isMeasuredInAir(calibrationPoint)) {
				// The stored millivolts are rescaled to the current temperature, because a DO
				// probe's output in air changes strongly with temperature.
				calibrationTable[0][i] = getCompensatedMillivoltsForCurrentReadingTemperature(
						calibrationPoint.millivolt,
						calibrationPoint.temperatureCelsius,
						currentTemperatureKelvin);
				Double o2Percentage;
				// The environment's value is read in the electrode's current units, and the table
				// always holds O2 percent.
				if (getUnitsForCurrentStatus().equals("%Air")) {
					o2Percentage = convertAirPercentToO2Percent(calibrationPoint.doEnvironment.specification.value);
				} else if (getUnitsForCurrentStatus().equals("%O2")) {
					o2Percentage = calibrationPoint.doEnvironment.specification.value;
				} else {
					throw new NullPointerException("");// TODO maybe put into
					// helpful method. Although
					// this will still occur no
					// matter what
				}
				calibrationTable[1][i] = o2Percentage;
			} else if (isTheoreticalZero(calibrationPoint)) {
				calibrationTable[0][i] = 0.0;
				// A theoretical zero point must carry the value 0.0; any other value fails this
				// assertion.
				Assert.assertEquals(calibrationPoint.value, Double.valueOf(0.0));
				Double value = calibrationPoint.value;
				calibrationTable[1][i] = value;
			} else if (isZeroViaSolution(calibrationPoint)) {
				calibrationTable[0][i] = getCompensatedMillivoltsForCurrentReadingTemperature(
						calibrationPoint.millivolt,
						calibrationPoint.temperatureCelsius,
						currentTemperatureKelvin);
				// A zero solution's value goes into the table as it is, with no conversion between
				// %Air and %O2.
				calibrationTable[1][i] = calibrationPoint.zeroSolution.specification.value;
			}
		}
		return calibrationTable;
	}

	/**
	 * Expected units are either %Air or %O2
	 * 
	 * @param value
	 *            the value to maintain
	 * @param units
	 *            the units to allow us to know which units are being
	 *            understanding
	 * @return the value, converted from air percentage to O2 percentage for %O2
	 * @throws NotImplementedException
	 *             if the units are not handled
	 */
	private double maintainAirUnits(String units, double value) {
		if (units.equals("%Air")) {

		} else if (units.equals("%O2")) {
			value = convertAirPercentToO2Percent(value);
		} else {
			ZLog.ERROR(TAG, "convertValueForCalibrantToCurrentUnits(): unhandled units '" + units + "'");
			throw new NotImplementedException("");// TODO maybe put into helpful method. Although this will still occur no matter what
		}
		return value;
	}

	/**
	 * Expected units are either %Air or %O2
	 * 
	 * @param value
	 *            the value to maintain
	 * @param units
	 *            the units to allow us to know which units are being
	 *            understanding
	 * @return the O2 Percentage value
	 * @throws NotImplementedException
	 *             if the units are not handled
	 */
	public double maintainO2Units(String units, double value) {
		if (units.equals("%Air")) {
			value = convertAirPercentToO2Percent(value);
		} else if (units.equals("%O2")) {

		} else {
			ZLog.ERROR(TAG, "convertValueForCalibrantToCurrentUnits(): unhandled units '" + units + "'");
			throw new NotImplementedException("");// TODO maybe put into helpful method. Although this will still occur no matter what
		}
		return value;
	}

	@Override
	public boolean isReadyToShowReadings() {
		return isCalibrated();
	}

	private Double convertO2PercentToAirPercent(Double o2Percentage) {
		Double airPercentage = null;
		if (o2Percentage != null) {
			// The fraction 0.209 is oxygen's share of air. Example: 10.45 %O2 becomes 50 %Air. A
			// null input gives a null result.
			airPercentage = o2Percentage / 0.209;
		}
		return airPercentage;
	}

	public static double convertAirPercentToO2Percent(double airPercentage) {
		// This is the reverse of convertO2PercentToAirPercent(). Example: 100 %Air becomes 20.9
		// %O2.
		return airPercentage * .209;
	}

	/**
	 * @param calibrationPoint
	 * @return true iff this calibration point was user-entered zero solution
	 */
	public static boolean isZeroViaSolution(
			CalibrationPointDTO calibrationPoint) {
		return calibrationPoint.zeroSolution != null;
	}

	/**
	 * @param calibrationPoint
	 * @return true iff this calibration point was a user-indicated one during calibration 
	 * OR a default theoretical one added during post-calibration operations
	 */
	public static boolean isTheoreticalZero(
			CalibrationPointDTO calibrationPoint) {
		// A point counts as a theoretical zero only when it has neither a DO environment nor a
		// zero solution and is flagged as theoretical.
		return calibrationPoint.doEnvironment == null && calibrationPoint.zeroSolution == null && calibrationPoint.isTheoretical;
	}

	/**
	 * @param calibrationPoint
	 * @return true iff this calibration point did actually have a DOEnvironment (ie. user did a full calibration)
	 */
	public static boolean isMeasuredInAir(CalibrationPointDTO calibrationPoint) {
		return calibrationPoint.doEnvironment != null;
	}

	/**
	 * Note that DO probe millivolts change quite significantly over tempreature
	 * when measuring on air. Gradually compensate millivolt value to whatever
	 * temperature the actual reading is represenitng
	 * 
	 * @param measuredMillivolts
	 *            the mv of the old reading
	 * @param temperatureCelcius
	 *            the current representative temperature whilst this mv was
	 *            recording
	 * @param currentTemperatureKelvin
	 *            the new temperature we want to use
	 * @return the given millivolts multiplied by the getElectrodeResponse value
	 *         of the current temperature divided by the getElectrodeResponse
	 *         of the temperature the millivolts were recorded at
	 */
	private double getCompensatedMillivoltsForCurrentReadingTemperature(
			double measuredMillivolts, double temperatureCelcius,
			double currentTemperatureKelvin) {
		double currentTemperatureCelcius = Thermistor
				.convertKelvinToCelsius(currentTemperatureKelvin);
		double currentResponse = getElectrodeResponse(currentTemperatureCelcius); 
		double recordedResponse = getElectrodeResponse(temperatureCelcius); 
		// Example: 40 mV recorded at 20 °C (response 100) and read at 30 °C (response 136) becomes
		// 40 × 136 / 100 = 54.4 mV.
		return measuredMillivolts * (currentResponse / recordedResponse); 
	}

	/**
	 * @param currentTemperatureCelcius
	 *            the current temperatures in degrees cecils
	 * @return the electrode response at the given temperature
	 */
	private double getElectrodeResponse(double currentTemperatureCelcius) {
		return doGetValueForCalibrantUsingTemperature(mElectrodeResponseTable,
				currentTemperatureCelcius);
	}

	private Double[][] compileElectrodeResponseTable() {
		// Row 0 holds temperatures in °C in ascending 10-degree steps, and row 1 holds the
		// response at each of those temperatures. Only the ratio of two responses is ever used.
		Double[][] table = new Double[2][6];
		table[0][0] = 0.0;
		table[0][1] = 10.0;
		table[0][2] = 20.0;
		table[0][3] = 30.0;
		table[0][4] = 40.0;
		table[0][5] = 50.0;
		table[1][0] = 50.0;
		table[1][1] = 72.0;
		table[1][2] = 100.0;
		table[1][3] = 136.0;
		table[1][4] = 182.0;
		table[1][5] = 238.0;
		return table;
	}

	/**
	 * Fit the given 2d calibrationNDArray into the curveTable and take the
	 * linear interpolation at the raw millilvolts value
	 * 
	 * @param calibartionNDArray
	 *            holds the calibrationPoints to be plotted onto the curveTable
	 * @param raw
	 *            the raw millivolts to be inserted into the fitted linear
	 *            interpolation
	 * @return the % O2 percentage if this DO grid were to be placed into the
	 *         given 2d calibrationNDArray until this sensor was next calibrated
	 */
	private Double getO2PercentValueFromCurve(double[][] calibartionNDArray,
			double raw) {
		double calibrationM = calculateM(calibartionNDArray[0],
				calibartionNDArray[1]);
		double calibrationC = calculateC(calibartionNDArray[0],
				calibartionNDArray[1], calibrationM);
		// The slope and intercept work on fractions, so the result is multiplied by 100 to return
		// a percentage.
		return calculateY(calibrationM, raw, calibrationC) * 100;
	}

	private double calculateM(double[] millivolts, double[] percentages) {
		// Percentages are divided by 100 so the line maps millivolts to a fraction. Two points
		// with the same millivolts divide by zero, which gives an infinite or NaN slope rather
		// than an exception.
		return (percentages[0] / 100 - percentages[1] / 100) / (millivolts[0] - millivolts[1]);
	}

	private double calculateC(double[] millivolts, double[] percentages, double M) {
		// The intercept is fixed from the first point, so the line passes through point 0 and has
		// slope M.
		return (percentages[0] / 100 - M * millivolts[0]);
	}

	private Double calculateY(double M, double x, double C) {
		return M * x + C;
	}

	private Double convertAirPercentToAbsoluteMGL(Double airPercent, Double temperatureKelvin) {
		Double returnVal;
		if (airPercent != null && temperatureKelvin != null) {
			double maxConcentrationSeaLevelFreshWater = getMaxConcentrationSeaLevelFreshWater(temperatureKelvin);

			double salinityFactor = getSalinityFactor(temperatureKelvin);

			double atmosphericPressureFactor = getAtmosphericPressureFactor(temperatureKelvin);

			// The fresh-water saturation at sea level is scaled by the air fraction, then by
			// salinity and by pressure. At 100% air, zero salinity and 1 atm, this gives the
			// saturation value unchanged.
			returnVal = maxConcentrationSeaLevelFreshWater * (airPercent / 100) * salinityFactor * atmosphericPressureFactor;
		} else {
			ZLog.WARNING(TAG, "convertAirPercentToAbsoluteMGL(): input args are null");
			returnVal = null;
		}
		return returnVal;
	}

	/**
	 * @param temperatureKelvin
	 *            the temperature to use when calculating this semi complicated
	 *            function
	 * @return the maximum oxygen concentration of fresh water at sea level
	 */
	private double getMaxConcentrationSeaLevelFreshWater(double temperatureKelvin) {
		// This is the natural log of saturated oxygen concentration in mg/l, written as a
		// polynomial in 1/T, and T must be in kelvin.
		return Math.exp(-139.34411
				+ ((1.575701 * Math.pow(10, 5)) / temperatureKelvin)
				- ((6.642308 * Math.pow(10, 7)) / (Math.pow(temperatureKelvin,
						2)))
						+ ((1.2438 * Math.pow(10, 10)) / (Math
								.pow(temperatureKelvin, 3)))
								- ((8.621949 * Math.pow(10, 11)) / (Math
										.pow(temperatureKelvin, 4))));
	}

	/**
	 * @param temperatureKelvin
	 *            the temperature in kelvin
	 * @return the salinity factor
	 */
	private double getSalinityFactor(double temperatureKelvin) {
		double Tk = temperatureKelvin;
		double S = getSalinityInPartsPerThousand(getDTO().salinity, getDTO().salinityUnits);
		// With the default salinity of 0 ppt the exponent is 0, so the factor is exactly 1.
		return Math.exp(-S * (0.017674 - 10.754 / Tk + 2140.7 / Math.pow(Tk, 2)));
	}

	public double getAtmosphericPressureFactor(double temperatureKelvin) {
		double P = getAtmosphericPressureInAtmospheres(getDTO().atmosphericPressure, getDTO().atmosphericPressureUnits);
		double Bo2 = getSecondVirialCoefficientOfOxygen(temperatureKelvin);
		double p = getVaporPressureOfWaterInAtmospheres(temperatureKelvin);

		// At P = 1 atm the numerator and denominator are equal, so the factor is 1. Lower pressure
		// scales the concentration down.
		return (P - p) * (1 - Bo2 * P) / ((1 - Bo2) * (1 - p));
	}

	private double getSecondVirialCoefficientOfOxygen(double temperatureKelvin) {
		double Tc = Thermistor.convertKelvinToCelsius(temperatureKelvin);
		// Tc is in Celsius here, while the other gas-law terms use kelvin.
		return 9.75e-4 - (1.426 * Math.pow(10, -5)) * Tc + (6.436 * Math.pow(10, -8)) * Math.pow(Tc, 2);
	}

	/**
	 * @param temperatureKelvin
	 *            the temperature in kelvin
	 * @return the vapor pressure of water in atmospheres
	 */
	private double getVaporPressureOfWaterInAtmospheres(double temperatureKelvin) {
		return Math.exp(11.8571 - (3840.7 / temperatureKelvin) - (216961d / (Math.pow(temperatureKelvin, 2))));
	}

	private double getSalinityInPartsPerThousand(Double salinityValue, String salinityUnits) {
		if (salinityValue == null) {
			ZLog.ERROR(TAG, "getSalinityInPartsPerThousand(): salinity is not set!");
			throw new NullPointerException("");
		}
		if (salinityUnits == null) {
			ZLog.ERROR(TAG, "getSalinityInPartsPerThousand(): salinity units is not set!");
			throw new NullPointerException("");
		}
		double salinityInPartsPerThousand;
		// "ppt" is the only salinity unit accepted; any other unit throws, just as a missing value
		// does.
		if (salinityUnits.equals("ppt")) {
			salinityInPartsPerThousand = salinityValue;
		} else {
			ZLog.ERROR(TAG, "getSalinityInPartsPerThousand(): salinity is in a units that we do not handle! units = "+salinityUnits);
			throw new NullPointerException("");
		}
		return salinityInPartsPerThousand;
	}

	/**
	 * Converts the given atmospheric pressure into atmospheres.
	 * 
	 * @param atmosphericPressureValue
	 *            a value that is made understandable depending on the given
	 *            units
	 * @param atmosphericPressureUnit
	 *            a units not understandable without the atmosphericPressureValue
	 * @return the given atmospheric pressure converted into atmospheres
	 */
	private double getAtmosphericPressureInAtmospheres(Double atmosphericPressureValue, String atmosphericPressureUnit) {
		if (atmosphericPressureValue == null) {
			ZLog.ERROR(TAG, "getAtmosphericPressureInAtmospheres(): atmospheric pressure is not set!");
			throw new NullPointerException("");
		}
		if (atmosphericPressureUnit == null) {
			ZLog.ERROR(TAG, "getAtmosphericPressureInAtmospheres(): atmospheric pressure units is not set!");
			throw new NullPointerException("");
		}
		double atmosphericPressureInAtmospheres;
		// These unit strings must match those listed by getAllAtmosphericPressureUnits().
		if (atmosphericPressureUnit.equals("kPa")) {
			atmosphericPressureInAtmospheres = convertKiloPascalsToAtmospheres(atmosphericPressureValue);
		} else if (atmosphericPressureUnit.equals("in-Hg")) {
			atmosphericPressureInAtmospheres = convertInchesOfMercuryToAtmospheres(atmosphericPressureValue);
		} else if (atmosphericPressureUnit.equals("mm-Hg")) {
			atmosphericPressureInAtmospheres = convertMillimetresOfMercuryToAtmospheres(atmosphericPressureValue);
		} else if (atmosphericPressureUnit.equals("mbar")) {
			atmosphericPressureInAtmospheres = convertMillibarsToAtmospheres(atmosphericPressureValue);
		} else if (atmosphericPressureUnit.equals("atm")) {
			atmosphericPressureInAtmospheres = atmosphericPressureValue;
		} else {
			ZLog.ERROR(TAG, "getAtmosphericPressureInAtmospheres(): atmospheric pressure is in a units that we do not handle! units = "+atmosphericPressureUnit);
			throw new NullPointerException("");
		}
		return atmosphericPressureInAtmospheres;
	}

	private double convertKiloPascalsToAtmospheres(Double kiloPascals) {
		return kiloPascals / 101.325;
	}

	private double convertInchesOfMercuryToAtmospheres(Double inchesOfMercury) {
		return inchesOfMercury / 29.9213;
	}

	private double convertMillimetresOfMercuryToAtmospheres(Double millimetresOfMercury) {
		return millimetresOfMercury / 760.001;
	}

	private double convertMillibarsToAtmospheres(Double millibarValue) {
		return millibarValue / 1013.25;
	}

	
	@Override
	public double getAccuracyGoodThreshold(Double percentAccuracy) {
		return 0.2;
	}

	@Override
	public double getAccuracyOkayThreshold(Double percentAccuracy) {
		return 0.5;
	}

	@Override
	protected double getGoodSpeedThreshold() {
		return 3;
	}

	@Override
	protected double getOkaySpeedThreshold() {
		return 1.5;
	}

	@Override
	protected double getSensitivityGoodPercentageThreshold() {
		return 5;
	}

	@Override
	protected double getSensitivityOkayPercentageThreshold() {
		return 9;
	}

	@Override
	protected double getRawChangeStableThreshold() {
		return 9;
	}

	@Override
	public String getSecondaryUnits() {
		return "mg/l";
	}

	public static List<String> getAllAtmosphericPressureUnits() {
		List<String> units = new ArrayList<String>();
		units.add("kPa");
		units.add("in-Hg");
		units.add("mm-Hg");
		units.add("mbar");
		units.add("atm");
		return units;
	}

	public static List<String> getAllSalinityUnits() {
		List<String> units = new ArrayList<String>();
		units.add("ppt");
		return units;
	}

	public static double getDefaultAtmosphericPressure() {
		// The default of 101.325 kPa equals 1 atm, so a new electrode starts with a pressure
		// factor of 1.
		return 101.325;
	}

	public static String getDefaultAtmosphericPressureUnits() {
		return "kPa";
	}

	public static double getDefaultSalinity() {
		return 0.0d;
	}

	public static String getDefaultSalinityUnits() {
		return "ppt";
	}

	@Override
	public String[] getLogCSVColumnHeadings(Context context) {
		return new String[] {context.getString(R.string.units_mgl), context.getString(R.string.salinity), context.getString(R.string.salinity_units), context.getString(R.string.atmospheric_pressure), context.getString(R.string.atmospheric_pressure_units)};
	}

	@Override
	public String[] getLogCSVExtraRowData(Context context, ElectrodeReadings electrodeReadings) {
		// The order of these five values must match the headings returned by
		// getLogCSVColumnHeadings().
		String[] extraData = new String[5];
		Reading salinityReading = Reading.createFromValue(this.getDTO().salinity, this.getDTO().salinityUnits);
		Reading pressureReading = Reading.createFromValue(this.getDTO().atmosphericPressure, this.getDTO().atmosphericPressureUnits);
		extraData[0] = electrodeReadings.getSecondaryReading().getValueString();
		extraData[1] = salinityReading.getValueString();
		extraData[2] = salinityReading.getUnits();
		extraData[3] = pressureReading.getValueString();
		extraData[4] = pressureReading.getUnits();
		return extraData;
	}

	@Override
	public double getTestMVIncrementValue() {
		return 10;
	}

	@Override
	public double doReactionQuotientToValueConversion(double reactionQuotient) {
		throw new NotImplementedException("doReactionQuotientToValueConversion(): Cannot currently handle units '" + getUnitsForCurrentStatus() + "'");
	}

	@Override
	public double doValueToReactionQuotient(double value) {
		throw new NotImplementedException("doValueToReactionQuotient(): Cannot currently handle units '" + getUnitsForCurrentStatus() + "'");
	}

	@Override
	public boolean isCalibrationRequiredForLogging() {
		return true;
	}

	private Double convertO2ToMGL(double reading) {
		throw new NotImplementedException("convertO2ToMGL");
	}

	private Double convertAirToMGL(double reading) {
		throw new NotImplementedException("convertAirToMGL");
	}
}
