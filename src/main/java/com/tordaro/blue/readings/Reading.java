/*
 * Base type for the meter readings. It holds a nullable Double value and the time it was built,
 * and turns them into display text using the subclass's DecimalFormat pattern and units.
 * createFromValue picks a subclass from a units string. Colour works in two layers: a fixed
 * default that subclasses may override, and a protected rule that maps the cap's power, operation
 * and alarm state to a colour resource.
 */
package com.tordaro.blue.readings;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.util.TordaroHelper;

import java.io.Serializable;
import java.text.DecimalFormat;

import org.apache.commons.lang3.NotImplementedException;

public abstract class Reading implements Serializable {

    // The default decimal place formats.
    public static String ZERO_DECIMAL_PLACE_FORMAT = "0";
    public static String ONE_DECIMAL_PLACE_FORMAT = "0.0";
    public static String TWO_DECIMAL_PLACE_FORMAT = "0.00";
    public static String EMPTY_VALUE_STRING = "-";

    /**
     * Null means no value; getValueString then returns "-".
     */
    protected Double value;
    /**
     * Field initialisers run before any subclass constructor body, so every reading gets its build
     * time in milliseconds.
     */
    protected long receivedAt = System.currentTimeMillis();

    public static Reading createFromValue(Double value, String units) {

        Reading reading;
        if (units == null) {
            reading = new EmptyReading();
        } else if (units.equals("pH")) {
            reading = new PHReading(value);
        } else if (units.equals("mg/l")) {
            reading = new MGLReading(value);
        } else if (units.equals("ppm")) {
            reading = new PPMReading(value);
        } else if (units.equals("mmol/l")) {
            reading = new MMOLReading(value);
        } else if (units.equals("log(mmol/l)")) {
            reading = new LogMMOLReading(value);
        } else if (units.equals("%O2")) {
            reading = new O2PercentReading(value);
        } else if (units.equals("%Air")) {
            reading = new AirPercentReading(value);
        } else if (units.equals("rel mV")) {
            reading = new RelativeMillivoltsReading(value);
        } else if (units.equals("mV")) {
            reading = new MillivoltReading(value);
        } else if (units.equals("in-Hg")) {
            reading = new INHGReading(value);
        } else if (units.equals("kPa")) {
            reading = new KPAReading(value);
        } else if (units.equals("mbar")) {
            reading = new MillibarsReading(value);
        } else if (units.equals("mm-Hg")) {
            reading = new MMHGReading(value);
        } else if (units.equals("ppt")) {
            reading = new PPTReading(value);
        } else if (units.equals("\u00baC")) {
            reading = new TemperatureReading(value);
        } else if (units.equals("\u00baF")) {
            reading = new TemperatureReading(value, true);
        } else {
            throw new NotImplementedException("createFromValue(): units '" + units + "' not handled.");
        }

        return reading;
    }

    public abstract String getUnits();

    /**
     * Ignores cap state; subclasses with alarms override this and call the two-argument overload.
     */
    public int getTextColour(Cap cap) {

        return R.color.live_meter_readings;
    }

    public Double getValue() {
        return value;
    }

    public long getReceivedAt() {
        return this.receivedAt;
    }

    public String getValueString() {

        String valueStr;
        if (value != null) {
            // A new DecimalFormat on each call uses the default locale's symbols, so the decimal
            // separator may be a comma; 7.456 with "0.00" gives "7.46".
            DecimalFormat df = new DecimalFormat(getFormat());
            // The rounding mode comes from TordaroHelper, so this output can differ from
            // DecimalFormat's default HALF_EVEN rounding.
            df.setRoundingMode(TordaroHelper.getRoundingMode());
            valueStr = df.format(value);
        } else {
            valueStr = EMPTY_VALUE_STRING;
        }

        return valueStr;
    }

    /**
     * No space is inserted, e.g. "7.46pH"; with no value the result is "-pH".
     */
    public String getValueStringWithUnits(){
        return getValueString() + getUnits();
    }

    protected int getTextColour(Cap cap, boolean isAlarm) {

        // Disabled outranks alarm: an unpowered cap, or one with an operation in progress, shows
        // the disabled colour even when isAlarm is true.
        return (!cap.isPowered() || cap.isOperationInProgress()) ? R.color.disabled : (isAlarm ? R.color.alarm_ringer : R.color.live_meter_readings);
    }

    protected abstract String getFormat();

}
