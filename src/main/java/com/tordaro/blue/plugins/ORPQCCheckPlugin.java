/*
 * Configures a QC check that uses one ORP solution as the calibrant. Every cap counts as ready,
 * every calibrant is accepted, the millivolt reading is hidden and expiry warnings are on. The
 * accuracy target is the calibrant's value at the measured temperature, taken from Electrode's
 * static helper. Instructions fill a shared wash-and-measure string with the solution type. getCap
 * looks the cap up by the stored id through the Bluetooth service helper on each call rather than
 * keeping it.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class ORPQCCheckPlugin implements ElectrodePluginFactory.QCCheckPluginInterface {

    private static final String TAG = "ORPQCCheckPlugin";

    private QCCheckFragment mFragment;
    private View mView;
    private Long mCapId;

    protected TordaroHelper mHelper;


    public ORPQCCheckPlugin(QCCheckFragment fragment, Long capId) {
        ZLog.INFO(TAG, "ORPQCCheckPlugin constructor");
        mFragment = fragment;
        // The view is captured once at construction, so it reflects the fragment's state at that
        // moment.
        mView = fragment.getView();
        mCapId = capId;
        mHelper = new TordaroHelper();
    }



    /*
     * GENERAL
     * */


    @Override
    public boolean isReady(Cap cap) {
        return true;
    }


    @Override
    public boolean showMillivoltReading() {
        return false;
    }


    @Override
    public boolean warnAgainstExpiry() {
        return true;
    }


    protected Cap getCap() {
        // false is passed on every lookup, and the result is not stored, so each caller gets
        // whatever the service returns at that moment.
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }



    /*
     * CALIBRANTS
     * */


    @Override
    public int getMaxUsableCalibrants() {
        // A QC check here uses at most one calibrant, matching the single selector offered below.
        return 1;
    }


    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrant, double temperature) {
        // The target depends only on the calibrant and temperature, not on this cap's electrode.
        return Electrode.getValueForCalibrantUsingTemperature(calibrant, temperature);
    }


    @Override
    public String getInstructions(Context context, DataTransferObject calibrant) {
        String instructions;
        // Any calibrant that is not an ORPSolutionDTO, null included, logs an error and falls back
        // to the generic "solution" wording instead of throwing.
        if (calibrant instanceof ORPSolutionDTO) {
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.orp_solution));
        }
        else {
            ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrant);
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.solution));
        }
        return instructions;
    }



    /*
     * CALIBRANT SELECTION/CREATION
     * */


    @Override
    public boolean isCalibrantOkayForQCCheck(DataTransferObject calibrant, Electrode electrode) {
        return true;
    }


    @Override
    public String[] getSelectorsForAddCalibrant() {
        String[] selectors = {
                "ORP solutions"
        };
        return selectors;
    }


    @Override
    public Intent setAddCalibrantIntentExtras(Intent intent) {
        // Returns the intent unchanged; no extras are added for ORP solutions.
        return intent;
    }


    @Override
    public String getTitleForInventory(Cap cap) {
        // The title is resolved through the fragment's activity, so the fragment must be attached
        // when this is called.
        return mFragment.getActivity().getString(R.string.choose_or_add_orp_solution);
    }

}
