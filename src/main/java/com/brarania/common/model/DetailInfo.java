/*
 * Public-field holder for a doctor profile covering hospital, department, titles, tags, services
 * and identity; every field is a String except two raw ArrayLists.
 */
package com.brarania.common.model;

import java.util.ArrayList;

public class DetailInfo {
    public String HospitalName;
    public String HospitalID;
    public String DepartmentName;
    public String DepartmentID;
    public String Gender;
    public String MedicalJobTitle;
    public String TeachJobTitle;
    /**
     * Raw ArrayList, so element types go unchecked and readers must cast each entry.
     */
    public ArrayList Tags;
    public String Skill;
    /**
     * Also a raw list, and the only field here whose name starts lowercase.
     */
    public ArrayList service;
    public String Resume;
    public String JobTitle;
    public String AreaID;
    public String Department;
    public String DoctorID;
    public String DoctorName;
    public String Avatar;
    public String Education;
}
