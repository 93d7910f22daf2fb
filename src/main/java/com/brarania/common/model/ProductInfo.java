/*
 * Serializable holder for one product summary; call_duration is a String here but an int in
 * DoctorProductInfo and RemainDuration.
 */
package com.brarania.common.model;

import java.io.Serializable;

public class ProductInfo implements Serializable {

    public String product_icon_id;
    public String product_name;
    public String end_time;
    public String call_duration;
    public int product_level;
    public String period_end_time;

}
