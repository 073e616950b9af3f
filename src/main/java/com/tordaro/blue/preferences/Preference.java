package com.tordaro.blue.preferences;

import com.tordaro.blue.database.UserPreferenceDTO;

import java.io.Serializable;

/**
 * Base preference that can serialize/store values for a piece of data being stored.
 */
public abstract class Preference implements Serializable {
    /**
     * Set by the manager when the preference is created or wrapped. Null until then.
     */
    private String key = null;
    /**
     * The DTO is shared, not copied. setValue writes straight into it, and it is the same object
     * that gets saved.
     */
    protected UserPreferenceDTO dto = null;

    /**
     * Gets the associated {@link UserPreferenceDTO}
     * @return The {@link UserPreferenceDTO} for this preference
     */
    public UserPreferenceDTO getDTO() {
        return dto;
    }

    /**
     * Gets the unique key for this {@link Preference}.
     * @return The key for this preference
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the {@link UserPreferenceDTO} for this preference (Used internally by {@link PreferencesManager}).
     * @param dto The {@link UserPreferenceDTO} for this {@link Preference}
     */
    public void setDTO(UserPreferenceDTO dto) {
        this.dto = dto;
    }

    /**
     * Sets the key for this {@link Preference}.
     * @param key The new key for this {@link Preference}
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Gets this {@link Preference}'s value as a usable object.
     * @return The usable value for this {@link Preference}
     */
    public abstract Object getDisplayValue();

    /**
     * Gets the result of this {@link Preference}'s value converted to a usable object.
     * @return The usable value for this {@link Preference}
     */
    public abstract Object getValue();

    /**
     * Sets the value of this preference, converting it into the string form stored in the database.
     * @param value The value in the type used by this {@link Preference}
     */
    public abstract void setValue(Object value);

    /**
     * Gets the type of value this {@link Preference} returns.
     * @return The value type of the preference
     */
    protected abstract int getValueType();
}
