/*
 * Parses Bluetooth LE advertising packets from a cap and runs a queue of commands over a
 * connection. Raw advertising bytes are split into length/type/data structures. Flags records are
 * checked, and 128-bit service-data records are matched against two known UUIDs; readings or log
 * entries are then decoded, passed to the Cap, and the range state is raised to IN_RANGE. Static
 * helpers report whether a packet comes from such a device and which product ID it carries.
 * Subclasses queue Command objects through executeCommand, and the head of the queue holds the
 * connection, which is passed on as commands complete or are cancelled. onSysTickReceived drives
 * the out-of-range check and the command and connection timeout and retry counters.
 */
package com.tordaro.blue;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.tordaro.blue.bluetooth.BTCommsService;
import com.tordaro.blue.database.ProductIDCodes;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * An abstract class for interacting with a cap over Bluetooth.
 */
public abstract class AdvertisingPacketTransport {
    /**
     * The UUID that marks a reading record, which carries it as the first 16 bytes of its 128-bit
     * service data.
     */
    public static final byte[] VALUE_24_BIT_AND_TEMPERATURE_UUID = new byte[]{(byte) 0x84, (byte) 0xDE, (byte) 0xAA, (byte) 0x01, (byte) 0x52, (byte) 0x96, (byte) 0x11, (byte) 0xE3, (byte) 0x9C, (byte) 0xBE, (byte) 0x00, (byte) 0x02, (byte) 0xA5, (byte) 0xD5, (byte) 0xC5, (byte) 0x1B};
    /**
     * Holds 14 entries, so compareBytes against it can only succeed with an amount of 14 or less;
     * logging records are matched on their first 14 bytes.
     */
    public static final byte[] VALUE_24_BIT_AND_TEMPERATURE_LOGGING_UUID = new byte[]{(byte) 0xf6, (byte) 0x53, (byte) 0x32, (byte) 0x46, (byte) 0xba, (byte) 0x2e, (byte) 0x42, (byte) 0xdf, (byte) 0xb3, (byte) 0x89, (byte) 0x13, (byte) 0x69, (byte) 0xb1, (byte) 0x86};


    /**
     * Values of the type byte that follows each length byte. extractADStructure keeps only FLAGS
     * and SERVICE_DATA_128_BIT and returns null for all other types.
     */
    public static final int AD_TYPE_FLAGS = 0x01;
    public static final int AD_TYPE_SERVICE_DATA_16_BIT = 0x16;
    public static final int AD_TYPE_SERVICE_DATA_32_BIT = 0x20;
    public static final int AD_TYPE_SERVICE_DATA_128_BIT = 0x21;

    private static final String TAG = "AdvertisingPacketTransport";

    /**
     * Various timeout constants
     */
    private static final int CONNECTION_TIMEOUT_MS = 22000;
    /**
     * These limits are compared with counters that timeoutCheck raises by
     * BTCommsService.TICK_PERIOD_MS on each tick, not with clock time.
     */
    private static final int COMMAND_TIMEOUT_MS = 3000;
    /**
     * A timeout cancels only when its retry counter already equals this value. The counter goes
     * 0→1→2→3 on the first three expiries, so the fourth expiry in a row cancels.
     */
    private static final int RETRY_COUNT = 3;

    public final int RESPONSE_TIMEOUT_PERIOD = 35000;

    private Context mContext;
    /**
     * Starts out of range. Only a matching 128-bit record moves it to IN_RANGE, and
     * onSysTickReceived moves it back after TIMEOUT_MS without data.
     */
    private RangeState mRangeState = RangeState.OUT_OF_RANGE;
    /**
     * Stays null until setCap sets IDLE or POWERED_OFF.
     */
    private OperationState mOperationState;
    private boolean mCancelled = false;
    private AsyncTask<Integer, Integer, Void> mTimerTask;

    /**
     * Timeout accumulators and retry counts, advanced in timeoutCheck and zeroed by
     * resetTimeoutCommand and resetTimeoutConnection.
     */
    private int mTimeoutConnectionMs = 0;
    private int mTimeoutCommandMs = 0;
    private int mRetriesConnection = 0;
    private int mRetriesCommand = 0;
    /**
     * The head (index 0) is the command holding the live connection. executeCommand appends to
     * this list, and onCommandCompleted removes from it.
     */
    private List<Command> mCommandsInProgress = new ArrayList<>();

    public RangeState getRangeState() {
        return mRangeState;
    }

    public OperationState getOperationState() {
        return mOperationState;
    }

    /**
     * Calls onChange(true) only on a real change, so repeated records from an in-range cap produce
     * no callbacks.
     */
    protected void setRangeState(RangeState rangeState) {
        if (mRangeState != rangeState) {
            mRangeState = rangeState;

            if (mCallback != null) {
                mCallback.onChange(true);
            }
        }
    }

    /**
     * The listener hears only real changes, and updateUI is passed straight to onChange.
     */
    protected void setOperationState(OperationState operationState, boolean updateUI) {
        if (mOperationState != operationState) {
            mOperationState = operationState;

            if (mCallback != null) {
                mCallback.onChange(updateUI);
            }
        }
    }

    /**
     * If no data arrives through processReceivedData for longer than this, the next tick marks the
     * cap out of range.
     */
    public static final long TIMEOUT_MS = 40000; //40s

