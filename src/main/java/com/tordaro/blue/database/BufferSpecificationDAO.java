package com.tordaro.blue.database;

import java.util.List;
import java.util.Map;

public class BufferSpecificationDAO extends DataAccessObject<BufferSpecificationDTO> {
    private static BufferSpecificationDAO mInstance;

    private BufferSpecificationDAO(){}

    public static BufferSpecificationDAO getInstance(){
        synchronized (BufferSpecificationDAO.class){
            if (mInstance == null){
                mInstance = new BufferSpecificationDAO();
            }
            return mInstance;
        }
    }

    /**
     * Finds the core specification with the given part number, then the buffer specification
     * linked to it. Returns null if either is not found.
     */
    public BufferSpecificationDTO findByPartNumber(String partNumber){
        SpecificationCoreDTO core = SpecificationCoreDAO.getInstance().findByPartNumber(partNumber);
        if (core != null){
            // getWithCoreSpecification returns the base DTO type, hence the cast; it gives null if
            // no buffer specification links the core.
            return (BufferSpecificationDTO)getWithCoreSpecification(core);
        }
        return null;
    }

    /**
     * preFetchedObjs is passed to query unchanged.
     */
    public List<BufferSpecificationDTO> getAllForIonType(String ionType, Map<Class<? extends DataTransferObject>, List<? extends DataTransferObject>> preFetchedObjs) {
        return query(getAllForIonTypeQuery(ionType), preFetchedObjs);
    }
}
