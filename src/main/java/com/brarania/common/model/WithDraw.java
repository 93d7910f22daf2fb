/*
 * Serializable pair of strings: a withdrawal order id and an amount.
 */
package com.brarania.common.model;

import java.io.Serializable;

public class WithDraw implements Serializable{
	public String withdrew_order_id;
	public String back_amount;

}
