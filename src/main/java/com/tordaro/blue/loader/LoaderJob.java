/*
 * Loads jobs for a cap on a background thread, either every job for that cap or only the latest
 * job for a cap and electrode pair.
 */
package com.tordaro.blue.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.JobDAO;
import com.tordaro.blue.database.JobDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class LoaderJob extends AsyncTaskLoader<List<JobDTO>> {
    private static final String TAG = "LoaderJob";
    private Context mContext;
    private CapDTO mCapDTO;
    private ElectrodeDTO mElectrodeDTO;
    private boolean mReturnLast;

    public LoaderJob(Context context,
                     final CapDTO capDTO,
                     final ElectrodeDTO electrodeDTO,
                     final boolean returnLast) {
        super(context);

        mContext = context;
        mCapDTO = capDTO;
        mElectrodeDTO = electrodeDTO;
        mReturnLast = returnLast;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public List<JobDTO> loadInBackground() {
        List<JobDTO> rval = new ArrayList<JobDTO>();
        JobDAO dao = JobDAO.getInstance();

        // Last-job mode returns an empty list, not null, when no electrode is given or no job is
        // found.
        if (mReturnLast) {
            if (mElectrodeDTO != null) {
                JobDTO lastJob = dao.retrieveLast(mCapDTO, mElectrodeDTO);

                if (lastJob != null) {
                    rval.add(lastJob);
                }
            }
        } else {
            // All-jobs mode dereferences mCapDTO, so a cap is required here, and the electrode is
            // not used.
            rval = dao.getAllByCap(mCapDTO.id);
        }
        ZLog.DEBUG(TAG, "retrieved " + rval.size()
                + " Jobs from DB. ElectrodeDTO = " + mElectrodeDTO);

        return rval;
    }
}
