/*
 * Binds a list of doctor-patient chats to list rows, each showing a formatted appointment date,
 * the doctor's name and speciality, and a new-message badge when the patient has not read the
 * chat; hospital fields are always hidden. The list is held by reference from setData, so an owner
 * that mutates it afterwards must call notifyDataSetChanged itself.
 */
package com.bralerix.pat.chat;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralerix.pat.R;
import com.bralerix.pat.engine.data.DoctorPatientChat;

import java.text.SimpleDateFormat;
import java.util.List;

public class ChatListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater = null;

    private List<DoctorPatientChat> mChats;


    public ChatListAdapter(Activity a) {
        activity = a;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // Before setData is called there is no list, and the adapter reports zero rows.
        if(mChats != null)
            return mChats.size();
        else
            return 0;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to it show up on the next
     * redraw.
     */
    public void setData(List<DoctorPatientChat> chats) {
        mChats = chats;
        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is; a new one is inflated only when none is offered.
        if (convertView == null)
            vi = inflater.inflate(R.layout.list_row_chat, null);

        TextView chatDate = (TextView) vi.findViewById(R.id.chatDate);
        TextView doctor = (TextView) vi.findViewById(R.id.doctor);
        TextView docSpl = (TextView) vi.findViewById(R.id.docSpl);
        TextView hospName = (TextView) vi.findViewById(R.id.hospName);
        TextView hospPlace = (TextView) vi.findViewById(R.id.hospPlace);
        TextView msgNew = (TextView) vi.findViewById(R.id.msgNew);

        // Formats as two-digit day, abbreviated month name and two-digit year separated by
        // slashes; a new formatter is built for each row.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yy");
        String formattedDate = sdf.format(mChats.get(position).getAppoDate());

        chatDate.setText(formattedDate);
        doctor.setText(mChats.get(position).getDocName());
        docSpl.setText(mChats.get(position).getDocSpeciality());
        hospName.setVisibility(View.GONE);
        hospPlace.setVisibility(View.GONE);
        // The badge is visible only while the chat is unread by the patient.
        msgNew.setVisibility(mChats.get(position).isReadByPatient() ? View.GONE :  View.VISIBLE);

        return vi;
    }
}
