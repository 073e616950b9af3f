/*
 * Sorts calibration points by their millivolt reading, lowest first, and logs both readings on
 * each comparison.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.util.ZLog;

import java.util.Comparator;

public class CalibrationPointMillivoltAscendingComparator implements Comparator<CalibrationPointDTO> {
	private static final String TAG = CalibrationPointMillivoltAscendingComparator.class.getSimpleName();

	public static final int EQUAL = 0;
	public static final int GREATER = -1;
	public static final int LESS_THAN = 1;

	@Override
	public int compare(CalibrationPointDTO lhs, CalibrationPointDTO rhs) {

		double lhs_millivolt = lhs.millivolt;
		double rhs_millivolt = rhs.millivolt;

		ZLog.DEBUG(TAG, "compare(): millivolt1 = " + lhs_millivolt);
		ZLog.DEBUG(TAG, "compare(): millivolt2 = " + rhs_millivolt);

		// A smaller lhs returns GREATER (-1), which places it first: readings -50 and 120 give -1,
		// so -50 comes before 120, and equal readings return 0.
		if (lhs_millivolt < rhs_millivolt) {
			return GREATER;
		} else if (lhs_millivolt > rhs_millivolt) {
			return LESS_THAN;
		} else {
			return EQUAL;
		}
	}
}
