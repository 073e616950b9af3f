/*
 * Keeps one process-wide bridge to BTCommsService and also holds the string keys and integer codes
 * the app shares: broadcast actions, intent extras, dialog tags, shared-preference keys, and
 * permission request and result codes. The first getInstance call builds the bridge, and its
 * constructor starts an asynchronous bind. The service reference stays null until
 * onServiceConnected runs. Connection and loss are both announced by broadcasting
 * ACTION_BT_SERVICE_HELPER_CONNECTED with a boolean EXTRA_CONNECTED. Most forwarding methods call
 * the service without a check, so callers should wait for that broadcast or for isServiceConnected
 * before using them.
 */
package com.tordaro.blue.bluetooth;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.ServiceConfigurationError;

/**
 * Although this extends BroadcastReceiver, onReceive only logs the action it gets. The useful work
 * here is the binding and the delegation to the service.
 */
public class BTServiceHelper extends BroadcastReceiver {
    /**
     * Log tag for most messages from this class. onReceive logs under a different tag.
     */
    private static final String TAG = "BTServiceHelper";
    public static final String AUTHORITY = "com.tordaro.blue";

    /**
     * Failure is -1 and success is 1, so a zero result matches neither constant.
     */
    public static final int RESULT_CODE_FAILURE = -1;
    public static final int RESULT_CODE_SUCCESS = 1;

    /**
     * Request codes 1 to 5 are distinct so that a single permission-result callback can tell the
     * requests apart. RESULT_CODE_PLAY_SERVICES continues the same numbering at 6.
     */
    public static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 1;
    public static final int ADD_PHOTO_PERMISSION_REQUEST_CODE = 2;
    public static final int FINE_LOCATION_PERMISSION_REQUEST_CODE = 3;
    public static final int READ_WRITE_FILES_PERMISSION_REQUEST_CODE = 4;
    public static final int DRAW_OVERLAY_PERMISSION_REQUEST_CODE = 5;
    public static final int RESULT_CODE_PLAY_SERVICES = 6;

