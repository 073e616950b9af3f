/*
 * Drives a simulated cap by posting request codes and payload objects to the TestCapSimulator
 * thread's request handler, and handles its replies on a main-looper Handler. Each public request
 * method packs its arguments into a TestCapData request object, or none, and calls
 * sendRequestToTestCap. Replies are dispatched by the same code constants to private response
 * methods. Those methods update mCap, broadcast intents carrying serial, name or POST results, or
 * inject advertising packets into BTServiceHelper. The simulator starts through
 * startValuesGeneratorThread, either from the constructor or from a caller. Requests made before
 * its request handler exists are logged and dropped.
 */
package com.tordaro.blue;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.threads.TestCapSimulator;
import com.tordaro.blue.util.TestAdvertisingPacket;
import com.tordaro.blue.util.TestCapData;
import com.tordaro.blue.util.ZLog;

import java.util.Date;

/**
 * Transport that exchanges requests and responses with a simulated cap
 * running in a TestCapSimulator thread.
 */
 public abstract class TestBTTransport extends TestTransport {

    private static final String TAG = "TestBTTransport";

    /**
     * The handler is bound to the main looper, so every simulator reply, and each call it makes
     * into mCap, runs on the main thread.
     */
    private Handler mResponseHandler;
    /**
     * The simulator is created in the constructor but runs only once startValuesGeneratorThread
     * calls start().
     */
    private TestCapSimulator mTestCapSimulator;

    private String mMacAddress;

    /**
     * The flag is static and read only in the constructor. It must be set before a transport is
     * created for the simulator to start automatically, and it applies to every later instance.
     */
    private static boolean mAutonomousAdvertisingPackets = false;

    public static void setAutonomousAdvertisingPackets(boolean isAutonomous) {
        mAutonomousAdvertisingPackets = isAutonomous;
    }


    public TestBTTransport(final Context context, String macAddress) {
        super(context);
        ZLog.INFO(TAG, "TestBTTransport()");

        mMacAddress = macAddress;

        // THREAD_READY is only logged. Any code without a case falls through to the empty default
        // and is ignored.
        mResponseHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case TestCapSimulator.THREAD_READY:
                    ZLog.INFO(TAG, "Thread is ready!");
                    break;
                case TestCapSimulator.ADVERTISING_PACKET:
                    advertisingPacketResponse(msg);
                    break;
                case TestCapSimulator.POWER_ON:
                    powerOnResponse(msg);
                    break;
                case TestCapSimulator.POWER_OFF:
                    powerOffResponse(msg);
                    break;
                case TestCapSimulator.START_LOGGING:
                    startLoggingResponse(msg);
                    break;
                case TestCapSimulator.STOP_LOGGING:
                    stopLoggingResponse(msg);
                    break;
                case TestCapSimulator.RETRIEVE_LOG_META_DATA:
                    retrieveLogMetaDataResponse(msg);
                    break;
                case TestCapSimulator.RETRIEVE_LOGS:
                    retrieveLogsResponse(msg);
                    break;
                case TestCapSimulator.SET_SERIAL_CHECK_POST:
                    setSerialAndCheckPOSTResponse(msg);
                    break;
                case TestCapSimulator.GET_SERIAL:
                    getSerialResponse(msg);
                    break;
                default:
                }
            }
        };

        mTestCapSimulator =
                new TestCapSimulator("TestCap", mResponseHandler, macAddress);

        if (mAutonomousAdvertisingPackets) {
            startValuesGeneratorThread();
        }
    }

    @Override
    public TordaroConnection createConnection() {
        return new TestConnection();
    }

    @Override
    public void setPowerMode(Cap.CapPowerMode powerMode) {
        // Any mode other than POWER_UP is sent as POWER_OFF.
        int commandCode = powerMode == Cap.CapPowerMode.POWER_UP ? TestCapSimulator.POWER_ON : TestCapSimulator.POWER_OFF;
        sendRequestToTestCap(commandCode, null);
    }

    /**
     * Power replies are only logged, and mCap's powered state is not changed here.
     */
    private void powerOnResponse(Message msg) {
        ZLog.INFO(TAG, "handlePowerOnRequest() - message = " + msg.toString());
    }

    private void powerOffResponse(Message msg) {
        ZLog.INFO(TAG, "handlePowerOffRequest() - message = " + msg.toString());
    }

    @Override
    public void startLogging(final Date startDate, final int loggingPeriodSeconds,
                             final Date endDate) {
        TestCapData.StartLoggingTestCapRequestData startLoggingTestCapRequestData =
                new TestCapData.StartLoggingTestCapRequestData();

        startLoggingTestCapRequestData.start = startDate;
        startLoggingTestCapRequestData.periodSeconds = loggingPeriodSeconds;
        startLoggingTestCapRequestData.end = endDate;

        sendRequestToTestCap(TestCapSimulator.START_LOGGING,
                             startLoggingTestCapRequestData);
    }

    /**
     * The reply is dropped with a warning while mCap is not powered. Otherwise msg.obj must be a
     * Cap.LogMetadata, which is handed to mCap.
     */
    private void startLoggingResponse(Message msg) {
        ZLog.INFO(TAG, "startLoggingResponse() - message = " + msg.toString());
        if (mCap.isPowered()) {
            Cap.LogMetadata responseData =
                    (Cap.LogMetadata) msg.obj;

            if (responseData
                    != null) {
                mCap.onLogMetaDataReceived(responseData);
            } else {
                ZLog.ERROR(TAG, "startLoggingResponse(): Could not get response data");
            }
        } else {
            ZLog.WARNING(TAG, "startLoggingResponse(): Could not start logging because Cap is not powered");
        }
    }

    @Override
    public void stopLogging() {
        ZLog.DEBUG(TAG, "stopLoggingResponse()");

        sendRequestToTestCap(TestCapSimulator.STOP_LOGGING, null);
    }

    private void stopLoggingResponse(Message msg) {
        ZLog.INFO(TAG, "stopLoggingResponse() - message = " + msg.toString());
    }

    @Override
    public void retrieveLogMetaData() {
        ZLog.DEBUG(TAG, "retrieveLogMetaData()");

        sendRequestToTestCap(TestCapSimulator.RETRIEVE_LOG_META_DATA, null);
    }

    /**
     * Expects a LogRowResponseData in msg.obj and forwards its fields to
     * mCap.onRequestedLogRetrieved only while the cap is powered. A null payload is logged and
     * dropped.
     */
    private void retrieveLogMetaDataResponse(Message msg) {
        ZLog.INFO(TAG, "retrieveLogMetaDataResponse() - message = " + msg.toString());

        if (mCap.isPowered()) {
            TestCapData.LogRowResponseData logRowResponseData =
                    (TestCapData.LogRowResponseData) msg.obj;

            if (logRowResponseData
                    != null) {
                mCap.onRequestedLogRetrieved(logRowResponseData.isLoggedValue,
                                            logRowResponseData.sessionId,
                                            logRowResponseData.rowIndex,
                                            logRowResponseData.rawADC,
                                            logRowResponseData.temperatureADC,
                                            logRowResponseData.isRetrieved);
            } else {
                ZLog.ERROR(TAG, "retrieveLogMetaDataResponse(): Could not get response data");
            }
        } else {
            ZLog.WARNING(TAG, "retrieveLogMetaDataResponse(): Could not start logging because Cap is not powered");
        }
    }

    @Override
    public void retrieveLogs(final int firstLogIndex) {
        TestCapData.RetrieveMissingLogRowsTestCapRequestData retrieveMissingLogRowsTestCapRequestData =
                new TestCapData.RetrieveMissingLogRowsTestCapRequestData();
        retrieveMissingLogRowsTestCapRequestData.firstLogIndex = firstLogIndex;

        sendRequestToTestCap(TestCapSimulator.RETRIEVE_LOGS,
                             retrieveMissingLogRowsTestCapRequestData);
    }

    /**
     * Log-row replies reuse the metadata handling, so a RETRIEVE_LOGS reply must carry the same
     * LogRowResponseData payload.
     */
    private void retrieveLogsResponse(Message msg) {
        ZLog.INFO(TAG, "retrieveLogsResponse() - message = " + msg.toString());
        retrieveLogMetaDataResponse(msg);
    }

    @Override
    public void setSerialAndCheckPOST(final String serialNumber) {
        TestCapData.SetCapSerialRequestData setCapSerialRequestData = new TestCapData.SetCapSerialRequestData();
        setCapSerialRequestData.serialNumber = serialNumber;

        sendRequestToTestCap(TestCapSimulator.SET_SERIAL_CHECK_POST, setCapSerialRequestData);
    }

    /**
     * Unlike the logging replies, this does not check whether the cap is powered. With a payload,
     * it broadcasts the POST status and firmware version and then returns the transport to IDLE.
     * Without one, the state is left unchanged.
     */
    private void setSerialAndCheckPOSTResponse(Message msg) {
        ZLog.INFO(TAG, "setSerialAndCheckPOSTResponse() - message = " + msg.toString());

        TestCapData.SetSerialCheckPOSTResponseData setSerialCheckPOSTResponseData =
                (TestCapData.SetSerialCheckPOSTResponseData) msg.obj;

        if (setSerialCheckPOSTResponseData
                != null) {
            final int firmwareVersion = setSerialCheckPOSTResponseData.firmwareVersion;
            final int postStatus = setSerialCheckPOSTResponseData.postStatus;
            final Intent intent = new Intent("com.tordaro.blue.ACTION_CAP_TESTER_POST");
            intent.putExtra("com.tordaro.blue.EXTRA_CAP_TESTER_POST_STATUS", postStatus);
            intent.putExtra("com.tordaro.blue.EXTRA_FIRMWARE_VERSION", firmwareVersion);
            getContext().sendBroadcast(intent);

            mCap.mTransport.setOperationState(OperationState.IDLE, true);
        } else {
            ZLog.ERROR(TAG, "setSerialAndCheckPOSTResponse(): response data was not found");
        }
    }

    @Override
    public void getSerial() {
        ZLog.DEBUG(TAG, "getSerial()");

        // When the simulator has no request handler yet, nothing is sent, so a serial and name are
        // derived from the MAC and broadcast at once.
        final boolean isSent = sendRequestToTestCap(TestCapSimulator.GET_SERIAL, null);
        if (!isSent) {
            ZLog.VERBOSE(TAG, "getSerial(): No Handler yet, about to send ACTION_GET_CAP_NAME");
            final String serialNumber = createSerial();
            final String bluetoothName = createBluetoothName(serialNumber);
            sendGetSerialResponse(serialNumber, bluetoothName);
        } else {
            ZLog.INFO(TAG, "getSerial(): request to TestCapSimulator was sent");
        }
    }

    /**
     * Both the serial and the name must be present. A reply missing either is logged, no broadcast
     * is sent, and the operation state stays as it was.
     */
    private void getSerialResponse(Message msg) {
        ZLog.INFO(TAG, "getSerialResponse() - message = " + msg.toString());

        TestCapData.GetSerialResponseData getSerialResponseData =
                (TestCapData.GetSerialResponseData) msg.obj;

        if (getSerialResponseData
                != null) {
            final String serialNumber = getSerialResponseData.serialNumber;
            final String bluetoothName = getSerialResponseData.bluetoothName;

            if (serialNumber != null && bluetoothName != null) {
                sendGetSerialResponse(serialNumber, bluetoothName);
            } else {
                ZLog.ERROR(TAG, "getSerialResponse(): serialNumber or bluetoothname was not supplied in response");
            }
        } else {
            ZLog.ERROR(TAG, "getSerialResponse(): response data was not found");
        }
    }

    /**
     * The local fallback and the simulator reply both end here, so both broadcast the same intent,
     * take the MAC extra from mCap's DTO id, and set the state to IDLE.
     */
    private void sendGetSerialResponse(String serialNumber, String bluetoothName) {
        final Intent intent = new Intent("com.tordaro.blue.ACTION_GET_CAP_NAME");
        intent.putExtra("com.tordaro.blue.EXTRA_SERIAL_NUMBER", serialNumber);
        intent.putExtra(".extra_cap_name_bt", bluetoothName);
        intent.putExtra(".extra_cap_mac", mCap.getDTO().id);

        getContext().sendBroadcast(intent);

        mCap.mTransport.setOperationState(OperationState.IDLE, true);
    }

    /**
     * A packet with a MAC and a non-empty record is passed to BTServiceHelper.injectScanResult. If
     * the helper singleton does not exist yet, the packet is discarded with a warning.
     */
    private void advertisingPacketResponse(final Message msg) {
        TestAdvertisingPacket testAdvertisingPacket =
                (TestAdvertisingPacket) msg.obj;

        if (testAdvertisingPacket != null) {
            final String mac = testAdvertisingPacket.getMACAddress();
            final int rssi = testAdvertisingPacket.getRSSI();
            final byte[] advertisingRecord = testAdvertisingPacket.getAdvertisingRecord();

            if (mac != null && advertisingRecord.length > 0) {
                if (BTServiceHelper.getInstance() != null) {
                    BTServiceHelper.getInstance().injectScanResult(mac, rssi, advertisingRecord);
                } else {
                    ZLog.WARNING(TAG, "advertisingPacketResponse(): BTServiceHelper is not ready yet");
                }
            } else {
                ZLog.ERROR(TAG, "advertisingPacketResponse(): properties in broadcast object were not defined");
            }
        } else {
            ZLog.ERROR(TAG, "advertisingPacketResponse(): response data was not found");
        }
    }

    /**
     * Returns true only when the request handler exists and accepts the message. A null
     * requestData sends a message with just the code; otherwise the payload travels in obj.
     */
    private boolean sendRequestToTestCap(final int requestCode, final Object requestData) {
        boolean isMessageSent = false;
        if (mTestCapSimulator.getRequestHandler() != null) {
            if (requestData != null) {
                isMessageSent = mTestCapSimulator.getRequestHandler().sendMessage(mTestCapSimulator.getRequestHandler().obtainMessage(requestCode, requestData));
            } else {
                isMessageSent = mTestCapSimulator.getRequestHandler().sendMessage(mTestCapSimulator.getRequestHandler().obtainMessage(requestCode));
            }
        } else {
            ZLog.WARNING(TAG, "sendRequestToTestCap(): Request Handler is not ready yet");
        }

        return isMessageSent;
    }

    /**
     * Name and address return the same string: "TestCap " followed by the MAC passed to the
     * constructor.
     */
    @Override
    public String getRemoteDeviceName() {
        return "TestCap " + mMacAddress;
    }

    @Override
    public String getRemoteDeviceAddress() {
        return "TestCap " + mMacAddress;
    }

    @Override
    public void startValuesGeneratorThread() {
        ZLog.DEBUG(TAG, "startValuesGeneratorThread()");
        mTestCapSimulator.start();
    }

    @Override
    public void stopValuesGeneratorThread() {
        ZLog.INFO(TAG, "stopValuesGeneratorThread(): attempting to stop values generator");
        // Stopping is itself a QUIT request, so it has no effect while the simulator's request
        // handler is not ready.
        sendRequestToTestCap(TestCapSimulator.QUIT, null);
    }

    @Override
    public void setMillivolts(double millivolts) {
        // The value is boxed so it can travel as the message's obj payload; the battery and
        // temperature setters do the same.
        sendRequestToTestCap(TestCapSimulator.SET_MILLIVOLTS, new Double(millivolts));
    }

    @Override
    public void setBatteryPercent(int batteryPercent) {
        sendRequestToTestCap(TestCapSimulator.SET_BATTERY, new Integer(batteryPercent));
    }

    @Override
    public void setTemperature(double temperature) {
        sendRequestToTestCap(TestCapSimulator.SET_TEMPERATURE, new Double(temperature));
    }

    private String createSerial() {

        // Takes the sixth colon-separated field, so "AA:BB:CC:DD:EE:FF" gives "FF". The MAC must
        // therefore have at least six fields.
        return mMacAddress.split(":")[5];
    }

    private String createBluetoothName(String serial) {

        // The name is a fixed label followed by the serial, so the serial "FF" ends the name with
        // " FF".
        return "TRUEscience testcap " + serial;
    }

    @Override
    protected boolean isConnected() {
        // Reports connected unconditionally, whatever the simulator's state.
        return true;
    }

    @Override
    protected void removeAllResponsesForCommand(final Command command) {
    }


    /**
     * Connection returned by createConnection. Its disconnect and close do nothing.
     */
    public class TestConnection extends TordaroConnection {

        public TestConnection() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public void close() {
        }

    }
}
