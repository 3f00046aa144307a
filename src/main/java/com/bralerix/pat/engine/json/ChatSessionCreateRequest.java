/*
 * Gathers patient details, a slot date, doctor details and hospital details into one plain object,
 * filled through setters and read through getters. It has no Gson annotations and no Parcel
 * support. If it is serialized with Gson, the keys come from the Java field names, so renaming a
 * field changes them, and a Gson instance that requires @Expose writes none of them. The fields
 * have package access, so other classes in com.bralerix.pat.engine.json can read and write them
 * directly, without the setters.
 */
package com.bralerix.pat.engine.json;

import java.util.Date;

public class ChatSessionCreateRequest {

    /**
     * patId and patPhone are set independently of each other, and nothing here checks that they
     * describe the same patient.
     */
    String patId;
    String patPhone;
    //conf/slot
    Date slotDate;

    //patient
    Date patDOB;
    String patName;
    String patGender;
    String patAddress;

    //doc
    String docId;
    String docName;
    String docSpl;

    //hosp
    String hospId;
    String hospName;
    String hospPlace;

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getHospName() {
        return hospName;
    }

    public String getPatGender() {
        return patGender;
    }

    public void setPatGender(String patGender) {
        this.patGender = patGender;
    }

    public Date getPatDOB() {
        return patDOB;
    }

    public void setPatDOB(Date patDOB) {
        this.patDOB = patDOB;
    }

    public Date getSlotDate() {
        return slotDate;
    }

    public void setSlotDate(Date slotDate) {
        this.slotDate = slotDate;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocSpl() {
        return docSpl;
    }

    public void setDocSpl(String docSpl) {
        this.docSpl = docSpl;
    }

    public String getHospId() {
        return hospId;
    }

    public void setHospId(String hospId) {
        this.hospId = hospId;
    }

    public String getHospPlace() {
        return hospPlace;
    }

    /**
     * setHospName and setHospPlace sit away from their getters but work like the other setters,
     * each only storing its argument.
     */
    public void setHospName(String hospName) {
        this.hospName = hospName;
    }

    public String getPatAddress() {
        return patAddress;
    }

    public void setHospPlace(String hospPlace) {
        this.hospPlace = hospPlace;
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

    public void setPatAddress(String patAddress) {
        this.patAddress = patAddress;
    }
}
