/*
 * Holds one prepared instance of a standard: its group, source standard, dates, naming, and
 * dilution and ISAB amounts. Dilution defaults to 1.00 and lifetime to 0.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(StandardInstanceDAO.class)
public class StandardInstanceDTO extends DataTransferObject {
    public StandardGroupDTO group;
    public Date expiry;
    public String displayName;
    public StandardDTO standard;
    public Date birth;
    @DTOFieldDefinition(defaultValue = "1.00")
    public Double dilutionInUnits;
    public Double isabPer100mlOfStandard;
    public String category;
    public String description;
    public String notes;
    public String subCategory;
    @DTOFieldDefinition(defaultValue = "0")
    public Integer lifetimeInDays;
}
