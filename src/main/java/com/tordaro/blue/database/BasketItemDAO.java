/*
 * Singleton DAO for basket item rows with only inherited queries; getInstance creates it lazily
 * while holding the class lock.
 */
package com.tordaro.blue.database;

public class BasketItemDAO extends DataAccessObject<BasketItemDTO> {
    private static BasketItemDAO mInstance;

    private BasketItemDAO(){}

    public static BasketItemDAO getInstance(){
        synchronized (BasketItemDAO.class){
            if (mInstance == null){
                mInstance = new BasketItemDAO();
            }
            return mInstance;
        }
    }
}
