/*
 * Holds one standard: its names, dates, batch and notes, a link to its specification, and the
 * instances made from it.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DAO(StandardDAO.class)
public class StandardDTO extends DataTransferObject {

    public String displayName;
    public Date birth;
    public StandardSpecificationDTO specification;
    public String batchNumber;
    public String notes;
    public Date expiry;

    @AddedSince(3)
    public List<StandardInstanceDTO> standardInstances = new ArrayList<>();
}
