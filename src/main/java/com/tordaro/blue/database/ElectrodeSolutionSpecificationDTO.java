/*
 * Electrode solution specification: its shared core record, a safety data sheet URL and an ion
 * type.
 */
package com.tordaro.blue.database;

@DAO(ElectrodeSolutionSpecificationDAO.class)
public class ElectrodeSolutionSpecificationDTO extends DataTransferObject {
	public SpecificationCoreDTO core;
	public String msdsUrl;
	public String ionType;
}
