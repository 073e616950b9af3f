/*
 * Supplies axis ranges, labels and sort orders for charting a pH electrode's calibration history,
 * with pH on the Y axis from 0 to 14 and millivolts on the X axis. X bounds come from the
 * electrode converting pH 14 and pH 0 to a voltage at the first calibration point's temperature,
 * then scaling by 1000. The raw curve uses the uncalibrated conversion and the line of best fit
 * uses the calibrated one. Electrode-dependent methods fetch the cap anew by id. The temperature
 * bounds sort the calibration's point list in place, which reorders the list the other methods
 * read.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.CalibrationPointComparator;
import com.tordaro.blue.CalibrationPointTemperatureDescendingComparator;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.fragment.CalibrationHistoryFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.Thermistor;
import com.tordaro.blue.util.ZLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PHCalibrationHistoryPlugin implements ElectrodePluginFactory.CalibrationHistoryPluginInterface {


    private static final String TAG = "PHCalibrationHistoryPlugin";

    private CalibrationHistoryFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;


    public PHCalibrationHistoryPlugin(CalibrationHistoryFragment fragment, Long capId) {
        ZLog.INFO(TAG, "PHCalibrationHistoryPlugin constructor");
        mFragment = fragment;
        // The view is captured once here, so it reflects the fragment at construction time.
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }



    /*
     * CALIBRATIONS
     * */


    @Override
    public Double getYAxisValue(CalibrationPointDTO calibrationPoint) {
        Electrode electrode = getCap().getElectrode();
        // The Y value is the buffer's expected value at the point's own recorded temperature, not
        // the reading the meter took.
        return electrode.getValueForCalibrantUsingTemperature(calibrationPoint.buffer, calibrationPoint.temperatureCelsius);
    }



    @Override
    public Double getMinXValue(CalibrationDTO calibrationDTO) {
        Electrode electrode = getCap().getElectrode();
        // Needs at least one calibration point, since get(0) throws on an empty list. Only the
        // first point's temperature is used, even when points were measured at different
        // temperatures.
        double temperatureKelvin = Thermistor.convertCelsiusToKelvin(calibrationDTO.calibrationPoints.get(0).temperatureCelsius);
        // pH 14 gives this bound and pH 0 gives the max bound. The electrode's result is
        // multiplied by 1000, so 0.4 becomes 400.
        return electrode.getUncalibratedVoltage(14.0, temperatureKelvin) * 1000.0;
    }


    @Override
    public Double getMaxXValue(CalibrationDTO calibrationDTO) {
        Electrode electrode = getCap().getElectrode();
        double temperatureKelvin = Thermistor.convertCelsiusToKelvin(calibrationDTO.calibrationPoints.get(0).temperatureCelsius);
        // Same as getMinXValue but at pH 0. Which point is first can change after
        // getMinYTemperature or getMaxYTemperature sorts the list.
        return electrode.getUncalibratedVoltage(0.0, temperatureKelvin) * 1000.0;
    }


    @Override
    public double getXAxisBuffer() {
        return 100.0;
    }


    @Override
    public Double getMinYValue(List<CalibrationPointDTO> calibrationPoints) {
        return 0.0;
    }


    @Override
    public Double getMaxYValue(List<CalibrationPointDTO> calibrationPoints) {
        return 14.0;
    }


    @Override
    public Double getMinXValueLOBF(CalibrationDTO calibrationDTO) {
        Electrode electrode = getCap().getElectrode();
        double temperatureKelvin = Thermistor.convertCelsiusToKelvin(calibrationDTO.calibrationPoints.get(0).temperatureCelsius);
        // Same shape as getMinXValue, but the voltage goes through this calibration, so the fitted
        // line's ends follow the calibrated response.
        return electrode.getCalibratedVoltage(calibrationDTO, 14.0, temperatureKelvin) * 1000.0;
    }


    @Override
    public Double getMaxXValueLOBF(CalibrationDTO calibrationDTO) {
        Electrode electrode = getCap().getElectrode();
        double temperatureKelvin = Thermistor.convertCelsiusToKelvin(calibrationDTO.calibrationPoints.get(0).temperatureCelsius);
        return electrode.getCalibratedVoltage(calibrationDTO, 0.0, temperatureKelvin) * 1000.0;
    }


    @Override
    public Double getMinYValueLOBF(List<CalibrationPointDTO> calibrationPoints) {
        return 0.0;
    }


    @Override
    public Double getMaxYValueLOBF(List<CalibrationPointDTO> calibrationPoints) {
        return 14.0;
    }


    @Override
    public Double getMinYTemperature(CalibrationDTO calibrationDTO) {
        // The sort reorders calibrationDTO.calibrationPoints in place. Calling this changes which
        // point get(0) returns in the X-bound methods above.
        Collections.sort(calibrationDTO.calibrationPoints, new CalibrationPointTemperatureDescendingComparator());
        // The last point after the descending-temperature sort is taken as the minimum. An empty
        // list makes the index -1 and throws.
        return calibrationDTO.calibrationPoints.get(calibrationDTO.calibrationPoints.size() - 1).temperatureCelsius;
    }


    @Override
    public Double getMaxYTemperature(CalibrationDTO calibrationDTO) {
        Collections.sort(calibrationDTO.calibrationPoints, new CalibrationPointTemperatureDescendingComparator());
        // The first point after the same sort is taken as the maximum. This also leaves the list
        // reordered for later callers.
        return calibrationDTO.calibrationPoints.get(0).temperatureCelsius;
    }


    @Override
    public String getYTitle(CalibrationDTO calibrationDTO) {
        Electrode electrode = getCap().getElectrode();
        // The title comes from the electrode, based on this calibration, rather than being a fixed
        // string.
        return electrode.getUnitsFromCalibration(calibrationDTO);
    }


    @Override
    public int getNumberOfYLabels() {
        // Fourteen labels over the fixed 0 to 14 Y range.
        return 14;
    }


    @Override
    public boolean showDilutionData() {
        return false;
    }


    @Override
    public boolean showValueData() {
        return true;
    }


    @Override
    public boolean showValueTargets() {
        return true;
    }


    @Override
    public double getYAxisBuffer() {
        return 1.0;
    }


    @Override
    public Comparator<CalibrationPointDTO> getFittedLineComparator() {
        // The same comparator type orders the fitted line and both axis-extreme searches.
        return new CalibrationPointComparator();
    }


    @Override
    public Comparator<CalibrationPointDTO> getCalibrationCurveXAxisExtremesComparator() {
        return new CalibrationPointComparator();
    }


    @Override
    public Comparator<CalibrationPointDTO> getCalibrationCurveYAxisExtremesComparator() {
        return new CalibrationPointComparator();
    }


    @Override
    public String getCalibrantName(CalibrationPointDTO calibrationPoint) {
        String calibrantName;
        // A point without a buffer shows the localized "unknown" label and logs an error instead
        // of failing.
        if (calibrationPoint.buffer != null) {
            calibrantName = calibrationPoint.buffer.displayName;
        }
        else {
            calibrantName = mFragment.getString(R.string.unknown);
            ZLog.ERROR(TAG, "getCalibrantName(): could not get calibrant name");
        }
        return calibrantName;
    }



    protected Cap getCap() {
        // The cap is looked up on each call, so every electrode-based method above does its own
        // lookup.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

}
