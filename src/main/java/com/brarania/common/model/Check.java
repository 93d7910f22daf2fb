/*
 * Groups a list of Bill entries, each holding one income record, its flat list of
 * ChildIncomeDetail rows and three member counts.
 */
package com.brarania.common.model;

import java.util.ArrayList;
import java.util.List;

public class Check {
    public List<Bill> bills;

    /**
     * Starts the list empty rather than null, so callers can add Bills at once.
     */
    public Check(){
        bills = new ArrayList<>();
    }


    /**
     * Non-static inner class: a Bill needs an enclosing Check, as in check.new Bill().
     */
    public class Bill{
        public String created_time;
        public String income_year_month;
        public int type;
        public String amount;
        public String memo;
        /**
         * Each Bill starts with an empty detail list, and the three int counts below start at 0.
         */
        public List<ChildIncomeDetail> incomeDetails = new ArrayList<>();
        public int level_deep_number;
        public int level_home_number;
        public int total_vip_number;
    }
}
