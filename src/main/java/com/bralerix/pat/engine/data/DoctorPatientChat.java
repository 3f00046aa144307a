/*
 * Gson model of one chat between a patient and a doctor, whose messages are ChatMessage objects in
 * chat. The Parcelable part writes the session's fields in a fixed order in writeToParcel and
 * reads them back in the same order in the Parcel constructor, which CREATOR calls. chat is left
 * out of the parcel, so an unparceled session has an empty list. A new field has to be added at
 * the same position in both methods.
 */
package com.bralerix.pat.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;

/**
 * A chat session between a patient and a doctor, with its messages. It travels to the chat
 * screens as a Parcelable; the messages are not parceled, since ChatMainActivity reloads them from
 * the server and a long history would not fit in an intent.
 */
public class DoctorPatientChat implements Parcelable {
    @Expose
    @SerializedName("chatId")
    private String chatId;
    @Expose
    @SerializedName("patId")
    private String patId;
    @Expose
    @SerializedName("patName")
    private String patName;
    @Expose
    @SerializedName("patPhone")
    private String patPhone;
    @Expose
    @SerializedName("docId")
    private String docId;
    @Expose
    @SerializedName("docName")
    private String docName;
    @Expose
    @SerializedName("docSpeciality")
    private String docSpeciality;
    @Expose
    @SerializedName("hospName")
    private String hospName;
    /**
     * Parsed with the date format of whichever Gson reads it; it goes through a parcel as epoch
     * milliseconds.
     */
    @Expose
    @SerializedName("appoDate")
    private Date appoDate;
    @Expose
    @SerializedName("status")
    private String status;
    /**
     * A primitive, so a missing key reads as false.
     */
    @Expose
    @SerializedName("readByPatient")
    private boolean readByPatient;
    /**
     * The field initializer runs in every constructor, the Parcel one included, so chat is never
     * null after unparceling.
     */
    @Expose
    @SerializedName("chat")
    private ArrayList<ChatMessage> chat = new ArrayList<ChatMessage>();

    /**
     * Declaring the Parcel constructor removes Java's implicit one, so this no-arg constructor is
     * needed for plain construction and lets Gson run the field initializers.
     */
    public DoctorPatientChat() {
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public String getPatId() {
        return patId;
    }

    public void setPatId(String patId) {
        this.patId = patId;
    }

    public String getPatName() {
        return patName;
    }

    public void setPatName(String patName) {
        this.patName = patName;
    }

    public String getPatPhone() {
        return patPhone;
    }

    public void setPatPhone(String patPhone) {
        this.patPhone = patPhone;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocSpeciality() {
        return docSpeciality;
    }

    public void setDocSpeciality(String docSpeciality) {
        this.docSpeciality = docSpeciality;
    }

    public String getHospName() {
        return hospName;
    }

    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public Date getAppoDate() {
        return appoDate;
    }

    public void setAppoDate(Date appoDate) {
        this.appoDate = appoDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isReadByPatient() {
        return readByPatient;
    }

    public void setReadByPatient(boolean readByPatient) {
        this.readByPatient = readByPatient;
    }

    public ArrayList<ChatMessage> getChat() {
        return chat;
    }

    public void setChat(ArrayList<ChatMessage> chat) {
        this.chat = chat;
    }

    /**
     * Must read in exactly the order writeToParcel writes: eight strings, the date as a long,
     * status, then the read flag as an int.
     */
    protected DoctorPatientChat(Parcel in) {
        chatId = in.readString();
        patId = in.readString();
        patName = in.readString();
        patPhone = in.readString();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        hospName = in.readString();
        // -1 stands for a null Date.
        long ms = in.readLong();
        // For example, 0 comes back as a Date at the epoch, while -1 gives null.
        appoDate = ms != -1l ? new Date(ms) : null;
        status = in.readString();
        // The flag travels as an int, 1 for true and 0 for false.
        readByPatient = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(chatId);
        dest.writeString(patId);
        dest.writeString(patName);
        dest.writeString(patPhone);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(hospName);
        // A null date is written as -1, so the long slot is always present and the later fields
        // stay aligned.
        dest.writeLong(appoDate != null ? appoDate.getTime() : -1l);
        dest.writeString(status);
        dest.writeInt(readByPatient ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // 0 because nothing written holds a file descriptor.
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild the object, so the name
     * must stay.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public DoctorPatientChat createFromParcel(Parcel in) {
                    return new DoctorPatientChat(in);
                }

                // Used when an array of these is read from a parcel; its slots start null.
                public DoctorPatientChat[] newArray(int size) {
                    return new DoctorPatientChat[size];
                }
            };

    /**
     * One message; user is the sender's id (the patId for the patient's own messages).
     */
    public static class ChatMessage {
        @Expose
        @SerializedName("_id")
        private String _id;
        @Expose
        @SerializedName("message")
        private String message;
        @Expose
        @SerializedName("user")
        private String user;
        @Expose
        @SerializedName("read")
        private boolean read;
        /**
         * Like appoDate, parsed with the Gson's date format; this class is not Parcelable, so
         * messages never go through the parcel.
         */
        @Expose
        @SerializedName("updateTime")
        private Date updateTime;

        public String get_id() {
            return _id;
        }

        public void set_id(String _id) {
            this._id = _id;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public Date getUpdateTime() {
            return updateTime;
        }

        public void setUpdateTime(Date updateTime) {
            this.updateTime = updateTime;
        }
    }
}
