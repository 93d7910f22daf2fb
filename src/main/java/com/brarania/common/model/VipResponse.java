/*
 * Response listing VIP patients with product, patient and unit price strings, plus a float
 * caption; the inner VipPatient is a separate type from the model class of that name.
 */
package com.brarania.common.model;

import java.util.ArrayList;
import java.util.List;

public class VipResponse {
	public List<VipPatient> vip_patients = new ArrayList<VipPatient>();
	public float caption;

	public class VipPatient
	{
		public String product_name;
		public String product_icon_id ="";
		public String product_level;
		public String patient_id;
		public String patient_name;
		public String unit_price;
	}
}
