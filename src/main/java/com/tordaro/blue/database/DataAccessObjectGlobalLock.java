/*
 * Eager singleton with a private constructor, so every getInstance call returns the same lock
 * object.
 */
package com.tordaro.blue.database;

/**
 * The one monitor that DataAccessObject synchronizes on.
 */
public final class DataAccessObjectGlobalLock {
    private static final DataAccessObjectGlobalLock mInstance = new DataAccessObjectGlobalLock();

    private DataAccessObjectGlobalLock() {}

    public static DataAccessObjectGlobalLock getInstance() {
        return mInstance;
    }
}
