/*
 * Singleton lookup for OtherSpecificationDTO rows by part number. The part number is first
 * resolved to a core row through SpecificationCoreDAO, fetched lazily, and that row is then mapped
 * back to this type by the inherited getWithCoreSpecification.
 */
package com.tordaro.blue.database;

public class OtherSpecificationDAO extends DataAccessObject<OtherSpecificationDTO> {

    private static OtherSpecificationDAO mInstance = null;

	private SpecificationCoreDAO mCoreDAO;

    private OtherSpecificationDAO() {}

	public static synchronized OtherSpecificationDAO getInstance() {
		if (mInstance == null)
			mInstance = new OtherSpecificationDAO();
		return mInstance;
	}

	private SpecificationCoreDAO getCoreDAO() {
		if (mCoreDAO == null)
			mCoreDAO = SpecificationCoreDAO.getInstance();
		return mCoreDAO;
	}

	public OtherSpecificationDTO findByPartNumber(String partNumber) {
		SpecificationCoreDTO coreDTO = getCoreDAO().findByPartNumber(partNumber);
		// null when no core row has this part number.
		return (coreDTO == null) ? null : (OtherSpecificationDTO) getWithCoreSpecification(coreDTO);
	}
}
