/*
 * Shows the live state of one cap: its primary and secondary readings, temperature, status icons,
 * battery, electrode button and two floating action buttons. onViewSetup first binds every view
 * field, then builds an electrode-specific plugin from the cap's electrode, then runs the update
 * methods that fill the views from getCap(). The bind step must come first because each update
 * method dereferences the view fields. The plugin must exist before any update or click that calls
 * mPluginInterface. Later refreshes come from the CapMessageListener returned by
 * getMessageListener: each cap event re-runs only the update methods it affects, and a cap update
 * rebuilds the plugin. Clicks go to onClick, which compares view ids and picks a handler.
 */
package com.tordaro.blue.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.Job;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.dialog.CapNameDialog;
import com.tordaro.blue.dialog.CapNotesDialog;
import com.tordaro.blue.dialog.ManualTemperatureCalibrationDialog;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;

/**
 * Implements the plugin's view interface so the electrode plugin can set the key operation
 * button's icon, text and colour, and the manual temperature callback so the temperature dialog
 * can report back through setTemperatureOfCap.
 */
public class LiveMeterFragment extends BaseCapFragment implements View.OnClickListener, ManualTemperatureCalibrationDialog.ManualTemperatureCallback, ElectrodePluginFactory.LiveMeterViewInterface {

    private static final String TAG = "LiveMeterFragment";

	//views
	private TextView primaryValueView;
	private TextView primaryUnitsView;
	private TextView secondaryValueView;
	private TextView secondaryUnitsView;
	private TextView temperatureView;
	private TextView temperatureUnitsView;
	private TextView stabilityView;
    private AppCompatImageView mStatusAlarmed;
    private AppCompatImageView mStatusLogging;
    private TextView mTVCapType;
	private TextView mTVIonType;
	private AppCompatImageView mStatusInRange;
    private AppCompatImageView mStatusPower;
	private TextView mTVBattery;
    private Button mKeyOperationStatusButton;
    private Button mElectrodeStatusButton;
    private TextView mBtnCapName;
    private TextView mBtnCapNotes;
    private FloatingActionButton mStoreJobReadingFAB;

	/**
	 * Created fresh by setupJob on each onViewSetup; refreshed by updateJob and used by
	 * storeReading to store a job reading.
	 */
	private Job mJob;
    private FloatingActionButton mGenericFAB;
    /**
     * Null until onViewSetup runs, and replaced with a new plugin on every onCapUpdated, so
     * callers always reach the plugin for the cap's current electrode.
     */
    private ElectrodePluginFactory.LiveMeterPluginInterface mPluginInterface;
	
	/* === fragment lifecycle === */

	public LiveMeterFragment() {
        // Hands the fragment name and layout to the base class, which inflates the layout into
        // mView.
        super("LiveMeterFragment", R.layout.fragment_live_meter);
	}

    public static LiveMeterFragment newInstance (Long capId) {
        LiveMeterFragment fragment = new LiveMeterFragment();
        Bundle args = new Bundle();
        // putLong takes a primitive long, so a null capId throws a NullPointerException while
        // unboxing.
        args.putLong("capId", capId);
        fragment.setArguments(args);
        return fragment;
    }
	
