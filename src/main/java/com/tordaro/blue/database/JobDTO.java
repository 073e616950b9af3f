/*
 * A named job on one cap, with its creator, creation and last-modified times, notes and its list
 * of readings.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DAO(JobDAO.class)
public class JobDTO extends DataTransferObject {

	public String name;
	public Date creationDatetime;
	public UserDTO user;

	/**
	 * Starts as an empty list, so a newly built job never has null readings.
	 */
	public List<JobReadingDTO> readings = new ArrayList<JobReadingDTO>();

	@Transient
	public CapDTO cap;

	public Long capId;

	public String notes;

	public Date lastModifiedTimestamp;
}
