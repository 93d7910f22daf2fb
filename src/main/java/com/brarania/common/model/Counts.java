/*
 * Four independent int counters with a getter and setter each and a toString; every counter starts
 * at 0 and changes only through its own setter.
 */
package com.brarania.common.model;

public class Counts {
    /**
     * The explicit 0 matches the int default; the setters accept any value, including negatives.
     */
    private int newInvitedPatientCount = 0;
    private int newRelationCount = 0;
    private int newNoticeCount = 0;
    private int newRecommendationCount = 0;

    public int getNewInvitedPatientCount() {
        return newInvitedPatientCount;
    }

    public void setNewInvitedPatientCount(int newInvitedPatientCount) {
        this.newInvitedPatientCount = newInvitedPatientCount;
    }

    public int getNewRelationCount() {
        return newRelationCount;
    }

    public void setNewRelationCount(int newRelationCount) {
        this.newRelationCount = newRelationCount;
    }

    public int getNewNoticeCount() {
        return newNoticeCount;
    }

    public void setNewNoticeCount(int newNoticeCount) {
        this.newNoticeCount = newNoticeCount;
    }

    public int getNewRecommendationCount() {
        return newRecommendationCount;
    }

    public void setNewRecommendationCount(int newRecommendationCount) {
        this.newRecommendationCount = newRecommendationCount;
    }

    /**
     * Prints all four counters in declaration order, e.g. Counts{newInvitedPatientCount=2,
     * newRelationCount=0, newNoticeCount=1, newRecommendationCount=0}.
     */
    @Override
    public String toString() {
        return "Counts{" +
                "newInvitedPatientCount=" + newInvitedPatientCount +
                ", newRelationCount=" + newRelationCount +
                ", newNoticeCount=" + newNoticeCount +
                ", newRecommendationCount=" + newRecommendationCount +
                '}';
    }
}
