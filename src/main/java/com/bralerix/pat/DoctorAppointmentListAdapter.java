/*
 * Shows a doctor's appointment slots for the day as list rows and marks the viewing patient's own
 * slot. The owning screen builds the adapter with the patient's appointment, then passes each
 * fetched doctor appointment to setData. setData keeps only booked, consulted and arrived slots,
 * sorts them with SlotComparator and asks the list to redraw. getView reads the sorted list by
 * position, so getCount and getView both depend on setData having run; until then the list is
 * empty.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerix.pat.engine.data.DoctorAppointment;
import com.bralerix.pat.engine.data.PatientAppointment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoctorAppointmentListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;
    private DoctorAppointment mDocAppo;
    private final PatientAppointment mPatAppo;
    /**
     * Filtered and sorted copy of the doctor's slots, built by setData; null until the first
     * setData call.
     */
    private List<DoctorAppointment.Slot> mDoctorSlots;

    public DoctorAppointmentListAdapter(Activity a, PatientAppointment appo) {
        activity = a;
        mPatAppo = appo;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // Zero before setData has run, so the list draws no rows and getView is never reached.
        if (mDoctorSlots != null) return mDoctorSlots.size();
        else return 0;
    }


    @Override
    public Object getItem(int location) {
        // Returns the position itself rather than the slot object.
        return location;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A recycled row is reused as it is, so every view below must be reset for the new slot.
        if (rowView == null)
            rowView = inflater.inflate(R.layout.list_item_doc_patient_slot, null);

        TextView textPatientSlot = (TextView) rowView.findViewById(R.id.patientSlot);
        TextView textSlotTime = (TextView) rowView.findViewById(R.id.slotTime);
        Button btnIn = rowView.findViewById(R.id.btnIn);
        Button btnOut = rowView.findViewById(R.id.btnOut);

        ImageView imgConsulted = (ImageView) rowView.findViewById(R.id.thumbnail);

        textPatientSlot.setText("Slot: " + mDoctorSlots.get(position).getSlotNum());
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a");
        textSlotTime.setText(sdfTime.format(mDoctorSlots.get(position).getScheduledTime()) + "");

        // Highlight the current patient's own slot
        if (mDoctorSlots.get(position).getSlotNum() == mPatAppo.getAppointmentSlotNum()) {
            // Both branches set a color because a recycled row may still carry the red of another
            // slot.
            textPatientSlot.setTextColor(Color.RED);
        } else {
            textPatientSlot.setTextColor(Color.BLACK);
        }

        // Status comparisons here ignore case, as in setData. A consulted slot shows the done
        // icon and no buttons, while other slots show the clock and either the in button
        // (arrived) or the out button (booked).
        if (mDoctorSlots.get(position).getStatus().equalsIgnoreCase("consulted")) {
            imgConsulted.setImageResource(R.drawable.ic_done);
            btnIn.setVisibility(View.GONE);
            btnOut.setVisibility(View.GONE);
        } else {
            imgConsulted.setImageResource(R.drawable.ic_clock);

            if (mDoctorSlots.get(position).getStatus().equalsIgnoreCase("arrived")) {
                btnIn.setVisibility(View.VISIBLE);
                btnOut.setVisibility(View.GONE);
            } else if (mDoctorSlots.get(position).getStatus().equalsIgnoreCase("booked")) {
                btnOut.setVisibility(View.VISIBLE);
                btnIn.setVisibility(View.GONE);
            }

        }


        return rowView;
    }

    void setData(DoctorAppointment appo) {
        mDocAppo = appo;
        // A fresh list is built each time, so a null appointment leaves the adapter with zero rows
        // rather than the previous ones.
        mDoctorSlots = new ArrayList<DoctorAppointment.Slot>();

        // Keep only booked, consulted and arrived slots
        if (mDocAppo != null) {
            for (DoctorAppointment.Slot slot : mDocAppo.getSlots()) {
                if (slot.getStatus().compareToIgnoreCase("booked") == 0
                        || slot.getStatus().compareToIgnoreCase("consulted") == 0
                        || slot.getStatus().compareToIgnoreCase("arrived") == 0) {
                    mDoctorSlots.add(slot);
                }
            }
        }

        if (mDoctorSlots != null)
            Collections.sort(mDoctorSlots, new SlotComparator());

        notifyDataSetChanged();
    }

    /**
     * Orders slots without a consulted time ahead of consulted ones, and consulted slots run
     * newest consulted time first. Among the rest, slots with the same status go by scheduled
     * time, and an arrived slot goes before a slot of another status, so an arrived 10:30 slot
     * precedes a booked 10:00 one; two other statuses also go by scheduled time.
     */
    public class SlotComparator implements Comparator<DoctorAppointment.Slot> {
        @Override
        public int compare(DoctorAppointment.Slot o1, DoctorAppointment.Slot o2) {
            if (o1.getConsultedTime() == null && o2.getConsultedTime() != null)
                return -1;
            if (o1.getConsultedTime() != null && o2.getConsultedTime() == null)
                return 1;
            if (o1.getConsultedTime() != null && o2.getConsultedTime() != null)
                return o2.getConsultedTime().compareTo(o1.getConsultedTime());

            if (o1.getScheduledTime() != null && o2.getScheduledTime() != null) {
                if (o1.getStatus().compareToIgnoreCase(o2.getStatus()) == 0) {
                    return o1.getScheduledTime().compareTo(o2.getScheduledTime());
                } else {
                    if (o1.getStatus().compareToIgnoreCase("arrived") == 0)
                        return -1;
                    else if (o2.getStatus().compareToIgnoreCase("arrived") == 0)
                        return 1;
                    else return o1.getScheduledTime().compareTo(o2.getScheduledTime());

                }
            }
            // Reached when either slot lacks a scheduled time, treating the pair as equal.
            return 0;
        }
    }
}
