/*
 * A plain holder that Gson fills by reflection. Each field is read from the JSON key named in its
 * @SerializedName. If the Gson in use excludes fields that lack @Expose, these four are still
 * included.
 */
package com.bralerix.pat.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One credit movement of the account, as pointsTransaction lists it.
 */
public class PointTransaction {
    @Expose
    @SerializedName("amount")
    private float amount;
    @Expose
    @SerializedName("isCredit")
    private boolean isCredit;
    @Expose
    @SerializedName("remarks")
    private String remarks;
    @Expose
    @SerializedName("logTime")
    private Date logTime;

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public boolean getIsCredit() {
        return isCredit;
    }

    public void setIsCredit(boolean isCredit) {
        this.isCredit = isCredit;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public Date getLogTime() {
        return logTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }
}
