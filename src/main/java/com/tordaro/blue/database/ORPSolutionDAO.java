/*
 * Singleton lookup that finds an ORP solution by the specification it belongs to.
 */
package com.tordaro.blue.database;

import java.util.List;

public class ORPSolutionDAO extends DataAccessObject<ORPSolutionDTO> {

	private static ORPSolutionDAO mInstance = null;

	private ORPSolutionDAO() {
	}

	public static synchronized ORPSolutionDAO getInstance() {
		if (mInstance == null)
			mInstance = new ORPSolutionDAO();
		return mInstance;
	}

	public ORPSolutionDTO getWithSpecification(ORPSolutionSpecificationDTO specificationDTO) {
		// specificationDTO must be non-null; the first row returned is used, and with no ORDER BY
		// the query does not fix which row that is when several match.
		String sql = "SELECT * FROM " + getTableName() + " WHERE " +
				getColumnName("specification") + " = " + specificationDTO.id;
		List<ORPSolutionDTO> list = query(sql);

		return (list.size() > 0) ? list.get(0) : null;
	}

}
