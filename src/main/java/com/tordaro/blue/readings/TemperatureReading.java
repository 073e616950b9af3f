/*
 * Stores a temperature in Celsius, with a Kelvin copy, from any of three constructors: Celsius,
 * Fahrenheit or a raw thermistor count. Display converts on demand: getUnits and getValueString
 * check that GlobalPreferences is ready, then read the Fahrenheit preference and convert from
 * Celsius, returning "-" otherwise. Text colour comes from the cap's manual-temperature and
 * temperature-alarm state rather than the value alarm. Static helpers expose the same conversions
 * and the preference lookup.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.util.Thermistor;
import com.tordaro.blue.util.ZLog;

import java.text.DecimalFormat;

public class TemperatureReading extends Reading {

    private static final String TAG = "TemperatureReading";

    /**
     * Same temperature as value, converted once through Thermistor; value itself always holds
     * Celsius.
     */
    private Double kelvin;

    public TemperatureReading(Double celsius) {
        onConstructor(celsius);
    }

    public TemperatureReading(Double degrees, boolean isFahrenheit) {
        // Fahrenheit input is converted before storing, e.g. 212.0 becomes 100.0; null stays null
        // after a logged warning.
        onConstructor(isFahrenheit ? convertFahrenheitToCelsius(degrees) : degrees);
    }

    public TemperatureReading(int tempSense, boolean isFahrenheit) {
        // The count is turned to Kelvin, then back to Celsius, so value keeps the Celsius rule.
        onConstructor(Thermistor.convertKelvinToCelsius(adcToKelvin(tempSense, isFahrenheit)));
    }

    private void onConstructor(Double celsius) {
        // The only place both fields are set, which keeps kelvin and value in step.
        kelvin = Thermistor.convertCelsiusToKelvin(celsius);
        value = celsius;
    }

    @Override
    public int getTextColour(Cap cap) {
        // A manual temperature takes its own colour whatever the power or alarm state; otherwise
        // the temperature alarm drives the shared rule.
        return cap.hasManualTemperature() ?
                R.color.manual_temperature :
                getTextColour(cap, cap.isTemperatureAlarmTriggered());
    }

    /**
     * Units follow the global Fahrenheit preference; "-" until the preferences are ready.
     */
    @Override
    public String getUnits() {
        return isReady()
                ? getLocalisedTemperatureUnits()
                : EMPTY_VALUE_STRING;
    }

    /**
     * Value in the units of the global Fahrenheit preference; "-" until the preferences are ready.
     */
    @Override
    public String getValueString() {
        return isReady()
                ? getValueString(isFahrenheitSelected())
                : EMPTY_VALUE_STRING;
    }

    /**
     * e.g. 48.7
     */
    public String getValueString(boolean isFahrenheit) {
        // Converts from the stored Celsius at display time, e.g. 48.7 with isFahrenheit true gives
        // 119.66 and prints "119.7".
        Double celsius = getCelsius();
        if (celsius != null) {
            Double temperature = getLocalisedTemperature(celsius, isFahrenheit);
            // Unlike the base class, this uses DecimalFormat's default rounding rather than
            // TordaroHelper's rounding mode.
            return new DecimalFormat(getFormat()).format(temperature);
        } else {
            return EMPTY_VALUE_STRING;
        }
    }

    public Double getKelvin() {
        return kelvin;
    }

    public Double getCelsius() {
        return value;
    }

    public static Double getCelsius(Double value, boolean fahrenheit) {
        // Needs no instance; null with fahrenheit true returns null after a warning.
        return fahrenheit
                ? convertFahrenheitToCelsius(value)
                : value;
    }

    public static boolean isFahrenheitSelected() {
        // A missing preference throws NullPointerException, so callers should check
        // GlobalPreferences readiness first, as getUnits and getValueString do through isReady.
        GlobalPreferences.IsFahrenheitUnitsPreference preference = (GlobalPreferences.IsFahrenheitUnitsPreference) GlobalPreferences.getInstance().getPreference("PREF_KEY_TEMPERATURE_IS_FAHRENHEIT");
        if (preference != null) {
            return preference.getValue();
        } else {
            throw new NullPointerException("isFahrenheitSelected(): GlobalPreferences is not ready - please call TemperatureHelper.isReady() before showing temperature units.");
        }
    }

    public static Double getLocalisedTemperature(Double valueInCelsius) {
        // Reads the global preference, so it throws like isFahrenheitSelected when preferences are
        // missing.
        return getLocalisedTemperature(valueInCelsius, isFahrenheitSelected());
    }

    @Override
    protected String getFormat() {
        return ONE_DECIMAL_PLACE_FORMAT;
    }

    private boolean isReady() {
        return GlobalPreferences.getInstance().isReady();
    }

    private String getLocalisedTemperatureUnits() {
        // Picks the short unit label from string resources through the application context.
        return isFahrenheitSelected()
                ? TordaroApplication.getContext().getString(R.string.units_temperature_fahrenheit)
                : TordaroApplication.getContext().getString(R.string.units_temperature_celsius);
    }

    private String getLocalisedTemperatureUnitsLong() {
        // Same choice as above, but uses the string resources that include the unit's name.
        return isFahrenheitSelected()
                ? TordaroApplication.getContext().getString(R.string.units_temperature_fahrenheit_with_name)
                : TordaroApplication.getContext().getString(R.string.units_temperature_celsius_with_name);
    }

    private static Double getLocalisedTemperature(Double valueInCelsius, boolean isFahrenheit) {
        return isFahrenheit
                ? convertCelsiusToFahrenheit(valueInCelsius)
                : valueInCelsius;
    }

    private static Double convertCelsiusToFahrenheit(Double celsius) {
        if (celsius != null) {
            // Example: 37.0 gives 98.6.
            return (celsius * 1.8) + 32.0;
        } else {
            ZLog.WARNING(TAG, "convertCelsiusToFahrenheit(): cannot convert celsius to fahrenheit because input double is null");
            return null;
        }
    }

    private static Double convertFahrenheitToCelsius(Double fahrenheit) {
        if (fahrenheit != null) {
            return (fahrenheit - 32.0) / 1.8;
        } else {
            ZLog.WARNING(TAG, "convertFahrenheitToCelsius(): cannot convert fahrenheit to celsius because input double is null");
            return null;
        }
    }

    private double adcToKelvin(int tempSense, boolean isFahrenheit) {

        // Delegates to Thermistor with fixed arguments; the last argument is the negation of
        // isFahrenheit.
        return Thermistor.calculateTemperatureKelvinFromADCCount(2.048, 11, tempSense, 10000, 0.00102825, 0.000239412, 0.000000156651, !isFahrenheit);
    }

}
