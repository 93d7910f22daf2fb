/*
 * Private-field bean for one recommendation: id, type code, the recommending user's id, nickname
 * and type, a message, an accept flag, creation time and the linked patient. Each field has a
 * getter and setter that store and return values unchanged. No field has an initialiser, so
 * numbers start at 0, accept at false and object fields at null.
 */
package com.brarania.common.model;

import java.util.Date;

public class Recommendation {
    private long recommendationId;
    private int type;
    private String recommendationUserId;
    private String recommendationUserNickName;
    private int recommendationUserType;
    private String leaveMessage;
    /**
     * Boolean accessors follow the isAccept and setAccept pattern.
     */
    private boolean accept;
    /**
     * Date is mutable, and the getter and setter pass this same instance in and out, so changing a
     * returned Date changes this object.
     */
    private Date createdTime;
    /**
     * Null until set; toString then prints patient=null.
     */
    private Patient patient;

    public long getRecommendationId() {
        return recommendationId;
    }

    public void setRecommendationId(long recommendationId) {
        this.recommendationId = recommendationId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRecommendationUserId() {
        return recommendationUserId;
    }

    public void setRecommendationUserId(String recommendationUserId) {
        this.recommendationUserId = recommendationUserId;
    }

    public String getRecommendationUserNickName() {
        return recommendationUserNickName;
    }

    public void setRecommendationUserNickName(String recommendationUserNickName) {
        this.recommendationUserNickName = recommendationUserNickName;
    }

    public int getRecommendationUserType() {
        return recommendationUserType;
    }

    public void setRecommendationUserType(int recommendationUserType) {
        this.recommendationUserType = recommendationUserType;
    }

    public String getLeaveMessage() {
        return leaveMessage;
    }

    public void setLeaveMessage(String leaveMessage) {
        this.leaveMessage = leaveMessage;
    }

    public boolean isAccept() {
        return accept;
    }

    public void setAccept(boolean accept) {
        this.accept = accept;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    /**
     * Free-text fields are quoted and ids and numbers are not, e.g.
     * recommendationUserNickName='abc' but recommendationUserId=42; patient prints through its own
     * toString.
     */
    @Override
    public String toString() {
        return "Recommendation{" +
                "recommendationId=" + recommendationId +
                ", type=" + type +
                ", recommendationUserId=" + recommendationUserId +
                ", recommendationUserNickName='" + recommendationUserNickName + '\'' +
                ", recommendationUserType=" + recommendationUserType +
                ", leaveMessage='" + leaveMessage + '\'' +
                ", accept=" + accept +
                ", createdTime=" + createdTime +
                ", patient=" + patient +
                '}';
    }
}
