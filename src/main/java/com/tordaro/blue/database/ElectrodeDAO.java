/*
 * Singleton DAO for electrode rows that narrows the inherited not-deleted list to one ion type in
 * memory.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.List;

public class ElectrodeDAO extends DataAccessObject<ElectrodeDTO> {
    private static ElectrodeDAO mInstance;

    private ElectrodeDAO(){}

    public static ElectrodeDAO getInstance(){
        synchronized (ElectrodeDAO.class){
            if (mInstance == null){
                mInstance = new ElectrodeDAO();
            }
            return mInstance;
        }
    }

    /**
     * Not-deleted electrodes whose specification has the given ion type, ignoring case.
     */
    public List<ElectrodeDTO> getAllNotDeletedForIonType(String ionType) {
        List<ElectrodeDTO> electrodes = getAllNotDeleted();
        List<ElectrodeDTO> result = new ArrayList<>(electrodes.size());
        for (ElectrodeDTO electrode : electrodes) {
            // Matching ignores case, so "ph" matches "pH"; an electrode whose specification or ion
            // type is null throws here.
            if (electrode.specification.ionType.equalsIgnoreCase(ionType))
                result.add(electrode);
        }
        return result;
    }
}
