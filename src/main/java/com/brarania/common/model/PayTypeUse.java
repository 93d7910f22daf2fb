/*
 * Holds only the pay_types list of strings, which is null until assigned.
 */
package com.brarania.common.model;

import java.util.ArrayList;

public class PayTypeUse {
    public ArrayList<String> pay_types;
}
