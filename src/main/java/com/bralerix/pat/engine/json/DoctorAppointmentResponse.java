/*
 * Receives a list of doctor appointments under the JSON key "data", together with a bookFees value
 * that has no annotation.
 */
package com.bralerix.pat.engine.json;

import com.bralerix.pat.engine.data.DoctorAppointment;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DoctorAppointmentResponse {

    /**
     * data starts as an empty ArrayList, so getData returns a list rather than null when the JSON
     * lacks "data" and setData was never given null.
     */
    @SerializedName("data")
    @Expose
    private List<DoctorAppointment> data = new ArrayList<DoctorAppointment>();

    float bookFees;

    public List<DoctorAppointment> getData() {
        return data;
    }
    public void setData(List<DoctorAppointment> data) {
        this.data = data;
    }

    public float getBookFees() {
        return bookFees;
    }

    public void setBookFees(float bookFees) {
        this.bookFees = bookFees;
    }
}
