package com.tordaro.blue.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.dialog.EditUserDialog;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.preferences.Preference;
import com.tordaro.blue.preferences.PreferencesManager;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings screen that builds one row per preference, validates every row on Save and only writes
 * values once all rows pass. Rows are rebuilt whenever the preference or user subsystems report an
 * update.
 */
public class PreferencesActivity extends
        BaseActivity
        implements
            View.OnClickListener,
            EditUserDialog.EditUserDialogCallback {

    public static final String TAG = "PreferencesActivity";

    /**
     * Seven days in milliseconds, 7 * 24 * 60 * 60 * 1000 = 604800000. The L suffix makes the
     * product a long.
     */
    public static final long EXPIRY_WARNING_PERIOD_MILLISECONDS = 7 * 24 * 60 * 60 * 1000L;

    private Button cancelButton;
    private Button finishButton;
    private TextView mUserListHeader;
    private LinearLayout mUserList;

    private Map<String, SettingsRow> mSettingsRows;

    private Context mContext;

    /**
     * Not read anywhere in this class. Row length limits come from the preference min and max
     * instead.
     */
    private int VALIDATION_MAX_CHARS_LIFETIME = 5;

    public PreferencesActivity() {
        // Help topic for the settings screen. The other arguments are passed to BaseActivity as
        // given.
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_SETTINGS, true, null);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {
    }


    @Override
    public void onViewSetup() {
        // keep the soft keyboard hidden when the screen opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // set context as self
        mContext = this;
        // set the view content
        setContentView(R.layout.activity_global_settings);
        // setup the two control buttons
        setupSaveButton();
        setupCancelButton();
        // add all the preference views
        updateViews();
    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        super.setDialogListeners(savedInstanceState);
        // Reattaches this activity as the callback of an edit-user dialog that was restored after
        // recreation, so that successfulUserEdit still reaches this instance.
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_EDIT_USER", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether the edit-user dialog is showing, under the same tag that
        // setDialogListeners and showEditUserDialog use.
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_EDIT_USER");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAction:
                onSaveButtonClick();
                break;
            case R.id.btnCancel:
                finish();
                break;
            default:
                // User rows carry their UserDTO as the tag. Any other clicked view without one is
                // ignored.
                if ((view.getTag() != null) && (view.getTag() instanceof UserDTO)) {
                    showEditUserDialog((UserDTO) view.getTag());
                }
                break;
        }
    }

    @Override
    public MessageListener getMessageListener() {

        return new MessageListener(this) {
            public void onGlobalPreferencesUpdated() {
                // Both subsystem updates rebuild every row from stored values, so text typed but
                // not yet saved is discarded.
                setToolbarTitle(getToolbarTitle());
                updateViews();
            }

            public void onUserServiceUpdated() {
                setToolbarTitle(getToolbarTitle());
                updateViews();
            }

            @Override
            protected void onBasketUpdated(Intent intent) {
                super.onBasketUpdated(intent);
                // Calls the listener's own handler first and then the activity's inherited
                // handler, so the activity's override of the same name is bypassed.
                PreferencesActivity.super.onBasketUpdated(intent);
            }


            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                // Same double dispatch as above, applied to subsystem start.
                PreferencesActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    public void successfulUserEdit() {
        // Refreshes only the user list. The preference rows keep whatever has been edited on them.
        updateUserList();
    }

    @Override
    protected String getToolbarTitle()
    {
        String activityTitle = getResources().getString(R.string.title_activity_global_settings);

        UserManager userManager = UserManager.getInstance();
        if(userManager.isUserLoggedIn())
        {
            // Uses the authenticated user's name only while a user is logged in, otherwise the
            // plain title.
            activityTitle = getResources().getString(R.string.title_activity_global_settings_for_username, userManager.getAuthenticatedUser().name);
        }

        return activityTitle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // request code 5: draw overlay permission request for live chat
        if(requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE)
        {
            // The result is only logged. The Live Chat action is not retried here.
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        }
    }


    //region Setup Views

    private void updateViews() {

        // initialise our list object
        mSettingsRows = new HashMap<String, SettingsRow>();

        // get the container ViewGroup from XML, and purge all children
        ViewGroup settingsContainer = setupSettingListView();

        // boolean to see if preferences and user subsystems are ready
        boolean canEdit = GlobalPreferences.getInstance().isReady() &&
                UserManager.getInstance().isReady();

        // Enable or disable the save button
        updateSaveButton(canEdit);

        // Enable or disable the cancel button
        updateCancelButton(canEdit);

        // If everything is ready, setup the preference list rows
        if(canEdit) {
            // When the subsystems are not ready, the container stays empty and the map stays
            // empty. Save then finds nothing to validate and simply finishes, even though the
            // button itself is disabled.
            setupPreferenceRows(settingsContainer);
        }
    }


    private void setupSaveButton() {
        finishButton = (Button) findViewById(R.id.btnAction);
        finishButton.setOnClickListener(this);
        finishButton.setText(R.string.button_save);
    }

    private void updateSaveButton(boolean enable) {
        finishButton.setEnabled(enable);
        finishButton.setClickable(enable);
    }

    private void setupCancelButton() {
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
    }

    private void updateCancelButton(boolean enable) {
        cancelButton.setEnabled(enable);
        cancelButton.setClickable(enable);
    }

    /**
     * Clean any existing views and reset the preference list to default
     */
    private ViewGroup setupSettingListView() {

        // get the container ViewGroup from XML
        ViewGroup settingsContainer = (ViewGroup) findViewById(R.id.llSettings);

        // remove whatever views might already be in the container
        settingsContainer.removeAllViews();

        // hide the user list until the rows are set up again for an administrator
        findViewById(R.id.tvUsersHeader).setVisibility(View.GONE);
        ViewGroup userList = (ViewGroup) findViewById(R.id.llUsers);
        userList.removeAllViews();
        userList.setVisibility(View.GONE);

        // Emptied before rows are added again, so repeated calls to updateViews never duplicate
        // rows.
        return settingsContainer;
    }

    /**
     * Populate the view container layout with preference rows
     */
    private void setupPreferenceRows(ViewGroup settingsContainer) {

        LayoutInflater inflater = getLayoutInflater();

        // Add temperature format row
        setupTemperatureFormatRow(inflater, settingsContainer);

        // Add US date format row
        setupDateFormatRow(inflater, settingsContainer);

        // now we are done with regular users options, add user-specific preferences
        if(UserManager.getInstance().isUserLoggedIn()) {

            // Change PIN
            setupPINRow(inflater, settingsContainer);

            // Calibration expiry
            // Electrode expiry
            // Buffer expiry
            // Standard expiry
            if(UserManager.getInstance().isCurrentUserAdministrator()) {
                // Only administrators get the expiry-day rows and the user list. Non-admins never
                // see or save these preferences.
                setupCalibrationExpiryDaysRow(inflater, settingsContainer);
                setupElectrodeExpiryDaysRow(inflater, settingsContainer);
                setupBufferExpiryDaysRow(inflater, settingsContainer);
                setupStandardExpiryDaysRow(inflater, settingsContainer);

                // User list
                setupUserListHeader();
                setupUserList();
                updateUserList();
            }
        }

        // Uses the map's toString only for this log line.
        ZLog.DEBUG(TAG, "setupPreferenceRows(): mSettingsRows = " + mSettingsRows);
    }

    //endregion

    //region Setup PIN Row

    private void setupPINRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // add row to our preference list
        mSettingsRows.put(
                "PREF_KEY_PIN",
                new SettingsRowPIN(
                        inflater,
                        settingsContainer,
                        UserManager.getInstance(),
                        R.string.header_settings_pin,
                        R.string.msg_settings_pin));
    }

    /**
     * Class to evaluate, set and validate the PIN row
     */
    private static class SettingsRowPIN
            extends SettingsRow {

        /**
         * Assigned in getControl, which the superclass addView calls from the constructor. This
         * field declares no initialiser, so the assignment made during that call is kept.
         */
        private EditText controlEditText;

        public SettingsRowPIN(
                LayoutInflater inflater,
                ViewGroup parent,
                PreferencesManager preferencesManager,
                int headerTextId,
                int descriptionTextId) {
            // The PIN row has no Preference object (null). It therefore overrides doSaveSetting,
            // because the base version would call preference.getKey().
            super(preferencesManager, null, headerTextId,
                    descriptionTextId);

            addView(inflater, parent);
        }

        @Override
        protected View getControl(LayoutInflater inflater) {
            // add a new control (EditText in this case) to represent the preference
            controlEditText = (EditText) inflater.inflate(R.layout.settings_control_pin, null);
            // ensure that when the control is clicked, the whole contents are selected
            controlEditText.setSelectAllOnFocus(true);
            // tell the EditText that we want a numeric input
            controlEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

            return controlEditText;
        }

        @Override
        protected String getValueFromControl() {
            // The PIN field starts empty. An empty field means the PIN is left unchanged.
            String editTextContents = controlEditText.getText().toString();
            String returnString = editTextContents;

            // need to check if this is a valid Long
            if(!editTextContents.isEmpty()) {

                try {
                    Long.parseLong(editTextContents);
                } catch (NumberFormatException nfe) {
                    ZLog.ERROR(TAG, "getValueFromControl(): could not convert PIN into long - returning null");
                    // Non-numeric input becomes null, and isValid treats null as invalid.
                    returnString = null;
                }
            }

            return returnString;
        }

        @Override
        protected boolean isValid() {
            // get the value
            String pinString = getValueFromControl();

            // PIN has to be at least 4 digits and between 0 and 9999
            boolean valid = true;

            // Rule: an empty field is valid; otherwise the value must be 0 to 9999 and at least 4
            // characters long. For example, "123" fails, "0123" passes and "12345" fails.
            if (pinString != null) {

                // valid if the field is empty
                if(pinString.isEmpty()) {
                    valid = true;
                }

                // otherwise, check if it is correct length
                else {

                    // convert pinString to long
                    Long pinLong = Long.parseLong(pinString);

                   // A minus sign is accepted by parseLong, so "-123" parses but is rejected here.
                   if (pinLong < 0) {
                       valid = false;
                   }
                   if (pinLong > 9999) {
                       valid = false;
                   }

                   if(pinString.length() < 4) {
                       valid = false;
                   }
               }
            } else {
                valid = false;
            }
            return valid;
        }

        @Override
        public String getInvalidMessage(Resources resources) {
            // The message only quotes the 0–9999 range, not the four-digit minimum.
            return resources.getString(R.string.msg_pref_long_invalid)
                    .replace("[MIN_VALUE]", Long.toString(0))
                    .replace("[MAX_VALUE]", Long.toString(9999));
        }

        @Override
        public void doSaveSetting() {
            // store the PIN number (but only if there is something in there)
            String pinString = getValueFromControl();
            // Relies on isValid having run first. Unparsable text gives null here, and isEmpty
            // would then throw.
            if(!pinString.isEmpty()) {
                UserManager.getInstance().setPIN(pinString);
            }
        }
    }
    //endregion

    // region Setup Global Preferences Rows

    private void setupTemperatureFormatRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // get the preference for fahrenheit
        GlobalPreferences.IsFahrenheitUnitsPreference temperatureIsFahrenheit =
                (GlobalPreferences.IsFahrenheitUnitsPreference)
                        GlobalPreferences.getInstance().getPreference("PREF_KEY_TEMPERATURE_IS_FAHRENHEIT");

        // add the row to our list of views
        mSettingsRows.put(temperatureIsFahrenheit.getKey(),
                new SettingsRowBoolean(
                        inflater,
                        settingsContainer,
                        GlobalPreferences.getInstance(),
                        temperatureIsFahrenheit,
                        R.string.temperature_in_fahrenheit,
                        R.string.msg_settings_temperature_in_fahrenheit));
    }

    /**
     * Same pattern as the temperature row. The key string must map to an IsUSDateFormatPreference
     * or the cast fails.
     */
    private void setupDateFormatRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // get the preference for isUSDateFormat
        GlobalPreferences.IsUSDateFormatPreference isUSDateFormat =
                (GlobalPreferences.IsUSDateFormatPreference)
                        GlobalPreferences.getInstance().getPreference("PREF_KEY_US_DATE_FORMAT");

        // add the row to our list of views
        mSettingsRows.put(isUSDateFormat.getKey(),
                new SettingsRowBoolean(
                        inflater,
                        settingsContainer,
                        GlobalPreferences.getInstance(),
                        isUSDateFormat,
                        R.string.us_date_format,
                        R.string.msg_settings_date_format));
    }

    /**
     * Bounds come from the preference itself, so the limits shown in the warning match what the
     * preference defines.
     */
    private void setupCalibrationExpiryDaysRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // get the preference for CalibrationExpiryDays
        GlobalPreferences.CalibrationExpiryDaysPreference calibrationExpiryDays =
                (GlobalPreferences.CalibrationExpiryDaysPreference)
                        GlobalPreferences.getInstance().getPreference("PREF_KEY_CALIBRATION_EXPIRY_DAYS");

        // add the row to our list of views
        mSettingsRows.put(calibrationExpiryDays.getKey(),
                new SettingsRowLong(
                        inflater,
                        settingsContainer,
                        GlobalPreferences.getInstance(),
                        calibrationExpiryDays,
                        R.string.header_settings_calibration_expiry,
                        R.string.msg_settings_calibration_expiry,
                        calibrationExpiryDays.getMin(),
                        calibrationExpiryDays.getMax()));
    }

    private void setupElectrodeExpiryDaysRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // get the preference for ElectrodeExpiryDays
        GlobalPreferences.ElectrodeExpiryDaysPreference electrodeExpiryDays =
                (GlobalPreferences.ElectrodeExpiryDaysPreference)
                        GlobalPreferences.getInstance().getPreference("PREF_KEY_ELECTRODE_EXPIRY_DAYS");

        // add the row to our list of views
        mSettingsRows.put(electrodeExpiryDays.getKey(),
                new SettingsRowLong(
                        inflater,
                        settingsContainer,
                        GlobalPreferences.getInstance(),
                        electrodeExpiryDays,
                        R.string.header_settings_electrode_expiry,
                        R.string.msg_settings_electrode_expiry,
                        electrodeExpiryDays.getMin(),
                        electrodeExpiryDays.getMax()));
    }

    private void setupBufferExpiryDaysRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // get the preference for BufferExpiryDays
        GlobalPreferences.BufferExpiryDaysPreference bufferExpiryDays =
                (GlobalPreferences.BufferExpiryDaysPreference)
                        GlobalPreferences.getInstance().getPreference("PREF_KEY_BUFFER_EXPIRY_DAYS");

        // add the row to our list of views
        mSettingsRows.put(bufferExpiryDays.getKey(),
                new SettingsRowLong(
                        inflater,
                        settingsContainer,
                        GlobalPreferences.getInstance(),
                        bufferExpiryDays,
                        R.string.header_settings_buffer_expiry,
                        R.string.msg_settings_buffer_expiry,
                        bufferExpiryDays.getMin(),
                        bufferExpiryDays.getMax()));
    }

    private void setupStandardExpiryDaysRow(LayoutInflater inflater, ViewGroup settingsContainer) {

        // get the preference for StandardExpiryDays
        GlobalPreferences.StandardExpiryDaysPreference standardExpiryDays =
                (GlobalPreferences.StandardExpiryDaysPreference)
                        GlobalPreferences.getInstance().getPreference("PREF_KEY_STANDARD_EXPIRY_DAYS");

        // add the row to our list of views
        mSettingsRows.put(standardExpiryDays.getKey(),
                new SettingsRowLong(
                        inflater,
                        settingsContainer,
                        GlobalPreferences.getInstance(),
                        standardExpiryDays,
                        R.string.header_settings_standard_expiry,
                        R.string.msg_settings_standard_expiry,
                        standardExpiryDays.getMin(),
                        standardExpiryDays.getMax()));
    }


    /**
     * Abstract class to evaluate, set and validate each row in the list of preference items
     */
    private static abstract class SettingsRow {

        /**
         * View that holds the row contents
         */
        private ViewGroup rowView;

        /**
         * The resource ID for the header of our preference row
         */
        private final int headerTextResId;

        /**
         * The resource ID to describe our preference row
         */
        private final int descriptionTextResId;

        /**
         * The preference we are setting
         */
        protected final Preference preference;

        /**
         * The preference manager that we use to store settings
         */
        private final PreferencesManager preferencesManager;

        /**
         *
         * @param preference - the setting to save
         * @param headerTextResId - the resource ID for the preference name
         * @param descriptionTextResId - the resource ID for the preference description
         */
        protected SettingsRow(PreferencesManager preferencesManager, Preference preference, int headerTextResId, int descriptionTextResId) {
            // Fields are set before subclasses call addView, because addView reads the resource
            // IDs and getControl reads the preference.
            this.headerTextResId = headerTextResId;
            this.descriptionTextResId = descriptionTextResId;
            this.preference = preference;
            this.preferencesManager = preferencesManager;
        }

        /**
         * Creates a View with controls set up for this preference. See row_settings_item.xml
         * for layout definition.
         *
         * Warning messages are created but hidden from view. These are revealed in onSaveButtonClick()
         * if there is a problem saving that particular row.
         *
         * This is called when the row is constructed. It sets the view for the SettingRow object.
         *
         * Add the view as a child of the one we pass in.
         *
         * @param inflater  - LayoutInflater object (used to inflate the rows from XML)
         * @param parent    - the ViewGroup to which we add the control
         *
         */
        protected void addView(LayoutInflater inflater, ViewGroup parent) {
            // Inflated with attachToRoot false so that the parent's layout params apply. The row
            // is added to the parent explicitly at the end.
            rowView = (ViewGroup) inflater.inflate(R.layout.row_settings_item, parent, false);
            // set an ID for the view so we can find it later from clicks
            rowView.setId(View.generateViewId());

            // setup the header text to show what the preference is for
            ((TextView) rowView.findViewById(R.id.tvHeader)).setText(headerTextResId);

            // setup the description to tell the user about the preference
            ((TextView) rowView.findViewById(R.id.tvDescription)).setText(descriptionTextResId);

            // setup the element(s) to manage the Preference setting (could be a switch, text field, etc)
            View controlView = getControl(inflater);

            // add the control view to the row layout
            controlView = setControlViewParameters(controlView);
            // The control is added after the header and description views, so it sits last in the
            // row.
            rowView.addView(controlView);

            // The row becomes visible only here, after it is fully built.
            parent.addView(rowView);
        }

        /**
         * With zero width and weight 1, the control takes the row's leftover horizontal space.
         */
        private View setControlViewParameters(View controlView) {

            // create LayoutParams object for aligning the control. Width comes from the weight, height wraps content
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f);

            // set gravity to vertically centred, end
            llp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

            // set the new layout parameters
            controlView.setLayoutParams(llp);
            return controlView;
        }

        /**
         * Called when the Activity wants to save this preference change. Read the value from the control
         * and store it through the preferences manager
         */
        public void doSaveSetting() {
            // Stores whatever the control holds. isValid must be checked before this is called,
            // since numeric rows return null on parse failure.
            preferencesManager.putPreference(preference.getKey(), getValueFromControl());
        }

        // getters

        public ViewGroup getRowViewGroup() {
            return rowView;
        }

        /**
         * Specific setting classes implementing this method should create and return the
         * control specifically for that preference.
         *
         * This is called when the row view is built, so it initialises that particular type's UI control
         *
         * @param inflater - LayoutInflater object (used to inflate the rows from XML)
         */
        protected abstract View getControl(LayoutInflater inflater);


        /**
         * Return the current value of the setting as an Object, inspected from the control. The
         * derived class should know what type the value should be.
         */
        protected abstract Object getValueFromControl();

        /**
         * Return if the derived class's setting value is valid. Each derived class should do
         * its own checking of whether or not it needs to warn the user
         *
         * @return true or false - is the value valid?
         */
        protected abstract boolean isValid();

        /**
         * If 'isValid' fails, return the invalid message string for the row that is invalid.
         *
         * @return - a string error message
         * @param resources
         */
        public abstract String getInvalidMessage(Resources resources);
    }

    /**
     * Derived class to evaluate, set and validate one particular String value (EditText)
     */
    private static class SettingsRowString
            extends SettingsRow {

        /**
         * Assigned in getControl during the superclass constructor, before minLength and maxLength
         * below are set.
         */
        private EditText controlEditText;
        private final int minLength;
        private final int maxLength;

        public SettingsRowString(
                LayoutInflater inflater,
                ViewGroup parent,
                PreferencesManager preferencesManager,
                Preference preference,
                int headerTextId,
                int descriptionTextId,
                String defaultValue,
                int minLength,
                int maxLength) {
            super(preferencesManager, preference, headerTextId,
                    descriptionTextId);

            this.minLength = minLength;
            this.maxLength = maxLength;

            addView(inflater, parent);
        }

        /**
         * Creates the control specifically for that preference type
         *
         * @param inflater - LayoutInflater object (used to inflate the rows from XML)
         */
        @Override
        protected View getControl(LayoutInflater inflater) {
            // add a new control (EditText in this case) to represent the preference
            controlEditText = (EditText) inflater.inflate(R.layout.settings_control_string, null);

            // maxLength is still 0 here because addView runs from the super constructor before the
            // assignment. The filter therefore gets a length of 0.
            controlEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });

            controlEditText.setText(String.valueOf(preference.getDisplayValue()));

            // ensure that when the control is clicked, the whole contents are selected
            controlEditText.setSelectAllOnFocus(true);
            // tell the EditText that we want a plain old text input
            controlEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            return controlEditText;
        }

        /**
         * Return the current value of the setting as an String, inspected from the control. The
         * derived class should know what type the value should be.
         */
        @Override
        protected String getValueFromControl() {
            // Trimmed, so surrounding spaces do not count toward length validation or the saved
            // value.
            return controlEditText.getText().toString().trim();
        }

        /**
         * Return if the derived class's setting value is valid. Each derived class should do
         * its own checking of whether or not it needs to warn the user
         *
         * @return true or false - is the value valid?
         */
        @Override
        protected boolean isValid() {
            final String stringValue = getValueFromControl();
            // The bounds are inclusive. For example, with min 2 and max 4, "ab" and "abcd" pass
            // but "a" does not.
            return (stringValue != null) && ((stringValue.length() >= minLength) && (stringValue.length() <= maxLength));
        }

        /**
         * If 'isValid' fails, return the invalid message string for the row that is invalid.
         *
         * @return - a string error message
         * @param resources
         */
        @Override
        public String getInvalidMessage(Resources resources) {
            String msg = resources.getString(R.string.msg_pref_string_invalid);

            msg = msg.replace("[MIN_VALUE]", Integer.toString(minLength));
            msg = msg.replace("[MAX_VALUE]", Integer.toString(maxLength));

            return msg;
        }


    }

    /**
     * Derived class to evaluate, set and validate one particular Double value (EditText)
     */
    private static class SettingsRowDouble
            extends SettingsRow {

        private EditText controlEditText;
        private double minValue;
        private double maxValue;

        public SettingsRowDouble(
                LayoutInflater inflater,
                ViewGroup parent,
                PreferencesManager preferencesManager,
                Preference preference,
                int headerTextId,
                int descriptionTextId,
                double defaultValue,
                double min,
                double max) {
            super(preferencesManager, preference, headerTextId,
                    descriptionTextId);

            minValue = min;
            maxValue = max;

            addView(inflater, parent);
        }

        /**
         * Creates the control specifically for that preference type
         *
         * @param inflater - LayoutInflater object (used to inflate the rows from XML)
         */
        @Override
        protected View getControl(LayoutInflater inflater) {
            // add a new control (EditText in this case) to represent the preference
            controlEditText = (EditText) inflater.inflate(R.layout.settings_control_double, null);
            // The min and max fields are still 0 during this call, since it runs from the super
            // constructor. The defaultValue parameter is unused.
            controlEditText.setText(String.valueOf(preference.getDisplayValue()));

            // ensure that when the control is clicked, the whole contents are selected
            controlEditText.setSelectAllOnFocus(true);
            // tell the EditText that we want decimal input
            controlEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

            return controlEditText;
        }

        /**
         * Return the current value of the setting as an Double, inspected from the control. The
         * derived class should know what type the value should be.
         */
        @Override
        protected Double getValueFromControl() {
            Double returnValue = null;

            // try to parse the value from the text field
            try {
                String doubleString = controlEditText.getText().toString();
                // Returns null on unparsable text, so isValid rejects it.
                returnValue = Double.parseDouble(doubleString);
            } catch (NumberFormatException nfe) {
                ZLog.ERROR(TAG, "getValueFromControl(): could not convert String to Long");
            }
            return returnValue;
        }

        /**
         * Return if the derived class's setting value is valid. Each derived class should do
         * its own checking of whether or not it needs to warn the user
         *
         * @return true or false - is the value valid?
         */
        @Override
        protected boolean isValid() {
            final Double doubleValue = getValueFromControl();
            boolean valid = doubleValue != null;
            // Written as negated comparisons, so NaN passes both bounds checks.
            valid = valid && !(doubleValue < minValue);
            valid = valid && !(doubleValue > maxValue);
            return valid;
        }

        /**
         * If 'isValid' fails, return the invalid message string for the row that is invalid.
         *
         * @return - a string error message
         * @param resources
         */
        @Override
        public String getInvalidMessage(Resources resources) {
            // Set text decimal places
            String msg = resources.getString(R.string.msg_pref_double_invalid);

            // Shows the bounds to two decimals, for example 0.5 becomes "0.50".
            msg = msg.replace("[MIN_VALUE]", String.format("%.2f", minValue));
            msg = msg.replace("[MAX_VALUE]", String.format("%.2f", maxValue));

            return msg;
        }


    }

    /**
     * Derived class to evaluate, set and validate one particular boolean value (Switch)
     */
    private static class SettingsRowBoolean
            extends SettingsRow {

        private Switch controlSwitch;

        public SettingsRowBoolean(
                LayoutInflater inflater,
                ViewGroup parent,
                PreferencesManager preferencesManager,
                Preference preference,
                int headerTextId,
                int descriptionTextId) {
            super(preferencesManager, preference, headerTextId,
                    descriptionTextId);

            addView(inflater, parent);
        }

        /**
         * Creates the control specifically for that preference.
         *
         * @param inflater - LayoutInflater object (used to inflate the rows from XML)
         */
        @Override
        protected View getControl(LayoutInflater inflater) {
            // add a new control (switch in this case) to represent the preference
            controlSwitch = (Switch) inflater.inflate(R.layout.settings_control_boolean, null);
            // set the switch checked-ness to whatever the value is in the preference
            controlSwitch.setChecked((Boolean) preference.getDisplayValue());
            // return the switch for the row layout
            return controlSwitch;
        }

        /**
         * Return the current value of the setting as an Object, inspected from the control. The
         * derived class should know what type the value should be.
         */
        @Override
        protected Object getValueFromControl() {
            return controlSwitch.isChecked();
        }

        @Override
        public String getInvalidMessage(Resources resources) {
            // Never used, because isValid is always true, so the warning text is never needed.
            return null;
        }

        /**
         * Return if the derived class's setting value is valid. Booleans are true / false which pass
         * as valid content
         *
         * @return true or false - is the value valid?
         */
        @Override
        protected boolean isValid() {
            return true;
        }

    }

    /**
     * Derived class to evaluate, set and validate one particular Long value (EditText)
     */
    private static class SettingsRowLong
            extends SettingsRow {

        /**
         * Assigned in getControl during the super constructor. maxValue is not yet set at that
         * point.
         */
        private EditText controlEditText;
        private long minValue;
        private long maxValue;

        public SettingsRowLong(
                LayoutInflater inflater,
                ViewGroup parent,
                PreferencesManager preferencesManager,
                Preference preference,
                int headerTextId,
                int descriptionTextId,
                long min,
                long max) {
            super(preferencesManager, preference, headerTextId,
                    descriptionTextId);

            minValue = min;
            maxValue = max;

            addView(inflater, parent);
        }

        /**
         * Creates the control specifically for that preference type
         *
         * @param inflater - LayoutInflater object (used to inflate the rows from XML)
         */
        @Override
        protected View getControl(LayoutInflater inflater) {
            // add a new control (EditText in this case) to represent the preference
            controlEditText = (EditText) inflater.inflate(R.layout.settings_control_long, null);

            // maxValue is still 0 while this runs from the super constructor, so the filter length
            // is Long.toString(0).length() = 1.
            controlEditText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(Long.toString(maxValue).length())
            });

            // The preference's display value is shown as text and parsed back on save.
            controlEditText.setText(String.valueOf(preference.getDisplayValue()));

            // ensure that when the control is clicked, the whole contents are selected
            controlEditText.setSelectAllOnFocus(true);
            // tell the EditText that we want a numeric input
            controlEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

            return controlEditText;
        }

        /**
         * Return the current value of the setting as an Long, inspected from the control. The
         * derived class should know what type the value should be.
         */
        @Override
        protected Long getValueFromControl() {
            Long returnValue = null;

            // try to parse the value from the text field
            try {
                String longString = controlEditText.getText().toString();
                // Empty or non-numeric text throws NumberFormatException, which yields null below.
                returnValue = Long.parseLong(longString);
            } catch (NumberFormatException nfe) {
                ZLog.ERROR(TAG, "getValueFromControl(): could not convert String to Long");
            }
            return returnValue;
        }

        /**
         * Return if the derived class's setting value is valid. Each derived class should do
         * its own checking of whether or not it needs to warn the user
         *
         * @return true or false - is the value valid?
         */
        @Override
        protected boolean isValid() {
            Long longValue = getValueFromControl();
            boolean valid = (longValue != null);

            // Inclusive bounds. The && short-circuit prevents unboxing a null.
            valid = valid && (longValue >= minValue);
            valid = valid && (longValue <= maxValue);

            return valid;
        }

        /**
         * If 'isValid' fails, return the invalid message string for the row that is invalid.
         *
         * @return - a string error message
         * @param resources
         */
        @Override
        public String getInvalidMessage(Resources resources) {
            String msg = resources.getString(R.string.msg_pref_long_invalid);

            msg = msg.replace("[MIN_VALUE]", Long.toString(minValue));
            msg = msg.replace("[MAX_VALUE]", Long.toString(maxValue));

            return msg;
        }
    }
    // endregion

    //region Setup / Manage User List ********************************************
    private void setupUserListHeader() {
        mUserListHeader = (TextView)findViewById(R.id.tvUsersHeader);
        mUserListHeader.setVisibility(View.VISIBLE);
    }

    private void setupUserList() {
        mUserList = (LinearLayout)findViewById(R.id.llUsers);
        mUserList.setVisibility(View.VISIBLE);
    }

    private void updateUserList() {
        LayoutInflater inflater = getLayoutInflater();
        // Clears the list before repopulating so users are not listed twice. This needs
        // setupUserList to have run first, otherwise mUserList is null.
        mUserList.removeAllViews();

        UserManager userManager = UserManager.getInstance();
        for(UserDTO user : userManager.getAllUsers()) {
            View row_user = inflater.inflate(R.layout.row_user, null);
            String username = user.toString();

            ZLog.DEBUG(TAG, "Setting view's [" + row_user.toString() + "] username to '" + username + "'");

            TextView userTextView = (TextView) row_user.findViewById(R.id.userTextView);
            userTextView.setText(username);

            row_user.setOnClickListener(this);
            // The tag carries the UserDTO that onClick uses to open the edit dialog.
            row_user.setTag(user);
            mUserList.addView(row_user);
        }
    }

    private void showEditUserDialog(final UserDTO user) {
        TordaroHelper.showDialog(PreferencesActivity.this, EditUserDialog.newInstance(user, PreferencesActivity.this), "com.tordaro.blue.DIALOG_EDIT_USER");
    }
    //endregion

    // region Save button Click Event
    private void onSaveButtonClick()
    {
        // if we should show an invalid error message
        boolean invalidValueFound = false;

        // loop through all Preference rows
        for (String currentKey : mSettingsRows.keySet()) {
            // get the current setting row object
            SettingsRow settingRow = mSettingsRows.get(currentKey);

            // get the warning TextView object from the current setting row
            TextView warningTextView = (TextView) settingRow.getRowViewGroup().findViewById(R.id.tvWarning);

            // what to do if the preference is invalid
            if (!settingRow.isValid()) {
                // Every row is checked, so all invalid rows show their warning at once rather than
                // only the first.
                invalidValueFound = true;
                warningTextView.setText(settingRow.getInvalidMessage(getResources()));
                warningTextView.setVisibility(View.VISIBLE);

            } else {
                // hide any warnings
                warningTextView.setVisibility(View.INVISIBLE);
            }
        }

        // if no invalid values found, save settings and finish activity
        if (!invalidValueFound) {
            // Nothing is written unless every row passed. Iteration follows HashMap order, not
            // screen order.
            for (String currentKey : mSettingsRows.keySet()) {
                // get the current setting row object
                SettingsRow settingRow = mSettingsRows.get(currentKey);
                // save the current setting
                settingRow.doSaveSetting();
            }

            // finish the PreferencesActivity
            finish();
        }
    }
    // endregion

}
