package com.tordaro.blue;

import android.content.Context;
import android.widget.Toast;

import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDAO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.EmptyReading;
import com.tordaro.blue.readings.MGLReading;
import com.tordaro.blue.readings.MMOLReading;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.PPMReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Model class for all ISE electrodes
 */
public class ISEElectrode extends Electrode 
{
	private static final String TAG = "ISEElectrode";

	/**
	 * Constructor
	 * @param electrodeDTO electrodeDTO to wrap
	 */
	public ISEElectrode(ElectrodeDTO electrodeDTO) 
	{
		super(electrodeDTO);
	}

	@Override
	public Reading getPrimaryReading(CalibrationDTO calibrationDTO, MillivoltReading rawMillivoltReading, TemperatureReading temperatureReading) 
	{
		Reading returnReading = null;
		
		// don't try and compute a reading if we don't have a calibration!
		if (calibrationDTO != null)
		{
			// the calculation is messy. have to deal with millivolts and no millivolts when calculating...
			// note the method below (getCalibratedValue) will deal with NULL millivolts...
			Double calibratedValue = getCalibratedValue(calibrationDTO, rawMillivoltReading.getValue());
			
			ZLog.DEBUG(TAG, "getPrimaryReading(): getUnitsForCurrentStatus() = " + this.getUnitsForCurrentStatus());
			
			// now handle the different possible responses as PPM, MG/L and MMOL here, skipping over how the value was calculated above
			if (getUnitsForCurrentStatus().equals("ppm"))
			{
				returnReading = new PPMReading(calibratedValue);
			}
			else if (getUnitsForCurrentStatus().equals("mg/l"))
			{
				returnReading = new MGLReading(calibratedValue);
			}
			else if (getUnitsForCurrentStatus().equals("mmol/l"))
			{
				returnReading = new MMOLReading(calibratedValue);
			}
			else
			{
				throw new NotImplementedException("Unknown units '" + getUnitsForCurrentStatus() + "'");
			}
		}
		else
		{
			returnReading = new EmptyReading();
		}
		
		return returnReading;		
	}
	
	/**
	 * Calculates the calibrated value, in whatever units is in use at the moment, from the supplied millivolts (raw) value
	 * @param calibrationDTO
	 * @param millivoltsValue
	 * @return the value in the current units (ppm/mg/l/mmol/l), or null if millivolts were supplied as null
	 */
	private Double getCalibratedValue(CalibrationDTO calibrationDTO, Double millivoltsValue)
	{
		Double value = null;
		
		if (millivoltsValue != null)
		{		
			// if for some reason we have nothing saved on the calibration dto, use line of best fit
			// (which also saves that choice onto the entity)
			if (calibrationDTO.isLineOfBestFit == null || calibrationDTO.isLineOfBestFit == true)
			{
				value = calculateValueFromLineOfBestFit(calibrationDTO, millivoltsValue);
			}
			else
			{
				value = calculateValueFromFittedLine(calibrationDTO, millivoltsValue);		
			}
		}
		else
		{
			ZLog.WARNING(TAG, "getCalibratedValue(): input millivolts is null");
		}	
	
		return value;
	}

	@Override
	public Reading getSecondaryReading(MillivoltReading rawMillivoltReading, Reading calibratedPrimaryReading,	TemperatureReading temperatureReading) 
	{
		// The raw millivolt reading is shown as the secondary value only once the electrode is
		// calibrated; before that an EmptyReading is returned.
		return this.isCalibrated() == true ? rawMillivoltReading : new EmptyReading();
	}

	@Override
	public double getCalibratedVoltage(CalibrationDTO calibrationDTO, double inputMillivolts, double temperature) 
	{
		// if calibration dto was not supplied, use most recent calibration.		
		if (calibrationDTO == null)
		{
			ZLog.WARNING(TAG, "getCalibratedVoltage(): using most recent calibration as calibration dto was not supplied");
			calibrationDTO = this.getLatestCalibration();
		}
		
		double m;
		double c;
		
		// if this method is called with no calibration, we assume we are just wanting the RAW voltage
		if (calibrationDTO != null)
		{
			m = calculateLineOfBestFitM(calibrationDTO);
			double actualSlope = calculateActualSlope(calibrationDTO);
			c = this.calculateCOfLine(calibrationDTO, actualSlope);
		}
		else
		{
			ZLog.ERROR(TAG, "getCalibratedVoltage(): calibration was STILL null - getting UNCALIBRATED voltage");
			m = 1.0;
			c = 0.0;
		}
		
		// With no calibration found, m = 1 and c = 0 leave the Nernst inputs unscaled and
		// unshifted, which gives the raw voltage.
		return calculateNernstVoltage(inputMillivolts, getE0Volts(), c, m, temperature, getIonChargeForType());
	}

