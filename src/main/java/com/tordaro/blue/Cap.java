/*
 * Models one measuring cap and links its Bluetooth transport, its database record and the app's
 * broadcast-driven screens. The transport reports connection, operation-state, reading and log
 * events back through the callback interfaces implemented here, and most of them become Android
 * broadcasts carrying the DTO id. A periodic onSystemTick drives the time-based work: the
 * transport tick, keeping an idle cap powered, alarm ticks and falling back to a MAC-based name
 * after a 20 second wait. Log downloads go through the LogSessionDTO cached on the CapDTO, whose
 * metadata must arrive before rows are written to CSV. Alarms live in memory lists that mirror the
 * database and are checked against each reading off the main thread, while subclasses implement
 * the raw reading callbacks and can call the protected helpers.
 */
package com.tordaro.blue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tordaro.blue.AdvertisingPacketTransport.OperationState;
import com.tordaro.blue.AdvertisingPacketTransport.RangeState;
import com.tordaro.blue.AdvertisingPacketTransport.TransportCallback;
import com.tordaro.blue.Electrode.Health;
import com.tordaro.blue.LogSession.LogSessionCallback;
import com.tordaro.blue.database.AlarmDAO;
import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.database.BTCapDAO;
import com.tordaro.blue.database.BTCapDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DataAccessObject.OnAsyncComplete;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.JobDAO;
import com.tordaro.blue.database.LogSessionDAO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.database.ProductIDCodes;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import static com.tordaro.blue.util.ZLog.DEBUG;
import static com.tordaro.blue.util.ZLog.ERROR;
import static com.tordaro.blue.util.ZLog.INFO;
import static com.tordaro.blue.util.ZLog.WARNING;

/**
 * Abstraction of a Bluetooth Millivolt Cap.
 * Physical representation of a Cap ID on an Electrode
 * Handles incoming Data from the Transport, in both real-time and logging contexts
 *
 * <p/> This class is responsible for:
 * <li> Transport (how we connect to the cap)
 * <li> CapDTO (what is stored in the database)
 * <li> Electrode (the physical electrode or actual probe that may or may not be attached to the cap
 * <li> Logging (downloads and interprets log data)
 * <li> Calibration
 * <li> Alarms
 * <p/>
 */
public abstract class Cap implements TransportCallback, LogSessionCallback, Serializable {

    private static final String TAG = "Cap";
    private static final int HOUR_IN_MS = 1000 * 60 * 60;
    private static final int MINUTE_IN_MS = 1000 * 60;
    /**
     * How long ensureDisplayName waits, once it has asked the cap for its name, before giving up
     * and naming the cap after its MAC address.
     */
    private static final long GET_CAP_NAME_TIMEOUT_MS = 20000;
    public static final int MAXIMUM_SAMPLES_COUNT = 13106;

    public static final String EXTRA_CAP_ID = "EXTRA_CAP_ID";
    public static final String EXTRA_READING_VALUE = "EXTRA_LOG_CALIBRATED_VALUE";
    public static final String EXTRA_READING_TEMPERATURE = "EXTRA_LOG_TEMPERATURE_CELSIUS";

    protected final Context mContext;
    protected final AdvertisingPacketTransport mTransport;
    /**
     * Database record of this cap; it also holds the cached latest log session (logSessionLatest)
     * and the electrode DTO that getLogSession and setElectrode read.
     */
    private CapDTO mDTO;
    /**
     * Every alarm for this cap and its electrode's ion type; rebuilt by populateAlarms and changed
     * in place by addAlarm, removeAlarm, removeAlarms and saveAlarm.
     */
    private List<Alarm> mAlarms = new ArrayList<>();
    /**
     * Entries of mAlarms found triggered by the latest reading of each type; isValueAlarmTriggered
     * and isTemperatureAlarmTriggered read this list.
     */
    private List<Alarm> triggeredAlarms = new ArrayList<>();
    private Electrode electrode;
    private TemperatureReading lastTemperature;
    private boolean isLogging;
    private boolean isQCChecking;
    /**
     * Set only by setPowerStatus, when a disconnect ends a power-on or power-off; setLoggingStatus
     * uses it to choose between IDLE and POWERED_OFF.
     */
    private boolean isPowered = false;
    /**
     * True while any alarm DTO is marked active; checkActiveAlarms recomputes it after every
     * change to the alarm list.
     */
    private boolean isAlarmed;
    /**
     * Recomputed by onChange from the transport's operation and range states each time the
     * transport reports a change.
     */
    private boolean isOperationInProgress;
    private Integer lastBatteryLevel;
    private Double manualTemperatureCelsius;
    /**
     * Zero means the name has not yet been requested; otherwise it holds the wall-clock deadline
     * in milliseconds for the cap's name reply.
     */
    private long retrieveCapNameTimeout = 0;

    /**
     * Used for keeping Cap powered - if true, the app will attempt to power-up this Cap on the next system tick
     */
    private boolean isAboutToAutoPowerOff;

    private boolean isCalibrating;

    /**
     * The DTO is upgraded and stored first, then the transport is pointed back at this Cap for its
     * callbacks, and the last temperature starts as a reading with a null value. Only the
     * application context is kept, so the Cap does not hold an Activity or Service context alive.
     */
    protected Cap(Context context, AdvertisingPacketTransport transport, CapDTO dto) {
        this.setDTO(upgradeDTO(dto));
        mTransport = transport;
        mTransport.setCap(this);
        mTransport.setTransportListener(this);
        this.setLastTemperature(new TemperatureReading(null));
        mContext = context.getApplicationContext();
    }


    /**
     * Updates this Cap with the dto from the argument.
     *
     * @param dto the CapDTO which contains updated values for this
     * @return instance of this Cap
     */
    public Cap update(CapDTO dto) {
        // Jobs are loaded synchronously before the DTO is swapped, so the new DTO is already
        // complete when setElectrode and populateAlarms read it.
        dto.jobs = JobDAO.getInstance().getAllByCap(dto.id);
        this.setDTO(dto);
        // The electrode must be in place before alarms are rebuilt, because populateAlarms reads
        // its ion type and leaves the alarm list alone when there is no electrode.
        this.setElectrode();
        this.populateAlarms();
        return this;
    }

