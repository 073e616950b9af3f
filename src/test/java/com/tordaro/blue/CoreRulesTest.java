/*
 * Runs single app rules under Robolectric, with no screen driven: how an ion-selective electrode's
 * calibration slope is judged, how an alarm stored with an older operator text is read, how
 * advertising structures are picked from a byte stream, how cancelling queued Bluetooth commands
 * ends a connection, and how the application's partial wake lock follows the screen. Each test
 * builds only the objects it needs, and the Bluetooth and wake-lock tests then act through
 * Robolectric's shadows. The wake-lock test calls the application's static tick.
 */
package com.tordaro.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.PowerManager;

import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.database.BTCapDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.database.ProductIDCodes;
import com.tordaro.blue.readings.MillivoltReading;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The rules that calibration, alarms, the caps' advertising and the app's wake locks rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void iseSlopeIsJudgedBySizeForAnionsAndCations() {
        // 59.16 mV a decade for a -1 ion, 29.58 for a +2 ion; each change is measured as a size
        assertTrue(hasExpectedSlope(Electrode.ION_TYPE_NITRATE, 200, 141));
        // 200 to 141 falls 59 mV and 100 to 159 rises 59 mV, and both pass, so the sign of the
        // change does not decide the result.
        assertTrue(hasExpectedSlope(Electrode.ION_TYPE_CHLORIDE, 100, 159));
        // For the two-charge ion, a 29.5 mV rise sits next to the expected 29.58 mV.
        assertTrue(hasExpectedSlope(Electrode.ION_TYPE_CALCIUM, 100, 129.5));
        // A 30 mV fall is about half of 59.16 mV, so the nitrate electrode is rejected.
        assertFalse(hasExpectedSlope(Electrode.ION_TYPE_NITRATE, 200, 170));
        // the ion types offered for new electrodes and buffers name copper once
        assertEquals(1, Collections.frequency(Electrode.getIonTypesAll(), "Cu++"));
    }

    /**
     * Builds one electrode of the given ion type and one calibration whose points carry the given
     * millivolts in order, then asks the electrode to judge that calibration.
     */
    private static boolean hasExpectedSlope(String ionType, double... millivolts) {
        ElectrodeDTO dto = new ElectrodeDTO();
        dto.specification = new ElectrodeSpecificationDTO();
        dto.specification.ionType = ionType;
        // Every electrode built here gets the same value of 10.0.
        dto.expectedSlopePercent = 10.0;
        CalibrationDTO calibration = new CalibrationDTO();
        for (double millivolt : millivolts) {
            CalibrationPointDTO point = new CalibrationPointDTO();
            point.millivolt = millivolt;
            calibration.calibrationPoints.add(point);
        }
        // The cast fails the test if Electrode.create gives some other kind of electrode for the
        // ion type.
        return ((ISEElectrode) Electrode.create(dto)).hasExpectedSlope(calibration);
    }

    @Test
    public void alarmStoredWithTheOldGreaterThanOperatorStillRings() {
        AlarmDTO stored = new AlarmDTO();
        stored.type = "Value";
        stored.operator = "GREATER than";
        stored.threshold = 9.0;
        stored.active = true;
        // The constructor is given the stored DTO, and the assertion below checks that the
        // operator text has been replaced with the current constant.
        Alarm alarm = new Alarm(RuntimeEnvironment.getApplication(), new CapDTO(), stored);
        assertEquals(Alarm.OPERATOR_GREATER, alarm.getDTO().operator);
        // 9.5 lies above the threshold of 9.0, so the converted operator compares the way
        // greater-than should.
        assertTrue(alarm.isTriggered(new MillivoltReading(9.5)));
    }

    @Test
    public void advertisingStructureOfAnotherTypeIsSkipped() {
        // a TX power structure (type 0x0A), then the flags structure
        Iterator<Byte> packet = bytes(2, 0x0A, 5, 3, AdvertisingPacketTransport.AD_TYPE_FLAGS, 6, 7).iterator();
        // The call returns null for the structure of the other type, but it still consumes that
        // structure's bytes, so the next call starts at the flags.
        assertNull(AdvertisingPacketTransport.extractADStructure(packet));
        AdvertisingPacketTransport.ADStructure flags = AdvertisingPacketTransport.extractADStructure(packet);
        assertEquals(AdvertisingPacketTransport.AD_TYPE_FLAGS, flags.type);
        assertEquals(bytes(6, 7), flags.data);
    }

    @Test
    public void queuedBluetoothCommandsCancelledTogetherCloseTheRunningConnection() {
        Context app = RuntimeEnvironment.getApplication();
        BTCapDTO btCap = new BTCapDTO();
        btCap.macAddress = "00:11:22:33:44:55";
        // The transport is built for a cap record that has only a Bluetooth address.
        BTMillivoltTransport transport = new BTMillivoltTransport(app, btCap);
        CapDTO cap = new CapDTO();
        cap.type = ProductIDCodes.PROD_CAP_BT_MILLIVOLT;
        // The cap is built around the transport, as the app does, before any command is sent.
        new MillivoltCap(app, transport, cap);
        transport.getSerial(); // the first command opens the connection
        transport.setPowerMode(Cap.CapPowerMode.POWER_UP); // the second waits for it
        // The GATT connection that the first command opened is taken from the shadow of the remote
        // device.
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btCap.macAddress)).getBluetoothGatts().get(0);
        // After the connection is reported, the first command is running and the second is still
        // waiting.
        shadowOf(gatt).notifyConnection(btCap.macAddress);
        // Cancelling while a command runs must empty the queue, disconnect the GATT and leave the
        // transport in the ERROR state.
        transport.cancelQueuedCommands();
        assertFalse(transport.hasCommandsInQueue());
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(AdvertisingPacketTransport.OperationState.ERROR, transport.getOperationState());
    }

    /**
     * Narrows each int to a byte, so the byte values in the tests can be written as plain ints.
     */
    private static List<Byte> bytes(int... values) {
        List<Byte> bytes = new ArrayList<>();
        for (int value : values) {
            bytes.add((byte) value);
        }
        return bytes;
    }

    @Test
    public void partialWakeLockTakenOnEveryTickIsFreedOnceTheScreenIsOn() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsScreenOn(false);
        TordaroApplication.onSystemTick();
        TordaroApplication.onSystemTick();
        // The lock taken by the ticks while the screen was off.
        PowerManager.WakeLock partial = ShadowPowerManager.getLatestWakeLock();
        assertTrue(partial.isHeld());
        shadowOf(power).setIsScreenOn(true);
        // One tick with the screen on is enough to release the lock, even though two ticks took
        // it.
        TordaroApplication.onSystemTick();
        assertFalse(partial.isHeld());
    }
}
