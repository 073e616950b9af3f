/*
 * ORP solution specification whose temperature compensation table is stored as two lines of
 * comma-separated numbers and parsed on demand. getTemperatureCompensationTable turns that text
 * into a two-row Double array, logs a problem and falls back to two empty rows when the text is
 * missing or does not have exactly two lines.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.lang.reflect.Array;

@DAO(ORPSolutionSpecificationDAO.class)
public class ORPSolutionSpecificationDTO extends DataTransferObject {

	private static final String TAG = "ORPSolutionSpecificationDTO";
	
	public SpecificationCoreDTO core;
	public String msdsUrl;
	public String units;
	public String temperatureCompensationTableCSV; //e.g. "10,15,20,30\n243.1,249.1,254.1,264.0,\n"

	/**
	 * Parses on every call and never returns null; row 0 holds the first CSV line and row 1 the
	 * second.
	 */
	public Double[][] getTemperatureCompensationTable() {
		Double[][] table = null;
		// Fallback result: two zero-length rows, returned for null, empty or wrongly shaped text.
		table = new Double[][] {new Double[0], new Double[0]};
		try {
			if (this.temperatureCompensationTableCSV == null || ORPSolutionSpecificationDTO.this.temperatureCompensationTableCSV.isEmpty()) {
				ZLog.INFO(TAG, "getTemperatureCompensationTable(): temperatureCompensationTableCSV is either null or empty");
			} else {
				// split drops trailing empty strings, so the example's final newline does not add
				// a third row, and its trailing comma adds no fifth column: row 0 becomes 10, 15,
				// 20, 30 and row 1 becomes 243.1, 249.1, 254.1, 264.0.
				String[] rows = this.temperatureCompensationTableCSV.split("\n");
				if (2 != rows.length) {
					ZLog.ERROR(TAG, "getTemperatureCompensationTable(): there should be 2 rows, but there is " + rows.length);
				} else {
					String[] row0 = rows[0].split(",");
					String[] row1 = rows[1].split(",");
					// Both rows get the longer row's width; in a shorter row the cells past its
					// last value stay null.
					int maxColumns = Math.max(row0.length, row1.length); //in case one row is shorter than the other
					table = (Double[][]) Array.newInstance(Double.class, 2, maxColumns);
					if (row0.length > 0) {
						int col = 0;
						for (String values_numeric_s: row0) {
							// A blank or non-numeric cell throws NumberFormatException; the catch
							// below logs it and the table, already resized, is returned with the
							// cells not yet parsed left null.
							table[0][col++] = Double.parseDouble(values_numeric_s.trim());
						}
					}
					if (row1.length > 0) {
						int col = 0;
						for (String values_numeric_s: row1) {
							table[1][col++] = Double.parseDouble(values_numeric_s.trim());
						}
					}
				}
			}
		} catch (NumberFormatException nfe) {
			ZLog.ERROR(TAG, "Couldn't parse CSV", nfe);
		}
		return table;
	}
}
