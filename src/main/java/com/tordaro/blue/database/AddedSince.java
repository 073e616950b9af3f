package com.tordaro.blue.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The first database schema version that has the column of this field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AddedSince {
    /**
     * Must not exceed DatabaseHelper.DATABASE_VERSION, or the column is never created.
     */
    int value();
}
