/*
 * Electrode specification: shared core record, safety data sheet URL, ion type and measurement
 * units.
 */
package com.tordaro.blue.database;

@DAO(ElectrodeSpecificationDAO.class)
public class ElectrodeSpecificationDTO extends DataTransferObject {
	public SpecificationCoreDTO core;
	public String msdsUrl;
	public String ionType;
	public String units;
}
