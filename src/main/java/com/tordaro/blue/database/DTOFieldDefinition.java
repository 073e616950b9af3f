package com.tordaro.blue.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the column name and adds a DEFAULT value or a raw column constraint to a field's column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DTOFieldDefinition {
    String columnName() default "";

    String defaultValue() default "";

    /**
     * Raw SQL constraint text, such as NOT NULL or UNIQUE.
     */
    String columnConstraint() default "";
}
