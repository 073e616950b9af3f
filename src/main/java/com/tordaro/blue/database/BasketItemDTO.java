/*
 * Basket row: a core specification and how many of it.
 */
package com.tordaro.blue.database;

@DAO(BasketItemDAO.class)
public class BasketItemDTO extends DataTransferObject {
    public SpecificationCoreDTO core;
    public Integer quantity;
}
