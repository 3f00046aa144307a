/*
 * Receives the patient appointments that arrive under the JSON key "data".
 */
package com.bralerix.pat.engine.json;

import com.bralerix.pat.engine.data.PatientAppointment;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PatientAppointmentResponse {

    /**
     * data is initialised to an empty list, so when "data" is absent, getData returns an empty
     * list instead of null.
     */
    @SerializedName("data")
    @Expose
    private List<PatientAppointment> data = new ArrayList<PatientAppointment>();

    public List<PatientAppointment> getData() {
        return data;
    }

    public void setData(List<PatientAppointment> data) {
        this.data = data;
    }
}
