/*
 * Gives the calibration history screen empty answers. Every axis bound, title, calibrant name,
 * temperature limit and comparator is null, both axis buffers and the Y label count are zero, and
 * every show flag is false. No method reads the stored fragment or depends on its arguments. Apart
 * from the constructor's log line, calls have no side effects. Code using this plugin has to cope
 * with null bounds and comparators, since none of the getters supplies a default.
 */
package com.tordaro.blue.plugins;

import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.fragment.CalibrationHistoryFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

import java.util.Comparator;
import java.util.List;

public class NoElectrodeCalibrationHistoryPlugin implements ElectrodePluginFactory.CalibrationHistoryPluginInterface  {

	private static final String TAG = "NoElectrodeCalibrationHistoryPlugin";

	private CalibrationHistoryFragment mFragment;

	public NoElectrodeCalibrationHistoryPlugin(CalibrationHistoryFragment fragment) {
		ZLog.INFO(TAG, "NoElectrodeCalibrationHistoryPlugin constructor");
		mFragment = fragment;
	}

	@Override
	public Double getYAxisValue(CalibrationPointDTO calibrationPointDTO) {
		return null;
	}

	@Override
	public Double getMaxXValue(CalibrationDTO calibrationDTO) {
		return null;
	}

	@Override
	public Double getMinXValue(CalibrationDTO calibrationDTO) {
		return null;
	}

	@Override
	public Double getMaxYValue(List<CalibrationPointDTO> calibrationPoints) {
		return null;
	}

	@Override
	public Double getMinYValue(List<CalibrationPointDTO> calibrationPoints) {
		return null;
	}

	@Override
	public Double getMaxXValueLOBF(CalibrationDTO calibrationDTO) {
		return null;
	}

	@Override
	public Double getMinXValueLOBF(CalibrationDTO calibrationDTO) {
		return null;
	}

	@Override
	public Double getMaxYValueLOBF(List<CalibrationPointDTO> calibrationPoints) {
		return null;
	}

	@Override
	public Double getMinYValueLOBF(List<CalibrationPointDTO> calibrationPoints) {
		return null;
	}

	@Override
	public double getXAxisBuffer() {
		// The float literal 0f widens to 0.0 for the double return type.
		return 0f;
	}

	@Override
	public double getYAxisBuffer() {
		return 0f;
	}

	@Override
	public int getNumberOfYLabels() {
		// Zero Y-axis labels.
		return 0;
	}

	@Override
	public String getYTitle(CalibrationDTO calibrationDTO) {
		return null;
	}
	@Override
	public Comparator<CalibrationPointDTO> getCalibrationCurveXAxisExtremesComparator() {
		// No comparator is given for either axis or for the fitted line, so callers get no
		// ordering of points from this plugin.
		return null;
	}

	@Override
	public Comparator<CalibrationPointDTO> getCalibrationCurveYAxisExtremesComparator() {
		return null;
	}

	@Override
	public Comparator<CalibrationPointDTO> getFittedLineComparator() {
		return null;
	}

	@Override
	public String getCalibrantName(final CalibrationPointDTO point) {
		return null;
	}

	@Override
	public boolean showValueData() {
		// All three show flags are false, so no value, dilution or target data is requested from
		// this plugin.
		return false;
	}

	@Override
	public boolean showDilutionData() {
		return false;
	}

	@Override
	public boolean showValueTargets() {
		return false;
	}

	@Override
	public Double getMaxYTemperature(CalibrationDTO calibrationDTO) {
		return null;
	}

	@Override
	public Double getMinYTemperature(CalibrationDTO calibrationDTO) {
		return null;
	}
}
