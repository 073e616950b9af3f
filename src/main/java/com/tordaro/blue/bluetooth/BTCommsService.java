/*
 * Keeps an in-memory cache of Cap objects, indexed both by database id and by MAC address, and
 * feeds it from a Bluetooth back end chosen in onCreate. Advertising packets reach
 * handleScanCallback through mScanCallback. A packet from a known MAC goes to its cached Cap; an
 * unknown MAC is saved as a new BTCapDTO and then loaded into the cache. A Handler posts a system
 * tick every TICK_PERIOD_MS as a broadcast that this service also receives, and each tick advances
 * the caps and checks permissions, scanning and location services. Database save and delete
 * broadcasts call refreshCapObjects, which rebuilds the affected entries on an UpdateCapsTask
 * thread and merges them into mCapCache on the main thread. The mPopulatingCapsCache flag and
 * mCapsBeingAddedList stop a MAC from being saved twice while a save or refresh is pending.
 */
package com.tordaro.blue.bluetooth;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.tordaro.blue.BTTransport;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.database.BTCapDAO;
import com.tordaro.blue.database.BTCapDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.JobDTO;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.database.ProductIDCodes;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.util.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The service that manages caps.
 * <p>
 * The Broadcast receiver handles broadcasts sent by other components in the app.
 */
public class BTCommsService extends Service {

    /**
     * Log tag passed to every ZLog call in this class, including those in the static
     * UpdateCapsTask.
     */
    public static final String TAG = "BTCommsService";

    /**
     * Scan period for the BT low energy scanner.
     */
    private static final int SCAN_PERIOD = 10;

    /**
     * Returned from onBind so that bound clients in the same process can call getService() and use
     * this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Set to true synchronously by refreshCapObjects and cleared in its onSuccess. While it is
     * true, handleScanCallback creates no new caps, because a saved cap may not be in mCapCache
     * yet.
     */
    private boolean mPopulatingCapsCache;
    /**
     * Holds MACs whose BTCapDTO save is in flight: added in createNewBTCap and removed in the save
     * callback. It is created in onCreate.
     */
    private List<String> mCapsBeingAddedList;

