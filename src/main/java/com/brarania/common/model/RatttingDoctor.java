/*
 * Holds a String total count and a list of Rattings; in that inner class grade is a float and
 * patient_diseases a String, both typed differently from DoctorRatings.
 */
package com.brarania.common.model;

import java.util.ArrayList;

public class RatttingDoctor {

    public String total_count;
    public ArrayList< Rattings>  ratings;



    /**
     * Non-static inner class, so each Rattings needs an enclosing RatttingDoctor.
     */
    public class  Rattings{

        public String created_time;
        public String patient_user_name;
        public String rating_text;
        public float grade;
        public String  patient_diseases;
    }
}
