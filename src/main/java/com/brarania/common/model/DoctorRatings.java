/*
 * One rating entry; DoctorRatingsList holds a list of these beside a total.
 */
package com.brarania.common.model;

public class DoctorRatings {

    public String rating_text;
    public int patient_diseases;
    public String patient_user_name;
    public String created_time;

    public boolean grade;

}