    /**
     * Action strings must match exactly between sender and receiver. Always use the constant and
     * never retype the literal, because several values below are built differently from their
     * neighbours.
     */
    public static final String ACTION_DATA_AVAILABLE = "com.tordaro.blue.ACTION_DATA_AVAILABLE";
    /**
     * The concatenation has no dot between the parts, so the action is
     * "com.tordaro.blueACTION_PROPERTY". Every action here built with "com.tordaro.blue" +
     * "ACTION_..." follows the same pattern.
     */
    public static final String ACTION_PROPERTY = "com.tordaro.blue" + "ACTION_PROPERTY";
    public static final String ACTION_EXISTS = "com.tordaro.blue" + "ACTION_EXISTS";
    public static final String ACTION_DATABASE_CREATED = "com.tordaro.blue" + "ACTION_DATABASE_CREATED";
    public static final String ACTION_DATABASE_SAVED = "com.tordaro.blue" + "ACTION_DATABASE_SAVED";
    public static final String ACTION_DATABASE_SAVE_UNSUCCESSFUL = "com.tordaro.blue" + "ACTION_DATABASE_SAVE_UNSUCCESSFUL";
    public static final String ACTION_RESPONSE = "com.tordaro.blue.ACTION_RESPONSE";
    public static final String ACTION_ALARMS_POPULATED = "com.tordaro.blue.ACTION_ALARMS_POPULATED";
    public static final String ACTION_GROUPS_POPULATED = "com.tordaro.blue.ACTION_GROUPS_POPULATED";
    public static final String ACTION_CAPS_POPULATED = "com.tordaro.blue.ACTION_CAPS_POPULATED";
    public static final String ACTION_CAP_UPDATED = "com.tordaro.blue.ACTION_CAP_UPDATED";
    public static final String ACTION_GATT_CONNECTED = "com.tordaro.blue.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_CONNECTION_CHANGED = "com.tordaro.blue.ACTION_GATT_CONNECTION_CHANGED";
    public static final String ACTION_GATT_DISCONNECTED = "com.tordaro.blue.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_CONNECTING = "com.tordaro.blue.ACTION_GATT_CONNECTING";
    public static final String ACTION_GATT_DISCONNECTED_WITH_ERROR = "com.tordaro.blue.ACTION_GATT_DISCONNECTED_WITH_ERROR";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.tordaro.blue.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_IO_EXCEPTION = "com.tordaro.blue.ACTION_IO_EXCEPTION";
    public static final String ACTION_CAP_POWER_ON = "com.tordaro.blue.ACTION_CAP_POWER_ON";
    public static final String ACTION_CAP_IN_RANGE = "com.tordaro.blue.ACTION_CAP_IN_RANGE";
    public static final String ACTION_READING_BATTERY = "com.tordaro.blue" + "ACTION_READING_BATTERY";
    public static final String ACTION_CAP_POWER_OFF = "com.tordaro.blue.ACTION_CAP_POWER_OFF";
    public static final String ACTION_CAP_OUT_OF_RANGE = "com.tordaro.blue.ACTION_CAP_OUT_OF_RANGE";
    public static final String ACTION_BLUETOOTH_ON = "com.tordaro.blue.ACTION_BLUETOOTH_ON";
    public static final String ACTION_BLUETOOTH_OFF = "com.tordaro.blue.ACTION_BLUETOOTH_OFF";
    public static final String ACTION_BLUETOOTH_ERROR = "com.tordaro.blue.ACTION_BLUETOOTH_ERROR";
    public static final String ACTION_BLUETOOTH_TIMEOUT = "com.tordaro.blue.ACTION_BLUETOOTH_TIMEOUT";
    public static final String ACTION_BOLUS_TIMEOUT = "com.tordaro.blue.ACTION_BOLUS_TIMEOUT";
    public static final String ACTION_BOLUS_ERROR = "com.tordaro.blue.ACTION_BOLUS_ERROR";
    public static final String ACTION_DATABASE_DELETED = "com.tordaro.blue" + "ACTION_DATABASE_DELETED";
    public static final String ACTION_DATABASE_DELETED_UNSUCCESSFUL = "com.tordaro.blue" + "ACTION_DATABASE_DELETED_UNSUCCESSFUL";
    public static final String ACTION_SYSTEM_TICK = "com.tordaro.blue.ACTION_SYSTEM_TICK";
    public static final String ACTION_CAP_TESTER_POST = "com.tordaro.blue.ACTION_CAP_TESTER_POST";
    public static final String ACTION_CAP_READING_PH = "com.tordaro.blue.ACTION_CAP_READING_PH";
    public static final String ACTION_CAP_READING_TEMP = "com.tordaro.blue.ACTION_CAP_READING_TEMP";
    public static final String ACTION_LOGGING_ENDED = "com.tordaro.blue.ACTION_LOGGING_ENDED";
    public static final String ACTION_PHOTO_CLEAR = "com.tordaro.blue" + "ACTION_PHOTO_CLEAR";
    public static final String ACTION_ALARM_TRIGGERED = "com.tordaro.blue" + "ACTION_ALARM_TRIGGERED";
    public static final String ACTION_ALARM_CLEAR = "com.tordaro.blue" + "ACTION_ALARM_CLEAR";
    public static final String ACTION_ALARM_ADDED = "com.tordaro.blue.ACTION_ALARM_ADDED";
    public static final String ACTION_ALARM_MODIFIED = "com.tordaro.blue.ACTION_ALARM_MODIFIED";
    /**
     * The value spells "CALBRANT", unlike the constant's name, so a receiver that filters on a
     * hand-written string with the name's spelling will never match.
     */
    public static final String ACTION_CALIBRATION_CALIBRANT_PROCESSED = "com.tordaro.blue.ACTION_CALIBRATION_CALBRANT_PROCESSED";
    public static final String ACTION_CALIBRATION_COMPLETE = "com.tordaro.blue.ACTION_CALIBRATION_COMPLETE";
    public static final String ACTION_CALIBRATION_CANCELLED = "com.tordaro.blue.ACTION_CALIBRATION_CANCELLED";
    public static final String ACTION_CALIBRATION_STARTED = "com.tordaro.blue.ACTION_CALIBRATION_STARTED";
    public static final String ACTION_BLUETOOTH_PERMISSION_REQUIRED = "com.tordaro.blue.ACTION_BLUETOOTH_PERMISSION_REQUIRED";
    public static final String ACTION_LOCATION_SERVICES_REQUIRED = "com.tordaro.blue.ACTION_LOCATION_SERVICES_REQUIRED";
    public static final String ACTION_BT_DISCOVERY_STARTED = "com.tordaro.blue.ACTION_BT_DISCOVERY_STARTED";
    public static final String ACTION_BT_DISCOVERY_FINISHED = "com.tordaro.blue.ACTION_BT_DISCOVERY_FINISHED";
    public static final String ACTION_READING_RECEIVED = "com.tordaro.blue" + "ACTION_READING_RECEIVED";
    /**
     * This action and the next one carry only a leading dot and no package prefix. Their full
     * value is the short string shown.
     */
    public static final String ACTION_CAP_RANGE_STATE_CHANGED = ".ACTION_CAP_RANGE_STATE_CHANGED";
    public static final String ACTION_CAP_OPERATION_STATE_CHANGED = ".ACTION_CAP_OPERATION_STATE_CHANGED";
    /**
     * Sent by the connection callbacks below on both connect and disconnect. EXTRA_CONNECTED tells
     * which of the two happened.
     */
    public static final String ACTION_BT_SERVICE_HELPER_CONNECTED = "com.tordaro.blue.ACTION_BT_SERVICE_HELPER_CONNECTED";

