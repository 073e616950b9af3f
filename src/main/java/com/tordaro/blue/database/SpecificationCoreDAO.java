package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

/**
 * Handles all the CRUD and retrieval related functions related to SpecificationCoreDTO
 *
 */
public class SpecificationCoreDAO extends DataAccessObject<SpecificationCoreDTO> {
    private static SpecificationCoreDAO mInstance;

    private SpecificationCoreDAO(){}

    public static SpecificationCoreDAO getInstance(){
        synchronized (SpecificationCoreDAO.class){
            if (mInstance == null){
                mInstance = new SpecificationCoreDAO();
            }
            return mInstance;
        }
    }

    /**
     * Find {@link SpecificationCoreDTO} in the SpecificationCoreDTO table using the given partNumber parameter
     * @param partNumber part number to search for. Returns null if null or empty.
     * @return {@link SpecificationCoreDTO} from the SpecificationCoreDTO table. Can be null if no result is found
     */
    public SpecificationCoreDTO findByPartNumber(String partNumber){
        if (partNumber != null && !partNumber.isEmpty()){
            // Single quotes are doubled so a part number containing an apostrophe stays inside the
            // SQL string literal. LIKE with no wildcards still treats any '%' or '_' in the part
            // number as a pattern character.
            List<SpecificationCoreDTO> core = query("SELECT * FROM " + getTableName() + " WHERE " + getColumnName("partNumber")
                    + " LIKE '" + partNumber.replace("'", "''") + "'");
            if (core != null && !core.isEmpty()) {
                // Only the first match is returned when several rows share a part number.
                return core.get(0);
            }
        }
        return null;
    }

    /**
     * Builds "categoryEnum = n OR ..." over the given category names, optionally limited to
     * non-custom rows. An empty array with showCustom true returns every row.
     */
    public List<SpecificationCoreDTO> getAllSelectedCustom(String[] categories, boolean showCustom){
        String query = "SELECT * FROM " + getTableName();
        if(categories.length > 0){
            query += " WHERE (";
        }
        for (int i = 0; i < categories.length; i++) {
            // Each name maps to the matching CategoryId value. A name matching none of the six
            // leaves "= " with no number, so the SQL is invalid.
            query += getColumnName("categoryEnum") + " = ";
            if(categories[i].equals("Caps"))
                query += SpecificationCoreDTO.CategoryId.CAP;
            if(categories[i].equals("Electrodes"))
                query += SpecificationCoreDTO.CategoryId.ELECTRODE;
            if(categories[i].equals("Buffers"))
                query += SpecificationCoreDTO.CategoryId.BUFFER;
            if(categories[i].equals("Standards"))
                query += SpecificationCoreDTO.CategoryId.STANDARD;
            if(categories[i].equals("Electrode Solutions"))
                query += SpecificationCoreDTO.CategoryId.ELECTRODE_SOLUTION;
            if(categories[i].equals("Other"))
                query += SpecificationCoreDTO.CategoryId.OTHER;
            if (i + 1 < categories.length)
                query += " OR ";
        }
        if(categories.length > 0){
            query += ")";
        }
        // "AND" is added only after a category clause; with no categories the filter starts
        // its own "WHERE" clause.
        if(!showCustom){
            if(categories.length > 0){
                query += " AND ";
            } else {
                query += " WHERE ";
            }
            query += getColumnName("custom") + " = 0";
        }
        ZLog.DEBUG("SpecificationCoreDAO", "NOW query = " + query);
        return query(query);
    }
}