    /**
     * Builds the Electrode lazily on first access when the DTO names one; returns null when the
     * DTO has no electrode.
     */
    public Electrode getElectrode() {
        if (electrode == null && this.getDTO().electrode != null) {
            setElectrode();
        }
        return electrode;
    }

    private void setElectrode() {
        if (hasElectrode()) {
            // If the DTO still refers to the same electrode id, the existing Electrode object is
            // kept and only its DTO is refreshed, so any state it holds survives; a different id
            // builds a new one.
            if (this.electrode != null && this.electrode.getDTO().id.equals(this.getDTO().electrode.id)) {
                this.electrode.setDTO(this.getDTO().electrode);
            } else {
                this.electrode = Electrode.create(this.getDTO().electrode);
            }
        } else {
            this.electrode = null;
        }
    }

    public boolean hasElectrode() {
        return this.getDTO().electrode != null;
    }

    public void setDTO(CapDTO dto) {
        mDTO = dto;
    }

    public CapDTO getDTO() {
        return mDTO;
    }

    /**
     * Maps the last reported level to a health band: 70 and above is GOOD, 25 to 69 is OKAY, and
     * below 25 is POOR. Returns null until a battery level has been received.
     */
    public Health getBatteryHealth() {
        Health h = null;
        if (this.getLastBatteryLevel() != null) {
            if (this.getLastBatteryLevel() >= 70.0) {
                h = Health.GOOD;
            } else if (this.getLastBatteryLevel() >= 25.0) {
                h = Health.OKAY;
            } else {
                h = Health.POOR;
            }
        }
        return h;
    }

    public String getTypeAsString() {
        String typeString = null;
        if (mDTO != null) {
            // Returns null when there is no DTO; an unknown type code gives a readable message
            // naming the code instead of throwing.
            switch (mDTO.type) {
                case ProductIDCodes.PROD_CAP_BT_MILLIVOLT:
                    typeString = "Bluetooth™ Millivolt";
                    break;
                case ProductIDCodes.PROD_CAP_TEST_BT_MILLIVOLT:
                    typeString = "Bluetooth™ Millivolt Test";
                    break;
                default:
                    typeString = String.format("Type %d not found in ProductIDCodes", mDTO.type);
                    break;
            }
        }
        return typeString;
    }

    /**
     * Factory that picks the transport from the DTO type. Test caps get a simulated transport,
     * real caps get a Bluetooth transport built from their stored Bluetooth record, and any other
     * type is logged and yields null, so callers must handle a null result.
     */
    public static Cap create(Context context, CapDTO capDTO, String testMacAddress) {
        Cap cap = null;
        if (capDTO.type == ProductIDCodes.PROD_CAP_TEST_BT_MILLIVOLT) {
            AdvertisingPacketTransport transport;
            if (testMacAddress == null) {
                // Without an explicit address, the last octet comes from the DTO id, e.g. id 456
                // gives 456 % 256 = 200, which prints as "c8". The byte cast still prints two hex
                // digits, because the formatter shows a negative byte as its unsigned value.
                int address = (int) (capDTO.id % 0x100);
                testMacAddress = String.format("de:ad:be:ef:ee:%02x", (byte) address);
            }
            transport = new TestBTMillivoltTransport(context, testMacAddress);
            cap = new MillivoltCap(context, transport, capDTO);

        } else if (capDTO.type == ProductIDCodes.PROD_CAP_BT_MILLIVOLT
                || capDTO.type == ProductIDCodes.PROD_CAP_BT_MILLIVOLT_OLD) {
            // The old product code is accepted here too; the constructor then rewrites it to the
            // current code through upgradeDTO.
            BTCapDTO btCapDTO = BTCapDAO.getInstance().getForCap(capDTO);
            cap = new MillivoltCap(context, new BTMillivoltTransport(context, btCapDTO), capDTO);
        } else {
            ERROR(TAG, "Unhandled cap type retrieved from dto: " + capDTO.type);
        }
        return cap;
    }

    public Integer getLastBatteryLevel() {
        return lastBatteryLevel;
    }

    public void setLastBatteryLevel(Integer batteryLevel) {
        this.lastBatteryLevel = batteryLevel;
    }

    public TemperatureReading getLastTemperature() {
        return lastTemperature;
    }

    protected void setLastTemperature(TemperatureReading lastTemperature) {
        this.lastTemperature = lastTemperature;
    }

    public Double getManualTemperatureCelsius() {
        return manualTemperatureCelsius;
    }

    /**
     * Stores the value already converted to Celsius, or clears it when the manual value is
     * switched off, then tells listeners the cap changed.
     */
    public void setManualTemperature(boolean hasManualTemperature, Double temperature, boolean isFahrenheit) {
        if (hasManualTemperature) {
            this.manualTemperatureCelsius = TemperatureReading.getCelsius(temperature, isFahrenheit);
        } else {
            this.manualTemperatureCelsius = null;
        }
        sendCapUpdatedBroadcast();
    }


    /**
     * Forwards the received data to the Transport
     */
    public void processReceivedData(byte data[]) throws IndexOutOfBoundsException {
        // The transport parses the bytes and answers through the callbacks on this Cap; any
        // IndexOutOfBoundsException from the parse reaches the caller.
        mTransport.processReceivedData(this, data);
    }


    /**
     * Ensures that a Cap's name is set within an appropriate time.
     */
    private void ensureDisplayName() {
        // Runs on every system tick and moves through three states: no name and no request yet
        // sends a request and starts the 20 second deadline; a pending request waits; a passed
        // deadline falls back to the MAC-based name. Once any name is set, every later tick does
        // nothing.
        if (!ifNameIsAlreadySet()) { //if we haven't programmatically set the name
            if (isRequestingName()) { //and the command to get the name from cap has already been executed
                if (System.currentTimeMillis() > retrieveCapNameTimeout) {
                    // response to get cap name has timed out - use Mac address instead
                    setCapNameToMacAddress();
                } else {
                    INFO(TAG, "setNameToMacIfRequestExpired: awaiting cap name from BT connection");
                }
            } else {
                // ask for name from cap
                requestNameFromCap();
            }
        }
    }