    public static final String ACTION_GET_CALIBRANT = "com.tordaro.blue.ACTION_GET_CALIBRANT";
    public static final String ACTION_GET_CAP_NAME = "com.tordaro.blue.ACTION_GET_CAP_NAME";
    public static final String ACTION_GET_CAP_OBJECT = "com.tordaro.blue.ACTION_GET_CAP_OBJECT";

    /**
     * The value says READER while the constant's name says CAP. Matching depends on the value, so
     * use the constant.
     */
    public static final String ACTION_WELL_COW_CAP_DISCOVERED = "com.tordaro.blue.ACTION_WELL_COW_READER_DISCOVERED";

    public static final String ACTION_LOG_METADATA_RETRIEVED = "com.tordaro.blue.ACTION_LOG_METADATA_RETRIEVED";
    public static final String ACTION_LOG_ROW_RECEIVED = "com.tordaro.blue.ACTION_LOG_ROW_RECEIVED";

    public static final String ACTION_STARTER_ITEM_FAILURE = "com.tordaro.blue.ACTION_STARTER_ITEM_FAILURE";
    public static final String ACTION_STARTER_ITEM_UNMODIFIED = "com.tordaro.blue.ACTION_STARTER_ITEM_UNMODIFIED";
    public static final String ACTION_STARTER_PH_BUFFERS_SUCCESS = "com.tordaro.blue.ACTION_STARTER_PH_BUFFERS_SUCCESS";
    public static final String ACTION_STARTER_DO_ENVIRONMENTS_SUCCESS = "com.tordaro.blue.ACTION_STARTER_DO_ENVIRONMENTS_SUCCESS";

    /**
     * Extras that begin with a bare dot, like this one, are plain short keys and are not prefixed
     * with the package.
     */
    public static final String EXTRA_CAP_STATE = ".extra_cap_state";
    public static final String EXTRA_CAP_STATE_TEXT = ".extra_cap_state_text";

