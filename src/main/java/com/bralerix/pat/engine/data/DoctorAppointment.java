/*
 * A doctor appointment record and its nested Slot entries, filled from JSON by Gson using the
 * @SerializedName keys and passed between Android components as a Parcelable. A Parcel carries no
 * field names, so the Parcel constructor must read values in exactly the order writeToParcel
 * writes them. Dates travel as epoch milliseconds, with -1 standing for null. The slots list is
 * written with writeList and rebuilt with readArrayList, which finds Slot.CREATOR through Slot's
 * class loader, so Slot keeps its own matching write and read order.
 */
package com.bralerix.pat.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Getters and setters pass values straight through with no checks. Date and List getters hand back
 * the held objects themselves, so a caller's changes show up in this record.
 */
public class DoctorAppointment implements Parcelable {
    String remarks;
    @Expose
    @SerializedName("totalSlots")
    private int totalSlots;
    @Expose
    @SerializedName("slots")
    private List<Slot> slots = new ArrayList<Slot>();
    float bookFees;
    private String message;
    /**
     * Day, month and year are separate ints, both in JSON and in the Parcel.
     */
    @Expose
    @SerializedName("day")
    private int day;
    long cutoffMin;
    @Expose
    @SerializedName("isDeleted")
    private boolean isDeleted;
    @Expose
    @SerializedName("lastUpdated")
    private Date lastUpdated;
    @Expose
    @SerializedName("isNonSlot")
    private boolean isNonSlot;
    @Expose
    @SerializedName("hospPlace")
    private String hospPlace;
    @Expose
    @SerializedName("hospName")
    private String hospName;
    @Expose
    @SerializedName("docSpeciality")
    private String docSpeciality;
    @Expose
    @SerializedName("timeTo")
    private Date timeTo;
    @Expose
    @SerializedName("timeFrom")
    private Date timeFrom;
    @Expose
    @SerializedName("docName")
    private String docName;
    @Expose
    @SerializedName("appoDate")
    private Date appoDate;
    @Expose
    @SerializedName("year")
    private int year;
    @Expose
    @SerializedName("timeRangeId")
    private String timeRangeId;
    @Expose
    @SerializedName("month")
    private int month;
    @Expose
    @SerializedName("hospId")
    private String hospId;
    /**
     * appoType and consFees have no Gson annotations but are carried in the Parcel.
     */
    String appoType;
    private float consFees;
    @Expose
    @SerializedName("docId")
    private String docId;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public float getBookFees() {
        return bookFees;
    }

