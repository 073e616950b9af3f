/*
 * Singleton lookup for electrode solution specifications, built on the shared specification core
 * table. A part-number lookup asks SpecificationCoreDAO for the core row first, then maps that row
 * back to this type through the inherited getWithCoreSpecification. Ion-type lookups build their
 * SQL with the inherited getAllForIonTypeQuery and run it through query.
 */
package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class ElectrodeSolutionSpecificationDAO extends DataAccessObject<ElectrodeSolutionSpecificationDTO> {

    private static ElectrodeSolutionSpecificationDAO mInstance = null;

	/**
	 * Stays null until getCoreDAO first runs, so read it through that getter, never directly.
	 */
	private SpecificationCoreDAO mCoreDAO;

    private ElectrodeSolutionSpecificationDAO() {}

	public static synchronized ElectrodeSolutionSpecificationDAO getInstance() {
		if (mInstance == null)
			mInstance = new ElectrodeSolutionSpecificationDAO();
		return mInstance;
	}

	private SpecificationCoreDAO getCoreDAO() {
		if (mCoreDAO == null)
			mCoreDAO = SpecificationCoreDAO.getInstance();
		return mCoreDAO;
	}

	public ElectrodeSolutionSpecificationDTO findByPartNumber(String partNumber) {
		SpecificationCoreDTO coreDTO = getCoreDAO().findByPartNumber(partNumber);
		// An unknown part number returns null without querying this table; otherwise the inherited
		// lookup's result is cast to this type.
		return (coreDTO == null) ? null : (ElectrodeSolutionSpecificationDTO) getWithCoreSpecification(coreDTO);
	}

	/**
	 * Same query as the one-argument overload, but the caller's allRows map, keyed by DTO class,
	 * is handed on to query.
	 */
	public List<ElectrodeSolutionSpecificationDTO> getAllForIonType(String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> allRows) {
		return query(getAllForIonTypeQuery(ionType), allRows);
	}

	public List<ElectrodeSolutionSpecificationDTO> getAllForIonType(String ionType) {
		return query(getAllForIonTypeQuery(ionType));
	}
}