    public static final String EXTRA_NOTIFY = ".extra_notify";
    /**
     * Here the prefix ends in a dot, so the key is "com.tordaro.blue.EXTRA_ID", the same as
     * writing it in one literal.
     */
    public static final String EXTRA_ID = "com.tordaro.blue." + "EXTRA_ID";
    public static final String EXTRA_CAP_ID = ".extra_cap_mac";
    public static final String EXTRA_BATTERY = "com.tordaro.blue." + "EXTRA_BATTERY";
    public static final String EXTRA_CAP_NAME_BT = ".extra_cap_name_bt"; // bluetooth name
    public static final String EXTRA_PROPERTY_VALUE = "com.tordaro.blue." + "EXTRA_PROPERTY_VALUE";
    public static final String EXTRA_ROW_ID = "com.tordaro.blue." + "EXTRA_ROW_ID";
    public static final String EXTRA_VALUE = "com.tordaro.blue." + "EXTRA_VALUE";
    public static final String EXTRA_DATE_TIMESTAMP = "com.tordaro.blue." + "EXTRA_DATE_TIMESTAMP";
    public static final String EXTRA_DESCRIPTION = "com.tordaro.blue." + "EXTRA_DESCRIPTION";
    public static final String EXTRA_FIRMWARE_VERSION = "com.tordaro.blue." + "EXTRA_FIRMWARE_VERSION";
    public static final String EXTRA_CONNECTED = "com.tordaro.blue." + "EXTRA_CONNECTED";
    public static final String EXTRA_OBJECT = "com.tordaro.blue." + "extra_object";
    public static final String EXTRA_PARENT_OBJECT = "com.tordaro.blue." + "extra_parent_object";
    public static final String EXTRA_ALARM_ID = "com.tordaro.blue." + "EXTRA_ALARM_ID";
    public static final String EXTRA_ALARM_TYPE = "com.tordaro.blue." + "EXTRA_ALARM_TYPE";
    public static final String EXTRA_VIEW_PAGER_PAGE_ID = "com.tordaro.blue." + "extra_view_pager_page_id";
    public static final String EXTRA_SERIAL_NUMBER = "com.tordaro.blue." + "EXTRA_SERIAL_NUMBER";
    public static final String EXTRA_CAP_TESTER_POST_STATUS = "com.tordaro.blue.EXTRA_CAP_TESTER_POST_STATUS";
    public static final String EXTRA_CAP_STATE_IS_VISIBLE = ".extra_cap_state_is_visible";
    public static final String EXTRA_REQUEST_CODE = ".EXTRA_REQUEST_CODE";
    public static final String EXTRA_INITIAL_TOAST_MESSAGE_RES_ID = ".EXTRA_INITIAL_TOAST_MESSAGE_RES_ID";
    public static final String EXTRA_TITLE = ".EXTRA_TITLE";

    public static final String EXTRA_LOG_READINGS = "com.tordaro.blue.EXTRA_LOG_READINGS";
    public static final String EXTRA_LOG_TEMPERATURE_READING = "com.tordaro.blue.EXTRA_LOG_TEMPERATURE_READING";
    public static final String EXTRA_LOG_SERIALISABLE_METADATA = "com.tordaro.blue.EXTRA_LOG_SERIALISABLE_METADATA";
    public static final String EXTRA_LOG_ROW_INDEX = "com.tordaro.blue.EXTRA_LOG_ROW_INDEX";
    public static final String EXTRA_LOG_SESSION_ID = "com.tordaro.blue.EXTRA_LOG_SESSION_ID";

    public static final String EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED = "com.tordaro.blue.EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED";

    public static final String EXTRA_FLAG_NEW_PRODUCT = "com.tordaro.blue.EXTRA_FLAG_NEW_PRODUCT";

    /**
     * This key is not final, unlike the others. Any code can reassign it, and readers always see
     * the current value rather than a compile-time copy.
     */
    public static String NOTIFICATION_ID = "notification_id";

