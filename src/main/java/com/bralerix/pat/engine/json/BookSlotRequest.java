/*
 * Carries a slot booking (patient details, doctor, hospital, slot, time, fees and a payment
 * choice) both as a Gson body and as an Android Parcelable that can pass between components. Only
 * fields with @Expose and @SerializedName have fixed JSON keys. userAccountId, bookFees, consFees,
 * payConsult, timeRangeId and slotNum have none, so a Gson instance that requires @Expose leaves
 * them out of the JSON. All of them except userAccountId still travel in the Parcel. writeToParcel
 * and the Parcel constructor must list the same fields in the same order, because a Parcel is read
 * back by position.
 */
package com.bralerix.pat.engine.json;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class BookSlotRequest implements Parcelable
{
    /**
     * userAccountId has no annotations and is not written to the Parcel, so a copy rebuilt through
     * CREATOR has it as null.
     */
    private String userAccountId;
    @Expose
    @SerializedName("dayTime")
	private Date dayTime;
    private float bookFees;
    private float consFees;
    private boolean payConsult;

    public String getUserAccountId() {
        return userAccountId;
    }

    public void setUserAccountId(String userAccountId) {
        this.userAccountId = userAccountId;
    }

    public Date getDayTime() {
        return dayTime;
    }

    public void setDayTime(Date dayTime) {
        this.dayTime = dayTime;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    /**
     * day uses a JSON key separate from dayTime. Unlike dayTime, it is not written to the Parcel,
     * so it comes back null after parceling.
     */
    @Expose
    @SerializedName("day")
	private Date day;
    
    private String timeRangeId;   
	@Expose
	@SerializedName("patId")
	private String patId;
	@Expose
	@SerializedName("patName")
	private String patName;
	@Expose
	@SerializedName("patNotes")
	private String patNotes;
	@Expose
	@SerializedName("patGender")
	private String patGender;
	@Expose
	@SerializedName("patAddress")
	private String patAddress;
	@Expose
	@SerializedName("patDOB")
	private Date patDOB;
	
	/**
	 * The Java name is patPhone but the JSON key is "phone", the same key AppointsStatusRequest
	 * uses for its phone field.
	 */
	@Expose
	@SerializedName("phone")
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
	@SerializedName("hospId")
	private String hospId;
	@Expose
	@SerializedName("hospName")
	private String hospName;
	@Expose
	@SerializedName("hospPlace")
	private String hospPlace;
	
	@Expose
	@SerializedName("slotId")
	private String slotId;

    /**
     * slotNum has no JSON mapping; callers set it, and it survives parceling as an int.
     */
    private int slotNum;

	public String getTimeRangeId() {
		return timeRangeId;
	}

	public void setTimeRangeId(String timeRangeId) {
		this.timeRangeId = timeRangeId;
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

	public String getPatAddress() {
		return patAddress;
	}

	public void setPatAddress(String patAddress) {
		this.patAddress = patAddress;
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

	public String getPatNotes() {
		return patNotes;
	}

	public void setPatNotes(String patNotes) {
		this.patNotes = patNotes;
	}

	public String getSlotId() {
		return slotId;
	}

	public void setSlotId(String slotId) {
		this.slotId = slotId;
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

	public String getHospId() {
		return hospId;
	}

	public void setHospId(String hospId) {
		this.hospId = hospId;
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

    public float getBookFees() {
        return bookFees;
    }

    public void setBookFees(float bookFees) {
        this.bookFees = bookFees;
    }

    public float getConsFees() {
        return consFees;
    }

    public void setConsFees(float consFees) {
        this.consFees = consFees;
    }

    public boolean isPayConsult() {
        return payConsult;
    }

    public void setPayConsult(boolean payConsult) {
        this.payConsult = payConsult;
    }

    public void setHospPlace(String hospPlace) {
		this.hospPlace = hospPlace;
	}

    @Override
    public int describeContents() {
        // 0 means the parceled content holds no file descriptors; every value written is a
        // primitive or a String.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // dayTime must be non-null here, since getTime() is called on it. The Date travels as its
        // epoch milliseconds: a Date at 1000 ms is written as the long 1000, and the constructor
        // rebuilds an equal Date from it.
        dest.writeLong(dayTime.getTime());
        // writeString accepts null, and readString returns null for it, so each String field may
        // be null when parceled.
        dest.writeString(patId);
        dest.writeString(patName);
        dest.writeString(patNotes);
        dest.writeString(patGender);
        dest.writeString(patAddress);
        // patDOB must also be non-null before parceling, because getTime() is called on it as
        // well.
        dest.writeLong(patDOB.getTime());
        dest.writeString(patPhone);
        dest.writeString(docId);
        dest.writeString(docName);
        dest.writeString(docSpeciality);
        dest.writeString(hospId);
        dest.writeString(hospName);
        dest.writeString(hospPlace);
        dest.writeString(slotId);
        dest.writeString(timeRangeId);
        dest.writeInt(slotNum);
        dest.writeFloat(bookFees);
        dest.writeFloat(consFees);
        // payConsult is written as 1 for true and 0 for false; the constructor treats only 1 as
        // true.
        dest.writeInt(payConsult?1:0);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances. createFromParcel
     * delegates to the Parcel constructor, and newArray returns an array of nulls of the requested
     * size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public BookSlotRequest createFromParcel(Parcel in) {
            return new BookSlotRequest(in);
        }

        public BookSlotRequest[] newArray(int size) {
            return new BookSlotRequest[size];
        }
    };

    /**
     * No-argument constructor for building a request through setters; Gson can also create
     * instances through it.
     */
    public BookSlotRequest() {

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Adding, removing or reordering a
     * field on one side only shifts every later read onto the wrong value.
     */
    public BookSlotRequest(Parcel in) {
        dayTime = new Date(in.readLong());
        patId = in.readString();
        patName = in.readString();
        patNotes = in.readString();
        patGender = in.readString();
        patAddress = in.readString();
        patDOB = new Date(in.readLong());
        patPhone = in.readString();
        docId = in.readString();
        docName = in.readString();
        docSpeciality = in.readString();
        hospId = in.readString();
        hospName = in.readString();
        hospPlace = in.readString();
        slotId = in.readString();
        timeRangeId = in.readString();
        slotNum = in.readInt();
        bookFees = in.readFloat();
        consFees = in.readFloat();
        payConsult = in.readInt()==1;
    }

    public void setSlotNum(int slotNum) {
        this.slotNum = slotNum;
    }

    public int getSlotNum() {
        return slotNum;
    }
}
