package com.tordaro.blue.database;

/**
 * Data Transfer Object for all the common base information available across {@link BufferSpecificationDTO} and {@link StandardSpecificationDTO} in 
 * their respective object tree
 *
 */
@DAO(SpecificationCoreDAO.class)
public class SpecificationCoreDTO extends DataTransferObject {

    /**
     * Numeric values stored in categoryEnum; getAllSelectedCustom writes these same constants
     * into its SQL.
     */
    public static class CategoryId {
        public static final int CAP = 1;
        public static final int ELECTRODE = 2;
        public static final int BUFFER = 3;
        public static final int STANDARD = 4;
        public static final int ELECTRODE_SOLUTION = 5;
        public static final int OTHER = 6;
    }

    public String category;
    public String subCategory;
    public Integer categoryEnum;
    public Boolean batch;
    public String defaultDisplayName;
    public String description;
    public String manufacturer;
    public String packSize;
    public Float currentListPrice;
    public String partNumber;
    /**
     * Rows without a stored lifetime read as 0 days.
     */
    @DTOFieldDefinition(defaultValue = "0")
    public Integer lifetimeInDays;
    public Boolean custom;
}
