/*
 * DO environment row: a named, dated instance of a DO environment specification.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(DOEnvironmentDAO.class)
public class DOEnvironmentDTO extends DataTransferObject {
    public String displayName;
    public Date birth;
    public DOEnvironmentSpecificationDTO specification;
    public String notes;
}