	@Override
	public double getUncalibratedVoltage(double rawMillivolts, double temperature)
	{
		// call the nernst equation without applying the m (slope) and c values
		return calculateNernstVoltage(rawMillivolts - 7.0, getE0Volts(), 0.0, 1.0, temperature, getIonChargeForType());
	}

	@Override
	public double getE0Volts() 
	{
		return getStandardReductionPotential();
	}

	/** for ISE we need to convert a compensated reading to molarity from units. molarity is done by the nernst, so cannot convert more than once */
	@Override
	public double convertCompensatedValue(double rawValue) 
	{
		// return the value as the number of moles per litre. calculate this based on our current units
		// NOTE: this is like the rawValue, which was not in molarity (unlike the CO2 calc which is natively molarity)
		double value = getMolesPerLitreFromValue(this.getUnitsForCurrentStatus(), rawValue);

		// This returns the log10 of moles per litre, so callers get a logarithm rather than a
		// concentration. An unknown unit makes the Double null, and unboxing it here throws.
		return Math.log10(value);
	}

	@Override
	public CalibrationDTO doPostCalibrationOperations(CalibrationDTO oldCalibrationDTO, CalibrationDTO newCalibrationDTO)
	{
		// check whether we need to remove alarms as the units have changed
 		removeAlarmsIfUnitChange(oldCalibrationDTO, newCalibrationDTO); 

 		// returns the same calibrationDTO given to us
		return newCalibrationDTO;
	}

	@Override
	public boolean hasSecondaryValue() 
	{
		return this.isCalibrated();
	}
	
	/**
	 * Returns the ion's charge 
	 * @return +1 for eg Na, -1 for eg Cl
	 */
	@Override
	public double getIonChargeForType()
	{
		double charge = 0;
		
		String ionType = getDTO().specification.ionType;
		  
		if (ionType != null)
		{
			if (ionType.equalsIgnoreCase("Cu++"))
			{
				return 2;
			}
			else if (ionType.equalsIgnoreCase("F-"))
			{
				return -1;
			}
			else if (ionType.equalsIgnoreCase("Na+"))
			{
				return 1;
			}
			else if (ionType.equalsIgnoreCase("Cl-") || ionType.equalsIgnoreCase("Br-"))
			{
				return -1;
			}
			else if (ionType.equalsIgnoreCase("S2-"))
			{
				return -2;
			}
			else if (ionType.equalsIgnoreCase("Ca++"))
			{
				return 2;
			}
			else if (ionType.equalsIgnoreCase("NH3"))
			{
				return 1;
			}
			else if (ionType.equalsIgnoreCase("I-"))
			{
				return -1;
			}
			else if (ionType.equalsIgnoreCase("Pb2+") || ionType.equalsIgnoreCase("Cd2+"))
			{
				return 2;
			}
			else if (ionType.equalsIgnoreCase("ClO4-"))
			{
				return -1;
			}
			else if (ionType.equalsIgnoreCase("K+") || ionType.equalsIgnoreCase("NH4+"))
			{
				return 1;
			}
			else if (ionType.equalsIgnoreCase("Ba++"))
			{
				return 2;
			}
			else if (ionType.equalsIgnoreCase("CN-"))
			{
				return -1;
			}
			else if (ionType.equalsIgnoreCase("Ag+"))
			{
				return 1;
			}
			else if (ionType.equalsIgnoreCase("SCN-") || ionType.equalsIgnoreCase("NO3-") || ionType.equalsIgnoreCase("NO2-"))
			{
				return -1;
			}
			else if (ionType.equalsIgnoreCase("Cu++"))
			{
				return 2;
			}
			else if (ionType.equalsIgnoreCase("CO3--"))
			{
				return -2;
			}
			else if (ionType.equalsIgnoreCase("CaCO3"))
			{
				return 0;
			}
			else 
			{
				ZLog.ERROR(TAG, "getIonChargeForType(): unsupported ion type of '" + ionType + "'");
			}
		}
		
		// Unknown or null ion types fall through to a charge of 0. This makes
		// getExpectedDecadeIncreaseInMVForIonType divide by zero and return infinity. CaCO3
		// returns 0 explicitly.
		return charge;
	}

