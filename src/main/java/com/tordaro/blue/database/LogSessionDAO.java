/*
 * Singleton queries over logging sessions keyed by cap. retrieveLast loads every session of a cap
 * and keeps the one with the highest id in memory. The two list methods return all sessions, or
 * only completed ones, highest _id first.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

public class LogSessionDAO extends DataAccessObject<LogSessionDTO> {

	private static LogSessionDAO mInstance = null;

	private LogSessionDAO() { }

	public static synchronized LogSessionDAO getInstance() {
		if (mInstance == null)
			mInstance = new LogSessionDAO();
		return mInstance;
	}

	public LogSessionDTO retrieveLast(CapDTO cap) {
		LogSessionDTO logSessionDTO = null;
		// There is no ORDER BY or LIMIT, so all of the cap's sessions are loaded; for example ids
		// 3, 7 and 5 give session 7, and no rows give null. cap must be non-null.
		String logSessionDTOSql = "SELECT * FROM " + getTableName() + " WHERE " +
				getColumnName("capId") + " = " + cap.id;
		List<LogSessionDTO> sessions = query(logSessionDTOSql);
		if (sessions.size() > 0)
		{
			// keep the session with the highest id
			for (LogSessionDTO tmpLogSessionDTO : sessions) {
				// The null test lets the first session seed the running maximum.
				if (logSessionDTO == null || tmpLogSessionDTO.id > logSessionDTO.id)
				{
					logSessionDTO = tmpLogSessionDTO;
				}
			}
		}
		else
		{
			ZLog.DEBUG("LogSessionDAO", "log sessions empty");
		}
		return logSessionDTO;
	}

	public List<LogSessionDTO> getAllByCap(Long capId) {
		// A null capId becomes "= null" in the SQL and matches nothing.
		String sql =	"SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("capId") + " = " + capId +
				" ORDER BY " + getColumnName("_id") + " DESC";
		List<LogSessionDTO> list = query(sql);
		ZLog.DEBUG("CalibrationDAO", "Retrieved CalibrationDTO (getAllByCapAndElectrode) results = " + list.size() + ", id = " + capId);
		return list;
	}

	public List<LogSessionDTO> getAllByCapNotActive(Long capId) {

		// Only sessions whose completed column equals 1, newest _id first.
		String sql =	"SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("capId") + " = " + capId +
				" AND " + getColumnName("completed") + " = 1" +
				" ORDER BY " + getColumnName("_id") + " DESC";
		List<LogSessionDTO> list = query(sql);
		ZLog.DEBUG("CalibrationDAO", "Retrieved CalibrationDTO (getAllByCapAndElectrode) results = " + list.size() + ", id = " + capId);
		return list;
	}
}
