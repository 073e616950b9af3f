/*
 * One reading within a job: who took it, the job and its id, calibration and electrode, raw
 * millivolt, temperature, electrode speed, GPS fix, photo, and the primary and secondary values
 * with their units, plus atmospheric pressure and salinity.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(JobReadingDAO.class)
public class JobReadingDTO extends DataTransferObject {
	private static final String TAG = "JobReadingDTO";
	
	public UserDTO user;

	public JobDTO job;
	
	/**
	 * The column JobReadingDAO.getAllByJob filters on.
	 */
	public Long jobId;

	public Long number;
	public String name;
	public String notes;
	public Date creationTimestamp;
	public Date lastModifiedTimestamp;
	public Date storageTimestamp;
	public Integer delay;
	public CalibrationDTO calibration;
	@AddedSince(3)
	public ElectrodeDTO electrode;
	public Double millivolt;
	public Double temperatureCelsius;
	public Double electrodeSpeed;
	public Date gpsLastSet;
	public Double gpsLatitude;
	public Double gpsLongitude;
	public String photoFilename;
	public Integer photoHash;
	@AddedSince(3)
	public String unitsPrimary;
	@AddedSince(3)
	public String unitsSecondary;
	/**
	 * Whether this is null decides whether getAllByJob with onlyCompleted true returns the
	 * reading.
	 */
	public Double value;
	@AddedSince(3)
	public Double valueSecondary;
	@AddedSince(3)
	public Double atmosphericPressure;
	@AddedSince(3)
	public String atmosphericPressureUnits;
	@AddedSince(3)
	public Double salinity;
	@AddedSince(3)
	public String salinityUnits;
}
