package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DAO(CapDAO.class)
public class CapDTO extends DataTransferObject {

    public String displayName;
    public String notes;
    /**
     * Product id of the cap (0 = BT millivolt, 1 = test, 9 = old).
     */
    public Integer type;
    /**
     * Starts false, so a new cap is stored visible rather than with NULL.
     */
    public Boolean hidden = false;
    public Date birth;
    /**
     * A stored reference, unlike jobs and logSessionLatest below.
     */
    public ElectrodeDTO electrode;

    /**
     * Transient: jobs link to the cap by JobDTO.capId and are loaded by hand with JobDAO.
     */
    @Transient
    public List<JobDTO> jobs = new ArrayList<JobDTO>();

    /**
     * Transient: in-memory cache of the latest log session, which links back by capId.
     */
    @Transient
    public LogSessionDTO logSessionLatest;
}