    public static final String DIALOG_HELP = "com.tordaro.blue." + "DIALOG_HELP";
    public static final String DIALOG_READING_GPS = "com.tordaro.blue." + "DIALOG_READING_GPS";
    public static final String DIALOG_READING_PHOTO = "com.tordaro.blue." + "DIALOG_READING_PHOTO";
    public static final String DIALOG_SALINITY = "com.tordaro.blue." + "DIALOG_SALINITY";
    public static final String DIALOG_ATMOSPHERIC_PRESSURE = "com.tordaro.blue." + "DIALOG_ATMOSPHERIC_PRESSURE";
    public static final String DIALOG_CALENDAR = "com.tordaro.blue." + "DIALOG_CALENDAR";
    public static final String DIALOG_CHANGE_CAP = "com.tordaro.blue." + "DIALOG_CHANGE_CAP";
    public static final String DIALOG_CAP_EDIT_NOTES = "com.tordaro.blue." + "DIALOG_CAP_EDIT_NOTES";
    public static final String DIALOG_CAP_EDIT_DISPLAY_NAME = "com.tordaro.blue." + "DIALOG_CAP_EDIT_DISPLAY_NAME";
    public static final String DIALOG_CALIBRATION_SAVE = "com.tordaro.blue." + "DIALOG_CALIBRATION_SAVE";
    public static final String DIALOG_CALIBRATION_MANUAL_TEMPERATURE = "com.tordaro.blue." + "DIALOG_CALIBRATION_MANUAL_TEMPERATURE";
    public static final String DIALOG_LIVE_METER_MANUAL_TEMPERATURE = "com.tordaro.blue." + "DIALOG_LIVE_METER_MANUAL_TEMPERATURE";
    public static final String DIALOG_QC_CHECK_MANUAL_TEMPERATURE = "com.tordaro.blue." + "DIALOG_QC_CHECK_MANUAL_TEMPERATURE";
    public static final String DIALOG_QC_CHECK_SAVE = "com.tordaro.blue." + "DIALOG_QC_CHECK_SAVE";
    public static final String DIALOG_INACCURATE_CURVE_CALIBRATION_SAVE = "com.tordaro.blue." + "DIALOG_INACCURATE_CURVE_CALIBRATION_SAVE";
    public static final String DIALOG_WRONG_CALIBRANT = "com.tordaro.blue." + "DIALOG_WRONG_CALIBRANT";
    public static final String DIALOG_INACCURATE_CALIBRANT_RESULT = "com.tordaro.blue.DIALOG_INACCURATE_CALIBRANT_RESULT";
    public static final String DIALOG_RECREATE_EXPIRED_CALIBRANTS = "com.tordaro.blue." + "DIALOG_RECREATE_EXPIRED_CALIBRANTS";
    public static final String DIALOG_EXPIRED_CALIBRANT = "com.tordaro.blue." + "DIALOG_EXPIRED_CALIBRANT";
    public static final String DIALOG_EXPIRED_ELECTRODE = "com.tordaro.blue." + "DIALOG_EXPIRED_ELECTRODE";
    public static final String DIALOG_CALIBRANT_USED_IN_LAST_CALIBRATION = "com.tordaro.blue." + "DIALOG_CALIBRANT_USED_IN_LAST_CALIBRATION";
    public static final String DIALOG_CREATE_STANDARD_GROUP = "com.tordaro.blue." + "DIALOG_CREATE_STANDARD_GROUP";
    public static final String DIALOG_SHORT_LOGGING_PERIOD_CONFIRMATION = "com.tordaro.blue." + "DIALOG_SHORT_LOGGING_PERIOD_CONFIRMATION";
    public static final String DIALOG_STOP_LOGGING_CONFIRMATION = "com.tordaro.blue." + "DIALOG_STOP_LOGGING_CONFIRMATION";
    public static final String DIALOG_STANDARD_CONCENTRATION = "com.tordaro.blue." + "DIALOG_STANDARD_CONCENTRATION";
    public static final String DIALOG_EDIT_USER = "com.tordaro.blue.DIALOG_EDIT_USER";
    public static final String DIALOG_ADD_USER = "com.tordaro.blue.DIALOG_ADD_USER";
    public static final String DIALOG_CREATE_CUSTOM_INVENTORY_ITEM = "com.tordaro.blue.DIALOG_CREATE_CUSTOM_INVENTORY_ITEM";
    public static final String DIALOG_JOB_EDIT_PROPERTY = "com.tordaro.blue.DIALOG_JOB_EDIT_PROPERTY";
    public static final String DIALOG_READING_EDIT_PROPERTY = "com.tordaro.blue.DIALOG_READING_EDIT_PROPERTY";
    public static final String DIALOG_CAP_TESTER_OPTIONS = "com.tordaro.blue.DIALOG_CAP_TESTER_OPTIONS";
    public static final String DIALOG_BLUETOOTH_ENABLE = "com.tordaro.blue.DIALOG_BLUETOOTH_ENABLE";
    public static final String DIALOG_USER_AUTHENTICATION = "com.tordaro.blue.DIALOG_USER_AUTHENTICATION";
    public static final String DIALOG_FILE_OPERATION_PERMISSIONS = "com.tordaro.blue.DIALOG_FILE_OPERATION_PERMISSIONS";
    public static final String DIALOG_BLUETOOTH_PERMISSIONS = "com.tordaro.blue.DIALOG_BLUETOOTH_PERMISSIONS";
    public static final String DIALOG_DRAW_OVERLAY_PERMISSIONS = "com.tordaro.blue.DIALOG_DRAW_OVERLAY_PERMISSIONS";

