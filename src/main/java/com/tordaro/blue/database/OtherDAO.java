/*
 * Singleton data access for OtherDTO rows; getInstance creates the one instance on its first call.
 */
package com.tordaro.blue.database;

public class OtherDAO extends DataAccessObject<OtherDTO> {

    private static OtherDAO mInstance = null;

	private OtherDAO() {
	}

	public static synchronized OtherDAO getInstance() {
		if (mInstance == null)
			mInstance = new OtherDAO();
		return mInstance;
	}

}
