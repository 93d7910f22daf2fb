/*
 * Pairs a doctor id with that doctor's list of products, as public fields.
 */
package com.brarania.common.business;

import java.util.ArrayList;

public class SupportProduct {
    public ArrayList<Product> products;
    public String doctor_id;
}
