package com.tordaro.blue.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the ids of the matching rows with the values bound as selection arguments, then loads
 * a fresh copy of each row, as DataAccessObject.query does, so that a row saved through another
 * instance is not read back from the application cache with stale children.
 */
final class SelectionQuery {

    private SelectionQuery() {}

    static <T extends DataTransferObject> List<T> select(DataAccessObject<T> dao, String selection, String[] selectionArgs, String orderBy, String limit) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        List<Long> ids = new ArrayList<>();
        // Only the id column is read; selection uses "?" placeholders filled in order from
        // selectionArgs, and orderBy sets the result order.
        Cursor cursor = db.query(dao.getTableName(), new String[]{DataAccessObject.COLUMN_ID}, selection, selectionArgs, null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            // Closed before any row is loaded, so the per-id loads never overlap this cursor.
            cursor.close();
        }

        List<T> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            T dto = dao.get(id);
            // An id whose row dao.get cannot return is skipped, so the list can be shorter than
            // the id query.
            if (dto != null) {
                dto = dao.refresh(dto);
                result.add(dto);
            }
        }
        return result;
    }
}
