/*
 * Keeps the app-wide preferences, meaning the rows whose DTO has no user, in a map loaded from the
 * database. It broadcasts ACTION_GLOBAL_PREFERENCES_UPDATED when that map is reloaded after a save
 * or cleared. Construction loads the rows and starts filling the six required defaults. Each pass
 * saves at most one missing key, and that save's callback reloads the map and tries the next key.
 * Once nothing is missing, one broadcast follows. createPreferenceForDTO maps each known key to
 * its inner Preference subclass, which supplies the value conversion and the expiry-day bounds.
 */
package com.tordaro.blue.preferences;

import android.content.Intent;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.UserPreferenceDAO;
import com.tordaro.blue.database.UserPreferenceDTO;
import com.tordaro.blue.util.LocaleHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GlobalPreferences extends PreferencesManager {
    public static final String ACTION_GLOBAL_PREFERENCES_UPDATED = "ACTION_GLOBAL_PREFERENCES_UPDATED";
    public static final String PREF_KEY_BUFFER_EXPIRY_DAYS = "PREF_KEY_BUFFER_EXPIRY_DAYS";
    public static final String PREF_KEY_CALIBRATION_EXPIRY_DAYS = "PREF_KEY_CALIBRATION_EXPIRY_DAYS";
    public static final String PREF_KEY_ELECTRODE_EXPIRY_DAYS = "PREF_KEY_ELECTRODE_EXPIRY_DAYS";
    public static final String PREF_KEY_STANDARD_EXPIRY_DAYS = "PREF_KEY_STANDARD_EXPIRY_DAYS";
    public static final String PREF_KEY_TEMPERATURE_IS_FAHRENHEIT = "PREF_KEY_TEMPERATURE_IS_FAHRENHEIT";
    public static final String PREF_KEY_US_DATE_FORMAT = "PREF_KEY_US_DATE_FORMAT";
    private static final String TAG = "GlobalPreferences";
    /**
     * Holds the instance returned by getInstance. clear sets it to null, so the next getInstance
     * rebuilds from the database.
     */
    private static GlobalPreferences instance;

    /**
     * Maps each key to its DTO, for global rows only. Each reload replaces the map instead of
     * changing it.
     */
    private Map<String, UserPreferenceDTO> preferences = new HashMap<>();
    /**
     * Chains default creation. After a save completes, this reloads from the database and saves
     * the next missing default. When nothing is left to create, it notifies listeners once. It
     * runs whether or not the save succeeded.
     */
    private DataAccessObject.OnAsyncComplete onMissingPreferenceCallback = new DataAccessObject.OnAsyncComplete() {
        @Override
        public void onComplete(boolean success, DataTransferObject dto) {
            populatePreferencesFromDatabase();
            boolean createdMissingPreferences = createMissingPreferences();
            if (!createdMissingPreferences) {
                sendPreferenceUpdatedBroadcast(ACTION_GLOBAL_PREFERENCES_UPDATED);
            }
        }
    };

    /**
     * Loading happens synchronously, but missing defaults are saved asynchronously afterwards, so
     * isReady can be false just after construction.
     */
    public GlobalPreferences() {
        populatePreferencesFromDatabase();
        createMissingPreferences();
    }

    /**
     * Synchronized, so concurrent first calls through this method do not build two instances.
     */
    public static synchronized GlobalPreferences getInstance() {
        if (!hasInstance()) {
            instance = new GlobalPreferences();
        }

        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    @Override
    public boolean isReady() {
        // True only when all six keys are in the map, which means every default save has finished
        // and been reloaded.
        return isPreferenceExists(PREF_KEY_ELECTRODE_EXPIRY_DAYS)
                && isPreferenceExists(PREF_KEY_BUFFER_EXPIRY_DAYS)
                && isPreferenceExists(PREF_KEY_STANDARD_EXPIRY_DAYS)
                && isPreferenceExists(PREF_KEY_CALIBRATION_EXPIRY_DAYS)
                && isPreferenceExists(PREF_KEY_TEMPERATURE_IS_FAHRENHEIT)
                && isPreferenceExists(PREF_KEY_US_DATE_FORMAT);
    }

    @Override
    public void clear() {
        // Dropping the instance makes the next getInstance reload the rows and recreate any
        // missing defaults. The broadcast tells listeners the values have been dropped.
        instance = null;
        preferences = new HashMap<>();
        sendPreferenceUpdatedBroadcast(ACTION_GLOBAL_PREFERENCES_UPDATED);
    }

    @Override
    public void onPutPreference() {
        // A put has just saved one row, so the whole map is reloaded before listeners are told.
        populatePreferencesFromDatabase();
        sendPreferenceUpdatedBroadcast(ACTION_GLOBAL_PREFERENCES_UPDATED);
    }

    @Override
    protected Map<String, UserPreferenceDTO> getPreferenceDTOs() {
        return preferences;
    }

    @Override
    protected void savePreference(UserPreferenceDTO dto, DataAccessObject.OnAsyncComplete onSaveComplete) {
        // Saving is asynchronous, and the callback runs when the DAO finishes.
        UserPreferenceDAO.getInstance().saveAsync(dto, onSaveComplete);
    }

    @Override
    protected Preference createPreferenceForDTO(UserPreferenceDTO dto) {
        Preference preference;

        // Known keys get their own subclass, so conversion and bounds follow the key rather than
        // only the stored value type. Unknown keys fall back to the base class's choice by value
        // type.
        if (dto.key.equals(PREF_KEY_TEMPERATURE_IS_FAHRENHEIT)) {
            preference = new IsFahrenheitUnitsPreference();
        } else if (dto.key.equals(PREF_KEY_US_DATE_FORMAT)) {
            preference = new IsUSDateFormatPreference();
        } else if (dto.key.equals(PREF_KEY_BUFFER_EXPIRY_DAYS)) {
            preference = new BufferExpiryDaysPreference();
        } else if (dto.key.equals(PREF_KEY_STANDARD_EXPIRY_DAYS)) {
            preference = new StandardExpiryDaysPreference();
        } else if (dto.key.equals(PREF_KEY_ELECTRODE_EXPIRY_DAYS)) {
            preference = new ElectrodeExpiryDaysPreference();
        } else if (dto.key.equals(PREF_KEY_CALIBRATION_EXPIRY_DAYS)) {
            preference = new CalibrationExpiryDaysPreference();
        } else {
            preference = super.createPreferenceForDTO(dto);
        }

        // Set here as well, so the subclasses created above carry the key and DTO just as the base
        // path does.
        preference.setKey(dto.key);
        preference.setDTO(dto);

        return preference;
    }

    private boolean createMissingPreferences() {
        // Defaults, in order: temperature unit and date format follow whether the locale is US,
        // then 365 days each for electrode, buffer and standard expiry, then 30 days for
        // calibration.
        boolean createdMissingPreference = false;

        if (!preferences.containsKey(PREF_KEY_TEMPERATURE_IS_FAHRENHEIT)) {
            createdMissingPreference = createPreference(PREF_KEY_TEMPERATURE_IS_FAHRENHEIT, new IsFahrenheitUnitsPreference(), LocaleHelper.getInstance().isUS(), null, onMissingPreferenceCallback);
        }

        // Once one save has started, the remaining checks are skipped, and the save callback calls
        // this method again for the next key.
        if (!createdMissingPreference && !preferences.containsKey(PREF_KEY_US_DATE_FORMAT)) {
            createdMissingPreference = createPreference(PREF_KEY_US_DATE_FORMAT, new IsUSDateFormatPreference(), LocaleHelper.getInstance().isUS(), null, onMissingPreferenceCallback);
        }

        if (!createdMissingPreference && !preferences.containsKey(PREF_KEY_ELECTRODE_EXPIRY_DAYS)) {
            createdMissingPreference = createPreference(PREF_KEY_ELECTRODE_EXPIRY_DAYS, new ElectrodeExpiryDaysPreference(), 365L, null, onMissingPreferenceCallback);
        }

        if (!createdMissingPreference && !preferences.containsKey(PREF_KEY_BUFFER_EXPIRY_DAYS)) {
            createdMissingPreference = createPreference(PREF_KEY_BUFFER_EXPIRY_DAYS, new BufferExpiryDaysPreference(), 365L, null, onMissingPreferenceCallback);
        }

        if (!createdMissingPreference && !preferences.containsKey(PREF_KEY_STANDARD_EXPIRY_DAYS)) {
            createdMissingPreference = createPreference(PREF_KEY_STANDARD_EXPIRY_DAYS, new StandardExpiryDaysPreference(), 365L, null, onMissingPreferenceCallback);
        }

        if (!createdMissingPreference && !preferences.containsKey(PREF_KEY_CALIBRATION_EXPIRY_DAYS)) {
            // For example, if only the calibration key is missing, this saves 30. The callback
            // then reloads, finds all six keys, creates nothing and broadcasts.
            createdMissingPreference = createPreference(PREF_KEY_CALIBRATION_EXPIRY_DAYS, new CalibrationExpiryDaysPreference(), 30L, null, onMissingPreferenceCallback);
        }

        return createdMissingPreference;
    }

    private void populatePreferencesFromDatabase() {
        // Queries synchronously on the calling thread. Rows tied to a user are dropped, and if
        // keys are duplicated, the last row returned wins.
        List<UserPreferenceDTO> dbPreferences = UserPreferenceDAO.getInstance().getAllNotDeleted();
        Map<String, UserPreferenceDTO> globalPreferences = new HashMap<>();

        for (UserPreferenceDTO dto : dbPreferences) {
            if (isGlobalPreference(dto)) {
                globalPreferences.put(dto.key, dto);
            }
        }

        preferences = globalPreferences;
    }

    private void sendPreferenceUpdatedBroadcast(String action) {
        Intent preferencesUpdatedIntent = new Intent(action);
        // Sent through the application context, so no activity is needed.
        TordaroApplication.getContext().sendBroadcast(preferencesUpdatedIntent);
    }

    /**
     * Buffer, electrode and standard expiry allow 1 to 730 days, while calibration keeps the base
     * range of 1 to 365.
     */
    public class BufferExpiryDaysPreference extends ExpiryDaysPreference {
        @Override
        public Long getMin() {return 1L;}
        @Override
        public Long getMax() {return 730L;}
    }
    public class CalibrationExpiryDaysPreference extends ExpiryDaysPreference {
    }
    public class ElectrodeExpiryDaysPreference extends ExpiryDaysPreference {
        @Override
        public Long getMin() {return 1L;}
        @Override
        public Long getMax() {return 730L;}
    }
    public class IsFahrenheitUnitsPreference extends BooleanPreference {
    }
    /**
     * Stores a country code rather than a boolean. True saves Locale.US's country and false saves
     * Locale.UK's, and the display value is true only when the stored code equals the US code.
     */
    public class IsUSDateFormatPreference extends Preference {
        @Override
        public Boolean getDisplayValue() {
            return dto.value.equals(Locale.US.getCountry());
        }

        @Override
        public String getValue() {
            return dto.value;
        }

        @Override
        public void setValue(Object value) {
            Boolean shouldBeUS = (Boolean) value;
            // Checked explicitly, because a null Boolean would otherwise fail on unboxing in the
            // next line with a less descriptive error.
            if (shouldBeUS == null) {
                throw new NullPointerException("IsUSDateFormatPreference.setValue(): could not convert input Object into a Boolean");
            }

            Locale localeToSet = shouldBeUS ? Locale.US : Locale.UK;
            dto.value = localeToSet.getCountry();
        }

        @Override
        protected int getValueType() {
            // Reports the string type, so the base factory alone would build a StringPreference
            // for this row. The key check in createPreferenceForDTO chooses this class first.
            return PreferencesManager.VALUE_TYPE_STRING;
        }
    }
    public class StandardExpiryDaysPreference extends ExpiryDaysPreference {
        @Override
        public Long getMin() {return 1L;}
        @Override
        public Long getMax() {return 730L;}
    }

    /**
     * Base for the expiry-day settings. Each is a Long count of days with default bounds of 1 to
     * 365, which subclasses may override.
     */
    private abstract class ExpiryDaysPreference extends LongPreference {
        public ExpiryDaysPreference() {
            super();
        }
        public Long getMin() {return 1L;}
        public Long getMax() {return 365L;}
    }
}
