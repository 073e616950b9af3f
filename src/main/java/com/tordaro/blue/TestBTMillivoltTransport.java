/*
 * Supplies static factories that build CalibrationPointDTO objects with fixed or caller-supplied
 * millivolt, temperature and electrode-speed values, plus a transport subclass whose cap commands
 * do nothing. The pH factory also creates a buffer through CustomDTOCreator and attaches a two-row
 * temperature compensation table as CSV text. The ISE, DO and zero-DO factories attach only the
 * given standard instance, environment or zero solution. Every point is marked non-theoretical
 * except the zero-DO point built without a zero solution. The factories are static, so no
 * transport instance is needed to use them.
 */
package com.tordaro.blue;

import android.content.Context;

import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.util.CustomDTOCreator;

/**
 * Test transport that builds calibration points from fixed millivolt values.
 */
public class TestBTMillivoltTransport extends TestBTTransport {

    private static final String TAG = "TestBTMillivoltTransport";

    /**
     * Passes the context and MAC address to TestBTTransport, which creates the simulated cap.
     */
    public TestBTMillivoltTransport(final Context context, final String macAddress) {
        super(context, macAddress);
    }

    /**
     * The buffer, compensation table, millivolt, target value and temperature all depend on
     * phValue truncated to int, so 7.6 becomes 7 and selects the pH 7 case. The context is used
     * only to create the buffer, and the lot and part numbers are copied onto it unchanged.
     */
    public static CalibrationPointDTO createPHCalibrationPoint(Context context,
                                                                String ionType,
                                                                String units,
                                                                double phValue,
                                                                String bufferSolutionLotNumber,
                                                                String bufferSolutionPartNumber) {

        final CalibrationPointDTO calibrationPoint = new CalibrationPointDTO();
        final BufferDTO bufferSolution = CustomDTOCreator.createBuffer(context);
        bufferSolution.specification.ionType = ionType;
        bufferSolution.specification.units = units;
        // The integer cast drops any fraction, so phValue 4.0 gives the description "Buffer
        // Solution pH4.00 ± 0.01 @25°C 500ml".
        bufferSolution.specification.core.description =
                String.format("Buffer Solution pH%d.00 ± 0.01 @25°C 500ml", (int) phValue);
        bufferSolution.specification.core.lifetimeInDays = 15;
        bufferSolution.batchNumber = bufferSolutionLotNumber;
        bufferSolution.specification.core.partNumber =
                bufferSolutionPartNumber;

        // Creating the temperature compensation table
        StringBuilder temperatureCompensationTableCSV_temp = new StringBuilder();
        StringBuilder temperatureCompensationTableCSV_volt = new StringBuilder();
        // Row 0 holds temperatures and row 1 the pH at each of them. The CSV loop reads both rows
        // by the same index, so the two rows must stay the same length.
        double[][] temperatureCompensationTable = null;
        Double temperatureCelsius = 0.0D;
        Double millivolt = 0.0D;
        Double electrodeSpeed = 0.0D;
        Double target = 0.0D;

        // Cases 4, 7 and 10 each pair a table with a millivolt reading (177.48, 0 and -177.48), an
        // electrode speed and a target pH close to the nominal value.
        switch ((int) phValue) {
            case 4:
                temperatureCompensationTable =
                        new double[][] {{10.0D, 15.0D, 20.0D, 25.0D, 30.0D, 35.0D, 40.0D, 50.0D,
                                60.0D}, { // Temperature in C
                                4.0D, 4.0D, 4.0D, 4.0D, 4.01D, 4.02D, 4.03D, 4.05D, 4.08D // pH
                                // Values
                        }};
                millivolt = 177.48D;
                electrodeSpeed = 2.0D;
                target = 4.0D;
                temperatureCelsius = 25.0D;
                break;
            case 7:
                temperatureCompensationTable =
                        new double[][] {{10.0D, 15.0D, 20.0D, 25.0D, 30.0D, 35.0D, 40.0D, 50.0D,
                                60.0D}, { // Temperature in C
                                7.07D, 7.04D, 7.02D, 7.0D, 6.99D, 6.98D, 6.97D, 6.96D, 6.96D
                        // pH Values
                        }};
                millivolt = 0.0D;
                electrodeSpeed = 1.0D;
                target = 6.99D;
                temperatureCelsius = 25.1D;
                break;
            case 10:
                temperatureCompensationTable =
                        new double[][] {{10.0D, 15.0D, 20.0D, 25.0D, 30.0D, 35.0D, 40.0D, 50.0D,
                                60.0D}, { // Temperature in C
                                10.18D, 10.14D, 10.06D, 10.0D, 9.95D, 9.91D, 9.85D, 9.78D, 9.75D
                        // pH Values
                        }};
                millivolt = -177.48D;
                electrodeSpeed = 3.0D;
                target = 10.02D;
                temperatureCelsius = 24.99D;
                break;
            default:
                break;
        }

        // Temperatures are written with no decimals and pH values with two, so the pH 4 table
        // yields "10,15,20,25,30,35,40,50,60," and
        // "4.00,4.00,4.00,4.00,4.01,4.02,4.03,4.05,4.08,".
        for (int i = 0; i < temperatureCompensationTable[0].length; i++) {
            temperatureCompensationTableCSV_temp.append(String.format("%.0f,",
                    temperatureCompensationTable[0][i]));
            temperatureCompensationTableCSV_volt.append(String.format("%01.2f,",
                    temperatureCompensationTable[1][i]));
        }

        // Dropping the last character removes the trailing comma that the loop leaves after the
        // final field.
        temperatureCompensationTableCSV_temp
                .setLength(temperatureCompensationTableCSV_temp.length() - 1);
        temperatureCompensationTableCSV_volt
                .setLength(temperatureCompensationTableCSV_volt.length() - 1);

        // The stored CSV is the temperature row, a newline, and then the pH row.
        bufferSolution.specification.temperatureCompensationTableCSV =
                temperatureCompensationTableCSV_temp.append("\n").append(
                        temperatureCompensationTableCSV_volt).toString();

        calibrationPoint.buffer = bufferSolution;
        calibrationPoint.temperatureCelsius = temperatureCelsius;
        // The point's value is the case's target, not the nominal pH; for example, the pH 7 case
        // stores 6.99 at 25.1 °C.
        calibrationPoint.value = target;
        calibrationPoint.millivolt = millivolt;
        calibrationPoint.electrodeSpeed = electrodeSpeed;
        calibrationPoint.isTheoretical = false;

        return calibrationPoint;
    }

