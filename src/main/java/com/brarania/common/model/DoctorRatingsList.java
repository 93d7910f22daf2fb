/*
 * Pairs a list of DoctorRatings with an int total_count that is set separately from the list size.
 */
package com.brarania.common.model;

import java.util.ArrayList;

public class DoctorRatingsList {
    public ArrayList<DoctorRatings> ratings;
    public int total_count;
}