    public static final String DIALOG_LOCATION_SERVICES_REQUIRED = "com.tordaro.blue.DIALOG_LOCATION_SERVICES_REQUIRED";

    public static final String DIALOG_QR_TEXT = "com.tordaro.blue.DIALOG_QR_TEXT";
    public static final String DIALOG_QR_PRODUCT = "com.tordaro.blue.DIALOG_QR_PRODUCT";
    public static final String DIALOG_RETIRE_PRODUCT = "com.tordaro.blue.DIALOG_RETIRE_PRODUCT";
    public static final String EXTRA_QR_RESULT = "com.tordaro.blue.extra_qr_result";
    public static final String EXTRA_QR_DATA = "com.tordaro.blue." + "EXTRA_QR_DATA";
    public static final String EXTRA_QR_PART_NUMBER = "com.tordaro.blue." + "EXTRA_QR_PART_NUMBER";
    public static final String EXTRA_QR_EXPECTING_PRODUCT_CODE = "com.tordaro.blue." + "EXTRA_QR_EXPECTING_PRODUCT_CODE";
    public static final String EXTRA_QR_PRODUCT_TYPE = "com.tordaro.blue." + "EXTRA_QR_PRODUCT_TYPE";
    public static final String EXTRA_QR_PRODUCT_SPECIFIC_PART = "com.tordaro.blue.EXTRA_QR_PRODUCT_SPECIFIC_PART";

    /**
     * No dot separates the package from the key, so the value is
     * "com.tordaro.blueEXTRA_PROPERTY_NOTIFCATION_PERIOD", including that spelling.
     */
    public static final String EXTRA_PROPERTY_NOTIFCATION_PERIOD = "com.tordaro.blue" + "EXTRA_PROPERTY_NOTIFCATION_PERIOD";

    public static final String EXTRA_FLAG_ABOUT_TO_POWER_OFF = "com.tordaro.blue.EXTRA_FLAG_ABOUT_TO_POWER_OFF";

    public static final String EXTRA_READING_BATTERY = "com.tordaro.blue.EXTRA_READING_BATTERY";
    public static final String EXTRA_READING_MILLIVOLT_ADC_COUNT = "com.tordaro.blue.EXTRA_READING_MILLIVOLT_ADC_COUNT";
    public static final String EXTRA_PROPERTY_UUID = "com.tordaro.blue.EXTRA_PROPERTY_UUID";
    public static final String EXTRA_TEMPERATURE = "com.tordaro.blue.EXTRA_TEMPERATURE";
    public static final String EXTRA_SECONDS_FROM_START = "com.tordaro.blue.EXTRA_SECONDS_FROM_START";
    public static final String EXTRA_ELECTRODE_HEALTH = "com.tordaro.blue.EXTRA_ELECTRODE_HEALTH";

