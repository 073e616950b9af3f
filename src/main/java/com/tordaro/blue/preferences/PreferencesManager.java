package com.tordaro.blue.preferences;

import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.database.UserPreferenceDTO;
import com.tordaro.blue.util.ZLog;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Manages the creation/deletion/updating of preferences.
 */
public abstract class PreferencesManager {
    /**
     * The value-type codes are stored in the database with each preference, so changing these
     * numbers breaks reading rows already stored.
     */
    public final static String TAG = "PreferencesManager";
    public final static int VALUE_TYPE_STRING = 0;
    public final static int VALUE_TYPE_LONG = 1;
    public final static int VALUE_TYPE_DOUBLE = 2;
    public final static int VALUE_TYPE_BOOLEAN = 3;

    /**
     * Clears all preference values held in memory.
     */
    public abstract void clear();

    /**
     * Gets the preference DTOs needed to create preferences from.
     * @return The {@link UserPreferenceDTO}s for this user
     */
    protected abstract Map<String, UserPreferenceDTO> getPreferenceDTOs();

    /**
     * Gets if the preferences have been setup and are ready for lookup.
     * @return If the preferences are ready
     */
    public abstract boolean isReady();

    /**
     * Callback called when preferences have been put within the database.
     */
    protected abstract void onPutPreference();

    /**
     * Saves a preference to the database.
     * @param dto The {@link UserPreferenceDTO} to save
     * @param onSaveComplete The callback from saving
     */
    protected abstract void savePreference(UserPreferenceDTO dto, DataAccessObject.OnAsyncComplete onSaveComplete);

    /**
     * Gets the preferences for this preference manager.
     * @return The preferences that can be manipulated
     */
    public Map<String, Preference> getPreferences() {
        // New Preference wrappers are built on every call, but they wrap the same DTOs the manager
        // holds, so setValue on one of them changes the DTO in memory without saving it.
        return createPreferenceForDTOs(getPreferenceDTOs());
    }

    /**
     * Gets a preference from this preference manager.
     * @param key The key of the preference to get
     * @return The preference, or {@code null} if it could not be found
     */
    @Nullable
    public Preference getPreference(String key) {
        Preference preference = null;

        // This scans linearly with no break, but map keys are unique, so at most one match is
        // possible.
        for (Map.Entry<String, UserPreferenceDTO> preferenceEntry : getPreferenceDTOs().entrySet()) {
            // Should only be one pref created for this key because it's a map
            if (preferenceEntry.getKey().equals(key)) {
                preference = createPreferenceForDTO(preferenceEntry.getValue());
            }
        }

        return preference;
    }

    /**
     * Checks to see if a preference {@link UserPreferenceDTO} exists for a particular key.
     * @param preferenceKey The key of the preference
     * @return True if it's found, else false
     */
    public boolean isPreferenceExists(String preferenceKey) {
        boolean preferenceFound = false;

        // This is equivalent to containsKey on the map.
        for (String key : getPreferenceDTOs().keySet()) {
            if (key.equals(preferenceKey)) {
                preferenceFound = true;
            }
        }

        return preferenceFound;
    }

    /**
     * Puts a preference (non-null) by converting the input object to the desired value of the preference based
     * on the preference's implementation.
     * <p/>
     * If the preference exists, updates it in the database. A missing preference is not created here.
     * <p/>
     * {@link PreferencesManager#onPutPreference()} is called once the save has completed.
     *
     * @param key The key of the preference to set
     * @param value The input value of the preference according to the type of preference
     * @return True if the preference was put successfully, else false if it is not found
     */
    public boolean putPreference(String key, Object value) {
        Preference preference = getPreference(key);
        boolean preferenceExists = preference != null;

        if (preferenceExists) {
            // The value is written into the shared in-memory DTO before the save finishes, so
            // reads see it at once even if the save fails.
            preference.setValue(value);

            DataAccessObject.OnAsyncComplete onPutPreferenceDone = new DataAccessObject.OnAsyncComplete() {
                @Override
                public void onComplete(boolean success, DataTransferObject dto) {
                    // The callback ignores success, so onPutPreference runs even after a failed
                    // save.
                    onPutPreference();
                }
            };

            savePreference(preference.getDTO(), onPutPreferenceDone);
        } else {
            ZLog.ERROR(TAG, "putPreference(): could not find preference with key '" + key + "'. Need to create " +
                    "first.");
        }

        return preferenceExists;
    }

