/*
 * Singleton DAO for buffer rows that adds two lookups to the inherited queries: an in-memory
 * ion-type filter over getAllNotDeleted, and a one-row query by specification id.
 */
package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.List;

public class BufferDAO extends DataAccessObject<BufferDTO> {
    private static BufferDAO mInstance;

    private BufferDAO(){}

    public static BufferDAO getInstance(){
        synchronized (BufferDAO.class){
            if (mInstance == null){
                mInstance = new BufferDAO();
            }
            return mInstance;
        }
    }

    /**
     * Not-deleted buffers whose specification has the given ion type, ignoring case.
     */
    public List<BufferDTO> getAllNotDeletedForIonType(String ionType) {
        List<BufferDTO> buffers = getAllNotDeleted();
        List<BufferDTO> result = new ArrayList<>(buffers.size());
        for (BufferDTO buffer : buffers) {
            // Every buffer needs a specification with a non-null ion type or this throws; a null
            // ionType argument matches nothing.
            if (buffer.specification.ionType.equalsIgnoreCase(ionType))
                result.add(buffer);
        }
        return result;
    }

    /**
     * Returns the first buffer referencing the given specification, or null if none.
     */
    public BufferDTO getWithSpecification(BufferSpecificationDTO bufferSpec) {
        // The "1" limit returns at most one row, and with no sort order given any matching buffer
        // may come first.
        List<BufferDTO> buffers = SelectionQuery.select(this, getColumnName("specification") + " = ?",
                new String[]{String.valueOf(bufferSpec.id)}, null, "1");
        return buffers.isEmpty() ? null : buffers.get(0);
    }
}
