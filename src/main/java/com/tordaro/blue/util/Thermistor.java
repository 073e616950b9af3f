package com.tordaro.blue.util;

public abstract class Thermistor {

    private static final String TAG = Thermistor.class.getSimpleName();

    public static final String UNITS_CELSIUS = "ºC";
    public static final String UNITS_FAHRENHEIT = "ºF";
    /**
     * Coefficients of the linear correction applied to the measured voltage.
     */
    public static final double ADC_ADJUSTMENT_LINE_M = 0.006695019991;
    public static final double ADC_ADJUSTMENT_LINE_C = 0.003904141;
    public static final double CELSIUS_FROM_KELVIN = 273.15;


    /**
     * Convert ADC count and reference voltage to theoretical voltage.
     *
     * @param referenceVoltage  ADC reference voltage
     * @param adcResolutionBits resolution [in bits] of the ADC (e.g. 12bit)
     * @param adcCount          result of ADC conversion
     * @return theoretical voltage for the given ADC count
     */
    public static double calculateTheoreticalVoltageFromADCCount(double referenceVoltage,
                                                                 int adcResolutionBits, int adcCount) {
        // Only logs; larger resolutions are still used.
        if (adcResolutionBits > 24) {
            ZLog.ERROR(Thermistor.TAG,
                    "Really? your ADC reads to more than 24-bits resolution if so, change this " +
                            "check in " + Thermistor.class.getName());
        }

        // Each count is worth reference / 2^bits; a 3.3 V 12 bit ADC gives about 0.000806 V per
        // count.
        double DIVISOR = referenceVoltage / (Math.pow(2, adcResolutionBits));
        double voltage = ((double) adcCount) * DIVISOR;

        return voltage;
    }

    /**
     * Calculate the thermistor resistance of a potential divider from the supply voltage,
     * the fixed resistor value and the voltage measured at the divider mid-point.
     *
     * @param supplyVoltage    the supply voltage of the divider
     * @param R_nom            the value (resistance) of the fixed resistor in the divider
     * @param voltage_measured the voltage measured at the divider mid-point
     * @return resistance [in Ohms]
     */
    static double calculateThermistorPotentialDividerResistance(double supplyVoltage,
                                                                double R_nom, double voltage_measured) {
        double V_in = voltage_measured;

        //noinspection UnnecessaryLocalVariable
        double resistance = (R_nom * (V_in)) / (supplyVoltage - V_in);

        return resistance;
    }


    /**
     * Calculate refined Thermistor voltage by applying a linear correction to the measured
     * voltage.
     *
     * @param measuredVoltage  calculated, theoretical voltage between Thermistor and
     *                         pull-up resistor
     * @return refined voltage
     */
    static double calculateActualVoltageFromMeasured(double measuredVoltage) {
        double actualVoltage = measuredVoltage;

        // A quadratic correction: v * (1 + C + M * v); 1 V gives about 1.0106 V.
        actualVoltage = measuredVoltage * (ADC_ADJUSTMENT_LINE_M * measuredVoltage + ADC_ADJUSTMENT_LINE_C + 1);

        return actualVoltage;
    }


    /**
     * Convert ADC count and reference voltage to temperature, optionally correcting the
     * measured voltage first.
     */
    public static double calculateTemperatureKelvinFromADCCount(double supplyVoltage,
                                                                int adcResolutionBits, int adcCount,
                                                                double seriesResistance,
                                                                double coefficientA,
                                                                double coefficientB,
                                                                double coefficientC,
																boolean enableVoltageCalibration) {
        //1. Voltage from the ADC resolution, ADC count and reference voltage.
        double measuredVoltage = Thermistor.calculateTheoreticalVoltageFromADCCount(supplyVoltage,
                adcResolutionBits, adcCount);

        // Correction runs before the resistance step so the divider uses the adjusted voltage.
        if(enableVoltageCalibration) {
			//   Apply the voltage correction.
			measuredVoltage = Thermistor.calculateActualVoltageFromMeasured(measuredVoltage);
        }

        //2. Resistance = R_nom * V_in / (V_supply - V_in)
        double resistance = Thermistor.calculateThermistorPotentialDividerResistance(supplyVoltage,
                seriesResistance, measuredVoltage);

        //3. The temperature can be calculated using the resistance and Steinhart_Hart equation.
        double temperatureKelvin = Thermistor.calculateSteinhartHartTemperatureKelvin(resistance, coefficientA,
                coefficientB, coefficientC);

        return temperatureKelvin;
    }



    /**
     * Convert ADC count to temperature, using a separate reference voltage for the ADC.
     *
     * @param supplyVoltage
     * @param zenerReferenceVoltage
     * @param adcResolutionBits
     * @param adcCount
     * @param seriesResistance
     * @param coefficientA          constant (k)
     * @param coefficientB          constant (k)
     * @param coefficientC          constant (k)
     * @return temperature [K]
     */
    public static double calculateTemperatureKelvinFromADCCountHack(double supplyVoltage,
                                                                    double zenerReferenceVoltage,
                                                                    int adcResolutionBits,
                                                                    int adcCount,
                                                                    double seriesResistance,
                                                                    double coefficientA,
                                                                    double coefficientB,
                                                                    double coefficientC) {
        //1. Voltage from the ADC resolution, ADC count and reference voltage.
        double theoreticalVoltage = Thermistor.calculateTheoreticalVoltageFromADCCount(
                zenerReferenceVoltage, adcResolutionBits, adcCount);

        //2. Resistance = R_nom * V_in / (V_supply - V_in)
        double resistance = Thermistor.calculateThermistorPotentialDividerResistance(supplyVoltage,
                seriesResistance, theoreticalVoltage);

        //3. The temperature can be calculated using the resistance and
        //   Steinhart_Hart equation.
        double temperatureKelvin = calculateSteinhartHartTemperatureKelvin(resistance, coefficientA,
                coefficientB, coefficientC);

        return temperatureKelvin;
    }


    /**
     * Calculate Steinhart Hart compensated temperature.
     *
     * @param R resistance [Ohms]
     * @param A constant A
     * @param B constant B
     * @param C constant C
     * @return Steinhart-Hart theoretical temperature [K]
     */
    static double calculateSteinhartHartTemperatureKelvin(double R, double A, double B, double C) {
        // 1/T = A + B ln R + C (ln R)^3; R must be positive or the log gives NaN.
        double T = 1 / (A + B
                * (Math.log(R)) + C
                * (Math.pow(Math.log(R), 3))
        );

        return T;
    }

    /**
     * @param celsius  [units of ºC]
     * @return kelvin [units of Kelvin]
     */
    public static Double convertCelsiusToKelvin(Double celsius) {
        Double kelvin = null;
        if (celsius != null) {
            kelvin = celsius.doubleValue() + CELSIUS_FROM_KELVIN;
        }
        return kelvin;
    }


    /**
     * @param kelvin  [units of K]
     * @return celsius [units of ºC]
     */
    public static double convertKelvinToCelsius(double kelvin) {
        return kelvin - CELSIUS_FROM_KELVIN;
    }
}
