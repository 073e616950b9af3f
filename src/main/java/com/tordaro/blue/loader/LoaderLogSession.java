/*
 * Loads log sessions off the main thread through the LogSessionDAO singleton and returns them as a
 * list. The constructor's arguments pick one of three queries in loadInBackground: the latest
 * session for the cap, one session by its id, or every non-active session of the cap.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDAO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class LoaderLogSession extends AsyncTaskLoader<List<LogSessionDTO>> {
	private static final String TAG = "LoaderLogSession";
	
	private Context mContext;
	private CapDTO mCapDTO;
	private ElectrodeDTO mElectrodeDTO;
	private Long mSessionId;
	private boolean mReturnLast = false;

	

	public LoaderLogSession(Context context, CapDTO capDTO, ElectrodeDTO electrodeDTO, Long sessionId, boolean returnLast) {
		super(context);
		mContext = context;
		mCapDTO = capDTO;
		mElectrodeDTO = electrodeDTO;
		mSessionId = sessionId;
		mReturnLast = returnLast;
	}
	
	@Override
    public void onContentChanged() {
        super.onContentChanged();
    }
	
	@Override
	public List<LogSessionDTO> loadInBackground() {
		List<LogSessionDTO> dtoList = new ArrayList<LogSessionDTO>();
		
		LogSessionDAO logSessionDAOInstance = LogSessionDAO.getInstance();
		
		// returnLast takes precedence over sessionId. The electrode only gates this query and is
		// not passed to retrieveLast, so a null electrode gives an empty list.
		if(mReturnLast) {
			if (mElectrodeDTO != null ) {
				LogSessionDTO logSession = logSessionDAOInstance.retrieveLast(mCapDTO);
				if (logSession != null) {
					dtoList.add(logSession);
				}
			}
		}
		else {
			if (mSessionId != null)
			{
				// The DAO result is added without a null check.
				dtoList.add(logSessionDAOInstance.get(mSessionId));
			}
			else {
				// Replaces the empty list with the DAO's list, so mCapDTO must be non-null
				// whenever returnLast is false and sessionId is null.
				dtoList = logSessionDAOInstance.getAllByCapNotActive(mCapDTO.id);
			} 
		} 
		ZLog.DEBUG(TAG, "retrieved "+ dtoList.size() +" Log Sessions from DB. ElectrodeDTO = " + mElectrodeDTO);
		return dtoList;
	}

}
