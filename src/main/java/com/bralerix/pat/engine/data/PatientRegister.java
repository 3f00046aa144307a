package com.bralerix.pat.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the register, add-member and set-password calls: a patient's fields plus the password.
 * getDob returns the stored Date itself, which the age fields of the forms edit in place.
 */
public class PatientRegister extends Patient {
    @Expose
    @SerializedName("password")
    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
