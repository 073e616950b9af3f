package com.tordaro.blue.database;

@DAO(AlarmDAO.class)
public class AlarmDTO extends DataTransferObject {

    /**
     * "VALUE" or "TEMPERATURE".
     */
    public String type;
    /**
     * "LESS THAN" or "GREATER THAN".
     */
    public String operator;
    public Double threshold;
    /**
     * Flags start false, so a new alarm is stored inactive and untriggered, not with NULLs.
     */
    public Boolean active = false;
    public Boolean triggered = false;
    public Double triggeredReading;
    public Boolean sendEmail = false;
    public Boolean awaitingSendEmail = false;
    public String emailAddress;
    public CalibrationDTO calibration;
    public ElectrodeDTO electrode;

    /**
     * Transient, so cap is filled in memory only (AlarmDAO sets it); capId is the stored link.
     */
    @Transient
    public CapDTO cap;

    /**
     * The stored link to the cap; AlarmDAO selects alarms on this column.
     */
    public Long capId;
}
