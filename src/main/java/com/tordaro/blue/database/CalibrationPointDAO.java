/*
 * Singleton DAO for calibration point rows with only inherited queries; getInstance creates the
 * one instance lazily under a class lock.
 */
package com.tordaro.blue.database;

public class CalibrationPointDAO extends DataAccessObject<CalibrationPointDTO> {
    private static CalibrationPointDAO mInstance;

    private CalibrationPointDAO(){}

    public static CalibrationPointDAO getInstance(){
        synchronized (CalibrationPointDAO.class){
            if (mInstance == null){
                mInstance = new CalibrationPointDAO();
            }
            return mInstance;
        }
    }
}
