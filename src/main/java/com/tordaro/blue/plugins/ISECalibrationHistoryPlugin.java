/*
 * Provides the axis limits, labels and display flags for the calibration history graphs of an ISE
 * electrode. X values are point millivolts. Y values are standard dilutions passed through the
 * electrode's compensated-value conversion, and a separate graph shows each point's temperature.
 * Every extreme is found by sorting the given list in place and taking its first or last element,
 * so each call reorders the caller's list and needs at least one point. The comparators returned
 * at the end match the ones these methods sort with.
 */
package com.tordaro.blue.plugins;

import android.view.View;

import com.tordaro.blue.CalibrationPointDilutionDescendingComparator;
import com.tordaro.blue.CalibrationPointMillivoltAscendingComparator;
import com.tordaro.blue.CalibrationPointTemperatureDescendingComparator;
import com.tordaro.blue.Cap;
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

public class ISECalibrationHistoryPlugin
        implements ElectrodePluginFactory.CalibrationHistoryPluginInterface
{
    private static final String TAG = "ISECalibrationHistoryPlugin";

    protected TordaroHelper mHelper;
    private CalibrationHistoryFragment mFragment;
    private View mView;
    private Long mCapId;

    public ISECalibrationHistoryPlugin(final CalibrationHistoryFragment fragment, final Long capId) {
        ZLog.INFO(TAG, "ISECalibrationHistoryPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;

        mHelper = new TordaroHelper();
    }

    @Override
    public int getNumberOfYLabels()
    {
        return 5;
    }

    @Override
    public Double getYAxisValue(CalibrationPointDTO point) {
        ZLog.INFO(TAG, "getYAxisValue(): value = " + getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits) );

        // Converts the point's standard dilution through the current electrode's compensated
        // conversion, the same conversion the Y-extreme methods use.
        return getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits );
    }

    protected Cap getCap()
    {
        // Looks the cap up by id on every call, so each axis value uses whatever cap the service
        // helper holds at that moment.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }


    /**
     * The X-Axis of the calibration history graph is the millivolt reading
     */
    @Override
    public Double getMinXValue(CalibrationDTO cDTO)  {
        // Millivolts -20, 35 and 10 sort to -20, 10, 35. The minimum is therefore -20 and
        // getMaxXValue returns 35. The sort stays on cDTO.calibrationPoints after the call.
        Collections.sort(cDTO.calibrationPoints, new CalibrationPointMillivoltAscendingComparator());
        return cDTO.calibrationPoints.get(0).millivolt;
    }

    /**
     * The X-Axis of the calibration history graph is the millivolt reading
     */
    @Override
    public Double getMaxXValue(CalibrationDTO cDTO) {
        Collections.sort(cDTO.calibrationPoints, new CalibrationPointMillivoltAscendingComparator());
        return cDTO.calibrationPoints.get(cDTO.calibrationPoints.size() - 1).millivolt;
    }


    /**
     * The Y-Axis of the calibration history graph is the units
     */
    @Override
    public Double getMinYValue(List<CalibrationPointDTO> calibrationPointDTOs)
    {
        // The list is sorted by dilution, largest first, so the last element is the smallest
        // dilution. For example, dilutions 100, 10 and 1 give 1, which is then converted.
        Collections.sort(calibrationPointDTOs, new CalibrationPointDilutionDescendingComparator());
        CalibrationPointDTO point = calibrationPointDTOs.get(calibrationPointDTOs.size()-1);
        ZLog.INFO(TAG, "getMinYValue(): = " + getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits) );
        return getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits );
    }

    /**
     * The Y-Axis of the calibration history graph is the units
     */
    @Override
    public Double getMaxYValue(List<CalibrationPointDTO> calibrationPointDTOs) {
        Collections.sort(calibrationPointDTOs, new CalibrationPointDilutionDescendingComparator());
        CalibrationPointDTO point = calibrationPointDTOs.get(0);
        ZLog.INFO(TAG, "getMaxYValue(): = " + getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits) );
        return getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits );
    }

    /**
     * The X-Axis of the line of best fit is the millivolt reading
     */
    @Override
    public Double getMinXValueLOBF(CalibrationDTO cDTO) {
        // These two methods order by dilution, not by millivolt. They return the millivolts of the
        // highest-dilution and lowest-dilution points. For example, points (dilution 100, -30 mV)
        // and (dilution 1, 60 mV) give a minimum of -30 and a maximum of 60.
        Collections.sort(cDTO.calibrationPoints, new CalibrationPointDilutionDescendingComparator());
        return cDTO.calibrationPoints.get(0).millivolt;
    }

    /**
     * The X-Axis of the line of best fit is the millivolt reading
     */
    @Override
    public Double getMaxXValueLOBF(CalibrationDTO cDTO) {
        Collections.sort(cDTO.calibrationPoints, new CalibrationPointDilutionDescendingComparator());
        return cDTO.calibrationPoints.get(cDTO.calibrationPoints.size() - 1).millivolt;
    }


    /**
     * The Y-Axis of the line of best fit is the units
     */
    @Override
    public Double getMinYValueLOBF(List<CalibrationPointDTO> calibrationPointDTOs)
    {
        Collections.sort(calibrationPointDTOs, new CalibrationPointDilutionDescendingComparator());
        CalibrationPointDTO point = calibrationPointDTOs.get(calibrationPointDTOs.size()-1);
        ZLog.INFO(TAG, "getMinYValueLOBF(): = " + getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits) );
        return getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits );
    }

    /**
     * The Y-Axis of the line of best fit is the units
     */
    @Override
    public Double getMaxYValueLOBF(List<CalibrationPointDTO> calibrationPointDTOs) {
        Collections.sort(calibrationPointDTOs, new CalibrationPointDilutionDescendingComparator());
        CalibrationPointDTO point = calibrationPointDTOs.get(0);
        ZLog.INFO(TAG, "getMaxYValueLOBF(): = " + getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits) );
        return getCap().getElectrode().convertCompensatedValue( point.standardInstance.dilutionInUnits );
    }

    /**
     * The temperature graph plots the temperature readings that
     * got recorded alongside the millivolt in the calibration.
     */
    @Override
    public Double getMinYTemperature(CalibrationDTO cDTO) {
        // Temperatures are sorted highest first, so the minimum is the last element and the
        // maximum is the first.
        Collections.sort(cDTO.calibrationPoints, new CalibrationPointTemperatureDescendingComparator());
        return cDTO.calibrationPoints.get(cDTO.calibrationPoints.size()-1).temperatureCelsius;
    }

    /**
     * The temperature graph plots the temperature readings that
     * got recorded alongside the millivolt in the calibration.
     */
    @Override
    public Double getMaxYTemperature(CalibrationDTO cDTO) {
        Collections.sort(cDTO.calibrationPoints, new CalibrationPointTemperatureDescendingComparator());
        return cDTO.calibrationPoints.get(0).temperatureCelsius;
    }

    @Override
    public String getCalibrantName(CalibrationPointDTO calibrationPointDTO)
    {
        String name;
        // When a point has no standard instance, the method returns the localized "unknown" string
        // and logs an error instead of failing.
        if (calibrationPointDTO.standardInstance != null)
        {
            name = calibrationPointDTO.standardInstance.displayName;
        }
        else
        {
            name = mFragment.getString(R.string.unknown);
            ZLog.ERROR(TAG, "getCalibrantName(): could not get calibrant name");
        }
        return name;
    }

    @Override
    public String getYTitle(CalibrationDTO cDTO)
    {
        // The Y title is the same constant whatever the calibration.
        return "log(mmol/l)";
    }

    @Override
    public boolean showValueData()
    {
        return false;
    }

    @Override
    public boolean showDilutionData()
    {
        return true;
    }

    @Override
    public boolean showValueTargets()
    {
        return false;
    }

    @Override
    public double getXAxisBuffer()
    {
        return 100.0;
    }

    @Override
    public double getYAxisBuffer()
    {
        return 1.0;
    }

    /**
     * The fitted line and the Y extremes both use dilution-descending order, and the X extremes
     * use millivolt-ascending order, matching the sorts in the min/max methods above.
     */
    @Override
    public Comparator<CalibrationPointDTO> getFittedLineComparator()
    {
        return new CalibrationPointDilutionDescendingComparator();
    }

    @Override
    public Comparator<CalibrationPointDTO> getCalibrationCurveXAxisExtremesComparator()
    {
        return new CalibrationPointMillivoltAscendingComparator();
    }

    @Override
    public Comparator<CalibrationPointDTO> getCalibrationCurveYAxisExtremesComparator()
    {
        return new CalibrationPointDilutionDescendingComparator();
    }
}
