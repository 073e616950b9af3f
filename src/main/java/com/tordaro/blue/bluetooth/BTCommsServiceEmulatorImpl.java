/*
 * Stands in for the Bluetooth layer when no radio is used: every query and control method reports
 * success without touching hardware. Scan results reach the service only when testInjectScanResult
 * passes them straight to the scan callback given at construction.
 */
package com.tordaro.blue.bluetooth;

import com.tordaro.blue.util.ZLog;

public class BTCommsServiceEmulatorImpl implements BTCommsServiceInterface {
    private static final String TAG = BTCommsServiceEmulatorImpl.class.getSimpleName();

    private final BTCommsService mService;
    private final BTCommsService.ScanCallback mScanCallback;

    public BTCommsServiceEmulatorImpl(BTCommsService service, BTCommsService.ScanCallback scanCallback) {
        super();
        ZLog.INFO(TAG, "BTCommsServiceEmulatorImpl");
        mService = service;
        mScanCallback = scanCallback;
    }

    /**
     * This method can be called by the emulator to insert an advertising packet for the given Cap
     **/
    public void testInjectScanResult(String address, int rssi, byte[] scanRecord) {
        ZLog.INFO(TAG, "testInjectScanResult()");
        // Delivered at once on the caller's thread with no queueing, so the callback sees packets
        // in call order.
        mScanCallback.onAdvertisingPacketReceived(address, rssi, scanRecord);
    }

    @Override
    public boolean isBLEInitialised() {
        return true;
    }

    @Override
    public boolean startCapScan(int seconds) {
        ZLog.VERBOSE(TAG, "startCapScan() - emulated");
        // Nothing is started and seconds is ignored.
        return true;
    }

    @Override
    public void stopCapScan() {
    }

    @Override
    public boolean enableBluetooth() {
        return true;
    }

    @Override
    public boolean disableBluetooth() {
        return true;
    }

    @Override
    public boolean isScanningForCaps() {
        // Fixed true, so this reads as scanning even before startCapScan or after stopCapScan.
        return true;
    }

    @Override
    public boolean isBluetoothServiceEnabled() {
        return true;
    }
}
