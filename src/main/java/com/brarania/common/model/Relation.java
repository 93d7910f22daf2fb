/*
 * Serializable bean for one change in a patient-doctor relation: both ids, the change time, change
 * and trigger type codes, a hint text, and optional WithDraw, Patient and Doctor objects. Fields
 * are package-private, with getters and setters that hand values straight through. toString prints
 * every field except withDraw.
 */
package com.brarania.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Declares no serialVersionUID, so the JVM derives one from the class shape, and any field change
 * breaks reading data serialized before it.
 */
public class Relation implements Serializable{


    String patientId;

    String doctorId;

    /**
     * Mutable Date shared with callers through the getter and setter, since neither makes a copy.
     */
    Date relationChangeTime;

    int changeType;

    int triggerType;

    String triggerHint;//提示语

    /**
     * Serializing a Relation also writes withDraw, patient and doctor; if any is non-null and its
     * class is not Serializable, writeObject throws NotSerializableException.
     */
    WithDraw withDraw;
    Patient patient;

    Doctor doctor;

    public WithDraw getWithDraw() {
        return withDraw;
    }

    public void setWithDraw(WithDraw withDraw) {
        this.withDraw = withDraw;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public Date getRelationChangeTime() {
        return relationChangeTime;
    }

    public void setRelationChangeTime(Date relationChangeTime) {
        this.relationChangeTime = relationChangeTime;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public void setDoctor(Doctor doctor) {
        this.doctor = doctor;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerHint() {
        return triggerHint;
    }

    public void setTriggerHint(String triggerHint) {
        this.triggerHint = triggerHint;
    }

    /**
     * withDraw is left out, so two Relations that differ only there print the same.
     */
    @Override
    public String toString() {
        return "Relation{" +
                "patientId='" + patientId + '\'' +
                ", doctorId='" + doctorId + '\'' +
                ", relationChangeTime=" + relationChangeTime +
                ", changeType=" + changeType +
                ", triggerType=" + triggerType +
                ", triggerHint='" + triggerHint + '\'' +
                ", patient=" + patient +
                ", doctor=" + doctor +
                '}';
    }
}