    private void requestNameFromCap() {
        getNameAndSerialNumberFromCap();
        // The deadline is only set after the request is sent; from then on isRequestingName stays
        // true, because no shown code resets the field to zero.
        retrieveCapNameTimeout = System.currentTimeMillis() + GET_CAP_NAME_TIMEOUT_MS;
    }

    private boolean isRequestingName() {
        return retrieveCapNameTimeout != 0;
    }

    /**
     * @param capName       the name of the cap gotten the return of the getCapName() transition
     * @param capSerialCode the serial code of the cap
     */
    public void processNameAndSerialFromCap(String capName, String capSerialCode) {
        // A reply that comes after the timeout fallback, or after a user-chosen name, is ignored,
        // so a late reply never overwrites an existing name. The serial code is only logged.
        if (ifNameIsAlreadySet()) {
            INFO(TAG, "processNameAndSerialFromCap(): name '" + capName + "' and serial '" + capSerialCode + "' arrived, but name has already been set. It could be AFTER the getCapName request timeout expired, or after user has set own name");
        } else if (isNameFromCapValid(capName)) {
            updateName(capName);
        } else {
            ERROR(TAG, "processNameAndSerialFromCap(): name from Cap is not valid - '" + capName + "'");
        }
    }

    private boolean isNameFromCapValid(String capName) {
        // Rejects null, empty and whitespace-only names, e.g. "   " trims to "" and is refused.
        return (capName != null && !capName.trim().equals(""));
    }

    public void updateName(String capName) {
        // The in-memory DTO changes at once; the database write runs in the background and nothing
        // waits for it.
        this.getDTO().displayName = capName;
        DEBUG(TAG, "NAME: tried to get RemoteDevice name - capDTO.displayName is now '" + this.getDTO().displayName + "'. Saving asynchronously...");
        CapDAO.getInstance().saveAsync(this.getDTO());
    }

    private boolean ifNameIsAlreadySet() {
        // An empty string counts as no name, so ensureDisplayName still requests one.
        return (mDTO.displayName != null && !mDTO.displayName.equals(""));
    }

    public void startLogging(final Date start, final int periodSeconds, final Date end) {
        // The transport shows LOGGING_STARTING at once, before any save or command is sent.
        mTransport.setOperationState(OperationState.LOGGING_STARTING, true);
        if (!LogSession.instance().isEmpty(this.getLogSession())) {
            // the current session already holds data - start logging into a new session
            LogSessionDTO newSession = LogSession.instance().createLogSession(this.getDTO());
            this.getDTO().logSessionLatest = newSession;
            // Logging starts only after the new session row is saved, and the metadata-request
            // flag is set on the DTO handed back by that save, so the metadata reply is matched
            // against the new session.
            LogSessionDAO.getInstance().saveAsync(newSession, new OnAsyncComplete() {
                @Override
                public void onComplete(boolean success, DataTransferObject dto) {
                    mTransport.startLogging(start, periodSeconds, end);
                    LogSession.instance().setRequestingMetaDataStatus((LogSessionDTO)dto, true);
                }
            });

        } else {
            // An empty current session is reused as it is, with no database work before the
            // command.
            mTransport.startLogging(start, periodSeconds, end);
            LogSession.instance().setRequestingMetaDataStatus(this.getLogSession(), true);
        }
    }

    public void retrieveLogMetadataFromCap() {
        mTransport.retrieveLogMetaData();
    }

    public void setPowerModeOnCap(CapPowerMode powerMode, boolean shouldNotify) {
        // POWER_DOWN is always sent; POWER_UP only if not already powering on
        if (powerMode.equals(CapPowerMode.POWER_DOWN)) {
            mTransport.setOperationState(OperationState.POWERING_OFF, shouldNotify);
            mTransport.setPowerMode(powerMode);
        } else if (mTransport.getOperationState() != OperationState.POWERING_ON){
            mTransport.setOperationState(OperationState.POWERING_ON, shouldNotify);
            mTransport.setPowerMode(powerMode);
        }

    }

    public void stopLoggingOnCap() {
        mTransport.setOperationState(OperationState.LOGGING_STOPPING, true);
        // Without a log session there is nothing to stop, so the commands still queued on the
        // transport are cancelled instead of sending a stop.
        if (this.getLogSession() == null) {
            mTransport.cancelQueuedCommands();
        } else {
            mTransport.stopLogging();
        }
    }


    public void setSerialNumberAndCheckPOSTStatus(final String serialNumber) {
        INFO(TAG, "setSerialNumberAndCheckPOSTStatus(" + serialNumber + ")");
        // The operation state is set and listeners notified before the command goes out, so the UI
        // shows CHECKING_POST while the cap replies.
        mTransport.setOperationState(OperationState.CHECKING_POST, true);
        mTransport.setSerialAndCheckPOST(serialNumber);
    }


    public void getNameAndSerialNumberFromCap() {
        INFO(TAG, "getNameAndSerialNumberFromCap()");
        // Sets READING_SERIAL_NUMBER and notifies listeners before asking the transport for the
        // serial number.
        mTransport.setOperationState(OperationState.READING_SERIAL_NUMBER, true);
        mTransport.getSerial();
    }


    public boolean setCapNameToBluetoothName() {
        boolean result;
        // Returns false and leaves the name unchanged when the transport has no remote device name
        // yet.
        String remoteDeviceName = mTransport.getRemoteDeviceName();
        if (remoteDeviceName != null) {
            updateName(remoteDeviceName);
            result = true;
        } else {
            ERROR(TAG, "NAME: tried to get RemoteDevice name - still null");
            result = false;
        }
        return result;
    }

