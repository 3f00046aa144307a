/*
 * A lab test report entry: a reference id and name, test name, cost, last-update time and a list
 * of LabTest result rows, passed between Android components as a Parcelable. The write and read
 * order is lastUpdated, refName, testName, cost, refId, then tests, and both sides must keep it.
 * The tests list is written with writeList and rebuilt through LabTest.CREATOR using LabTest's
 * class loader.
 */
package com.bralerix.pat.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * There are no Gson annotations here, so any JSON mapping uses the field names as keys.
 */
public class LabTestRef implements Parcelable {
    private String refId;
    double cost;
    Date lastUpdated;
    /**
     * Empty by default so getTests is non-null on a new object, until setTests or the Parcel
     * constructor replaces it.
     */
    List<LabTest> tests = new ArrayList<LabTest>();
    String refName;
    String testName;

    public LabTestRef(){

    }

    /**
     * A -1 timestamp reads back as a null lastUpdated.
     */
    public LabTestRef(Parcel in) {
        long time = in.readLong();
        if (time == -1l) {
            lastUpdated = null;
        } else {
            lastUpdated = new Date(time);
        }
        refName = in.readString();
        testName = in.readString();
        cost = in.readDouble();
        refId = in.readString();
        // LabTest's class loader lets readArrayList find LabTest.CREATOR for each row; a null list
        // that was written reads back as null.
        tests= in.readArrayList(LabTest.class.getClassLoader());
    }

    public List<LabTest> getTests() {
        return tests;
    }

    public void setCost(double cost) {
        this.cost = cost;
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

    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getRefName() {
        return refName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    public String getTestName() {
        return testName;
    }

    public void setTests(List<LabTest> tests) {
        this.tests = tests;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getRefId() {
        return refId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes -1 for a null lastUpdated; the constructor turns that back into null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (lastUpdated == null) {
            dest.writeLong(-1l);
        } else {
            dest.writeLong(lastUpdated.getTime());
        }
        // The strings and cost follow the date in the exact order the constructor reads them.
        dest.writeString(refName);
        dest.writeString(testName);
        dest.writeDouble(cost);
        dest.writeString(refId);
        // The list goes last, matching the constructor's final readArrayList.
        dest.writeList(tests);
    }

    /**
     * Looked up by Android under the name CREATOR to rebuild a LabTestRef.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public LabTestRef createFromParcel(Parcel in) {
                    return new LabTestRef(in);
                }

                public LabTestRef[] newArray(int size) {
                    return new LabTestRef[size];
                }
            };

    /**
     * One measured parameter with its unit, value, reference range and remarks. Every value is
     * kept as a String, so nothing here compares the value with rangeMin or rangeMax numerically.
     */
    public static class LabTest implements Parcelable {
        String param;
        String rangeMax;
        String rangeMin;
        String remarks;
        String unit;
        String value;

        public LabTest(){

        }
        /**
         * Order: param, unit, value, rangeMin, rangeMax, remarks; writeToParcel must write the
         * same order.
         */
        public LabTest(Parcel in) {
            param = in.readString();
            unit = in.readString();
            value = in.readString();
            rangeMin = in.readString();
            rangeMax = in.readString();
            remarks = in.readString();
        }

        public String getParam() {
            return param;
        }

        public void setParam(String param) {
            this.param = param;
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

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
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

        /**
         * Each row writes six strings with no null markers of its own, since Parcel strings
         * already carry null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(param);
            dest.writeString(unit);
            dest.writeString(value);
            dest.writeString(rangeMin);
            dest.writeString(rangeMax);
            dest.writeString(remarks);
        }
        /**
         * Used by the outer readArrayList, through LabTest's class loader, to rebuild each row.
         */
        public static final Parcelable.Creator CREATOR =
                new Parcelable.Creator() {
                    public LabTest createFromParcel(Parcel in) {
                        return new LabTest(in);
                    }

                    public LabTest[] newArray(int size) {
                        return new LabTest[size];
                    }
                };
    }
}
