/*
 * Singleton queries over QC check rows keyed by cap and electrode. Each method builds SQL from the
 * inherited table and column names, with an optional filter on completed = 1, and runs the
 * inherited query. Each method then fills a result's electrode object from ElectrodeDAO when only
 * its electrodeId was loaded, so callers get the electrode without a separate lookup. retrieveLast
 * returns the newest check by creation time, and the list methods return many checks, ordered by
 * creation time or by _id.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

public class QCCheckDAO extends DataAccessObject<QCCheckDTO> {

	private static QCCheckDAO mInstance = null;

	private QCCheckDAO() {
	}

	public static synchronized QCCheckDAO getInstance() {
		if (mInstance == null)
			mInstance = new QCCheckDAO();
		return mInstance;
	}

	public QCCheckDTO retrieveLast(CapDTO cap, ElectrodeDTO electrode, boolean completedOnly) {
		QCCheckDTO qcCheckDTO = null;
		// cap and electrode must be non-null since both ids are read here; with completedOnly
		// true, unfinished checks are skipped, and LIMIT 1 after creationDateTime DESC keeps only
		// the newest match.
		String qcCheckDTOSql = "SELECT * FROM " + getTableName() + " WHERE " +
				getColumnName("capId") + " = " + cap.id +
				" AND " + getColumnName("electrodeId") + " = " + electrode.id + (completedOnly ? " AND " + getColumnName("completed") + " = 1" : "") +
				" ORDER BY " + getColumnName("creationDateTime") + " DESC LIMIT 1";
		List<QCCheckDTO> qcList = query(qcCheckDTOSql);
		ZLog.DEBUG("QCCheckDAO", "QC: Retrieved QCCheckDTO results = " + qcList.size() + ", id = " + cap.id);
		// An empty list gives null, and then the electrode fill-in and second log line are
		// skipped.
		qcCheckDTO = qcList.isEmpty() ? null : qcList.get(0);
		if (qcCheckDTO != null) {
			// Only a check with an electrodeId and no loaded electrode triggers the extra lookup,
			// so an already filled electrode is left as it is.
			if (qcCheckDTO.electrodeId != null && qcCheckDTO.electrode == null)
				qcCheckDTO.electrode = ElectrodeDAO.getInstance().get(qcCheckDTO.electrodeId);
			ZLog.DEBUG("QCCheckDAO", "QC: Retrieved QCCheckDTO [id=" + qcCheckDTO.id + "]");
		}
		return qcCheckDTO;
	}

	public List<QCCheckDTO> getAllByCapAndElectrode(Long capId, ElectrodeDTO electrode, boolean completedOnly) {
		// Newest creationDateTime first; electrode must be non-null because only its id is used in
		// the filter.
		String qcCheckDTOSql = "SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("capId") + " = " + capId +
				" AND " + getColumnName("electrodeId") + " = " + electrode.id + (completedOnly ? " AND " + getColumnName("completed") + " = 1" : "") +
				" ORDER BY " + getColumnName("creationDateTime") + " DESC";
		List<QCCheckDTO> list = query(qcCheckDTOSql);
		// One ElectrodeDAO lookup per row lacking its electrode object, so a list of n such checks
		// makes n extra lookups.
		for (QCCheckDTO qcCheckDTO : list) {
			if (qcCheckDTO.electrodeId != null && qcCheckDTO.electrode == null)
				qcCheckDTO.electrode = ElectrodeDAO.getInstance().get(qcCheckDTO.electrodeId);
		}

		return list;
	}

	public List<QCCheckDTO> getAllByElectrode(Long electrodeId, boolean completedOnly) {
		// Unlike the cap-based queries, this orders by _id, highest first, and does not filter on
		// cap.
		String qcCheckDTOSql = "SELECT * FROM " + getTableName() +
				" WHERE " + getColumnName("electrodeId") + " = " + electrodeId + (completedOnly ? " AND " + getColumnName("completed") + " = 1" : "") +
				" ORDER BY " + getColumnName("_id") + " DESC";
		List<QCCheckDTO> qcChecks = query(qcCheckDTOSql);
		ZLog.DEBUG("QCCheckDAO", "Retrieved QCCheckDTO (getAllByElectrode) results size = " + qcChecks.size());
		// Fills each missing electrode the same way as retrieveLast and logs each check's id.
		for (QCCheckDTO qcDTO : qcChecks) {
			if (qcDTO.electrodeId != null && qcDTO.electrode == null)
				qcDTO.electrode = ElectrodeDAO.getInstance().get(qcDTO.electrodeId);
			ZLog.DEBUG("QCCheckDAO", "QC: Loader - chose QCCheckDTO [id = " + qcDTO.id + "]");
		}
		return qcChecks;
	}

}
