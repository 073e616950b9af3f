/*
 * Drives the live meter for an ORP electrode: the status button reports QC check state, and the
 * generic FAB toggles a zero reference taken from the current millivolt reading. Zero mode counts
 * as on only when a reference is stored and a millivolt reading exists, and that one test picks
 * both the FAB icon and the click branch. Each click updates the cap DTO and saves it
 * asynchronously. The save callback then sets the secondary-in-primary status and asks the
 * fragment to refresh its readings. The fragment is reached both directly and through its
 * LiveMeterViewInterface.
 */
package com.tordaro.blue.plugins;

import android.os.Bundle;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class ORPLiveMeterPlugin implements ElectrodePluginFactory.LiveMeterPluginInterface {
    final private static String TAG = "ORPLiveMeterPlugin";
    private LiveMeterFragment mFragment;
    private ElectrodePluginFactory.LiveMeterViewInterface viewInterface;

    public ORPLiveMeterPlugin(LiveMeterFragment fragment) {
        mFragment = fragment;
        viewInterface = mFragment;
    }

    @Override
    public void updateKeyOperationStatusButton(Cap cap) {
        int keyOperationStatusIconResource;
        String keyOperationStatusText;

        // The QC-checked branch reads the latest check without a null test, so it relies on
        // isQCChecked implying that a latest check exists.
        if (cap.getElectrode().isQCChecked()) {
            QCCheckDTO lastCompletedQCCheck = cap.getElectrode().getLatestQCCheck();
            String qcCheckedOnDate = TordaroHelper.convertToDateTimeString(lastCompletedQCCheck.completionDateTime);
            String user;
            // A check with no user record fills the second format argument with the unknown string
            // instead of a name.
            if (lastCompletedQCCheck.user != null) {
                user = lastCompletedQCCheck.user.name;
            } else {
                user = mFragment.getResources().getString(R.string.unknown);
            }
            keyOperationStatusIconResource = R.drawable.ic_check_circle_grey_24px;
            keyOperationStatusText = TordaroApplication.getContext().getResources().getString(R.string.qc_checked_on_date_by_user, qcCheckedOnDate, user);
        } else {
            keyOperationStatusIconResource = R.drawable.ic_error_grey_24px;
            keyOperationStatusText = TordaroApplication.getContext().getResources().getString(R.string.not_qc_checked);
        }

        viewInterface.setKeyOperationIcon(keyOperationStatusIconResource);
        viewInterface.setKeyOperationText(keyOperationStatusText);
        // The same okay colour is used in both branches; only the icon and the text differ.
        viewInterface.setKeyOperationTextColour(R.color.live_meter_status_button_okay_text);
    }

    @Override
    public int getGenericFABIconResource(Cap cap) {
        int result = R.drawable.ic_exposure_zero_white_24px;
        // For example, a stored reference with a live reading shows the reset icon, while a stored
        // reference before any reading arrives still shows the zero icon.
        if (isZeroModeEnabled(cap)) {
            result = R.drawable.ic_reset_white_24px;
        }
        return result;
    }

    @Override
    public void handleGenericFABClick(final Cap cap) {
        // Uses the same test as the icon, so a click performs the action the icon currently shows.
        if (!isZeroModeEnabled(cap)) {
            // Nothing is stored until a millivolt reading has arrived. The FAB is
            // enabled only while the cap is in range.
            if (cap.getElectrode().getLastReadings().getMillivolts() == null) {
                return;
            }
            // The current millivolt value becomes the reference, so a reading of 215 mV is stored
            // as 215.
            cap.getDTO().electrode.zeroReference = cap.getElectrode().getLastReadings().getMillivolts().getValue();
            CapDAO.getInstance().saveAsync(cap.getDTO(), new DataAccessObject.OnAsyncComplete() {
                @Override
                public void onComplete(boolean result, DataTransferObject object) {
                    // Runs after the save completes, whatever the result flag, setting the
                    // secondary-in-primary status to true and then refreshing the displayed
                    // readings.
                    TordaroHelper.setSecondaryInPrimaryPositionStatus(cap, true);
                    mFragment.updateReadings();
                }
            });
        } else {
            // Clearing the reference turns zero mode off, so the next click stores a new reference
            // from the reading at that moment.
            cap.getDTO().electrode.zeroReference = null;
            CapDAO.getInstance().saveAsync(cap.getDTO(), new DataAccessObject.OnAsyncComplete() {
                @Override
                public void onComplete(boolean result, DataTransferObject object) {
                    // The status goes back to false once the cleared DTO is saved, and then the
                    // readings refresh.
                    TordaroHelper.setSecondaryInPrimaryPositionStatus(cap, false);
                    mFragment.updateReadings();
                }
            });
        }
    }

    @Override
    public boolean isReadyToSaveJobReading(Electrode forElectrode) {
        return true;
    }

    @Override
    public int getNotJobReadingReadyStringResource() {
        return -1;
    }

    @Override
    public boolean isGenericFABEnabled(Cap cap) {
        // Enabled only while the cap is in range, independent of zero mode.
        return cap.isInRange();
    }

    private boolean isZeroModeEnabled(Cap cap) {
        // Both parts are needed. A stored reference with no millivolt reading yet counts as off,
        // so a click takes the store branch and returns early until a reading arrives.
        return cap.getDTO().electrode.zeroReference != null && cap.getElectrode().getLastReadings().getMillivolts() != null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onViewSetup(Cap cap) {

    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {

    }
}
