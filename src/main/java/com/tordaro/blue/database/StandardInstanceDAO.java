/*
 * Provides one shared access object for standard instances and lists those that are not deleted
 * and belong to a group, optionally narrowed to one ion type.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class StandardInstanceDAO extends DataAccessObject<StandardInstanceDTO> {
    private static StandardInstanceDAO mInstance;

    private StandardInstanceDAO(){}

    public static StandardInstanceDAO getInstance(){
        synchronized (StandardInstanceDAO.class){
            if (mInstance == null){
                mInstance = new StandardInstanceDAO();
            }
            return mInstance;
        }
    }

    public List<StandardInstanceDTO> getGroupedNotDeleted() {
        // The IS NOT NULL test keeps only instances that have been placed in a group.
        return query("SELECT * FROM " + getTableName() + " WHERE deleted=0 AND " + getColumnName("group") + " IS NOT NULL");
    }

    public List<StandardInstanceDTO> getGroupedNotDeletedForIonType(String ionType) {
        ZLog.DEBUG("StandardInstanceDAO", "ionType: = " + ionType);
        List<StandardInstanceDTO> standardInstances = query("SELECT * FROM " + getTableName() + " WHERE deleted=0 AND " + getColumnName("group") + " IS NOT NULL");
        List<StandardInstanceDTO> result = new ArrayList<>(standardInstances.size());
        // Each instance reaches its ion type through its standard and then that standard's
        // specification. The comparison ignores case, as the other ion-type filters do.
        for (StandardInstanceDTO std : standardInstances) {
            if(std.standard.specification.ionType.equalsIgnoreCase(ionType))
                result.add(std);
        }
        return result;
    }
}
