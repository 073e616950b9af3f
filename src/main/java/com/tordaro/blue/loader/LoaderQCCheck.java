/*
 * Loads QC checks for a cap and electrode in the background through the QCCheckDAO singleton. With
 * returnLast set, it returns at most one check, the latest. When the electrode is null or no check
 * is found, it logs an error instead. Otherwise it returns every matching check. completedOnly is
 * passed through to both DAO queries.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.QCCheckDAO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class LoaderQCCheck extends AsyncTaskLoader<List<QCCheckDTO>> {
	private static final String TAG = "LoaderQCCheck";
	
	private Context mContext;
	private CapDTO mCapDTO;
	private ElectrodeDTO mElectrodeDTO;
	private boolean mReturnLast = false;
	/**
	 * The default is overwritten by every constructor call.
	 */
	private boolean mCompletedOnly = true;

	

	public LoaderQCCheck(Context context, CapDTO capDTO, ElectrodeDTO electrodeDTO, boolean returnLast, boolean completedOnly) {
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
	public List<QCCheckDTO> loadInBackground() {
		List<QCCheckDTO> dtoList = new ArrayList<QCCheckDTO>();
		
		QCCheckDAO qcCheckDAOInstance = QCCheckDAO.getInstance();
		
		// Both error branches below still return the empty list, not null.
		if(mReturnLast) {
			if (mElectrodeDTO != null ) {
				QCCheckDTO qccheck = qcCheckDAOInstance.retrieveLast(mCapDTO,mElectrodeDTO,mCompletedOnly);
				if (qccheck != null) {
					dtoList.add(qccheck);
				} else {
					ZLog.ERROR(TAG, "loadInBackground(): could not retrieve last qccheck DTO");
				}
			} else {
				ZLog.ERROR(TAG, "loadInBackground(): electrodeDTO is null");
			}
		}
		else {
			// Unlike the returnLast branch, a null electrode is passed to the DAO as is. mCapDTO
			// must be non-null here.
			dtoList = qcCheckDAOInstance.getAllByCapAndElectrode(mCapDTO.id,mElectrodeDTO,mCompletedOnly);
		} 
		ZLog.DEBUG(TAG, "retrieved "+ dtoList.size() +" QC Checks from DB. ElectrodeDTO = " + mElectrodeDTO);
		return dtoList;
	}

}
