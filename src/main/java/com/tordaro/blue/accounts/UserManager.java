package com.tordaro.blue.accounts;

import android.content.Intent;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.UserDAO;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.database.UserPreferenceDAO;
import com.tordaro.blue.database.UserPreferenceDTO;
import com.tordaro.blue.preferences.PreferencesManager;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton that keeps the users (through UserDAO), the one authenticated as the
 * current user, and that user's own preferences. The first user created is the administrator.
 * Every change is announced with ACTION_USER_SERVICE_UPDATED.
 */
public class UserManager extends PreferencesManager {
    public static final String ACTION_USER_SERVICE_UPDATED = "ACTION_USER_SERVICE_UPDATED";
    private static final String TAG = "UserManager";
    private static UserManager instance;

    private List<UserDTO> users;
    private UserDTO authenticatedUser;

    private UserManager() {
        populateUsersFromDatabase();
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * Ready once the users have been read from the database.
     */
    @Override
    public boolean isReady() {
        return users != null;
    }

    public List<UserDTO> getAllUsers() {
        return new ArrayList<>(users);
    }

    /**
     * Null when nobody is logged in.
     */
    public UserDTO getAuthenticatedUser() {
        return authenticatedUser;
    }

    public boolean isUserLoggedIn() {
        return authenticatedUser != null;
    }

    public boolean isCurrentUserAdministrator() {
        return isUserLoggedIn() && authenticatedUser.superuser;
    }

    /**
     * Saves a new user. The first user created becomes the administrator.
     */
    public UserDTO createNewUser(String name, String pin) {
        UserDTO user = new UserDTO();
        user.name = name;
        user.pin = pin;
        user.superuser = users.isEmpty();
        UserDAO.getInstance().save(user);
        populateUsersFromDatabase();
        sendUserServiceUpdatedBroadcast();
        return user;
    }

    /**
     * Makes the user the current one if the PIN is the user's PIN.
     */
    public boolean authenticateUserAsCurrent(UserDTO user, String pin) {
        if (!pin.equals(user.pin)) {
            ZLog.WARNING(TAG, "authenticateUserAsCurrent(): wrong PIN for user '" + user + "'");
            return false;
        }
        authenticatedUser = user;
        populatePreferencesFromDatabase();
        sendUserServiceUpdatedBroadcast();
        return true;
    }

    public void logout() {
        authenticatedUser = null;
        sendUserServiceUpdatedBroadcast();
    }

    /**
     * Sets the PIN of the current user.
     */
    public void setPIN(String pin) {
        authenticatedUser.pin = pin;
        updateUser(authenticatedUser);
    }

    public void updateUser(UserDTO user) {
        UserDAO.getInstance().save(user);
        if (user.equals(authenticatedUser)) {
            authenticatedUser = user;
        }
        populateUsersFromDatabase();
        sendUserServiceUpdatedBroadcast();
    }

    /**
     * Flags the user as deleted; a deleted current user is logged out.
     */
    public void deleteUser(UserDTO user) {
        user.deleted = true;
        UserDAO.getInstance().save(user);
        if (user.equals(authenticatedUser)) {
            authenticatedUser = null;
        }
        populateUsersFromDatabase();
        sendUserServiceUpdatedBroadcast();
    }

    /**
     * Forgets the current user's preferences held in memory.
     */
    @Override
    public void clear() {
        if (isUserLoggedIn()) {
            authenticatedUser.preferences = new HashMap<>();
        }
        sendUserServiceUpdatedBroadcast();
    }

    @Override
    protected Map<String, UserPreferenceDTO> getPreferenceDTOs() {
        return isUserLoggedIn() ? authenticatedUser.preferences : new HashMap<String, UserPreferenceDTO>();
    }

    @Override
    protected void onPutPreference() {
        populatePreferencesFromDatabase();
        sendUserServiceUpdatedBroadcast();
    }

    @Override
    protected void savePreference(UserPreferenceDTO dto, DataAccessObject.OnAsyncComplete onSaveComplete) {
        UserPreferenceDAO.getInstance().saveAsync(dto, onSaveComplete);
    }

    private void populateUsersFromDatabase() {
        users = UserDAO.getInstance().getAllNotDeleted();
    }

    /**
     * Reads the current user's own preferences (those linked to the user) into the user.
     */
    private void populatePreferencesFromDatabase() {
        if (!isUserLoggedIn()) {
            return;
        }
        Map<String, UserPreferenceDTO> userPreferences = new HashMap<>();
        for (UserPreferenceDTO dto : UserPreferenceDAO.getInstance().getAllNotDeleted()) {
            if (!isGlobalPreference(dto) && authenticatedUser.equals(dto.user)) {
                userPreferences.put(dto.key, dto);
            }
        }
        authenticatedUser.preferences = userPreferences;
    }

    private void sendUserServiceUpdatedBroadcast() {
        TordaroApplication.getContext().sendBroadcast(new Intent(ACTION_USER_SERVICE_UPDATED));
    }
}
