/*
 * Holds a zero solution's specification values and its shared core record.
 */
package com.tordaro.blue.database;

@DAO(ZeroSolutionSpecificationDAO.class)
public class ZeroSolutionSpecificationDTO extends DataTransferObject {
    private static final String TAG = ZeroSolutionSpecificationDTO.class.getSimpleName();

    public Double value;
    public String msdsUrl;
    public Double temperature;
    public String units;
    public SpecificationCoreDTO core;


    /**
     * Builds a two-row table with the single temperature in row 0 and the value in row 1.
     */
    public Double[][] getAntiTemperatureCompensationTable() {
        return new Double[][]{{temperature}, {value}};
    }
}
