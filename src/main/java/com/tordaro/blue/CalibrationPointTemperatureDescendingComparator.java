/*
 * Sorts calibration points by temperature in Celsius, warmest first, and logs both temperatures on
 * each comparison.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.util.ZLog;

import java.util.Comparator;

public class CalibrationPointTemperatureDescendingComparator implements Comparator<CalibrationPointDTO> {
	private static final String TAG = CalibrationPointTemperatureDescendingComparator.class.getSimpleName();

	public static final int EQUAL = 0;
	public static final int GREATER = -1;
	public static final int LESS_THAN = 1;

	@Override
	public int compare(CalibrationPointDTO lhs, CalibrationPointDTO rhs) {

		Double lhs_temperatureCelsius = lhs.temperatureCelsius;
		Double rhs_temperatureCelsius = rhs.temperatureCelsius;

		ZLog.DEBUG(TAG, "compare(): dilution1 = " + lhs_temperatureCelsius);
		ZLog.DEBUG(TAG, "compare(): dilution2 = " + rhs_temperatureCelsius);

		// Comparing unboxes both Double values, so a null temperature throws NullPointerException;
		// otherwise the higher temperature returns GREATER (-1) and sorts first, so 25.0 comes
		// before 4.0.
		if (lhs_temperatureCelsius > rhs_temperatureCelsius) {
			return GREATER;
		} else if (lhs_temperatureCelsius < rhs_temperatureCelsius) {
			return LESS_THAN;
		} else {
			return EQUAL;
		}
	}
}
