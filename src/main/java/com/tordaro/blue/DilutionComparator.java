/*
 * Orders StandardInstanceDTO objects by their dilutionInUnits values, for use as a Comparator.
 */
package com.tordaro.blue;

import com.tordaro.blue.database.StandardInstanceDTO;

import java.util.Comparator;

public class DilutionComparator implements Comparator<StandardInstanceDTO> {

    @SuppressWarnings("unused")
    private static final String TAG = "DilutionComparator";


	public static final int GREATER = -1;
	public static final int EQUAL = 0;
	public static final int LESS_THAN = 1;
	
	@Override
	public int compare(StandardInstanceDTO lhs,StandardInstanceDTO rhs) {
		int result = EQUAL;

        double lhslogfactor = lhs.dilutionInUnits;
        double rhslogfactor = rhs.dilutionInUnits;

            // A larger lhs dilution returns 1, so a sort places it after rhs (lhs 10, rhs 2 gives
            // 1), giving ascending dilution order; equal values or a NaN leave EQUAL.
            if (lhslogfactor > rhslogfactor) {
                result = LESS_THAN;
            } else if (lhslogfactor < rhslogfactor) {
                result = GREATER;
            }

        return result;
	}

}
