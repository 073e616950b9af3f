/*
 * Exercises the data layer against Robolectric's SQLite: DTOs saved and read back with their
 * linked rows, soft-deleted rows, a failed insert, the version 2 to 3 upgrade and user PIN checks.
 * Before each test, every static field of DatabaseHelper and UserManager whose type is the class
 * itself is set to null (an open helper is closed first), and the shared DAO cache is flushed, so
 * the next getInstance call builds new instances. Tests flush the cache again before reading back,
 * so rows come from SQL and not from the objects just saved.
 */
package com.tordaro.blue.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tordaro.blue.accounts.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** Singletons outlive a test in Robolectric's sandbox: start each test on its own database. */
    @Before
    public void freshSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{DatabaseHelper.class, UserManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as their own class hold the singleton instance; all other
                // fields are left alone.
                if (f.getType() != c) continue;
                f.setAccessible(true);
                // The old helper is closed before its field is cleared, so its database handle is
                // released.
                if (f.get(null) instanceof DatabaseHelper) ((DatabaseHelper) f.get(null)).close();
                f.set(null, null);
            }
        }
        DataAccessObject.DataAccessObjectCache.getInstance().flush();
    }

    @Test
    public void btCapIsSavedWithItsCapAndReadBackWithIt() {
        CapDTO cap = new CapDTO();
        cap.displayName = "Cap A";
        cap.type = 1;
        BTCapDTO btCap = new BTCapDTO();
        btCap.macAddress = "de:ad:be:ef:ee:01";
        btCap.cap = cap;
        // Saving the BTCap row also saves its cap and fills cap.id, checked on the next line.
        assertTrue(BTCapDAO.getInstance().save(btCap));
        assertNotNull(cap.id);

        // Without the flush the DAO could hand back the saved objects; assertNotSame confirms that
        // a new object was read.
        DataAccessObject.DataAccessObjectCache.getInstance().flush();
        BTCapDTO read = BTCapDAO.getInstance().getForCap(cap);
        assertNotSame(btCap, read);
        assertEquals("de:ad:be:ef:ee:01", read.macAddress);
        assertEquals(cap.id, read.cap.id);
        assertEquals("Cap A", read.cap.displayName);
        assertEquals(Integer.valueOf(1), read.cap.type);
        // A cap saved without a hidden value reads back with hidden false.
        assertFalse(read.cap.hidden);
    }

    @Test
    public void calibrationIsReadBackWithItsPoints() {
        CapDTO cap = new CapDTO();
        CapDAO.getInstance().save(cap);
        ElectrodeDTO electrode = new ElectrodeDTO();
        ElectrodeDAO.getInstance().save(electrode);
        CalibrationDTO calibration = new CalibrationDTO();
        calibration.capId = cap.id;
        calibration.electrode = electrode;
        calibration.electrodeId = electrode.id;
        calibration.creationDateTime = new Date();
        // Two points on one line of slope -59 through 177 at value 0: 4.0 gives 177 - 236 = -59
        // and 7.0 gives 177 - 413 = -236.
        for (double value : new double[]{4.0, 7.0}) {
            CalibrationPointDTO point = new CalibrationPointDTO();
            point.value = value;
            point.millivolt = 177.0 - 59.0 * value;
            calibration.calibrationPoints.add(point);
        }
        assertTrue(CalibrationDAO.getInstance().save(calibration));

        DataAccessObject.DataAccessObjectCache.getInstance().flush();
        CalibrationDTO read = CalibrationDAO.getInstance().retrieveLast(cap, electrode, false);
        assertNotSame(calibration, read);
        assertEquals(electrode.id, read.electrode.id);
        assertEquals(2, read.calibrationPoints.size());
        List<Double> values = new ArrayList<>();
        for (CalibrationPointDTO point : read.calibrationPoints) {
            // Each point read back must refer to the very calibration object returned, not a
            // separate copy.
            assertSame(read, point.calibration);
            assertEquals(177.0 - 59.0 * point.value, point.millivolt, 1e-9);
            values.add(point.value);
        }
        assertTrue(values.contains(4.0) && values.contains(7.0));
        // Asking with a null electrode still finds this cap's one calibration.
        assertEquals(1, CalibrationDAO.getInstance().getAllByCapAndElectrode(cap, null, false).size());
    }

    @Test
    public void getAllNotDeletedLeavesOutADeletedRow() {
        BasketItemDTO kept = new BasketItemDTO();
        BasketItemDTO deleted = new BasketItemDTO();
        // The deleted flag marks a row as removed while the row itself stays in the table.
        deleted.deleted = true;
        BasketItemDAO.getInstance().save(kept);
        BasketItemDAO.getInstance().save(deleted);

        List<Long> ids = new ArrayList<>();
        for (BasketItemDTO item : BasketItemDAO.getInstance().getAllNotDeleted()) ids.add(item.id);
        assertTrue(ids.contains(kept.id));
        assertFalse(ids.contains(deleted.id));
        // The flagged row is still returned by get() with deleted true; only getAllNotDeleted
        // leaves it out.
        assertEquals(Boolean.TRUE, BasketItemDAO.getInstance().get(deleted.id).deleted);
        // a row removed for good is no longer handed out from the cache
        BasketItemDAO.getInstance().delete(kept);
        // delete() removes the row for good, and get() then returns null.
        assertNull(BasketItemDAO.getInstance().get(kept.id));
    }

    @Test
    public void aFailedInsertIsNotSavedAndLeavesTheIdNull() {
        assertTrue(BasketItemDAO.getInstance().save(new BasketItemDTO()));
        // Dropping the table makes the next insert fail; save must then return false and leave the
        // id null instead of throwing.
        DatabaseHelper.getInstance().getWritableDatabase().execSQL("DROP TABLE BasketItem");
        BasketItemDTO item = new BasketItemDTO();
        assertFalse(BasketItemDAO.getInstance().save(item));
        assertNull(item.id);
    }

    @Test
    public void version2DatabaseIsUpgradedTo3WithTheAddedSince3Columns() {
        // A database created with a null path lives in memory; the four tables are created as they
        // were at version 2.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DataAccessObject[] daos = {QCCheckDAO.getInstance(), ElectrodeDAO.getInstance(), CalibrationDAO.getInstance(), CalibrationPointDAO.getInstance()};
        for (DataAccessObject dao : daos) dao.createTable(db, 2);
        String[][] added = {{"QCCheck", "electrode_id"}, {"QCCheck", "concentrationPPM"}, {"Electrode", "salinity"},
                {"Calibration", "isLineOfBestFit"}, {"CalibrationPoint", "standardInstance_id"}};
        for (String[] column : added) assertFalse(column[1], hasColumn(db, column[0], column[1]));
        // A row written before the upgrade, to check that its data survives it.
        db.execSQL("INSERT INTO Calibration (capId) VALUES (7)");

        // onUpgrade is called directly with the old and new version numbers.
        DatabaseHelper.getInstance().onUpgrade(db, 2, 3);
        for (String[] column : added) assertTrue(column[1], hasColumn(db, column[0], column[1]));
        assertTrue(hasColumn(db, "Cap", "electrode_id"));
        Cursor cursor = db.rawQuery("SELECT capId FROM Calibration", null);
        assertTrue(cursor.moveToFirst());
        assertEquals(7, cursor.getInt(0));
        cursor.close();
        db.close();
    }

    @Test
    public void userIsCreatedAndAuthenticatedOnlyWithTheRightPin() {
        UserManager users = UserManager.getInstance();
        UserDTO created = users.createNewUser("Ann", "1234");
        assertNotNull(created.id);

        DataAccessObject.DataAccessObjectCache.getInstance().flush();
        UserDTO ann = UserDAO.getInstance().get(created.id);
        // A wrong PIN returns false and leaves nobody logged in.
        assertFalse(users.authenticateUserAsCurrent(ann, "9999"));
        assertFalse(users.isUserLoggedIn());
        assertTrue(users.authenticateUserAsCurrent(ann, "1234"));
        assertSame(ann, users.getAuthenticatedUser());
        // Ann, the first user created, is the administrator; Bob, created after her, is not a
        // superuser.
        assertTrue(users.isCurrentUserAdministrator());
        assertFalse(users.createNewUser("Bob", "5678").superuser);
        assertTrue(users.getAllUsers().contains(ann));
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        // PRAGMA, because a cached "SELECT *" statement keeps the column names it had before ALTER TABLE
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(cursor.getColumnIndex("name")))) return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }
}
