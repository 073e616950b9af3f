/*
 * Keeps per-session logging state for a cap and mirrors the logged readings into a CSV file under
 * a "logging/" folder, one file per session named from its csvName. A single shared instance owns
 * the folder. Metadata from the cap fills a LogSessionDTO, writeMetaDataToCSV writes a three-line
 * header, and writeRowToCSV accepts rows in strict index order, writing each on
 * AsyncTask.SERIAL_EXECUTOR and broadcasting it once written. A gap in row indices triggers a
 * request for missing rows through LogSessionCallback, unless the CSV already holds later rows.
 * findLastRowId and getRowsFromCSV read the file back past the header, and updateAsRequired keeps
 * the DTO's electrode, calibration and Fahrenheit flag in step with the cap, saving it when
 * anything changed.
 */
package com.tordaro.blue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.LogSessionDAO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.CalibrantHelper;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.ZLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LogSession implements Serializable {

    private static final String TAG = "LogSession";

    /**
     * Single shared instance, created lazily by instance(); its directory is resolved once, in the
     * constructor.
     */
    private static LogSession mInstance;

    /**
     * Session id of a DTO built by createLogSession before the cap's metadata arrives; isEmpty
     * tests for it.
     */
    public static final int INVALID_SESSION_ID = -2;
    /**
     * Starting nextRowId, so the first row writeRowToCSV accepts is index 0 (START_ROW_ID + 1).
     */
    public static final int START_ROW_ID = -1;

    /**
     * Folder holding every session CSV; null when createDirectory could not make it.
     */
    private File mDirectory;
    /**
     * Application context taken when the singleton is built; used for row broadcasts and passed to
     * the row write tasks.
     */
    private Context mContext = TordaroApplication.getContext();

    /**
     * synchronized so two threads calling at once cannot build two instances, each running its own
     * directory check.
     */
    public synchronized static LogSession instance() {
        if (mInstance == null) {
            mInstance = new LogSession();
        }

        return mInstance;
    }

    private LogSession() {
        // createDirectory only logs failures, so construction always completes and later file
        // calls then work with a null directory.
        mDirectory = createDirectory();

        if (mDirectory == null) {
            ZLog.ERROR(TAG, "LogSession(): could not create directory");
        }
    }

    /**
     * Returns the logging folder, creating it with any missing parents, and returns null only when
     * mkdirs fails. A path that already exists is accepted as it is, without checking that it is a
     * directory.
     */
    private File createDirectory() {
        File directory = null;

        File folder = new File(NetworkUtilities.LOCAL_PATH_BASE + "logging/");

        if (!folder.exists()) {

            ZLog.INFO(TAG, "createDirectory(): directory does not currently exist - creating");

            boolean success = folder.mkdirs();
            if (!success) {
                ZLog.ERROR(TAG, "createDirectory(): could not make directory");
            } else {
                ZLog.INFO(TAG, "createDirectory(): directory successfully created");
                directory = folder;
            }
        } else {
            ZLog.INFO(TAG, "createDirectory(): directory already exists");
            directory = folder;
        }

        return directory;
    }

    /**
     * Builds the session's CSV path from csvName plus ".csv" and creates an empty file when none
     * exists. Creation failures are only logged, and the File object is returned either way, so
     * the result is never null.
     */
    private File getFile(LogSessionDTO logSessionDTO) {
        // With mDirectory null, File(File, String) treats the name on its own, relative to the
        // working directory.
        File file = new File(mDirectory, logSessionDTO.csvName + ".csv");

        if (!file.exists()) {

            boolean fileCreationSuccess = false;

            try {
                fileCreationSuccess = file.createNewFile();
            } catch (IOException e) {
                ZLog.ERROR(TAG, "getFile(): could not create new file due to I/O error");
                e.printStackTrace();
            }

            if (!fileCreationSuccess) {
                ZLog.ERROR(TAG, "getFile(): could not create new file due to createNewFile() failing");
            }
        }

        return file;
    }

    /**
     * Opens the file in append mode (second argument true), so the header and the rows accumulate
     * across separate calls. Returns null after logging when the file is null or cannot be opened;
     * the caller owns the writer and must close it, which the write tasks do.
     */
    private FileWriter getFileWriter(File file) {

        FileWriter fileWriter = null;

        if (file != null) {
            try {
                fileWriter = new FileWriter(file, true);
            } catch (IOException e) {
                ZLog.ERROR(TAG, "getFileWriter(): could not create filewriter due to I/O error. \n'" +
                        "Perhaps the file exists but is a directory rather than a regular file, does not exist but cannot be created, \n" +
                        "or cannot be opened for any other reason'");
                e.printStackTrace();
            }
        } else {
            ZLog.ERROR(TAG, "getFileWriter(): file is null");
        }

        return fileWriter;
    }

    /**
     * Returns a buffered reader over the file, or null when the file is null or missing; callers
     * close it through closeFileReader.
     */
    private BufferedReader getFileReader(File file) {
        BufferedReader fileReader = null;

        if (file != null) {
            try {
                fileReader = new BufferedReader(new FileReader(file));
            } catch (FileNotFoundException e) {
                ZLog.ERROR(TAG, "getFileReader(): could not create new file reader because file does not exist");
                e.printStackTrace();
            }
        } else {
            ZLog.ERROR(TAG, "getFileReader(): file is null");
        }

        return fileReader;
    }

    /**
     * Flushes, then closes; static so the nested static tasks can call it. Any IOException,
     * including the one flush raises on a writer that is already closed, is logged at info level
     * and swallowed.
     */
    private static void closeFileWriter(FileWriter fileWriter) {
        if (fileWriter != null) {
            try {
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                ZLog.INFO(TAG, "closeFileWriter(): fileWriter is already closed");
            }
        } else {
            ZLog.ERROR(TAG, "closeFileWriter(): fileWriter is null");
        }
    }

    /**
     * Closes the reader, logging rather than throwing if close fails.
     */
    private void closeFileReader(BufferedReader fileReader) {
        if (fileReader != null) {
            try {
                fileReader.close();
            } catch (IOException e) {
                ZLog.INFO(TAG, "closeFileReader(): fileReader is already closed");
            }
        } else {
            ZLog.ERROR(TAG, "closeFileReader(): fileReader is null");
        }
    }

    /**
     * Opens the session's CSV for appending on the calling thread, then hands the writer to
     * WriteMetaDataToCSVTask, which closes it. SERIAL_EXECUTOR, shared with the row writes, runs
     * tasks one at a time in submission order, so a header queued before the first row lands above
     * it. When the file or writer cannot be obtained, nothing is queued and only an error is
     * logged.
     */
    public void writeMetaDataToCSV(Context context, LogSessionDTO logSessionDTO, String primaryUnits, String[] electrodeColumnHeadings) {

        File file = getFile(logSessionDTO);
        FileWriter fileWriter = getFileWriter(file);

        if (file != null && fileWriter != null) {

            // Success needs no action; failure is only logged, so the caller is not told that the
            // header is missing.
            WriteLogDataTaskCallback callback = new WriteLogDataTaskCallback() {
                @Override
                public void onWriteSuccess() {
                }

                @Override
                public void onWriteFailure() {
                    ZLog.ERROR(TAG, "onWriteFailure(): cannot write log meta data to csv");
                }
            };

            new WriteMetaDataToCSVTask(context, logSessionDTO, fileWriter, primaryUnits, electrodeColumnHeadings, callback)
                    .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            ZLog.ERROR(TAG, "writeMetaDataToCSV(): file and/or filewriter was null");
        }
    }

    /**
     * Gate for incoming log rows, comparing the cap's row index with nextRowId + 1. Example:
     * nextRowId 4 expects row 5; row 5 is written, row 3 is dropped as already received, and row 8
     * is a gap. With writingRows false even the expected row is dropped, without advancing
     * nextRowId. The callback is used only for gaps.
     */
    public void writeRowToCSV(final LogSessionDTO logSessionDTO, final int capSessionId, boolean writingRows, final int rowIndexFromCap,
                              final ElectrodeReadings readings, final TemperatureReading temperatureReading, String[] electrodeColumnsData,
                              final LogSessionCallback callback) {

        int expectedRowIndex = logSessionDTO.nextRowId + 1;

        if (rowIndexFromCap == expectedRowIndex) {

            if (writingRows) {

                // Before processing row, make sure that the CSV does exist
                if (doesCSVExist(logSessionDTO)) {

                    // nextRowId advances before the asynchronous write starts, so the following
                    // row is accepted at once; a later write failure does not roll it back.
                    logSessionDTO.nextRowId = rowIndexFromCap;

                    final String[] finalElectrodeColumnsData = electrodeColumnsData;

                    // On success the row is broadcast from the main thread with the cap id, the
                    // cap's session id, the row index and both readings as extras; on failure it
                    // is only logged and nothing is broadcast.
                    WriteLogDataTaskCallback writeRowCallback = new WriteLogDataTaskCallback() {
                        @Override
                        public void onWriteSuccess() {

                            ZLog.INFO(TAG, "processLogRetrieved(): Writing row " + rowIndexFromCap + " to CSV, then broadcasting");

                            Intent intent = new Intent("com.tordaro.blue.ACTION_LOG_ROW_RECEIVED");
                            intent.putExtra(".extra_cap_mac", logSessionDTO.capId);
                            intent.putExtra("com.tordaro.blue.EXTRA_LOG_SESSION_ID", capSessionId);
                            intent.putExtra("com.tordaro.blue.EXTRA_LOG_ROW_INDEX", rowIndexFromCap);
                            intent.putExtra("com.tordaro.blue.EXTRA_LOG_READINGS", readings);
                            intent.putExtra("com.tordaro.blue.EXTRA_LOG_TEMPERATURE_READING", temperatureReading);
                            mContext.sendBroadcast(intent);
                        }

                        @Override
                        public void onWriteFailure() {
                            ZLog.ERROR(TAG, "onWriteFailure(): cannot write log row to csv");
                        }
                    };

                    writeLogRowToCSVAsync(mContext, logSessionDTO, rowIndexFromCap, readings, temperatureReading, finalElectrodeColumnsData, writeRowCallback);

                } else {
                    ZLog.ERROR(TAG, "processLogRow(): csv cannot be accessed.");
                    // Clearing the request flag lets the next gap start a fresh request for
                    // missing rows.
                    setRequestingLogRowsStatus(logSessionDTO, false);
                }

            } else {
                ZLog.INFO(TAG, "processLogRow(): Ignoring row " + rowIndexFromCap + " - still waiting for it");
            }

        } else if (rowIndexFromCap > expectedRowIndex) {

            // Only one request for missing rows is outstanding at a time; while the flag is set,
            // later out-of-order rows are dropped.
            if (!logSessionDTO.requestingLogRows) {

                // Checking the CSV first covers rows already written but not reflected in
                // nextRowId. Example: expected 5, row 9 arrives and the CSV's last row is 8, so
                // nextRowId becomes 8 and no request is sent; row 9 itself is not written now and
                // would be accepted on a later delivery. If the CSV's last row is 5 or lower, rows
                // from 5 onward are requested.
                int latestRowIndexInCSV = findLastRowId(logSessionDTO);

                if (latestRowIndexInCSV > expectedRowIndex) {
                    logSessionDTO.nextRowId = latestRowIndexInCSV;
                    ZLog.INFO(TAG, "processLogRow(): CSV has more rows - taking latest row index from CSV");
                } else {
                    // The flag is set before calling back, so rows arriving while the request is
                    // pending take the branch that drops them.
                    setRequestingLogRowsStatus(logSessionDTO, true);
                    callback.onRequestLogRows(expectedRowIndex);

                    ZLog.INFO(TAG, "processLogRow(): Received row " + rowIndexFromCap + ", expected row " + expectedRowIndex + ". Requesting missing rows from cap.");
                }
            } else {
                ZLog.INFO(TAG, "processLogRow(): get rows already pending");
            }

        } else {
            // A row index below the expected one repeats a row already accepted and is dropped.
            ZLog.INFO(TAG, "processLogRow(): row " + rowIndexFromCap + " already received");
        }
    }

    /**
     * Same pattern as writeMetaDataToCSV for one data row: the writer is opened here, then owned
     * and closed by WriteLogRowToCSVTask, which is queued on the serial executor behind any
     * pending header or rows.
     */
    private void writeLogRowToCSVAsync(Context context, LogSessionDTO logSessionDTO, int rowIndex,
                                       ElectrodeReadings readings, TemperatureReading tempReading,
                                       String[] electrodeColumnsData,
                                       WriteLogDataTaskCallback writeLogDataTaskCallback) {

        File file = getFile(logSessionDTO);
        FileWriter fileWriter = getFileWriter(file);

        if (file != null && fileWriter != null) {

            WriteLogRowToCSVTask writeLogRowToCSVTask = new WriteLogRowToCSVTask(context, logSessionDTO, fileWriter, rowIndex, readings, tempReading, electrodeColumnsData, writeLogDataTaskCallback);
            writeLogRowToCSVTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        } else {
            ZLog.ERROR(TAG, "writeLogRowToCSVAsync(): file and/or filewriter was null");
        }
    }

    /**
     * Joins the strings with each one prefixed by ", ", so the result can be appended straight
     * after the temperature column. Example: {"pH", "ORP"} gives ", pH, ORP"; null or an empty
     * array gives "".
     */
    private static String stringifyStringArray(String[] array) {

        String result = "";

        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                result += ", " + array[i];
            }
        } else {
            ZLog.INFO(TAG, "stringifyStringArray(): no headings were supplied");
        }

        return result;
    }

    /**
     * Formats the temperature column heading from a resource string, with the unit name inserted.
     */
    private static String getMetaDataTemperatureString(Context context, boolean isFahrenheit) {

        String units = getTemperatureUnits(context, isFahrenheit);

        return context.getResources().getString(R.string.temperature_brackets_units, units);
    }

    /**
     * Picks the Fahrenheit or Celsius unit name according to the flag.
     */
    private static String getTemperatureUnits(Context context, boolean isFahrenheit) {

        return isFahrenheit ?
                context.getString(R.string.units_temperature_fahrenheit_with_name) :
                context.getString(R.string.units_temperature_celsius_with_name);
    }

    /**
     * Returns the row index of the last data line in the CSV, or -1 when there is none or the file
     * cannot be read. A line whose first field is not an integer is skipped and leaves the
     * previous value. Example: after the header and rows 0 to 7, it returns 7.
     */
    public int findLastRowId(LogSessionDTO logSessionDTO) {

        int rowId = -1;

        File csvFile = getFile(logSessionDTO);
        BufferedReader fileReader = getFileReader(csvFile);

        if (csvFile != null && fileReader != null) {

            try {
                // Skips the three header lines WriteMetaDataToCSVTask writes: metadata headings,
                // their values, and the data column headings.
                fileReader.readLine();
                fileReader.readLine();
                fileReader.readLine();

                String rowString;
                while ((rowString = fileReader.readLine()) != null) {

                    // Rows are written as "5, timestamp, ...", so the first field carries no
                    // space; Integer.parseInt would reject one with leading whitespace.
                    String[] rowArray = rowString.split(",");

                    try {
                        rowId = Integer.parseInt(rowArray[0]);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeFileReader(fileReader);
            }
        }

        return rowId;
    }

    /**
     * Parses each data line after the header into a LogRow holding the row index, timestamp text,
     * seconds from start, a primary reading, the raw millivolts and the temperature. Extra
     * electrode columns are ignored, and capId and sessionId stay 0. A row with an unparsable
     * number is skipped; an empty or unreadable file gives an empty list.
     */
    public List<LogRow> getRowsFromCSV(LogSessionDTO logSessionDTO) {
        File csvFile = getFile(logSessionDTO);
        BufferedReader fileReader = getFileReader(csvFile);

        List<LogRow> logRows = new ArrayList<>();

        if (csvFile != null && fileReader != null) {

            try {
                fileReader.readLine();
                fileReader.readLine();
                fileReader.readLine();

                String rowString;
                while ((rowString = fileReader.readLine()) != null) {

                    String[] rowArray = rowString.split(",");

                    try {
                        LogRow logRow = new LogRow();
                        logRow.rowId = Integer.parseInt(rowArray[0]);
                        // The timestamp keeps the leading space left by the ", " separator;
                        // Double.parseDouble ignores that whitespace in the numeric fields.
                        logRow.dateTimestamp = rowArray[1];
                        logRow.secondsFromStart = Double.parseDouble(rowArray[2]);
                        // Primary values are rebuilt in the units getPrimaryUnits reports for the
                        // session when this is read: the calibration's units, or mV.
                        Reading primaryReading = Reading.createFromValue(Double.parseDouble(rowArray[3]), getPrimaryUnits(logSessionDTO));
                        MillivoltReading mvReading = new MillivoltReading(Double.parseDouble(rowArray[4]));
                        // A bad temperature field throws NumberFormatException from
                        // getTemperatureReading. The handler here catches it and skips the row.
                        logRow.temperatureReading = getTemperatureReading(rowArray[5], logSessionDTO.usedFahrenheitUnitsAtLogStart);
                        // The file holds only the primary and millivolt readings, so the two
                        // middle constructor arguments are null.
                        logRow.readings = new ElectrodeReadings(primaryReading, null, null, mvReading);
                        logRows.add(logRow);

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeFileReader(fileReader);
            }
        }

        return logRows;
    }

    /**
     * Parses a stored temperature and passes it, with the unit flag recorded at log start, to
     * TemperatureReading.getCelsius, because rows were written in that unit. The flag is unboxed
     * into a boolean here, so the session's flag must be non-null.
     */
    private TemperatureReading getTemperatureReading(String temperatureData, boolean usedFahrenheitUnitsAtLogStart) {

        Double temperatureValue;

        try {
            temperatureValue = Double.parseDouble(temperatureData);
        } catch (NumberFormatException e) {
            // The parse failure is rethrown as NumberFormatException with a message naming the
            // value that could not be converted.
            throw new NumberFormatException("getTemperatureReading(): could not convert '" + temperatureData + "' into a Double");
        }

        Double celsius = TemperatureReading.getCelsius(temperatureValue, usedFahrenheitUnitsAtLogStart);

        return new TemperatureReading(celsius);
    }

    /**
     * Units of the primary column, used when rebuilding readings from the CSV.
     */
    private String getPrimaryUnits(LogSessionDTO logSessionDTO) {
        String units;

        // Without a calibration the readings are millivolts
        if (logSessionDTO.calibration != null) {
            units = CalibrantHelper.getUnits(logSessionDTO.calibration);
        } else {
            units = Electrode.UNITS_MV;
        }

        return units;
    }

    /**
     * Returns a file: URI for the session's CSV; through getFile this also creates an empty file
     * when none exists.
     */
    public Uri getCSVUri(LogSessionDTO logSessionDTO) {
        Uri uri = null;

        File csvFile = getFile(logSessionDTO);

        if (csvFile != null) {
            uri = Uri.fromFile(csvFile);
        } else {
            ZLog.ERROR(TAG, "getCSVUri(): file is null");
        }

        return uri;
    }

    /**
     * Returns true whenever getFile yields a File object. Because getFile creates the file when it
     * is absent, a call also makes an empty CSV for a new session.
     */
    public boolean doesCSVExist(LogSessionDTO logSessionDTO) {
        File csvFile = getFile(logSessionDTO);

        if (csvFile != null) {
            return true;
        } else {
            ZLog.WARNING(TAG, "doesCSVExist(): file is null");
            return false;
        }
    }

    /**
     * A session counts as empty until metadata replaces the INVALID_SESSION_ID set by
     * createLogSession.
     */
    public boolean isEmpty(LogSessionDTO logDTO) {
        return logDTO.sessionId == INVALID_SESSION_ID;
    }

    /**
     * Running means metadata has arrived and the session is not completed, either from the cap
     * reporting logging disabled or from setAsCompleted.
     */
    public boolean isRunning(LogSessionDTO logDTO) {
        return !isEmpty(logDTO) && !logDTO.completed;
    }

    /**
     * True when the session id checked differs from the stored one.
     */
    public boolean hasReceivedDifferentSessionData(LogSessionDTO logDTO, long checkSessionId) {
        return logDTO.sessionId != checkSessionId;
    }

    /**
     * Returns epoch milliseconds, or null with an error logged when the date is null.
     */
    private static Long getDateInMilliseconds(Date dateTime) {

        Long time = null;

        if (dateTime != null) {
            time = dateTime.getTime();
        } else {
            ZLog.ERROR(TAG, "getDateInMilliseconds(): date is null");
        }

        return time;
    }

    /**
     * Flag only; nothing in this class reads it.
     */
    public void setRequestingMetaDataStatus(LogSessionDTO logSessionDTO, boolean requesting) {
        ZLog.INFO(TAG, "setRequestingMetaDataStatus to " + requesting);
        logSessionDTO.requestingMetaData = requesting;
    }

    /**
     * Guards writeRowToCSV against sending duplicate row requests; this class clears it only when
     * the CSV cannot be accessed.
     */
    public void setRequestingLogRowsStatus(LogSessionDTO logSessionDTO, boolean requesting) {
        ZLog.INFO(TAG, "setRequestingLogRowsStatus to " + requesting);
        logSessionDTO.requestingLogRows = requesting;
    }

    /**
     * A caller that unboxes the result into a long, as WriteLogRowToCSVTask does, needs
     * startDateTime set, or the null result throws NullPointerException.
     */
    public static Long getStartDateInMilliseconds(LogSessionDTO logSessionDTO) {
        return getDateInMilliseconds(logSessionDTO.startDateTime);
    }

    /**
     * Builds a placeholder session for a cap before its metadata is known: invalid session id, not
     * completed, no requests pending, and nextRowId -1 so that row 0 is expected first.
     * setDateTime holds the current time until metadata supplies the cap's epoch.
     */
    public LogSessionDTO createLogSession(CapDTO capDTO) {
        LogSessionDTO logSessionDTO = new LogSessionDTO();

        logSessionDTO.sessionId = INVALID_SESSION_ID;
        logSessionDTO.cap = capDTO;
        logSessionDTO.capId = capDTO.id;
        logSessionDTO.completed = false;
        logSessionDTO.nextRowId = START_ROW_ID;
        logSessionDTO.requestingLogRows = false;
        logSessionDTO.requestingMetaData = false;
        logSessionDTO.setDateTime = new Date();

        return logSessionDTO;
    }

    /**
     * Fills the DTO from the cap's log metadata, leaving nextRowId and the request flags as they
     * were. completed is the inverse of metadata.enabled, the CSV name comes from the start time
     * and the cap's display name, and the current Fahrenheit setting is recorded so that writing
     * and reading use one unit for the whole file. capDTO.electrode must be non-null.
     */
    public LogSessionDTO defineDTOWithMetaData(LogSessionDTO logSessionDTO, Cap.LogMetadata metadata, CapDTO capDTO) {

        logSessionDTO.user = UserManager.getInstance().getAuthenticatedUser();
        logSessionDTO.sessionId = metadata.sessionIdentifier;
        logSessionDTO.periodBetweenLogs = metadata.logPeriod;
        logSessionDTO.capId = capDTO.id;
        logSessionDTO.electrodeId = capDTO.electrode.id;
        logSessionDTO.completed = !metadata.enabled;
        ZLog.DEBUG(TAG, "defineDTOWithMetaData(): setting setDateTime to '" + metadata.epoch + "'");
        logSessionDTO.setDateTime = metadata.epoch;
        logSessionDTO.startDateTime = metadata.startLoggingAt;
        logSessionDTO.stopDateTime = metadata.stopLoggingAt;
        logSessionDTO.totalTimePeriod = metadata.totalTimePeriod;
        logSessionDTO.csvName = TordaroHelper.createFilename(metadata.startLoggingAt, capDTO.displayName);
        logSessionDTO.initialBatteryLevel = metadata.batteryLevel;
        logSessionDTO.usedFahrenheitUnitsAtLogStart = TemperatureReading.isFahrenheitSelected();

        ZLog.INFO(TAG, "Log: creating new LogSessionDTO: " + "\n" +
                " sessionId = " + logSessionDTO.sessionId + "\n" +
                " logPeriod = " + logSessionDTO.periodBetweenLogs + "\n" +
                " capId = " + logSessionDTO.capId + "\n" +
                " electrodeId = " + logSessionDTO.electrodeId + "\n" +
                " completed = " + logSessionDTO.completed + "\n" +
                " nextRowId = " + logSessionDTO.nextRowId + "\n" +
                " setDateTime = " + logSessionDTO.setDateTime + "\n" +
                " startDateTime = " + logSessionDTO.startDateTime + "\n" +
                " stopDateTime = " + logSessionDTO.stopDateTime + "\n" +
                " totalTimePeriod = " + logSessionDTO.totalTimePeriod + "\n" +
                " csvName = " + logSessionDTO.csvName + "\n" +
                " battery = " + logSessionDTO.initialBatteryLevel + "\n" +
                " usedFahrenheitUnitsAtLogStart = " + logSessionDTO.usedFahrenheitUnitsAtLogStart);

        return logSessionDTO;
    }

    /**
     * Derives a row's time as start plus rowIndex log periods, with the period in seconds.
     * Example: period 60 and row 10 give start + 600000 ms. startDateTime must be set.
     */
    public Date calculateStopDate(LogSessionDTO logSessionDTO, int rowIndex) {

        Calendar mCal = Calendar.getInstance();
        long startDateTime = logSessionDTO.startDateTime.getTime();
        long totalTime = (rowIndex * logSessionDTO.periodBetweenLogs * 1000L);
        long endDateTime = startDateTime + totalTime;
        mCal.setTimeInMillis(endDateTime);

        return mCal.getTime();
    }

    /**
     * Marks the session finished with the given stop time; the DTO is changed in place and also
     * returned, and it is not saved here.
     */
    public LogSessionDTO setAsCompleted(LogSessionDTO logSessionDTO, Date stopDateTime) {
        logSessionDTO.stopDateTime = stopDateTime;
        logSessionDTO.completed = true;
        return logSessionDTO;
    }

    /**
     * Brings a stored session in line with the connected cap. setTransientFields fills its
     * defaults first, and those do not count as changes. Each of the three setters runs whatever
     * the earlier ones returned, and the DTO is saved asynchronously only if at least one reported
     * a change.
     */
    public LogSessionDTO updateAsRequired(LogSessionDTO logSessionDTO, Cap cap) {

        setTransientFields(logSessionDTO, cap);

        boolean cumulativeChanges = false;

        boolean changesMade = setNewFieldsIfUnset(logSessionDTO, cap);
        cumulativeChanges = cumulativeChanges || changesMade;

        changesMade = setElectrode(logSessionDTO, cap);
        cumulativeChanges = cumulativeChanges || changesMade;

        changesMade = setCalibration(logSessionDTO, cap);
        cumulativeChanges = cumulativeChanges || changesMade;

        if (cumulativeChanges) {
            LogSessionDAO.getInstance().saveAsync(logSessionDTO);
        }

        return logSessionDTO;
    }

    /**
     * Returns the session's electrode: the one attached to its calibration if there is one,
     * otherwise the one ElectrodeDAO finds for electrodeId. A null session throws
     * NullPointerException after a warning.
     */
    public ElectrodeDTO getElectrode(LogSessionDTO logSessionDTO) {

        ElectrodeDTO logSessionElectrodeDTO;

        if (logSessionDTO == null) {

            ZLog.WARNING(TAG, "getElectrodeFromLogSession(): logSessionDTO is null - get electrode from current cap");
            throw new NullPointerException("getElectrode(): cannot get electrodeDTO");

        } else if (logSessionDTO.calibration != null) {
            // Calibration result will have a reference to the electrode DTO
            logSessionElectrodeDTO = logSessionDTO.calibration.electrode;
        } else {
            ElectrodeDAO dao = ElectrodeDAO.getInstance();
            logSessionElectrodeDTO = dao.get(logSessionDTO.electrodeId);
        }

        return logSessionElectrodeDTO;
    }

    /**
     * True when an electrode id is stored; setElectrode sets and clears it.
     */
    public boolean hasElectrode(LogSessionDTO logSessionDTO) {
        return logSessionDTO.electrodeId != null;
    }

    /**
     * Only the Fahrenheit flag is filled here; the cap argument is not used.
     */
    public boolean setNewFieldsIfUnset(LogSessionDTO logSessionDTO, Cap cap) {

        return setDefaultFahrenheitStatus(logSessionDTO);
    }

    /**
     * Attaches the latest calibration of the cap's electrode when the session has none, and drops
     * the session's calibration when the cap has no calibrated electrode. A session that already
     * has a calibration keeps it, even if the electrode has a newer one. Returns whether the field
     * changed.
     */
    private boolean setCalibration(LogSessionDTO logSessionDTO, Cap cap) {

        boolean calibrationSet;

        if (logSessionDTO.calibration == null) {

            if (cap.hasElectrode() && cap.getElectrode().isCalibrated()) {

                logSessionDTO.calibration = cap.getElectrode().getLatestCalibration();

                calibrationSet = true;

            } else {
                calibrationSet = false; // no change
            }

        } else {

            if (!cap.hasElectrode() || !cap.getElectrode().isCalibrated()) {

                logSessionDTO.calibration = null;

                calibrationSet = true;

            } else {
                calibrationSet = false; // no change
            }
        }

        return calibrationSet;
    }

    /**
     * Same rule for electrodeId: set from the cap's electrode when unset, cleared when the cap has
     * none, and otherwise kept even if the cap now carries a different electrode. Returns whether
     * the field changed.
     */
    private boolean setElectrode(LogSessionDTO logSessionDTO, Cap cap) {

        boolean electrodeSet;

        if (logSessionDTO.electrodeId == null) {

            if (cap.hasElectrode()) {

                logSessionDTO.electrodeId = cap.getElectrode().getDTO().id;

                electrodeSet = true;

            } else {
                electrodeSet = false; // no change
            }

        } else {

            if (!cap.hasElectrode()) {

                logSessionDTO.electrodeId = null;

                electrodeSet = true;

            } else {
                electrodeSet = false; // no change
            }
        }

        return electrodeSet;
    }

    /**
     * Records the current Fahrenheit setting only when the flag is null and GlobalPreferences is
     * ready. When preferences are not ready it returns false and leaves the flag null, so a later
     * update can try again.
     */
    private boolean setDefaultFahrenheitStatus(LogSessionDTO logSessionDTO) {

        boolean fahrenheitDefinedNow;

        if (logSessionDTO.usedFahrenheitUnitsAtLogStart == null &&
                GlobalPreferences.getInstance().isReady()) {

            logSessionDTO.usedFahrenheitUnitsAtLogStart = TemperatureReading.isFahrenheitSelected();

            fahrenheitDefinedNow = true;

        } else {
            fahrenheitDefinedNow = false;
        }

        return fahrenheitDefinedNow;
    }

    /**
     * Fills any null request flag, nextRowId or cap with the same defaults createLogSession uses,
     * without reporting a change.
     */
    private void setTransientFields(LogSessionDTO logSessionDTO, Cap cap) {
        if (logSessionDTO.requestingLogRows == null) {
            logSessionDTO.requestingLogRows = false;
        }

        if (logSessionDTO.requestingMetaData == null) {
            logSessionDTO.requestingMetaData = false;
        }

        if (logSessionDTO.nextRowId == null) {
            logSessionDTO.nextRowId = START_ROW_ID;
        }

        if (logSessionDTO.cap == null) {
            // Set the current instance of the cap
            logSessionDTO.cap = cap.getDTO();
        }
    }

    /**
     * Called by writeRowToCSV on a row gap with the first missing row index, after
     * requestingLogRows has been set.
     */
    interface LogSessionCallback {
        void onRequestLogRows(int latestExpectedRowIndex);
    }

    /**
     * Result of a write task, delivered from onPostExecute on the main thread.
     */
    interface WriteLogDataTaskCallback {
        void onWriteSuccess();

        void onWriteFailure();
    }

    /**
     * One parsed CSV data row; getRowsFromCSV leaves capId and sessionId unset.
     */
    public static class LogRow {
        public int rowId;
        public long capId;
        public int sessionId;
        public String dateTimestamp;
        public double secondsFromStart;
        public ElectrodeReadings readings;
        public TemperatureReading temperatureReading;
    }

    /**
     * Writes the three header lines to an appending writer it owns and closes. The context is held
     * weakly and is dereferenced in doInBackground for resource strings.
     */
    private static class WriteMetaDataToCSVTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<Context> mContextReference;
        private LogSessionDTO mLogSessionDTO;
        private FileWriter mFileWriterReference;
        private String mPrimaryUnits;
        private String[] mElectrodeColumnHeadings;
        private WriteLogDataTaskCallback mListener;

        public WriteMetaDataToCSVTask(
                Context context,
                LogSessionDTO logSessionDTO,
                FileWriter fileWriter,
                String primaryUnits,
                String[] electrodeColumnHeadings,
                WriteLogDataTaskCallback listener) {
            mContextReference = new WeakReference<>(context);
            mLogSessionDTO = logSessionDTO;
            mFileWriterReference = fileWriter;
            mPrimaryUnits = primaryUnits;
            mElectrodeColumnHeadings = electrodeColumnHeadings;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;

            try {

                // Uses a resource string for the user name when the session has no user.
                String userName = mLogSessionDTO.user != null ?
                        mLogSessionDTO.user.name : mContextReference.get().getResources().getString(R.string.unknown);

                String notCalibrated = mContextReference.get().getResources().getString(R.string.not_calibrated_capitals);

                // A calibration date is shown only for a completed calibration; otherwise the
                // column holds the "not calibrated" text.
                String calibrationDate = notCalibrated;
                if (mLogSessionDTO.calibration != null &&
                        mLogSessionDTO.calibration.completed) {

                    CalibrationDTO dto = mLogSessionDTO.calibration;
                    calibrationDate = TordaroHelper.getISO8601(dto.completionDateTime, false);
                }

                String columnHeadingsFromElectrodes = stringifyStringArray(mElectrodeColumnHeadings);

                // First line: metadata headings; second: their values; third: data column
                // headings. findLastRowId and getRowsFromCSV skip exactly these three lines.
                mFileWriterReference.append("Start date, " +
                        "Requested end date, " +
                        "Period between logs (sec), " +
                        "User, " +
                        "Calibration date \n");

                mFileWriterReference.append(
                        TordaroHelper.getISO8601(mLogSessionDTO.startDateTime, false) + ", " +
                                TordaroHelper.getISO8601(mLogSessionDTO.stopDateTime, false) + ", " +
                                mLogSessionDTO.periodBetweenLogs + ", " +
                                userName + ", " +
                                calibrationDate +
                                "\n");

                // The column order here matches the row format in WriteLogRowToCSVTask, with the
                // electrode headings each prefixed by ", ".
                mFileWriterReference.append("Row Index, " +
                        "Timestamp, " +
                        "Seconds from start, " +
                        mPrimaryUnits + ", " +
                        "raw mV, " +
                        getMetaDataTemperatureString(mContextReference.get(), mLogSessionDTO.usedFahrenheitUnitsAtLogStart) +
                        columnHeadingsFromElectrodes +
                        " \n");

                result = true;
            } catch (IOException e) {
                ZLog.ERROR(TAG, "writeMetaDataToCSV(): I/O exception occurred");
                e.printStackTrace();
            } finally {
                // The writer is closed whether or not writing succeeded.
                if (mFileWriterReference != null) {
                    closeFileWriter(mFileWriterReference);
                }
            }

            return result;
        }

        /**
         * Runs on the main thread and reports the result. The writer was already closed in
         * doInBackground, and closeFileWriter handles this second close by logging it.
         */
        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                mListener.onWriteSuccess();
            } else {
                mListener.onWriteFailure();
            }

            if (mFileWriterReference != null) {
                closeFileWriter(mFileWriterReference);
            }
        }
    }

    /**
     * Automatically closes FileWriter (takes ownership of provided FileWriter)
     */
    private static class WriteLogRowToCSVTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<Context> mContextReference;
        private LogSessionDTO mLogSessionDTO;
        private FileWriter mFileWriter;
        private int mRowIndex;
        private ElectrodeReadings readings;
        private String[] mElectrodeColumnsData;
        private WriteLogDataTaskCallback callback;
        private TemperatureReading temperatureReading;

        public WriteLogRowToCSVTask(
                Context context,
                LogSessionDTO logSessionDTO,
                FileWriter fileWriter,
                int rowIndex,
                ElectrodeReadings readings,
                TemperatureReading tempReading,
                String[] electrodeColumnsData,
                WriteLogDataTaskCallback writeLogDataTaskCallback
        ) {
            mContextReference = new WeakReference<>(context);
            mLogSessionDTO = logSessionDTO;
            mFileWriter = fileWriter;
            mRowIndex = rowIndex;
            this.readings = readings;
            this.temperatureReading = tempReading;
            mElectrodeColumnsData = electrodeColumnsData;
            this.callback = writeLogDataTaskCallback;
        }

        /**
         * Builds one data line. The timestamp comes from the row index, not from when the row is
         * written: start plus rowIndex periods. Example: period 30 s and row 4 give 120000 ms
         * after start, so seconds from start is 120.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean result = false;

            long startDateTimeMilliseconds = LogSession.getStartDateInMilliseconds(mLogSessionDTO);
            long timeStampInMillis = startDateTimeMilliseconds + (mRowIndex * mLogSessionDTO.periodBetweenLogs * 1000L);
            Date logTimeStamp = new Date(timeStampInMillis);
            String timeStamp = TordaroHelper.getISO8601(logTimeStamp, false);

            // diff equals rowIndex * period * 1000, so secondsSinceStart is rowIndex * period,
            // written as a whole number.
            long diff = timeStampInMillis - startDateTimeMilliseconds;
            long secondsSinceStart = diff / 1000;

            String columnsDataFromElectrodes = stringifyStringArray(mElectrodeColumnsData);

            try {
                // Value strings come from the reading objects. Temperature is written in the unit
                // recorded at log start, which getRowsFromCSV relies on when converting back.
                String primaryReadingValue = readings.getPrimaryReading().getValueString();
                String mvReadingValue = readings.getMillivolts().getValueString();

                String temperatureReadingValue = temperatureReading.getValueString(mLogSessionDTO.usedFahrenheitUnitsAtLogStart);

                // The row format matches the third header line: index, timestamp, seconds,
                // primary, mV, temperature, then the electrode columns, each prefixed by ", ".
                mFileWriter.append(mRowIndex + ", " +
                        timeStamp + ", " +
                        secondsSinceStart + ", " +
                        primaryReadingValue + ", " +
                        mvReadingValue + ", " +
                        temperatureReadingValue +
                        columnsDataFromElectrodes +
                        "\n");

                result = true;
            } catch (IOException e) {
                ZLog.ERROR(TAG, "writeLogRowToCSVAsync(): I/O exception occurred");
                e.printStackTrace();
            } finally {
                // Upon completion of writing the row, close the FileWriter
                if (mFileWriter != null) {
                    closeFileWriter(mFileWriter);
                }
            }

            return result;
        }

        /**
         * Same as the metadata task: reports on the main thread, where the success callback from
         * writeRowToCSV sends the broadcast, and the repeated close is handled by closeFileWriter.
         */
        @Override
        protected void onPostExecute(Boolean success) {

            if (success) {
                callback.onWriteSuccess();
            } else {
                callback.onWriteFailure();
            }

            if (mFileWriter != null) {
                closeFileWriter(mFileWriter);
            }
        }
    }
}
