/*
 * Pairs patient and doctor ids with an int call duration and a rating code.
 */
package com.brarania.common.model;

public class RemainDuration {
    public int call_duration;
    public String patient_id;
    public String doctor_id;
    public String rating_code;
}
