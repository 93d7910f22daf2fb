/*
 * Mutable bean for one invitation by phone number, with status, read flag, time, patient and user
 * id; each new instance stamps invitedTime when it is built.
 */
package com.brarania.common.model;

import com.brarania.common.util.TimeUtil;

import java.util.Date;

public class Invite {

    /**
     * Kept as a long, so leading zeros or a plus sign in a phone number cannot be kept.
     */
    long invitedPhone = 0;//被邀手机号
    long status = 0;//状态
    boolean isRead = false;
    /**
     * Evaluated once per new object: the current time goes through TimeUtil.toUTC and then
     * TimeUtil.getAdjustDateTimeVal, and the offset applied depends on those helpers.
     * setInvitedTime replaces this value.
     */
    Date invitedTime = new Date(TimeUtil.getAdjustDateTimeVal(TimeUtil.toUTC
            (new Date(System.currentTimeMillis())).getTime()));//邀请时间
    Patient patient;//患者
    long userId;//用户id

    public Invite() {

    }

    public long getInvitedPhone() {
        return invitedPhone;
    }

    public void setInvitedPhone(long invitedPhone) {
        this.invitedPhone = invitedPhone;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    /**
     * Getter isRead and setter setRead work on the isRead field, so JavaBeans tools see a property
     * named read.
     */
    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean isRead) {
        this.isRead = isRead;
    }

    public Date getInvitedTime() {
        return invitedTime;
    }

    public void setInvitedTime(Date invitedTime) {
        this.invitedTime = invitedTime;
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * userId is left out of the output, and patient prints through its own toString, or as null.
     */
    @Override
    public String toString() {
        return "Invite{" +
                "invitedPhone=" + invitedPhone +
                ", status=" + status +
                ", isRead=" + isRead +
                ", invitedTime=" + invitedTime +
                ", patient=" + patient +
                '}';
    }
}