	/**
	 * Calculates the value for the given millivolts by looking at the line of best fit for the CalibrationDTO's points
	 */
	protected Double calculateValueFromLineOfBestFit(CalibrationDTO calibrationDTO, double millivoltsValue)
	{
		// Row 0 holds millivolts (x) and row 1 holds log10 of each standard's dilution (y), with
		// one column per calibration point.
		double results[][] = new double[2][calibrationDTO.calibrationPoints.size()];
		for (int i = 0; i < calibrationDTO.calibrationPoints.size(); i++)
		{
			// compute x and y. x = millivolts (x axis), y = log10 of the measured value (y axis)
			CalibrationPointDTO calibrationPointDTO = calibrationDTO.calibrationPoints.get(i);
			results[0][i] = calibrationPointDTO.millivolt;
			// A dilution of 0 gives log10 = -infinity, which poisons the least-squares fit.
			results[1][i] = Math.log10(calibrationPointDTO.standardInstance.dilutionInUnits);
		}
		
		// get the m and c values for y = mx + c where y = log10 ppm, x = mV. then get ppm as 10^y
		// y is NOT the calibrationpoint value, it is the log10 of the calibrationpoint value
		
		// find M & C thus finding line of best fit. can then use y = mx + c
		// where we need to calculate y, given x, y = mx + c
		
		double m = calculateLeastSquareM(results);
		double c = calculateLeastSquareC(results, m);
		
		// now calculate y using the m and c and x, then undo the log10
		double x = millivoltsValue;
		double y = m * x + c;
		
		// y is log10 of the concentration, so 10^y undoes it. For example, y = 0.3 gives about 2.0
		// in the current units.
		double value = Math.pow(10, y);
		
		// save as line of best fit first (so most recent calibration records will have this saved onto the entity)	
		if (calibrationDTO.isLineOfBestFit == null)
		{
			calibrationDTO.isLineOfBestFit = true;
			CalibrationDAO.getInstance().saveAsync(calibrationDTO);
		}

		return value;
	}
	
	/**
	 * Calculates the value for the given millivolts by interpolating between adjacent calibration points.
	 */
	protected Double calculateValueFromFittedLine(CalibrationDTO calibrationDTO, double millivoltsValue)
	{
		// sort the calibration points by dilution, descending
		Collections.sort(calibrationDTO.calibrationPoints, new CalibrationPointDilutionDescendingComparator());		
		
		Double value = null;
		int calCount = calibrationDTO.calibrationPoints.size();
				
		// get lower calibration, then higher calibration. 
		// then we can calculate the y (concentration) for a given x (mV)
		// this cycles through each adjacent pairing, getting for each pair m and c. then getting y
		// for each of the generated values
		double ms[] = new double[calCount];
		double cs[] = new double[calCount];
		for (int i = 0; i < calCount; i++)
		{
			CalibrationPointDTO lowerPoint = calibrationDTO.calibrationPoints.get(i);
			double x1 = lowerPoint.millivolt;
			double y1 = Math.log10(lowerPoint.standardInstance.dilutionInUnits);
			
			// NOTE: cycle through ALL calibration points, getting the values for each pair. THEN match the millivolts
			// up with the pair that brackets that value, can get the y (concentration) equivalent.
			if (i + 1 < calCount)			
			{
				CalibrationPointDTO higherPoint = calibrationDTO.calibrationPoints.get(i + 1);
				double x2 = higherPoint.millivolt;
				double y2 = Math.log10(higherPoint.standardInstance.dilutionInUnits);
							
				// Two points with equal millivolts make this division produce infinity or NaN.
				ms[i] = (y2 - y1) / (x2 - x1);
				cs[i] = y1 - ms[i] * x1;			
			}
			else
			{
				// NOTE: if we are on the last pair we have no point to go forward, instead use the previous pair for m & c
				// it doesn't matter if the supplied value is larger than the largest calibration point, 
				// this will just keep extrapolating with the last pairs m and c
				ms[i] = ms[i - 1];
				cs[i] = cs[i - 1];
			}
		}
		
		// cycle through the mV values, finding out which pair of calibration points to use for calculation		
		for (int i = 0; i < calCount; i++)
		{
			// find which m and c pair we need to use
			CalibrationPointDTO thisCalibrationPoint = calibrationDTO.calibrationPoints.get(i);
			// There is no break, so the last point whose millivolts are greater than or equal to
			// the input wins. If no point qualifies, the value from pair 0 stays.
			if (millivoltsValue <= thisCalibrationPoint.millivolt)
			{
				// this is the pair we want to use, so get y using this index
				value = calculateY(ms[i], millivoltsValue, cs[i]);
			}
			else if (value == null)
			{
				// no value yet; fall back to this pair
				value = calculateY(ms[i], millivoltsValue, cs[i]);
			}
		}

		if (value == null)
		{
			// could not calculate a value whatsoever!! serious problem
			ZLog.ERROR(TAG, "calculateValueFromFittedLine(): value is NULL");
		}
		
		ZLog.INFO(TAG, "calculateValueFromFittedLine(): value now = " + value);
		
		return value;
	}
	