    /**
     * Name of the shared-preferences file. The keys below are looked up inside it.
     */
    public static final String SHARED_PREFERENCES_NAME = "shared_preferences_name_tordaro";
    public static final String SHARED_PREFERENCES_KEY_MAC = "shared_preferences_key_mac";
    public static final String SHARED_PREFERENCES_KEY_DRAWER_OPEN = "shared_preferences_key_drawer_open";
    public static final String SHARED_PREFERENCES_KEY_ALARM_ID = "shared_preferences_key_alarm_id";
    public static final String SHARED_PREFERENCES_KEY_VIEW_GRID = "shared_preferences_key_view_grid";
    /**
     * The stored key text mentions millivolt while the constant's name says secondary value.
     * Existing saved preferences depend on this text, so changing it would lose the stored
     * setting.
     */
    public static final String SHARED_PREFERENCES_KEY_SECONDARY_VALUE_IN_PRIMARY_POSITION = "shared_preferences_key_millivolt_in_primary_position";
    public static final String SHARED_PREFERENCES_KEY_ACCESS_TOKEN = "shared_preferences_key_access_token";
    public static final String SHARED_PREFERENCES_KEY_ACCOUNT_NAME = "shared_preferences_key_account_name";

    /**
     * Created on the first getInstance call and never cleared by this class. It is null again only
     * if construction threw.
     */
    private static BTServiceHelper mInstance;

    /**
     * Null until onServiceConnected supplies the instance. Methods that dereference it without a
     * check will throw NullPointerException if they run earlier.
     */
    private BTCommsService mService;
    /**
     * True between the connect callback and the disconnect callback. shutdown and testFlushCaps
     * check this flag instead of the service reference.
     */
    private boolean mServiceConnected;
    /**
     * Holds the application context, because the singleton can outlive any activity or service
     * that asked for it.
     */
    private Context mContext;

    private SharedPreferences mPrefs;


