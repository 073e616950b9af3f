/*
 * Simulates a sensor cap on its own looper thread. Requests arrive as messages on the request
 * handler, and every answer, including a periodic advertising packet, is sent as a message to the
 * response handler given at construction. A self-rescheduling tick reports battery, power,
 * millivolt and temperature readings about once a second and, while a logging schedule is active,
 * records a log row on each whole-second multiple of the log period. Start and stop requests edit
 * the shared log metadata, and the retrieve requests replay the recorded rows, while power,
 * logging and retrieval requests busy-wait a fixed delay before replying, which also holds back
 * ticks.
 */
package com.tordaro.blue.threads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.tordaro.blue.AdvertisingPacketTransport;
import com.tordaro.blue.Cap;
import com.tordaro.blue.util.TestAdvertisingPacket;
import com.tordaro.blue.util.TestCapData;
import com.tordaro.blue.util.TestLogRow;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class TestCapSimulator extends HandlerThread {
    /**
     * A simulated cap's name is this prefix followed by its serial number.
     */
    public static final String TEST_CAP_BLUETOOTH_NAME = "TRUEscience testcap ";
    private static final String TAG = "TestCapSimulator";

    public Handler mRequestHandler;  // Requests from the system land here
    private Handler mResponseHandler; // Responses from the sensor cap go here, behaving like the bluetooth connection
    private long mTickTimeoutMs;
    /**
     * Rows recorded by the tick while logging; cleared by each start request and read back by
     * position in the retrieval requests.
     */
    private ArrayList<TestLogRow> mLogs;
    /**
     * Reported in every advertising packet; changed only by the power requests.
     */
    private boolean mIsPowered;

    /**
     * Logging schedule shared by the tick, the start and stop requests and the retrieval requests;
     * the start reply hands this same object to the response handler.
     */
    private Cap.LogMetadata mLogMeta;

    /**
     * Readings reported in every advertising packet; changed only through the SET_ request
     * messages.
     */
    private double mElectrodeMillivolts;
    private double mTemperatureCelsius;
    private byte mBatteryLevel;
    private String mSerialNumber;
    private String mBluetoothName;
    private String mMacAddress;

    // Messages of this simulator
    public static final int THREAD_READY = -1;
    /**
     * Request codes are reused as reply codes, e.g. POWER_ON is answered with POWER_ON;
     * ADVERTISING_PACKET only flows out, and the SET_ and QUIT codes get no reply.
     */
    public static final int THREAD_TICK = 0;
    public static final int ADVERTISING_PACKET = 1; // response from board
    public static final int POWER_ON = 2; // resposne from board
    public static final int POWER_OFF = 3; // response from board
    public static final int START_LOGGING = 4; // response from board
    public static final int STOP_LOGGING = 5; // response from board
    public static final int RETRIEVE_LOG_META_DATA = 6; // response from board
    public static final int RETRIEVE_LOGS = 7; // response from board
    public static final int SET_SERIAL_CHECK_POST = 8; // response from board
    public static final int GET_SERIAL = 9; // response from board
    public static final int SET_MILLIVOLTS = 10;
    public static final int SET_BATTERY = 11;
    public static final int SET_TEMPERATURE = 12;
    public static final int QUIT = 20;
    /**
     * Delay between ticks, so readings go out about once a second when no request is busy-waiting.
     */
    public static final int TICK_PERIOD_MS = 1000;

    // Simulated delay times (in milliseconds) added to various
    // board operations, to simulate real world conditions of the hardware
    private static final int SET_SERIAL_CHECK_POST_WAIT_MS = 1000;
    private static final int GET_LOG_RETRIEVAL_WAIT_MS = 50;
    private static final int TOGGLE_LOGGING_WAIT_MS = 3000;
    private static final int RETRIEVE_LOG_META_DATA_WAIT_MS = 3000;
    private static final int RETRIEVE_MISSING_LOG_ROWS_WAIT_MS = 3000;
    private static final int GET_SERIAL_WAIT_MS = 1000;
    private static final int POWER_CHANGE_WAIT_MS = 3000;

    // Data returned from SET_SERIAL_CHECK_POST operation
    private static final int FIRMWARE_VERSION = 1;
    private static final int POST_STATUS = 4;

    public TestCapSimulator(String name, Handler responseHandler, String macAddress) {
        // THREAD_READY is passed here as the thread priority.
        super(name, THREAD_READY);
        mRequestHandler = null;
        mResponseHandler = responseHandler;
        mTickTimeoutMs = 0;
        mLogMeta = new Cap.LogMetadata();
        mLogMeta.epoch = new Date(0);
        mLogMeta.startLoggingAt = new Date(0);
        mLogMeta.stopLoggingAt = new Date(0);
        mLogs = new ArrayList<>();
        // A new simulator starts powered on, with an empty log and schedule dates at 1970, so the
        // tick logs nothing until a start request arrives.
        mIsPowered = true;

        // Bluetooth niceties
        mMacAddress = macAddress;
        // The serial is the sixth colon-separated part of the MAC address, so the address needs at
        // least six parts. Example: AA:BB:CC:DD:EE:FF gives serial FF and the name "TRUEscience
        // testcap FF".
        String[] macParts = mMacAddress.split(":");
        mSerialNumber = macParts[5];
        mBluetoothName = TEST_CAP_BLUETOOTH_NAME + mSerialNumber;

        // Start readings at some reasonable minimum values
        mElectrodeMillivolts = 50;
        mTemperatureCelsius = 25;
        mBatteryLevel = 97;
    }

    @Override
    public void run() {
        // Because run() is overridden, it prepares the looper itself, and the Handler created next
        // binds to that looper, so every request is handled on this thread.
        Looper.prepare();
        ZLog.INFO(TAG, "run():\n\t" + mLogMeta.toString());

        mRequestHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                ZLog.INFO(TAG, "prepareRequestHandler(): RequestHandler msg: " + message);
                switch (message.what) {
                    case THREAD_TICK:
                        systemTick(message);
                        break;
                    case POWER_ON:
                        powerOnRequest(message);
                        break;
                    case POWER_OFF:
                        powerOffRequest(message);
                        break;
                    case START_LOGGING:
                        startLoggingRequest(message);
                        break;
                    case STOP_LOGGING:
                        stopLoggingRequest(message);
                        break;
                    case RETRIEVE_LOG_META_DATA:
                        retrieveLogMetaDataRequest(message);
                        break;
                    case RETRIEVE_LOGS:
                        retrieveLogsRequest(message);
                        break;
                    case GET_SERIAL:
                        getSerial(message);
                        break;
                    case SET_SERIAL_CHECK_POST:
                        setSerialCheckPOST(message);
                        break;
                    case SET_MILLIVOLTS:
                        setMillivolts(message);
                        break;
                    case SET_TEMPERATURE:
                        setTemperature(message);
                        break;
                    case SET_BATTERY:
                        setBattery(message);
                        break;
                    case QUIT:
                        quitThread();
                        break;
                    default:
                        ZLog.ERROR(TAG, "Handler: Unknown command " + message.what);
                        break;
                }
            }
        };

        // Queues the first tick; systemTick then reschedules itself.
        mRequestHandler.sendMessage(mRequestHandler.obtainMessage(THREAD_TICK));

        Looper.loop(); // Waits indefinitely, until we tell it to quit
    }

    private void systemTick(Message message) {
        // This method will be invoked every TICK_PERIOD_MS milliseconds
        advertisingPacketResponse();
        // The next tick is scheduled after this packet is sent, so the period counts from the end
        // of this tick, and a request that busy-waits delays the next tick by its wait.
        mRequestHandler.sendMessageDelayed(mRequestHandler.obtainMessage(THREAD_TICK), TICK_PERIOD_MS);
    }

    private void advertisingPacketResponse() {
        // Each tick builds a new packet from the current metadata and log rows.
        TestAdvertisingPacket packet = new TestAdvertisingPacket(mMacAddress, mLogMeta, mLogs);

        // Set these values as dictated by the request handlers and private variables
        packet.batteryPercent = mBatteryLevel;
        packet.poweredOn = mIsPowered;
        packet.millivolts = mElectrodeMillivolts;
        packet.temperatureCelsius = mTemperatureCelsius;
        packet.isExternalThermometer = true; // always assume this for the simulator

        // Logging simulation
        Date now = new Date();
        packet.isThisReadingToBeLogged = false;
        // The packet reports logging while the schedule is enabled and the stop time is ahead,
        // even before the start time has come.
        packet.isLogging = mLogMeta.enabled &&
                (new Date()).before(mLogMeta.stopLoggingAt);

        // Requiring logPeriod > 0 also keeps the modulo and division below from dividing by zero.
        if (mLogMeta.logPeriod > 0 && mLogMeta.startLoggingAt.before(now)) {
            // Log for this period if:
            // (1) it is after the scheduled logging time and
            // (2) it is before the scheduled stop logging time, and
            // (3) it is on the scheduled logging period
            if (now.before(mLogMeta.stopLoggingAt)) {
                long delta = now.getTime() - mLogMeta.startLoggingAt.getTime();
                // A row is logged when the whole seconds since the start are a multiple of the
                // period. Example: with period 5, 15.4 s after the start gives 15 % 5 == 0, so row
                // index 15 / 5 = 3 is added; at 16.4 s nothing is logged.
                if ((delta / 1000) % mLogMeta.logPeriod == 0) {
                    packet.isThisReadingToBeLogged = true;
                    int index = (int) (delta / 1000 / mLogMeta.logPeriod);
                    TestLogRow row = new TestLogRow(index, packet.temperatureCelsius, packet.millivolts);
                    mLogs.add(row);
                    // Each added row advances nextSampleIndex once, and the start request resets
                    // both, so retrieval can read mLogs by position up to nextSampleIndex.
                    mLogMeta.nextSampleIndex++; // update meta data
                }
            } else {
                // Past the stop time the schedule switches itself off.
                mLogMeta.enabled = false;
            }
        }

        packet.setAdvertisingRecord();

        // Send to this.mResponseHandler
        mResponseHandler.sendMessage(mResponseHandler.obtainMessage(ADVERTISING_PACKET, packet));
    }

    private void powerOnRequest(Message message) {
        ZLog.INFO(TAG, "powerOnRequest() - message = " + message.toString());

        // Busy-waits before changing power state and replying; no ticks or other requests are
        // handled meanwhile.
        waitAfter(POWER_CHANGE_WAIT_MS);

        mIsPowered = true;

        // Send to this.mResponseHandler
        mResponseHandler.sendMessage(mResponseHandler.obtainMessage(POWER_ON));
    }

    private void powerOffRequest(Message message) {
        ZLog.INFO(TAG, "powerOffRequest() - message = " + message.toString());

        waitAfter(POWER_CHANGE_WAIT_MS);

        mIsPowered = false;

        // Send to this.mResponseHandler
        mResponseHandler.sendMessage(mResponseHandler.obtainMessage(POWER_OFF));
    }

    private void startLoggingRequest(Message message) {
        ZLog.INFO(TAG, "startLoggingRequest() - message = " + message.toString());

        TestCapData.StartLoggingTestCapRequestData data =
                (TestCapData.StartLoggingTestCapRequestData) message.obj;

        if (data != null) {
            Date start = data.start;
            Date end = data.end;
            int periodSeconds = data.periodSeconds;

            if (start != null && end != null) {
                long timeNowMs = System.currentTimeMillis();
                int timeNowSeconds = (int) (timeNowMs / 1000);
                // Start and end become whole-second offsets from now, and a start in the past is
                // clamped to now. Example: a start 10 s ago gives offset 0, so logging begins at
                // once.
                int startOffsetSeconds = (int) (start.getTime() / 1000) - timeNowSeconds;
                if (startOffsetSeconds < 0)
                    startOffsetSeconds = 0;
                int endOffsetSeconds = (int) (end.getTime() / 1000) - timeNowSeconds;

                // The session id cycles through 0 to 7: after 7 the increment gives 8, and masking
                // with 7 wraps it to 0.
                mLogMeta.sessionIdentifier++;
                mLogMeta.sessionIdentifier &= 7; // mask out only the lowest three bits
                mLogMeta.epoch = new Date();
                mLogMeta.startLoggingAt = new Date(timeNowMs + ((long) startOffsetSeconds * 1000));
                mLogMeta.logPeriod = periodSeconds;
                mLogMeta.stopLoggingAt = new Date(timeNowMs + ((long) endOffsetSeconds * 1000));
                // Adding back the subtracted now makes this the end time in whole seconds since
                // 1970.
                mLogMeta.totalTimePeriod = timeNowSeconds + endOffsetSeconds;
                mLogMeta.nextSampleIndex = 0;
                mLogMeta.enabled = true;
                mLogMeta.batteryLevel = 75; // Start logging begins with a lower battery value

                // Old rows are dropped together with the nextSampleIndex reset above, so row
                // positions start again at 0.
                mLogs.clear();

                // After the wait, the reply carries the live metadata object itself, which later
                // ticks keep changing.
                waitAfter(TOGGLE_LOGGING_WAIT_MS);

                // Send to this.mResponseHandler
                mResponseHandler.sendMessage(mResponseHandler.obtainMessage(START_LOGGING, mLogMeta));
            } else {
                // Missing data is only logged and no START_LOGGING reply is sent.
                ZLog.ERROR(TAG, "startLoggingRequest(): some request data was missing - start = " + start + ", end = " + end + ", periodSeconds = " + periodSeconds);
            }
        } else {
            ZLog.ERROR(TAG, "startLoggingRequest(): could not get request data");
        }
    }

    private void stopLoggingRequest(Message message) {
        ZLog.INFO(TAG, "stopLoggingRequest() - message = " + message.toString());

        // Only the enabled flag is cleared; recorded rows and schedule dates stay available for
        // retrieval.
        waitAfter(TOGGLE_LOGGING_WAIT_MS);

        mLogMeta.enabled = false;

        // Send to this.mResponseHandler
        mResponseHandler.sendMessage(mResponseHandler.obtainMessage(STOP_LOGGING));
    }

    private void retrieveLogMetaDataRequest(Message message) {
        ZLog.INFO(TAG, "retrieveLogMetaDataRequest() - message = " + message.toString());

        // Replies with every recorded row: one message per row after this wait, with 50 ms between
        // rows, each a retrieved LogRowResponseData under the current session id.
        waitAfter(RETRIEVE_LOG_META_DATA_WAIT_MS);

        // Send the log data back, one row at a time, as if it were running over multiple advertising packets
        for (int i = 0; i < mLogMeta.nextSampleIndex; i++) {

            waitAfter(GET_LOG_RETRIEVAL_WAIT_MS);

            TestLogRow row = mLogs.get(i);

            // A null row is answered by resending the metadata under the START_LOGGING code
            // instead of a row.
            if (null == row) {
                mResponseHandler.sendMessage(mResponseHandler.obtainMessage(START_LOGGING, mLogMeta));
            } else {
                ZLog.DEBUG(TAG, "retrieveLogMetaData(): Reporting " + row.toString());
                // The row's readings are converted through the advertising packet's ADC encoders
                // and packed into ints, giving the raw values a retrieved row carries.
                TestCapData.LogRowResponseData data = new TestCapData.LogRowResponseData();
                data.isLoggedValue = true;
                data.sessionId = mLogMeta.sessionIdentifier;
                data.rowIndex = row.index;
                data.isRetrieved = true;

                // values we would get back if we were calling the actual service
                int tempBytes = AdvertisingPacketTransport.byteArrayToInt(Arrays.asList(TestAdvertisingPacket.Core.convertMultipleOf5TemperatureToADCValue(row.temperatureCelsius)), 0, 2, true);
                int adcBytes = AdvertisingPacketTransport.byteArrayToInt(Arrays.asList(TestAdvertisingPacket.Core.convertMillivoltsToADCValues(row.millivolts)), 0, 3, true);

                data.rawADC = adcBytes;
                data.temperatureADC = tempBytes;

                mResponseHandler.sendMessage(mResponseHandler.obtainMessage(RETRIEVE_LOG_META_DATA, data));
            }
        }
    }

    private void retrieveLogsRequest(Message message) {
        ZLog.INFO(TAG, "retrieveLogsRequest() - message = " + message.toString());

        TestCapData.RetrieveMissingLogRowsTestCapRequestData data =
                (TestCapData.RetrieveMissingLogRowsTestCapRequestData) message.obj;

        if (data != null) {
            // Rows are replayed from firstLogIndex up to nextSampleIndex; a start index at or past
            // the end sends nothing, and a negative one makes mLogs.get throw.
            int startIndex = data.firstLogIndex;

            waitAfter(RETRIEVE_MISSING_LOG_ROWS_WAIT_MS);

            // Send all of the missing log rows back all at once
            for (int i = startIndex; i < mLogMeta.nextSampleIndex; i++) {
                waitAfter(GET_LOG_RETRIEVAL_WAIT_MS);
                TestLogRow row = mLogs.get(i);

                if (null != row) {
                    TestCapData.LogRowResponseData logRowData = new TestCapData.LogRowResponseData();
                    logRowData.isLoggedValue = true;
                    logRowData.sessionId = mLogMeta.sessionIdentifier;
                    logRowData.rowIndex = row.index;
                    logRowData.isRetrieved = true;

                    // values we would get back if we were calling the actual service
                    int tempBytes = AdvertisingPacketTransport.byteArrayToInt(Arrays.asList(TestAdvertisingPacket.Core.convertMultipleOf5TemperatureToADCValue(row.temperatureCelsius)), 0, 2, true);
                    int adcBytes = AdvertisingPacketTransport.byteArrayToInt(Arrays.asList(TestAdvertisingPacket.Core.convertMillivoltsToADCValues(row.millivolts)), 0, 3, true);

                    logRowData.rawADC = adcBytes;
                    logRowData.temperatureADC = tempBytes;
                    mResponseHandler.sendMessage(mResponseHandler.obtainMessage(RETRIEVE_LOGS, logRowData));
                } else {
                    ZLog.ERROR(TAG, "retrieveLogsRequest(): could not find log row");
                }
            }
        } else {
            ZLog.ERROR(TAG, "retrieveLogsRequest(): no request data was supplied");
        }
    }

    private void setSerialCheckPOST(Message message) {
        ZLog.INFO(TAG, "setSerialCheckPOST() - message = " + message.toString());

        //fetch the message object
        TestCapData.SetCapSerialRequestData data = (TestCapData.SetCapSerialRequestData) message.obj;

        if (data != null) {
            String serialNumber = data.serialNumber;

            if (serialNumber != null) {
                // The new serial replaces the MAC-derived one and renames the cap; GET_SERIAL and
                // the getters report it from then on.
                this.mSerialNumber = serialNumber;
                this.mBluetoothName = TEST_CAP_BLUETOOTH_NAME + this.mSerialNumber;

                // Fixed values standing in for what the set serial check post operation would read back
                TestCapData.SetSerialCheckPOSTResponseData serialCheckPostData = new TestCapData.SetSerialCheckPOSTResponseData();
                // The firmware version and POST status in the reply are fixed constants.
                serialCheckPostData.firmwareVersion = FIRMWARE_VERSION;
                serialCheckPostData.postStatus = POST_STATUS;

                // Send to this.mResponseHandler
                mResponseHandler.sendMessage(mResponseHandler.obtainMessage(SET_SERIAL_CHECK_POST, serialCheckPostData));
            } else {
                ZLog.ERROR(TAG, "setSerialCheckPOST(): serial number that was supplied is null");
            }

        } else {
            ZLog.ERROR(TAG, "setSerialCheckPOST(): no request data was supplied");
        }
    }

    private void getSerial(Message message) {
        ZLog.INFO(TAG, "getSerial() - message = " + message.toString());

        TestCapData.GetSerialResponseData data = new TestCapData.GetSerialResponseData();
        // Replies at once, with no simulated delay, with the current serial and name.
        data.serialNumber = this.mSerialNumber;
        data.bluetoothName = this.mBluetoothName;

        // Send to this.mResponseHandler
        mResponseHandler.sendMessage(mResponseHandler.obtainMessage(GET_SERIAL, data));
    }

    public String getSerial() {
        ZLog.DEBUG(TAG, "getSerial()");
        return mSerialNumber;
    }

    public String getBluetoothName() {
        ZLog.DEBUG(TAG, "getBluetoothName()");
        return mBluetoothName;
    }

    private void setMillivolts(Message message) {
        // the supplied value is truncated to a whole number of millivolts
        mElectrodeMillivolts = ((Double) message.obj).longValue();
    }

    private void setTemperature(Message message) {
        // Like millivolts, the Double is truncated toward zero, e.g. 25.9 becomes 25 °C and -3.7
        // becomes -3.
        mTemperatureCelsius = ((Double) message.obj).longValue();
    }

    private void setBattery(Message message) {
        // byteValue keeps only the low 8 bits of the Integer, so 0 to 127 pass unchanged while 300
        // becomes 44.
        mBatteryLevel = ((Integer) message.obj).byteValue();
    }


    private void handleAdvertisingPacketRequest(Message message) {
        ZLog.INFO(TAG, "handleAdvertisingPacketRequest() - message = " + message.toString());
    }

    /**
     * Null until run() has created the handler, so callers must wait for the thread to start
     * before sending requests.
     */
    public Handler getRequestHandler() {
        return mRequestHandler;
    }

    private void waitAfter(int milliseconds) {
        // Spins on this thread instead of posting a delayed reply, so no other request and no tick
        // is handled until the wait ends.
        long stopWaitingAtSys_ms = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < stopWaitingAtSys_ms) {
            // do nothing
        }
    }

    private void quitThread() {
        // Drops all queued requests and the pending tick before the loop stops, which ends run().
        mRequestHandler.removeCallbacksAndMessages(null);
        // run() prepares its own looper, so HandlerThread.quit() would wait forever for one.
        Looper.myLooper().quit();
    }

}
