package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class DOEnvironmentSpecificationDAO extends DataAccessObject<DOEnvironmentSpecificationDTO> {
    private static DOEnvironmentSpecificationDAO mInstance;

    private DOEnvironmentSpecificationDAO(){}

    public static DOEnvironmentSpecificationDAO getInstance(){
        synchronized (DOEnvironmentSpecificationDAO.class){
            if (mInstance == null){
                mInstance = new DOEnvironmentSpecificationDAO();
            }
            return mInstance;
        }
    }

    /**
     * Every DO environment specification is for O2; the DTO has no ion type to filter on.
     */
    public List<DOEnvironmentSpecificationDTO> getAllO2(Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> preFetchedObjs) {
        // Identical to getAll; preFetchedObjs is passed through unchanged.
        return getAll(preFetchedObjs);
    }
}
