/*
 * A request body that Gson writes from its fields. The caller sets all four through the setters,
 * and each field goes out under its @SerializedName key.
 */
package com.bralerix.pat.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of patientSelfTransferCredit: move amount from the account phone to toPhone.
 */
public class TransferCreditRequest {
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("toPhone")
    private String toPhone;
    /**
     * An int, so only whole amounts can be sent; a fractional amount cannot be expressed in this
     * body.
     */
    @Expose
    @SerializedName("amount")
    private int amount;
    /**
     * With a default Gson, a null remarks is left out of the JSON, because null fields are skipped
     * unless serializeNulls is set.
     */
    @Expose
    @SerializedName("remarks")
    private String remarks;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getToPhone() {
        return toPhone;
    }

    public void setToPhone(String toPhone) {
        this.toPhone = toPhone;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
