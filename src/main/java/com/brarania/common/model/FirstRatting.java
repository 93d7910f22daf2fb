/*
 * Bean for a single rating whose five String fields start as empty strings. A fresh instance
 * returns no null from its getters until a setter stores one, since the setters do not reject
 * null.
 */
package com.brarania.common.model;

public class FirstRatting {

    /**
     * Empty defaults let display or concatenation work on an unfilled instance without null
     * checks.
     */
    private String user_name = "";
    private String text = "";
    /**
     * The rating value is text, not a number; RattingInfo holds one of these as first_ratting.
     */
    private String ratting_value = "";
    private String created_time = "";
    private String extra_info = "";

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRatting_value(String ratting_value) {
        this.ratting_value = ratting_value;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public void setExtra_info(String extra_info) {
        this.extra_info = extra_info;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getText() {
        return text;
    }

    public String getRatting_value() {
        return ratting_value;
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getExtra_info() {
        return extra_info;
    }
}
