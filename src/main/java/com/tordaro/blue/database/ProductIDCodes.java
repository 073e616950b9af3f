package com.tordaro.blue.database;

//collect public static constants that identify the type of probe (product) from productId field
public abstract class ProductIDCodes
{
	/**
	 * Fallback for a productId that matches no known code.
	 */
	public static final int PROD_UNKNOWN = -1;
	public static final int PROD_CAP_BT_MILLIVOLT = 0;
	public static final int PROD_CAP_TEST_BT_MILLIVOLT = 1;
	public static final int PROD_CAP_BT_MILLIVOLT_OLD = 9;
	public static final int PROD_SENSOR_PH = 16;
}
