/*
 * Holds a lab test reference for a patient, together with a list of individual test results, and
 * parcels the whole tree for Android. The reference carries the ids of the patient, lab, lab
 * admin, doctor and hospital, plus remarks, cost and dates. writeToParcel emits the dates as
 * millisecond longs, then the strings and cost, then the nested PatientLabTest list, and the
 * Parcel constructor reads them back in the same order. Each PatientLabTest parcels its seven
 * strings the same way through its own CREATOR. isNew is not parcelled, so a rebuilt reference
 * always starts with isNew false.
 */
package com.bralerix.pat.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientLabTestRef implements Parcelable {

	Date lastUpdated;
	Date created;
	String patId;
	String testName;
	List<PatientLabTest> tests = new ArrayList<PatientLabTest>();
	private String refId;
	private String uniqueId;
	
	/**
	 * Gson maps this field to the JSON key _id; it is also parcelled, between uniqueId and labId.
	 */
	@Expose
	@SerializedName("_id")
	private String id;
	String labId;
	String labAdminId;
	String docId;
	String hospId;
	String labRemarks;	
	String docRemarks;
	
	double cost;
	/**
	 * Kept only in memory: writeToParcel skips it, so a copy made through a Parcel reports false.
	 */
	boolean isNew = false;
		
	public PatientLabTestRef()
	{
		
	}
	/**
	 * Rebuilds from the sequence writeToParcel produced; changing either method's order or types
	 * without the other misaligns every later field.
	 */
	public PatientLabTestRef(Parcel in)
	{
		// -1 marks a missing date: lastUpdated reads back as null, while a missing created date
		// is replaced with the current time, so created is never null after unparcelling.
		long val = in.readLong();
		if(val == -1)
		{
			lastUpdated = null;
		}
		else
		{
			lastUpdated = new Date(val);
		}
		
		val = in.readLong();
		if(val == -1)
		{
			created = new Date();
		}
		else
		{
			created = new Date(val);
		}
		
		patId = in.readString();
		testName=in.readString();
		// cost is read as a double between testName and refId, mirroring writeDouble on the
		// writing side.
		cost = in.readDouble();
		refId = in.readString();
		uniqueId = in.readString();
		id = in.readString();
		
		labId = in.readString();
		labAdminId = in.readString();
		docId = in.readString();
		hospId  = in.readString();
		labRemarks = in.readString();
		docRemarks = in.readString();
		
		// Replaces the initial empty list; the nested class's loader lets the Parcel find
		// PatientLabTest's CREATOR for each element. If a null list was written, tests comes back
		// null.
		tests = in.readArrayList(PatientLabTestRef.PatientLabTest.class.getClassLoader());
	}

	
	/**
	 * Returns the live list, not a copy, so edits by a caller change this reference directly.
	 */
	public List<PatientLabTest> getTests() {
		return tests;
	}
	
	public void setCost(double cost) {
		this.cost = cost;
	}
	public String getLabId() {
		return labId;
	}
	public void setLabId(String labId) {
		this.labId = labId;
	}
	public Date getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	public double getCost() {
		return cost;
	}
	
	public void setPatId(String patId) {
		this.patId = patId;
	}
	public String getPatId() {
		return patId;
	}
	public Date getCreated() {
		return created;
	}
	public void setCreated(Date created) {
		this.created = created;
	}
	public void setTestName(String testName) {
		this.testName = testName;
	}
	
	public String getTestName() {
		return testName;
	}
	public void setTests(List<PatientLabTest> tests) {
		this.tests = tests;
	}
	
	public void setRefId(String refId) {
		this.refId = refId;
	}
	public String getRefId() {
		return refId;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	
	public String getDocRemarks() {
		return docRemarks;
	}
	public void setDocRemarks(String docRemarks) {
		this.docRemarks = docRemarks;
	}
	public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}
	public String getHospId() {
		return hospId;
	}
	public void setHospId(String hospId) {
		this.hospId = hospId;
	}
	public String getLabAdminId() {
		return labAdminId;
	}
	public void setLabAdminId(String labAdminId) {
		this.labAdminId = labAdminId;
	}
	public String getLabRemarks() {
		return labRemarks;
	}
	public void setLabRemarks(String labRemarks) {
		this.labRemarks = labRemarks;
	}
	
	public boolean isNew() {
		return isNew;
	}
	public void setIsNew(boolean isNew) {
		this.isNew = isNew;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// A null date is written as -1, which the reader turns back into null for lastUpdated and
		// into the time of reading for created.
		if(lastUpdated == null)
		{
			dest.writeLong(-1);
		}
		else
		{
			dest.writeLong(lastUpdated.getTime());
		}
		
		if(created == null)
		{
			dest.writeLong(-1);
		}
		else
		{
			dest.writeLong(created.getTime());
		}
		
		dest.writeString(patId);
		dest.writeString(testName);
		dest.writeDouble(cost);
		dest.writeString(refId);
		dest.writeString(uniqueId);
		
		dest.writeString(id);
		dest.writeString(labId);
		dest.writeString(labAdminId);
		dest.writeString(docId);
		dest.writeString(hospId);
		dest.writeString(labRemarks);
		dest.writeString(docRemarks);
		
		
		// The list goes last; writeList writes its size and then each element, so a null list is
		// written as -1 and read back as null.
		dest.writeList(tests);
	}
	public String getUniqueId() {
		return uniqueId;
	}
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	public static final Parcelable.Creator<PatientLabTestRef> CREATOR = new Parcelable.Creator<PatientLabTestRef>() 
	{
        public PatientLabTestRef createFromParcel(Parcel in) 
        {
            return new PatientLabTestRef(in);
        }
 
        public PatientLabTestRef[] newArray(int size) 
        {
            return new PatientLabTestRef[size];
        }
    };
    
	/**
	 * One measured parameter of a test, with its unit, value, reference range and remarks; every
	 * field, including value and the range bounds, stays a string with no numeric checks here.
	 */
	public static class PatientLabTest implements Parcelable 
	{
		
		String param;
		String unit;
		String value;
		String rangeMin;
		String rangeMax;
		String labRemarks;
		String docRemarks;
		
		
		public String getParam() {
			return param;
		}
		public void setParam(String name) {
			this.param = name;
		}
		public String getRangeMax() {
			return rangeMax;
		}
		public void setRangeMax(String rangeMax) {
			this.rangeMax = rangeMax;
		}
		public String getRangeMin() {
			return rangeMin;
		}
		public void setRangeMin(String rangeMin) {
			this.rangeMin = rangeMin;
		}
		public String getLabRemarks() {
			return labRemarks;
		}
		public void setLabRemarks(String labRemarks) {
			this.labRemarks = labRemarks;
		}
		public String getDocRemarks() {
			return docRemarks;
		}
		public void setDocRemarks(String docRemarks) {
			this.docRemarks = docRemarks;
		}
		public String getUnit() {
			return unit;
		}
		public void setUnit(String unit) {
			this.unit = unit;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(param);
			dest.writeString(unit);
			dest.writeString(value);
			dest.writeString(rangeMin);
			dest.writeString(rangeMax);
			dest.writeString(labRemarks);
			dest.writeString(docRemarks);
			
		}
		/**
		 * Must mirror writeToParcel string for string; readString returns null for a string
		 * written as null, so null fields survive the round trip.
		 */
		public PatientLabTest(Parcel in)
		{
			param = in.readString();
			unit = in.readString();
			value = in.readString();
			rangeMin = in.readString();
			rangeMax = in.readString();
			labRemarks = in.readString();
			docRemarks = in.readString();
			
		}
	
		/**
		 * No-argument constructor for building a test in code; all fields start null.
		 */
		public PatientLabTest()
		{
			
		}
		/**
		 * Looked up by the Parcel when readArrayList rebuilds the tests list with this class's
		 * loader.
		 */
		public static final Parcelable.Creator<PatientLabTest> CREATOR = new Parcelable.Creator<PatientLabTest>() 
		{
	        public PatientLabTest createFromParcel(Parcel in) 
	        {
	            return new PatientLabTest(in);
	        }
	 
	        public PatientLabTest[] newArray(int size) 
	        {
	            return new PatientLabTest[size];
	        }
	    };
	}
}
