/*
 * Holds a standard group's dates, naming, category and notes, together with the standard instances
 * that belong to it.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DAO(StandardGroupDAO.class)
public class StandardGroupDTO extends DataTransferObject {
    public Date creation;
    public Date lastModified;
    public String displayName;
    public String description;
    public String category;
    public String notes;
    public List<StandardInstanceDTO> standardInstances = new ArrayList<>();
}
