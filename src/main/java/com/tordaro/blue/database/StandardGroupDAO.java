/*
 * Provides one shared access object for standard groups, and filters groups that are not deleted
 * by ion type, judging each group by the standard behind its first instance.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class StandardGroupDAO extends DataAccessObject<StandardGroupDTO> {
    private static StandardGroupDAO mInstance;

    private StandardGroupDAO(){}

    public static StandardGroupDAO getInstance(){
        synchronized (StandardGroupDAO.class){
            if (mInstance == null){
                mInstance = new StandardGroupDAO();
            }
            return mInstance;
        }
    }

    public List<StandardGroupDTO> getAllNotDeletedForIonType(String ionType) {
        ZLog.DEBUG("StandardGroupDAO", "ionType: = " + ionType);
        List<StandardGroupDTO> stdGroups = query("SELECT * FROM " + getTableName() + " WHERE deleted=0");
        List<StandardGroupDTO> result = new ArrayList<>(stdGroups.size());
        for (StandardGroupDTO stdGroup : stdGroups) {
            // A group with no instances has no standard to check, so it is left out. Otherwise
            // only the first instance's standard decides, so later instances of another ion type
            // do not change the result.
            StandardDTO std = stdGroup.standardInstances.isEmpty() ? null : stdGroup.standardInstances.get(0).standard;
            if(!stdGroup.standardInstances.isEmpty() && std.specification.ionType.equalsIgnoreCase(ionType))
                result.add(stdGroup);
        }
        return result;
    }
}
