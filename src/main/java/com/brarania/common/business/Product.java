/*
 * Plain public-field holder for one product's attributes, each of them kept as a string.
 */
package com.brarania.common.business;

public class Product {
    public String product_name;
    public String unit_price;
    public String day_count;
    public String duration;
    public String product_icon_id;
    public String product_level;
    public String product_id;
}
