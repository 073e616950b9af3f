package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DAO(CalibrationDAO.class)
public class CalibrationDTO extends DataTransferObject {

    public Date creationDateTime;
    public Boolean completed = false;
    public Date completionDateTime;
    /**
     * Plain id columns that CalibrationDAO selects on, kept alongside the electrode reference.
     */
    public Long capId;
    public Long electrodeId;
    public ElectrodeDTO electrode;
    public UserDTO user;
    public Integer batteryLevel;

    /**
     * Null on calibrations stored before schema version 3; callers treat that as a line of best fit.
     */
    @AddedSince(3)
    public Boolean isLineOfBestFit;

    /**
     * Loaded through CalibrationPointDTO.calibration.
     */
    public List<CalibrationPointDTO> calibrationPoints = new ArrayList<CalibrationPointDTO>();
}