    /**
     * Only refreshCapObjects (through updateCapsCache) and testFlushCaps change this cache; all
     * lookups by id or MAC read it.
     */
    private CapCache mCapCache = new CapCache();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it kills it for memory, so
        // scanning and ticking resume.
        return Service.START_STICKY;
    }

    public class LocalBinder extends Binder {
        public BTCommsService getService() {
            return BTCommsService.this;
        }
    }

    /**
     * Handles intents from other parts of the application
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The cap database id travels under the key ".extra_cap_mac" (the same key
            // sendCapUpdatedBroadcast writes). The default is -1, and only the ACTION_GET_CAP_NAME
            // branch uses it.
            final Long capId = intent.getLongExtra(".extra_cap_mac", -1);

            if (action.equals("com.tordaro.blueACTION_DATABASE_SAVED")) {
                handleDatabaseSaveBroadcast(intent);

            } else if (action.equals("com.tordaro.blueACTION_DATABASE_SAVE_UNSUCCESSFUL")) {
                ZLog.ERROR(TAG, "SAVE WAS UNSUCCESSFUL");

            } else if (action.equals("com.tordaro.blueACTION_DATABASE_DELETED")) {
                ZLog.INFO(TAG, "Cap: ACTION_DATABASE_DELETED received");
                // Refresh the cap if the deleted calibration had been "completed"
                DataTransferObject dto = (DataTransferObject) intent.getSerializableExtra("com.tordaro.blue.extra_object");
                // Only deleting a completed calibration refreshes its cap; every other deleted
                // object is ignored here.
                if (dto instanceof CalibrationDTO) {
                    CalibrationDTO calibrationDTO = (CalibrationDTO) dto;
                    if (calibrationDTO.completed) {
                        refreshCapObjects(calibrationDTO.capId);
                    }
                }

            } else if (action.equals("com.tordaro.blue.ACTION_GET_CAP_NAME")) {
                ZLog.INFO(TAG, "name: ACTION_GET_CAP_NAME");
                handleCapNameAndSerialRetrieval(capId, intent);

            } else if (action.equals("com.tordaro.blue.ACTION_SYSTEM_TICK")) {
                // The tick reaches the service through its own broadcast, sent by the Handler
                // runnable built in onCreate, so other receivers of ACTION_SYSTEM_TICK see the
                // same tick.
                handleSystemTickBroadcast();
            }
        }
    };

    /**
     * Created in onCreate on the thread running it, which is the main thread, so ticks and their
     * broadcasts start there; onDestroy clears all of its pending posts.
     */
    private Handler handler;

    /**
     * Assigned once in onCreate; every Bluetooth on/off/scan query and command goes through it.
     */
    private BTCommsServiceInterface mImpl;

    /**
     * Builds and saves a visible cap with the test product type and MAC "de:ad:be:ef:ee:" +
     * suffix. For example, suffix "01" gives MAC "de:ad:be:ef:ee:01" and display name "Test Cap
     * de:ad:be:ef:ee:01". The callback is passed to saveAsync only when non-null.
     */
    private static void createTestCap(String suffix, DataAccessObject.OnAsyncComplete onAsyncComplete) {
        // test btleCap for debugging
        CapDTO testCapDb = new CapDTO();
        testCapDb.notes = "Test";
        testCapDb.birth = new Date();
        testCapDb.type = ProductIDCodes.PROD_CAP_TEST_BT_MILLIVOLT;
        testCapDb.hidden = false;
        BTCapDTO testBTCapDb = new BTCapDTO();
        testBTCapDb.cap = testCapDb;
        testBTCapDb.macAddress = "de:ad:be:ef:ee:" + suffix;
        testCapDb.displayName = "Test Cap " + testBTCapDb.macAddress;
        ZLog.INFO(TAG, "createTestCap(): displayname for cap is '" + testCapDb.displayName + "'");
        if (onAsyncComplete != null) {
            BTCapDAO.getInstance().saveAsync(testBTCapDb, onAsyncComplete);
        } else {
            BTCapDAO.getInstance().saveAsync(testBTCapDb);
        }
    }

    /**
     * Both location permissions must be granted. If either is missing, a permission-required
     * broadcast is sent and false is returned. The broadcast is therefore repeated on every tick
     * until both are granted.
     */
    private boolean hasBluetoothPermission() {
        int coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (coarse != PackageManager.PERMISSION_GRANTED || fine != PackageManager.PERMISSION_GRANTED) {
            ZLog.DEBUG(TAG, "PERMISSION: WE NEED PERMISSION FOR COARSE AND FINE LOCATIONS");
            sendBluetoothPermissionRequiredBroadcast();
            return false;
        }
        return true;
    }

    public BTCommsServiceInterface getImplementation() {
        return mImpl;
    }

    /**
     * Back ends report each advertising packet through this interface; only mScanCallback
     * implements it here.
     */
    public interface ScanCallback {

        void onAdvertisingPacketReceived(String macAddress, int rssi, byte[] scanRecord);
    }

    /**
     * Empties both maps at once. Known MACs then miss in getCapByMAC, and their next packets go
     * down the new-cap path.
     */
    public void testFlushCaps() {
        mCapCache = new CapCache();
    }

    /**
     * Packets not recognised by BTTransport.isPacketFromTordaroDevice are dropped before any cache
     * lookup.
     */
    private void handleScanCallback(String macAddress, byte[] scanRecord) {
        if (BTTransport.isPacketFromTordaroDevice(scanRecord)) {
            Cap cap = getCapByMAC(macAddress);
            boolean capIsNew = (cap == null);
            if (capIsNew) {
                try {
                    // A new MAC is saved only when it is not already pending and no refresh is
                    // running. Otherwise the packet is dropped, and a later advertisement from the
                    // same device tries again.
                    if (!mCapsBeingAddedList.contains(macAddress) && !mPopulatingCapsCache) {
                        createNewBTCap(macAddress, scanRecord);
                    } else {
                        ZLog.WARNING(TAG, "handleScanCallback: this cap is already being added to the database. Or the caps cache is being re-populated.");
                    }
                } catch (ConcurrentModificationException e) {
                    // ignored - the cap will be seen again with a later advertising packet
                }
            } else {
                // A cap already in the cache receives the raw scan record itself.
                processReceivedData(cap, macAddress, scanRecord);
            }
        }
    }

    /**
     * The MAC is marked pending before the asynchronous save, so the frequent repeat
     * advertisements arriving meanwhile take the warning branch in handleScanCallback.
     */
    private void createNewBTCap(final String macAddress, byte[] scanRecord) {
        mCapsBeingAddedList.add(macAddress);
        final BTCapDTO btCap = new BTCapDTO();
        btCap.macAddress = macAddress;

        int productId = BTTransport.getProductIDCode(scanRecord);
        // Only a recognised product id leads to a CapDTO and a database save.
        if (ProductIDCodes.PROD_UNKNOWN != productId) {
            btCap.cap = createCapDTO(productId);

            // Inside the callback, refreshCapObjects sets mPopulatingCapsCache before the MAC
            // leaves the pending list. This leaves no moment where a packet could pass both gates
            // before the new cap is in mCapCache.
            BTCapDAO.getInstance().saveAsync(btCap, new DataAccessObject.OnAsyncComplete() {
                @Override
                public void onComplete(boolean success, DataTransferObject result) {
                    ZLog.VERBOSE(TAG, "onAdvertisingPacketReceived onComplete(" + success + ", " + result + ") sending broadcast");
                    // refresh the saved cap so the rest of the app is told that a new cap has been added
                    refreshCapObjects(((BTCapDTO) result).cap.id);
                    mCapsBeingAddedList.remove(macAddress);
                }
            });
        }
    }

    /**
     * Produces a visible CapDTO of the given type, with empty notes and a birth time of now; id
     * and display name are left unset.
     */
    private CapDTO createCapDTO(int type) {
        Calendar birth = Calendar.getInstance();

        // btleCap data
        CapDTO capDb = new CapDTO();
        capDb.notes = "";
        capDb.type = type;
        capDb.hidden = false;
        capDb.birth = birth.getTime();
        return capDb;
    }

    /**
     * The Cap parses the record. An IndexOutOfBoundsException means the record was shorter than
     * the parser expected, so the packet is logged as hex and skipped instead of stopping the scan
     * callback.
     */
    private void processReceivedData(Cap cap, String macAddress, byte[] scanRecord) {
        try {
            cap.processReceivedData(scanRecord);
        } catch (IndexOutOfBoundsException e) {
            // the advertising packet has an invalid size - log it here.

            StringBuilder sb = new StringBuilder(scanRecord.length * 5 /* Rough estimate */);
            for (int ii = 0, len = scanRecord.length; ii < len; ii++) {
                // Each byte becomes a space and two upper-case hex digits; a negative byte is
                // formatted as its unsigned value. For example, bytes {0x02, (byte) 0xF0} give "
                // 02 F0".
                sb.append(String.format(" %02X", scanRecord[ii]));
            }

            ZLog.WARNING(TAG, "Invalid advertising packet received from " + macAddress + ": " + sb.toString());
        }
    }

    public BTCommsService mService;

    /**
     * Interval, in milliseconds, between posts of the system-tick runnable; the first tick comes
     * one period after onCreate.
     */
    public static final int TICK_PERIOD_MS = 5000;

    @Override
    public void onCreate() {
        // The list exists before mImpl receives mScanCallback below, so the first packet can check
        // and add to it.
        mCapsBeingAddedList = new ArrayList<>();
        mService = this;

        /**
         * Chooses the real or the emulated Bluetooth implementation for the
         * BTCommsService.
         */
        if ("prod".equals("prod")) /* If we are "production" we should use the bluetooth radio */ {
            ZLog.INFO(TAG, "onCreate(): This is a production version of the app");
            // With no default adapter, the emulator back end is used, and doesDeviceHaveBluetooth
            // then returns false.
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                ZLog.VERBOSE(TAG, "onCreate(): Genuine Bluetooth back end available");
                // API 21 and above get the Lollipop implementation; older releases get
                // BTCommsServiceImpl. Both receive the same mScanCallback.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ZLog.INFO(TAG, "onCreate(): We are on Lollipop or above. Using the Lollipop Bluetooth implementation");
                    mImpl = new BTCommsServiceImplLollipop(this, mScanCallback);
                } else {
                    ZLog.INFO(TAG, "onCreate(): We are on an older Android version. Using older Bluetooth implementation");
                    mImpl = new BTCommsServiceImpl(this, mScanCallback);
                }
            } else {
                ZLog.ERROR(TAG, "onCreate(): This device does not have a Bluetooth Adapter. Emulating Bluetooth implementation...");
                mImpl = new BTCommsServiceEmulatorImpl(this, mScanCallback);
            }
        } else /* If we are "demo" or "mock" we should emulate the bluetooth radio */ {
            ZLog.INFO(TAG, "onCreate(): This is either the mock or demo version of the app - emulating Bluetooth implementation...");
            mImpl = new BTCommsServiceEmulatorImpl(this, mScanCallback);
        }

        /**
         * This block creates a periodic "tick" handler that runs every
         * TICK_PERIOD_MS milliseconds and sends a system tick broadcast.
         */
        ZLog.WARNING(TAG, "Starting system tick");
        // The runnable sends one tick and reposts itself, so ticks repeat every TICK_PERIOD_MS
        // until onDestroy removes the handler's callbacks.
        Runnable systemTickCallback = new Runnable() {
            @Override
            public void run() {
                sendSystemTickBroadcast();
                handler.postDelayed(this, TICK_PERIOD_MS);
            }
        };
        handler = new Handler();
        handler.postDelayed(systemTickCallback, TICK_PERIOD_MS);

        // The receiver is registered before the full refresh, so save broadcasts sent from then on
        // trigger per-cap refreshes.
        registerReceiver();

        // now refresh and populate all caps
        refreshCapObjects(null);

        // The full refresh started above runs asynchronously, so the cache is still empty when
        // onCreate returns; ACTION_CAPS_POPULATED signals when it is filled.
        super.onCreate();
    }

    /**
     * This method sends the ON_TICK event to all cap objects
     */
    private void sendCapSystemTick() {
        // If the map changes during iteration, the rest of the caps miss this tick; they are
        // ticked again on the next one.
        try {
            for (Map.Entry<Long, Cap> entry : mCapCache.caps.entrySet()) {
                Long capId = entry.getKey();
                Cap cap = entry.getValue();
                cap.onSystemTick();
            }
        } catch (ConcurrentModificationException e) {
            ZLog.WARNING(TAG, "sendCapSystemTick(): skipping system tick for all caps as mCapCache.caps is currently in-use");
        }
    }

    /**
     * This method checks that Location services are enabled. If they are not,
     * then it dispatches an ACTION_LOCATION_SERVICES_REQUIRED broadcast
     */
    private void ensureLocationIsOn() {
        // Only called once a scan was already running, so this broadcast is not sent while
        // Bluetooth is off.
        if (!isLocationEnabled()) {
            sendLocationServicesRequiredBroadcast();
        }
    }

    /**
     * Checks to see if location services are enabled
     *
     * @return true if location services are enabled, otherwise false
     */
    public static boolean isLocationEnabled() {
        // The method is static, so it reads settings through the application context.
        Context context = TordaroApplication.getContext();
        int locationMode = android.provider.Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        // From API 19, the LOCATION_MODE setting decides, and a missing setting counts as
        // disabled. Earlier releases count location as on when the allowed-providers string is
        // non-empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE);

            } catch (android.provider.Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != android.provider.Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * @return true only if bluetooth is on and the cap scan was already running
     */
    private boolean ensureScanningIfBluetoothOn() {
        // check to make sure bluetooth is on. If not turned on, report to
        // the rest of the app that bluetooth needs to be on

        if (mImpl.isBluetoothServiceEnabled()) {
            // This is the only path that returns true. A scan started on this tick returns false,
            // so the location check waits until the next tick.
            if (mImpl.isScanningForCaps()) {
                ZLog.DEBUG(TAG, "BT: already scanning for caps");
                return true;
            } else {
                // bluetooth is ready - not scanning so start scanning
                ZLog.DEBUG(TAG, "BT: not scanning");
                // SCAN_PERIOD (10) is passed as is; its unit is defined by the back end. Success
                // broadcasts ACTION_BLUETOOTH_ON, and failure broadcasts ACTION_BLUETOOTH_ERROR.
                if (mImpl.startCapScan(SCAN_PERIOD)) {
                    ZLog.DEBUG(TAG, "BT: started successfully");
                    sendBluetoothOnBroadcast();
                } else {
                    ZLog.DEBUG(TAG, "BT: error - could not start");
                    sendBluetoothErrorBroadcast();
                }
            }
        } else {
            ZLog.DEBUG(TAG, "BT: DISABLED");
            // When Bluetooth is off, any running scan is stopped first, and ACTION_BLUETOOTH_OFF
            // is broadcast on every such tick.
            if (mImpl.isScanningForCaps()) {
                ZLog.DEBUG(TAG, "BT: stopping cap scan");
                mImpl.stopCapScan();
            }
            sendBluetoothOffBroadcast();
            return false;
        }
        return false;
    }

    /**
     * Turns on bluetooth
     */
    public boolean enableBluetooth() {
        return mImpl.enableBluetooth();
    }

    public boolean disableBluetooth() {
        return mImpl.disableBluetooth();
    }

    private void sendBluetoothErrorBroadcast() {
        Intent btErrorIntent = new Intent("com.tordaro.blue.ACTION_BLUETOOTH_ERROR");
        sendBroadcast(btErrorIntent);
    }

    private void sendBluetoothOffBroadcast() {
        Intent btOffIntent = new Intent("com.tordaro.blue.ACTION_BLUETOOTH_OFF");
        sendBroadcast(btOffIntent);
    }

    private void sendBluetoothOnBroadcast() {
        Intent btOnIntent = new Intent("com.tordaro.blue.ACTION_BLUETOOTH_ON");
        sendBroadcast(btOnIntent);
    }

    private void sendBluetoothPermissionRequiredBroadcast() {
        Intent btPermissionIntent = new Intent("com.tordaro.blue.ACTION_BLUETOOTH_PERMISSION_REQUIRED");
        sendBroadcast(btPermissionIntent);
    }

    private void sendLocationServicesRequiredBroadcast() {
        Intent locationIntent = new Intent("com.tordaro.blue.ACTION_LOCATION_SERVICES_REQUIRED");
        sendBroadcast(locationIntent);
    }

    /**
     * The cap's database id goes under ".extra_cap_mac", and the whole CapDTO goes under
     * "com.tordaro.blue.extra_object".
     */
    private void sendCapUpdatedBroadcast(CapDTO capDb) {
        Intent capUpdatedIntent = new Intent("com.tordaro.blue.ACTION_CAP_UPDATED");
        capUpdatedIntent.putExtra(".extra_cap_mac", capDb.id);
        capUpdatedIntent.putExtra("com.tordaro.blue.extra_object", capDb);
        sendBroadcast(capUpdatedIntent);
    }

    /**
     * Sends CAP_UPDATED broadcasts for all caps in mCapCache.caps
     */
    private void sendCapsUpdatedBroadcasts() {
        // One ACTION_CAP_UPDATED broadcast is sent per cached cap, in ascending id order because
        // caps is a TreeMap.
        for (Map.Entry<Long, Cap> entry : mCapCache.caps.entrySet()) {
            Long capId = entry.getKey();
            Cap cap = entry.getValue();
            sendCapUpdatedBroadcast(cap.getDTO());
        }
    }

    private void sendSystemTickBroadcast() {
        Intent tickIntent = new Intent("com.tordaro.blue.ACTION_SYSTEM_TICK");
        sendBroadcast(tickIntent);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Removing every callback and message stops the self-reposting tick runnable; the receiver
        // registered in onCreate is then unregistered.
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        unregisterReceiver(mBroadcastReceiver);

        ZLog.VERBOSE(TAG, "BLE BTCommsService onDestroy()");
    }

    public void registerReceiver() {

        // The filter decides which actions reach mBroadcastReceiver. Actions without a branch in
        // onReceive arrive but cause no work.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordaro.blue.ACTION_BT_SERVICE_HELPER_CONNECTED");
        filter.addAction("com.tordaro.blueACTION_READING_RECEIVED");
        filter.addAction("com.tordaro.blueACTION_DATABASE_SAVED");
        filter.addAction("com.tordaro.blueACTION_DATABASE_SAVE_UNSUCCESSFUL");
        filter.addAction("com.tordaro.blueACTION_DATABASE_DELETED");
        filter.addAction("com.tordaro.blue.ACTION_GET_CAP_NAME");
        filter.addAction("com.tordaro.blue.ACTION_SYSTEM_TICK");
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Lets other code feed a packet through the same path as a real scan result.
     */
    public void injectScanResult(String macAddress, int rssi, byte[] scanRecord) {
        mScanCallback.onAdvertisingPacketReceived(macAddress, rssi, scanRecord);
    }

    /**
     * With a null capId, every cap is loaded from the database and ACTION_CAPS_POPULATED is
     * broadcast. With an id, only that cap is reloaded and ACTION_CAP_UPDATED is sent for it. The
     * task receives the live cache so that existing Cap objects are updated instead of recreated.
     */
    public void refreshCapObjects(final Long capId) {
        ZLog.INFO(TAG, "refreshCapObjects()");
        mPopulatingCapsCache = true;
        UpdateCapsTask task = new UpdateCapsTask(this, capId, mCapCache, new OnAsyncCapUpdateListener() {
            @Override
            public void onSuccess(CapCache capsCache) {
                // The merge only adds or replaces entries, so caps absent from the result stay in
                // the cache.
                updateCapsCache(capsCache);
                mPopulatingCapsCache = false;
                if (capId != null) {
                    // The id is looked up after the merge, so a cap that was just created is found
                    // here.
                    Cap cap = mCapCache.caps.get(capId);
                    if (cap != null && cap.getDTO() != null) {
                        ZLog.INFO(TAG, "refreshCapObjects(): sending CAP_UPDATED broadcast");
                        sendCapUpdatedBroadcast(cap.getDTO());
                    } else {
                        ZLog.ERROR(TAG, "refreshCapObjects(): Could not updateAsRequired cap - it was not found in list of caps");
                    }
                } else {
                    ZLog.INFO(TAG, "refreshCapObjects(): sending CAP_POPULATED broadcast");
                    // send broadcast that all caps have been populated to
                    // whoever is listening
                    final Intent btIntent = new Intent("com.tordaro.blue.ACTION_CAPS_POPULATED");
                    sendBroadcast(btIntent);
                }
            }

            // Failure means the background load hit a ConcurrentModificationException; the same
            // refresh, with the same capId, is started again immediately.
            @Override
            public void onFailure() {
                // update failed so lets try again.
                refreshCapObjects(capId);
            }
        });
        // THREAD_POOL_EXECUTOR lets several refreshes run in parallel instead of queueing on
        // AsyncTask's serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both maps are merged together so that every MAC in macs has a matching id in caps.
     */
    private void updateCapsCache(CapCache newCachedCaps) {
        mCapCache.caps.putAll(newCachedCaps.caps);
        mCapCache.macs.putAll(newCachedCaps.macs);
    }

    /**
     * Resolves in two steps, MAC to id and then id to Cap. Null means the MAC is unknown, which
     * handleScanCallback takes as a new device.
     */
    private Cap getCapByMAC(String macAddress) {
        Long capId = mCapCache.macs.get(macAddress);
        if (capId != null) {
            return mCapCache.caps.get(capId);
        } else {
            // if mCapCache.macs is empty but mCapCache.caps is not, then there's something WRONG!
            if (mCapCache.macs.isEmpty() && !mCapCache.caps.isEmpty()) {
                // Every refresh fills both maps, so cached caps with no MAC entry mean the maps
                // have gone out of step.
                ZLog.ERROR(TAG, "getCapByMAC(): something is wrong - mCapCache.caps is populated but mCapCache.macs is not!!");
            }
            return null;
        }
    }

    /**
     * Results are in ascending cap id order. With includeHidden false, caps whose DTO is marked
     * hidden are skipped.
     */
    public ArrayList<CapDTO> getCapDTOs(boolean includeHidden) {
        ArrayList<CapDTO> dtos = new ArrayList<>();
        for (Map.Entry<Long, Cap> entry : mCapCache.caps.entrySet()) {
            Long capId = entry.getKey();
            Cap cap = entry.getValue();
            if (includeHidden) {
                dtos.add(cap.getDTO());
            } else if (!cap.getDTO().hidden) {
                dtos.add(cap.getDTO());
            }
        }
        return dtos;
    }

    /**
     * Follows the same filtering and order as getCapDTOs but returns only the ids.
     */
    public ArrayList<Long> getCapDTOIds(boolean includeHidden) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Cap> entry : mCapCache.caps.entrySet()) {
            Long capId = entry.getKey();
            Cap cap = entry.getValue();
            if (includeHidden) {
                ids.add(capId);
            } else if (!cap.getDTO().hidden) {
                ids.add(capId);
            }
        }
        return ids;
    }

    /**
     * Returns the cap with the given dbId from the local cache
     */
    public Cap getCap(Long dbId, boolean sendBroadcast) {
        // Null is returned for an empty cache, a null id or an unknown id. ACTION_GET_CAP_OBJECT
        // is broadcast only when a cap is found and sendBroadcast is true.
        if (mCapCache.caps != null && !mCapCache.caps.isEmpty() && dbId != null) {
            Cap cap = mCapCache.caps.get(dbId);
            if (cap != null) {
                if (sendBroadcast) {
                    Intent capIsReadyIntent = new Intent("com.tordaro.blue.ACTION_GET_CAP_OBJECT");
                    capIsReadyIntent.putExtra(".extra_cap_mac", dbId);
                    this.sendBroadcast(capIsReadyIntent);
                }
            } else {
                ZLog.ERROR(TAG, "getCap(): returned null!");
            }
            return cap;
        } else {
            ZLog.ERROR(TAG, "getCap(): could not get cap because either mCapCache.caps was null, it was empty, or the supplied dbId was null. dbId is '" + dbId + "', and mCapCache.caps = '" + mCapCache.caps + "'");
            return null;
        }

    }

    /**
     * @return true = device has Bluetooth radio - the real Bluetooth stack is used. false = device has no bluetooth radio - the emulator implementation is used.
     */
    public boolean doesDeviceHaveBluetooth() {
        // Only the two real back ends count. The emulator chosen for a missing adapter yields
        // false.
        return mImpl instanceof BTCommsServiceImpl || mImpl instanceof BTCommsServiceImplLollipop;
    }

    /**
     * capId comes from the receiver's ".extra_cap_mac" lookup. A missing extra gives -1, which
     * finds no cap and is only logged.
     */
    private void handleCapNameAndSerialRetrieval(Long capId, Intent intent) {
        // pass the name and serial received from the cap on to the cap object
        Cap cap = getCap(capId, false);
        if (cap != null) {
            String serial = intent.getStringExtra("com.tordaro.blue.EXTRA_SERIAL_NUMBER");
            String name = intent.getStringExtra(".extra_cap_name_bt");
            ZLog.DEBUG(TAG, "handleCapNameAndSerialRetrieval() name: cap " + capId + " will have name set with name '" + name + "' and serial '" + serial + "'");
            cap.processNameAndSerialFromCap(name, serial);
        } else {
            ZLog.ERROR(TAG, "handleCapNameAndSerialRetrieval() name: could not get cap from capId " + capId);
        }
    }

    /**
     * Maps each saved object to the id of the cap it belongs to and refreshes just that cap. A
     * CalibrationPointDTO reaches the id through its calibration, and a JobReadingDTO through its
     * job.
     */
    private void handleDatabaseSaveBroadcast(Intent intent) {
        DataTransferObject dto = (DataTransferObject) intent
                .getSerializableExtra("com.tordaro.blue.extra_object");
        Long capId = null;
        if (dto instanceof CapDTO) {
            capId = dto.id;
        } else if (dto instanceof BTCapDTO) {
            capId = ((BTCapDTO) dto).cap.id;
        } else if (dto instanceof CalibrationDTO) {
            capId = ((CalibrationDTO) dto).capId;
        } else if (dto instanceof CalibrationPointDTO) {
            capId = ((CalibrationPointDTO) dto).calibration.capId;
        } else if (dto instanceof QCCheckDTO) {
            capId = ((QCCheckDTO) dto).capId;
        } else if (dto instanceof JobDTO) {
            capId = ((JobDTO) dto).capId;
        } else if (dto instanceof JobReadingDTO) {
            capId = ((JobReadingDTO) dto).job.capId;
        } else if (dto instanceof LogSessionDTO) {
            capId = ((LogSessionDTO) dto).capId;
        } else if (dto instanceof ElectrodeDTO) {
            // Electrodes carry no cap id here, so every cap is reloaded; capId stays null and no
            // second refresh follows.
            refreshCapObjects(null);
        } else {
            ZLog.INFO(TAG, "Cap: unhandled ACTION_DATABASE_SAVED received. dto is of type '" + dto.getClass().getName() + "'");
        }

        // Exactly one refresh is started per handled save, and none for unhandled types.
        if (capId != null) {
            refreshCapObjects(capId);
        }
    }

    /**
     * Runs on every tick broadcast, in this order: application tick, cap ticks, then the
     * permission, scan and location checks.
     */
    private void handleSystemTickBroadcast() {
        // handles property controller system ticks (to refresh displays)
        TordaroApplication.onSystemTick();

        // pass system ticks to Caps.
        sendCapSystemTick();

        // If we don't have Bluetooth permission then don't try to ensure
        // scanning is on.
        if (hasBluetoothPermission()) {
            // Ensure caps are scanning if bluetooth is on; check location
            // services once the scan is already running.
            if (ensureScanningIfBluetoothOn()) {
                // Reached only when Bluetooth is on and a scan was already running.
                ensureLocationIsOn();
            }
        }
    }

    // Device scan callback.
    private ScanCallback mScanCallback = new ScanCallback() {

        // The RSSI is not used; only the MAC and scan record go on to handleScanCallback.
        @Override
        public void onAdvertisingPacketReceived(final String macAddress, final int rssi, final byte[] scanRecord) {
            handleScanCallback(macAddress, scanRecord);
        }

    };

    /**
     * Declared static, and it holds the service only through a WeakReference, so a pending task
     * does not itself keep a destroyed service alive.
     */
    private static class UpdateCapsTask extends android.os.AsyncTask<Void, Void, BTCommsService.CapCache> {

        private WeakReference<Service> mBTCommsServiceReference;

        /**
         * This is the live cache from the service, read from the background thread to find Cap
         * objects to reuse.
         */
        private CapCache mCurrentCapCache;

        private Long mCapId;

        private OnAsyncCapUpdateListener mListener;

        public UpdateCapsTask(BTCommsService context, Long capId, CapCache caps, OnAsyncCapUpdateListener listener) {
            mBTCommsServiceReference = new WeakReference<Service>(context);
            mCurrentCapCache = caps;
            mCapId = capId;
            mListener = listener;
        }

        @Override
        protected CapCache doInBackground(Void... params) {
            // A new, separate cache holds only what this run loads; the listener later merges it
            // into the live cache.
            CapCache capCache = new CapCache();
            try {
                if (mCapId == null) {
                    List<BTCapDTO> allBTCapDbList = BTCapDAO.getInstance().getAll();
                    for (BTCapDTO btCapDb : allBTCapDbList) {
                        Cap cap = getPopulatedCap(btCapDb.cap.id, btCapDb);
                        capCache.caps.put(btCapDb.cap.id, cap);
                        capCache.macs.put(btCapDb.macAddress, btCapDb.cap.id);
                    }
                } else {
                    // If no row matches the id, the cache returned is empty. That still counts as
                    // success and leads to the not-found error in onSuccess.
                    BTCapDTO btCapDb = BTCapDAO.getInstance().getForCapId(mCapId);
                    if (btCapDb != null) {
                        Cap cap = getPopulatedCap(mCapId, btCapDb);
                        capCache.caps.put(btCapDb.cap.id, cap);
                        capCache.macs.put(btCapDb.macAddress, btCapDb.cap.id);
                    } else {
                        ZLog.WARNING(TAG, "refreshCapObjects(): cap with id " + mCapId + " NOT found in database!");
                    }
                }
            } catch (ConcurrentModificationException e) {
                // A null result tells onPostExecute to call onFailure, which starts the refresh
                // again.
                capCache = null;
                ZLog.ERROR(TAG, "UpdateCapsTask.doInBackground(): database is already in use");
            }

            return capCache;
        }

        /**
         * A cached Cap is kept, and the value returned by its update is used. Otherwise a new Cap
         * is built from the service held by the weak reference, whose get() returns null once the
         * service has been collected.
         */
        private Cap getPopulatedCap(Long capId, BTCapDTO btCapDb) {
            Cap cap = getCapFromCurrentCapCache(capId);
            if (cap != null) {
                // btleCap was found in the cache so we will update it with this new information.
                cap = cap.update(btCapDb.cap);
            } else {
                // btleCap was not found in the cache so we must create it.
                cap = Cap.create(mBTCommsServiceReference.get(), btCapDb.cap, btCapDb.macAddress);
                // The new cap is given the same DTO through update as a cached one would be.
                cap.update(btCapDb.cap);
            }
            return cap;
        }

        private Cap getCapFromCurrentCapCache(Long capId) {
            // Reads one entry by id from the live cache; no entry (or no cache) gives null, which
            // makes getPopulatedCap build a new Cap.
            return mCurrentCapCache != null ? mCurrentCapCache.caps.get(capId) : null;
        }

        @Override
        protected void onPostExecute(CapCache capsCache) {
            // This runs on the main thread, so the listener's merge into mCapCache happens there.
            if (capsCache != null) {
                mListener.onSuccess(capsCache);
            } else {
                mListener.onFailure();
            }
        }

        @Override
        protected void onPreExecute() {
        }

    }

    /**
     * Holds two TreeMaps that are filled in pairs: caps maps cap id to Cap, and macs maps MAC
     * address to cap id. The maps are not synchronized, which is why callers catch
     * ConcurrentModificationException.
     */
    public static class CapCache {
        public TreeMap<Long, Cap> caps;
        public TreeMap<String, /* Mac Address*/ Long /* Cap DBID*/> macs;

        public CapCache() {
            caps = new TreeMap<>();
            macs = new TreeMap<>();
        }
    }

    /**
     * refreshCapObjects supplies the implementation. onSuccess receives only the freshly loaded
     * entries, and onFailure is called when loading threw.
     */
    public interface OnAsyncCapUpdateListener {
        void onSuccess(CapCache caps);

        void onFailure();
    }
}
