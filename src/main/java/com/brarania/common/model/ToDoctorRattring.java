/*
 * Serializable holder of public strings: doctor icon, name and id, product name, patient id.
 */
package com.brarania.common.model;

import java.io.Serializable;

public class ToDoctorRattring implements Serializable{
	public String doctor_icon;
	public String doctorname;
	public String doctorid;
	public String product_name;
	public String patientid;
}
