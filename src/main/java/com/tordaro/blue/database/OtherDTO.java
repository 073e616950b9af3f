/*
 * A miscellaneous item: its specification, display name, birth and expiry dates and notes.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(OtherDAO.class)
public class OtherDTO extends DataTransferObject {
	public OtherSpecificationDTO specification;
	public String displayName;
	public Date birth;
	public Date expiry;
	public String notes;
}
