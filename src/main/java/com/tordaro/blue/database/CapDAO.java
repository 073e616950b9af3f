/*
 * Singleton DAO for cap rows, created on the first getInstance call while holding the class lock.
 */
package com.tordaro.blue.database;

public class CapDAO extends DataAccessObject<CapDTO> {
    private static CapDAO mInstance;

    private CapDAO(){}

    public static CapDAO getInstance(){
        synchronized (CapDAO.class){
            if (mInstance == null){
                mInstance = new CapDAO();
            }
            return mInstance;
        }
    }
}
