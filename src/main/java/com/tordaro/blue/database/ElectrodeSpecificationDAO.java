/*
 * Singleton lookup for electrode specifications on top of the shared specification core table.
 * findByPartNumber resolves the core row through SpecificationCoreDAO and then maps it back to
 * this type. The two getAllForIonType overloads run the same inherited ion-type query, one of them
 * also handing the caller's allRows map on to query.
 */
package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class ElectrodeSpecificationDAO extends DataAccessObject<ElectrodeSpecificationDTO> {

    private static ElectrodeSpecificationDAO mInstance = null;

	/**
	 * Filled on first use by getCoreDAO; the field itself may still be null.
	 */
	private SpecificationCoreDAO mCoreDAO;

    private ElectrodeSpecificationDAO() {}

	public static synchronized ElectrodeSpecificationDAO getInstance() {
		if (mInstance == null)
			mInstance = new ElectrodeSpecificationDAO();
		return mInstance;
	}

	private SpecificationCoreDAO getCoreDAO() {
		if (mCoreDAO == null)
			mCoreDAO = SpecificationCoreDAO.getInstance();
		return mCoreDAO;
	}

	public ElectrodeSpecificationDTO findByPartNumber(String partNumber) {
		SpecificationCoreDTO coreDTO = getCoreDAO().findByPartNumber(partNumber);
		// A null core row short-circuits to null; otherwise the inherited result is cast to
		// ElectrodeSpecificationDTO.
		return (coreDTO == null) ? null : (ElectrodeSpecificationDTO) getWithCoreSpecification(coreDTO);
	}

	public List<ElectrodeSpecificationDTO> getAllForIonType(String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> allRows) {
		return query(getAllForIonTypeQuery(ionType), allRows);
	}

	public List<ElectrodeSpecificationDTO> getAllForIonType(String ionType) {
		return query(getAllForIonTypeQuery(ionType));
	}
}