	private double calculateY(double m, double x, double c)
	{
		// have to use power formula; y = mx + c now where c is the yIntercept. we need log = y. so
		// as y = concentration = log10, we undo it like this
		double y = m * x + c;
		// This undoes the log10, for example m·x + c = 1 gives 10.
		return Math.pow(10, y);
	}	
	
	@Override
	public int doGetStandardSolutionColour(double value) 
	{
		// TODO some implementation. may need method redefinition to include units, as currently it has to be
		// done off a rawValue in ppm or mg/l (fixme)
		ZLog.WARNING(TAG, "doGetStandardSolutionColour() not fully implemented");
		return R.color.grey_light;
	}

	/** Converts the input value from molarity (reaction quotient) to the current units. does not convert if already in molarity. */
	@Override
	public double doReactionQuotientToValueConversion(double value)
	{
		if (getUnitsForCurrentStatus().equals("ppm"))
		{
			return convertMolesPerLitreToPPM(value);
		}
		else if (getUnitsForCurrentStatus().equals("mg/l"))
		{
			return convertMolesPerLitreToMGL(value);
		}
		else if (getUnitsForCurrentStatus().equals("mmol/l"))
		{
			return value;
		}
		else
		{
			throw new NotImplementedException("doReactionQuotientToValueConversion(): Cannot currently handle units '" + getUnitsForCurrentStatus() + "'");
		}
	}

	/** Converts the input value from the current units to molarity (reaction quotient). does not convert if already in molarity. */
	@Override
	public double doValueToReactionQuotient(double value)
	{
		if (getUnitsForCurrentStatus().equals("ppm"))
		{
			return convertPPMToMolesPerLitre(value);
		}
		else if (getUnitsForCurrentStatus().equals("mg/l"))
		{
			return convertMGLToMolesPerLitre(value);
		}
		else if (getUnitsForCurrentStatus().equals("mmol/l"))
		{
			return value;
		}
		else
		{
			throw new NotImplementedException("doValueToReactionQuotient(): Cannot currently handle units '" + getUnitsForCurrentStatus() + "'");
		}
	}
	
	public Double getMolesPerLitreFromValue(String units, double value)
	{
		Double mmol = null;
		
		if (units.equals("ppm"))
		{
			mmol = convertPPMToMolesPerLitre(value);
		}
		else if (units.equals("mg/l"))
		{
			mmol = convertMGLToMolesPerLitre(value);
		}
		else if (units.equals("mmol/l"))
		{
			mmol = value;
		}
		else
		{
			ZLog.ERROR(TAG, "getMolesPerLitreFromValue(): unhandled units '" + units + "'");
		}
		
		return mmol;
	}
	
