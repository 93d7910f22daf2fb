/*
 * Serializable public-field holder for an order: product, doctor, patient, time window, money as
 * text, payment channel and quantity.
 */
package com.brarania.common.model;

import java.io.Serializable;

/**
 * Declares no serialVersionUID, so field changes alter the derived one.
 */
public class PayOrder implements Serializable{
    public int product_id;
    public String doctor_id;
    public String patient_id;
    public String doctor_name;
    public String product_name;
    public String start_time;
    public String end_time;
    public String money;
    public int pay_channel;
    public int product_number;
}
