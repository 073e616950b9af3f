/*
 * Adapts the QC-check screen to pH electrodes. The user picks or adds a single buffer, and the
 * electrode must be calibrated before the check is ready. The target value is the buffer's value
 * adjusted for the measured temperature by Electrode.getValueForCalibrantUsingTemperature.
 * getInstructions builds the wash-and-measure prompt from the kind of calibrant. The screen is
 * told to show millivolts and to warn about expiry, and getCap resolves the cap by id through the
 * BTServiceHelper singleton.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class PHQCCheckPlugin implements ElectrodePluginFactory.QCCheckPluginInterface {
    private static final String TAG = "PHQCCheckPlugin";
    private QCCheckFragment mFragment;
    protected TordaroHelper mHelper;
    private Long mCapId;
    private View mView;

    public PHQCCheckPlugin(QCCheckFragment fragment, Long capId) {
        ZLog.INFO(TAG, "PHQCCheckPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }

    @Override
    public String[] getSelectorsForAddCalibrant() {
        // Only one selector is offered, so calibrants are added as buffers.
        return new String[] { "Buffers" };
    }

    @Override
    public String getTitleForInventory(Cap cap) {
        // Resolves the string through the fragment's activity, so the fragment has to be attached
        // when this is called.
        return mFragment.getActivity().getString(R.string.choose_or_add_buffer);
    }

    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrant, double temperatureInCelsius) {
        // The temperature is in Celsius, and the whole lookup is handed to Electrode.
        return Electrode.getValueForCalibrantUsingTemperature(calibrant, temperatureInCelsius);
    }

    @Override
    public boolean isReady(Cap cap) {return cap.getElectrode().isCalibrated();}

    @Override
    public String getInstructions(Context context, DataTransferObject calibrant) {
        String calibrantString;
        // A calibrant that is not a buffer, including null, is logged as an error and gets the
        // generic solution word, so an instruction is still produced.
        if (calibrant instanceof BufferDTO) {
            calibrantString = context.getString(R.string.buffer);
        } else {
            ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrant);
            calibrantString = context.getString(R.string.solution);
        }

        // The chosen word is filled into the shared template, for example the buffer word for a
        // BufferDTO.
        return context.getString(R.string.calibrant_operation_wash_and_measure, calibrantString);
    }

    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    @Override
    public int getMaxUsableCalibrants() {return 1;}

    @Override
    public boolean isCalibrantOkayForQCCheck(DataTransferObject calibrant, Electrode electrode) {return true;}

    @Override
    public Intent setAddCalibrantIntentExtras(Intent intent) {return intent;}

    @Override
    public boolean showMillivoltReading() {
        return true;
    }

    @Override
    public boolean warnAgainstExpiry() {
        return true;
    }
}
