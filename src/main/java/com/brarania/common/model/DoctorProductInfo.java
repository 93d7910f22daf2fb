/*
 * Holds one doctor product's icon id, level, call duration, name and time bounds. Each of the
 * seven public fields also has a getter and setter that add no checks, so direct field access and
 * the accessors behave the same.
 */
package com.brarania.common.model;

public class DoctorProductInfo {
    public String product_icon_id;
    /**
     * Level is a String here, but DocProduces and ProductInfo hold it as an int, so values need
     * converting between these models.
     */
    public String product_level;
    /**
     * An int here, while ProductInfo stores call_duration as a String.
     */
    public int call_duration;
    public String product_name;
    public String start_time;
    public String end_time;
    /**
     * Named period_end_date, unlike ProductInfo's period_end_time, so any mapping between the two
     * must use each name as it stands.
     */
    public String period_end_date;

    public String getProduct_icon_id() {
        return product_icon_id;
    }

    public void setProduct_icon_id(String product_icon_id) {
        this.product_icon_id = product_icon_id;
    }

    public String getProduct_level() {
        return product_level;
    }

    public void setProduct_level(String product_level) {
        this.product_level = product_level;
    }

    public int getCall_duration() {
        return call_duration;
    }

    public void setCall_duration(int call_duration) {
        this.call_duration = call_duration;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getPeriod_end_date() {
        return period_end_date;
    }

    public void setPeriod_end_date(String period_end_date) {
        this.period_end_date = period_end_date;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }
}
