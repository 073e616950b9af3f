/*
 * Holds a parsed temperature compensation table as two parallel lists and renders them as two
 * lines of comma-separated text.
 */
package com.tordaro.blue.service.json;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class TemperatureCompensationTableJson extends GenericJson {

    @Key
    public List<Integer> temperatures = new ArrayList<>(10);

    @Key
    public List<Float> values = new ArrayList<>(10);

    /**
     * Writes the temperatures on the first line and the values on the second, padding the shorter
     * list with empty fields so both lines have the same column count. Example: temperatures [10,
     * 20] and values [1.5] give "10,20\n1.5,", and two empty lists give just "\n".
     */
    public String getTemperatureCompensationAsCSV() {
        StringBuilder temperatureCSV = new StringBuilder(1000);
        StringBuilder valuesCSV = new StringBuilder(1000);

        int count = Math.max(temperatures.size(), values.size());
        for(int i = 0; i < count; i++) {
            if(temperatures.size() > i) {
                temperatureCSV.append(temperatures.get(i));
            }
            temperatureCSV.append(",");
            if(values.size() > i) {
                valuesCSV.append(values.get(i));
            }
            valuesCSV.append(",");
        }

        // Drops the trailing comma the loop leaves; skipped when nothing was appended.
        if(count > 0) {
            temperatureCSV.setLength(temperatureCSV.length() - 1);
            valuesCSV.setLength(valuesCSV.length() - 1);
        }

        return temperatureCSV.append("\n").append(valuesCSV).toString();
    }
}
