package com.tordaro.blue.database;

import java.util.ArrayList;
import java.util.List;

public class AlarmDAO extends DataAccessObject<AlarmDTO> {
    private static AlarmDAO mInstance;

    private AlarmDAO(){}

    /**
     * Locking on the class makes concurrent first calls share one instance.
     */
    public static AlarmDAO getInstance(){
        synchronized (AlarmDAO.class){
            if (mInstance == null){
                mInstance = new AlarmDAO();
            }
            return mInstance;
        }
    }

    /**
     * The cap's alarms set on an electrode of the given ion type (ignoring case), each with its
     * transient cap filled in.
     */
    public List<AlarmDTO> getAllForCapAndIonType(CapDTO cap, String ionType) {
        // Ion type is not a column of this table, so every alarm of the cap is loaded and filtered
        // in memory.
        List<AlarmDTO> alarms = SelectionQuery.select(this, getColumnName("capId") + " = ?", new String[]{String.valueOf(cap.id)}, null, null);
        List<AlarmDTO> result = new ArrayList<>(alarms.size());
        for (AlarmDTO alarm : alarms) {
            // A null ionType matches nothing, since equalsIgnoreCase(null) is false.
            if (alarm.electrode.specification.ionType.equalsIgnoreCase(ionType)) {
                alarm.cap = cap;
                result.add(alarm);
            }
        }
        return result;
    }
}
