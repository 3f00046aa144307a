/*
 * Gson model of one patient of the account, a plain set of fields with getters and setters. getId
 * is the key other code uses to read that patient's appointments from PatientDb, and getName
 * titles the screens opened for the stored patient.
 */
package com.bralerix.pat.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A patient of the account, as the server sends it and as PatientDb and LocalStorage keep it.
 * Dates travel in the app's Gson format; dob must not be null when the patient is stored.
 */
public class Patient {
    /**
     * Used as the patient key, for example by PatientDb.getPatAppo in the tabs.
     */
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("address")
    private String address;
    @Expose
    @SerializedName("place")
    private String place;
    /**
     * As a String it keeps leading zeros that a number would drop.
     */
    @Expose
    @SerializedName("pincode")
    private String pincode;
    @Expose
    @SerializedName("state")
    private String state;
    @Expose
    @SerializedName("accountId")
    private String accountId;
    @Expose
    @SerializedName("gender")
    private String gender;
    @Expose
    @SerializedName("location")
    private String location;
    /**
     * Nothing here enforces a non-null value; setDob(null) is accepted.
     */
    @Expose
    @SerializedName("dob")
    private Date dob;
    /**
     * Has no initializer, so it stays null when the key is absent, unlike Doctor.hospitals, which
     * defaults to an empty list.
     */
    @Expose
    @SerializedName("favoriteDoctors")
    private List<Doctor> favoriteDoctors;
    @Expose
    @SerializedName("userAccountId")
    private String userAccountId;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getPincode() {
        return pincode;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    /**
     * Returns the stored list itself, so changes made through it change this patient.
     */
    public List<Doctor> getFavoriteDoctors() {
        return favoriteDoctors;
    }

    public void setFavoriteDoctors(List<Doctor> favoriteDoctors) {
        this.favoriteDoctors = favoriteDoctors;
    }

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }
}