    /**
     * Set only by processReceivedData. It starts at 0, so ticks before any data find the timeout
     * already passed.
     */
    protected long mLastDataReceivedTimestamp;

    /**
     * Transport callbacks
     */
    public interface TransportCallback {
        void onDeviceVisibilityChanged(boolean inRange);

        void onError();

        void onConnecting();

        void onConnected();

        void onDisconnected(int status);

        void onChange(boolean isPrimaryDataUpdate);

        void onRequestedLogRetrieved(boolean isLoggedValue, int sessionId, int rowIndex, int millivoltAdc, int temperatureAdc, boolean isRetrieved);

        void onLogMetaDataReceived(Cap.LogMetadata metaData);
    }

    /**
     * onConnecting, onConnected, onError and onDisconnected use this without a null check, so a
     * listener must be set before commands run or are cancelled.
     */
    protected TransportCallback mCallback;


    protected Cap mCap;

    protected AdvertisingPacketTransport(Context context) {
        mContext = context;
    }

    /**
     * The cap must be non-null. Its power state picks the first operation state, and the listener
     * is notified with updateUI true.
     */
    public void setCap(Cap cap) {
        mCap = cap;
        if (mCap.isPowered())
            setOperationState(OperationState.IDLE, true);
        else
            setOperationState(OperationState.POWERED_OFF, true);

    }

    abstract public void stopLogging();

    abstract public void retrieveLogMetaData();

    abstract public void retrieveLogs(int logIndex);

    abstract public void startLogging(Date loggingStartTime, int loggingFrequencyInSeconds, Date loggingScheduledFinishTime);

    protected Context getContext() {
        return mContext;
    }

    public void setTransportListener(TransportCallback callback) {
        mCallback = callback;
    }


    protected abstract boolean isConnected();

    public boolean isWithinCommsRange() {
        if (RangeState.IN_RANGE == mRangeState) {
            return true;
        } else {
            return false;
        }
    }

    abstract public void disconnectFromCap();

    abstract public void commissionCap();


    /**
     * Records the time of reception and parses the received advertising data.
     *
     * @param data
     * @throws IndexOutOfBoundsException
     */
    public void processReceivedData(Cap cap, byte[] data) throws IndexOutOfBoundsException {
        // Only this entry point updates the timestamp. Calling doProcessReceivedData directly
        // parses the data without keeping the cap in range.
        mLastDataReceivedTimestamp = System.currentTimeMillis();

        doProcessReceivedData(cap, data);
    }

    public void doProcessReceivedData(Cap cap, byte[] data) throws IndexOutOfBoundsException {
        // Boxes the bytes into a list so that one shared iterator can be handed to each extraction
        // call. The loop runs until that iterator is exhausted.
        List<Byte> receivedData = new ArrayList<>(data.length);
        for (int index = 0; index < data.length; index++) {
            receivedData.add(data[index]);
        }
        Iterator<Byte> iterator = receivedData.iterator();
        while (iterator.hasNext()) {
            // Null results are skipped; only non-null structures reach the parser.
            ADStructure adStructure = BTTransport.extractADStructure(iterator);
            if (adStructure != null) {
                // handle this advertising packet accordingly.
                doParseAdvertisingStructure(cap, adStructure);
            }
        }
    }


    protected void doParseAdvertisingStructure(Cap cap, ADStructure adStructure) throws IndexOutOfBoundsException {
        switch (adStructure.type) {
            case AD_TYPE_FLAGS:
                // A flags record has length 2 (the type byte plus one flags byte), so data holds
                // the single byte read below.
                if (adStructure.length == 2 && !adStructure.data.isEmpty())
                {
                    // byteValue is signed, so a flags byte with its top bit set compares as
                    // negative and goes to the warning.
                    int flagsValue = adStructure.data.get(0).byteValue();
                // Check that the BT transmitter is LE only - reject if it isn't
                    if ((flagsValue == 0x06) || (flagsValue == 0x04))
                    {
                        // accepted flags
                    } else
                    {
                        ZLog.WARNING(TAG,"Unrecognised flags sent by cap " + String.format("0x%02x", flagsValue));
                    }
                }

                break;
            case AD_TYPE_SERVICE_DATA_128_BIT:
                // Fewer than 16 bytes cannot hold the UUID, and extractByteArray would throw on
                // the subList.
                if (adStructure.data.size() < 16) {
                    ZLog.WARNING(TAG, "Advertising record too short for a 128-bit service UUID (" + adStructure.data.size() + " bytes) - ignoring");
                    break;
                }
                byte[] uuid = extractByteArray(adStructure.data,0,16);
                // A full 16-byte match selects a reading record.
                if (compareBytes(uuid,VALUE_24_BIT_AND_TEMPERATURE_UUID,16)) {
                    // The reading layout ends with the 2-byte logging count at offsets 24 and 25,
                    // so 26 bytes are the minimum extractDataAndProcess can read.
                    if (adStructure.data.size() < 26) {
                        ZLog.WARNING(TAG, "Advertising record too short for reading data (" + adStructure.data.size() + " bytes) - ignoring");
                        break;
                    }
                    // this is a 24 bit data
                    int flags = byteArrayToInt(adStructure.data,23,1,true);
                    // Any valid record marks the cap in range; setRangeState notifies the listener
                    // only on the transition.
                    if (getRangeState().equals(RangeState.OUT_OF_RANGE)) {
                        setRangeState(RangeState.IN_RANGE);
                    }
                    extractDataAndProcess(cap, adStructure);
                }else  if (compareBytes(uuid, VALUE_24_BIT_AND_TEMPERATURE_LOGGING_UUID, 14)) {
                    // Log records also read up to offset 25 (the type/value word at 24), so the
                    // same 26-byte minimum applies.
                    if (adStructure.data.size() < 26) {
                        ZLog.WARNING(TAG, "Advertising record too short for logging data (" + adStructure.data.size() + " bytes) - ignoring");
                        break;
                    }
                    if (getRangeState().equals(RangeState.OUT_OF_RANGE)) {
                        setRangeState(RangeState.IN_RANGE);
                    }
                    extractLogDataAndProcess(cap, adStructure);
                }else
                    {
                        // error we have no idea what this device is.
                        ZLog.ERROR(TAG, String.format("Unhandled 128-bit service UUID '%s'", uuid));
                    }

                break;
            default:
                // Types other than flags and 128-bit data arrive here only if the extractor
                // returned them, since extractADStructure in this class returns null for them.
                ZLog.ERROR(TAG, String.format("Unhandled Advertising Structure type %d (0x%02x)", adStructure.type, adStructure.type));
                break;
        }


    }

