/*
 * Answers the QC check screen's electrode questions for a cap with no electrode, using constant
 * results that ignore every argument. It hides the millivolt reading, skips expiry warnings and
 * accepts any calibrant. It also reports the cap as never ready, allows zero usable calibrants,
 * and returns null for the selectors, intent, instructions, accuracy target and inventory title.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;

import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeQCCheckPlugin implements ElectrodePluginFactory.QCCheckPluginInterface {
    final private static String TAG = "NoElectrodeQCCheckPlugin";
    @SuppressWarnings("unused")
    private QCCheckFragment mFragment;

    public NoElectrodeQCCheckPlugin(QCCheckFragment fragment) {
        ZLog.INFO(TAG, "NoElectrodeQCCheckPlugin constructor");
        mFragment = fragment;
    }

    @Override
    public boolean showMillivoltReading() {
        return false;
    }

    @Override
    public boolean warnAgainstExpiry() {
        return false;
    }

    @Override
    public boolean isCalibrantOkayForQCCheck(DataTransferObject calibrant, Electrode electrode) {
        // Returns true for every calibrant and electrode pair, including nulls.
        return true;
    }

    @Override
    public String[] getSelectorsForAddCalibrant() {
        return null;
    }

    @Override
    public Intent setAddCalibrantIntentExtras(Intent newIntent) {
        // Returns null rather than newIntent, and no extras are set.
        return null;
    }

    @Override
    public int getMaxUsableCalibrants() {
        return 0;
    }

    @Override
    public String getInstructions(Context context, DataTransferObject calibrant) {
        return null;
    }

    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrant, double temperatureCelsius) {
        // The target is null even though the temperature is a primitive double that is always
        // supplied.
        return null;
    }

    @Override
    public boolean isReady(Cap cap) {
        // Returns false for any cap, the opposite of the per-calibrant check above.
        return false;
    }

    @Override
    public String getTitleForInventory(Cap cap) {
        return null;
    }
}
