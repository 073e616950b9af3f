/*
 * Shows one inventory item in the editor fragment that matches the item's runtime type, and passes
 * the edited item back as the activity result. onViewSetup reads the item, ion type and new-item
 * flag from the intent and then takes one of two paths. With a caller, it places the fragment in
 * the frame. With no caller, it launches a copy of itself for a result; onActivityResult then
 * saves the returned item through InventoryListActivity.saveInventoryItem and finishes.
 * mIsRestored, set from the saved-state bundle in onViewPreSetup, stops a recreated instance from
 * launching a second copy.
 */
package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSolutionDTO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.OtherDTO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardGroupDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.BufferItemFragment;
import com.tordaro.blue.fragment.DOEnvironmentItemFragment;
import com.tordaro.blue.fragment.ElectrodeItemFragment;
import com.tordaro.blue.fragment.ElectrodeSolutionItemFragment;
import com.tordaro.blue.fragment.ORPSolutionItemFragment;
import com.tordaro.blue.fragment.OtherItemFragment;
import com.tordaro.blue.fragment.StandardDilutionItemFragment;
import com.tordaro.blue.fragment.StandardGroupItemFragment;
import com.tordaro.blue.fragment.StandardItemFragment;
import com.tordaro.blue.fragment.ZeroSolutionItemFragment;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

/**
 * Shows one inventory item (new or existing) in the item fragment for its type. The fragment
 * returns the edited item with result code 1 under "com.tordaro.blue.extra_object"; the caller
 * saves it. Opened with no caller (from an expiry notification), this screen opens the item for a
 * result itself and saves what comes back as InventoryListActivity does.
 */
public class InventoryItemActivity extends BaseActivity {

    private final String TAG = "InventoryItemActivity";

    /**
     * Request code for the self-launched copy. onActivityResult checks it to tell the copy's
     * answer apart from the draw-overlay permission result.
     */
    private static final int REQUEST_EDIT_ITEM = 1;

    /**
     * Read from the intent in onViewSetup and used by getToolbarTitle to choose the new-item title
     * or the item title; false when the extra is missing.
     */
    private boolean mIsNewProduct;
    /**
     * True when the activity is recreated from saved state. It must be set before onViewSetup
     * runs, so that a recreated instance with no caller waits for the copy it already launched
     * instead of starting another.
     */
    private boolean mIsRestored;

    public InventoryItemActivity() {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_SHOP, true, null);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {
        mIsRestored = savedInstanceState != null;
    }

    @Override
    public void onViewSetup() {
        setContentView(R.layout.activity_screen_fragment);

        Intent intent = getIntent();
        // A missing extra gives null, which createItemFragment rejects with
        // IllegalArgumentException.
        DataTransferObject dto = (DataTransferObject) intent.getSerializableExtra("com.tordaro.blue.extra_object");
        String ionType = intent.getStringExtra("EXTRA_ION_TYPE");
        mIsNewProduct = intent.getBooleanExtra("com.tordaro.blue.EXTRA_FLAG_NEW_PRODUCT", false);

        if (getCallingActivity() == null) {
            if (!mIsRestored) {
                // putExtras copies every extra of this intent. The copy therefore gets the same
                // item, ion type and new-item flag, and because it has a caller it shows the
                // fragment.
                startActivityForResult(new Intent(this, InventoryItemActivity.class).putExtras(intent), REQUEST_EDIT_ITEM);
            }
            // Returns without adding a fragment, because this instance only waits for the copy's
            // result.
            return;
        }

        // A fragment restored after recreation keeps the user's edits, so it is not replaced.
        if (getFragmentManager().findFragmentByTag("InventoryItemFragment") == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.screen_fragment_frame, createItemFragment(dto, ionType, mIsNewProduct), "InventoryItemFragment")
                    .commit();
        }
    }

    /**
     * Chooses the fragment with instanceof checks, and the first match wins: if one DTO class here
     * extends another, the earlier check decides. Each fragment gets the ion type and new-item
     * flag unchanged. A null or unlisted DTO fails every check and reaches the throw.
     */
    private Fragment createItemFragment(DataTransferObject dto, String ionType, boolean isNew) {
        Fragment fragment;
        if (dto instanceof BufferDTO) {
            fragment = BufferItemFragment.newInstance((BufferDTO) dto, ionType, isNew);
        } else if (dto instanceof DOEnvironmentDTO) {
            fragment = DOEnvironmentItemFragment.newInstance((DOEnvironmentDTO) dto, ionType, isNew);
        } else if (dto instanceof ElectrodeDTO) {
            fragment = ElectrodeItemFragment.newInstance((ElectrodeDTO) dto, ionType, isNew);
        } else if (dto instanceof ElectrodeSolutionDTO) {
            fragment = ElectrodeSolutionItemFragment.newInstance((ElectrodeSolutionDTO) dto, ionType, isNew);
        } else if (dto instanceof ORPSolutionDTO) {
            fragment = ORPSolutionItemFragment.newInstance((ORPSolutionDTO) dto, ionType, isNew);
        } else if (dto instanceof OtherDTO) {
            fragment = OtherItemFragment.newInstance((OtherDTO) dto, ionType, isNew);
        } else if (dto instanceof StandardInstanceDTO) {
            fragment = StandardDilutionItemFragment.newInstance((StandardInstanceDTO) dto, ionType, isNew);
        } else if (dto instanceof StandardGroupDTO) {
            fragment = StandardGroupItemFragment.newInstance((StandardGroupDTO) dto, ionType, isNew);
        } else if (dto instanceof StandardDTO) {
            fragment = StandardItemFragment.newInstance((StandardDTO) dto, ionType, isNew);
        } else if (dto instanceof ZeroSolutionDTO) {
            fragment = ZeroSolutionItemFragment.newInstance((ZeroSolutionDTO) dto, ionType, isNew);
        } else {
            throw new IllegalArgumentException("createItemFragment(): unhandled inventory item " + dto);
        }
        return fragment;
    }

    @Override
    public MessageListener getMessageListener() {
        return new MessageListener(this) {
            @Override
            public void onGlobalPreferencesUpdated() {
            }

            @Override
            public void onUserServiceUpdated() {
            }

            @Override
            protected void onBasketUpdated(Intent intent) {
                super.onBasketUpdated(intent);
                InventoryItemActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                InventoryItemActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    protected String getToolbarTitle() {
        return getString(mIsNewProduct ? R.string.screen_title_new_inventory_item : R.string.screen_title_inventory_item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE) {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        } else if (requestCode == REQUEST_EDIT_ITEM) {
            // a retired item (extra "results" = 3) was saved by its dialog
            if (resultCode == 1 && data.getIntExtra("results", 0) != 3) {
                // For example, result code 1 with "results" 2 saves the returned item, while
                // result code 1 with "results" 3, or any other result code, saves nothing.
                InventoryListActivity.saveInventoryItem((DataTransferObject) data.getSerializableExtra("com.tordaro.blue.extra_object"));
            }
            // Finishes whatever the result code, so cancelling the editor also closes this
            // instance that has no caller.
            finish();
        }
    }
}
