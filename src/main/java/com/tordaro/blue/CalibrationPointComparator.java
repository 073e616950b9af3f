/*
 * Comparator for calibration points that returns the same fixed result for every pair.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.CalibrationPointDTO;

import java.util.Comparator;

public class CalibrationPointComparator implements Comparator<CalibrationPointDTO> {
	private static final String TAG = CalibrationPointComparator.class.getSimpleName();

	public static final int EQUAL = 0;
	public static final int GREATER = -1;
	public static final int LESS_THAN = 1;

	@Override
	public int compare(CalibrationPointDTO lhs, CalibrationPointDTO rhs) {
		// Returns 1 without reading either point, so lhs always sorts after rhs.
		return LESS_THAN;
	}

}
