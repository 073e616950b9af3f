package com.tordaro.blue.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the DAO of a DTO class (looked up through its getInstance()) and optionally its table.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DAO {
    Class<? extends DataAccessObject> value();

    /**
     * Empty by default, meaning no table name is set here.
     */
    String tableName() default "";
}