	public boolean hasExpectedSlope(CalibrationDTO calibrationDTO) 
	{
		double min = 0.0;
		double max = 0.0;
		
		double change = getAverageMVChangeBetweenCalibrationPoints(calibrationDTO);
		// This is 59.16 / charge, so a -1 ion expects -59.16 mV per decade. The average change is
		// an abs value, so it is compared against the abs expected change.
		double expectedIncrease = Math.abs(getExpectedDecadeIncreaseInMVForIonType());
		double threshold = this.getExpectedSlopeThreshold(expectedIncrease);
		
		min = expectedIncrease - threshold;
		max = expectedIncrease + threshold;

		// check the slope lies within the expected range
		if (change > min 
				&& change < max)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Returns the average rate of change in mV between each calibration point (so between 0-2ppm, 2-4ppm etc)
	 */
	@Override
	public double getAverageMVChangeBetweenCalibrationPoints(CalibrationDTO calibrationDTO)
	{
		// calculate the steps between the calibration points (abs of difference)
		List<Double> mvChanges = new ArrayList<Double>();
		// i is advanced inside the body so each point is paired with its successor. For example,
		// mV 10, 70, 130 gives changes 60 and 60.
		for (int i = 0; i < calibrationDTO.calibrationPoints.size(); )
		{
			CalibrationPointDTO point1 = calibrationDTO.calibrationPoints.get(i);
			i++;
			
			if (i < calibrationDTO.calibrationPoints.size())
			{
				CalibrationPointDTO point2 = calibrationDTO.calibrationPoints.get(i);
				mvChanges.add(Math.abs(point1.millivolt - point2.millivolt));				
			}			
		}
		
		// now use all the differences as a set of input values to average
		double sum = 0.0;
		if (!mvChanges.isEmpty())
		{
		   for (Double mark : mvChanges)
		   {
		       sum += mark;
		   }
		}
		
		// With fewer than two points the list is empty, and 0.0 / 0 returns NaN.
		return sum / mvChanges.size();
	}
	
	/** return the standard reduction potential for the ion type */
	private double getStandardReductionPotential()
	{
		ZLog.WARNING(TAG, "getStandardReductionPotential(): some of these values may be incorrect");

		String ionType = getDTO().specification.ionType;
		  
		if (ionType != null)
		{
			if (ionType.equalsIgnoreCase("Cu++"))
			{
				return 0.153;
			}
			else if (ionType.equalsIgnoreCase("F-"))
			{
				return 1.433;
			}
			else if (ionType.equalsIgnoreCase("Na+"))
			{
				return -2.71;
			}
			else if (ionType.equalsIgnoreCase("Cl-"))
			{
				return 0.679135;
			}
			else if (ionType.equalsIgnoreCase("Br-"))
			{
				return 0.54365;
			}
			else if (ionType.equalsIgnoreCase("S2-"))
			{
				return -0.47627;
			}
			else if (ionType.equalsIgnoreCase("Ca++"))
			{
				return -2.868;
			}
			else if (ionType.equalsIgnoreCase("NH3"))
			{
				return 1.42;
			}
			else if (ionType.equalsIgnoreCase("I-"))
			{
				return 0.26775;
			}
			else if (ionType.equalsIgnoreCase("Pb2+"))
			{
				return -0.1262;
			}
			else if (ionType.equalsIgnoreCase("Cd2+"))
			{
				return -0.403;
			}
			else if (ionType.equalsIgnoreCase("ClO4-"))
			{
				return 1.189;
			}
			else if (ionType.equalsIgnoreCase("K+"))
			{
				return -2.931;
			}
			else if (ionType.equalsIgnoreCase("NH4+"))
			{
				return 0.6375;
			}
			else if (ionType.equalsIgnoreCase("Ba++"))
			{	
				return -2.912;
			}
			else if (ionType.equalsIgnoreCase("CN-"))
			{
				return 0.33;
			}
			else if (ionType.equalsIgnoreCase("Ag+"))
			{
				return 0.7996;
			}
			else if (ionType.equalsIgnoreCase("SCN-"))
			{
				return 0.8951;
			}
			else if (ionType.equalsIgnoreCase("NO3-") || ionType.equalsIgnoreCase("NO2-"))
			{
				return 1.4;
			}
			else if (ionType.equalsIgnoreCase("Cu++"))
			{
				return 0.153;
			}
			else if (ionType.equalsIgnoreCase("CO3--"))
			{
				return 1.83;
			}
			else if (ionType.equalsIgnoreCase("CaCO3"))
			{
				return -2.868;
			}
			else 
			{
				ZLog.ERROR(TAG, "getStandardReductionPotential(): unsupported ion type of '" + ionType + "'");
			}
		}
		
		// A null or unknown ion type yields 0 V.
		return 0;	
	}
		
	private double getMolarMassForIonType(String ionType)
	{
		Double molarMass = null;
		
		if (ionType != null)
		{
			if (ionType.equalsIgnoreCase("Cu++"))
			{
				molarMass = 63.546;
			}
			else if (ionType.equalsIgnoreCase("F-"))
			{
				molarMass = 18.9984;
			}
			else if (ionType.equalsIgnoreCase("Na+"))
			{
				molarMass = 22.9898;
			}
			else if (ionType.equalsIgnoreCase("Cl-"))
			{
				molarMass = 35.453;
			}
			else if (ionType.equalsIgnoreCase("Br-"))
			{
				molarMass = 79.904;
			}
			else if (ionType.equalsIgnoreCase("S2-"))
			{
				molarMass = 32.06;
			}
			else if (ionType.equalsIgnoreCase("Ca++"))
			{
				molarMass = 40.078;
			}
			else if (ionType.equalsIgnoreCase("NH3"))
			{	
				molarMass = 17.031;
			}
			else if (ionType.equalsIgnoreCase("I-"))
			{
				molarMass = 166.0028;
			}
			else if (ionType.equalsIgnoreCase("Pb2+"))
			{
				molarMass = 207.2;
			}
			else if (ionType.equalsIgnoreCase("Cd2+"))
			{
				molarMass = 112.411;
			}
			else if (ionType.equalsIgnoreCase("ClO4-"))
			{
				molarMass = 99.446;
			}
			else if (ionType.equalsIgnoreCase("K+"))
			{
				molarMass = 39.0983;
			}
			else if (ionType.equalsIgnoreCase("NH4+"))
			{
				molarMass = 18.03846;
			}
			else if (ionType.equalsIgnoreCase("Ba++"))
			{	
				molarMass = 137.327;
			}
			else if (ionType.equalsIgnoreCase("CN-"))
			{
				molarMass = 26.02;
			}
			else if (ionType.equalsIgnoreCase("Ag+"))
			{
				molarMass = 107.8682;
			}
			else if (ionType.equalsIgnoreCase("SCN-"))
			{
				molarMass = 58.0824;
			}
			else if (ionType.equalsIgnoreCase("NO3-"))
			{
				molarMass = 62.0049;
			}
			else if (ionType.equalsIgnoreCase("NO2-"))
			{
				molarMass = 45.993;
			}
			else if (ionType.equalsIgnoreCase("Cu++"))
			{
				molarMass = 62.93;
			}
			else if (ionType.equalsIgnoreCase("CO3--"))
			{
				molarMass = 59.985;
			}
			else if (ionType.equalsIgnoreCase("CaCO3"))
			{
				molarMass = 99.947;
			}
			else 
			{
				ZLog.ERROR(TAG, "getMolarMassForIonType(): unsupported ion type of '" + ionType + "'");
			}
		}
		
		// Null is returned for unknown ion types; the converters below unbox it and throw.
		return molarMass;
	}
	
	@Override
	public double getExpectedDecadeIncreaseInMVForIonType()
    { 
		return (59.16/this.getIonChargeForType());
    }
    
	// NOTE: to change this to be proper conversions of the units as they are not equivalent!
    public double convertMolesPerLitreToPPM(double valueInMolesPerLitre)
    {
    	// ppm and mg/l use the same formula here. Example: 0.001 mol/L of Cl- gives 35.453 × 0.001
    	// × 1000 = 35.453.
    	return getMolarMassForIonType(getDTO().specification.ionType) * valueInMolesPerLitre * 1000;
    }

    public double convertMolesPerLitreToMGL(double valueInMolesPerLitre)
    {
    	return getMolarMassForIonType(getDTO().specification.ionType) * valueInMolesPerLitre * 1000;
    }
    
    public double convertPPMToMolesPerLitre(double valueInPPM)
    {
    	// This is the inverse of the conversion above: 35.453 / 1000 / 35.453 = 0.001 mol/L.
    	return (valueInPPM / 1000f) / getMolarMassForIonType(getDTO().specification.ionType); 
    }
    
    public double convertMGLToMolesPerLitre(double valueInMGL)
    {
    	return (valueInMGL / 1000f) / getMolarMassForIonType(getDTO().specification.ionType);  
    }

    /** if the old unit in an alarm is not the same as the new one, remove the alarms */
	private void removeAlarmsIfUnitChange(CalibrationDTO oldCalibrationDTO, CalibrationDTO newCalibrationDTO)
	{
		// get old units, or if null then mV is used. grab only the first point as all points will use the same units
		String oldUnits = oldCalibrationDTO != null ? oldCalibrationDTO.calibrationPoints.get(0).standardInstance.standard.specification.units : "mV";
		String newUnits = newCalibrationDTO.calibrationPoints.get(0).standardInstance.standard.specification.units;
		
		// if the units have changed we have to zap the alarm
		if (!oldUnits.equals(newUnits))
		{
			ZLog.INFO(TAG, "removeAlarmsIfUnitChange(): REMOVING alarms as the units have changed.");
			// This must run where a Toast can be shown, and it assumes getCap finds the cap.
			BTServiceHelper.getInstance().getCap(newCalibrationDTO.capId, false).removeAlarms();
			Toast.makeText(TordaroApplication.getContext(), R.string.removing_alarms, Toast.LENGTH_LONG).show();
		}
		else
		{
			ZLog.INFO(TAG, "removeAlarmsIfUnitChange(): we are keeping the alarms as the units have not changed.");
		}
	}

	@Override
	public Reading getUncalibratedReading(MillivoltReading rawMillivoltReading, TemperatureReading temperatureReading)
	{
		return rawMillivoltReading;
	}

	@Override
	public boolean isReadyToShowReadings()
	{
		return isCalibrated();
	}

	@Override
	public String getSecondaryUnits() 
	{
		return "mV";
	}

	@Override
	public String[] getLogCSVColumnHeadings(Context context)
	{
		// Returning null means there are no extra log CSV headings; callers must handle the null.
		return null;
	}

	@Override
	public int doGetColourForValue(double value) 
	{
		// TODO need to sort this out + connect up how raw value from service is to be passed through to this method
		ZLog.WARNING(TAG, "doGetColourForValue() not fully implemented");
		return android.R.color.transparent;
	}

	@Override
	public boolean isCalibrationRequiredForLogging() 
	{
		return true;
	}

	@Override
	public String[] getLogCSVExtraRowData(Context context, ElectrodeReadings electrodeReadings)
	{
		return null;
	}

	@Override
	public double getTestMVIncrementValue() 
	{
		return 10;
	}

	@Override
	protected double getRawChangeStableThreshold() 
	{
		// NOTE: this is the rate of change in mV / second the electrode is expected to maintain for a stable signal
		return 9;
	}

	@Override
	protected double getOkaySpeedThreshold() 
	{
		return 1.5;
	}

	@Override
	protected double getGoodSpeedThreshold() 
	{
		return 3.0;
	}

	@Override
	public double getAccuracyGoodThreshold(Double inputValueVolts) 
	{
		return 0.2d;
	}

	@Override
	public double getAccuracyOkayThreshold(Double inputValueVolts) 
	{
		return 0.5d;
	}

	@Override
	protected double getSensitivityGoodPercentageThreshold() 
	{
		return 5.0;
	}

	@Override
	protected double getSensitivityOkayPercentageThreshold() 
	{
		return 9.0;
	}

	@Override
	public Health getElectrodeHealth(CalibrationDTO calibrationDTO) 
	{
		// TODO work on this properly.
		ZLog.WARNING(TAG, "getElectrodeHealth(): needs implementing");
		return Health.GOOD;
	}
}
