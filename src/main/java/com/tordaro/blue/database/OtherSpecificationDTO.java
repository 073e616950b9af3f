/*
 * Specification for an OtherDTO: shared core record and a safety data sheet URL.
 */
package com.tordaro.blue.database;

@DAO(OtherSpecificationDAO.class)
public class OtherSpecificationDTO extends DataTransferObject {
	public SpecificationCoreDTO core;
	public String msdsUrl;
}
