/*
 * Singleton that loads the readings of one job in creation order, optionally only those that
 * already have a value.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

public class JobReadingDAO extends DataAccessObject<JobReadingDTO> {

	private static JobReadingDAO mInstance = null;

	private JobReadingDAO() { }

	public static synchronized JobReadingDAO getInstance() {
		if (mInstance == null)
			mInstance = new JobReadingDAO();
		return mInstance;
	}

	public List<JobReadingDTO> getAllByJob(Long jobId, boolean onlyCompleted) {
		// With onlyCompleted true, rows whose value column is null are dropped; for example jobId
		// 5 with onlyCompleted false selects every reading of job 5, oldest creationTimestamp
		// first.
		String sql = "SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("jobId") + " = " + jobId +
				(onlyCompleted ? " AND " + getColumnName("value") + " IS NOT NULL" : "") +
				" ORDER BY " + getColumnName("creationTimestamp") + " ASC";
		List<JobReadingDTO> list = query(sql);
		ZLog.DEBUG("JobReadingDAO", "Cal: Retrieved CalibrationDTO (getAllByJob) results size = " + list.size());
		return list;
	}
}
