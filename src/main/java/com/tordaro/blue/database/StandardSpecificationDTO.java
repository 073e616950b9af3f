/*
 * Holds a standard's specification values and links them to their shared core record.
 */
package com.tordaro.blue.database;

@DAO(StandardSpecificationDAO.class)
public class StandardSpecificationDTO extends DataTransferObject {
    private static final String TAG = StandardSpecificationDTO.class.getSimpleName();

    public Double value;
    public String msdsUrl;
    public String ionType;
    public Double temperature;
    public String units;
    public String temperatureCompensationTableCSV;
    public SpecificationCoreDTO core;

    /**
     * Returns a two-row table with the one temperature in row 0 and its value in row 1; for
     * example, 25.0 and 7.0 give {{25.0},{7.0}}.
     */
    public Double[][] getAntiTemperatureCompensationTable(){
        return new Double[][]{{ temperature}, {value}};
    }
}
