/*
 * Singleton SQLiteOpenHelper that has each DAO create its table on a fresh install and replays
 * upgrades one version at a time on an older database. The DAO array is rebuilt on every call from
 * each DAO's own singleton.
 */
package com.tordaro.blue.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.util.ZLog;

/**
 * Opens the app's SQLite database. Every table is made by its DAO from the DTO's fields; the schema
 * version is the highest @AddedSince of any DTO field.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";
    public static final String DATABASE_NAME = "tordaro.db";
    public static final int DATABASE_VERSION = 3;
    private static DatabaseHelper mInstance;

    private DatabaseHelper() {
        // A null CursorFactory gives SQLite's default cursors.
        super(TordaroApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized lazy creation means all callers share one helper and the database it opens.
     */
    public static synchronized DatabaseHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DatabaseHelper();
        }
        return mInstance;
    }

    /**
     * The DAO of every table.
     */
    private static DataAccessObject[] getDataAccessObjects() {
        // Tables are created and upgraded in this array order; a DAO left out of this list gets no
        // table and no upgrades.
        return new DataAccessObject[]{
                SpecificationCoreDAO.getInstance(), UserDAO.getInstance(), UserPreferenceDAO.getInstance(),
                CapDAO.getInstance(), BTCapDAO.getInstance(), AlarmDAO.getInstance(), BasketItemDAO.getInstance(),
                ElectrodeDAO.getInstance(), ElectrodeSpecificationDAO.getInstance(),
                CalibrationDAO.getInstance(), CalibrationPointDAO.getInstance(), QCCheckDAO.getInstance(),
                BufferDAO.getInstance(), BufferSpecificationDAO.getInstance(),
                DOEnvironmentDAO.getInstance(), DOEnvironmentSpecificationDAO.getInstance(),
                ElectrodeSolutionDAO.getInstance(), ElectrodeSolutionSpecificationDAO.getInstance(),
                ORPSolutionDAO.getInstance(), ORPSolutionSpecificationDAO.getInstance(),
                OtherDAO.getInstance(), OtherSpecificationDAO.getInstance(),
                StandardDAO.getInstance(), StandardSpecificationDAO.getInstance(),
                StandardGroupDAO.getInstance(), StandardInstanceDAO.getInstance(),
                ZeroSolutionDAO.getInstance(), ZeroSolutionSpecificationDAO.getInstance(),
                JobDAO.getInstance(), JobReadingDAO.getInstance(), LogSessionDAO.getInstance()};
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ZLog.INFO(TAG, "onCreate(): creating schema version " + DATABASE_VERSION);
        // A fresh database goes straight to the current version; no upgrade steps run here.
        for (DataAccessObject dao : getDataAccessObjects()) {
            dao.createTable(db, DATABASE_VERSION);
        }
    }

    /**
     * Steps one version at a time, because each DAO compares version v with v-1 only.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: upgrading from version 1 to 3 runs every DAO's upgradeTable with 2, then all of
        // them again with 3.
        for (int version = oldVersion + 1; version <= newVersion; version++) {
            ZLog.INFO(TAG, "onUpgrade(): upgrading to schema version " + version);
            for (DataAccessObject dao : getDataAccessObjects()) {
                dao.upgradeTable(db, version);
            }
        }
    }
}
