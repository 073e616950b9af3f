/*
 * Drives Bluetooth LE scanning through BluetoothLeScanner and forwards each advertisement to the
 * scan callback supplied by the service. startCapScan starts one unfiltered low-latency scan with
 * the shared mLeScanCallback, and stopCapScan stops that same object, so both must use the
 * identical instance. mScanning records whether a scan was requested: it is set on start and
 * cleared on stop, on onScanFailed, or when no scanner is available. Results arrive in
 * onScanResult or onBatchScanResults and go through queueScanResult, which hands the address, RSSI
 * and raw record bytes to the callback.
 */
package com.tordaro.blue.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.tordaro.blue.Cap;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BTCommsServiceImplLollipop implements BTCommsServiceInterface {
    private static final String TAG = BTCommsServiceImplLollipop.class.getSimpleName();

    private final BTCommsService mService;
    private TreeMap<String, Cap> mCaps = new TreeMap<String, Cap>();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;

    private BTCommsService.ScanCallback mScanCallback;
    private final boolean bufferResponses = false;
    private AsyncTask<Void, ScanResultCache, Void> mReportingTask = null;
    private ConcurrentLinkedQueue<ScanResultCache> mResultQueue = new ConcurrentLinkedQueue<ScanResultCache>();

    public BTCommsServiceImplLollipop(BTCommsService service, BTCommsService.ScanCallback scanCallback) {
        super();
        ZLog.INFO(TAG, "BTCommsServiceImplLollipop");
        mService = service;
        mScanCallback = scanCallback;

        mBluetoothManager = (BluetoothManager) mService.getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = mBluetoothManager.getAdapter();
    }

    /**
     * Starts a background drain of mResultQueue only when no task is running. It is synchronized
     * so two callers cannot both see null and start two tasks. doInBackground publishes each
     * entry, and onProgressUpdate delivers it to the callback on the main thread. onPostExecute
     * clears the field and calls this again, so once started, a new task follows each finished
     * one.
     */
    private synchronized void restartReportingTask() {

        /** If no reporting task is running, then start the reporting task. **/
        if (null == mReportingTask) {
            mReportingTask = new AsyncTask<Void, ScanResultCache, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    /** Keep processing the queue until it is empty **/
                    final Iterator<ScanResultCache> iter = mResultQueue.iterator();
                    // The ConcurrentLinkedQueue iterator is weakly consistent. Entries added
                    // during this walk may be missed, and the next task picks them up.
                    while (iter.hasNext()) {
                        final ScanResultCache cachedResult = iter.next();
                        publishProgress(cachedResult);
                        // The entry is removed only after it has been handed to publishProgress.
                        iter.remove();
                    }
                    return null;
                }

                @Override
                protected void onProgressUpdate(ScanResultCache... cachedResults) {
                    if (cachedResults.length > 0 && cachedResults[0] != null) {
                        ZLog.DEBUG(TAG, "Reporting cached Bluetooth callback to BTCommsService");
                        // Now report via the service
                        mScanCallback.onAdvertisingPacketReceived(cachedResults[0].macAddress,
                                cachedResults[0].rssi, cachedResults[0].scanRecord);
                    }
                }

                @Override
                protected void onPostExecute(Void v) {
                    // Cleared before the call below, since the null check there would otherwise
                    // skip starting a new task.
                    mReportingTask = null;
                    restartReportingTask();
                }

            };
            mReportingTask.execute();
        }
    }

    /**
     * This method can be called by the emulator to insert an advertising packet for the given Cap
     **/
    public void testInjectScanResult(String address, int rssi, byte[] scanRecord) {
        queueScanResult(address, rssi, scanRecord);
    }

    /**
     * Nothing is queued here: the callback runs synchronously on whatever thread delivered the
     * result.
     */
    private void queueScanResult(String macAddress, int rssi, byte[] scanRecord) {
        // Now report via the service
        mScanCallback.onAdvertisingPacketReceived(macAddress, rssi, scanRecord);
    }

    @Override
    public boolean isBLEInitialised() {
        // False on a device with no Bluetooth adapter, because getAdapter returned null in the
        // constructor.
        if (mBluetoothManager != null && mBluetoothAdapter != null) {
            return true;
        } else {
            return false;
        }
    }

    private class ScanResultCache {
        public String macAddress;
        public int rssi;
        public byte[] scanRecord;
    }

    /**
     * Start the Bluetooth Le scan to capture Cap BLE advertisements.
     * The scan runs until stopCapScan() is called.
     *
     * @param seconds Requested scan duration in seconds (only logged)
     * @return Whether scanning is active
     */
    @Override
    public boolean startCapScan(final int seconds) {
        ZLog.DEBUG(TAG, "BLE startLeScan for " + seconds);
        // Repeat calls while scanning do nothing and return true, so the same callback is never
        // registered twice.
        if (!mScanning) {
            mScanning = true;
            // Null while Bluetooth is off, which is the else branch below.
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode with zero report delay delivers each advertisement at once through
            // onScanResult, not in batches.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(0)
                    .build();

            // An empty filter list matches every nearby advertiser.
            List<ScanFilter> filters = new ArrayList<>();
            if (scanner != null) {
                scanner.startScan(filters, settings, mLeScanCallback);
            } else {
                ZLog.ERROR(TAG, "SCANNER IS NULL");
                // Reset so the returned false and isScanningForCaps agree, and a later call can
                // try again.
                mScanning = false;
            }
        }
        return mScanning;
    }

    /**
     * Stop the active Bluetooth scan for Caps.
     */
    @Override
    public void stopCapScan() {
        // Cleared first, so isScanningForCaps reads false even when no scanner is available to
        // stop.
        mScanning = false;
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mLeScanCallback);
            scanner.flushPendingScanResults(mLeScanCallback);
        }
    }

    @Override
    public boolean enableBluetooth() {
        return mBluetoothAdapter.enable();
    }

    @Override
    public boolean disableBluetooth() {
        return mBluetoothAdapter.disable();
    }

    @Override
    public boolean isScanningForCaps() {
        return mScanning;
    }

    @Override
    public boolean isBluetoothServiceEnabled() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        } else {
            return false;
        }

    }

    // Scan callback for finding Cap BLE peripherals
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanFailed(int errorCode) {
                    ZLog.ERROR(TAG, "ScanCallback.onScanFailed with error code " + errorCode);
                    // Lets the next startCapScan retry, because its guard only starts a scan while
                    // this flag is false.
                    mScanning = false;
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    try
                    {
                        result.getScanRecord().getDeviceName();
                    }
                    catch(Exception e)
                    {
                        ZLog.WARNING(TAG, "onScanResult: could not get device name");
                    }

                    // getScanRecord() can return null, in which case there is nothing to report
                    // and the result is skipped.
                    if (result.getScanRecord() == null) {
                        return;
                    }
                    // The raw advertisement bytes are passed on, so the receiver decodes the
                    // record itself.
                    queueScanResult(result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());
                    result.getScanRecord().getServiceUuids();
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    ZLog.DEBUG(TAG, "onBatchScanResults(): ScanCallback.onScanResults() with " + results.size() + " results");
                    // Each result in a batch is reported separately, in list order, just as
                    // onScanResult would report it.
                    for (ScanResult result : results) {
                        ZLog.DEBUG(TAG, "NAME: ScanCallback.onScanResults() currently processing adv record from " + result.getDevice().getName());
                        queueScanResult(result.getDevice().getAddress(), result.getRssi(), result.getScanRecord().getBytes());
                    }
                }
            };
}