    /**
     * Parses a 24 bit reading and temperature structure and passes the values to the cap.
     *
     */
    protected void extractDataAndProcess(Cap cap, ADStructure adStructure) {



       // The 16-byte UUID becomes 32 lowercase hex characters, which are passed to the cap along
       // with the values.
       String advertisingServiceUUIDString = byteArrayToHexString(extractByteArray(adStructure.data, 0, 16));
       // Layout after the 16-byte UUID: millivoltAdc in 3 bytes at 16, temperature in 2 at 19, battery
       // at 21, test result id at 22, flags at 23, logging count in 2 at 24; all little-endian,
       // with the top byte sign-extended.
       int millivoltAdc = byteArrayToInt(adStructure.data, 16, 3, true);
       // Example: data bytes 0x10 0x27 0x00 at offset 16 give a millivoltAdc of 0x002710 = 10000.
       // Temperature bytes 0xF6 0xFF give -10, because the top byte is sign-extended.
       int temp = byteArrayToInt(adStructure.data, 19, 2, true);
       // Single-byte fields are sign-extended, so a battery byte of 0x85 arrives as -123.
       int battery= byteArrayToInt(adStructure.data, 21, 1, true);
       int testResultId = byteArrayToInt(adStructure.data, 22, 1, true);
       int flags= byteArrayToInt(adStructure.data, 23, 1, true);
        // Bit 0 means powered on, bit 1 means about to auto power off, bit 3 means just powered
        // on, and bits 5 to 7 give the power mode; bits 2 and 4 are not read. Example: 0x29
        // (0b00101001) gives powered on, just powered on, no auto-off and power mode 1.
        boolean isPoweredOn = (flags & 1) == 1;
        if (!isPoweredOn) {
            ZLog.INFO(TAG, "extractDataAndProcess(): power is OFF"); // power off
        }
        boolean isAutopowerOff = ((flags >> 1) & 1) == 1;
        if (isAutopowerOff) {
            ZLog.DEBUG(TAG,  "Auto: aboutToAutoPowerOff flag has been set by the cap");
        }
        boolean isJustPowerOn = ((flags >> 3) & 1) == 1;
        // Sign extension of flags does not matter here, because & 7 keeps three bits. A byte of
        // 0xE1 arrives as -31, and -31 >> 5 is -1, which masks to 7, the same as for the unsigned
        // byte.
        int powerMode = (flags >> 5) & 7;
        int loggingCount= byteArrayToInt(adStructure.data, 24, 2, true);
        cap.onReadingReceived(advertisingServiceUUIDString, millivoltAdc, temp, battery, isPoweredOn, isJustPowerOn, isAutopowerOff, loggingCount, powerMode);
    }


    protected void extractLogDataAndProcess(Cap cap, ADStructure adStructure) {

        // Logging records carry only a 14-byte UUID, so the layout shifts. The log count is 2
        // bytes at 14, millivolts 3 at 16, temperature 2 at 19, the log entry 3 at 21, and the
        // type/value word 2 at 24; the UUID string is 28 hex characters.
        String advertisingServiceUUIDString = byteArrayToHexString(extractByteArray(adStructure.data, 0, 14));
        int logCount  = byteArrayToInt(adStructure.data, 14, 2, true);
        int millivoltAdc = byteArrayToInt(adStructure.data, 16, 3, true);
        int temp = byteArrayToInt(adStructure.data, 19, 2, true);
        int logEntry  = byteArrayToInt(adStructure.data, 21, 3, true);
        // parse the last 16 bits
        int entryTypeAndValue = byteArrayToInt(adStructure.data, 24, 2, true);
        // this is basically bit masked as 3 bits for type, 13 bits for value
        int logType = (entryTypeAndValue & (0x07 << 13)) >> 13;
        // Example: a word of 0x6005 gives type (0x6005 & 0xE000) >> 13 = 3 and value 5. The mask
        // also clears the sign-extended upper bits, so a word of 0xA001 still gives type 5 and
        // value 1.
        int logValue = (entryTypeAndValue & (0x1fff));
        // The current values go through the three-argument overload, which carries no power flags.
        cap.onReadingReceived(advertisingServiceUUIDString, millivoltAdc, temp);

        // A count of zero reports no log entry. Otherwise the entry is passed with logCount - 1,
        // so a count of 5 is passed as 4.
        if (logCount > 0) {
            cap.onLogReadingReceived(logType, logCount -1 , logEntry, logValue);

        }

    }

