package com.tordaro.blue.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tordaro.blue.Cap;
import com.tordaro.blue.util.ZLog;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bluetooth LE scanning through the pre-Lollipop BluetoothAdapter.startLeScan API; each
 * advertisement is passed straight to the ScanCallback.
 */
public class BTCommsServiceImpl implements BTCommsServiceInterface {
    private static final String TAG = BTCommsServiceImpl.class.getSimpleName();

    private final BTCommsService mService;
    private TreeMap<String, Cap> mCaps = new TreeMap<String, Cap>();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;
    private static final long SCAN_PERIOD = 10000;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // No messages are handled
        }
    };
    private BTCommsService.ScanCallback mScanCallback;
    private final boolean bufferResponses = false;
    private AsyncTask<Void, ScanResultCache, Void> mReportingTask = null;
    private ConcurrentLinkedQueue<ScanResultCache> mResultQueue = new ConcurrentLinkedQueue<ScanResultCache>();

    public BTCommsServiceImpl(BTCommsService service, BTCommsService.ScanCallback scanCallback) {
        super();
        ZLog.INFO(TAG, "BTCommsServiceImpl");
        mService = service;
        mScanCallback = scanCallback;

        mBluetoothManager = (BluetoothManager) mService.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // The constructor switches Bluetooth on by itself if it is off; enable() only starts the
        // change, so the adapter may still be off when the constructor returns.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            ZLog.INFO(TAG, "Enabling Bluetooth - think about having warning message instead.");
        }
    }

    /**
     * Starts one AsyncTask that drains mResultQueue, publishing each entry on the UI thread; on
     * finishing it clears itself and calls again, so a new task starts while the method is called.
     * Nothing here adds to the queue.
     */
    private synchronized void restartReportingTask() {

        /** If no reporting task is running, then start the reporting task. **/
        if (null == mReportingTask) {
            mReportingTask = new AsyncTask<Void, ScanResultCache, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    /** Keep processing the queue until it is empty **/
                    final Iterator<ScanResultCache> iter = mResultQueue.iterator();
                    while (iter.hasNext()) {
                        final ScanResultCache cachedResult = iter.next();
                        publishProgress(cachedResult);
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
                    // Cleared before the recursive call, otherwise the null check would block a
                    // new task from starting.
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
     * Despite the name nothing is queued; the callback runs on whichever thread delivered the scan
     * result.
     */
    private void queueScanResult(String macAddress, int rssi, byte[] scanRecord) {
        // Now report via the service
        mScanCallback.onAdvertisingPacketReceived(macAddress, rssi, scanRecord);
    }

    @Override
    public boolean isBLEInitialised() {
        if (mBluetoothManager != null && mBluetoothAdapter != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start the Bluetooth Le scan to capture Cap BLE advertisements.
     * After the given delay the scan is stopped and started again.
     *
     * @param seconds Delay before the scan is restarted, in seconds
     * @return Whether scanning is active
     */
    @Override
    public boolean startCapScan(final int seconds) {
        ZLog.DEBUG(TAG, "BLE startLeScan for " + seconds);
        // A single delayed stop-then-start, not a repeating one: the scan is restarted once,
        // seconds later, and each call to startCapScan posts another. For seconds = 10 the restart
        // happens after 10000 ms. It is cancelled by stopCapScan, so it cannot restart a stopped
        // scan.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }, seconds * 1000);
        ZLog.WARNING(TAG, "Added startLeScan to handler here - may want to check that this is okay");

        // No guard against a scan already running; a second call starts again with the same
        // callback.
        mScanning = true;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        return mScanning;
    }

    /**
     * Stop the active Bluetooth scan for Caps.
     */
    @Override
    public void stopCapScan() {
        mScanning = false;
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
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

    private class ScanResultCache {
        public String macAddress;
        public int rssi;
        public byte[] scanRecord;
    }

    // Scan callback for finding Cap BLE peripherals
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Exceptions are logged and swallowed so one failing result does not escape into the
            // Bluetooth stack callback.
            try {
                String macAddress = device.getAddress();

                queueScanResult(macAddress, rssi, scanRecord);

            } catch (Exception e) {
                ZLog.ERROR(TAG, "Exception caught:", e);
            }

        }
    };
}
