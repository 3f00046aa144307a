/*
 * A medicine entry with an id, name, type and a list of Schedule dosing entries, filled from JSON
 * by Gson and moved between Android components as a Parcelable. The constructor and writeToParcel
 * must keep the same value order, and the schedule list is rebuilt through Schedule.CREATOR using
 * Schedule's class loader.
 */
package com.bralerix.pat.engine.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DrugDetails implements Parcelable {
    @Expose
    @SerializedName("drugType")
    private String drugType;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("drugId")
    private String drugId;
    @Expose
    @SerializedName("schedule")
    private List<Schedule> schedule = new ArrayList<Schedule>();

    public DrugDetails(){

    }

    /**
     * Reads drugId, name and drugType in that order, which is not the field declaration order but
     * is the order writeToParcel writes.
     */
    public DrugDetails(Parcel in) {
        drugId = in.readString();
        name = in.readString();
        drugType = in.readString();
        // Each element comes back through Schedule.CREATOR; a null list that was written reads
        // back as null.
        schedule = in.readArrayList(Schedule.class.getClassLoader());
    }

    public String getDrugId() {
        return drugId;
    }

    public void setDrugId(String drugId) {
        this.drugId = drugId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDrugType() {
        return drugType;
    }

    public void setDrugType(String drugType) {
        this.drugType = drugType;
    }

    public List<Schedule> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<Schedule> schedule) {
        this.schedule = schedule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(drugId);
        dest.writeString(name);
        dest.writeString(drugType);
        // writeList records each Schedule's class name so readArrayList can find its CREATOR.
        dest.writeList(schedule);
    }

    /**
     * Found by Android under the name CREATOR when a DrugDetails is read from a Parcel.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {
                public DrugDetails createFromParcel(Parcel in) {
                    return new DrugDetails(in);
                }

                public DrugDetails[] newArray(int size) {
                    return new DrugDetails[size];
                }
            };

    /**
     * One dosing rule for the drug: text for frequency, duration and guidance plus a day count and
     * daily and total amounts.
     */
    public static class Schedule implements Parcelable {
        @Expose
        @SerializedName("duration")
        private String duration;
        @Expose
        @SerializedName("frequency")
        private String frequency;
        @Expose
        @SerializedName("guide")
        private String guide;
        @Expose
        @SerializedName("days")
        private int days;
        /**
         * The counts are floats, so fractional amounts such as 0.5 or 1.5 are kept as they are.
         */
        @Expose
        @SerializedName("dailyCount")
        private float dailyCount;
        @Expose
        @SerializedName("totalCount")
        private float totalCount;

        public String getFrequency() {
            return frequency;
        }

        public void setFrequency(String frequency) {
            this.frequency = frequency;
        }

        public String getDuration() {
            return duration;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public String getGuide() {
            return guide;
        }

        public void setGuide(String guide) {
            this.guide = guide;
        }

        public Schedule(){

        }
        /**
         * Order: frequency, duration, guide, days, dailyCount, totalCount, matching writeToParcel.
         */
        public Schedule(Parcel in) {
            frequency = in.readString();
            duration = in.readString();
            guide = in.readString();
            days = in.readInt();
            dailyCount = in.readFloat();
            totalCount = in.readFloat();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(frequency);
            dest.writeString(duration);
            dest.writeString(guide);
            dest.writeInt(days);
            dest.writeFloat(dailyCount);
            dest.writeFloat(totalCount);
        }

        /**
         * Used by the outer readArrayList to rebuild each schedule entry.
         */
        public static final Parcelable.Creator CREATOR =
                new Parcelable.Creator() {
                    public Schedule createFromParcel(Parcel in) {
                        return new Schedule(in);
                    }

                    public Schedule[] newArray(int size) {
                        return new Schedule[size];
                    }
                };

        public void setDays(int days) {
            this.days = days;
        }

        public int getDays() {
            return days;
        }

        public float getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(float totalCount) {
            this.totalCount = totalCount;
        }

        public float getDailyCount() {
            return dailyCount;
        }

        public void setDailyCount(float dailyCount) {
            this.dailyCount = dailyCount;
        }
    }
}