    /**
     * length counts the type byte plus the data, so a fully read structure holds length - 1 data
     * bytes.
     */
    public static class ADStructure {
        int length;
        int type;
        List<Byte> data = new ArrayList<>();
        // all in data are JUST the bytes within the data field
    }


    /**
     * Return up to the given number of bytes (at most 33) from the iterator
     *
     * @param iterator
     * @param bytesToExtract
     * @return
     */
    public static List<Byte> extractBufferForADStructure(Iterator<Byte> iterator, int bytesToExtract) {
        List<Byte> retVal;

        // A request outside 1..33 returns an empty list without touching the iterator, so that
        // payload stays unread and its first byte is taken as the next length. A short iterator
        // yields fewer bytes than asked for.
        if (bytesToExtract > 0 && bytesToExtract <= 33) {
            retVal = new ArrayList<>(bytesToExtract);
            for (int i = 0; i < bytesToExtract && iterator.hasNext(); ++i) {
                retVal.add(iterator.next());
            }
        } else {
            retVal = new ArrayList<>(0);
        }

        return retVal;
    }

    public static ADStructure extractADStructure(Iterator<Byte> iterator) {
        ADStructure adStructure = new ADStructure();

        // If the iterator is already empty, a non-null structure with length 0, type 0 and no data
        // is returned. The callers here call only when hasNext is true.
        if (iterator.hasNext()) {
            // intValue of a Byte is signed, so a length byte of 0x80 or more becomes negative and
            // no payload is read for it.
            adStructure.length = iterator.next().intValue();

            // A zero length consumes only the length byte and yields null.
            if (adStructure.length != 0) {
                try {
                    // Throws NoSuchElementException when the length byte was the last byte; this
                    // is caught below.
                    adStructure.type = iterator.next().intValue();

                    switch (adStructure.type) {
                        case AD_TYPE_FLAGS:
                            // data may hold fewer than length - 1 bytes if the packet ends early,
                            // which is why the parsers check sizes before reading.
                            adStructure.data = extractBufferForADStructure(iterator, adStructure.length - 1);
                            break;
                        case AD_TYPE_SERVICE_DATA_128_BIT:
                            adStructure.data = extractBufferForADStructure(iterator, adStructure.length - 1);
                            break;
                        // Any other AD type gives null, and its payload bytes are skipped, so the
                        // caller's next extraction starts at the next length byte.
                        default:
                            extractBufferForADStructure(iterator, adStructure.length - 1);
                            adStructure = null;
                            break;
                    }
                } catch (NoSuchElementException e) {
                    // A record cut off before its type byte yields null. The caller's loop then
                    // ends because the iterator is empty.
                    e.printStackTrace();
                    adStructure = null;
                }
            } else {
                adStructure = null;
            }
        }

        return (adStructure);
    }
    /**
     * Splits the packet into structures as processReceivedData does. Returns the product ID of the
     * first 128-bit record whose UUID matches either known UUID, or PROD_UNKNOWN if none matches,
     * including for an empty array.
     */
    public static int getProductIDCode(byte[] advertisingData)
    {
        int productID = ProductIDCodes.PROD_UNKNOWN; // invalid unless this loop changes it
        List<Byte> packetData = new ArrayList<>(advertisingData.length);

        for (int index = 0; index < advertisingData.length; index++) {
            packetData.add(advertisingData[index]);
        }

        Iterator<Byte> iterator = packetData.iterator();

        while (iterator.hasNext()) {
            ADStructure structure = extractADStructure(iterator);
            if (structure != null) {
                switch (structure.type)
                {
                    case AD_TYPE_SERVICE_DATA_128_BIT:
                        // we expect this packet data to be of a Tordaro nature - check this
                        if (packetUUIDIsTordaroUUID(structure.data))
                        {
                            // Returns on the first matching Tordaro record, so any later records in
                            // the same packet are ignored.
                            return determineProductID(structure.data);
                        }
                        break;
                    default:
                        // do nothing
                }
            }
        }

        return productID;
    }

    private static boolean packetUUIDIsTordaroUUID(List<Byte> packetData) {
        // The size check comes first because getUUIDFromAdvertisingPacket copies 16 bytes through
        // subList and would throw on shorter data.
        if (packetData.size() < 16) {
            return false;
        }
        byte[] uuid = getUUIDFromAdvertisingPacket(packetData);

        return isTordaroNormalAdvertisingPacket(uuid) || isTordaroLoggingAdvertisingPacket(uuid);
    }

    /**
     * Matches the reading UUID on all 16 bytes or on the first 14, so a record that agrees only in
     * its first 14 bytes also counts.
     */
    private static boolean isTordaroNormalAdvertisingPacket(byte[] uuid)
    {
       return compareBytes(uuid,BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_UUID,16) ||
                compareBytes(uuid,BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_UUID,14);
    }

