/*
 * A plain holder that Gson fills by reflection, mapping the "data" and "credit" keys to the two
 * fields.
 */
package com.bralerix.pat.engine.json;

import com.bralerix.pat.engine.data.Patient;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The "data" object of the account calls: the account's patients and its credit.
 */
public class PatientResponse {
    /**
     * Starts as an empty list, so a reply with no "data" key still gives a non-null list from
     * getData.
     */
    @Expose
    @SerializedName("data")
    private List<Patient> data = new ArrayList<Patient>();
    /**
     * A reply without a "credit" key leaves this at 0.0.
     */
    @Expose
    @SerializedName("credit")
    private double credit;

    public List<Patient> getData() {
        return data;
    }

    public void setData(List<Patient> data) {
        this.data = data;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }
}