    public void setCapNameToMacAddress() {
        // Name is the localized string resource followed by a space and the device's Bluetooth
        // address.
        String capName = TordaroApplication.getContext().getString(R.string.true_science);
        capName += " " + mTransport.getRemoteDeviceAddress();
        updateName(capName);
    }


    /**
     * @return the transport as a TestTransport, or null if it is not a test transport
     */
    public TestTransport getTestTransport() {
        TestTransport toUse = null;
        // Casting only after the transport reports itself as a test transport keeps the cast from
        // failing; isInTesting relies on the null result for real caps.
        if (mTransport.isTestTransport()) {
            toUse = (TestTransport) mTransport;
        }
        return toUse;
    }

    public void onSystemTick() {
        // Order on each tick: the transport first, then the keep-alive check, which may send
        // POWER_UP, then each alarm's own tick, then the naming check.
        mTransport.onSysTickReceived();

        timeoutPowerCheck();
        for (Alarm a : getAlarms()) {
            a.onSystemTick();
        }
        this.ensureDisplayName();
    }

    public boolean isInRange() {
        return mTransport.isWithinCommsRange();
    }

    public boolean isLogging() {
        return isLogging;
    }

    public boolean isCalibrating() {
        return isCalibrating;
    }

    public boolean isQCChecking() {
        return isQCChecking;
    }

    public boolean isInTesting() {
        return getTestTransport() != null;
    }

    public boolean isAlarmed() {
        return isAlarmed;
    }

    public boolean isOperationInProgress() {
        return isOperationInProgress;
    }

    public boolean isPowered() {
        return isInRange();
    }

    public long getLastDataReceivedTimestamp() {
        return mTransport.getLastDataReceivedTimestamp();
    }

    public boolean hasManualTemperature() {
        return this.manualTemperatureCelsius != null;
    }

    // Sends a broadcast that this Cap has been updated
    private void sendCapUpdatedBroadcast() {
        // TODO: have Fragments register listeners rather than broadcasting intents around
        WARNING(TAG, "sendCapUpdatedBroadcast: we should not really do this - ideally fragments should register individual listeners");
        // The ".extra_cap_mac" extra carries the DTO id, as in every other broadcast here.
        Intent intent = new Intent("com.tordaro.blue.ACTION_CAP_UPDATED");
        intent.putExtra(".extra_cap_mac", this.getDTO().id);
        TordaroApplication.getContext().sendBroadcast(intent);
    }