    /**
     * Applies the same two-length test against the logging UUID.
     */
    private static boolean isTordaroLoggingAdvertisingPacket(byte[] uuid)
    {
        return compareBytes(uuid,BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_LOGGING_UUID,16) ||
                compareBytes(uuid,BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_LOGGING_UUID,14);
    }

    /**
     * A reading record with more than 22 data bytes reports its product ID in the byte at offset
     * 22, read as a signed single byte. Logging records and shorter reading records keep
     * PROD_CAP_BT_MILLIVOLT.
     */
    private static int determineProductID(List<Byte> packetData) {
        int productID = ProductIDCodes.PROD_CAP_BT_MILLIVOLT; // assume this unless not
        byte[] uuid = getUUIDFromAdvertisingPacket(packetData);
        // now we have the uuid, we can determine which advertising format is being used
        if (isTordaroNormalAdvertisingPacket(uuid) && packetData.size() > 22)
        {
            // This is the same offset that extractDataAndProcess reads as testResultId.
            productID = byteArrayToInt(packetData,22,1,false);
        }
        // else : do nothing
        ZLog.INFO(TAG, "determineProductID(): productID = " + productID);

        return productID;
    }

    /**
     * Always copies the first 16 bytes, even for logging records whose UUID is 14 bytes long. The
     * 14-byte comparisons then use only the prefix.
     */
    private static byte[] getUUIDFromAdvertisingPacket(List<Byte> packetData) {
        ZLog.INFO(TAG, "getUUIDFromAdvertisingPacket(): packetData = " + packetData);
        return AdvertisingPacketTransport.extractByteArray(packetData,0,16);
    }

    /**
     * Checks if the given advertising packet is from a Tordaro cap device.
     * We do this by checking the 128bit UUID which Tordaro products have within the Advertising record.
     *
     * @param advertisingData
     * @return
     */
    public static boolean isPacketFromTordaroDevice(byte[] advertisingData) {
        List<Byte> packetData = new ArrayList<>(advertisingData.length);

        for (int index = 0; index < advertisingData.length; index++) {
            packetData.add(advertisingData[index]);
        }

        Iterator<Byte> iterator = packetData.iterator();

        while (iterator.hasNext()) {
            // Returns true at the first record matching either UUID. A 128-bit record shorter than
            // 16 bytes makes extractByteArray throw; it is logged and skipped, and the loop goes
            // on to the next record.
            ADStructure adStructure = BTTransport.extractADStructure(iterator);

            if (adStructure != null) {
                switch (adStructure.type) {
                    case AD_TYPE_SERVICE_DATA_128_BIT: // Service UID with 128 bit UUID
                        try {
                            byte[] advertisingServiceUUID = AdvertisingPacketTransport.extractByteArray(adStructure.data, 0, 16);
                            if (compareBytes(advertisingServiceUUID, BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_UUID, 16) ||
                                    compareBytes(advertisingServiceUUID, BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_UUID, 14))
                            {

                                // this is a 24 bit data
                                return true;
                            }
                            else if (compareBytes(advertisingServiceUUID, BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_LOGGING_UUID, 16) ||
                                    compareBytes(advertisingServiceUUID, BTMillivoltTransport.VALUE_24_BIT_AND_TEMPERATURE_LOGGING_UUID, 14)) {
                                // this is a logging data
                                return true;
                            }

                        } catch (IndexOutOfBoundsException e) {
                            // The logged length is the record's length byte, which includes the
                            // type byte.
                            ZLog.INFO(TAG, "Advertising record claimed to be 128 bit custom UUID but only had " + adStructure.length + " and not 16 bytes within it - ignoring");
                        }
                }
            }
        }

        return false;
    }


    /**
     * %02x prints a byte as its unsigned value, so -1 becomes "ff" and each byte gives exactly two
     * characters. An empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] array) {
        StringBuilder stringBuilder = new StringBuilder(array.length * 2);

        for (byte data : array) {
            stringBuilder.append(String.format("%02x", data));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns false when either array is null or shorter than amount. Otherwise it returns true
     * only if the first amount bytes match, so an amount of 0 gives true for two non-null arrays.
     */
    public static boolean compareBytes(byte[] reef,byte[] test, int amount)
    {
       boolean same = false;

        if ((reef!=null)&&(test!=null)&&(reef.length>=amount)&&(test.length>=amount))
        {
            same = true;
            for (int i = 0; i<amount; i++)
            {
               if (reef[i] != test[i])
               {
                   same = false;
                   break;
               }
            }

        }
        return same;
    }

