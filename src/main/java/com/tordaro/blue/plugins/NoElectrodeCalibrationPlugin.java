/*
 * Supplies the calibration screen's electrode-specific answers for a cap with no electrode, as
 * fixed results that ignore every argument passed in. Taken together, these answers show a value
 * reading, skip expiry warnings, and pass each calibrant and calibration point check. They also
 * report the overall pre-calibration check as failed and allow zero usable calibrants. Every
 * lookup of selectors, intents, instructions, accuracy targets and titles comes back empty.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.Cap;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class NoElectrodeCalibrationPlugin implements ElectrodePluginFactory.CalibrationPluginInterface {
    final private static String TAG = "NoElectrodeCalibrationPlugin";
    @SuppressWarnings("unused")
    private CalibrationFragment mFragment;

    public NoElectrodeCalibrationPlugin(CalibrationFragment fragment) {
        ZLog.INFO(TAG, "NoElectrodeCalibrationPlugin constructor");
        mFragment = fragment;
    }

    @Override
    public boolean showValueReading() {
        return true;
    }

    @Override
    public boolean warnAgainstExpiry() {
        return false;
    }

    @Override
    public boolean doesCalibrantPassPreCalibrationChecks(DataTransferObject calibrant) {
        return true;
    }

    @Override
    public Intent setAddCalibrantIntentExtras(Intent newIntent, CalibrantsResult calibrantsResult) {
        return null;
    }

    @Override
    public String[] getSelectorsForAddCalibrant(CalibrantsResult calibrantResult) {
        return null;
    }

    /**
     * Both limits are zero, so the minimum and maximum agree that no calibrants are usable.
     */
    @Override
    public int getMaxUsableCalibrants() {
        return 0;
    }

    @Override
    public int getMinUsableCalibrants() {
        return 0;
    }

    /**
     * Returns false for any DTO, unlike the per-calibrant and per-point checks, which return true
     * for every input.
     */
    @Override
    public boolean doPreCalibrationChecksPass(CalibrationDTO calibrationDTO) {
        return false;
    }

    @Override
    public boolean doCalibrationPointChecksPass(double value,
                                                double temperature,
                                                CalibrationDTO calibrationDTO,
                                                DataTransferObject calibrant) {
        return true;
    }

    @Override
    public String getInstructions(Context context, DataTransferObject calibrant) {
        return null;
    }

    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrant, Double temperatureCelsius) {
        return null;
    }

    @Override
    public void showDialogSaveCalibration(CalibrationDTO calibrationDTO, Cap cap) {
        return;
    }

    @Override
    public String getTitleForInventory() {
        return null;
    }

    @Override
    public int getInstructionDrawableResourceID(DataTransferObject calibrant) {
        return -1;
    }
}
