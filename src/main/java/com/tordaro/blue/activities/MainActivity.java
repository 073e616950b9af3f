/*
 * Runs the main screen: it lists the caps known to the Bluetooth service helper in one GridView,
 * which is either a multi-column grid or a single-column list depending on a persisted shared
 * preference. Setup starts StartupService for the Bluetooth subsystem at once, and for the product
 * list and help files only once external storage read and write are granted; otherwise it shows
 * the file permissions dialog. A CapMessageListener turns service events into whole-grid
 * refreshes, single-row reading updates, or Bluetooth, permission and location dialogs. The inner
 * adapter re-reads and sorts cap ids from mService on each call, and tapping a row opens
 * CapDetailActivity.
 */
package com.tordaro.blue.activities;

import android.Manifest;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.TordaroDrawerAdapter;
import com.tordaro.blue.Cap;
import com.tordaro.blue.MainCapComparator;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.dialog.BluetoothEnableDialog;
import com.tordaro.blue.dialog.BluetoothPermissionsDialog;
import com.tordaro.blue.dialog.FileOperationPermissionsDialog;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.dialog.LocationServicesRequiredDialog;
import com.tordaro.blue.loader.LoaderInventory;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.service.StartupService;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the known caps in a grid or a list.
 */
public class MainActivity
        extends BaseActivity
        implements BluetoothPermissionsDialog.BluetoothPermissionsCallback,
                   LocationServicesRequiredDialog.LocationServicesRequiredCallback,
                   FileOperationPermissionsDialog.FileOperationPermissionsCallback,
                   TordaroDrawerAdapter.MainActivityNavDrawerListener,
                   BluetoothEnableDialog.BluetoothEnableCallback {
    /**
     * Log tag passed to every ZLog call in this class, including those made from the inner
     * adapter.
     */
    public final String TAG = "MainActivity";

    /**
     * Replaced by a new adapter on every layout switch; the message listener callbacks and
     * onResume refresh whichever instance is current.
     */
    private MainListAdapter mAdapter;
    public  GridView        mGridViewCaps;
    /**
     * Points at this activity so the inner adapter can resolve strings and colours without walking
     * up to the parent view's context.
     */
    public  Context         mContext;

    /**
     * Hands the shared BTServiceHelper singleton and the main-screen help key to the base class,
     * and lists CHANGE_VIEW among the drawer entries, whose toggle lands in changeLayout.
     */
    public MainActivity() {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_MAIN, false, new int[] { TordaroDrawerAdapter.CHANGE_VIEW });
        mContext = this;
    }

    /**
     * Get a reference to the GridView, set up the GridView properties, start the startup
     * services, instantiate the Adapter and assign the Adapter to the GridView.
     */
    @Override
    public void onViewSetup() {
        setContentView(R.layout.activity_main);

        // The empty view is shown whenever the adapter count is 0, which includes the time before
        // the service connects, because getCapIds then returns an empty list.
        mGridViewCaps = (GridView) findViewById(R.id.grid_probes);
        mGridViewCaps.setEmptyView(findViewById(R.id.grid_empty));
        mGridViewCaps.setChoiceMode(GridView.CHOICE_MODE_SINGLE);

        // Bluetooth startup needs no storage access, so it always runs; the product list and help
        // startup waits for the file permissions, either here or later in
        // onRequestPermissionsResult.
        startCoreStartupServices();

        if (hasReadAndWriteFilePermissions()) {
            startProductListAndHelpStartupServices();
        }
        else {
            showFileOperationPermissionsDialog();
        }

        // Must run after mGridViewCaps is assigned, since setLayout sets its stretch mode and
        // column count.
        setLayout();

        mAdapter = new MainListAdapter(); //need to instantiate whether the service is connected or not
        mGridViewCaps.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds every visible row so cap state that changed while another activity was in front
        // is shown.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        // Re-attaches this activity as the callback of each of the four dialogs that may have been
        // restored after recreation, using the same tags onSaveInstanceState records.
        super.setDialogListeners(savedInstanceState);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_BLUETOOTH_ENABLE", this);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_BLUETOOTH_PERMISSIONS", this);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_LOCATION_SERVICES_REQUIRED", this);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_FILE_OPERATION_PERMISSIONS", this);
    }

    @Override
    public MessageListener getMessageListener() {
        // Builds a fresh listener on each call; the null second argument is passed straight to
        // CapMessageListener. Most events simply call notifyDataSetChanged, so every visible row
        // is re-rendered from current cap state.
        return new CapMessageListener(this, null) {
            @Override
            protected void onBluetoothError() {
                super.onBluetoothError();
                // The error and the plain "Bluetooth off" case use the same dialog class and tag,
                // differing only in the boolean passed to newInstance.
                showBluetoothErrorDialogOnlyOnce();
            }

            @Override
            protected void onBluetoothOff() {
                super.onBluetoothOff();
                showBluetoothEnableDialogOnlyOnce();
            }

            @Override
            protected void onBluetoothPermissionRequired() {
                super.onBluetoothPermissionRequired();
                showBluetoothPermissionsDialog();
            }

            @Override
            protected void onLocationServicesRequired() {
                super.onLocationServicesRequired();
                showLocationServicesRequiredDialog();
            }

            @Override
            protected void onBTServiceHelperConnected() {
                super.onBTServiceHelperConnected();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onUserServiceUpdated() {
                //do nothing
            }

            @Override
            protected void onCapUpdated(Long capId) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onCapStateChange(Long capId) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onReadingReceived(Long capId) {
                // Reading updates touch only the matching row rather than refreshing the whole
                // grid.
                updateCapViewWithIncomingData(capId);
            }

            @Override
            protected void onCapsPopulated() {
                super.onCapsPopulated();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onBasketUpdated(Intent intent) {
                super.onBasketUpdated(intent);
                // Runs the listener's own handling first, then the base activity's handler; the
                // qualified super is needed because an unqualified super here means
                // CapMessageListener.
                MainActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                // Same two-step dispatch as onBasketUpdated: the listener's default first, then
                // BaseActivity's.
                MainActivity.super.onSubsystemsStarted();
            }

            @Override
            protected void onAlarmModified(Long capId) {
                super.onAlarmModified(capId);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onGlobalPreferencesUpdated() {
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Records, for each of the four dialog tags, whether that dialog is showing, so
     * setDialogListeners can rewire it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_BLUETOOTH_ENABLE");
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_BLUETOOTH_PERMISSIONS");
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_LOCATION_SERVICES_REQUIRED");
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_FILE_OPERATION_PERMISSIONS");
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View onCreateView) {
        //not used in this activity
    }

    @Override
    public void openLocationServicesSettings() {
        // Opens the system location settings screen; this activity does not check the outcome when
        // the user returns.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void requestBluetoothPermissions() {
        // Bluetooth scanning is gated on location access here, so both location permissions are
        // requested together under the Bluetooth request code. Their result reaches
        // onRequestPermissionsResult, which only logs it.
        ActivityCompat.requestPermissions(
                this,
                new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                },
                BTServiceHelper.BLUETOOTH_PERMISSION_REQUEST_CODE
        );
    }

    @Override
    public void requestReadAndWriteFilePermissions() {
        // Result arrives in onRequestPermissionsResult under
        // READ_WRITE_FILES_PERMISSION_REQUEST_CODE, where a full grant starts the product list and
        // help services.
        ActivityCompat.requestPermissions(
                this,
                new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                },
                BTServiceHelper.READ_WRITE_FILES_PERMISSION_REQUEST_CODE
        );
    }

    /**
     * Returns true only when both storage permissions are granted; one missing permission is
     * enough to return false.
     */
    public boolean hasReadAndWriteFilePermissions() {
        boolean writeDenied =
                ContextCompat.checkSelfPermission(
                               this,
                               Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED;

        boolean readDenied =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED;

        if (!writeDenied && !readDenied) {
            ZLog.INFO(TAG, "Both Read and Write permissions are allowed");
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        ZLog.INFO(TAG, "PERMISSION: Activity - requestCode = " + requestCode);

        // An empty or partly denied grant array counts as not granted; see
        // isAllPermissionsGranted.
        boolean allPermissionsGranted = isAllPermissionsGranted(grantResults);
        // Only the file permissions request leads to action here: a full grant starts the deferred
        // services, and anything less shows the explanation dialog again.
        if (requestCode == BTServiceHelper.READ_WRITE_FILES_PERMISSION_REQUEST_CODE) {
            if (allPermissionsGranted) {
                startProductListAndHelpStartupServices();
            }
            else {
                showFileOperationPermissionsDialog();
            }
        }

        if (!isAllPermissionsGranted(grantResults)) {
            ZLog.ERROR(TAG, "Not all permissions were granted");
        }
    }

    @Override
    public void changeLayout() {
        // Flips the persisted grid/list flag; isGridView writes the default first if the key is
        // absent.
        if (isGridView()) {
            setGridView(false);
        }
        else {
            setGridView(true);
        }
        // A new adapter re-runs setLayout in its constructor. Setting it on the GridView also
        // drops rows recycled from the old mode, which matters because getView inflates a layout
        // only when convertView is null.
        mAdapter = new MainListAdapter();
        mGridViewCaps.setAdapter(mAdapter);
    }

    @Override
    public void disableBluetooth() {
        // Delegates to the service helper held by the base class.
        mService.disableBluetooth();
    }

    @Override
    public void enableBluetooth() {
        mService.enableBluetooth();
    }

    /**
     * Start the startup service for the bluetooth subsystem
     */
    private void startCoreStartupServices() {
        // Copies the launching intent's Bluetooth subsystem flag into the service intent,
        // defaulting to true when the extra is absent.
        Intent startIntent  = getIntent();
        Intent startService = new Intent(this, StartupService.class);

        startService.setAction("com.tordaro.blue.service.StartupService.action.ACTION_STARTUP");
        startService.putExtra(
                "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_BLUETOOTH",
                startIntent.getBooleanExtra("com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_BLUETOOTH", Boolean.TRUE)
        );

        startService(startService);
    }

    /**
     * Builds one ACTION_STARTUP intent carrying all product list and help options, each read from
     * the launching intent with its own default: product list true, file-only false, help files
     * true.
     */
    private void startProductListAndHelpStartupServices() {
        Intent startIntent  = getIntent();
        Intent startService = new Intent(this, StartupService.class);

        startService.setAction("com.tordaro.blue.service.StartupService.action.ACTION_STARTUP");

        startService.putExtra(
                "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_PRODUCT_LIST",
                startIntent.getBooleanExtra(
                        "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_PRODUCT_LIST",
                        Boolean.TRUE
                )
        );
        String[] inventoryFilterNames = startIntent.getStringArrayExtra(
            "com.tordaro.blue.service.StartupService.extra_inventory_filter"
        );
        // A missing or empty filter falls back to every inventory selector, so StartupService
        // always receives a non-empty array.
        if (inventoryFilterNames == null || inventoryFilterNames.length == 0) {
            inventoryFilterNames = LoaderInventory.ALL_SELECTORS;
        }
        startService.putExtra(
            "com.tordaro.blue.service.StartupService.extra_inventory_filter",
            inventoryFilterNames
        );

        startService.putExtra(
                "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_PRODUCT_LIST_FILE_ONLY",
                startIntent.getBooleanExtra(
                        "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_PRODUCT_LIST_FILE_ONLY",
                        Boolean.FALSE
                )
        );
        startService.putExtra(
                "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_HELP_FILES",
                startIntent.getBooleanExtra(
                        "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_HELP_FILES",
                        Boolean.TRUE
                )
        );

        startService(startService);
    }

    /**
     * Worked cases: [] logs and returns false; [GRANTED] returns true; [DENIED] returns false;
     * [GRANTED, DENIED] logs the denied entry and returns false. With more than one result the
     * loop visits every entry, so each denied grant is logged, not just the first.
     */
    private boolean isAllPermissionsGranted(final int[] grantResults) {
        //If the array of grantResults contains values other than PackageManager.PERMISSION_GRANTED it means one or more are to be denied access
        if (grantResults.length > 0) {
            if(grantResults.length > 1) {

                boolean allGrantsAccepted = true;
                for(int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        ZLog.ERROR(TAG, "isAllPermissionsGranted: grant " + grant + " was denied");
                        allGrantsAccepted = false;
                    }
                }
                return allGrantsAccepted;
            }
            else {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    return true;
                }
            }
        }
        else {
            ZLog.ERROR(TAG, "isAllPermissionsGranted: no grant results were returned in callback");
        }

        return false;
    }

    private void showPermissionMustBeAllowedToast() {
        Toast.makeText(this,
                       getString(R.string.must_allow_permissions),
                       Toast.LENGTH_LONG).show();
    }

    /**
     * Every call reads cap ids from the service again instead of caching them, so the count and
     * items follow the service's current set.
     */
    private class MainListAdapter extends BaseAdapter {
        public MainListAdapter() {
            // Applies the column settings that match the current grid/list preference whenever a
            // new adapter is built.
            setLayout();
        }

        @Override
        public int getCount() {
            // Zero while the service is disconnected, which makes the GridView show its empty
            // view.
            return getCapIds().size();
        }

        @Override
        public Long getItem(int position) {
            ArrayList<Long> capIds = getCapIds();
            // Sorts with MainCapComparator on every lookup so that position maps to the same cap
            // as long as the id set does not change between calls.
            Collections.sort(capIds, new MainCapComparator());

            return capIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Long.hashCode folds the 64-bit id into an int, so for example id 5 gives 5, while
            // ids that differ only in the high 32 bits can share a row id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is built in four steps: reuse or inflate the row for the current mode, tag
            // it with the cap id, fill in name, notes and readings, then set the status icons and
            // colours from the range, alarm, logging and power state.
            LayoutInflater vi = (LayoutInflater) parent
                    .getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Long capId = getItem(position);
            // Get the current cap.
            Cap cap = getCap(capId);

            View view = convertView;
            if (view == null) {
                if (isGridView()) {
                    // Grid and list rows use different layouts but share the view ids looked up
                    // below.
                    view = vi.inflate(R.layout.row_cap_grid, parent, false);
                }
                else {
                    view = vi.inflate(R.layout.row_cap_list, parent, false);
                }
            }

            // A listener is attached on every bind, even to recycled views; the click looks up the
            // cap id from the row's position, not from the tag.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCurrentCap(view);
                }
            });

            // updateCapViewWithIncomingData finds this row by this Long tag, so the tag must stay
            // the cap id.
            view.setTag(capId);

            TextView tvNoElectrode       = (TextView)              view.findViewById(R.id.tvMsgNoElectrode);
            TextView tvName              = (TextView)              view.findViewById(R.id.tvName);
            TextView tvCapNotes          = (TextView)              view.findViewById(R.id.tvCapNotes);
            TextView tvPrimaryUnits      = (TextView)              view.findViewById(R.id.tvPrimaryUnits);
            RelativeLayout rlReadings    = (RelativeLayout)        view.findViewById(R.id.rlReadingsContainer);
            AppCompatImageView statusInRange   = (AppCompatImageView) view.findViewById(R.id.statusInRange);
            AppCompatImageView statusPower     = (AppCompatImageView) view.findViewById(R.id.statusPower);
            AppCompatImageView statusLogging   = (AppCompatImageView) view.findViewById(R.id.statusLogging);
            AppCompatImageView statusAlarmed   = (AppCompatImageView) view.findViewById(R.id.statusAlarmed);
            View meterBar                = view.findViewById(R.id.bar);

            // A cap with no display name yet shows a spinning progress bar and waiting text in
            // place of the name.
            if (cap.getDTO().displayName != null) {
                showCapName(view, cap.getDTO());
            }
            else {
                showWaitingImageForCapName(view);
            }

            tvCapNotes.setText(cap.getDTO().notes);

            // Without an electrode there is nothing to read, so the readings block is hidden and
            // the "electrode required" message shown instead.
            if (cap.hasElectrode()) {
                updateViews(view, cap);
                rlReadings.setVisibility(View.VISIBLE);
                tvNoElectrode.setVisibility(View.GONE);
            }
            else {
                rlReadings.setVisibility(View.GONE);
                tvNoElectrode.setText(mContext.getString(R.string.electrode_required));
                tvNoElectrode.setVisibility(View.VISIBLE);
            }


            // In range: dark name, blue Bluetooth icon, and alarm, logging and power icons that
            // follow the cap's flags. Out of range: every status icon is hidden and the readings
            // are greyed out.
            if (cap.isInRange()) {
                tvName.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
                statusInRange.setImageResource(R.drawable.ic_bluetooth_blue_24px);
                statusPower.setVisibility(View.VISIBLE);

                if (isGridView()) {
                    meterBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.meter_bar_enabled));
                }

                if (cap.isAlarmed()) {
                    statusAlarmed.setVisibility(View.VISIBLE);
                }
                else {
                    statusAlarmed.setVisibility(View.INVISIBLE);
                }

                if (cap.isLogging()) {
                    statusLogging.setVisibility(View.VISIBLE);
                }
                else {
                    statusLogging.setVisibility(View.INVISIBLE);
                }

                if (cap.isPowered()) {
                    statusPower.setVisibility(View.VISIBLE);

                    if (cap.hasElectrode()) {
                        // While an operation is in progress neither enableReadings nor
                        // disableReadings runs, so the units colours are left as they are.
                        if (!cap.isOperationInProgress()) {
                            enableReadings(view);
                        }
                    }
                    else {
                        disableReadings(view);
                    }
                }
                else {
                    disableReadings(view);
                    statusPower.setVisibility(View.INVISIBLE);
                }
            }
            else {
                tvName.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));
                statusInRange.setImageResource(R.drawable.ic_bluetooth_on_lightgrey_24px);

                if (isGridView()) {
                    meterBar.setBackgroundColor(ContextCompat.getColor(mContext, R.color.live_meter_bar_disabled));
                }

                statusPower.setVisibility(View.INVISIBLE);
                statusLogging.setVisibility(View.INVISIBLE);
                statusAlarmed.setVisibility(View.INVISIBLE);

                disableReadings(view);
            }

            return view;
        }

        private void updateViews(final View view, final Cap cap) {
            // Picks which reading fills the main value. If the helper says the secondary value
            // belongs in the primary position, the secondary reading is shown. Otherwise a
            // calibrated electrode shows the primary reading and an uncalibrated one shows the raw
            // uncalibrated reading.
            ElectrodeReadings readings = cap.getElectrode().getLastReadings();

            Reading primaryReading;
            if (!TordaroHelper.isSecondaryValueInPrimaryPosition(cap)) {
                if (cap.getElectrode().isCalibrated()) {
                    primaryReading = readings.getPrimaryReading();
                }
                else {
                    primaryReading = readings.getUncalibratedReading();
                }
            }
            else {
                primaryReading = readings.getSecondaryReading();
            }
            updateValue(view, cap, primaryReading);
            updateValueUnits(view, cap, primaryReading);

            // Temperature comes from the cap rather than from the electrode readings.
            TemperatureReading temperature = cap.getLastTemperature();
            updateTemperature(view, cap, temperature);
            updateTemperatureUnits(view, cap, temperature);

            updateElectrodeType(view, cap);
        }

        private void updateValue(final View view, Cap cap, Reading reading){
            // Each update helper tolerates a missing child view and only logs it, because the row
            // passed in may lack that view.
            TextView primaryValue = (TextView) view.findViewById(R.id.tvPrimaryReading);
            if (primaryValue != null) {
                primaryValue.setText(reading.getValueString());
                // getTextColour returns a colour resource id, which is resolved to a colour value
                // here.
                primaryValue.setTextColor(ContextCompat.getColor(mContext, reading.getTextColour(cap)));
            }
            else {
                ZLog.INFO(TAG, "updateValue(): view for cap id " + cap.getDTO().id + " is out of view");
            }
        }

        private void updateValueUnits(final View view, Cap cap, Reading reading){
            TextView primaryUnits = (TextView) view.findViewById(R.id.tvPrimaryUnits);
            if (primaryUnits != null) {
                primaryUnits.setText(reading.getUnits());
                primaryUnits.setTextColor(ContextCompat.getColor(mContext, reading.getTextColour(cap)));
            }
            else {
                ZLog.INFO(TAG, "updateValueUnits(): view for cap id " + cap.getDTO().id + " is out of view");
            }
        }

        private void updateTemperature(final View view, Cap cap, TemperatureReading reading){
            TextView temperature = (TextView) view.findViewById(R.id.tvCapTemperature);
            if (temperature != null) {
                temperature.setTextColor(ContextCompat.getColor(mContext, reading.getTextColour(cap)));
                temperature.setText(reading.getValueString());
            }
            else {
                ZLog.INFO(TAG, "updateTemperature(): view for cap id " + cap.getDTO().id + " is out of view");
            }
        }

        private void updateTemperatureUnits(final View view, Cap cap, TemperatureReading reading){
            TextView temperatureUnits = (TextView) view.findViewById(R.id.tvCapTemperatureUnits);
            if (temperatureUnits != null) {
                temperatureUnits.setTextColor(ContextCompat.getColor(mContext, reading.getTextColour(cap)));
                temperatureUnits.setText(reading.getUnits());
            }
            else {
                ZLog.INFO(TAG, "updateTemperatureUnits(): view for cap id " + cap.getDTO().id + " is out of view");
            }
        }

        private void updateElectrodeType(final View view, final Cap cap) {
            TextView ionType = (TextView) view.findViewById(R.id.tvIonType);
            if (ionType != null) {
                if (cap.hasElectrode()) {
                    ionType.setText(cap.getDTO().electrode.specification.ionType);
                }
                else {
                    ionType.setText("");
                }

                int colour;
                // Live colour only when the cap is powered, has an electrode and has no operation
                // in progress; any other combination uses the disabled colour.
                if (cap.isPowered() && cap.hasElectrode() && !cap.isOperationInProgress()) {
                    colour = R.color.live_meter_readings;
                }
                else {
                    colour = R.color.live_meter_disabled;
                }

                ionType.setTextColor(ContextCompat.getColor(mContext, colour));
            }
            else {
                ZLog.INFO(TAG, "updateElectrodeType(): view for cap id " + cap.getDTO().id + " is out of view");
            }
        }

        private void showCapName(View view, CapDTO capDTO) {
            TextView nameView = (TextView) view.findViewById(R.id.tvName);
            nameView.setText(capDTO.displayName);
            nameView.setVisibility(View.VISIBLE);

            TextView waitingTextView = (TextView)view.findViewById(R.id.awaitingCapNameTextView);
            waitingTextView.setVisibility(View.GONE);

            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progAwaitingCapName);
            // The spinner is switched off as well as hidden, so a recycled row that showed it
            // earlier stops animating.
            progressBar.setIndeterminate(false);
            progressBar.setVisibility(View.GONE);
        }

        private void showWaitingImageForCapName(View view) {
            ZLog.INFO(TAG, "showWaitingImageForCapName()");
            TextView nameView = (TextView) view.findViewById(R.id.tvName);
            nameView.setVisibility(View.GONE);

            TextView waitingTextView = (TextView)view.findViewById(R.id.awaitingCapNameTextView);
            waitingTextView.setVisibility(View.VISIBLE);

            ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progAwaitingCapName);
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        private void setCurrentCap(View view) {
            ZLog.INFO(TAG, "setCurrentCap() view = " + view + ", mCapsList = " + mGridViewCaps);
            // The clicked row's position is turned back into a cap id through getItem, which sorts
            // the ids the same way getView does.
            int pos = mGridViewCaps.getPositionForView(view);
            final Long capId = mAdapter.getItem(pos);

            ZLog.INFO(TAG, "setCurrentCap(): cap id = '" + capId + "'");
            if (capId != null) {
                Intent intent = new Intent(MainActivity.this, CapDetailActivity.class);
                // Passes the Long cap id, not a string, under the ".extra_cap_mac" key.
                intent.putExtra(".extra_cap_mac", capId);
                MainActivity.this.startActivity(intent);
            }
            else {
                ZLog.ERROR(TAG, "setCurrentCap(): could not retrieve Cap with capDTOId of '" + capId + "'");
            }
        }

        /**
         * Readable (grey) versus dimmed (grey_light) styling for the same three text views;
         * disableReadings is its mirror.
         */
        private void enableReadings(View view) {
            TextView tvUnits = (TextView) view.findViewById(R.id.tvPrimaryUnits);
            tvUnits.setTextColor(ContextCompat.getColor(mContext, R.color.grey));

            TextView capUnits = (TextView) view.findViewById(R.id.tvCapTemperatureUnits);
            capUnits.setTextColor(ContextCompat.getColor(mContext, R.color.grey));

            TextView noElectrode = (TextView) view.findViewById(R.id.tvMsgNoElectrode);
            noElectrode.setTextColor(ContextCompat.getColor(mContext, R.color.grey));
        }

        private void disableReadings(View view) {
            TextView tvUnits = (TextView) view.findViewById(R.id.tvPrimaryUnits);
            tvUnits.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));

            TextView capUnits = (TextView) view.findViewById(R.id.tvCapTemperatureUnits);
            capUnits.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));

            TextView noElectrode = (TextView) view.findViewById(R.id.tvMsgNoElectrode);
            noElectrode.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));
        }

        private ArrayList<Long> getCapIds() {
            if (mService.isServiceConnected()) {
                // The false argument is passed through unchanged to the service helper.
                return mService.getCapDTOIds(false);
            }
            else {
                return new ArrayList<>();
            }
        }
    }

    private boolean isGridView() {
        // On first use the default (grid) is written to the preferences, so the key exists from
        // then on.
        if (!TordaroApplication.getPrefs().contains("shared_preferences_key_view_grid")) {
            setGridView(true);
        }

        return TordaroApplication.getPrefs().getBoolean(
                "shared_preferences_key_view_grid",
                true);
    }

    private void setGridView(final boolean isGridView) {
        // commit writes the preference synchronously, so the next isGridView call on this thread
        // sees the new value.
        TordaroApplication
                .getPrefs()
                .edit()
                .putBoolean("shared_preferences_key_view_grid", isGridView)
                .commit();
    }

    private void setLayout() {
        if (isGridView()) {
            // Grid mode fits as many fixed-width columns as the screen allows; list mode uses one
            // column stretched to the full width.
            mGridViewCaps.setStretchMode(GridView.NO_STRETCH);
            mGridViewCaps.setNumColumns(GridView.AUTO_FIT);
        }
        else {
            mGridViewCaps.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            mGridViewCaps.setNumColumns(1);
        }
    }

    private View getCapView(final String capId) {
        return mGridViewCaps.findViewWithTag(capId);
    }

    private void updateCapViewWithIncomingData(final Long capId) {
        // Only rows currently created as children of the grid can match the tag, so a cap with no
        // visible row is skipped rather than updated.
        final View capView = mGridViewCaps.findViewWithTag(capId);
        //Updates should only happen when the cap is recognizable on the list so there should always be a cap view; it is on the screen
        if (capView != null) {
            //need a way to determine if the cap had been removed and is now in the Drawer
            Cap cap = getCap(capId);
            if (cap != null) {
                //don't update view if cap receives data when not in range
                //don't update view while readings are being re-enabled (performing a calibration, clear logs, etc.)
                //don't update view if electrode was unpaired
                if (cap.isInRange() &&
                    !cap.isOperationInProgress() &&
                    cap.hasElectrode()) {
                    // Rewrites only the value, temperature and ion-type views of this row, without
                    // rebinding the whole grid.
                    mAdapter.updateViews(capView, cap);
                }
            }
            else {
                ZLog.ERROR(TAG, "updateCapViewWithIncomingData: cap is null");
            }
        }
        else {
            ZLog.INFO(TAG, "updateCapViewWithIncomingData: Cap has probably been hidden in Drawer");
        }
    }

    private void showBluetoothPermissionsDialog() {
        // The transaction is only committed through dialog.show, so when either dialog is already
        // present nothing is shown. That keeps the Bluetooth permission prompt from stacking on
        // the file permission prompt.
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fileOperationPermissionsDialog = getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_FILE_OPERATION_PERMISSIONS");
        Fragment bluetoothPermissionsDialog     = getFragmentManager().findFragmentByTag("com.tordaro.blue.DIALOG_BLUETOOTH_PERMISSIONS");
        if (fileOperationPermissionsDialog == null && bluetoothPermissionsDialog == null) {
            final DialogFragment dialog = BluetoothPermissionsDialog.newInstance(this);
            dialog.show(transaction, "com.tordaro.blue.DIALOG_BLUETOOTH_PERMISSIONS");
        }
        else {
            ZLog.INFO(TAG, "PERMISSION: Not showing Bluetooth permission dialog because File Operation permission dialog is in-view");
        }
    }

    private void showLocationServicesRequiredDialog() {
        final DialogFragment dialog = LocationServicesRequiredDialog.newInstance(this);
        TordaroHelper.showDialogOnce(this, dialog, "com.tordaro.blue.DIALOG_LOCATION_SERVICES_REQUIRED");
    }

    private void showBluetoothEnableDialogOnlyOnce() {
        // Enable and error dialogs share one tag, so showDialogOnce sees them as the same dialog.
        final DialogFragment dialog = BluetoothEnableDialog.newInstance(this, false);
        TordaroHelper.showDialogOnce(this, dialog, "com.tordaro.blue.DIALOG_BLUETOOTH_ENABLE");
    }

    private void showBluetoothErrorDialogOnlyOnce() {
        final DialogFragment dialog = BluetoothEnableDialog.newInstance(this, true);
        TordaroHelper.showDialogOnce(this, dialog, "com.tordaro.blue.DIALOG_BLUETOOTH_ENABLE");
    }

    private void showFileOperationPermissionsDialog() {
        final DialogFragment dialog = FileOperationPermissionsDialog.newInstance(this);
        TordaroHelper.showDialogOnce(this, dialog, "com.tordaro.blue.DIALOG_FILE_OPERATION_PERMISSIONS");
    }

    private Cap getCap(final Long mac) {
        // The false argument is passed through unchanged; the getView path uses the returned cap
        // without a null check, while updateCapViewWithIncomingData checks for null.
        return mService.getCap(mac, false);
    }

    @Override
    protected String getToolbarTitle() {
        // An empty title leaves the toolbar without a title on this screen.
        return "";
    }
}
