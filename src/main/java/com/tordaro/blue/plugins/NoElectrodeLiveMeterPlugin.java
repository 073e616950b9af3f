/*
 * Drives the electrode-specific parts of the live meter when the cap has no electrode. It reaches
 * the fragment only through its LiveMeterViewInterface, which the constructor takes from the
 * fragment itself. The status button is set to an error state, and the generic FAB is reported
 * disabled with a click that does nothing. Job readings are never ready to save.
 */
package com.tordaro.blue.plugins;

import android.os.Bundle;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;

public class NoElectrodeLiveMeterPlugin implements ElectrodePluginFactory.LiveMeterPluginInterface {
    private static final String TAG = "NoElectrodeLiveMeterPlugin";
    @SuppressWarnings("unused")
    private LiveMeterFragment mFragment;
    private ElectrodePluginFactory.LiveMeterViewInterface viewInterface;

    public NoElectrodeLiveMeterPlugin(LiveMeterFragment fragment) {
        mFragment = fragment;
        // This assignment compiles only because LiveMeterFragment implements
        // LiveMeterViewInterface, and the same object is then held under both types.
        viewInterface = mFragment;
    }

    @Override
    public void updateKeyOperationStatusButton(Cap cap) {
        // Ignores the cap and always shows the red error icon, the error colour and the
        // no-electrode label, with the label text read through the application context rather than
        // the fragment.
        viewInterface.setKeyOperationIcon(R.drawable.ic_error_red_24px);
        viewInterface.setKeyOperationTextColour(R.color.error);
        viewInterface.setKeyOperationText(TordaroApplication.getContext().getResources().getString(R.string.label_no_electrode_for_calibration));
    }

    @Override
    public int getGenericFABIconResource(Cap cap) {
        return R.drawable.ic_swap_vert_white_24px;
    }

    @Override
    public void handleGenericFABClick(Cap cap) {
    }

    @Override
    public boolean isReadyToSaveJobReading(Electrode forElectrode) {
        // Returns false for any electrode, which matches the disabled FAB.
        return false;
    }

    @Override
    public int getNotJobReadingReadyStringResource() {
        // Returns -1 in place of a string resource id.
        return -1;
    }

    @Override
    public boolean isGenericFABEnabled(Cap cap) {
        return false;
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
