package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class ZeroSolutionSpecificationDAO extends DataAccessObject<ZeroSolutionSpecificationDTO> {
    private static ZeroSolutionSpecificationDAO mInstance;
    /**
     * Resolved lazily on first use instead of in the constructor.
     */
    private SpecificationCoreDAO mCoreDAO;

    private ZeroSolutionSpecificationDAO() {

    }

    public static ZeroSolutionSpecificationDAO getInstance() {
        synchronized (ZeroSolutionSpecificationDAO.class) {
            if (mInstance == null) {
                mInstance = new ZeroSolutionSpecificationDAO();
            }
            return mInstance;
        }
    }

    private SpecificationCoreDAO getCoreDAO() {
        if (mCoreDAO == null) {
            mCoreDAO = SpecificationCoreDAO.getInstance();
        }
        return mCoreDAO;
    }

    /**
     * Find {@link ZeroSolutionSpecificationDTO} with the given part number from the {@link SpecificationCoreDTO} table
     * then get the concrete {@link ZeroSolutionSpecificationDTO} with core specification
     * @param partNumber the part number to search for
     * @return {@link ZeroSolutionSpecificationDTO} from the ZeroSolutionSpecificationDTO table. Can be null if no result is found
     */
    public ZeroSolutionSpecificationDTO findByPartNumber(String partNumber) {
        // A null or empty part number yields no core row, so this returns null without querying.
        SpecificationCoreDTO core = getCoreDAO().findByPartNumber(partNumber);
        if (core != null) {
            // The cast relies on getWithCoreSpecification returning the concrete type linked to
            // this core row.
            return (ZeroSolutionSpecificationDTO) getWithCoreSpecification(core);
        }
        return null;
    }

    /**
     * Returns all {@link ZeroSolutionSpecificationDTO} related to a selected <b>ionType</b>.
     * @param ionType the selected ion type
     * @param preFetchedObjs the pre-fetched objects to use
     * @return the list of {@link ZeroSolutionSpecificationDTO} related to the given <b>ionType</b>
     */
    public List<ZeroSolutionSpecificationDTO> getAllForIonType(String ionType, Map<Class<? extends DataTransferObject>,
            List<? extends DataTransferObject>> preFetchedObjs) {
        // The pre-fetched map lets the query reuse already loaded related objects.
        return query(getAllForIonTypeQuery(ionType), preFetchedObjs);
    }

    /**
     * Returns all {@link ZeroSolutionSpecificationDTO} related to a selected <b>ionType</b>.
     * @param ionType the selected ion type
     * @return the list of {@link ZeroSolutionSpecificationDTO} related to the given <b>ionType</b>
     */
    public List<ZeroSolutionSpecificationDTO> getAllForIonType(String ionType) {
        return query(getAllForIonTypeQuery(ionType));
    }
}
