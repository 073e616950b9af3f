/*
 * Gives one shared data-access object for electrode solutions, and filters the not-deleted ones by
 * the ion type of their specification.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.List;

public class ElectrodeSolutionDAO extends DataAccessObject<ElectrodeSolutionDTO> {
    private static ElectrodeSolutionDAO mInstance;

    private ElectrodeSolutionDAO(){}

    /**
     * Creates the instance on first call. The lock on the class makes concurrent first calls share
     * one object, and the private constructor stops any other instance being made.
     */
    public static ElectrodeSolutionDAO getInstance(){
        synchronized (ElectrodeSolutionDAO.class){
            if (mInstance == null){
                mInstance = new ElectrodeSolutionDAO();
            }
            return mInstance;
        }
    }

    /**
     * Not-deleted electrode solutions whose specification has the given ion type, ignoring case.
     */
    public List<ElectrodeSolutionDTO> getAllNotDeletedForIonType(String ionType) {
        List<ElectrodeSolutionDTO> solutions = getAllNotDeleted();
        // Sized to the full count so the list never grows. For example, with 5 solutions of which
        // 2 match, it holds 2.
        List<ElectrodeSolutionDTO> result = new ArrayList<>(solutions.size());
        for (ElectrodeSolutionDTO solution : solutions) {
            // Each solution needs a non-null specification and ionType, or this throws
            // NullPointerException. A null argument matches nothing.
            if (solution.specification.ionType.equalsIgnoreCase(ionType))
                result.add(solution);
        }
        return result;
    }
}
