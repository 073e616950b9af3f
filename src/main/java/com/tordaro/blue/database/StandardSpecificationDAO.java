package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class StandardSpecificationDAO extends DataAccessObject<StandardSpecificationDTO> {
    private static StandardSpecificationDAO mInstance;

    private StandardSpecificationDAO(){}

    public static StandardSpecificationDAO getInstance(){
        synchronized (StandardSpecificationDAO.class){
            if (mInstance == null){
                mInstance = new StandardSpecificationDAO();
            }
            return mInstance;
        }
    }

    private SpecificationCoreDAO getCoreDAO() {
        return SpecificationCoreDAO.getInstance();
    }

    /**
     * Find {@link StandardSpecificationDTO} with the given part number from the {@link SpecificationCoreDTO} table then get
     * the concrete {@link StandardSpecificationDTO} with core specification
     * @param partNumber the part number to search for
     * @return {@link StandardSpecificationDTO} from the StandardSpecificationDTO table. Can be null if no result is found
     */
    public StandardSpecificationDTO findByPartNumber(String partNumber){
        // A null or empty part number yields no core row, so this returns null without querying.
        SpecificationCoreDTO core = getCoreDAO().findByPartNumber(partNumber);
        if (core != null){
            // The cast relies on getWithCoreSpecification returning the concrete type linked to
            // this core row.
            return (StandardSpecificationDTO)getWithCoreSpecification(core);
        }
        return null;
    }

    /**
     * Returns all {@link StandardSpecificationDTO} related to a selected <b>ionType</b>, using the given pre-fetched objects.
     * @param ionType the selected ion type
     * @param preFetchedObjs the pre-fetched objects to use
     * @return the list of {@link StandardSpecificationDTO} related to the given <b>ionType</b>
     */
    public List<StandardSpecificationDTO> getAllForIonType(String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> preFetchedObjs) {
        // The pre-fetched map lets the query reuse already loaded related objects instead of
        // reading them again.
        return query(getAllForIonTypeQuery(ionType), preFetchedObjs);
    }

    /**
     * Returns all {@link StandardSpecificationDTO} related to a selected <b>ionType</b>.
     * @param ionType the selected ion type
     * @return the list of {@link StandardSpecificationDTO} related to the given <b>ionType</b>
     */
    public List<StandardSpecificationDTO> getAllForIonType(String ionType) {
        return query(getAllForIonTypeQuery(ionType));
    }
}
