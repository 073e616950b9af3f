/*
 * One electrode solution batch: its specification, display name, batch number, birth and expiry
 * dates and notes.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(ElectrodeSolutionDAO.class)
public class ElectrodeSolutionDTO extends DataTransferObject {

	public ElectrodeSolutionSpecificationDTO specification;
	public String displayName;
	public String batchNumber;
	public Date birth;
	public Date expiry;
	public String notes;
}
