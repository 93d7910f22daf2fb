/*
 * Combines an overall double grade, a count kept as a String and one FirstRatting. The fields are
 * public and are also exposed through plain getters and setters.
 */
package com.brarania.common.model;

public class RattingInfo {
    public double composite_grade;
    public String number;
    /**
     * Null until set, unlike FirstRatting's own fields, which start empty.
     */
    public FirstRatting first_ratting;

    public double getComposite_grade() {
        return composite_grade;
    }

    public void setComposite_grade(double composite_grade) {
        this.composite_grade = composite_grade;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public FirstRatting getFirst_ratting() {
        return first_ratting;
    }

    public void setFirst_ratting(FirstRatting first_ratting) {
        this.first_ratting = first_ratting;
    }
}
