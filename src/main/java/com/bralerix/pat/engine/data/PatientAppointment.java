/*
 * Holds one patient appointment record (patient, doctor, hospital, dates, status, notes,
 * observations and drug prescriptions) and moves it through Android Parcels and Gson JSON.
 * writeToParcel flattens every field into a fixed sequence. The Parcel constructor, reached
 * through CREATOR, reads that same sequence back, so the two must stay in step field by field.
 * Dates travel as epoch milliseconds with -1 standing for null, and booleans travel as ints 1 or
 * 0. Only needsSync and hidden carry Gson Expose and SerializedName annotations.
 */
package com.bralerix.pat.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientAppointment implements Parcelable{

	private String Id;
	private String location;
	private String patId;
	private int year;
	private int month;
	private int day;
	private Date appointmentTime;
	private Date consultedTime;
	private Date consultDay;
	private Date consultStartTime;
	private Date lastUpdated;
	
	private boolean isDeleted;
	private String timeRangeId;
	
	private String appointmentId;
	
	private String docId;
	private String docName;
	private String docSpeciality;
	
	private String hospId;
	private String hospName;
	private String hospPlace;
		
	private String status;
	private String docNotes;
	private int appointmentSlotNum;
	
	private List<String> docObservations = new ArrayList<String>();
	private List<DrugDetails> drugPrescriptions = new ArrayList<DrugDetails>();
	
	/**
	 * Gson uses the key needsSync for this field; Expose only matters when the Gson instance
	 * excludes fields without it. It is parcelled as the second-to-last int.
	 */
	@Expose
	@SerializedName("needsSync")
	boolean needsSync = false;
	
	/**
	 * Gson reads and writes this field under the JSON key isHidden rather than hidden, and it is
	 * parcelled last as 1 or 0.
	 */
	@Expose
	@SerializedName("isHidden")
	boolean hidden = false;
	public boolean isHidden() {
		return hidden;
	}
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	public boolean isNeedsSync() {
		return needsSync;
	}
	public void setNeedsSync(boolean needsSync) {
		this.needsSync = needsSync;
	}
	//consult fees of appointment
	private float consFeesApp;
	
	/**
	 * Sent through the Parcel right after consFeesApp, with -1 for null like the other dates.
	 */
	private Date bookedOn; 
	
	public PatientAppointment()
	{
		
	}
	public Date getBookedOn() {
		return bookedOn;
	}
	public void setBookedOn(Date bookedOn) {
		this.bookedOn = bookedOn;
	}
	
	/**
	 * Rebuilds an appointment from a Parcel written by writeToParcel; every read must match the
	 * write in position and type, or each later field picks up the wrong data. Field initializers
	 * run before this body, so docObservations is already an empty list when it is read into.
	 */
	public PatientAppointment(Parcel in)
	{
		Id=in.readString();
		location=in.readString();
		patId=in.readString();
		year=in.readInt();
		month=in.readInt();
		day=in.readInt();
		//Read appointment time
		long val = in.readLong();		
		// -1 is the null marker written by writeToParcel; any other value is epoch milliseconds,
		// so for example 0 becomes the epoch instant, not null.
		if(val != -1)
		{
			appointmentTime=new Date(val);
		}
		else
		{
			appointmentTime=null;
		}
		//Read consulted time
		val=in.readLong();
		if(val != -1)
		{
			consultedTime=new Date(val);
		}
		else
		{
			consultedTime=null;
		}
		
		//Read consult day
		val=in.readLong();
		if(val != -1)
		{
			consultDay=new Date(val);
		}		
		else
		{
			consultDay=null;
		}
		
		//Read consult start time
		val=in.readLong();
		if(val != -1)
		{
			consultStartTime=new Date(val);
		}		
		else
		{
			consultStartTime=null;
		}
			
		
		// Fifth date in the sequence, lastUpdated, using the same -1 null marker.
		val=in.readLong();
		if(val != -1)
		{
			lastUpdated=new Date(val);
		}
		else
		{
			lastUpdated=null;
		}
		
		// Booleans arrive as ints, and only exactly 1 reads back as true.
		isDeleted = (in.readInt() == 1) ? true : false;
		timeRangeId=in.readString();
		appointmentId= in.readString();
		docId = in.readString();
		docName= in.readString();
		docSpeciality=in.readString();
		hospId = in.readString();
		hospName = in.readString();
		hospPlace=in.readString();
		status= in.readString();
		// A null docNotes was written as an empty string, so after a round trip it comes back as
		// "" rather than null.
		docNotes = in.readString();
		appointmentSlotNum = in.readInt();
		
		// Fills the existing docObservations list in place instead of allocating one, which relies
		// on the field initializer having made it non-null.
		in.readStringList(docObservations);
		// Replaces the initial list with the one read from the Parcel; the DrugDetails class
		// loader lets the Parcel rebuild each element's class.
		drugPrescriptions = in.readArrayList(DrugDetails.class.getClassLoader());
		
		consFeesApp = in.readFloat();
		
		val = in.readLong();
		if(val != -1)
		{
			bookedOn=new Date(val);
		}
		else
		{
			bookedOn=null;
		}
		// needsSync and then hidden close the sequence, matching the last two writes.
		needsSync = (in.readInt() == 1) ? true : false;
		hidden = (in.readInt() == 1) ? true : false;
	}
	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getPatId() {
		return patId;
	}

	public void setPatId(String patId) {
		this.patId = patId;
	}

	/**
	 * Boxes the int field; setYear unboxes its argument, so passing null throws
	 * NullPointerException.
	 */
	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public Date getConsultDay() {
		return consultDay;
	}

	public void setConsultDay(Date consultDay) {
		this.consultDay = consultDay;
	}

	public boolean isDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	
	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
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
	public Date getConsultStartTime() {
		return consultStartTime;
	}
	public void setConsultStartTime(Date consultStartTime) {
		this.consultStartTime = consultStartTime;
	}

	public float getConsFeesApp() {
		return consFeesApp;
	}
	public void setConsFeesApp(float consFeesApp) {
		this.consFeesApp = consFeesApp;
	}
	/**
	 * 0 means the flattened form carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(Id);
		dest.writeString(location);
		dest.writeString(patId);
		dest.writeInt(year);
		dest.writeInt(month);
		dest.writeInt(day);
		// Each nullable date is written as getTime() milliseconds, or -1 when absent, in the order
		// appointmentTime, consultedTime, consultDay, consultStartTime, lastUpdated.
		if(appointmentTime != null)
		{
			dest.writeLong(appointmentTime.getTime());
		}
		else
		{
			dest.writeLong(-1);
		}
		
		if(consultedTime != null)
		{
			dest.writeLong(consultedTime.getTime());
		}
		else
		{
			dest.writeLong(-1);
		}
		
		if(consultDay != null)
		{
			dest.writeLong(consultDay.getTime());
		}		
		else
		{
			dest.writeLong(-1);
		}
		
		if(consultStartTime != null)
		{
			dest.writeLong(consultStartTime.getTime());
		}
		else
		{
			dest.writeLong(-1);
		}
		
		if(lastUpdated != null)
		{
			dest.writeLong(lastUpdated.getTime());
		}
		else
		{
			dest.writeLong(-1);
		}
		
		dest.writeInt(isDeleted ? 1: 0);
		dest.writeString(timeRangeId);
		dest.writeString(appointmentId);
		dest.writeString(docId);
		dest.writeString(docName);
		dest.writeString(docSpeciality);
		dest.writeString(hospId);
		dest.writeString(hospName);
		dest.writeString(hospPlace);
		dest.writeString(status);
		// Null notes go out as an empty string, so a rebuilt copy never has null docNotes.
		if(docNotes == null)
		{
			dest.writeString("");
		}
		else
		{
			dest.writeString(docNotes);	
		}
		
		dest.writeInt(appointmentSlotNum);
		
		dest.writeStringList(docObservations);
		// writeList writes each DrugDetails through Parcel.writeValue, so the elements must be of
		// a type the Parcel can write.
		dest.writeList(drugPrescriptions);
		
		dest.writeFloat(consFeesApp);
		
		if(bookedOn != null)
		{
			dest.writeLong(bookedOn.getTime());
		}
		else
		{
			dest.writeLong(-1);
		}
		dest.writeInt(needsSync ? 1: 0);
		dest.writeInt(hidden ? 1: 0);
	}
	
	public Date getAppointmentTime() {
		return appointmentTime;
	}
	public void setAppointmentTime(Date appointmentTime) {
		this.appointmentTime = appointmentTime;
	}
	public Date getConsultedTime() {
		return consultedTime;
	}
	public void setConsultedTime(Date consultedTime) {
		this.consultedTime = consultedTime;
	}
	public String getAppointmentId() {
		return appointmentId;
	}
	public void setAppointmentId(String appointmentId) {
		this.appointmentId = appointmentId;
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
	public void setHospPlace(String hospPlace) {
		this.hospPlace = hospPlace;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getDocNotes() {
		return docNotes;
	}
	public void setDocNotes(String docNotes) {
		this.docNotes = docNotes;
	}
	public List<String> getDocObservations() {
		return docObservations;
	}
	public void setDocObservations(List<String> docObservations) {
		this.docObservations = docObservations;
	}
	public List<DrugDetails> getDrugPrescriptions() {
		return drugPrescriptions;
	}
	public void setDrugPrescriptions(List<DrugDetails> drugPrescriptions) {
		this.drugPrescriptions = drugPrescriptions;
	}
	
	public int getAppointmentSlotNum() {
		return appointmentSlotNum;
	}
	public void setAppointmentSlotNum(int appointmentSlotNum) {
		this.appointmentSlotNum = appointmentSlotNum;
	}

	/**
	 * Android uses this creator to rebuild instances from a Parcel; newArray supplies typed arrays
	 * for Parcel array reads.
	 */
	public static final Parcelable.Creator<PatientAppointment> CREATOR = new Parcelable.Creator<PatientAppointment>() 
	{
        public PatientAppointment createFromParcel(Parcel in) 
        {
            return new PatientAppointment(in);
        }
 
        public PatientAppointment[] newArray(int size) 
        {
            return new PatientAppointment[size];
        }
    };
}
