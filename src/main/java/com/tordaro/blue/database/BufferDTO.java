/*
 * Buffer row: a named, dated instance of a buffer specification with batch, notes and expiry.
 */
package com.tordaro.blue.database;

import java.util.Date;

@DAO(BufferDAO.class)
public class BufferDTO extends DataTransferObject {
    public String displayName;
    public Date birth;
    public BufferSpecificationDTO specification;
    public String batchNumber;
    public String notes;
    public Date expiry;
}
