package com.bralerix.pat.engine.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The getRSAKey reply for one recharge order: the gateway's RSA key for encrypting the order's
 * parameters, the order and merchant values, and the page addresses of the payment.
 */
public class CCRSAResponse {
    @Expose
    @SerializedName("rsaKey")
    private String rsaKey;
    @Expose
    @SerializedName("orderId")
    private String orderId;
    @Expose
    @SerializedName("merchantId")
    private String merchantId;
    @Expose
    @SerializedName("accessCode")
    private String accessCode;
    @Expose
    @SerializedName("transUrl")
    private String transUrl;
    @Expose
    @SerializedName("redirectUrl")
    private String redirectUrl;
    @Expose
    @SerializedName("cancelUrl")
    private String cancelUrl;

    public String getRsaKey() {
        return rsaKey;
    }

    public void setRsaKey(String rsaKey) {
        this.rsaKey = rsaKey;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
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

    public String getCancelUrl() {
        return cancelUrl;
    }

    public void setCancelUrl(String cancelUrl) {
        this.cancelUrl = cancelUrl;
    }
}
