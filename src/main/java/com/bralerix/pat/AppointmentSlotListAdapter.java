/*
 * Fills a list with one row per hospital appointment of a doctor. Each row shows the hospital's
 * details, either the online-booking closure time or the fee and priority label, and a nested grid
 * of that hospital's available slots. Every row's grid shares one selection held in the outer
 * adapter's selectedView, mSelectedSlot and mSelectedHospital fields, so picking a slot anywhere
 * clears the previous pick. Callers read the pick through getSelectedHospital and getSelectedSlot.
 * The inner grid adapter keeps only slots with status "available" and applies the highlight again
 * when a cell is redrawn.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.bralerix.pat.engine.data.DoctorAppointment;
import com.bralerix.pat.engine.data.DoctorAppointment.Slot;
import com.bralerix.pat.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AppointmentSlotListAdapter extends BaseAdapter {

	private String mDocId;
	private List<DoctorAppointment> mHospitalList;
	private Activity activity;
	private LayoutInflater inflater = null;
	private HashMap<String, Boolean> nurseHospMap = new HashMap<String, Boolean>();
	/**
	 * The one highlighted slot cell across all row grids; set on selecting a slot and when a grid
	 * redraws the selected slot, cleared when another cell is clicked.
	 */
	private TextView selectedView;
	/**
	 * mSelectedHospital and mSelectedSlot are always set together on selecting and nulled together
	 * on deselecting.
	 */
	private DoctorAppointment mSelectedHospital;
	private Slot mSelectedSlot;

	public AppointmentSlotListAdapter(Activity a) {
		activity = a;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the rows without notifying the list, so the caller must call notifyDataSetChanged
	 * afterwards; the current selection fields are left untouched.
	 */
	public void setData(String docId, List<DoctorAppointment> hospList) {
		this.mDocId = docId;
		this.mHospitalList = hospList;
	}

	public DoctorAppointment getSelectedHospital() {
		return mSelectedHospital;
	}
	
	public Slot getSelectedSlot() {
		return mSelectedSlot;
	}
	
	@Override
	public int getCount() {
		// With no data set the count is zero, so getView is never asked for a row before setData.
		if (mHospitalList != null)
			return mHospitalList.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the hospital entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View vi;
		// A recycled row keeps old content, so every view below is set again on each call.
		if (convertView == null)
			vi = inflater.inflate(R.layout.list_item_appo_slot, null);
		else
			vi = convertView;

		TextView txtHosp = (TextView) vi.findViewById(R.id.txtHospital);
		TextView txtPlace = (TextView) vi.findViewById(R.id.txtPlace);
		TextView txtMsg = (TextView) vi.findViewById(R.id.txtMessage);
		TextView txtFees = (TextView) vi.findViewById(R.id.txtFees);
		txtHosp.setText(mHospitalList.get(position).getHospName());
		txtPlace.setText(mHospitalList.get(position).getHospPlace());
		String remarks = mHospitalList.get(position).getRemarks();
		TextView txtRemarks = (TextView) vi.findViewById(R.id.txtRemarks);
		if (remarks == null || remarks.trim().isEmpty())
			txtRemarks.setVisibility(View.GONE);
		else {
			txtRemarks.setVisibility(View.VISIBLE);
			txtRemarks.setText(remarks);
		}
		
		// Find and display online booking closure time
		Date d = new Date();
		// Converts the cutoff from minutes to milliseconds; with a cutoff of 30, d becomes
		// 1,800,000 ms before timeFrom, e.g. 09:30 for a 10:00 start.
		long cutOffMin = mHospitalList.get(position).getCutoffMin() * 60L * 1000;
		d.setTime(mHospitalList.get(position).getTimeFrom().getTime() - cutOffMin);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

		txtFees.setVisibility(View.VISIBLE);
		// Booking counts as closed only when a cutoff exists and now is at or after d; a zero
		// cutoff always takes the open branch.
		if (cutOffMin != 0
				&& new Date().compareTo(d) >= 0) {
						// Only the time of day is printed, so the message carries no date.
						String msg = "ONLINE BOOKING CLOSED BY " + sdf.format(d); 
						txtFees.setText(msg);
						txtFees.setTextColor(Color.RED);
						vi.findViewById(R.id.txtPrioritySlot).setVisibility(View.GONE);
		}
		else {
			double fees = mHospitalList.get(position).getConsFees();
			// A zero fee hides the fee view; a fee of 250 shows as "Rs. 250.0" because a double is
			// concatenated.
			if(fees != 0) {
				String consFees = "Rs. " + fees;
				txtFees.setText(consFees);
				txtFees.setTextColor(Color.BLUE);
			}
			else
				txtFees.setVisibility(View.GONE);
		
			// The priority label shows only in the open branch; the closed branch hides it.
			TextView txtPriority = (TextView) vi.findViewById(R.id.txtPrioritySlot);
			String type = mHospitalList.get(position).getAppoType();
			if(type != null && type.equals("P")) {
				txtPriority.setText("PRIORITY SLOTS");
				txtPriority.setTextColor(Color.MAGENTA);
				txtPriority.setVisibility(View.VISIBLE);
			}
			else {
				txtPriority.setVisibility(View.GONE);
			}
		}
		
		// Any non-null message is shown, even an empty one.
		if (mHospitalList.get(position).getMessage() != null) {
			txtMsg.setVisibility(View.VISIBLE);
			txtMsg.setText(mHospitalList.get(position).getMessage());
		} else
			txtMsg.setVisibility(View.GONE);

		GridView gridView = (GridView) vi.findViewById(R.id.slot_grid);

		// Grid of the available slots of this hospital
		SlotGridAdapter adapter = new SlotGridAdapter(activity);
		adapter.setData(mHospitalList.get(position));
		gridView.setAdapter(adapter);

		/**
		 * On Click event for Single Gridview Item
		 * */
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// This position shadows the row position and is the cell's index in the grid's
				// filtered slot list.
				LogUtils.d("slotdev", "Grid item clicked "+position);
				
				TextView clickedView = (TextView)v;
				
				// Only one slot across all rows stays highlighted; the previous one is cleared
				// first, even in another hospital's grid, unless it is the clicked one.
				if(selectedView != null && selectedView != clickedView) {
					selectedView.setSelected(false);
					selectedView.setBackgroundColor(Color.WHITE);
					selectedView.setTextColor(Color.BLACK);
					selectedView = null;
				}
				// Toggle the selection of the clicked slot
				if(clickedView.isSelected()) {
					clickedView.setSelected(false);
					clickedView.setBackgroundColor(Color.WHITE);
					clickedView.setTextColor(Color.BLACK);
					mSelectedSlot = null;
					mSelectedHospital = null;
				}
				else {
					clickedView.setSelected(true);
					clickedView.setBackgroundColor(Color.rgb(00, 136, 68));
					clickedView.setTextColor(Color.WHITE);
					selectedView = clickedView;
					// Taking the adapter from the clicked grid ties the slot and hospital to the
					// grid the click came from, and its filtered list matches the grid's cell
					// indexes.
					SlotGridAdapter adapter = (SlotGridAdapter)parent.getAdapter();
					mSelectedSlot = adapter.getSlots().get(position);
					mSelectedHospital = adapter.getHospital();
					LogUtils.d("slotdev", "Time slot selected is "+mSelectedSlot.getScheduledTime().toString());
				}
			}
		});

		return vi;
	}
	
	/**
	 * An inner class, so its cells read and update the outer adapter's shared selection.
	 */
	class SlotGridAdapter extends BaseAdapter {

	    private Activity activity;
	    private List<Slot> mSlots;
	    DoctorAppointment mHospital;

	    // Constructor
	    public SlotGridAdapter(Activity a){
	        activity = a;
	    }

	    @Override
	    public int getCount() {
	        if (mSlots != null)
				return mSlots.size();
			else
				return 0;
	    }

		@Override
		public Object getItem(int position) {
			// The click handler reads slots through getSlots, not through getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public DoctorAppointment getHospital() {
			return mHospital;
		}
		
		public List<Slot> getSlots() {
			return mSlots;
		}

		/**
		 * Builds a new list of the hospital's slots with status "available"; a null slot list
		 * gives an empty grid.
		 */
		public void setData(DoctorAppointment hospital) {
			mHospital = hospital;
			List<Slot> slots = hospital.getSlots();
			mSlots = new ArrayList<Slot>();
			if(slots != null) {
				for (Slot s: slots) {
					if(s.getStatus().equals("available"))
					   mSlots.add(s);
				}
			}
		}
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView gridview;

			if (convertView == null)
				gridview = new TextView(parent.getContext());
			else
				gridview = (TextView) convertView;

			// For slot 3 at 09:15 the cell reads a bold "P3" over "09:15" when the hospital's type
			// is "P", otherwise "N3".
			Date d = mSlots.get(position).getScheduledTime();
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
			int slotNum = mSlots.get(position).getSlotNum();

			// Html format slot time and slot num
			String text;
			
			if(mHospital != null && mHospital.getAppoType() != null && mHospital.getAppoType().equals("P"))
			    text ="<b>P"+slotNum+"</b> <br/>"+sdf.format(d);
			else
				text ="<b>N"+slotNum+"</b> <br/>"+sdf.format(d);
			
			gridview.setText(Html.fromHtml(text));
			SimpleDateFormat df = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			LogUtils.d("slotdev", "Slot time " + df.format(d));
			gridview.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.FILL_PARENT,
					GridView.LayoutParams.FILL_PARENT));
			gridview.setPadding(10, 10, 10, 10);
			gridview.setTextSize(15);
			gridview.setTag(position);
			gridview.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			// Resetting to white clears a green highlight left on a recycled cell.
			gridview.setBackgroundColor(Color.WHITE);
			// Selection state stays on a recycled view, so it is set again from the selected slot.
			if(mSlots.get(position) == mSelectedSlot) {
				gridview.setSelected(true);
				gridview.setBackgroundColor(Color.rgb(00, 136, 68));
				gridview.setTextColor(Color.WHITE);
				selectedView = gridview;
			}
			else if(gridview.isSelected()) {
				// A recycled cell that was highlighted but holds another slot is unselected and
				// given black text.
				gridview.setSelected(false);
				gridview.setTextColor(Color.BLACK);
			}

			return gridview;
		}
	}
}
