/*
 * Stores a MAC address for a cap; BTCapDAO looks rows up by cap.
 */
package com.tordaro.blue.database;

@DAO(BTCapDAO.class)
public class BTCapDTO extends DataTransferObject {

    public String macAddress;
    public CapDTO cap;
}