    /**
     * Private so that getInstance is the only way to build the helper.
     */
    private BTServiceHelper(Context context) {
        mContext = context.getApplicationContext();
        // mServiceConnection is already set here, because Java runs instance field initialisers
        // before the constructor body even when the field appears later in the source.
        // BIND_AUTO_CREATE creates the service if it is not running. The call only starts the
        // bind, so mService is still null when the constructor returns.
        boolean result = mContext.bindService(new Intent(mContext.getApplicationContext(), BTCommsService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);

        if (result) {
            ZLog.INFO(TAG, "Bound to BTCommsService");
        } else {
            // ServiceConfigurationError is an Error, not an Exception, so ordinary catch
            // (Exception) blocks in callers will not catch it. Because getInstance assigns
            // mInstance only after the constructor returns, a failed bind leaves mInstance null,
            // and the next getInstance call tries to bind again.
            throw new ServiceConfigurationError("bind to BTCommsService failed");
        }
    }

    /**
     * Receives the asynchronous outcome of the bind started in the constructor. Both callbacks
     * report through the same broadcast action so that listeners need only one receiver.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The flag is set before the binder is unwrapped, so isServiceConnected already
            // reports true while mService is being fetched.
            mServiceConnected = true;

            // Called once the connection with the service has been established;
            // the local binder hands over the service instance directly.
            mService = ((BTCommsService.LocalBinder) service).getService();

            // From this point the unguarded forwarding methods can be used.
            ZLog.INFO(TAG, "Connected to BTCommsService instance");

            // Listeners should wait for this broadcast with EXTRA_CONNECTED true before calling
            // methods such as getCapDTOs.
            Intent broadcast = new Intent(ACTION_BT_SERVICE_HELPER_CONNECTED);
            broadcast.putExtra(BTServiceHelper.EXTRA_CONNECTED, true);
            // Sent with Context.sendBroadcast, so any receiver registered for this action can get
            // it.
            mContext.sendBroadcast(broadcast);
        }

        // Android calls this when the service's process is lost, not when unbindService is called.
        // The binding stays in place, so with BIND_AUTO_CREATE the system can later restart the
        // service and call onServiceConnected again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost.
            mServiceConnected = false;
            // Only the flag is reset here, and mService keeps its last value. Methods guarded by
            // the flag stop forwarding, while methods guarded by a null check still call through.
            ZLog.INFO(TAG, "Disconnected from BTCommsService");

            Intent broadcast = new Intent(ACTION_BT_SERVICE_HELPER_CONNECTED);
            // Same action as on connect, but with false, so one receiver can handle both changes.
            broadcast.putExtra(EXTRA_CONNECTED, false);
            mContext.sendBroadcast(broadcast);
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logged under the "BTCommsService" tag rather than TAG. Searching logs for this class's
        // tag will not show these lines.
        ZLog.INFO("BTCommsService", "BTServiceHelper.onReceive() action '" + intent.getAction() + "'");
    }

    /**
     * Lazy and unsynchronised: the first call binds to the service, and later calls return the
     * same object. For example, calling getInstance().getCapDTOs(false) right after the first
     * getInstance throws NullPointerException, because onServiceConnected has not yet run.
     */
    public static BTServiceHelper getInstance() {
        if (mInstance == null) {
            mInstance = new BTServiceHelper(TordaroApplication.getContext());
        }
        return mInstance;
    }

    /**
     * Passes includeHidden through to the service unchanged. This has no null check, so it
     * requires a connected service.
     */
    public ArrayList<CapDTO> getCapDTOs(boolean includeHidden) {
        return mService.getCapDTOs(includeHidden);
    }

    /**
     * Returns only the ids the service reports, filtered the same way by includeHidden. This also
     * requires a connected service.
     */
    public ArrayList<Long> getCapDTOIds(boolean includeHidden) {
        return mService.getCapDTOIds(includeHidden);
    }

    /**
     * Returns the cap with the given id from the service, or null if the
     * service has not been connected yet.
     */
    public Cap getCap(Long id, boolean notify) {
        // Checks the reference rather than mServiceConnected, so after a disconnect callback this
        // still forwards to the last instance. Before the first connection it logs an error and
        // returns null, which callers must handle.
        if (mService != null) {
            return mService.getCap(id, notify);
        } else {
            ZLog.ERROR(TAG, "getCap(): mService is currently null.");
        }

        return null;
    }

    /**
     * The id is passed to refreshCapObjects as given, including null. Like the other unguarded
     * calls, this requires a connected service.
     */
    public void refreshCaps(Long id) {
        mService.refreshCapObjects(id);
    }

    /**
     * Unbinds only while the flag is true. If the context still throws IllegalArgumentException,
     * which unbindService does for a connection it no longer holds, the exception is logged as a
     * warning instead of propagated.
     */
    public void shutdown() {
        try {
            if (mServiceConnected) {
                mContext.unbindService(mServiceConnection);
            }
        } catch (IllegalArgumentException exception) {
            ZLog.WARNING(TAG, "Couldn't disconnect from BTService", exception);
        }
    }

    /**
     * Before connection, or after a disconnect callback, the call is silently skipped.
     */
    public void testFlushCaps() {
        if (mServiceConnected) {
            mService.testFlushCaps();
        }
    }

    /**
     * No guard here. The answer comes from the service, so it cannot be asked before the connect
     * broadcast.
     */
    public boolean doesDeviceHaveBluetooth() {
        return mService.doesDeviceHaveBluetooth();
    }

    /**
     * Reflects the callbacks only. After shutdown it can remain true, because unbindService does
     * not trigger onServiceDisconnected.
     */
    public boolean isServiceConnected() {
        return mServiceConnected;
    }

    /**
     * Returns whatever the service reports. Like the other unguarded calls, it needs a connected
     * service.
     */
    public boolean enableBluetooth() {
        return mService.enableBluetooth();
    }

    public boolean disableBluetooth() {
        return mService.disableBluetooth();
    }

    /**
     * Guarded by a null check, so a scan result injected before the first connection is dropped
     * with no log and no error.
     */
    public void injectScanResult(String address, int rssi, byte[] scanData) {
        if (mService != null) {
            // Hands a scan result to the service as if it had come from a real scan
            mService.injectScanResult(address, rssi, scanData);
        }
    }
}
