/*
 * Singleton lookup for ORP solution specifications on the shared specification core table.
 * findByPartNumber goes through SpecificationCoreDAO and then maps the core row back to this type.
 * Both getAllForIonType overloads run the same inherited ion-type query, and one passes the
 * caller's allRows map to query.
 */
package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class ORPSolutionSpecificationDAO extends DataAccessObject<ORPSolutionSpecificationDTO> {

    private static ORPSolutionSpecificationDAO mInstance = null;

	/**
	 * Set lazily by getCoreDAO on first call.
	 */
	private SpecificationCoreDAO mCoreDAO;

    private ORPSolutionSpecificationDAO() {}

	public static synchronized ORPSolutionSpecificationDAO getInstance() {
		if (mInstance == null)
			mInstance = new ORPSolutionSpecificationDAO();
		return mInstance;
	}

	private SpecificationCoreDAO getCoreDAO() {
		if (mCoreDAO == null)
			mCoreDAO = SpecificationCoreDAO.getInstance();
		return mCoreDAO;
	}

	public ORPSolutionSpecificationDTO findByPartNumber(String partNumber) {
		SpecificationCoreDTO coreDTO = getCoreDAO().findByPartNumber(partNumber);
		// No core row for the part number means null; otherwise the inherited result is cast to
		// this type.
		return (coreDTO == null) ? null : (ORPSolutionSpecificationDTO) getWithCoreSpecification(coreDTO);
	}

	public List<ORPSolutionSpecificationDTO> getAllForIonType(String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> allRows) {
		return query(getAllForIonTypeQuery(ionType), allRows);
	}

	public List<ORPSolutionSpecificationDTO> getAllForIonType(String ionType) {
		return query(getAllForIonTypeQuery(ionType));
	}

}
