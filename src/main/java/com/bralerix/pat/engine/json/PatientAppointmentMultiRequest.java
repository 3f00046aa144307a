/*
 * Asks for the appointments of several patients at once: a list of patient ids under "patIds",
 * plus a phone and a last sync time kept as text, both without annotations.
 */
package com.bralerix.pat.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PatientAppointmentMultiRequest
{
    /**
     * patIds starts as an empty list, and getPatIds returns that same list, so callers can add ids
     * to it directly instead of calling setPatIds.
     */
    @SerializedName("patIds")
    @Expose
    private List<String> patIds = new ArrayList<String>();

    String lastSyncTime;
    private String phone;

    public List<String> getPatIds() {
        return patIds;
    }
    public void setPatIds(List<String> patIds) {
        this.patIds = patIds;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public String getPhone() {
        return phone;
    }
}
