/*
 * Same bill-list shape as Check, but each Bill carries one nested IncomeDetail instead of a flat
 * row list.
 */
package com.brarania.common.model;

import java.util.ArrayList;
import java.util.List;

public class CheckResponse {

    public List<Bill> bills = new ArrayList<>();

    public CheckResponse(){}


    /**
     * Non-static inner class, so a Bill needs an enclosing CheckResponse instance.
     */
    public class Bill{
        public String created_time;
        public String income_year_month;

        public int type;
        public String amount;
        public String memo;

        /**
         * Null until assigned; the other amounts are Strings.
         */
        public IncomeDetail incomeDetail;
    }
}
