package com.tordaro.blue.database;

/**
 * POJO Class that represents an Obj specific
 * to a single User
 */
@DAO(UserPreferenceDAO.class)
public class UserPreferenceDTO extends DataTransferObject{
    public UserDTO user;
    /**
     * Preferences are keyed per user by this string.
     */
    public String key;
    public String value;
    public Integer valueType;
}
