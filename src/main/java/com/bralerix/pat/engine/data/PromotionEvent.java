package com.bralerix.pat.engine.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A promotion from promoGetList. One with a docId is a booking with that doctor; one without is an
 * event a patient registers for, after which confirmationMessage is shown.
 */
public class PromotionEvent {
    @Expose
    @SerializedName("_id")
    private String _id;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("docId")
    private String docId;
    @Expose
    @SerializedName("confirmationMessage")
    private String confirmationMessage;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getConfirmationMessage() {
        return confirmationMessage;
    }

    public void setConfirmationMessage(String confirmationMessage) {
        this.confirmationMessage = confirmationMessage;
    }
}
