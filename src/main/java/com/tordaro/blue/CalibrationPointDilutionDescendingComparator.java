/*
 * Sorts calibration points by the dilution of their standard, largest first, and logs both values
 * on each comparison.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.util.ZLog;

import java.util.Comparator;

public class CalibrationPointDilutionDescendingComparator implements Comparator<CalibrationPointDTO> {
	private static final String TAG = CalibrationPointDilutionDescendingComparator.class.getSimpleName();

	public static final int EQUAL = 0;
	public static final int GREATER = -1;
	public static final int LESS_THAN = 1;

	@Override
	public int compare(CalibrationPointDTO lhs, CalibrationPointDTO rhs) {

		double lhs_dilution = lhs.standardInstance.dilutionInUnits;
		double rhs_dilution = rhs.standardInstance.dilutionInUnits;

		ZLog.DEBUG(TAG, "compare(): dilution1 = " + lhs_dilution);
		ZLog.DEBUG(TAG, "compare(): dilution2 = " + rhs_dilution);

		// GREATER is -1 and LESS_THAN is 1, so the point with the larger dilution sorts earlier:
		// dilutions 10 and 2 give -1, which puts 10 first.
		if (lhs_dilution > rhs_dilution) {
			return GREATER;
		} else if (lhs_dilution < rhs_dilution) {
			return LESS_THAN;
		} else {
			return EQUAL;
		}
	}
}
