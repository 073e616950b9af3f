/*
 * Sorts calibration points by oxygen value, highest first, taking the value from the air
 * environment, from the point itself or from the zero solution, according to how DOElectrode
 * classifies the point.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.util.ZLog;

import java.util.Comparator;

public class CalibrationPointO2DescendingComparator implements Comparator<CalibrationPointDTO> {

	private static final String TAG = CalibrationPointO2DescendingComparator.class.getSimpleName();

	public static final int EQUAL = 0;
	public static final int GREATER = -1;
	public static final int LESS_THAN = 1;

	@Override
	public int compare(CalibrationPointDTO lhs, CalibrationPointDTO rhs) {

		Double lhsOxygen = getOxygen(lhs);
		Double rhsOxygen = getOxygen(rhs);

		ZLog.DEBUG(TAG, "compare(): dilution1 = " + lhsOxygen);
		ZLog.DEBUG(TAG, "compare(): dilution2 = " + rhsOxygen);

		// Unboxing needs both values to be non-null, so a point that matches no case throws
		// NullPointerException here.
		if (lhsOxygen > rhsOxygen) {
			return GREATER;
		}
		else if (lhsOxygen < rhsOxygen) {
			return LESS_THAN;
		}
		else {
			return EQUAL;
		}
	}

	/**
	 * Checks the three cases in order and the first match wins; if none matches, the result is
	 * null.
	 */
	private Double getOxygen(CalibrationPointDTO point) {
		if (DOElectrode.isMeasuredInAir(point)) {
			return point.doEnvironment.specification.value;
		}
		else if (DOElectrode.isTheoreticalZero(point)) {
			return point.value;
		}
		else if (DOElectrode.isZeroViaSolution(point)) {
			return point.zeroSolution.specification.value;
		}
		return null;
	}
}
