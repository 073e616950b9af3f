package com.tordaro.blue.util;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.CalibrationDTO;

/**
 * Static helpers about the calibrants of a calibration.
 */
public class CalibrantHelper {

    /**
     * The units of the calibration's first calibrant, or null when it has no points.
     */
    public static String getUnits(CalibrationDTO calibrationDTO) {
        // Only delegates, so its result always matches Electrode.getUnitsFromCalibration for the
        // same calibration.
        return Electrode.getUnitsFromCalibration(calibrationDTO);
    }
}
