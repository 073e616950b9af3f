/*
 * Gives one shared access object for users; it is created on the first call under a class lock.
 */
package com.tordaro.blue.database;

public class UserDAO extends DataAccessObject<UserDTO> {
    private static UserDAO mInstance;

    private UserDAO(){}

    public static UserDAO getInstance(){
        synchronized (UserDAO.class){
            if (mInstance == null){
                mInstance = new UserDAO();
            }
            return mInstance;
        }
    }
}
