package com.tordaro.blue;

import android.content.Context;
import android.support.annotation.NonNull;

import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSpecificationDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.ElectrodeSpeedReading;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.Thermistor;
import com.tordaro.blue.util.ZLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class Electrode implements Serializable {

    // Chemistry and math constants
    public static final double FARADAY_CONSTANT_F = 96485.3365; // Coulombs per mole
    /**
     * This is ln(10), the factor between natural and base-10 logarithms.
     */
    public static final double NERNST_CONSTANT = 2.3026; // ln(10) - conversion factor for converting ln to logarithmic (natural-log to base-10)
    public static final double GAS_CONSTANT_R = 8.3144621; // J K^-1 mol^-1 - universal gas law constant
    public static final double CELSIUS_FROM_KELVIN = 273.15; // Convert from celsius temperature to kelvin

    // Voltage units
    public static final String UNITS_MV = "mV";
    public static final String UNITS_REL_MV = "rel mV";

    // Ion type names
    public static final String ION_TYPE_AMMONIA = "NH3";
    public static final String ION_TYPE_AMMONIUM = "NH4+";
    public static final String ION_TYPE_BARIUM = "Ba++";
    public static final String ION_TYPE_BROMIDE = "Br-";
    public static final String ION_TYPE_CADMIUM = "Cd2+";
    public static final String ION_TYPE_CALCIUM = "Ca++";
    public static final String ION_TYPE_CHLORIDE = "Cl-";
    public static final String ION_TYPE_COPPER = "Cu++";
    public static final String ION_TYPE_CYANIDE = "CN-";
    public static final String ION_TYPE_FLUORIDE = "F-";
    public static final String ION_TYPE_HYDROGEN = "H+";
    public static final String ION_TYPE_IODIDE = "I-";
    public static final String ION_TYPE_LEAD = "Pb2+";
    public static final String ION_TYPE_NITRATE = "NO3-";
    public static final String ION_TYPE_PERCHLORATE = "ClO4-";
    public static final String ION_TYPE_SILVER = "Ag+";
    public static final String ION_TYPE_SODIUM = "Na+";
    public static final String ION_TYPE_SULPHIDE = "S2-";
    public static final String ION_TYPE_THIOCYANATE = "SCN-";
    public static final String ION_TYPE_DO = "O2";
    public static final String ION_TYPE_ORP = "Redox";
    public static final String ION_TYPE_NITRITE = "NO2-";
    public static final String ION_TYPE_CUPRIC = "Cu++";
    public static final String ION_TYPE_CARBONATE = "CO3--";
    public static final String ION_TYPE_WATER_HARDNESS = "CaCO3";
    public static final String ION_TYPE_PH = "pH";
    public static final String ION_TYPE_POTASSIUM = "K+";

    // Units
    public static final String UNITS_MG_L = "mg/l";
    public static final String UNITS_PPM = "ppm";
    public static final String UNITS_MMOL_L = "mmol/l";
    public static final String UNITS_LOG_MMOL_L = "log(mmol/l)";
    public static final String UNITS_PH = "pH";
    public static final String UNITS_KILO_PASCALS = "kPa";
    public static final String UNITS_MILLIBARS = "mbar";
    public static final String UNITS_ATMOSPHERES = "atm";
    public static final String UNITS_MILLIMETRES_OF_MERCURY = "mm-Hg";
    public static final String UNITS_INCHES_OF_MERCURY = "in-Hg";
    public static final String UNITS_PPT = "ppt";
    public static final String UNITS_AIR_PERCENT = "%Air";
    public static final String UNITS_O2_PERCENT = "%O2";
    public static final String UNITS_MV_PER_SECOND = UNITS_MV + "/s";

    /**
     * A reading older than 30 s is dropped from the head of the stability queue.
     */
    public static final long STALE_READING_MILLISECONDS = 1000 * 30;
    public static final long STABILITY_SAMPLE_PERIOD = 4000;

    protected static ArrayList<String> mIonTypesAll = new ArrayList<String>();
    protected static ArrayList<String> mUnitsAll = new ArrayList<String>();

    private LinkedList<MillivoltReading> readingsQueue = new LinkedList<>();
    private ElectrodeReadings lastReadings;
    private ElectrodeSpeedReading lastElectrodeSpeed;
    private boolean lastIsStable;

    private static final String TAG = "Electrode";
    private ElectrodeDTO dto;

    // A generic electrode status
    public enum Health {
        GOOD,
        OKAY,
        POOR
    }

    protected Electrode(ElectrodeDTO dto) {
        setDTO(dto);
        // createEmptyReadings() calls the abstract reading methods from this constructor, before
        // any subclass fields are initialised. Subclass implementations must therefore rely only
        // on the DTO set just above.
        lastReadings = createEmptyReadings();
        lastIsStable = true;
        this.lastElectrodeSpeed = new ElectrodeSpeedReading(null);
    }

    /**
     * Creates the electrode implementation matching the ion type of the given DTO's specification.
     *
     * @param dto The electrode DTO
     * @return The electrode, or null if the dto or its ion type is null
     */
    public static Electrode create(ElectrodeDTO dto) {
        if (dto == null) {
            ZLog.ERROR(TAG, "create(): could not createPreferenceForDTO Electrode because electrode dto was null");
            return null;
        }
        return doCreate(dto);
    }

    private static Electrode doCreate(ElectrodeDTO dto) {
        ElectrodeSpecificationDTO specification = dto.specification;
        if (specification == null) {
            ZLog.ERROR(TAG, "doCreate(): ElectrodeSpecification is null!");
            throw new NullPointerException("Electrode.doCreate(): no electrode specification found.");
        }

        Electrode electrode = null;
        String ionType = specification.ionType;
        if (ionType != null) {
            // Ion types are matched without regard to case. Any type that is not pH, DO or Redox,
            // including an unknown one, becomes an ISE electrode. A null ion type returns null,
            // while a null specification throws.
            if (ionType.equalsIgnoreCase(ION_TYPE_HYDROGEN) || ionType.equalsIgnoreCase(ION_TYPE_PH)) {
                electrode = new PHElectrode(dto);
            }
            else if (ionType.equalsIgnoreCase(ION_TYPE_DO)) {
                electrode = new DOElectrode(dto);
            }
            else if (ionType.equalsIgnoreCase(ION_TYPE_ORP)) {
                electrode = new ORPElectrode(dto);
            }
            else {
                electrode = new ISEElectrode(dto);
            }
        }
        return electrode;
    }


    private static void deleteElectrodeDTOAndRemoveFromCap(final CapDTO capDTO) {
        // The cap is detached and saved in the callback whether or not the delete succeeded.
        ElectrodeDAO.getInstance().deleteAsync(capDTO.electrode, new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject dto) {
                capDTO.electrode = null;
                CapDAO.getInstance().save(capDTO);
            }
        });
    }


    public void setDTO(ElectrodeDTO dto) {
        // The subclass hook runs on every DTO assignment, including the first call from the
        // constructor.
        this.dto = setDefaultDTOValues(dto);
    }

    protected ElectrodeDTO setDefaultDTOValues(ElectrodeDTO dto) {
        return dto;
    }

    /**
     * The order matters here. The reading is queued before stability is computed, and the speed
     * reading gets the old stability from isStable() alongside the new one, so lastIsStable is
     * only updated last.
     */
    public void onReadingReceived(int millivolts, TemperatureReading temperatureReading) {
        ElectrodeReadings electrodeReadings = compileReadings(millivolts, temperatureReading);
        lastReadings = electrodeReadings;
        long currentTime = System.currentTimeMillis();
        readingReceived(electrodeReadings.getMillivolts(), currentTime);
        boolean nextIsStable = calculateStablity(currentTime);
        lastElectrodeSpeed = new ElectrodeSpeedReading(this, electrodeReadings.getMillivolts().getValue(), isStable(), nextIsStable);
        lastIsStable = nextIsStable;
    }

    public ElectrodeReadings compileReadings(int millivolts, TemperatureReading temperatureReading) {
        MillivoltReading millivoltReading = new MillivoltReading(millivolts);
        Reading primaryReading = getPrimaryReading(getLatestCalibration(), millivoltReading, temperatureReading);
        Reading secondaryReading = getSecondaryReading(millivoltReading, primaryReading, temperatureReading);
        Reading uncalibratedReading = getUncalibratedReading(millivoltReading, temperatureReading);
        return new ElectrodeReadings(primaryReading, secondaryReading, uncalibratedReading, millivoltReading);
    }

    public ElectrodeReadings createEmptyReadings() {
        MillivoltReading millivoltReading = new MillivoltReading(null);
        TemperatureReading temperatureReading = new TemperatureReading(null);
        Reading primaryReading = getPrimaryReading(getLatestCalibration(), millivoltReading, temperatureReading);
        Reading secondaryReading = getSecondaryReading(millivoltReading, primaryReading, temperatureReading);
        Reading uncalibratedReading = getUncalibratedReading(millivoltReading, temperatureReading);
        return new ElectrodeReadings(primaryReading, secondaryReading, uncalibratedReading, millivoltReading);
    }

    public ElectrodeReadings getLastReadings() {
        return lastReadings;
    }

    public ElectrodeSpeedReading getLastElectrodeSpeed() {
        return lastElectrodeSpeed;
    }

    public boolean isStable() {
        return lastIsStable;
    }

    /**
     * Compiles and returns a Reading with a calibrated value (if calibration available)
     *
     * @param latestCalibration
     * @param millivoltReading
     * @param temperatureReading
     * @return
     */
    @NonNull
    public abstract Reading getPrimaryReading(CalibrationDTO latestCalibration, MillivoltReading millivoltReading, TemperatureReading temperatureReading);

    public abstract boolean hasSecondaryValue();

    @NonNull
    public abstract Reading getSecondaryReading(MillivoltReading millivoltReading, Reading primaryReading, TemperatureReading temperatureReading);

    public abstract String getSecondaryUnits();

    /**
     * Compiles and returns a Reading with an uncalibrated value (based purely off millivolts and temperature)
     *
     * @param millivoltReading
     * @param temperatureReading
     */
    @NonNull
    public abstract Reading getUncalibratedReading(MillivoltReading millivoltReading, TemperatureReading temperatureReading);

    public abstract String[] getLogCSVColumnHeadings(Context context);

    public abstract String[] getLogCSVExtraRowData(Context context, ElectrodeReadings electrodeReadings);

    /**
     * Returns whether the change between rawSample and sampleBeforePrevious is within the
     * raw change stable threshold.
     * @param rawSample
     * @param sampleBeforePrevious
     * @return
     */
    public boolean isRawStable(double rawSample, double sampleBeforePrevious)
    {
        return Math.abs(rawSample - sampleBeforePrevious) > getRawChangeStableThreshold() ? false : true;
    }

    /**
     * At most one stale reading leaves the head per call, so the queue can lag behind the 30 s
     * window while readings arrive faster than that. The new reading is added before the check, so
     * element() never throws on an empty queue.
     */
    protected void readingReceived(MillivoltReading newReading, long currentTime) {
        readingsQueue.add(newReading);
        MillivoltReading first = readingsQueue.element();
        if (first.getReceivedAt() < currentTime - STALE_READING_MILLISECONDS) {
            readingsQueue.remove();
        }
    }

    protected abstract double getRawChangeStableThreshold();

    /**
     * Calculates the variance (max - min) of the queued readings, newest first, until a reading older than
     * STABILITY_SAMPLE_PERIOD is reached. The reading is stable if that range is below 0.75.
     *
     * @param currentTime The current time in milliseconds
     */
    protected boolean calculateStablity(long currentTime) {

        boolean isStable = false;

        // Fewer than three queued readings always count as unstable. This is also what keeps min
        // and max non-null further down, since the loop runs at least once.
        if (readingsQueue.size() > 2) {

            Iterator<MillivoltReading> readingsIterator = readingsQueue.descendingIterator();

            StringBuilder logout = new StringBuilder();

            Double min = null;
            Double max = null;

            while (readingsIterator.hasNext()) {
                MillivoltReading next = readingsIterator.next();
                if (min == null) {
                    min = next.getValue();
                    max = next.getValue();
                }
                else if (next.getValue() < min) {
                    min = next.getValue();
                }
                else if (next.getValue() > max) {
                    max = next.getValue();
                }
                logout
                        .append("\n\t")
                        .append(next.getReceivedAt())
                        .append(" (-")
                        .append(currentTime - next.getReceivedAt())
                        .append("): next.raw = ")
                        .append(next)
                        .append(" range = ")
                        .append(max).append(" - ").append(min)
                        .append(" = ")
                        .append(max - min);

                if (next.getReceivedAt() < currentTime - STABILITY_SAMPLE_PERIOD) {

                    /** *ONLY SHOWN WHEN ZLOG LEVEL >= DEBUG * */
                    ZLog.DEBUG(TAG, logout.append("\n")
                            .append(" = Stability calculated").append(" at")
                            .append(" (max - min) = variance").append(":")
                            .append(" (").append(max).append(" - ").append(min).append(")")
                            .append(" = ").append(max - min)
                            .append(" therefore ")
                            .append((max - min) < 0.75 ? "STABLE " : "UNSTABLE over ")
                            .append(currentTime - next.getReceivedAt()).append("ms")
                            .toString());
                    break;
                }
            }

            // A range under 0.75 of the reading's value is stable. For example, readings of 100.2,
            // 100.6 and 100.9 give 0.7, which is stable, while adding 99.9 gives 1.0, which is
            // unstable.
            if ((max - min) < 0.75) {
                isStable = true;
            }
            else {
                isStable = false;
            }
        }

        return isStable;
    }


    /**
     * Returns the latest (current) calibration (if available) else null
     *
     * @return
     */
    public CalibrationDTO getLatestCalibration() {
        CalibrationDTO returnedCalibration = null;

        // A null calibrations list throws here, and so does a null electrodeId on any completed
        // entry.
        if (!getDTO().calibrations.isEmpty()) {
            for (CalibrationDTO calibrationDTO : getDTO().calibrations) {
                if (calibrationDTO.completed && calibrationDTO.completionDateTime != null && calibrationDTO.electrodeId.equals(this.getDTO().id)) {
                    // The newest completed calibration wins. Entries belonging to another
                    // electrode id, or without a completion time, are ignored, and null is
                    // returned when none qualify.
                    if (returnedCalibration == null || calibrationDTO.completionDateTime.after(returnedCalibration.completionDateTime)) {
                        returnedCalibration = calibrationDTO;
                    }
                }
            }
        }
        return returnedCalibration;
    }


    public QCCheckDTO getLatestQCCheck() {
        QCCheckDTO returnedQCCheck = null;

        if (getDTO().qcChecks.isEmpty() == false) {
            for (QCCheckDTO nextQCCHeck : getDTO().qcChecks) {
                if (nextQCCHeck.completed && nextQCCHeck.completionDateTime != null && nextQCCHeck.electrodeId.equals(this.getDTO().id)) {
                    if (returnedQCCheck == null || nextQCCHeck.completionDateTime.after(returnedQCCheck.completionDateTime)) {
                        returnedQCCheck = nextQCCHeck;
                    }
                }
            }
        }
        else {
            // The warning is logged only when the list is empty, not when no entry qualifies.
            ZLog.WARNING(TAG, "setLatestCalibration(): no calibrations found");
        }
        return returnedQCCheck;
    }

    public abstract boolean isCalibrationRequiredForLogging();


    /**
     * Returns all possible ion types supported by the app
     * primarily for use in the creation of an electrode and buffer
     *
     * @return List<String> ion types supported by the app
     */
    public static ArrayList<String> getIonTypesAll() {
        // The list is filled on first use and then shared. It is static and unsynchronised, and
        // callers receive the live list, so changes they make persist. Copper and cupric have the
        // same symbol, "Cu++", which is added once.
        if (mIonTypesAll.isEmpty()) {
            mIonTypesAll.add(ION_TYPE_AMMONIA);
            mIonTypesAll.add(ION_TYPE_AMMONIUM);
            mIonTypesAll.add(ION_TYPE_BARIUM);
            mIonTypesAll.add(ION_TYPE_BROMIDE);
            mIonTypesAll.add(ION_TYPE_CADMIUM);
            mIonTypesAll.add(ION_TYPE_CALCIUM);
            mIonTypesAll.add(ION_TYPE_CHLORIDE);
            mIonTypesAll.add(ION_TYPE_COPPER);
            mIonTypesAll.add(ION_TYPE_CYANIDE);
            mIonTypesAll.add(ION_TYPE_FLUORIDE);
            mIonTypesAll.add(ION_TYPE_HYDROGEN);
            mIonTypesAll.add(ION_TYPE_IODIDE);
            mIonTypesAll.add(ION_TYPE_LEAD);
            mIonTypesAll.add(ION_TYPE_NITRATE);
            mIonTypesAll.add(ION_TYPE_PERCHLORATE);
            mIonTypesAll.add(ION_TYPE_PH);
            mIonTypesAll.add(ION_TYPE_POTASSIUM);
            mIonTypesAll.add(ION_TYPE_SILVER);
            mIonTypesAll.add(ION_TYPE_SODIUM);
            mIonTypesAll.add(ION_TYPE_SULPHIDE);
            mIonTypesAll.add(ION_TYPE_THIOCYANATE);
            mIonTypesAll.add(ION_TYPE_DO);
            mIonTypesAll.add(ION_TYPE_ORP);

            mIonTypesAll.add(ION_TYPE_NITRITE);
            mIonTypesAll.add(ION_TYPE_CARBONATE);
            mIonTypesAll.add(ION_TYPE_WATER_HARDNESS);

        }
        return mIonTypesAll;
    }

    /**
     * Returns cardinal units to use for a particular ion type.
     * For an ISE that requires calibration points but has no calibration, only mV is returned.
     *
     * @param ionType
     * @param hasCalibrationPoints
     * @param hasCalibration
     * @return
     */
    public static List<String> getUnitsForIonType(String ionType, boolean hasCalibrationPoints, boolean hasCalibration) {
        List<String> retUnitsForIonType = new ArrayList<>();

        // The ion type is compared case-sensitively here, unlike in doCreate(), and a null ion
        // type throws.
        if (ionType.equals(ION_TYPE_PH) || ionType.equals(ION_TYPE_HYDROGEN)) {
            retUnitsForIonType.add(UNITS_PH);
        }
        else if (ionType.equals(ION_TYPE_DO)) {
            retUnitsForIonType.add(UNITS_AIR_PERCENT);
            retUnitsForIonType.add(UNITS_O2_PERCENT);
        }
        else if (ionType.equals(ION_TYPE_ORP)){
            retUnitsForIonType.add(UNITS_MV);
        }
        else // it's an ISE and assumed to be a concentration measurement, e.g. ppm, mg/l, mmol/l
        {
            // An ISE with calibration points but no calibration offers only mV. With no
            // calibration points, the concentration units are offered directly.
            if (hasCalibrationPoints == true)
            {
                if (hasCalibration == true) {
                    retUnitsForIonType.add(UNITS_MG_L);
                    retUnitsForIonType.add(UNITS_PPM);
                    retUnitsForIonType.add(UNITS_MMOL_L);
                }
                else{
                    ZLog.WARNING(TAG, "getUnitsForIonType(): Calibration is required, and there currently is no calibration. Limiting results to just " + UNITS_MV + ".");
                    retUnitsForIonType.add(UNITS_MV);
                }
            }
            else{
                retUnitsForIonType.add(UNITS_MG_L);
                retUnitsForIonType.add(UNITS_PPM);
                retUnitsForIonType.add(UNITS_MMOL_L);
            }
        }
        return retUnitsForIonType;
    }

    public double getExpectedSlopeThreshold(double slope) {
        return slope * getDTO().expectedSlopePercent / 100.0;
    }

    public abstract int doGetStandardSolutionColour(double value);

    public abstract int doGetColourForValue(double value);

    /**
     * Returns the primary reading value for the given millivolts and temperature in kelvin,
     * using the latest calibration.
     *
     * @param millivolts
     * @param temperatureKelvin
     * @return
     */
    public Double getCalibratedValue(Double millivolts, Double temperatureKelvin) {
        MillivoltReading millivoltReading = new MillivoltReading(millivolts);
        TemperatureReading temperatureReading = new TemperatureReading(Thermistor.convertKelvinToCelsius(temperatureKelvin));
        return getPrimaryReading(getLatestCalibration(), millivoltReading, temperatureReading).getValue();
    }

    public abstract double getCalibratedVoltage(CalibrationDTO calibrationDTO, double rawCalibratedMillivolts, double testTemperature);

    public abstract double getUncalibratedVoltage(double rawCalibratedMillivolts, double testTemperature);

    public abstract double getTestMVIncrementValue();


    /**
     * Returns the ideal slope for the given electrode when the electrode is calibrated, otherwise 1.
     *
     * @param calibrationDTO The calibrationDTO.
     * @return The ideal (theoretical) slope.
     */
    public double calculateIdealSlope(CalibrationDTO calibrationDTO) {
        double idealSlope = 1;

        if (calibrationDTO != null && calibrationDTO.calibrationPoints != null &&
                calibrationDTO.calibrationPoints.isEmpty() == false && calibrationDTO.completed) {

            int numKnownValues = calibrationDTO.calibrationPoints.size();

            double[][] points = new double[2][numKnownValues];
            double ionCharge = getIonChargeForType();

            for (int i = 0; i < numKnownValues; i++) {
                CalibrationPointDTO nextDTO = calibrationDTO.calibrationPoints.get(i);
                //Get the compensated value to use as the log of the reaction quotient (mg/ml : ppm)
                double logRQ = getReactionQuotientForCalibrantUsingTemperature(nextDTO.getTemperatureCompensationTable(), nextDTO.temperatureCelsius);
                double kelvins = Thermistor.convertCelsiusToKelvin(nextDTO.temperatureCelsius);
                //Need the actual Reaction Quotient to calculate the expected voltage
                double rawValue = doValueToReactionQuotient(logRQ);
                // The ideal voltage uses E0 with kf = 0 and mf = 1, so this slope is the
                // theoretical Nernst slope at each point's temperature.
                double idealVoltage = calculateNernstVoltage(rawValue, getE0Volts(), 0, 1, kelvins, ionCharge);
                points[0][i] = logRQ;
                points[1][i] = idealVoltage;
            }

            // Returns 0 when all x values are equal, for example when there is a single
            // calibration point.
            idealSlope = calculateLeastSquareM(points);
        }
        return idealSlope;
    }

    public double calculateActualSlope(CalibrationDTO calibrationDTO) {
        double actualSlope = 1;

        if (calibrationDTO != null && calibrationDTO.calibrationPoints != null &&
                calibrationDTO.calibrationPoints.isEmpty() == false && calibrationDTO.completed) {

            int numKnownValues = calibrationDTO.calibrationPoints.size();
            double[][] points = new double[2][numKnownValues];
            getIonChargeForType();

            for (int i = 0; i < numKnownValues; i++) {
                CalibrationPointDTO nextDTO = calibrationDTO.calibrationPoints.get(i);

                //Get the actual measured voltage (converted to Volts)
                Double[][] temperatureCompensationTable = nextDTO.getTemperatureCompensationTable();
                if (nextDTO.temperatureCelsius == null)
                {
                    ZLog.ERROR(TAG, "ISSUE: nextPoint.temperatureCelsius is null!!");
                }
                // When the temperature is null, the error above is only logged, and unboxing it
                // here then throws.
                double correctedMeasurement = getReactionQuotientForCalibrantUsingTemperature(temperatureCompensationTable, nextDTO.temperatureCelsius);
                double measuredVoltage = nextDTO.millivolt / 1000.0;

                points[0][i] = correctedMeasurement;
                points[1][i] = measuredVoltage;

            }

            // The x values are the same compensated quantities used by calculateIdealSlope, so the
            // two slopes share units and can be compared as a ratio.
            actualSlope = calculateLeastSquareM(points);
        }
        return actualSlope;
    }


    /**
     * Returns the percent response for the calibrationDTO.  This is a factor in determining the health of an electrode.
     *
     * @return
     */
    public final double calculateResponsePercentage(CalibrationDTO calibrationDTO) {
        //Response % = (Ideal Slope/Actual Slope) * 100
        return (calculateIdealSlope(calibrationDTO) / calculateActualSlope(calibrationDTO)) * 100;
    }


    /**
     * Returns the Line of best fit slope for the given calibration.
     *
     * @param calibrationDTO The calibrationDTO
     * @return The Line of best fit slope for the given calibration.
     */
    public final double calculateLineOfBestFitM(CalibrationDTO calibrationDTO) {
        double lfbM = 1;
        if (calibrationDTO != null && calibrationDTO.calibrationPoints != null &&
                calibrationDTO.calibrationPoints.isEmpty() == false) {
            double actualSlope = calculateActualSlope(calibrationDTO);
            double idealSlope = calculateIdealSlope(calibrationDTO);

            // An ideal slope of 0 gives an infinite or NaN result here.
            lfbM = actualSlope / idealSlope;
        }
        return lfbM;
    }

    /**
     * Returns the c value of the calibration line for the given slope, less E0.
     * The points are sorted first and all are compensated at the temperature of the first point.
     *
     * @param calibrationDTO The calibrationDTO
     * @param m              The slope of the line
     * @return The c value less E0, or 0 if there is no completed calibration
     */
    public final double calculateCOfLine(CalibrationDTO calibrationDTO, double m) {
        double c;
        // A null calibrationDTO or point list throws here, unlike the slope methods, which return
        // a default.
        if (calibrationDTO.calibrationPoints.isEmpty() == false && calibrationDTO.completed) {
            double[][] points = new double[2][calibrationDTO.calibrationPoints.size()];
            List<CalibrationPointDTO> calibrationPoints = calibrationDTO.calibrationPoints;
            Collections.sort(calibrationPoints, new CalibrationPointComparator());
            // This unboxes a Double, so a null temperature on the first point throws.
            double firstTemperature = calibrationPoints.get(0).temperatureCelsius;
            int i = 0;
            for (CalibrationPointDTO nextDTO : calibrationPoints) {
                // Every point is compensated at the first sorted point's temperature rather than
                // its own. Note that sort() reorders the calibration DTO's own list in place.
                points[0][i] = getReactionQuotientForCalibrantUsingTemperature(nextDTO.getTemperatureCompensationTable(), firstTemperature);
                points[1][i] = nextDTO.millivolt / 1000.0;
                i++;
            }
            // The intercept comes from the volts-versus-log-quotient fit, with E0 in volts
            // subtracted from it.
            c = calculateLeastSquareC(points, m) - getE0Volts();
        }
        else {
            ZLog.WARNING(TAG, "calculateCOfLine(): no completed calibration points were found");
            c = 0;
        }
        return c;
    }

    public boolean isFloated(boolean visible, boolean connected) {
        // Floated means connected but not visible, submerged means visible but not connected, and
        // idle means both. The fourth combination matches none of them.
        return !visible && connected;
    }

    public boolean isSubmerged(boolean visible, boolean connected) {
        return visible && !connected;
    }

    public boolean isIdle(boolean visible, boolean connected) {
        return visible && connected;
    }

    /**
     * Returns whether or not the electrode has been calibrated.
     * isCalibrated is only meant to indicate whether or not the
     * electrode has been calibrated, not whether that calibration
     * is suitable for use.
     *
     * @return boolean isCalibrated
     */
    public boolean isCalibrated() {
        boolean isCalibrated = false;

        if (this.getLatestCalibration() != null) {
            isCalibrated = true;
        }

        return isCalibrated;
    }

    /**
     * Returns whether or not the electrode has been QC checked.
     * isQCCHecked() is only meant to indicate whether or not the
     * electrode has been QC checked, not whether that QC check
     * is suitable for use.
     *
     * @return boolean isQCChecked
     */

    public boolean isQCChecked() {
        boolean isQCCHecked = false;

        if (this.getLatestQCCheck() != null)

        {
            isQCCHecked = true;
        }

        return isQCCHecked;
    }

    /**
     * Returns true if the electrode has enough data to show readings, false otherwise.
     *
     * @return
     */
    public abstract boolean isReadyToShowReadings();

    public boolean isReadyToReceiveLoggingData(LogSessionDTO logSessionDTO) {
        boolean isReady = true;
        // Logging is refused only when the session has no calibration and this electrode type
        // requires one.
        if (logSessionDTO.calibration == null && isCalibrationRequiredForLogging() == true) {
            isReady = false;
        }

        return isReady;
    }


    /**
     * Calculates the m value of (y = mx + c) for the provided matrix of values.
     * <p/>
     * knownValues[0] holds the X values and knownValues[1] the Y values.
     *
     * @param knownValues The X and Y values.
     * @return The m value of (y = mx + c), or 0 if all X values are equal.
     */
    static double calculateLeastSquareM(double[][] knownValues) {
        double mValue = 0;

        double xBar = calculateMeanValueFromSet(knownValues[0]);
        double yBar = calculateMeanValueFromSet(knownValues[1]);
        int valueCount = knownValues[0].length;
        double num = 0;
        double denom = 0;

        for (int i = 0; i < valueCount; i++) {
            double diffX = (knownValues[0][i] - xBar);
            double diffY = (knownValues[1][i] - yBar);

            num += (diffX * diffY);
            denom += (diffX * diffX);
        }

        // A zero denominator means every x value is equal, and 0 is returned instead of NaN.
        if (denom != 0) {
            mValue = num / denom;
        }
        return mValue;
    }

    /**
     * Calculates the c value of (y = mx + c) for the provided matrix of values.
     * <p/>
     * knownValues[0] holds the X values and knownValues[1] the Y values.
     *
     * @param knownValues The X and Y values.
     * @param m           The slope of the line.
     * @return The c value of (y = mx + c)
     */
    public static double calculateLeastSquareC(double[][] knownValues, double m) {
        double xBar = calculateMeanValueFromSet(knownValues[0]);
        double yBar = calculateMeanValueFromSet(knownValues[1]);
        return (yBar - (m * xBar));

    }

    /**
     * Calculates the c value of (y = mx + c) for the provided matrix of values.
     * <p/>
     * knownValues[0] holds the X values and knownValues[1] the Y values.
     * <p/>
     * This method calculates m.  Use calculateLeastSquareC(double[][] knownValues, double m) to pass your own m.
     *
     * @param knownValues The X and Y values.
     * @return The c value of (y = mx + c)
     */
    public static double calculateLeastSquareC(double[][] knownValues) {

        double m = calculateLeastSquareM(knownValues);

        return calculateLeastSquareC(knownValues, m);

    }


    /**
     * Calculates the mean (average) value for the given set of values.
     *
     * @param values The values for which the mean is to be calculated.
     * @return The mean (average) value for the given set of values.
     */
    static double calculateMeanValueFromSet(double[] values) {
        double sum = 0d;

        int nElements = values.length;

        for (int i = 0; i < nElements; i++) {
            sum += values[i];
        }

        // An empty array gives 0/0, which is NaN.
        return sum / nElements;
    }


    protected double calculateNernstLog10ReactionQuotientValue(double voltageV,
                                                               double k0,
                                                               double kf,
                                                               double mf,
                                                               double temperatureKelvin,
                                                               double ionCharge) {
        //Defensive programming to ensure the unit is in kelvin
        if (temperatureKelvin < 150) {
            ZLog.WARNING(TAG, String.format("temperatureKelvin is %f, perhaps temperatureCelsius has not been converted to kelvin", temperatureKelvin));
        }
        // The following is derived from the Nernst Equation
        return Math.log10(Math.exp(((k0 + kf - voltageV) * ionCharge * FARADAY_CONSTANT_F) / (GAS_CONSTANT_R * mf * temperatureKelvin)));
    }


    protected double calculateNernstVoltage(double logRP, double e0, double kf, double mf, double temperatureKelvin, double ionCharge) {
        // Math.log(10^logRP) equals logRP × ln 10, so the term is (mf·R·T / zF) × ln 10 × logRP.
        // That is about 0.05916 V per unit at 298.15 K with z = 1. Large logRP overflows pow() to
        // infinity.
        return e0 + kf - (((mf * GAS_CONSTANT_R * temperatureKelvin) / (ionCharge * FARADAY_CONSTANT_F)) * Math.log(Math.pow(10, logRP)));
    }


    protected abstract double getIonChargeForType();


    /**
     * Returns the expected mV increase per decade for the ion type.
     *
     * @return The expected mV increase per decade
     */
    public abstract double getExpectedDecadeIncreaseInMVForIonType();


    public double getAverageMVChangeBetweenCalibrationPoints(CalibrationDTO newCalibrationDTO) {
        List<Double> mvDeltaList = new ArrayList<Double>();
        int i = 0;
        // This collects the absolute mV differences between consecutive points in list order. For
        // example, points at 0, 59 and 120 mV give deltas of 59 and 61, with a mean of 60.
        while (i < newCalibrationDTO.calibrationPoints.size()) {
            CalibrationPointDTO current = newCalibrationDTO.calibrationPoints.get(i);
            i++;
            if (i < newCalibrationDTO.calibrationPoints.size()) {
                CalibrationPointDTO next = newCalibrationDTO.calibrationPoints.get(i);
                mvDeltaList.add(Math.abs(current.millivolt - next.millivolt));
            }
        }

        double avgMVChange = 0;

        if (mvDeltaList.isEmpty() == false) {
            for (double mvDeltaValue : mvDeltaList) {
                avgMVChange += mvDeltaValue;
            }
        }

        // With fewer than two points the list is empty, and this is 0/0, which is NaN.
        return avgMVChange / mvDeltaList.size();
    }


    /**
     * Returns the accuracy of a value compared to the target value
     *
     * @return
     */
    public final Health getAccuracy(double rawValue, double targetValue) {
        Health accuracy = Health.POOR;

        // The good band is tested first, so a value inside both bands is rated GOOD. Values
        // outside the okay band are POOR.
        if (rawValue >= targetValue - getAccuracyGoodThreshold(targetValue) && rawValue <= targetValue + getAccuracyGoodThreshold(targetValue)) {
            accuracy = Health.GOOD;
        }
        else if (rawValue >= targetValue - getAccuracyOkayThreshold(targetValue) && rawValue <= targetValue + getAccuracyOkayThreshold(targetValue)) {
            accuracy = Health.OKAY;
        }

        return accuracy;
    }


    public String getUnitsForCurrentStatus() {
        String units;
        if (getLatestCalibration() != null) {
            units = getUnitsFromCalibration(getLatestCalibration());
        }
        else {
            // With no calibration, the subclass's uncalibrated reading supplies the units, using
            // empty readings.
            units = getUncalibratedReading(new MillivoltReading(null), new TemperatureReading(null)).getUnits();
        }
        return units;
    }


    public abstract Health getElectrodeHealth(CalibrationDTO calibrationDTO);


    public abstract double getAccuracyGoodThreshold(Double targetValue);


    public abstract double getAccuracyOkayThreshold(Double targetValue);


    public final Health getElectrodeSensitivity(CalibrationDTO calibrationDTO) {
        Health sensitivity = Health.GOOD;

        double delta = calculateResponsePercentage(calibrationDTO);

        // The response is compared against 100 %. For example, a good threshold of 5 accepts 95 to
        // 105.
        if (delta >= 100 - getSensitivityGoodPercentageThreshold() && delta <= 100 + getSensitivityGoodPercentageThreshold()) {
            sensitivity = Health.GOOD;
        }
        else if (delta >= 100 - getSensitivityOkayPercentageThreshold() && delta <= 100 + getSensitivityOkayPercentageThreshold()) {
            sensitivity = Health.OKAY;
        }

        else {
            sensitivity = Health.POOR;
        }

        return sensitivity;
    }

    protected abstract double getSensitivityGoodPercentageThreshold();


    protected abstract double getSensitivityOkayPercentageThreshold();


    public final Health getElectrodeSpeed(CalibrationDTO calibrationDTO) {
        Health speedHealth = Health.POOR;

        double speed = 0;

        // Use the fastest recorded speed of all calibration points
        for (CalibrationPointDTO nextValue : calibrationDTO.calibrationPoints) {
            if (nextValue.electrodeSpeed != null && nextValue.electrodeSpeed > speed)
            {
                speed = nextValue.electrodeSpeed;
            }
        }

        if (speed >= getGoodSpeedThreshold()) {
            speedHealth = Health.GOOD;
        }
        else if (speed >= getOkaySpeedThreshold()) {
            speedHealth = Health.OKAY;
        }
        else {
            speedHealth = Health.POOR;
        }

        return speedHealth;
    }


    /**
     * Returns the rate of change between previousMV/previousNanos and currentMV/currentNanos.
     *
     * @param previousMV
     * @param currentMV
     * @param previousNanos
     * @param currentNanos
     * @return Rate of change in mV/sec
     */
    public double getElectrodeSpeed(double previousMV, double currentMV, double previousNanos, double currentNanos) {
        // The timestamps are in nanoseconds, so the difference is divided by 1e9 to give per
        // second. For example, 6 mV over 2e9 ns gives 3 mV/s. Equal timestamps give infinity or
        // NaN.
        return Math.abs(currentMV - previousMV) / ((currentNanos - previousNanos) / 1e9);
    }


    protected abstract double getGoodSpeedThreshold();


    protected abstract double getOkaySpeedThreshold();


    public int getBufferSolutionColour(BufferDTO bufferDTO) {
        // Colour for the buffer's value at 25C
        return doGetColourForValue(getValueForCalibrantUsingTemperature(bufferDTO, 25.0));
    }


    /**
     * Returns the colour for the relative accuracy given the current value and the target value
     *
     * @param value
     * @param targetValue
     * @return
     */
    public int getAccuracyColourForCurrentValue(Double value, Double targetValue) {
        int colour;
        if (value != null && targetValue != null) {
            Health status = this.getAccuracy(value, targetValue);

            if (status.equals(Health.GOOD)) {
                colour = R.color.good;
            }
            else if (status.equals(Health.OKAY)) {
                colour = R.color.warning;
            }
            else {
                colour = R.color.error;
            }
        }
        else {
            ZLog.WARNING(TAG, "getAccuracyColourForCurrentValue(): value or targetValue was null");
            colour = R.color.text;
        }
        return colour;
    }

    /**
     * Returns the correct temperature compensation (if any) table for the given object.
     *
     * @param calibrant
     * @return
     */
    public static Double[][] getTemperatureCompensationTable(DataTransferObject calibrant) {
        Double[][] table = null;
        if (calibrant instanceof BufferDTO) {
            table = ((BufferDTO) calibrant).specification.getTemperatureCompensationTable();
        }
        else if (calibrant instanceof StandardInstanceDTO) {
            // Standards, DO environments and zero solutions read the anti-compensation table,
            // while buffers and ORP solutions read the normal one. Any other type yields null.
            table = ((StandardInstanceDTO) calibrant).standard.specification.getAntiTemperatureCompensationTable();
        }
        else if (calibrant instanceof DOEnvironmentDTO) {
            table = ((DOEnvironmentDTO) calibrant).specification.getAntiTemperatureCompensationTable();
        }
        else if (calibrant instanceof ZeroSolutionDTO) {
            table = ((ZeroSolutionDTO) calibrant).specification.getAntiTemperatureCompensationTable();
        }
        else if (calibrant instanceof ORPSolutionDTO) {
            table = ((ORPSolutionDTO) calibrant).specification.getTemperatureCompensationTable();
        }
        else {
            ZLog.ERROR(TAG, "getTemperatureCompensationTable(): Calibrant type is not handled!");
        }
        return table;
    }


    /**
     * Returns the value from the given temperature compensation table at the given temperature.
     * <p/>
     * Works by performing a linear interpolation between adjacent points of the table, where
     * temperatureCompensationTable[0] holds the temperatures and temperatureCompensationTable[1] the values.
     * If the table has only one point, its value is returned.
     *
     * @param temperatureCompensationTable
     * @param temperatureCelsius
     * @return
     */
    protected static Double doGetValueForCalibrantUsingTemperature(Double[][] temperatureCompensationTable, double temperatureCelsius) {
        Double value = null;

        if (temperatureCompensationTable != null) {
            // Row 0 and row 1 are assumed to be the same length and sorted by ascending
            // temperature, as the segment search depends on that order.
            int iDomainSize = temperatureCompensationTable[0].length;

            //Slope line(s)
            double[] fM = new double[iDomainSize];

            //fC compensationArray(s)
            double[] fC = new double[iDomainSize];

            //The last part of the domain set is not needed as there is nothing after it
            //Need to know what the m and c values are of the line(s) between each temperatureCelsius point and the one after it
            int iNumResponseFunctionsToCalculate = iDomainSize - 1;

            for (int i = 0; i < iNumResponseFunctionsToCalculate; i++) {
                //Each line segment can be defined by two points in [domain, mV] space.
                fM[i] = (temperatureCompensationTable[1][i + 1] - temperatureCompensationTable[1][i]) / (temperatureCompensationTable[0][i + 1] - temperatureCompensationTable[0][i]);
                fC[i] = (temperatureCompensationTable[1][i] - (fM[i] * (temperatureCompensationTable[0][i])));
            }

            for (int i = 0; i < iNumResponseFunctionsToCalculate; i++) {
                //Check to see if the input temperatureCelsius is contained in the domain set between
                //the two adjacent known values.

                if (((temperatureCelsius < temperatureCompensationTable[0][i + 1]) || (iNumResponseFunctionsToCalculate == i + 1))) {
                    //The intention here is to plug the temperatureCelsius into the line of best fit.
                    //y = mx + c
                    value = ((fM[i] * temperatureCelsius) + fC[i]);
                    //We've found our temperatureCelsius compensationArray model, break out of the loop
                    break;
                }
            }

            // This branch is reached only when the table has a single column, because then no
            // segments exist.
            if (value == null) {
                //Only compensationArray for the first and only thing in the compensationArray table
                value = temperatureCompensationTable[1][0];
                ZLog.INFO(TAG, "doGetValueForCalibrantUsingTemperature(): Only one thing in the temperatureCelsius compensation table. value now = "
                        + value);
            }

            ZLog.INFO(TAG, "doGetValueForCalibrantUsingTemperature(): value now = " + value);
        } else {
            ZLog.INFO(TAG, "Temperature Compensation table is null");
        }

        return value;
    }


    public static Double getValueForCalibrantUsingTemperature(DataTransferObject currentCalibrant, Double temperatureCelsius) {
        Double value = null;
        if (temperatureCelsius != null) {
            Double[][] temperatureCompensationTable = getTemperatureCompensationTable(currentCalibrant);
            value = doGetValueForCalibrantUsingTemperature(temperatureCompensationTable, temperatureCelsius);
        }
        else {
            ZLog.WARNING(TAG, "getValueForCalibrantUsingTemperature(): temperatureCelsius is null");
        }
        return value;
    }

    /**
     * Returns a reference value from the given temperature compensation table at the given temperature,
     * converted with convertCompensatedValue().
     * <p/>
     * The reaction quotient is the middle stage of a two stage process:
     * [known condition or set of conditions] --> [reaction quotient] --> [dependant variable value of interest]
     *
     * @param dTemperature
     * @param temperatureCompensationTable
     * @return
     */
    private Double getReactionQuotientForCalibrantUsingTemperature(Double[][] temperatureCompensationTable, double dTemperature) {
        Double value = null;

        ZLog.DEBUG(TAG, "getReactionQuotientForCalibrantUsingTemperature(): temperatureCompensationTable = " + temperatureCompensationTable);

        //Get the compensationArray as a ref value
        Double refValue = doGetValueForCalibrantUsingTemperature(temperatureCompensationTable, dTemperature);

        //Converts the value into a reaction quotient
        if (refValue != null) {
            value = convertCompensatedValue(refValue);
        }
        else {
            ZLog.ERROR(TAG, "getReactionQuotientForCalibrantUsingTemperature(): could not get value from temperature compensation table");
        }

        return value;
    }


    /**
     * Converts a compensated value into the same kind of unit as the value of interest. E.g. mg/l or pH.
     *
     * @param value
     * @return
     */
    public abstract double convertCompensatedValue(double value);

    /**
     * Converts a specific RQ value into a regular value.
     *
     * @param rq
     * @return
     */
    public abstract double doReactionQuotientToValueConversion(double rq);


    /**
     * Converts a specific value into a RQ value for the electrode type.
     *
     * @param value
     * @return
     */
    public abstract double doValueToReactionQuotient(double value);


    /**
     * Get the standard potential (constant), aka E0 in volts.
     *
     * @return
     */
    public abstract double getE0Volts();


    /**
     * Performs any post calibration operations for this electrode type.
     *
     * @param zeroCalibration the zero point calibration, possibly null
     * @param hundredCalibration the second calibration point, possibly null
     */
    public abstract CalibrationDTO doPostCalibrationOperations(CalibrationDTO zeroCalibration, CalibrationDTO hundredCalibration);


    public static String getUnitsFromCalibration(CalibrationDTO calibrationDTO) {
        String units = null;
        if (calibrationDTO != null) {
            if (calibrationDTO.calibrationPoints.isEmpty() == false) {
                CalibrationPointDTO firstCalibrationPoint = calibrationDTO.calibrationPoints.get(0);
                // The units are taken from the first point only. The zero solution is never
                // expected first, and any other unrecognised calibrant throws.
                if (firstCalibrationPoint.standardInstance != null) {
                    units = firstCalibrationPoint.standardInstance.standard.specification.units;
                }
                else if (firstCalibrationPoint.buffer != null) {
                    units = firstCalibrationPoint.buffer.specification.units;
                }
                else if (firstCalibrationPoint.doEnvironment != null) {
                    units = firstCalibrationPoint.doEnvironment.specification.units;
                }
                else if (firstCalibrationPoint.zeroSolution != null) {
                    //Shouldn't get here
                    throw new NullPointerException("getUnitsFromCalibration(): zeroSolution should NOT be the first calibration point");
                }
                else {
                    //Shouldn't get here
                    ZLog.ERROR(TAG, "getUnitsFromCalibration(): standard instance is null even though there is a calibration and the electrode is an ISE");
                    ZLog.ERROR(TAG, "getUnitsFromCalibration(): buffer is null even though there is a calibration and the electrode is PH");
                    throw new NullPointerException("getUnitsFromCalibration(): unhandled calibrant");
                }

            }
            else {
                ZLog.WARNING(TAG, "getUnitsFromCalibration(): there are no calibration points");
            }
        }

        // Returns null for a null calibration or an empty point list.
        return units;
    }


    /**
     * Returns whether or not the electrode is an ISE
     *
     * @param ionType
     * @return boolean isISE
     */
    public static boolean isISE(String ionType) {
        // This compares case-sensitively, so a lower-case "ph" counts as an ISE here even though
        // doCreate() would build a pH electrode.
        return !(ionType.equals(Electrode.ION_TYPE_HYDROGEN) || ionType.equals(Electrode.ION_TYPE_PH) || ionType.equals(Electrode.ION_TYPE_DO) || ionType.equals(Electrode.ION_TYPE_ORP));
    }


    /**
     * Returns whether or not the electrode is a DO electrode
     *
     * @param ionType
     * @return boolean isDO
     */
    public static boolean isDO(String ionType) {
        boolean isDO = false;

        if (ionType.equals(Electrode.ION_TYPE_DO)) {
            isDO = true;
        }

        return isDO;
    }


    /**
     * Returns whether or not the electrode is an ORP electrode
     *
     * @param ionType
     * @return boolean isORP
     */
    public static boolean isRedox(String ionType) {
        boolean isORP = false;

        if (ionType.equals(Electrode.ION_TYPE_ORP)) {
            isORP = true;
        }

        return isORP;
    }

    public ElectrodeDTO getDTO() {
        return dto;
    }
}