    /**
     * subList throws IndexOutOfBoundsException when startPosition + length exceeds the list size,
     * which is why the parsers check sizes before calling this.
     */
    public static byte[] extractByteArray(List<Byte> data, int startPosition, int length) {
        byte[] result = new byte[length];

        int i = 0;
        for (Byte aByte : data.subList(startPosition, startPosition + length)) {
            result[i++] = aByte;
        }

        return result;
    }
    /**
     * Byte i always lands at bits i*8; the flag only chooses which byte is sign-extended. Example
     * in little-endian: 0x34 0x12 gives 0x1234, and 0x00 0xFF gives -256 because the top byte
     * reads as -1.
     */
    public static int byteArrayToInt(List<Byte> array, int offset, int numBytes, boolean isLittleEndian) {
        int result = 0;
        byte[] dataBytes = extractByteArray(array, offset, numBytes);

        if (isLittleEndian) {
            // Last byte is sign-extended, the others are masked
            boolean isFirst = true;

            for (int i = numBytes - 1; i >= 0; --i) {
                if (isFirst)
                {
                    // Working down from the highest index, the most significant byte keeps its
                    // sign, so negative values stay negative. Masking the other bytes stops their
                    // sign bits from spilling into higher bits.
                    result |= dataBytes[i] << (i * 8);
                    isFirst = false;
                }
                else
                {
                    result |= ((dataBytes[i] << (i * 8)) & (0x000000FF << (i * 8)));
                }
            }
        } else {
            // First byte is sign-extended, the others are masked
            boolean isFirst = true;

            // With numBytes 1, the only width this class uses with false, the result is the same
            // sign-extended byte as in the little-endian branch.
            for (int i = 0; i < numBytes; ++i) {
                if (isFirst)
                {
                    result |= dataBytes[i] << (i * 8);
                    isFirst = false;
                }
                else
                {
                    result |= ((dataBytes[i] << (i * 8)) & (0x000000FF << (i * 8)));
                }
            }
        }

        return result;
    }

    /**
     * Each byte is widened to int with sign extension and shifted without masking before being
     * ORed into the long. With bytes below 0x80, 0x34 0x12 gives 0x1234 in little-endian and
     * 0x3412 in big-endian.
     */
    public long byteArrayToLong(List<Byte> array, int offset, int numBytes, boolean isLittleEndian) {
        long result = 0;
        byte[] dataBytes = extractByteArray(array, offset, numBytes);

        if (isLittleEndian) {
            // Little endian
            for (int i = 0; i < numBytes; ++i) {
                result |= dataBytes[i] << (i * 8);
            }
        } else {
            // Big endian
            for (int i = 0; i < numBytes; ++i) {
                result |= dataBytes[numBytes - 1 - i] << (i * 8);
            }
        }

        return result;
    }

    /**
     * Logs the action, then one line per extra key, or "No Extras" when the intent carries none.
     */
    public void dumpIntentContents(Intent intent) {
        Bundle bundle = intent.getExtras();

        ZLog.INFO(TAG,  "Intent received '" + intent.getAction() + "'\n" +
                "\t" + (bundle == null ? "No Extras" : ""));

        if (bundle != null) {
            for (String key : intent.getExtras().keySet()) {
                ZLog.INFO(TAG,  "Dumping intent contents: \t'" + key + "':'" + intent.getExtras().get(key).toString() + "'");
            }
        }
    }

    public enum RangeState {
        IN_RANGE,
        OUT_OF_RANGE
    }

    public enum OperationState {
        IDLE,
        POWERING_ON,
        POWERING_OFF,
        POWERED_OFF,
        LOGGING_STARTING,
        LOGGING_STOPPING,
        CHECKING_POST,
        READING_SERIAL_NUMBER,
        ERROR
    }


    /**
     * These forward straight to the listener, so setTransportListener must have been called first.
     */
    protected void onConnecting() {
        mCallback.onConnecting();
    }

    protected void onConnected() {
        mCallback.onConnected();
    }

    protected void onError() {
        mCallback.onError();
    }

    protected void onDisconnected(int status) {
        mCallback.onDisconnected(status);
    }


    public long getLastDataReceivedTimestamp() {
        return mLastDataReceivedTimestamp;
    }

    /**
     * A non-static inner class, so each command belongs to one transport. Operations added with
     * addOperation run one per doNextOperation call, always taken from the head of the list.
     */
    protected abstract class Command {
        protected TordaroConnection connection;

        private List<AdvertisingPacketTransport.Operation> mOperations = new ArrayList<>();

        private boolean mStarted = false;

        abstract protected void doCommand();

        abstract public boolean isDone();

        abstract protected void doOnCancelled();

        abstract protected void doOnReliableWriteCompleted(int status);

        /**
         * Marks the command started so that runNextCommand skips it, and restarts the command
         * timeout and retry count. It then lets the subclass act and runs the first queued
         * operation on this command's connection.
         */
        public void run() {
            ZLog.INFO(TAG, "Command.run()");
            mStarted = true;

            resetTimeoutCommand();

            doCommand();

            doNextOperation(getConnection());

        }

        protected void setConnection(TordaroConnection connection) {
            this.connection = connection;
        }

        public TordaroConnection getConnection() {
            return connection;
        }

        /**
         * Returns true when an operation was run, even if it was the last one, and false only when
         * the list was already empty. The operation is removed after it has run.
         */
        protected boolean doNextOperation(TordaroConnection tordaroConnection) {
            boolean operationsRemaining = true;

            if (mOperations.isEmpty()) {
                operationsRemaining = false;
                ZLog.DEBUG(TAG, "doNextOperation(): No more GattOperations to execute, waiting for final response now");
            } else {
                AdvertisingPacketTransport.Operation operation = mOperations.get(0);
                operation.doOperation(tordaroConnection);

                removeCurrentOperation();

                ZLog.DEBUG(TAG, "doNextOperation(): " + mOperations.size() + " GattOperations remaining to execute");
            }

            return operationsRemaining;
        }

        private void removeCurrentOperation() {
            ZLog.DEBUG(TAG, "removeCurrentOperation()");
            mOperations.remove(0);
        }

