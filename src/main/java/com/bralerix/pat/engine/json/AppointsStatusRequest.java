/*
 * Holds the fields that identify one booked slot (day and time, time range, patient, phone, slot,
 * doctor and hospital) and maps each one to a JSON key through Gson annotations. Every field uses
 * @SerializedName with a key equal to its own Java name, so renaming a Java field leaves the JSON
 * key unchanged. @Expose keeps each field in the output even under a Gson instance built to skip
 * unannotated fields. The class has no logic: callers fill it through setters, and it is only as
 * complete as they make it.
 */
package com.bralerix.pat.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AppointsStatusRequest {
    /**
     * dayTime is turned into JSON text, and read back from it, by the date format of the Gson
     * instance in use; nothing in this class formats it.
     */
    @SerializedName("dayTime")
    @Expose
    private Date dayTime;
    @SerializedName("timeRangeId")
    @Expose
    private String timeRangeId;
    @SerializedName("patId")
    @Expose
    private String patId;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("slotId")
    @Expose
    private String slotId;
    @SerializedName("docId")
    @Expose
    private String docId;
    @SerializedName("hospId")
    @Expose
    private String hospId;
    public Date getDayTime() {
        return dayTime;
    }
    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }
    public String getTimeRangeId() {
        return timeRangeId;
    }
    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }
    public String getPatId() {
        return patId;
    }
    public void setPatId(String patId) {
        this.patId = patId;
    }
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
    public String getDocId() {
        return docId;
    }
    public void setDocId(String docId) {
        this.docId = docId;
    }
    public String getHospId() {
        return hospId;
    }
    public void setHospId(String hospId) {
        this.hospId = hospId;
    }
}
