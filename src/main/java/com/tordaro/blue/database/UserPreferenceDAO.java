/*
 * Gives one shared access object for user preferences. getInstance creates it on the first call,
 * and the class lock stops two threads from each building one.
 */
package com.tordaro.blue.database;

public class UserPreferenceDAO extends DataAccessObject<UserPreferenceDTO> {
    private static UserPreferenceDAO mInstance;

    private UserPreferenceDAO(){}

    public static UserPreferenceDAO getInstance(){
        synchronized (UserPreferenceDAO.class){
            if (mInstance == null){
                mInstance = new UserPreferenceDAO();
            }
            return mInstance;
        }
    }
}