    /**
     * Creates a {@link Preference} for a {@link UserPreferenceDTO}.
     * @param preferenceDTO The {@link UserPreferenceDTO} to create a preference for
     * @return The {@link Preference} that interfaces with the {@link UserPreferenceDTO}
     */
    @CallSuper
    protected Preference createPreferenceForDTO(UserPreferenceDTO preferenceDTO) {
        if (preferenceDTO == null) {
            throw new NullPointerException(TAG + ".create(): input UserPreferenceDTO is null");
        }

        Preference preference;

        // valueType is boxed here, so a null valueType throws NullPointerException.
        if (preferenceDTO.valueType.equals(VALUE_TYPE_BOOLEAN)) {
            preference = new BooleanPreference();
        } else if (preferenceDTO.valueType.equals(VALUE_TYPE_LONG)) {
            preference = new LongPreference();
        } else if (preferenceDTO.valueType.equals(VALUE_TYPE_DOUBLE)) {
            preference = new DoublePreference();
        } else if (preferenceDTO.valueType.equals(VALUE_TYPE_STRING)) {
            preference = new StringPreference();
        } else {
            // An unknown stored type code fails loudly instead of guessing how to parse it.
            throw new NotImplementedException(TAG + ".create(): unhandled valueType '" +
                    preferenceDTO.valueType + "'");
        }

        preference.setKey(preferenceDTO.key);
        preference.setDTO(preferenceDTO);

        return preference;
    }

    /**
     * Creates {@link Preference}s for a group of {@link UserPreferenceDTO}s.
     * @param preferenceDTOs The {@link UserPreferenceDTO}s to create a preference for
     * @return The {@link Preference}s that interface with the {@link UserPreferenceDTO}s
     */
    protected Map<String, Preference> createPreferenceForDTOs(Map<String, UserPreferenceDTO> preferenceDTOs) {
        Map<String, Preference> createdPreferences = new HashMap<>();

        for (Map.Entry<String, UserPreferenceDTO> dto : preferenceDTOs.entrySet()) {
            // One unknown valueType aborts building the whole map.
            createdPreferences.put(dto.getKey(), createPreferenceForDTO(dto.getValue()));
        }

        return createdPreferences;
    }

    /**
     * Creates a new {@link Preference} ({@link UserPreferenceDTO}) with an initial value. If the preference
     * already exists ({@link #isPreferenceExists(String)} returns {@code true}), does nothing.
     * @param key The key of the {@link Preference}
     * @param preference The implementation of {@link Preference} to use ({@link BooleanPreference},
     * {@link LongPreference}, etc...)
     * @param initialValue The initial value of the preference that is of the type associated with the
     * {@link Preference} implementation
     * @param user The {@link UserDTO} to associate with this {@link UserPreferenceDTO}, or {@code null} if it is
     * a global preference
     * @param onCreationDone The result of the saving of the created {@link UserPreferenceDTO}
     * @return True if the preference was created, else false if it already exists or the preference is null
     */
    protected boolean createPreference(String key, Preference preference, Object initialValue, UserDTO user, DataAccessObject.OnAsyncComplete
            onCreationDone) {
        boolean preferenceCreated = false;

        if (preference != null) {
            // The existence check uses only the in-memory map, so two calls before the first save
            // completes could both create the same key.
            if (!isPreferenceExists(key)) {
                UserPreferenceDTO preferenceDTO = new UserPreferenceDTO();
                preferenceDTO.key = key;
                preferenceDTO.user = user;
                // The DTO takes its type code from the subclass, so the typed wrapper can be
                // rebuilt later from the database.
                preferenceDTO.valueType = preference.getValueType();

                preference.setKey(key);
                preference.setDTO(preferenceDTO);
                // setValue needs the DTO to be set first, since it writes into dto.value.
                preference.setValue(initialValue);

                savePreference(preference.getDTO(), onCreationDone);

                // The result means the save was started, not that it completed. Completion is
                // reported only through onCreationDone.
                preferenceCreated = true;
            } else {
                ZLog.WARNING(TAG, "createPreference(): preference with key '" + key + "' already exists.");
            }
        } else {
            ZLog.ERROR(TAG, "createPreference(): preference object is null");
        }


        return preferenceCreated;
    }

    /**
     * Gets if this is a global preference (not associated with a user) based on the input {@link UserPreferenceDTO}.
     * @param preferenceDTO The {@link UserPreferenceDTO} to check for globality.
     * @return If the preference is globally shared across users
     */
    protected boolean isGlobalPreference(UserPreferenceDTO preferenceDTO) {
        // A null user marks a global preference.
        return preferenceDTO.user == null;
    }
}
