/*
 * Flat per-patient income row kept in Check.Bill.incomeDetails, merging fields that IncomeDetail
 * spreads over two nested levels.
 */
package com.brarania.common.model;

public class ChildIncomeDetail {
    public String patient_id;
    public String patient_name;
    public String product_name;
    public String start_time;
    public String end_time;
    public String amount;
    public int product_level;
    public int total_vip_number;
    public int number;
}
