/*
 * Holds one logged reading: its row index, temperature and millivolts. The advertising-packet
 * builder reads these when encoding the last logged sample.
 */
package com.tordaro.blue.util;

public class TestLogRow {

    public int index;
    public double temperatureCelsius;
    public double millivolts;

    public TestLogRow(int index, double temperatureCelsius, double millivolts) {
        this.index = index;
        this.temperatureCelsius = temperatureCelsius;
        this.millivolts = millivolts;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(1024);
        // Fields are joined with no separators. The index is zero-padded to five digits, so 7
        // becomes 00007, and each double is written with Double.toHexString after a literal 0x.
        sb.append("TestLogRow: ")
                .append("index = ").append(String.format("%05d", index))
                .append("millivolts = ").append(String.format("0x%s", Double.toHexString(millivolts)))
                .append("temperatureCelsius = ").append(String.format("0x%s", Double
                        .toHexString(temperatureCelsius)));
        return sb.toString();
    }
}
