/*
 * One data-logging session on a cap: the user and calibration, electrode and cap ids, start, stop
 * and set times, battery level, state flags, CSV name, session id, timing settings and the
 * temperature unit in use at start.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(LogSessionDAO.class)
public class LogSessionDTO extends DataTransferObject {

	public UserDTO user;

	@AddedSince(3)
	public CalibrationDTO calibration;

	public Long electrodeId;

	public Long capId;

	@Transient
	public CapDTO cap;

	public Date startDateTime;

	public Date stopDateTime;

	public Date setDateTime;

	public Integer initialBatteryLevel;

	public Boolean started;

	/**
	 * getAllByCapNotActive selects sessions where this column equals 1.
	 */
	public Boolean completed;

	public String csvName;

	public Integer sessionId;

	public Long totalTimePeriod;

	public Integer periodBetweenLogs;

	/**
	 * Declares a default value of "0" for this column through DTOFieldDefinition.
	 */
	@DTOFieldDefinition(defaultValue = "0")
	@AddedSince(2)
	public Boolean usedFahrenheitUnitsAtLogStart;

	@Transient
	public Integer nextRowId;

	@Transient
	public Boolean requestingMetaData;

	@Transient
	public Boolean requestingLogRows;


}
