package com.tordaro.blue.bluetooth;

/**
 * Common Bluetooth scanning API with a real-device version per Android level and an emulator
 * version.
 */
public interface BTCommsServiceInterface {
    boolean isBLEInitialised();

    /**
     * How seconds is used differs: the pre-Lollipop version restarts the scan after it, the others
     * only log it.
     */
    boolean startCapScan(int seconds);

    void stopCapScan();

    boolean enableBluetooth();

    boolean disableBluetooth();

    boolean isScanningForCaps();

    boolean isBluetoothServiceEnabled();

    /**
     * Device-specific implementations of interface should override this to allow for advert data to be played to them,
     * i.e. emulator
     */
    void testInjectScanResult(String macAddress, int rssi, byte[] scanRecord) ;
}
