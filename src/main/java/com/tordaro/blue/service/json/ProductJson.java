/*
 * Maps one product object from the product-list JSON onto public fields through google-http-client
 * Key annotations, reading the price and shelf-life fields from JSON strings into numbers and
 * carrying a nested temperature compensation table.
 */
package com.tordaro.blue.service.json;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonString;
import com.google.api.client.util.Key;

/**
 * Json parsing class for the products.
 */
public class ProductJson extends GenericJson {
    @Key
    public String category;

    @Key
    public String subcategory;

    @Key
    public String ion_type;

    @Key
    public String name;

    @Key
    public String display_name;

    @Key
    public String part_number;

    @Key
    public String pack_size;

    @JsonString
    @Key
    public Float current_list_price;

    @Key
    public String units;

    @JsonString
    @Key
    public Integer shelf_life_days;

    @Key
    public String msds_url;

    @Key
    public String Serial_batch;

    @Key
    public TemperatureCompensationTableJson temperature_compensation_table;
}
