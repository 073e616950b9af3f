package com.tordaro.blue.service.json;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Json parsing class for the products.
 */
public class ProductListJson extends GenericJson {
    /**
     * The product lists are nested one level down, under a "products" object.
     */
    @Key
    public ProductsJson products;
}
