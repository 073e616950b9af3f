package com.tordaro.blue.database;

import java.util.List;

public class BTCapDAO extends DataAccessObject<BTCapDTO> {
    private static BTCapDAO mInstance;

    private BTCapDAO(){}

    public static BTCapDAO getInstance(){
        synchronized (BTCapDAO.class){
            if (mInstance == null){
                mInstance = new BTCapDAO();
            }
            return mInstance;
        }
    }

    /**
     * cap must not be null; only its id is used.
     */
    public BTCapDTO getForCap(CapDTO cap) {
        return getForCapId(cap.id);
    }

    /**
     * Returns the first BT cap row linked to the given cap id, or null if none.
     */
    public BTCapDTO getForCapId(Long capId) {
        // The cap column holds the cap's id, bound as a string argument; the limit "1" keeps a
        // single row.
        List<BTCapDTO> btCaps = SelectionQuery.select(this, getColumnName("cap") + " = ?", new String[]{String.valueOf(capId)}, null, "1");
        return btCaps.isEmpty() ? null : btCaps.get(0);
    }
}
