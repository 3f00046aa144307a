package com.bralerix.pat.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The getRSAKey reply for one recharge order: the gateway's RSA key for encrypting the order's
 * parameters, and the page addresses of the payment.
 */
public class CCRSAResponse {
    @Expose
    @SerializedName("rsaKey")
    private String rsaKey;
    @Expose
    @SerializedName("transUrl")
    private String transUrl;
    @Expose
    @SerializedName("redirectUrl")
    private String redirectUrl;

    public String getRsaKey() {
        return rsaKey;
    }

    public void setRsaKey(String rsaKey) {
        this.rsaKey = rsaKey;
    }

    public String getTransUrl() {
        return transUrl;
    }

    public void setTransUrl(String transUrl) {
        this.transUrl = transUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
