/*
 * Gson model of a doctor with the hospitals where they work; it has only fields and their getters
 * and setters.
 */
package com.bralerix.pat.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A doctor from the doctor search, also kept as a patient's favourite. No Date fields: doctors are
 * parsed and stored with a plain Gson.
 */
public class Doctor {
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("speciality")
    private String speciality;
    @Expose
    @SerializedName("academic")
    private String academic;
    /**
     * A missing fees key leaves 0.0.
     */
    @Expose
    @SerializedName("fees")
    private double fees;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("rating")
    private String rating;
    /**
     * Gson builds a Doctor through its implicit no-arg constructor, so this empty list stays when
     * the key is absent; an explicit null in the JSON replaces it with null.
     */
    @Expose
    @SerializedName("hospitals")
    private List<Hospital> hospitals = new ArrayList<Hospital>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSpeciality() {
        return speciality;
    }

    public void setSpeciality(String speciality) {
        this.speciality = speciality;
    }

    public String getAcademic() {
        return academic;
    }

    public void setAcademic(String academic) {
        this.academic = academic;
    }

    public double getFees() {
        return fees;
    }

    public void setFees(double fees) {
        this.fees = fees;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public List<Hospital> getHospitals() {
        return hospitals;
    }

    public void setHospitals(List<Hospital> hospitals) {
        this.hospitals = hospitals;
    }
}
