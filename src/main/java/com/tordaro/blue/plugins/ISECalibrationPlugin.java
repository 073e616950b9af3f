/*
 * Drives ISE electrode calibration choices on the calibration screen. It opens a different save
 * dialog depending on whether the calibration's slope is as expected. It configures the inventory
 * screen used to add a calibrant, using the user's grouping preference and any existing standard
 * group. It also supplies fixed rules and wording: 2 to 5 usable calibrants, temperature-adjusted
 * accuracy targets, instruction text with its drawable, and pre-calibration and point checks that
 * always pass.
 */
package com.tordaro.blue.plugins;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.ISEElectrode;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.dialog.InaccurateCurveSaveCalibrationDialog;
import com.tordaro.blue.dialog.SaveCalibrationDialog;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

import java.util.List;

public class ISECalibrationPlugin
        implements ElectrodePluginFactory.CalibrationPluginInterface {

    private static final String TAG = "ISECalibrationPlugin";

    protected TordaroHelper mHelper;
    private CalibrationFragment mFragment;

    private Long mCapId;

    private View mView;

    public ISECalibrationPlugin(final CalibrationFragment fragment, final Long capId)
    {
        ZLog.INFO(TAG, "ISECalibrationPlugin constructor");
        mFragment = fragment;
        mView = fragment.getView();
        mCapId = capId;

        mHelper = new TordaroHelper();
    }


    @Override
    public void showDialogSaveCalibration(CalibrationDTO calibration, Cap cap)
    {
        // The cast requires the cap's electrode to be an ISEElectrode. An expected slope opens the
        // normal save dialog with its final flag false. Any other slope opens the inaccurate-curve
        // dialog under its own tag.
        boolean expected = ((ISEElectrode) getCap().getElectrode()).hasExpectedSlope(calibration);
        if (expected)
        {
            TordaroHelper.showDialog(
                    mFragment.getActivity(),
                    SaveCalibrationDialog.newInstance(mFragment, getCap().getDTO(), calibration, false),
                    "com.tordaro.blue.DIALOG_CALIBRATION_SAVE");
        }
        else
        {
            TordaroHelper.showDialog(
                    mFragment.getActivity(),
                    InaccurateCurveSaveCalibrationDialog.newInstance(mFragment, getCap().getDTO(), calibration),
                    "com.tordaro.blue.DIALOG_INACCURATE_CURVE_CALIBRATION_SAVE");
        }
    }

    @Override
    public String[] getSelectorsForAddCalibrant(CalibrantsResult calibrantsResult)
    {
        String[] selectors;
        // A null group means the list is empty, the grouping preference is off, or the first
        // dilution has no group. In that case all three selectors are offered. An existing group
        // narrows the choice to "Standards".
        if (getGroupFromDilution(calibrantsResult.dilutions) == null)
        {
            selectors = new String[]{"Standards", "Standard instances", "Standard groups"};
        }
        else {
            selectors = new String[]{"Standards"};
        }

        return selectors;
    }

    @Override
    public Intent setAddCalibrantIntentExtras(Intent inventoryListIntent, CalibrantsResult calibrantsResult)
    {
        // Asks to create a group only when there are no dilutions yet. The parent-object extra
        // carries the same group, or null, that getSelectorsForAddCalibrant bases its choice on.
        inventoryListIntent.putExtra("EXTRA_ASK_TO_CREATE_STANDARD_GROUP", (calibrantsResult.dilutions.size() == 0));
        inventoryListIntent.putExtra("com.tordaro.blue.extra_parent_object", getGroupFromDilution(calibrantsResult.dilutions));
        inventoryListIntent.putExtra(".EXTRA_INITIAL_TOAST_MESSAGE_RES_ID", R.string.add_standard_to_inventory);

        return inventoryListIntent;
    }

    @Override
    public String getTitleForInventory()
    {
        return mFragment.getActivity().getString(R.string.select_standard_child_or_create_new_from_standard, getCap().getDTO().electrode.specification.ionType);
    }

    @Override
    public int getMinUsableCalibrants()
    {
        // Together with getMaxUsableCalibrants, a calibration may use between 2 and 5 calibrants.
        return 2;
    }

    @Override
    public int getMaxUsableCalibrants()
    {
        return 5;
    }

    @Override
    public Double getAccuracyTargetValue(DataTransferObject calibrantInstance, Double currentTemperature)
    {
        // The target comes from the calibrant's value adjusted to the current temperature by
        // Electrode.
        return Electrode.getValueForCalibrantUsingTemperature(calibrantInstance, currentTemperature);
    }

    @Override
    public boolean doesCalibrantPassPreCalibrationChecks(DataTransferObject object)
    {
        // The calibrant, point and pre-calibration checks in this plugin all return true
        // regardless of their input.
        return true;
    }

    @Override
    public boolean doCalibrationPointChecksPass(double currentStableReading, double currentStableTemperature, CalibrationDTO calibrationDTO, DataTransferObject calibrantDTO)
    {
        return true;
    }

    @Override
    public String getInstructions(Context context, DataTransferObject calibrantInstance)
    {
        String instructions;

        // A StandardInstanceDTO gets wording that names a standard dilution. Any other type logs
        // an error and falls back to the generic "solution" wording. Both use the same
        // wash-and-measure template and the same drawable.
        if (calibrantInstance instanceof StandardInstanceDTO)
        {
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.standard_dilution));
        }
        else
        {
            ZLog.ERROR(TAG, "getInstructions(): could not determine calibrant of type " + calibrantInstance);
            instructions = context.getString(R.string.calibrant_operation_wash_and_measure, context.getString(R.string.solution));
        }


        return instructions;
    }

    @Override
    public int getInstructionDrawableResourceID(DataTransferObject calibrantInstance)
    {
        return R.drawable.calibration_electrode_in_solution;
    }

    private StandardGroupDTO getGroupFromDilution(List<StandardInstanceDTO> dilutions)
    {
        StandardGroupDTO group;
        // The group is taken from the first dilution only. The result is null when the list is
        // empty or the preference is off, and it can also be null when that first dilution has no
        // group.
        if ((dilutions.size() > 0) && isUserGroupingNewDilutions())
        {
            group = dilutions.get(0).group;

            if (group == null)
            {
                ZLog.INFO(TAG, "getGroupFromDilution(): user has said no to creating a group for this gaggle of Dilutions");
            }
        }
        else {
            ZLog.INFO(TAG, "getGroupFromDilution(): there are no Standard Instances in the list - this will be the first one. Not returning a group...");
            group = null;
        }

        return group;
    }

    private boolean isUserGroupingNewDilutions()
    {
        // The preference defaults to false when it has never been set, so grouping new dilutions
        // is off until the user turns it on.
        return TordaroApplication.getPrefs().getBoolean(InventoryListActivity.EXTRA_USER_GROUPING_STANDARD_INSTANCES, false);
    }

    protected Cap getCap()
    {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    @Override
    public boolean doPreCalibrationChecksPass(CalibrationDTO mCalibration)
    {
        return true;
    }

    @Override
    public boolean showValueReading()
    {
        // The calibration screen shows no value reading and gives no expiry warning for this
        // electrode type.
        return false;
    }

    @Override
    public boolean warnAgainstExpiry()
    {
        return false;
    }
}
