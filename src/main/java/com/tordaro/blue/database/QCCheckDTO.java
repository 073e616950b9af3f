/*
 * One QC check on a cap and electrode: creation and completion times, completed flag, pass result,
 * measured value and millivolt, the standard, buffer or ORP solution used, temperature, electrode
 * speed, battery level, user, calibration and concentration in PPM.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(QCCheckDAO.class)
public class QCCheckDTO extends DataTransferObject {

	public Date creationDateTime;
	/**
	 * QCCheckDAO's completedOnly filter keeps rows where this column equals 1.
	 */
	public Boolean completed;
	public Date completionDateTime;
	public Long capId;
	/**
	 * Set even when electrode below is not; QCCheckDAO uses this id to load that object.
	 */
	public Long electrodeId;
	public Boolean result; 
	public Double value;
	public Double millivolt;

	public StandardDTO standard;
	public Double temperatureCelsius;
	public Double electrodeSpeed;
	public Integer batteryLevel;
	public UserDTO user;
	
	public BufferDTO buffer;
	@AddedSince(3)
	public ElectrodeDTO electrode;
	@AddedSince(3)
	public ORPSolutionDTO orpSolution;
	@AddedSince(3)
	public StandardInstanceDTO standardInstance;
	@AddedSince(3)
	public CalibrationDTO calibration;

	@AddedSince(3)
	public Float concentrationPPM;
}
