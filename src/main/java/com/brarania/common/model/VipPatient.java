/*
 * Data tree for a list of new VIP patients. Each entry holds product and service period strings, a
 * patient name and a Patient with contact, profile picture and tag fields. The nested classes are
 * non-static inner classes, so creating one in Java code needs an enclosing instance, for example
 * vipPatient.new NewVipPatient().
 */
package com.brarania.common.model;

import java.util.ArrayList;
import java.util.List;

public class VipPatient {
	public List<NewVipPatient> new_vip_patients =new ArrayList<NewVipPatient>();
	public class NewVipPatient{
		public String product_name="";
	    public String product_icon_id="";
	    public String product_id;
	    public String product_level;
	    public String start_time;
	    public String end_time;
	    public String service_start_time;
		public String service_end_time;
		
		public String patient_name;
		
		public Patient patient;
		
		 public class Patient
		    {
		        public String patient_id ="";
		        public String mobile;
		        public String nick_name;
		        public String gender;
		        public long original_id;
		        public String profile_picture_original_id;
		        public String profile_picture_thumbnail_id;
		        
		        public String age;
		        public String location_code;
		        
		        public String alpha;
		        public class Tag
		        {
		            public String tag_id;
		            public String tag_text;
		        }

				public List<Tag> tags = new ArrayList<Tag>();
		    }

	}
	
}
