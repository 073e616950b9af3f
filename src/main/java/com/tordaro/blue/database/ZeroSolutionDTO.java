/*
 * Holds one zero solution: naming, dates, batch, notes and its specification.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(ZeroSolutionDAO.class)
public class ZeroSolutionDTO extends DataTransferObject {
    public String displayName;
    public Date birth;
    public ZeroSolutionSpecificationDTO specification;
    public String batchNumber;
    public String notes;
    public Date expiry;
}
