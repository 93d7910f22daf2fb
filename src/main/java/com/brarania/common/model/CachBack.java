/*
 * Plain holder of three public string fields with no methods; DoctorProducts uses it as the
 * element type of un_charge_back_infos.
 */
package com.brarania.common.model;

public class CachBack  {
    public String withdrew_order_id;
    public String back_amount;
    public String memo;
}
