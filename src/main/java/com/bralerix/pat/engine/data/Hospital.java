/*
 * Gson model of one hospital entry in a Doctor's hospitals list, with plain fields, getters and
 * setters.
 */
package com.bralerix.pat.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A hospital where a doctor sits, with its fee. No Date fields: doctors are parsed with a plain Gson.
 */
public class Hospital {
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("place")
    private String place;
    /**
     * Kept as the server's text; nothing here parses it.
     */
    @Expose
    @SerializedName("availability")
    private String availability;
    /**
     * Separate from Doctor.fees; a missing key leaves 0.0.
     */
    @Expose
    @SerializedName("fees")
    private double fees;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public double getFees() {
        return fees;
    }

    public void setFees(double fees) {
        this.fees = fees;
    }
}
