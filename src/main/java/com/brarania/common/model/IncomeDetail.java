/*
 * Two-level income breakdown: a list of per-product Detail entries, each with its own list of
 * per-patient OrderDetails, plus a total member count.
 */
package com.brarania.common.model;

import java.util.ArrayList;
import java.util.List;

public class IncomeDetail {
    public List<Detail> details;
    /**
     * Non-static inner classes: a Detail needs an enclosing IncomeDetail and an OrderDetails needs
     * an enclosing Detail, e.g. income.new Detail().
     */
    public class Detail{
        public String product_name;
        public int product_level;
        public int number;
        public List<OrderDetails> order_details;
        public Detail(){
            order_details = new ArrayList<>();
        }

        public class OrderDetails{
            public String patient_id;
            public String patient_name;
            public String start_time;
            public String end_time;
            public String amount;
        }
    }

    public int total_vip_number;

    /**
     * Starts with an empty list, not null, so callers can add Details directly.
     */
    public IncomeDetail(){
        details = new ArrayList<>();
    }
}