    protected void sendReadingReceivedBroadcast() {
        Intent intent = new Intent("com.tordaro.blueACTION_READING_RECEIVED");
        intent.putExtra(".extra_cap_mac", this.getDTO().id);
        TordaroApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Subclasses turn the transport's reading callbacks into readings, log rows and alarm checks.
     */
    public abstract void onReadingReceived(String unitOfMeasurement, int rawValue, int temperatureThousandths);

    public abstract void onLogReadingReceived(int logSession, int logIndex, int voltageValue, int temperatureValue);

    public abstract void onReadingReceived(String serviceUuid, int millivoltAdc, int temperatureValue, int batteryLevel, boolean isPoweredOn, boolean isJustPoweredOn, boolean isAboutToTurnOff, int loggingCount, int powerMode);

    @Override
    public void onDeviceVisibilityChanged(boolean isVisible) {
        // Broadcasts a state change with notification on, whether the device became visible or
        // not.
        sendBroadcastOperationStateChange(true);
    }

    @Override
    public void onChange(boolean shouldNotify) {
        OperationState state = mTransport.getOperationState();
        RangeState rangeState = mTransport.getRangeState();
        // No operation counts as running when the cap is idle, in error, powered off, or out of
        // range whatever its operation state; every other state counts as in progress.
        if (state.equals(OperationState.IDLE) || state.equals(OperationState.ERROR) || state.equals(OperationState.POWERED_OFF) || rangeState.equals(RangeState.OUT_OF_RANGE)) {
            isOperationInProgress = false;
        } else {
            isOperationInProgress = true;
        }
        sendBroadcastOperationStateChange(shouldNotify);
    }

    @Override
    public void onConnecting() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_GATT_CONNECTING");
        intent.putExtra(".extra_cap_mac", getDTO().id);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onConnected() {
        Intent intent = new Intent("com.tordaro.blue.ACTION_GATT_CONNECTED");
        intent.putExtra(".extra_cap_mac", getDTO().id);
        mContext.sendBroadcast(intent);
        // A fresh connection clears any pending keep-alive, so timeoutPowerCheck stops sending
        // POWER_UP until the flag is set again.
        resetTimeoutPower();
    }

    @Override
    public void onDisconnected(int status) {
        Intent intent;
        if (status == 133) { // GATT_ERROR
            onError();
            intent = new Intent("com.tordaro.blue.ACTION_GATT_DISCONNECTED_WITH_ERROR");
        } else {
            intent = new Intent("com.tordaro.blue.ACTION_GATT_DISCONNECTED");
        }
        intent.putExtra(".extra_cap_mac", getDTO().id);
        mContext.sendBroadcast(intent);
        // A disconnect during POWERING_ON or POWERING_OFF is read as that power change having
        // finished, and the matching power status and operation state are applied.
        if (mTransport.getOperationState().equals(OperationState.POWERING_ON)) {
            setPowerStatus(true);
        } else if (mTransport.getOperationState().equals(OperationState.POWERING_OFF)) {
            setPowerStatus(false);
        }

        // The keep-alive flag is also cleared on disconnect, so a cap about to auto power off gets
        // at most one keep-alive cycle per flag setting.
        if (isAboutToAutoPowerOff) {
            resetTimeoutPower();
        }

    }

    @Override
    public void onError() {
        // Drives the ERROR state through the transport, which in turn calls onChange and clears
        // isOperationInProgress.
        mTransport.setOperationState(OperationState.ERROR, true);
    }


    /**
     * Set through subclasses from incoming readings; onSystemTick then acts on it through
     * timeoutPowerCheck.
     */
    protected void setAboutToAutoPowerOffStatus(boolean isAutoPowerOff) {
        isAboutToAutoPowerOff = isAutoPowerOff;
    }

    /**
     * When caps are not logging, power them up before they timeout
     */
    public void timeoutPowerCheck() {
        // Keeps the cap on only when all three hold: it is in range, it is not logging, and its
        // DTO is not hidden. Otherwise the flag stays set until a connect or disconnect clears it.
        if (isAboutToAutoPowerOff) {
            DEBUG(TAG, "Auto: timeoutPowerCheck(). Is the app about to try and keep the Cap on? " + (isInRange() && !isLogging() && !getDTO().hidden));
            if (this.isInRange() && !this.isLogging() && !getDTO().hidden) {
                DEBUG(TAG, "Auto: timeoutPowerCheck() calling setPowerModeOnCap() to onSoftRefresh power state");
                this.setPowerModeOnCap(CapPowerMode.POWER_UP, false);
            }
        }
    }

    private void resetTimeoutPower() {
        isAboutToAutoPowerOff = false;
    }


    public enum CapPowerMode {
        POWER_DOWN, POWER_UP
    }

    /**
     * Returns the session cached on the DTO; only the first call reaches the database. A completed
     * stored session has its request flags cleared in memory only, an incomplete one goes through
     * updateAsRequired, and with none stored a new session is created and saved in the background
     * without waiting. The result is cached on the DTO either way.
     */
    public LogSessionDTO getLogSession() {
        LogSessionDTO logSession;
        if (this.getDTO().logSessionLatest != null) {
            logSession = this.getDTO().logSessionLatest;
        } else {
            logSession = LogSessionDAO.getInstance().retrieveLast(this.getDTO());
            if (logSession != null) {
                if (logSession.completed) {
                    DEBUG(TAG, "getLogSession(): latest session complete");
                    logSession.requestingLogRows = false;
                    logSession.requestingMetaData = false;
                } else {
                    DEBUG(TAG, "getLogSession(): latest session incomplete - updating values");
                    logSession = LogSession.instance().updateAsRequired(logSession, this);
                }
            } else {
                DEBUG(TAG, "getLogSession(): no session found in DB - creating new log session");
                logSession = LogSession.instance().createLogSession(this.getDTO());
                LogSessionDAO.getInstance().saveAsync(logSession);
            }
            this.getDTO().logSessionLatest = logSession;
        }
        return logSession;
    }

    @Override
    public void onLogMetaDataReceived(LogMetadata metaData) {
        // Ignored unless the electrode, name, preferences and session are ready. An empty session
        // is filled from the metadata, saved and given its CSV header. When the cap reports a
        // different session identifier, the old session is completed if needed, a new one is
        // created, and the same metadata is replayed into it. The same session only updates the
        // logging status and clears the request flag.
        if (this.isReadyToReceiveLoggingData()) {
            final LogSessionDTO logSession = this.getLogSession();
            this.setLoggingStatus(metaData.enabled);
            LogSession.instance().setRequestingMetaDataStatus(logSession, false);

            if (LogSession.instance().isEmpty(logSession)) {
                LogSession.instance().defineDTOWithMetaData(logSession, metaData, this.getDTO());
                LogSessionDAO.getInstance().saveAsync(logSession);
                LogSession.instance().writeMetaDataToCSV(this.mContext, logSession, this.getElectrode().getUnitsForCurrentStatus(),
                        this.getElectrode().getLogCSVColumnHeadings(this.mContext));
            } else {
                if (LogSession.instance().hasReceivedDifferentSessionData(logSession, metaData.sessionIdentifier)) {
                    if (!logSession.completed) {
                        LogSessionDTO completedLogSession = LogSession.instance().setAsCompleted(logSession, new Date());
                        // The new session is created only after the completed one is saved, so the
                        // two saves cannot overtake each other.
                        LogSessionDAO.getInstance().saveAsync(completedLogSession, new OnAsyncComplete() {
                            @Override
                            public void onComplete(boolean success, DataTransferObject dto) {
                                createLogSessionWithMetaData(metaData);
                            }
                        });

                    } else {
                        createLogSessionWithMetaData(metaData);
                    }

                }
            }
        } else {
            ERROR(TAG, "onLogMetaDataReceived(): NOT ready to receive logging data - is getDTO().logSessionLatest null?");
        }
    }

    /**
     * After the new empty session is saved, the metadata is fed back into onLogMetaDataReceived;
     * that call takes the empty-session path and defines the new session from it.
     */
    private void createLogSessionWithMetaData(final LogMetadata metaData) {
        LogSessionDTO newSession = LogSession.instance().createLogSession(this.getDTO());
        this.getDTO().logSessionLatest = newSession;
        LogSessionDAO.getInstance().saveAsync(newSession, new OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject dto) {
                onLogMetaDataReceived(metaData);
            }
        });
    }


    private boolean isReadyToReceiveLoggingData() {
        // Checks run left to right and stop at the first false; hasElectrode comes first so
        // getElectrode is never called on a cap without an electrode.
        return this.hasElectrode() && this.getDTO().displayName != null && GlobalPreferences.getInstance().isReady() && this.getElectrode().isReadyToReceiveLoggingData(this.getLogSession());
    }

    protected void processLogRow(final boolean isValid, final int sessionNumber, final int logIndex, final ElectrodeReadings reading, final TemperatureReading temperatureReading) {
        // The session is fetched even when not ready, because the not-ready path below still
        // completes it.
        final LogSessionDTO logSession = this.getLogSession();
        if (this.isReadyToReceiveLoggingData()) { // electrode is fully initialized
            // Rows are written only into a session already defined by matching metadata; otherwise
            // the metadata is requested once and the row itself is dropped.
            if (LogSession.instance().isEmpty(logSession) || LogSession.instance().hasReceivedDifferentSessionData(logSession, sessionNumber)) {
                // The requestingMetaData flag stops every following row from sending another
                // metadata request while the first is still pending.
                if (!logSession.requestingMetaData) {
                    LogSession.instance().setRequestingMetaDataStatus(logSession, true);
                    retrieveLogMetadataFromCap();
                } else {
                    INFO(TAG, "processLogRow(): already requested Log metadata.");
                }
            } else {

                // The electrode adds its own extra columns to each CSV row, matching the headings
                // written with the metadata.
                String[] extraReadings = this.getElectrode().getLogCSVExtraRowData(this.mContext, reading);
                LogSession.instance().writeRowToCSV(logSession, sessionNumber, isValid, logIndex, reading, temperatureReading, extraReadings, this);
            }
        } else {
            // not ready: complete the running session and start a new one, then ask for metadata again
            if (!LogSession.instance().hasReceivedDifferentSessionData(logSession, sessionNumber) && LogSession.instance().isRunning(logSession)) {
                LogSession.instance().setAsCompleted(logSession, new Date());

                Cap me = this;
                LogSessionDAO.getInstance().saveAsync(logSession, new OnAsyncComplete() {
                    @Override
                    public void onComplete(boolean success, DataTransferObject dto) {
                        LogSessionDTO newSession = LogSession.instance().createLogSession(me.getDTO());
                        me.getDTO().logSessionLatest = newSession;
                        LogSessionDAO.getInstance().saveAsync(newSession, new OnAsyncComplete() {
                            @Override
                            public void onComplete(boolean success, DataTransferObject dto) {
                                LogSession.instance().setRequestingMetaDataStatus((LogSessionDTO)dto, true);
                                retrieveLogMetadataFromCap();
                            }
                        });
                    }
                });
            }
        }

    }

    @Override
    public void onRequestLogRows(int expectedRowIndex) {
        // Asks the transport for log rows from the given index onward; the rows come back through
        // the log-reading callbacks.
        mTransport.retrieveLogs(expectedRowIndex);
    }

    protected void checkForLogSession(int totalSamples) {
        LogSessionDTO logSession = this.getLogSession();
        // The last recorded sample is one less than the count, e.g. 100 samples stop at index 99,
        // and that index sets the computed stop date.
        int stoppedIndex = totalSamples - 1;
        if (LogSession.instance().isRunning(logSession)) {
            logSession = LogSession.instance().setAsCompleted(logSession, LogSession.instance().calculateStopDate(logSession, stoppedIndex));
            LogSessionDAO.getInstance().saveAsync(logSession, new OnAsyncComplete() {
                @Override
                public void onComplete(boolean success, DataTransferObject dto) {
                    // The logging-ended broadcast is sent only after the completed session is
                    // saved, so a receiver that reads the database sees the final state.
                    Intent logStoppedBroadcast = new Intent("com.tordaro.blue.ACTION_LOGGING_ENDED");
                    logStoppedBroadcast.putExtra(".extra_cap_mac", getDTO().id);
                    mContext.sendBroadcast(logStoppedBroadcast);
                }
            });
        }
    }

    private void sendBroadcastOperationStateChange(boolean shouldNotify) {
        // Carries the whole DTO as an extra, plus whether the change should raise a notification.
        Intent intent = new Intent(".ACTION_CAP_OPERATION_STATE_CHANGED");
        intent.putExtra(".extra_cap_mac", getDTO().id);
        intent.putExtra("com.tordaro.blue.extra_object", getDTO());
        intent.putExtra(".extra_notify", shouldNotify);
        mContext.sendBroadcast(intent);
    }

    public String getOperationStateText() {
        OperationState state = mTransport.getOperationState();
        String stateString = "";
        // Only one of these checks can match, because the state is a single value; any other
        // state, including IDLE, gives an empty string.
        if (state == OperationState.POWERING_ON) {
            stateString = mContext.getResources().getString(R.string.label_transport_state_powering_on);
        }
        if (state == OperationState.LOGGING_STARTING) {
            stateString = mContext.getResources().getString(R.string.label_transport_state_start_logging);
        }
        if (state == OperationState.LOGGING_STOPPING) {
            stateString = mContext.getResources().getString(R.string.label_transport_state_stopping_logging);
        }
        if (state == OperationState.CHECKING_POST) {
            stateString = mContext.getResources().getString(R.string.label_transport_state_checking_post);
        }
        if (state == OperationState.READING_SERIAL_NUMBER) {
            stateString = mContext.getResources().getString(R.string.label_transport_state_reading_serial_number);
        }
        return stateString;
    }

    public int getOperationStateColour() {
        OperationState state = mTransport.getOperationState();
        // Falls back to the app's teal colour for states without a colour of their own; both
        // logging transitions share one colour.
        int color = R.color.teal_tordaro;
        if (state == OperationState.POWERING_ON) {
            color = R.color.notification_toggle_power;
        }
        if (state == OperationState.LOGGING_STARTING) {
            color = R.color.notification_toggle_logging;
        }
        if (state == OperationState.LOGGING_STOPPING) {
            color = R.color.notification_toggle_logging;
        }
        if (state == OperationState.CHECKING_POST) {
            color = R.color.notification_checking_post;
        }
        if (state == OperationState.READING_SERIAL_NUMBER) {
            color = R.color.notification_reading_serial_number;
        }
        return color;
    }

    public String getRangeStateText() {
        mTransport.getRangeState();
        return "";
    }

    public int getRangeStateColour() {
        mTransport.getRangeState();
        return R.color.teal_tordaro;
    }

    public void populateAlarms() {
        if (hasElectrode()) {
            // Alarms are rebuilt from the database only when an electrode exists. Without one, the
            // current list is kept unchanged. The triggered entries are the old objects, so they
            // go too; the next reading fills them again.
            mAlarms.clear();
            triggeredAlarms.clear();
            // Only alarms matching both this cap and the current electrode's ion type are loaded,
            // so changing to an electrode of another ion type changes the alarm set.
            for (AlarmDTO alarmDTO : AlarmDAO.getInstance().getAllForCapAndIonType(this.getDTO(), this.getDTO().electrode.specification.ionType)) {
                createAlarmObject(alarmDTO);
            }
            checkActiveAlarms();
            TordaroApplication.getContext().sendBroadcast(new Intent("com.tordaro.blue.ACTION_ALARMS_POPULATED"));
        } else {
            ERROR(TAG, "populateAlarms(): cap currently has no electrode - not populating alarms");
        }
    }

    private boolean createAlarmObject(AlarmDTO alarmDTO) {
        Alarm alarm = new Alarm(mContext, this.getDTO(), alarmDTO);
        return mAlarms.add(alarm);
    }

    public void addAlarm(final AlarmDTO alarmDTO, final OnAsyncComplete listener) {
        // The alarm is tied to this cap before saving, so the stored row and the broadcast carry
        // this cap's id.
        alarmDTO.cap = this.getDTO();
        alarmDTO.capId = this.getDTO().id;
        AlarmDAO.getInstance().saveAsync(alarmDTO, new OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject dto) {
                AlarmDTO completedAlarmDTO = (AlarmDTO) dto;
                createAlarmObject(completedAlarmDTO);
                checkActiveAlarms();
                Intent intent = new Intent("com.tordaro.blue.ACTION_ALARM_ADDED");
                intent.putExtra(".extra_cap_mac", completedAlarmDTO.capId);
                mContext.sendBroadcast(intent);

                // The caller's listener runs last, after the in-memory list and isAlarmed are
                // updated; it is called every time, so it must not be null.
                listener.onComplete(success, dto);
            }
        });
    }

    public void removeAlarm(Alarm alarm) {
        // Dismissed first, then dropped from both lists before its row is deleted, so later
        // readings no longer see it.
        alarm.dismiss();
        mAlarms.remove(alarm);
        triggeredAlarms.remove(alarm);
        AlarmDAO.getInstance().delete(alarm.getDTO());
        checkActiveAlarms();
    }

    public void removeAlarms() {
        // Removing through the iterator allows deleting while looping over mAlarms without a
        // ConcurrentModificationException.
        Iterator<Alarm> iterator = mAlarms.iterator();
        while (iterator.hasNext()) {
            Alarm alarm = iterator.next();
            alarm.dismiss();
            iterator.remove();
            triggeredAlarms.remove(alarm);
            AlarmDAO.getInstance().delete(alarm.getDTO());
        }
        checkActiveAlarms();
    }

    public boolean saveAlarm(final AlarmDTO alarmDTO, final boolean sendBroadcast) {
        //Has mAlarms been populated properly?
        DEBUG(TAG, "populateAlarms" + " saveAlarm()." + " alarm size = " + mAlarms.size());
        if(mAlarms.size()<1){
            DEBUG(TAG, "populateAlarms" + " saveAlarm()" + " ALARMDTO ID is NULL");
        }

        boolean updated = false;
        // Matches the in-memory alarm by database id; alarms not yet saved have a null id and are
        // skipped. The first match gets the new DTO at once and is saved in the background. With
        // no match, e.g. a DTO whose id is null, nothing is saved and false is returned.
        for (int i = 0; i < mAlarms.size(); i++) {
            DEBUG(TAG, "populateAlarms" + " saveAlarm()" + " " +i+"'th alarm" + " id = " + mAlarms.get(i).getDTO().id +". This alarm id = "+ alarmDTO.id);
            Long id = mAlarms.get(i).getDTO().id;
            if (id == null) {
                DEBUG(TAG, "populateAlarms" + " saveAlarm()" + " ALARMDTO ID is NULL");
                continue;
            }
            if (id.equals(alarmDTO.id)) {
                mAlarms.get(i).setDTO(alarmDTO);
                AlarmDAO.getInstance().saveAsync(alarmDTO, new OnAsyncComplete() {
                    @Override
                    public void onComplete(boolean success, DataTransferObject dto) {
                        checkActiveAlarms();
                        if (sendBroadcast) {
                            Intent intent = new Intent("com.tordaro.blue.ACTION_ALARM_MODIFIED");
                            intent.putExtra(".extra_cap_mac", getDTO().id);
                            intent.putExtra("com.tordaro.blue.extra_object", dto);
                            mContext.sendBroadcast(intent);
                        } else {
                            INFO(TAG, "saveAlarm(): NOT sending ACTION_ALARM_MODIFIED");
                        }
                    }
                });
                updated = true;
                break;
            }
        }
        DEBUG(TAG, "populateAlarms" + " saveAlarm()" + " result = "+updated);
        return updated;
    }

    public void setAlarms(List<AlarmDTO> alarmDTOs) {
        for (AlarmDTO a : alarmDTOs) {
            // Each DTO goes through addAlarm, which saves it and builds its Alarm; the listener is
            // empty because addAlarm always calls one.
            this.addAlarm(a,new OnAsyncComplete() {
                @Override
                public void onComplete(boolean success, DataTransferObject dto) {
                    //nothing
                }
            });
        }
    }

    public List<Alarm> getAlarms() {
        return mAlarms;
    }

    public Alarm getAlarm(Long alarmID) {
        Alarm returnedAlarm = null;
        // The loop does not stop early, so if two alarms shared an id the later one would be
        // returned; null when none matches.
        for (Alarm a : mAlarms) {
            Long id = a.getDTO().id;
            if (id == null) {
                continue;
            }
            if (id.equals(alarmID)) {
                returnedAlarm = a;
            }
        }
        return returnedAlarm;
    }

    public List<Alarm> getTriggeredAlarms() {
        return this.triggeredAlarms;
    }

    public void checkActiveAlarms() {
        // Stops at the first active alarm; an empty list leaves isAlarmed false.
        for (Alarm a : mAlarms) {
            if (a.getDTO().active) {
                isAlarmed = true;
                return;
            }
        }
        isAlarmed = false;
    }

    protected void checkAlarmTrigger(final Reading reading) {
        // Triggers are checked on the thread pool, and the results are applied in onPostExecute on
        // the main thread, where the triggered list is updated and each alarm plays.
        AsyncTask<Void, Void, List<Alarm>> asyncTask = new AsyncTask<Void, Void, List<Alarm>>() {
            @Override
            protected List<Alarm> doInBackground(Void... voids) {
                return getCurrentlyTriggeredAlarmsForType(reading);
            }

            @Override
            protected void onPostExecute(List<Alarm> alarms) {
                addUnaccountedTriggeredAlarmsToCap(alarms, reading);
                showAlarms(alarms, reading);
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * For example, a value reading with triggered [T1, V1] and only V2 now triggered leaves the
     * list as [T1, V2], so temperature entries survive value readings.
     */
    private void addUnaccountedTriggeredAlarmsToCap(List<Alarm> alarms, Reading reading) {
        // This reading type's entries are replaced by the alarms it triggers now.
        this.triggeredAlarms.removeAll(getAlarmsForType(reading));
        this.triggeredAlarms.addAll(alarms);
    }

    private void showAlarms(List<Alarm> alarms, Reading reading) {
        for (Alarm alarm : alarms) {
            // Each alarm is marked triggered with the reading that caused it before it plays.
            alarm.setAsTriggered(reading);
            alarm.playAlarm();
        }
    }

    private List<Alarm> getCurrentlyTriggeredAlarmsForType(Reading reading) {
        List<Alarm> alarmsForType = this.getAlarmsForType(reading);
        List<Alarm> triggeredAlarms = new ArrayList<>();
        for (Alarm a : alarmsForType) {
            // Alarms that were triggered but no longer meet their condition are cleared here, on
            // the background thread.
            if (a.isTriggered(reading)) {
                triggeredAlarms.add(a);
            } else if (a.getDTO().triggered) {
                a.setAsCleared();
            }
        }
        return triggeredAlarms;
    }

    private List<Alarm> getAlarmsForType(Reading reading) {
        List<Alarm> alarmsForType = new ArrayList<>();
        for (Alarm a : mAlarms) {
            // Temperature readings select the "TEMPERATURE" alarms; every other reading type
            // selects the "VALUE" alarms; alarms of any other type are never checked.
            if (reading instanceof TemperatureReading) {
                if (a.getDTO().type.equals("TEMPERATURE")) {
                    alarmsForType.add(a);
                }
            } else {
                if (a.getDTO().type.equals("VALUE")) {
                    alarmsForType.add(a);
                }
            }
        }
        return alarmsForType;
    }

    private boolean isAlarmTriggered(String alarmType) {
        // Looks only at the triggered list, so the result reflects the last reading of each type,
        // not the alarm settings.
        if (this.triggeredAlarms != null && this.triggeredAlarms.size() > 0) {
            for (Alarm alarm : this.triggeredAlarms) {
                if (alarm.getDTO().type.equals(alarmType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isValueAlarmTriggered() {
        return this.isAlarmTriggered("VALUE");
    }

    public boolean isTemperatureAlarmTriggered() {
        return this.isAlarmTriggered("TEMPERATURE");
    }


    private CapDTO upgradeDTO(CapDTO dto) {
        // Maps the old product code to the current one in memory only; the DTO is not written back
        // here.
        if (dto.type == ProductIDCodes.PROD_CAP_BT_MILLIVOLT_OLD) {
            dto.type = ProductIDCodes.PROD_CAP_BT_MILLIVOLT;
            INFO(TAG, "upgradeDTO(): capDTO.type was updated to new ProductID code, but we are not saving. We will wait until it is saved somewhere else.");
        }
        return dto;
    }

    public void setLoggingStatus(boolean loggingStatus) {
        // Only a real change resets the transport state, choosing POWERED_OFF or IDLE from the
        // last known power status.
        if (this.isLogging != loggingStatus) {
            this.isLogging = loggingStatus;
            if (!isPowered) {
                mTransport.setOperationState(OperationState.POWERED_OFF, true);
            } else {
                mTransport.setOperationState(OperationState.IDLE, true);
            }
        }
    }


    public void setCalibratingStatus(boolean status) {
        this.isCalibrating = status;
    }

    public void setQCCheckingStatus(boolean status) {
        this.isQCChecking = status;
    }

    private void setPowerStatus(boolean powerStatus) {
        // Called from onDisconnected after a power change; the matching resting state is set and
        // listeners are notified.
        this.isPowered = powerStatus;
        if (!isPowered) {
            mTransport.setOperationState(OperationState.POWERED_OFF, true);
        } else {
            mTransport.setOperationState(OperationState.IDLE, true);
        }
    }


    /**
     * Log state as reported by the cap. onLogMetaDataReceived compares sessionIdentifier with the
     * current session to detect a new session on the cap, and passes enabled into
     * setLoggingStatus.
     */
    public static class LogMetadata implements Serializable {

        public int sessionIdentifier;
        public Date epoch;

        public Date startLoggingAt;
        public Date stopLoggingAt;
        public long totalTimePeriod;
        public int logPeriod;

        public boolean enabled;
        public int nextSampleIndex;
        public int batteryLevel;

        @Override
        public String toString() {
            // Builds a single-line text form for logging; batteryLevel is labelled
            // "lastBatteryLevel" in the output.
            return new StringBuilder(1024)
                    .append("Cap.LogMetadata: ")
                    .append("Sess=").append(sessionIdentifier)
                    .append(", epoch=").append(epoch)
                    .append(", startLoggingAt=").append(startLoggingAt)
                    .append(", stopLoggingAt=").append(stopLoggingAt)
                    .append(", totalTimePeriod=").append(totalTimePeriod)
                    .append(", logPeriod=").append(logPeriod)
                    .append(", enabled=").append(enabled)
                    .append(", nextSampleIndex=").append(nextSampleIndex)
                    .append(", lastBatteryLevel=").append(batteryLevel)
                    .toString();
        }

    }

}
