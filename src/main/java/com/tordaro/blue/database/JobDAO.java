/*
 * Singleton queries over job rows keyed by cap. Each method builds SQL from the inherited table
 * and column names, runs the inherited query and logs how many rows came back. retrieveLast picks
 * the most recently modified job for a cap, and the two list methods return every job or only
 * completed ones, highest _id first.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

public class JobDAO extends DataAccessObject<JobDTO> {

    private static JobDAO mInstance = null;

	private JobDAO() { }

    public static synchronized JobDAO getInstance() {
		if (mInstance == null)
			mInstance = new JobDAO();
		return mInstance;
	}

	public JobDTO retrieveLast(CapDTO cap, ElectrodeDTO electrode) {
		// cap must be non-null because cap.id is read while the SQL is built; ORDER BY
		// lastModifiedTimestamp DESC with LIMIT 1 leaves at most one row, so the result is that
		// newest job or null.
		String jobModelDTOSql = "SELECT * FROM " + getTableName() + " WHERE " +
				getColumnName("capId") + " = " + cap.id +
				" ORDER BY " + getColumnName("lastModifiedTimestamp") + " DESC LIMIT 1";
		List<JobDTO> jobs = query(jobModelDTOSql);
		// jobs.size() runs before the null check on the next line, so a null list would throw
		// here.
		ZLog.DEBUG("CalibrationDAO", "Retrieved JobDTO results = " + jobs.size() + ", id = " + cap.id);
		return (jobs == null || jobs.isEmpty()) ? null : jobs.get(0);
	}

	public List<JobDTO> getAllByCap(Long capId) {
		// capId is pasted into the SQL as text, so a null capId yields "= null", which SQL never
		// treats as true, and no rows match.
		String jobDTOSql =	"SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("capId") + " = " + capId +
				" ORDER BY " + getColumnName("_id") + " DESC";
		List<JobDTO> jobs = query(jobDTOSql);
		ZLog.DEBUG("CalibrationDAO", "Retrieved JobDTO (getAllByCapAndElectrode) results = " + jobs.size() + ", id = " + capId);
		return jobs;
	}

	public List<JobDTO> getAllByCapNotActive(Long capId) {
		// Same as getAllByCap, but only rows whose completed column equals 1.
		String jobDTOSql =	"SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("capId") + " = " + capId +
				" AND " + getColumnName("completed") + " = 1" +
				" ORDER BY " + getColumnName("_id") + " DESC";
		List<JobDTO> jobs = query(jobDTOSql);
		ZLog.DEBUG("CalibrationDAO", "Retrieved JobDTO (getAllByCapAndElectrode) results = " + jobs.size() + ", id = " + capId);
		return jobs;
	}
}
