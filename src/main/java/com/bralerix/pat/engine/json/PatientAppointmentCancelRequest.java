/*
 * Identifies one appointment to cancel by day and time, patient, doctor, slot and hospital, each
 * mapped to a fixed JSON key through Gson annotations, plus a phone value.
 */
package com.bralerix.pat.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PatientAppointmentCancelRequest {
    @SerializedName("dayTime")
    @Expose
    private Date dayTime;
    @SerializedName("patId")
    @Expose
    private String patId;
    String phone;
    @SerializedName("docId")
    @Expose
    private String docId;
    @SerializedName("slotId")
    @Expose
    private String slotId;
    @Expose
    @SerializedName("hospId")
    private String hospId;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    /**
     * Explicit no-argument constructor with an empty body. Fields stay null until set, and Gson
     * can create instances through it.
     */
    public PatientAppointmentCancelRequest()
    {

    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }
}
