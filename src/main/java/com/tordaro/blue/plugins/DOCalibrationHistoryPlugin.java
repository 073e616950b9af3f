/*
 * Supplies the calibration-history chart with axis ranges, titles and calibrant labels for oxygen
 * electrodes. X values are calibration point millivolts. Y values come from getYAxisValue, which
 * picks a percent-oxygen figure for each kind of point and passes it through the cap's electrode.
 * Every range getter sorts the passed list in place with a comparator and reads one end, so the
 * caller's list order changes with each call and an empty list fails at get. Fixed settings show
 * value data, hide targets and dilution, and pad both axes by 10.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.CalibrationPointMillivoltAscendingComparator;
import com.tordaro.blue.CalibrationPointO2DescendingComparator;
import com.tordaro.blue.CalibrationPointTemperatureDescendingComparator;
import com.tordaro.blue.Cap;
import com.tordaro.blue.DOElectrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.fragment.CalibrationHistoryFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

public class DOCalibrationHistoryPlugin implements ElectrodePluginFactory.CalibrationHistoryPluginInterface {

    private static final String TAG = "DOCalibrationHistoryPlugin";

    private CalibrationHistoryFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;

    public DOCalibrationHistoryPlugin(CalibrationHistoryFragment fragment, Long capId) {
        ZLog.INFO(TAG, "DOCalibrationHistoryPlugin constructor");
        this.mFragment = fragment;
        this.mView = mFragment.getView();
        this.mCapId = capId;

        this.mHelper = new TordaroHelper();
    }

    /**
     * Looks the cap up on every call by the id given at construction, so unit handling uses
     * whatever electrode the Bluetooth service currently holds for that cap.
     */
    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    /**
     * Picks the Y value by point kind. An in-air point uses its environment's specified value and
     * units, a theoretical zero uses its own value as %O2, and a zero solution uses the solution's
     * specification. Any other point throws NotImplementedException. The value and its units then
     * go to the cap's electrode, which must be a DOElectrode or the cast fails.
     */
    @Override
    public Double getYAxisValue(CalibrationPointDTO calibrationPoint) {
        Double yAxisValue = null;
        String units;
        if(DOElectrode.isMeasuredInAir(calibrationPoint)) {
            yAxisValue = calibrationPoint.doEnvironment.specification.value;
            units = calibrationPoint.doEnvironment.specification.units;
        } else if(DOElectrode.isTheoreticalZero(calibrationPoint)) {
            yAxisValue = calibrationPoint.value;
            units = "%O2";
        } else if(DOElectrode.isZeroViaSolution(calibrationPoint)) {
            yAxisValue = calibrationPoint.zeroSolution.specification.value;
            units = calibrationPoint.zeroSolution.specification.units;
        } else {
            throw new NotImplementedException("getYAxisValue(): unhandled units");
        }
        yAxisValue = ((DOElectrode)getCap().getElectrode()).maintainO2Units(units, yAxisValue);
        return yAxisValue;
    }

    @Override
    public Double getMinXValue(CalibrationDTO calibration) {
        // Sorts the stored list in place with the millivolt comparator and takes the first
        // element; the new order stays in calibrationPoints for anything that reads it later.
        Collections.sort(calibration.calibrationPoints, new CalibrationPointMillivoltAscendingComparator());

        return calibration.calibrationPoints.get(0).millivolt;
    }

    @Override
    public Double getMaxXValue(CalibrationDTO calibration) {
        Collections.sort(calibration.calibrationPoints, new CalibrationPointMillivoltAscendingComparator());

        // Uses the same sort as getMinXValue but reads the last element, so with a single point
        // the minimum and maximum are the same millivolt.
        return calibration.calibrationPoints.get(calibration.calibrationPoints.size() - 1).millivolt;
    }

    @Override
    public Double getMinYValue(List<CalibrationPointDTO> calibrationPoints) {
        // The minimum and maximum Y both sort by the O2 comparator. The minimum is taken from the
        // last element and converted through getYAxisValue, so a point of an unhandled kind throws
        // here.
        Collections.sort(calibrationPoints, new CalibrationPointO2DescendingComparator());
        return getYAxisValue(calibrationPoints.get(calibrationPoints.size() - 1));
    }

    @Override
    public Double getMaxYValue(List<CalibrationPointDTO> calibrationPoints) {
        Collections.sort(calibrationPoints, new CalibrationPointO2DescendingComparator());
        return getYAxisValue(calibrationPoints.get(0));
    }

    @Override
    public Double getMinXValueLOBF(CalibrationDTO calibration) {
        // The line-of-best-fit X range is ordered by the O2 comparator, not by millivolts. These
        // bounds are therefore the millivolts of the O2-extreme points, and the minimum need not
        // be below the maximum.
        Collections.sort(calibration.calibrationPoints, new CalibrationPointO2DescendingComparator());

        return calibration.calibrationPoints.get(0).millivolt;
    }

    @Override
    public Double getMaxXValueLOBF(CalibrationDTO calibration) {
        Collections.sort(calibration.calibrationPoints, new CalibrationPointO2DescendingComparator());
        return calibration.calibrationPoints.get(calibration.calibrationPoints.size() - 1).millivolt;
    }

    @Override
    public Double getMinYValueLOBF(List<CalibrationPointDTO> calibrationPoints) {
        Collections.sort(calibrationPoints, new CalibrationPointO2DescendingComparator());
        return getYAxisValue(calibrationPoints.get(calibrationPoints.size() - 1));
    }

    @Override
    public Double getMaxYValueLOBF(List<CalibrationPointDTO> calibrationPoints) {
        Collections.sort(calibrationPoints, new CalibrationPointO2DescendingComparator());
        return getYAxisValue(calibrationPoints.get(0));
    }

    @Override
    public Double getMinYTemperature(CalibrationDTO calibration) {
        // The temperature range sorts by the temperature comparator; the last element gives the
        // minimum and the first gives the maximum, the same pattern as the Y getters.
        Collections.sort(calibration.calibrationPoints, new CalibrationPointTemperatureDescendingComparator());

        return calibration.calibrationPoints.get(calibration.calibrationPoints.size() - 1).temperatureCelsius;
    }

    @Override
    public Double getMaxYTemperature(CalibrationDTO calibration) {
        Collections.sort(calibration.calibrationPoints, new CalibrationPointTemperatureDescendingComparator());

        return calibration.calibrationPoints.get(0).temperatureCelsius;
    }

    /**
     * Returns null, so no comparator is supplied for ordering the fitted line.
     */
    @Override
    public Comparator<CalibrationPointDTO> getFittedLineComparator() {
        return null;
    }

    /**
     * These two comparators are the same ones the X and Y range getters use.
     */
    public Comparator<CalibrationPointDTO> getCalibrationCurveXAxisExtremesComparator() {
        return new CalibrationPointMillivoltAscendingComparator();
    }

    public Comparator<CalibrationPointDTO> getCalibrationCurveYAxisExtremesComparator() {
        return new CalibrationPointO2DescendingComparator();
    }

    /**
     * Classifies a point the same way getYAxisValue does. An unrecognised point gets the localised
     * unknown text and an error log instead of an exception.
     */
    public String getCalibrantName(CalibrationPointDTO point) {
        String calibrantName;
        if(DOElectrode.isMeasuredInAir(point)) {
            calibrantName = point.doEnvironment.displayName;
        } else if(DOElectrode.isTheoreticalZero(point)) {
            calibrantName = mFragment.getString(R.string.theoretical_point);
        } else if(DOElectrode.isZeroViaSolution(point)) {
            calibrantName = point.zeroSolution.displayName;
        } else {
            calibrantName = mFragment.getString(R.string.unknown);
            ZLog.ERROR(TAG, "getCalibrantName(): could not get calibrant name");
        }
        return calibrantName;
    }

    @Override
    public int getNumberOfYLabels() {
        return 10;
    }

    @Override
    public boolean showValueData() {
        return true;
    }

    @Override
    public String getYTitle(CalibrationDTO calibration) {
        return "%O2";
    }

    @Override
    public boolean showValueTargets() {
        return false;
    }

    @Override
    public boolean showDilutionData() {
        return false;
    }

    @Override
    public double getXAxisBuffer() {
        return 10;
    }

    @Override
    public double getYAxisBuffer() {
        return 10;
    }



}
