/*
 * Serializable public-field holder for one doctor product, covering ids, names, times, duration,
 * price, level and an open flag; DoctorProducts keeps a list of these.
 */
package com.brarania.common.model;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so any field change alters the derived one.
 */
public class DocProduces implements Serializable{

    public String product_id;
    public String product_name;
    public String start_time;
    public String end_time;
    public String profile_picture_thumbnail_id;
    public String service_start_time;
    public String service_end_time;
    public int duration;
    public String doctor_id;
    public String doctor_name;
    public String cur_date;
    public String product_icon_id;
    /**
     * Price is a long here, while amounts in the other models are Strings.
     */
    public long unit_price;
    public int product_level;
    public boolean open_service;
}