        protected void addOperation(AdvertisingPacketTransport.Operation operation) {
            mOperations.add(operation);
        }

        public boolean isStarted() {
            return mStarted;
        }
    }


    private void pushCommand(AdvertisingPacketTransport.Command cmd) {
        mCommandsInProgress.add(cmd);
    }

    private void popCommand(AdvertisingPacketTransport.Command cmd) {
        mCommandsInProgress.remove(cmd);
    }

    private boolean isExecutingCommands() {
        return !mCommandsInProgress.isEmpty();
    }

    /**
     * The command is only queued here; its run() happens later through runNextCommand.
     */
    protected void executeCommand(AdvertisingPacketTransport.Command cmd) {
        ZLog.DEBUG(TAG, "startLogging executeCommand(" + cmd.getClass().getSimpleName() + ")");
        // Only the first command queued on an idle transport receives a connection; later commands
        // are handed it when the current one finishes or is cancelled.
        if (!isExecutingCommands()) {
            // No commands in progress - need to request connection from Gatt
            ZLog.DEBUG(TAG, "startLogging executeCommand(): No commands are currently in progress - creating new connection to Gatt");
            cmd.setConnection(createConnection());
           // The listener hears onConnecting once per new connection, not once per queued command.
           onConnecting();
        }

        pushCommand(cmd);
    }

    public abstract AdvertisingPacketTransport.TordaroConnection createConnection();

    /**
     * Removes cmd, then does one of three things. It runs the next unstarted command on the same
     * connection, or passes the connection to the new head without running it, or disconnects when
     * nothing is left. mCap must be set, since the log lines read its DTO id.
     */
    protected void onCommandCompleted(Command cmd, boolean doAnyOutstandingCommand) {
        ZLog.DEBUG(TAG, "startLogging onCommandCompleted(" + cmd.getClass().getSimpleName() + ")");

        popCommand(cmd);

        if (isExecutingCommands()) {
            if (doAnyOutstandingCommand) {
                ZLog.VERBOSE(TAG, "startLogging Cap with id " + mCap.getDTO().id + ": Running next command during this connection");
                runNextCommand(cmd.getConnection());
            } else {
                ZLog.VERBOSE(TAG, "startLogging Cap with id " + mCap.getDTO().id + ": NOT running next command - cancelling");
                // The new head keeps the connection so that a later runNextCommand or cancellation
                // can use it.
                mCommandsInProgress.get(0).setConnection(cmd.getConnection());
            }
        } else {
            // No more commands - disconnect
            ZLog.DEBUG(TAG, "startLogging onCommandCompleted(): No commands left, disconnecting from BluetoothGatt");
            cmd.getConnection().disconnect();
        }
    }

    /**
     * Scans in queue order and starts only the first command that has not started, handing it the
     * connection; commands already started are left alone.
     */
    protected void runNextCommand(TordaroConnection tordaroConnection) {
        ZLog.DEBUG(TAG, "startLogging runNextCommand(), " + mCommandsInProgress.size() + " commands remaining to process");

        // Find next command to execute
        for (Iterator<AdvertisingPacketTransport.Command> it = mCommandsInProgress.iterator(); it.hasNext(); ) {
            Command nextCmd = it.next();
            if (!nextCmd.isStarted()) {
                nextCmd.setConnection(tordaroConnection);
                nextCmd.run();

                // Fire and forget - only run next command
                break;
            }
        }
    }

    /**
     * Example: if data last arrived at time t, the first tick after t + 40000 ms marks the cap out
     * of range. Every tick then runs the command and connection timeout checks.
     */
    public void onSysTickReceived() {
        // Has cap timed out?
        if (System.currentTimeMillis() > mLastDataReceivedTimestamp + TIMEOUT_MS) {
            setRangeState(RangeState.OUT_OF_RANGE);
        }

        timeoutCheck();
    }

    /**
     * Does nothing while the queue is empty. While connected, ticks count toward the command
     * timeout; otherwise they count toward the connection timeout.
     */
    private void timeoutCheck(){
        if (hasCommandsInQueue()) {
            //At least one command in the queue
            if (isConnected()) {
                //The device was connected when the timeout occurred

                ZLog.DEBUG(TAG, "timeoutCheck(): IS CONNECTED");

                //each check counts as 5 seconds towards the COMMAND timeout
                mTimeoutCommandMs += BTCommsService.TICK_PERIOD_MS;

                // With a tick period of T ms, this limit is reached after ceil(3000 / T) connected
                // ticks, after which the counter restarts from zero.
                if (mTimeoutCommandMs >= COMMAND_TIMEOUT_MS) {
                    //the command timeout has been reached
                    if (mRetriesCommand >= RETRY_COUNT) {
                        //Retry limit reached
                        ZLog.WARNING( TAG, "timeoutCheck(): Timeout occurred during a COMMAND - cancelling ALL queued commands");
                        cancelQueuedCommands();
                        // Only the command retry counter is reset here; the connection counters
                        // keep their values.
                        mRetriesCommand = 0;

                    } else {
                        ZLog.WARNING(TAG, "timeoutCheck(): Command retry attempt " + mRetriesCommand);
                        mRetriesCommand++;
                    }
                    mTimeoutCommandMs = 0;
                }
            } else {
                ZLog.DEBUG(TAG, "timeoutCheck(): IS NOT CONNECTED");

                // An out-of-range cap forces both counters to their limits, so the addition below
                // reaches the timeout and this tick ends in cancelQueuedCommands without further
                // retries.
                if(!mCap.isInRange()){
                    //out of range
                    //force timeout
                    mTimeoutConnectionMs = CONNECTION_TIMEOUT_MS;
                    mRetriesConnection = RETRY_COUNT;
                }

                mTimeoutConnectionMs += BTCommsService.TICK_PERIOD_MS;

                if (mTimeoutConnectionMs >= CONNECTION_TIMEOUT_MS) {
                    //the connection timeout has been reached
                    if (mRetriesConnection >= RETRY_COUNT) {
                        //Retry limit reached
                        ZLog.WARNING( TAG,"timeoutCheck(): Failed to connect " + RETRY_COUNT + " times - cancelling ALL queued commands");
                        cancelQueuedCommands();
                    } else {
                        //retry to connect
                        ZLog.WARNING(TAG,"timeoutCheck(): Connection attempt " + (mRetriesConnection+1) + ": reconnecting to cap");
                        // A retry closes the head's connection and gives the head a fresh one.
                        // Other queued commands receive a connection later through
                        // onCommandCompleted.
                        mCommandsInProgress.get(0).getConnection().close();
                        mCommandsInProgress.get(0).setConnection(createConnection());
                        mRetriesConnection++;
                    }
                    mTimeoutConnectionMs = 0;
                }
            }
        }
    }

