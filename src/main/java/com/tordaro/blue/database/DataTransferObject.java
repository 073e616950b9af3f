package com.tordaro.blue.database;

import java.io.Serializable;

/**
 * Base of every DTO. Its own fields are columns of every table; DTOs travel in Intents and Bundles,
 * hence Serializable.
 */
public abstract class DataTransferObject implements Serializable {
    /**
     * Changing this breaks deserializing DTOs serialized under the old value.
     */
    private static final long serialVersionUID = 1L;

    public Long id;

    /**
     * Soft-delete flag. It starts as false, because a NULL never matches "deleted=0".
     */
    public Boolean deleted = false;
}
