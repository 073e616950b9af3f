/*
 * Specification row for DO environments holding a single temperature and value pair.
 */
package com.tordaro.blue.database;

@DAO(DOEnvironmentSpecificationDAO.class)
public class DOEnvironmentSpecificationDTO extends DataTransferObject {

    public SpecificationCoreDTO core;
    /**
     * "%O2" or "%Air".
     */
    public String units;
    public Double value;
    public Double temperature;
    public Boolean isEditable;

    public Double[][] getAntiTemperatureCompensationTable() {
        // One-column table, e.g. temperature 25.0 and value 100.0 give {{25.0},{100.0}}.
        return new Double[][]{{temperature}, {value}};
    }
}