    /**
     * Builds an ISE point tied to a standard instance at a fixed 25 °C and electrode speed 3.0.
     * The value field is not set here.
     */
    public static CalibrationPointDTO createISECalibrationPoint(
            StandardInstanceDTO standardInstanceDTO, double millivolt) {
        final CalibrationPointDTO calibrationPoint = new CalibrationPointDTO();
        calibrationPoint.standardInstance = standardInstanceDTO;
        calibrationPoint.temperatureCelsius = 25.0D;
        calibrationPoint.millivolt = millivolt;
        calibrationPoint.electrodeSpeed = 3.0D;
        calibrationPoint.isTheoretical = false;

        return calibrationPoint;
    }

    /**
     * Built like the ISE point, but tied to a DO environment and using the caller's temperature
     * instead of 25 °C.
     */
    public static CalibrationPointDTO createDOCalibrationPoint(
            DOEnvironmentDTO doEnvironmentDTO, double millivolt, double temperature) {
        final CalibrationPointDTO calibrationPoint = new CalibrationPointDTO();
        calibrationPoint.doEnvironment = doEnvironmentDTO;
        calibrationPoint.temperatureCelsius = temperature;
        calibrationPoint.millivolt = millivolt;
        calibrationPoint.electrodeSpeed = 3.0D;
        calibrationPoint.isTheoretical = false;

        return calibrationPoint;
    }

    /**
     * With a zero solution, the point carries the given millivolt and actual temperature. With
     * null, it becomes a theoretical point fixed at 0 mV and value 0 at the theoretical
     * temperature, and the millivolt and actualTemperature arguments are ignored.
     */
    public static CalibrationPointDTO createZeroDOCalibrationPoint(
            final ZeroSolutionDTO zeroSolutionDTO, final Double millivolt,
            final double theoreticalTemperature,
            final Double actualTemperature) {
        final CalibrationPointDTO calibrationPoint = new CalibrationPointDTO();
        calibrationPoint.electrodeSpeed = 3.0D;
        if (zeroSolutionDTO != null) {
            calibrationPoint.isTheoretical = false;
            calibrationPoint.zeroSolution = zeroSolutionDTO;
            calibrationPoint.millivolt = millivolt;
            calibrationPoint.temperatureCelsius = actualTemperature;
        } else {
            calibrationPoint.isTheoretical = true;
            calibrationPoint.millivolt = 0.0D;
            calibrationPoint.value = 0.0D;
            calibrationPoint.temperatureCelsius = theoreticalTemperature;
        }

        return calibrationPoint;
    }

    /**
     * The cap commands overridden from here down do nothing, so calling them sends no request to
     * the simulator thread.
     */
    @Override
    public void commissionCap() { }

    @Override
    public void disconnectFromCap() { }

    @Override
    public boolean hasCommandsInQueue() {
        return true;
    }

    @Override
    public void cancelQueuedCommands() { }

    @Override
    public void cancelCurrentCommand(boolean silent) { }
}
