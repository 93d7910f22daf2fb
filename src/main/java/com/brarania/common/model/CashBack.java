/*
 * Serializable public-field holder grouping order, doctor and patient ids, a JSON array of
 * complaint reasons, complaint text, an amount and bank card details, with no methods.
 */
package com.brarania.common.model;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Declares no serialVersionUID, so the JVM derives one from the class shape and any field change
 * breaks reading earlier serialized forms.
 */
public class CashBack implements Serializable{
    public String withdrew_order_id;
    public String doctorid;
    public String patientid;
    public JSONArray complaintReason;
    public String complaintContent;
    /**
     * Amount is kept as a String, so callers must parse it before doing arithmetic.
     */
    public String backMoney;

    public String cardNumber;
    public String bankName;
    public String cardName;


}
