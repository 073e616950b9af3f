/*
 * Supplies ISE rules to the logging screen: logging may start only when the cap's electrode is
 * calibrated, and chart values pass through the electrode's compensated-value conversion. The Y
 * range comes from the first calibration point's standard dilution, scaled down by 10^6 and up by
 * 10^4 before conversion. The cap is looked up by id on each use through the Bluetooth service
 * helper.
 */
package com.tordaro.blue.plugins;

import android.view.View;
import android.widget.Toast;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ISELoggingPlugin implements ElectrodePluginFactory.LoggingPluginInterface {

	private static final String TAG = "ISELoggingPlugin";

	private LogFragment mFragment;
	private View mView;

	protected TordaroHelper mHelper;

	private Long mCapId;

	public ISELoggingPlugin(LogFragment fragment, Long capId) {
		ZLog.INFO(TAG, "ISELoggingPlugin constructor");
		mFragment = fragment;
		mView = fragment.getView();
		mCapId = capId;
		mHelper = new TordaroHelper();
	}

	@Override
	public Double getYAxisValue(Electrode electrode, Double reading){
		return electrode.convertCompensatedValue(reading);
	}

	@Override
	public Double getMinYValue(ElectrodeDTO eDTO, CalibrationDTO calDTO) {
		// Only the first calibration point sets the range, so calibrationPoints must not be empty;
		// with a dilution of 10 the value converted here is 0.00001.
		CalibrationPointDTO dto = calDTO.calibrationPoints.get(0);
		return Electrode.create(eDTO).convertCompensatedValue(dto.standardInstance.dilutionInUnits / Math.pow(10, 6));
	}

	@Override
	public Double getMaxYValue(ElectrodeDTO eDTO, CalibrationDTO calDTO) {
		CalibrationPointDTO dto = calDTO.calibrationPoints.get(0);
		// The logged figure converts the unscaled dilution using the live cap's electrode, so it
		// can differ from the returned value, which is built from eDTO.
		ZLog.INFO(TAG, "getMaxYValue(): = " + getCap().getElectrode().convertCompensatedValue(dto.standardInstance.dilutionInUnits.doubleValue()));
		// With a dilution of 10 the value converted here is 100000, ten orders of magnitude above
		// the minimum's input.
		return Electrode.create(eDTO).convertCompensatedValue(dto.standardInstance.dilutionInUnits * Math.pow(10, 4));
	}

	@Override
	public boolean doesPassPreLoggingChecks() {
		boolean isCalibrated = getCap().getElectrode().isCalibrated();
		ZLog.INFO(TAG, "doesPassPreLoggingChecks() isCalibrated = " + isCalibrated);
		if(!isCalibrated) {
			// The toast is shown here as a side effect, so callers only need to act on the
			// returned flag.
			Toast.makeText(TordaroApplication.getContext(), mFragment.getString(R.string.error_electrode_not_calibrated_yet), Toast.LENGTH_LONG).show();
		}
		return isCalibrated;
	}

	@Override
	public String getPrimaryUnitsForTable(LogSessionDTO sessionDTO){
		// A null session is rejected with a NullPointerException before its calibration is read.
		if(sessionDTO == null){
			throw new NullPointerException();
		}
		return Electrode.getUnitsFromCalibration(sessionDTO.calibration);
	}

	@Override
	public int getNumberOfYLabels() {
		// Eight Y-axis labels.
		return 2 * 4;
	}

	@Override
	public String getYTitle(LogSessionDTO sessionDTO) {
		// The title is fixed to log(mmol/L), and the session passed in is not consulted.
		String sessionUnits = "mmol/L";
		return "log(" + sessionUnits + ")" ;
	}

	protected Cap getCap() {
		return BTServiceHelper.getInstance().getCap(mCapId, false);
	}

	@Override
	public int getNotReadyStringResource() {
		return R.string.electrode_not_calibrated;
	}
}
