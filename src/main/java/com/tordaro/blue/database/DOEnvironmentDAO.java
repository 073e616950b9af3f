/*
 * Singleton DAO for DO environment rows; it adds no queries, so callers use those DataAccessObject
 * provides.
 */
package com.tordaro.blue.database;

public class DOEnvironmentDAO extends DataAccessObject<DOEnvironmentDTO> {
    private static DOEnvironmentDAO mInstance;

    private DOEnvironmentDAO(){}

    public static DOEnvironmentDAO getInstance(){
        synchronized (DOEnvironmentDAO.class){
            if (mInstance == null){
                mInstance = new DOEnvironmentDAO();
            }
            return mInstance;
        }
    }
}
