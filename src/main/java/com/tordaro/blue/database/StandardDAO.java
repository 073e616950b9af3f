/*
 * Provides one shared access object for standards, plus a lookup that returns the standards that
 * are not deleted and whose specification has a given ion type.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class StandardDAO extends DataAccessObject<StandardDTO> {
    private static StandardDAO mInstance;

    private StandardDAO(){}

    public static StandardDAO getInstance(){
        synchronized (StandardDAO.class){
            if (mInstance == null){
                mInstance = new StandardDAO();
            }
            return mInstance;
        }
    }

    public List<StandardDTO> getAllNotDeletedForIonType(String ionType) {
        ZLog.DEBUG("StandardDAO", "ionType: StandardDAO = " + ionType);
        // Only the deleted flag is filtered in SQL; the ion type is compared in Java afterwards,
        // ignoring case, so "na" matches "NA".
        List<StandardDTO> standards = query("SELECT * FROM " + getTableName() + " WHERE deleted=0");
        List<StandardDTO> result = new ArrayList<>(standards.size());
        for (StandardDTO std : standards) {
            if(std.specification.ionType.equalsIgnoreCase(ionType))
                result.add(std);
        }
        return result;
    }
}
