/*
 * Buffer specification row whose temperature compensation table is kept as two CSV lines and
 * parsed on each call into a two-row Double array.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

@DAO(BufferSpecificationDAO.class)
public class BufferSpecificationDTO extends DataTransferObject {
    private static final String TAG = BufferSpecificationDTO.class.getSimpleName();

    public SpecificationCoreDTO core;
    public String msdsUrl;
    public String ionType;
    public String units;
    public String temperatureCompensationTableCSV; //e.g. "10,15,20\n4.00,4.00,4.00"

    /**
     * Row 0 holds temperatures and row 1 the matching values. Missing, empty or malformed input
     * gives two empty rows.
     */
    public Double[][] getTemperatureCompensationTable() {
        Double[][] table = new Double[][] {new Double[0], new Double[0]};
        if (temperatureCompensationTableCSV == null || temperatureCompensationTableCSV.isEmpty()) {
            ZLog.INFO(TAG, "getTemperatureCompensationTable(): temperatureCompensationTableCSV is either null or empty");
            return table;
        }
        // A trailing newline is dropped by split, so "a\nb\n" still counts as two rows; a "\r"
        // left on a row is removed by the later trim.
        String[] rows = temperatureCompensationTableCSV.split("\n");
        if (rows.length != 2) {
            ZLog.ERROR(TAG, "getTemperatureCompensationTable(): there should be 2 rows, but there is " + rows.length);
            return table;
        }
        try {
            String[][] cells = new String[][] {rows[0].split(","), rows[1].split(",")};
            // Width is the longer row, so with uneven rows the shorter row's tail stays null:
            // "10,15,20\n4.00,4.01" gives {10,15,20} and {4.00,4.01,null}.
            Double[][] parsed = new Double[2][Math.max(cells[0].length, cells[1].length)];
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    // Trimming lets "10, 15" parse; any bad cell throws, and the partly filled
                    // array is dropped for the empty default.
                    parsed[row][col] = Double.parseDouble(cells[row][col].trim());
                }
            }
            table = parsed;
        } catch (NumberFormatException nfe) {
            ZLog.ERROR(TAG, "Couldn't parse CSV", nfe);
        }
        return table;
    }
}