	/**
	 * Looks up the views, creates the electrode plugin and fills the views
	 * with the cap's current state.
	 * */
	@Override
    public void onViewSetup() {
        // Every setup call must run before the update calls below, because the update methods
        // dereference the fields these calls assign.
        setupNameButton();
        setupNotesButton();
        setupJobStoreButton();
        setupGenericFAB();
        setupCalibrationStatusButton();
        setupElectrodeStatusButton();
        setupIsLoggingIcon();
        setupInRangeIcon();
        setupIsAlarmedIcon();
        setupIsPoweredIcon();
        setupIsStableIcon();
        setupPrimaryValue();
        setupPrimaryUnits();
        setupTemperature();
        setupTemperatureUnits();
        setupSecondaryValue();
        setupSecondaryUnits();
        setupIonType();
        setupBattery();
        setupJob();
        // Built after the views are bound because it receives mView and this fragment. It must
        // exist before updateKeyOperationStatusButton and updateGenericFAB, which both call it.
        mPluginInterface = ElectrodePluginFactory.createLiveMeterPlugin(getCap().getDTO().electrode, this, mView, getCapId());
        mPluginInterface.onViewSetup(getCap());

        // Same refresh sequence as onCapUpdated in getMessageListener, so a first display and a
        // full cap update show the same state.
        updateJob();
		updateReadings();
		updateName();
		updateNotes();
        mPluginInterface.updateKeyOperationStatusButton(getCap());
        updateElectrodeStatusButton();
		updateStoreJobReadingFAB();
        updateGenericFAB();
        updateIsPoweredIcon();
        updateInRangeIcon();
        updateIsLoggingIcon();
        updateIsAlarmedIcon();
    }



    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        // Re-attaches this fragment as listener to any of these dialogs restored after recreation,
        // matched by tag. The last line dereferences mPluginInterface, so onViewSetup must have
        // run first or it throws.
        super.setDialogListeners(savedInstanceState);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_LIVE_METER_MANUAL_TEMPERATURE", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_JOB_EDIT_PROPERTY", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_PHOTO", this);
        TordaroHelper.setListenerOnDialog(getActivity(), savedInstanceState, "com.tordaro.blue.DIALOG_READING_GPS", this);
        mPluginInterface.setDialogListeners(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        
        // Uses the same tags as setDialogListeners, so each saved dialog is found again on
        // restore.
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_LIVE_METER_MANUAL_TEMPERATURE");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_JOB_EDIT_PROPERTY");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_READING_PHOTO");
        TordaroHelper.saveDialogStatus(getActivity(), outState, "com.tordaro.blue.DIALOG_READING_GPS");
        mPluginInterface.onSaveInstanceState(outState);
	}


	@Override
	public void setTemperatureOfCap(boolean isManual, Double temperature, boolean isFahrenheit) {
		// Called by the manual temperature dialog and by the temperature toggle. The cap stores
		// the value with its unit flag.
		getCap().setManualTemperature(isManual, temperature, isFahrenheit);
		
	}

	/**
	 * Leaves the cap's temperature setting unchanged when the dialog is cancelled.
	 */
	@Override
	public void cancelManualTemperature() {
        
	}


	/* === click handling === */
	@Override
	public void onClick(View v) {
		// Each branch compares ids against fields bound during setup. A view matching none of them
		// does nothing. The tab branches cast mContext to CapDetailActivity, so a different host
		// activity would throw ClassCastException. The logging icon picks its tab by the logging
		// title string rather than a fixed index.
		if (v.getId() == this.mBtnCapName.getId()) {
			showDialogEditName();
		} else if (v.getId() == this.mBtnCapNotes.getId()) {
			showDialogEditNotes();

        //switches to the calibration tab
		} else if (v.getId() == this.mKeyOperationStatusButton.getId()) {
            ((CapDetailActivity) mContext).setCurrentFragment(1);
		} else if (v.getId() == this.mStatusLogging.getId()) {
            ((CapDetailActivity) mContext).setCurrentFragment(((CapDetailActivity) mContext).getTabPosition(getString(R.string.logging)));
		} else if (v.getId() == this.mElectrodeStatusButton.getId()) {
			handleElectrodeStatusButtonClick();
		} else if (v.getId() == this.temperatureView.getId()) {
			handleManualTemperatureCheckBoxClick();
        } else if (v.getId() == this.mStoreJobReadingFAB.getId()) {
            handleStoreJobReadingFABClick();
        } else if (v.getId() == this.mGenericFAB.getId()) {
            mPluginInterface.handleGenericFABClick(getCap());
        }
	}



	@Override
	public void updateReadings() {
		// Without an electrode, the primary and secondary views are left unchanged. Only
		// temperature and the trailing status views refresh.
		if (getCap().hasElectrode()) {
			
			//data for both primary and secondary readings
			ElectrodeReadings reading = getCap().getElectrode().getLastReadings();
			Reading primaryReading;
			Reading secondaryReading;
			// The calibration state decides which reading shows the electrode's main value. In the
			// normal layout, primary shows the calibrated reading, or the uncalibrated one if the
			// electrode is not calibrated, and secondary shows the secondary reading. When the
			// secondary value sits in the primary position, the roles swap: e.g. an uncalibrated
			// electrode then shows its secondary reading on top and its uncalibrated reading
			// below.
			if (!TordaroHelper.isSecondaryValueInPrimaryPosition(getCap())) {
				if (getCap().getElectrode().isCalibrated()) {
					primaryReading = reading.getPrimaryReading();
				} else {
					primaryReading = reading.getUncalibratedReading(); 
				}
                secondaryReading = reading.getSecondaryReading();
			} else {
				primaryReading = reading.getSecondaryReading();
				if (getCap().getElectrode().isCalibrated()) {
					secondaryReading = reading.getPrimaryReading();
				} else {
					secondaryReading = reading.getUncalibratedReading();
				}
				
			}
			updatePrimaryValue(primaryReading);
			updatePrimaryUnits(primaryReading);
			updateSecondaryValue(secondaryReading);
			updateSecondaryUnits(secondaryReading);
			
		}
		
		//temperature reading
		TemperatureReading readTemp = getCap().getLastTemperature();
		// Temperature comes from the cap, not the electrode, so it refreshes even when no
		// electrode is attached.
		updateTemperature(readTemp);
		updateTemperatureLabel(readTemp);
		
		//does not actually depend on readings, but when readings are updated.
		updateStableIcon();
		updateIonType();
		updateBatteryLevel();
	}


	@Override
	public void setKeyOperationIcon(int keyOperationIconResource) {
		// Puts the icon on the left. Zero for the other three sides means no drawable there.
		mKeyOperationStatusButton.setCompoundDrawablesWithIntrinsicBounds(keyOperationIconResource, 0, 0, 0);
	}

	@Override
	public void setKeyOperationText(String keyOperationText) {
		mKeyOperationStatusButton.setText(keyOperationText);
	}
	
	@Override
	public void setKeyOperationTextColour(int color) {
		// The argument is a colour resource id, resolved here against the activity.
		mKeyOperationStatusButton.setTextColor(ContextCompat.getColor(getActivity(), color));
	}



	/* === updating UI === */

	private void updateJob() {
		mJob.onRefresh(getCap());
	}
	
	private void updatePrimaryValue(Reading r) {
		// getTextColour returns a colour resource id that depends on the cap, resolved with
		// ContextCompat for the current context.
		primaryValueView.setText(r.getValueString());
		primaryValueView.setTextColor(ContextCompat.getColor(mContext, r.getTextColour(getCap())));
	}
	
	private void updatePrimaryUnits(Reading r) {
		primaryUnitsView.setVisibility(View.VISIBLE);
		// Only the units are enabled or disabled by range here; the primary value view's enabled
		// state is never touched.
		if (getCap().isInRange()) {
			primaryUnitsView.setEnabled(true);
		} else {
			primaryUnitsView.setEnabled(false);
		}
		primaryUnitsView.setText(r.getUnits());
        primaryUnitsView.setTextColor(ContextCompat.getColor(mContext, r.getTextColour(getCap())));
	}
	
	private void updateSecondaryValue(Reading r) {

		if (getCap().isInRange()) {
			secondaryValueView.setEnabled(true);
		} else {
			secondaryValueView.setEnabled(false);
		}
		secondaryValueView.setVisibility(View.VISIBLE);
		secondaryValueView.setText(r.getValueString());
		secondaryValueView.setTextColor(ContextCompat.getColor(mContext, r.getTextColour(getCap())));
	}

	private void updateSecondaryUnits(Reading r) {
		if (getCap().isInRange()) {
			secondaryUnitsView.setEnabled(true);
		} else {
			secondaryUnitsView.setEnabled(false);
		}
		secondaryUnitsView.setVisibility(View.VISIBLE);
		secondaryUnitsView.setText(r.getUnits());
		secondaryUnitsView.setTextColor(ContextCompat.getColor(mContext, r.getTextColour(getCap())));
	}
	
	private void updateTemperature(TemperatureReading r) {
		// Temperature is always shown enabled, whatever the cap's range state.
		temperatureView.setText(r.getValueString());
		temperatureView.setTextColor(ContextCompat.getColor(mContext, r.getTextColour(getCap())));
		temperatureView.setVisibility(View.VISIBLE);
		temperatureView.setEnabled(true);
	}
	
	private void updateTemperatureLabel(TemperatureReading r) {
		temperatureUnitsView.setText(r.getUnits());
		temperatureUnitsView.setTextColor(ContextCompat.getColor(mContext, r.getTextColour(getCap())));
        temperatureUnitsView.setEnabled(true);
        temperatureUnitsView.setVisibility(View.VISIBLE);
	}

    private void updateInRangeIcon() {
        // The Bluetooth icon is blue when the cap is in range and light grey when it is not.
        if (getCap().isInRange()) {
            mStatusInRange.setImageResource(R.drawable.ic_bluetooth_blue_24px);
        } else {
            mStatusInRange.setImageResource(R.drawable.ic_bluetooth_on_lightgrey_24px);
        }
    }

    private void updateIsPoweredIcon() {
        // INVISIBLE hides the icon but keeps its layout space, so the other status icons do not
        // shift.
        if (getCap().isPowered()) {
            mStatusPower.setVisibility(View.VISIBLE);
        } else {
            mStatusPower.setVisibility(View.INVISIBLE);
        }
    }


    private void updateIsLoggingIcon() {
        if (getCap().isLogging()) {
            mStatusLogging.setVisibility(View.VISIBLE);
        } else {
            mStatusLogging.setVisibility(View.INVISIBLE);
        }
    }

    private void updateIsAlarmedIcon() {
        if (getCap().isAlarmed()) {
            mStatusAlarmed.setVisibility(View.VISIBLE);
        } else {
            mStatusAlarmed.setVisibility(View.INVISIBLE);
        }
    }

    private void updateNotes() {
        this.mBtnCapNotes.setText(mContext.getString(R.string.notes_is, getCap().getDTO().notes));
    }
     private void updateName() {
        // A missing display name shows as "Name: -" instead of an empty label.
        String name = getCap().getDTO().displayName;
        if (name != null) {
            name = "Name: " + name;
        } else {
            name = "Name: -";
        }
         this.mBtnCapName.setText(name);
    }

	private void updateIonType() {
		if (getCap().hasElectrode()) {
			// A null ion type hides the view and clears its text. With no electrode the view is
			// hidden but its old text is kept.
			String specType = getCap().getDTO().electrode.specification.ionType;
			if (specType != null) {
                mTVIonType.setText(getCap().getDTO().electrode.specification.ionType);
                mTVIonType.setVisibility(View.VISIBLE);
			} else {
                mTVIonType.setText("");
                mTVIonType.setVisibility(View.INVISIBLE);
			}
		} else {
            mTVIonType.setVisibility(View.INVISIBLE);
		}
	}

	private void updateBatteryLevel() {
		
		// GOOD maps to dark grey and OKAY to warning. Any other value, including null, falls to
		// the error colour.
		Electrode.Health health = getCap().getBatteryHealth();
		if (health == Electrode.Health.GOOD) {
            mTVBattery.setTextColor(ContextCompat.getColor(mContext, R.color.grey_dark));
		} else if (health == Electrode.Health.OKAY) {
            mTVBattery.setTextColor(ContextCompat.getColor(mContext, R.color.warning));
		} else {
            mTVBattery.setTextColor(ContextCompat.getColor(mContext, R.color.error));
		}
        // Only an unpowered cap greys the health colour chosen above. getCap() is dereferenced
        // before this null check, so the check does not guard the calls above it.
        if (getCap() != null && !getCap().isPowered()) {
            mTVBattery.setTextColor(ContextCompat.getColor(mContext, R.color.grey_light));
        }

		// Stays "??" when no battery level was read. A level of 85, for example, shows as "85%".
		String level = "??";
		if (getCap().getLastBatteryLevel() != null) {
			level = getCap().getLastBatteryLevel().toString() + "%";
		}
        mTVBattery.setText(mContext.getString(R.string.battery_level_is, level));
	}
	
	private void updateElectrodeStatusButton() {
		// With an electrode, shows a check icon and its name and ion type, using the expired
		// string when its expiry has passed. Without one, shows an error icon and a prompt to add
		// an electrode.
		Electrode e = getCap().getElectrode();
		if(e != null) {
			mElectrodeStatusButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_grey_24px, 0, 0, 0);
			mElectrodeStatusButton.setTextColor(ContextCompat.getColor(mContext, R.color.live_meter_status_button_okay_text));
			if (TordaroHelper.isExpired(e.getDTO().expiry)) mElectrodeStatusButton.setText(getResources().getString(R.string.electrode_name_dash_type_expired, e.getDTO().displayName, e.getDTO().specification.ionType));
			else mElectrodeStatusButton.setText(mContext.getResources().getString(R.string.electrode_name_dash_type, e.getDTO().displayName, e.getDTO().specification.ionType));
		} else {
            mElectrodeStatusButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_error_red_24px, 0, 0, 0);
			mElectrodeStatusButton.setTextColor(ContextCompat.getColor(mContext, R.color.error));
			mElectrodeStatusButton.setText(R.string.add_electrode_from_inventory);
		}
	}

    private void updateStoreJobReadingFAB() {
        int resourceId;
        boolean fabEnabled;
        
        // Storing a job reading needs all three: power, range and an electrode. Enabled and
        // clickable are set together so the button's look and its behaviour match.
        if (getCap().isPowered() && getCap().isInRange() && getCap().hasElectrode()) {
            fabEnabled = true;
            resourceId = R.color.live_meter_button_enabled;
        } else {
            fabEnabled = false;
            resourceId = R.color.live_meter_disabled;
        }
        
        mStoreJobReadingFAB.setEnabled(fabEnabled);
        mStoreJobReadingFAB.setClickable(fabEnabled);
        TordaroHelper.setFABColour(mStoreJobReadingFAB, resourceId);
    }

    private void updateGenericFAB() {
        // The plugin decides both the enabled state and the icon, so this button's behaviour
        // depends on the electrode type.
        boolean fabEnabled = mPluginInterface.isGenericFABEnabled(getCap());
        int resourceId = fabEnabled ? R.color.live_meter_button_enabled : R.color.live_meter_disabled;

        mGenericFAB.setEnabled(fabEnabled);
        mGenericFAB.setClickable(fabEnabled);
        int iconResource = mPluginInterface.getGenericFABIconResource(getCap());
        mGenericFAB.setImageDrawable(getResources().getDrawable(iconResource));
        TordaroHelper.setFABColour(mGenericFAB, resourceId);
    }

    @Override
    public MessageListener getMessageListener() {
        // Each callback refreshes only what its event can change.
        return new CapMessageListener(mContext, getCapId()) {
            @Override
            protected void onCapUpdated(Long capId) {
                // Rebuilds the plugin from the cap's current electrode, so a changed electrode
                // gets a matching plugin before the refresh.
                mPluginInterface = ElectrodePluginFactory.createLiveMeterPlugin(LiveMeterFragment.this.getCap().getDTO().electrode, LiveMeterFragment.this, LiveMeterFragment.this.mView, LiveMeterFragment.this.getCapId());
                mPluginInterface.onViewSetup(LiveMeterFragment.this.getCap());

                updateJob();
                updateReadings();
                updateName();
                updateNotes();
                mPluginInterface.updateKeyOperationStatusButton(LiveMeterFragment.this.getCap());
                updateElectrodeStatusButton();
                updateStoreJobReadingFAB();
                updateGenericFAB();
                updateIsPoweredIcon();
                updateInRangeIcon();
                updateIsLoggingIcon();
                updateIsAlarmedIcon();
            }



            @Override
            protected void onCapStateChange(Long capId) {
                // A state change does not touch readings, so only the buttons and status icons
                // refresh.
                updateStoreJobReadingFAB();
                updateGenericFAB();
                updateIsPoweredIcon();
                updateInRangeIcon();
                updateIsLoggingIcon();
                updateIsAlarmedIcon();
            }

            @Override
            protected void onUserServiceUpdated() {

            }

            @Override
            protected void onReadingReceived(Long capId) {
                // The generic FAB also refreshes because its enabled state and icon come from the
                // plugin with the current cap.
                updateReadings();
                updateGenericFAB();
            }

            @Override
            protected void onGlobalPreferencesUpdated() {
                updateReadings();
            }

            @Override
            protected void onBatteryReadingReceived(Long capId) {
                // Runs the base handling first, then shows the new battery level.
                super.onBatteryReadingReceived(capId);
                updateBatteryLevel();
            }

            @Override
            protected void onAlarmModified(Long capId) {
                super.onAlarmModified(capId);
                // Refreshes readings too, since reading colours come from getTextColour with the
                // cap.
                updateIsAlarmedIcon();
                updateReadings();
            }
        };
    }

    private void disableStoreJobReadingFAB() {
        // Sets only the enabled state and colour. It is called just before storeReading, which
        // restores the button through updateStoreJobReadingFAB if the store returns false.
        mStoreJobReadingFAB.setEnabled(false);
        TordaroHelper.setFABColour(mStoreJobReadingFAB, R.color.live_meter_disabled);
    }

    private void updateStableIcon() {
        // The stable marker shows only when the cap is in range, has an electrode, and that
        // electrode reports stable.
        if (getCap().isInRange() && getCap().hasElectrode()) {
            boolean isStable = getCap().getElectrode().isStable();
            if (isStable) {
                stabilityView.setVisibility(View.VISIBLE);
            } else {
                stabilityView.setVisibility(View.INVISIBLE);
            }
        } else {
            stabilityView.setVisibility(View.INVISIBLE);
        }
    }

	/* === setting up views === */
    private void setupJob() {
        // A new Job on each onViewSetup, so updateJob and storeReading use the one made for the
        // current view.
        mJob = new Job();
    }
    private void setupNotesButton() {
		mBtnCapNotes = (TextView) mView.findViewById(R.id.btnCapNotes);
        mBtnCapNotes.setOnClickListener(this);
        mBtnCapNotes.setFocusable(true);
    }

    private void setupNameButton() {
		mBtnCapName = (TextView) mView.findViewById(R.id.btnCapName);
        mBtnCapName.setClickable(true);
        mBtnCapName.setOnClickListener(this);
    }

	private void setupJobStoreButton() {
		// The store-job button is bound to the btnAction id. Its state is set by
		// updateStoreJobReadingFAB.
		mStoreJobReadingFAB = (FloatingActionButton) mView.findViewById(R.id.btnAction);
		mStoreJobReadingFAB.setOnClickListener(this);
	}

    private void setupGenericFAB() {
        mGenericFAB = (FloatingActionButton) mView.findViewById(R.id.genericFAB);
        mGenericFAB.setOnClickListener(this);
        mGenericFAB.setVisibility(View.VISIBLE);
    }
    
	private void setupCalibrationStatusButton() {
        // Its icon, text and colour are set by the plugin through the setKeyOperation methods.
        mKeyOperationStatusButton = (Button) mView.findViewById(R.id.keyOperationStatusButton);
		mKeyOperationStatusButton.setOnClickListener(this);
		mKeyOperationStatusButton.setClickable(true);
	}


	
	private void setupElectrodeStatusButton() {	
		// The electrode status button is bound to the btnSensor id.
		mElectrodeStatusButton = (Button) mView.findViewById(R.id.btnSensor);
		mElectrodeStatusButton.setOnClickListener(this);
		mElectrodeStatusButton.setClickable(true);
	}

    private void setupIsLoggingIcon() {
        mStatusLogging = (AppCompatImageView) mView.findViewById(R.id.statusLogging);
        // Clicking the logging icon opens the logging tab through onClick.
        mStatusLogging.setOnClickListener(this);
    }
	
	private void setupInRangeIcon() {
		mStatusInRange = (AppCompatImageView) mView.findViewById(R.id.statusInRange);
	}

    private void setupIsAlarmedIcon() {
        mStatusAlarmed = (AppCompatImageView) mView.findViewById(R.id.statusAlarmed);
    }
	
	private void setupIsPoweredIcon() {
		mStatusPower = (AppCompatImageView) mView.findViewById(R.id.statusPower);
	}
	
	private void setupIsStableIcon() {
		// The stable marker is a TextView, shown or hidden by updateStableIcon.
		stabilityView = (TextView) mView.findViewById(R.id.tvStable);

	}

	private void setupPrimaryValue() {
		primaryValueView = (TextView) mView.findViewById(R.id.tvPrimaryReading);
	}

	private void setupPrimaryUnits() {
		primaryUnitsView = (TextView) mView.findViewById(R.id.tvPrimaryUnits);
	}


	private void setupTemperature() {
		// Made clickable so a tap toggles between manual and electrode temperature.
		temperatureView = (TextView) mView.findViewById(R.id.tvCapTemperature);
		temperatureView.setClickable(true);
		temperatureView.setOnClickListener(this);
		
	}

	private void setupTemperatureUnits() {
		temperatureUnitsView = (TextView) mView.findViewById(R.id.tvCapTemperatureUnits);
	}
	
	private void setupSecondaryValue() {
		secondaryValueView = (TextView) mView.findViewById(R.id.tvSecondaryReading);
	}
	
	private void setupSecondaryUnits() {
		secondaryUnitsView = (TextView) mView.findViewById(R.id.tvSecondaryUnits);
	}
	
	private void setupIonType() {
		mTVIonType = (TextView) mView.findViewById(R.id.tvIonType);
	}

	private void setupBattery() {
		mTVBattery = (TextView) mView.findViewById(R.id.tvBattery);
	}
	
	/* === handling clicks === */
	private void handleElectrodeStatusButtonClick() {
		// The electrode cannot change while the cap is logging with an electrode attached.
		// Otherwise the inventory list opens filtered to electrodes, with the cap's id passed
		// under the cap key. Request code 10 goes both in the extras and to the activity's
		// startActivityForResult, so the result arrives at the activity, not this fragment.
		if (this.getCap().isLogging() && this.getCap().hasElectrode()) {
            TordaroHelper.showToast(R.string.cannot_change_electrode_when_logging, Toast.LENGTH_LONG);
		} else {
			Intent intent=new Intent(mContext,InventoryListActivity.class);
			String[] array=new String[1];
			array[0]="Electrodes";
			intent.putExtra("com.tordaro.blue.service.StartupService.extra_inventory_filter",array);
			intent.putExtra("com.tordaro.blue.EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED", true);
			intent.putExtra(".extra_cap_mac", this.getCap().getDTO().id);
			intent.putExtra(".EXTRA_REQUEST_CODE", 10);
			intent.putExtra(".EXTRA_TITLE", getString(R.string.choose_or_add_electrode));
			getActivity().startActivityForResult(intent, 10);
		}
	}

	private void handleManualTemperatureCheckBoxClick() {
		// Works as a toggle. If a manual temperature is set, it is cleared with a null value and
		// the current unit preference, and a toast says the electrode's temperature is in use.
		// Otherwise the dialog opens, and its result comes back through setTemperatureOfCap.
		if (this.getCap().hasManualTemperature()) {
			this.setTemperatureOfCap(false, null, TemperatureReading.isFahrenheitSelected());  
            TordaroHelper.showToast(R.string.using_electrodes_temperature, Toast.LENGTH_SHORT);

		} else {
			this.showManualTemperatureDialog();
		}
	}

    private void handleStoreJobReadingFABClick() {
        // Checks run in order: an operation in progress blocks storing first, then the plugin must
        // report the electrode ready. The toast for a not-ready electrode comes from the plugin.
        // Only when both checks pass is the button disabled before storing.
        if (!getCap().isOperationInProgress()) {
            if (mPluginInterface.isReadyToSaveJobReading(getCap().getElectrode())) {
                this.disableStoreJobReadingFAB();
                storeReading();
            } else {
                TordaroHelper.showToast(mPluginInterface.getNotJobReadingReadyStringResource(), Toast.LENGTH_LONG);
            }
        } else {
            TordaroHelper.showToast(R.string.cannot_store_job_operation_in_progress, Toast.LENGTH_LONG);
        }
    }


	/* === launching dialogs === */

    private void showDialogEditName() {
        // Opens the name dialog for the cap's data, under its own dialog tag.
        TordaroHelper.showDialog(this.getActivity(), CapNameDialog.newInstance(this.getCap().getDTO()), "com.tordaro.blue.DIALOG_CAP_EDIT_DISPLAY_NAME");
    }
    
    private void showDialogEditNotes() {
        TordaroHelper.showDialog(this.getActivity(), CapNotesDialog.newInstance(this.getCap().getDTO()), "com.tordaro.blue.DIALOG_CAP_EDIT_NOTES");
    }
	
	protected void showManualTemperatureDialog() {
		// Passes this fragment as the dialog's callback, so the result reaches setTemperatureOfCap
		// or cancelManualTemperature.
		TordaroHelper.showDialog(this.getActivity(), ManualTemperatureCalibrationDialog.newInstance(this, getString(R.string.cap)), "com.tordaro.blue.DIALOG_LIVE_METER_MANUAL_TEMPERATURE");
	}
	
	/* === Reading management === */

	//if storing fails, the store button is re-enabled according to the cap's state
	private void storeReading() {

        // On success the button stays disabled until a later event, such as onCapStateChange or
        // onCapUpdated, calls updateStoreJobReadingFAB again.
        if (!mJob.storeReading(mContext, 0)) {
            updateStoreJobReadingFAB();
        }
		 
	}

	/**
	 * Nothing is prepared before onViewSetup in this fragment.
	 */
	@Override
	public void onViewPreSetup(Bundle bundle, View view) {
	}

}
