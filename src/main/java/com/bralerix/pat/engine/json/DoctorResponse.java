package com.bralerix.pat.engine.json;

import com.bralerix.pat.engine.data.Doctor;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The doctor search reply: the doctors changed since the last sync and the new sync time. Parsed
 * with a plain Gson, so syncTime stays a String.
 */
public class DoctorResponse {
    @Expose
    @SerializedName("data")
    private List<Doctor> data = new ArrayList<Doctor>();
    @Expose
    @SerializedName("syncTime")
    private String syncTime;

    public List<Doctor> getData() {
        return data;
    }

    public void setData(List<Doctor> data) {
        this.data = data;
    }

    public String getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(String syncTime) {
        this.syncTime = syncTime;
    }
}
