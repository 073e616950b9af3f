package com.tordaro.blue.database;

import com.tordaro.blue.util.ZLog;

import java.util.List;

public class CalibrationDAO extends DataAccessObject<CalibrationDTO> {
    private static CalibrationDAO mInstance;

    private CalibrationDAO(){}

    public static CalibrationDAO getInstance(){
        synchronized (CalibrationDAO.class){
            if (mInstance == null){
                mInstance = new CalibrationDAO();
            }
            return mInstance;
        }
    }

    /**
     * Latest by creationDateTime for this cap and electrode pair, optionally completed ones only.
     * Returns null if there is no match.
     */
    public CalibrationDTO retrieveLast(CapDTO cap, ElectrodeDTO electrode, boolean completedOnly) {
        // cap and electrode must not be null, as their ids are read directly; completedOnly adds a
        // literal test against 1, the stored true.
        String selection = getColumnName("capId") + " = ? AND " + getColumnName("electrodeId") + " = ?" +
                (completedOnly ? " AND " + getColumnName("completed") + " = 1" : "");
        // Newest creationDateTime first with limit "1" yields only the latest match.
        List<CalibrationDTO> calList = SelectionQuery.select(this, selection,
                new String[]{String.valueOf(cap.id), String.valueOf(electrode.id)},
                getColumnName("creationDateTime") + " DESC", "1");
        ZLog.DEBUG("CalibrationDAO", "Retrieved CalibrationDTO results = " + calList.size() + ", id = " + cap.id);
        return calList.isEmpty() ? null : calList.get(0);
    }

    /**
     * All calibrations made on the cap, whichever electrode they were made with, newest first. The
     * electrode may be null; callers mark the rows of other electrodes themselves.
     */
    public List<CalibrationDTO> getAllByCapAndElectrode(CapDTO cap, ElectrodeDTO electrode, boolean completedOnly) {
        // The electrode argument plays no part in the selection.
        String selection = getColumnName("capId") + " = ?" +
                (completedOnly ? " AND " + getColumnName("completed") + " = 1" : "");
        // No limit, so every matching row is loaded.
        List<CalibrationDTO> calList = SelectionQuery.select(this, selection, new String[]{String.valueOf(cap.id)},
                getColumnName("creationDateTime") + " DESC", null);
        ZLog.DEBUG("CalibrationDAO", "Retrieved CalibrationDTO (getAllByCapAndElectrode) results = " + calList.size() + ", id = " + cap.id);
        return calList;
    }
}
