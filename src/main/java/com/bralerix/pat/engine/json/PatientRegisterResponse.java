/*
 * Holds a registration result (the current Patient, a sync time and a count), none of them with
 * Gson annotations, so any JSON keys follow the field names.
 */
package com.bralerix.pat.engine.json;

import com.bralerix.pat.engine.data.Patient;

import java.util.Date;

public class PatientRegisterResponse
{
	 private Patient current;
	 private Date syncTime;
	 /**
	  * dirtyCount is a primitive long, so it reads 0 rather than null when never set.
	  */
	 private long dirtyCount;

	public Patient getCurrent() {
		return current;
	}

	public void setCurrent(Patient current) {
		this.current = current;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

    public void setDirtyCount(long dirtyCount) {
        this.dirtyCount = dirtyCount;
    }

    public long getDirtyCount() {
        return dirtyCount;
    }
}
