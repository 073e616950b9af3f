/*
 * Provides one shared access object for zero solutions and finds the zero solution built on a
 * given specification.
 */
package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

public class ZeroSolutionDAO extends DataAccessObject<ZeroSolutionDTO> {
    private static ZeroSolutionDAO mInstance;

    private ZeroSolutionDAO(){}

    public static ZeroSolutionDAO getInstance(){
        synchronized (ZeroSolutionDAO.class){
            if (mInstance == null){
                mInstance = new ZeroSolutionDAO();
            }
            return mInstance;
        }
    }

    public ZeroSolutionDTO getWithSpecification(ZeroSolutionSpecificationDTO spec){
        ZLog.DEBUG("BufferDAO", "bufferSpec = " + spec);
        List<ZeroSolutionDTO> zeroSolutions =
                query("SELECT * FROM " + getTableName() + " WHERE " + getColumnName("specification") + " = " + spec.id);
        if(zeroSolutions.size() > 0){
            return zeroSolutions.get(0);
        }else
            return null;
    }
}
