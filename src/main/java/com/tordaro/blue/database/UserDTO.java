/*
 * Holds a user's name, PIN and superuser flag, with preferences in a map keyed by string.
 */
package com.tordaro.blue.database;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO class that represents a specific User
 */
@DAO(UserDAO.class)
public class UserDTO extends DataTransferObject{

    public String name;
    public String pin;
    public Boolean superuser = false;

    @Transient
    public Map<String, UserPreferenceDTO> preferences = new HashMap<String, UserPreferenceDTO>();

    @Override
    public String toString() {
        // Falls back to an empty string, so a user with no name still prints as text.
        return name != null ? name : "";
    }

    @Override
    public boolean equals(Object u) {
        if (!(u instanceof UserDTO))
            return false;
        UserDTO other = (UserDTO) u;
        // Two users without ids are equal when both name and PIN match. Once either user has an
        // id, both need one, and the ids decide.
        if(other.id == null){
            if(id == null){
                return other.name.equals(name) && other.pin.equals(pin);
            }
            return false;
        }
        if(id != null){
            return other.id.equals(id);
        }
        return false;
    }
}
