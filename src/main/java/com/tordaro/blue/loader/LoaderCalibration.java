/*
 * Loads calibrations for a cap and electrode in the background in one of two modes fixed at
 * construction. With returnLast set it yields a list of at most one item, the most recent
 * calibration; otherwise it returns every matching calibration from the DAO. completedOnly is
 * passed through to the DAO in both modes, and the query cannot change after construction, so a
 * different query needs a new loader.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.database.CalibrationDAO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class LoaderCalibration extends AsyncTaskLoader<List<CalibrationDTO>> {

	private static final String TAG = "LoaderCalibration";
	
	private Context mContext;
	private CapDTO mCapDTO;
	private ElectrodeDTO mElectrodeDTO;
	private boolean mReturnLast;
	private boolean mCompletedOnly;
	
	//two modes, get last by electrode, or get all for electrode
	public LoaderCalibration(Context context, CapDTO capDTO, ElectrodeDTO electrodeDTO,  boolean returnLast, boolean completedOnly) {
		super(context);
		mContext = context;
		mCapDTO = capDTO;
		mElectrodeDTO = electrodeDTO;
		mReturnLast = returnLast;
		mCompletedOnly = completedOnly;
	}

	
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}
	
	
	@Override
	public List<CalibrationDTO> loadInBackground() {
		List<CalibrationDTO> calibrations = new ArrayList<>();
		CalibrationDAO calDAO = CalibrationDAO.getInstance();
		
		ZLog.INFO(TAG, "loadInBackground(): loader - cap = " + mCapDTO + ", elec = " 
				+ mElectrodeDTO + ", returnLast = " + mReturnLast + ", completedOnly = " + mCompletedOnly);
		if( mReturnLast) {
			// In last-only mode a null electrode or a missing result gives an empty list and an
			// error log, never a null list.
			if( mElectrodeDTO != null) {
				CalibrationDTO cal = calDAO.retrieveLast(mCapDTO, mElectrodeDTO, mCompletedOnly);
				if( cal != null) {
					calibrations.add(cal);
				} else {
					ZLog.ERROR(TAG, "loadInBackground(): could not retrieve last calibration DTO");
				}
			} else {
				ZLog.ERROR(TAG, "loadInBackground(): electrodeDTO is null");
			}
		} else {
			ZLog.DEBUG(TAG, "loadInBackground(): getAllByCapAndElectrode()");
			// In all-items mode the DAO's list replaces the empty one, and the electrode is passed
			// even when null.
			calibrations = calDAO.getAllByCapAndElectrode(mCapDTO, mElectrodeDTO, mCompletedOnly);
		}
	
		ZLog.DEBUG(TAG, "loadInBackground(): retrieved " + calibrations.size() + " Calibrations from DB. ElectrodeDTO = " + mElectrodeDTO);
		return calibrations;
	}

}
