/*
 * Holds one electrode's stored record: its specification, name, life dates, notes and expected
 * calibration values, plus the calibrations and QC checks that refer to it, with pressure and
 * salinity settings added at schema version 3.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Names ElectrodeDAO as the access class for this type.
 */
@DAO(ElectrodeDAO.class)
public class ElectrodeDTO extends DataTransferObject {

    public ElectrodeSpecificationDTO specification;
    public String displayName;
    public Date birth;
    public Date expiry;
    public String notes;
    public Double expectedSlopePercent;
    public Double zeroReference;

    /**
     * Loaded through CalibrationDTO.electrode.
     */
    public List<CalibrationDTO> calibrations = new ArrayList<CalibrationDTO>();

    /**
     * Loaded through QCCheckDTO.electrode, which is present from schema version 3 on.
     */
    @AddedSince(3)
    public List<QCCheckDTO> qcChecks = new ArrayList<QCCheckDTO>();

    /**
     * Pressure and salinity each keep their units as a separate string beside the value.
     */
    @AddedSince(3)
    public Double atmosphericPressure;
    @AddedSince(3)
    public String atmosphericPressureUnits;
    @AddedSince(3)
    public Double salinity;
    @AddedSince(3)
    public String salinityUnits;
}
