/*
 * Holds the product lists grouped by category key. Each list starts empty, so a category absent
 * from the JSON stays an empty list rather than null, and the 100 is only an initial capacity, not
 * a limit.
 */
package com.tordaro.blue.service.json;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.List;

public class ProductsJson extends GenericJson {

    @Key
    public List<ProductJson> electrodes = new ArrayList<>(100);

    @Key
    public List<ProductJson> buffers = new ArrayList<>(100);

    @Key
    public List<ProductJson> other = new ArrayList<>(100);

    @Key
    public List<ProductJson> electrodeSolutions = new ArrayList<>(100);

    @Key
    public List<ProductJson> standards = new ArrayList<>(100);

    @Key
    public List<ProductJson> zeroSolutions = new ArrayList<>(100);

    @Key
    public List<ProductJson> orpSolutions = new ArrayList<>(100);
}