    public boolean hasCommandsInQueue() {
        return !mCommandsInProgress.isEmpty();
    }

    public void cancelQueuedCommands() {
        // cancelCurrentCommand removes the head of the list, so each queued command is cancelled
        // from the head in turn; the clear() below removes whatever is left.
        for(int i = mCommandsInProgress.size() ; i > 0 ; i--){
            // With false, onCommandCompleted passes the connection to the new head instead of
            // running it, and that connection is then disconnected below.
            cancelCurrentCommand(false);
            if (!mCommandsInProgress.isEmpty()) {
                try {
                    if (mCommandsInProgress.get(0).getConnection() == null)
                        ZLog.ERROR(TAG, "Connection is null! Skip call to disconnect");
                    else
                        mCommandsInProgress.get(0).getConnection().disconnect();
                } catch (IndexOutOfBoundsException e) {
                    ZLog.ERROR( TAG,"Has command been removed from mCommandsInProgress? Should we use a copy of mCommandsInProgress while we cancel? error: " + e);
                }
            }
        }
        mCommandsInProgress.clear();
        ZLog.INFO( TAG, "All BT commands successfully cleared");
        // The listener's onError is called after every full cancellation, even when the queue was
        // already empty.
        onError();
    }

    /**
     * Cancels only the head. The subclass cleans up, the command's pending responses are dropped,
     * and onCommandCompleted decides whether the next command runs on the same connection.
     */
    public void cancelCurrentCommand(boolean sendNextCommand) {
        ZLog.DEBUG(TAG, "cancelCurrentCommand():");

        if (!hasCommandsInQueue()) {
            ZLog.INFO( TAG, "cancelCurrentCommand(): No commands to cancel.");
            return;
        }

        Command cmd = mCommandsInProgress.get(0);
        if (cmd != null) {
            ZLog.INFO(TAG, "cancelCurrentCommand(): Cancelling " + cmd);
           cmd.doOnCancelled();
            removeAllResponsesForCommand(cmd);
            onCommandCompleted(cmd, sendNextCommand);
        } else {
            ZLog.WARNING(TAG, "cancelCurrentCommand(): Command not found - already removed?");
        }
    }

    /**
     * Called from Command.run, so each command starts with a fresh command timeout and zero
     * retries.
     */
    protected void resetTimeoutCommand() {
        ZLog.INFO(TAG, "resetTimeoutCommand(): COMMAND timeout EXTENDED");
        mRetriesCommand = 0;
        mTimeoutCommandMs = 0;
    }

    /**
     * Zeroes the connection timeout and its retry count, so the next expiry counts as the first
     * attempt again.
     */
    protected void resetTimeoutConnection(){
        ZLog.INFO(TAG, "resetTimeoutConnection(): CONNECTION timeout EXTENDED");
        mRetriesConnection = 0;
        mTimeoutConnectionMs = 0;
    }

    protected abstract void removeAllResponsesForCommand(Command cmd);

    /**
     * An inner class tied to its transport. The head command's instance is the one that
     * timeoutCheck closes and onCommandCompleted disconnects.
     */
    public abstract class TordaroConnection {

        public abstract void disconnect();

        public abstract void close();

    }


    /**
     * Unlike Command, this is a static class. Command.doNextOperation calls doOperation once with
     * the command's connection and then removes the operation.
     */
    public static abstract class Operation {
            Command cmd;
            int type;
            boolean subscribe;

            abstract protected void doOperation(TordaroConnection connection);
        }

    public abstract void setPowerMode(Cap.CapPowerMode mode);

    abstract public void getSerial();

    public abstract void setSerialAndCheckPOST(String serial);

    public abstract String getRemoteDeviceAddress();

    public abstract String getRemoteDeviceName();

    /**
     * Whether or not this transport should be treated as "for test use only".
     * @return
     */
    public boolean isTestTransport()
    {
        return false;
    }
}