    public void setBookFees(float bookFees) {
        this.bookFees = bookFees;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public long getCutoffMin() {
        return cutoffMin;
    }

    public void setCutoffMin(long cutoffMin) {
        this.cutoffMin = cutoffMin;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public float getConsFees() {
        return consFees;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

    public int getTotalSlots() {
        return totalSlots;
    }

    public void setTotalSlots(int totalSlots) {
        this.totalSlots = totalSlots;
    }

    public String getAppoType() {
        return appoType;
    }

    public void setAppoType(String appoType) {
        this.appoType = appoType;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public String getTimeRangeId() {
        return timeRangeId;
    }

    public void setTimeRangeId(String timeRangeId) {
        this.timeRangeId = timeRangeId;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Date getAppoDate() {
        return appoDate;
    }

    public void setAppoDate(Date appoDate) {
        this.appoDate = appoDate;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public Date getTimeFrom() {
        return timeFrom;
    }

    public void setTimeFrom(Date timeFrom) {
        this.timeFrom = timeFrom;
    }

    public Date getTimeTo() {
        return timeTo;
    }

    public void setTimeTo(Date timeTo) {
        this.timeTo = timeTo;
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

    public String getHospPlace() {
        return hospPlace;
    }

    public void setHospPlace(String hospPlace) {
        this.hospPlace = hospPlace;
    }

    public boolean isNonSlot() {
        return isNonSlot;
    }

    public void setNonSlot(boolean isNonSlot) {
        this.isNonSlot = isNonSlot;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public List<Slot> getSlots() {
        return slots;
    }

    public void setSlots(List<Slot> slots) {
        this.slots = slots;
    }

    /**
     * Used by Gson and by callers that fill the record through setters.
     */
    public DoctorAppointment(){

    }

    /**
     * Order: three date ints, seven strings, two flags, consFees, appoType, four dates, then
     * slots; any change must be mirrored in writeToParcel.
     */
    public DoctorAppointment(Parcel in) {
        day = in.readInt();
        month = in.readInt();
        year = in.readInt();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();
        timeRangeId = in.readString();
        // A flag reads true only for 1, so any other stored int becomes false.
        isNonSlot = in.readInt() == 1;
        isDeleted = in.readInt() == 1;
        consFees = in.readFloat();
        appoType = in.readString();

        // -1 is the null marker, so a Date of exactly -1 ms (one millisecond before the epoch)
        // also reads back as null.
        long ms = in.readLong();
        if (ms != -1l) {
            lastUpdated = new Date(ms);
        } else {
            lastUpdated = null;
        }
        ms = in.readLong();
        if (ms != -1l) {
            appoDate = new Date(ms);
        } else {
            appoDate = null;
        }

        ms = in.readLong();
        if (ms != -1l) {
            timeFrom = new Date(ms);
        } else {
            timeFrom = null;
        }
        ms = in.readLong();
        if (ms != -1l) {
            timeTo = new Date(ms);
        } else {
            timeTo = null;
        }

        // readArrayList needs Slot's class loader to resolve Slot.CREATOR; this replaces the empty
        // default list.
        slots= in.readArrayList(Slot.class.getClassLoader());
    }


    /**
     * flags is not used; every value is written the same way whatever the context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(day);
        dest.writeInt(month);
        dest.writeInt(year);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);
        dest.writeString(timeRangeId);
        // Booleans go out as 1 or 0 to match the readInt() == 1 checks in the constructor.
        dest.writeInt(isNonSlot? 1 : 0);
        dest.writeInt(isDeleted? 1 : 0);
        dest.writeFloat(consFees);
        dest.writeString(appoType);

        // Each nullable date becomes its millisecond time or -1, in the order lastUpdated,
        // appoDate, timeFrom, timeTo, which is the order the constructor reads them.
        if (lastUpdated != null) {
            dest.writeLong(lastUpdated.getTime());
        } else {
            dest.writeLong(-1l);
        }
        if (appoDate != null) {
            dest.writeLong(appoDate.getTime());
        } else {
            dest.writeLong(-1l);
        }

        if (timeFrom != null) {
            dest.writeLong(timeFrom.getTime());
        } else {
            dest.writeLong(-1l);
        }
        if (timeTo != null) {
            dest.writeLong(timeTo.getTime());
        } else {
            dest.writeLong(-1l);
        }

        // writeList tags each Slot with its class so readArrayList can rebuild it; a null list is
        // written as a null marker.
        dest.writeList(slots);
    }

    /**
     * 0 because nothing here holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR; the raw Creator type still
     * returns DoctorAppointment objects.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public DoctorAppointment createFromParcel(Parcel in) {
                    return new DoctorAppointment(in);
                }

                public DoctorAppointment[] newArray(int size) {
                    return new DoctorAppointment[size];
                }
            };


    /**
     * One numbered slot within the appointment, with its scheduled and consulted times, a status
     * and the patient's details, parcelled on its own so it can sit in the outer list.
     */
    public static class Slot implements Parcelable {
        @Expose
        @SerializedName("consultedTime")
        private Date consultedTime;
        @Expose
        @SerializedName("scheduledTime")
        private Date scheduledTime;
        @Expose
        @SerializedName("patDOB")
        private Date patDOB;
        @Expose
        @SerializedName("slotNum")
        private int slotNum;
        @Expose
        @SerializedName("patAddress")
        private String patAddress;
        @Expose
        @SerializedName("status")
        private String status;
        @Expose
        @SerializedName("patId")
        private String patId;
        @Expose
        @SerializedName("patPhone")
        private String patPhone;
        @Expose
        @SerializedName("patName")
        private String patName;
        @Expose
        @SerializedName("patGender")
        private String patGender;
        /**
         * The JSON key is "_id", but Java code reaches it through getId and setId.
         */
        @Expose
        @SerializedName("_id")
        private String id;
        @Expose
        @SerializedName("patNotes")
        private String patNotes;

        public int getSlotNum() {
            return slotNum;
        }

        public void setSlotNum(int slotNum) {
            this.slotNum = slotNum;
        }

        public Date getScheduledTime() {
            return scheduledTime;
        }

        public void setScheduledTime(Date scheduledTime) {
            this.scheduledTime = scheduledTime;
        }

        public Date getConsultedTime() {
            return consultedTime;
        }

        public void setConsultedTime(Date consultedTime) {
            this.consultedTime = consultedTime;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Date getPatDOB() {
            return patDOB;
        }

        public void setPatDOB(Date patDOB) {
            this.patDOB = patDOB;
        }

        public String getPatGender() {
            return patGender;
        }

        public void setPatGender(String patGender) {
            this.patGender = patGender;
        }

        public String getPatPhone() {
            return patPhone;
        }

        public void setPatPhone(String patPhone) {
            this.patPhone = patPhone;
        }

        public String getPatAddress() {
            return patAddress;
        }

        public void setPatAddress(String patAddress) {
            this.patAddress = patAddress;
        }

        public String getPatNotes() {
            return patNotes;
        }

        public void setPatNotes(String patNotes) {
            this.patNotes = patNotes;
        }

        public String getPatName() {
            return patName;
        }

        public void setPatName(String patName) {
            this.patName = patName;
        }

        public String getPatId() {
            return patId;
        }

        public void setPatId(String patId) {
            this.patId = patId;
        }

        /**
         * Used by Gson and by callers building a slot by hand.
         */
        public Slot(){

        }
        /**
         * Order: slotNum, scheduledTime, consultedTime, patDOB, then seven strings from status to
         * patId; it must match writeToParcel below.
         */
        public Slot(Parcel in) {
            slotNum = in.readInt();
            // -1 marks a null date, the same scheme the outer class uses.
            long l = in.readLong();
            if (l != -1l) {
                scheduledTime = new Date(l);
            } else {
                scheduledTime = null;
            }

            l = in.readLong();
            if (l != -1l) {
                consultedTime = new Date(l);
            } else {
                consultedTime = null;
            }

            l = in.readLong();
            if (l != -1l) {
                patDOB = new Date(l);
            } else {
                patDOB = null;
            }
            status = in.readString();
            patGender = in.readString();
            patPhone = in.readString();
            patAddress = in.readString();
            patNotes = in.readString();
            patName = in.readString();
            patId = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes in the same order the Parcel constructor reads, nullable dates as
            // milliseconds or -1.
            dest.writeInt(slotNum);
            if (scheduledTime != null) {
                dest.writeLong(scheduledTime.getTime());
            } else {
                dest.writeLong(-1l);
            }
            if (consultedTime != null) {
                dest.writeLong(consultedTime.getTime());
            } else {
                dest.writeLong(-1l);
            }

            if (patDOB != null) {
                dest.writeLong(patDOB.getTime());
            } else {
                dest.writeLong(-1l);
            }

            dest.writeString(status);
            dest.writeString(patGender);
            dest.writeString(patPhone);
            dest.writeString(patAddress);
            dest.writeString(patNotes);
            dest.writeString(patName);
            dest.writeString(patId);
        }


        /**
         * Used by the outer readArrayList, through Slot's class loader, to rebuild each slot.
         */
        public static final Parcelable.Creator CREATOR =
                new Parcelable.Creator() {
                    public Slot createFromParcel(Parcel in) {
                        return new Slot(in);
                    }

                    public Slot[] newArray(int size) {
                        return new Slot[size];
                    }
                };
    }
}
