/*
 * Shows the patient's appointments as list rows, newest first, and lets the user open a
 * live-status screen or cancel a booking from a row. setData stores and sorts the list with
 * AppointmentsComparator, then triggers a redraw. getView reads each appointment by position to
 * fill the texts, pick colours and decide which buttons show, based on status and times.
 * Cancelling shows a confirmation dialog, then sends an asynchronous request through
 * AppointmentManager, and on success asks the hosting MainActivity to reload its appointments tab.
 * The activity given to the constructor is used for inflating, launching screens, toasts and that
 * refresh.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bralerix.pat.engine.AppointmentManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.PatientAppointment;
import com.bralerix.pat.engine.json.PatientAppointmentCancelRequest;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyAppointmentListAdapter extends BaseAdapter {

	/**
	 * After setData this holds the same reference as mPatientAppointment; rows are always read
	 * through mPatientAppointment.
	 */
	private List<PatientAppointment> mPatientAppoList;
	private LayoutInflater inflater = null;
	/**
	 * Replaced by every setData call, so an empty or null list clears the rows on screen.
	 */
	private  List<PatientAppointment> mPatientAppointment;
	private Activity activity;
	public MyAppointmentListAdapter(Activity activity) {
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Zero before the first setData call, or after setData(null).
		return mPatientAppointment != null ? mPatientAppointment.size():0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the appointment; callers that need the
		// appointment must index the list given to setData.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		// A recycled view keeps the previous row's texts and visibilities, so every field below is
		// set on both branches of each condition.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_item_appo, null);
		}

		TextView doctor = (TextView) vi.findViewById(R.id.name);
		TextView special = (TextView) vi.findViewById(R.id.special);
		TextView location = (TextView) vi.findViewById(R.id.location);
		TextView timestamp = (TextView) vi.findViewById(R.id.timestamp);

		TextView inOut = (TextView) vi.findViewById(R.id.inOut);

		TextView txtSlotNum= (TextView) vi.findViewById(R.id.slotNum);
		TextView txtconsFeesApp= (TextView) vi.findViewById(R.id.consFeesPaid);
		Button btnLiveStatus = (Button)vi.findViewById(R.id.btnLiveStatus);
		ImageButton btnCancel = (ImageButton) vi.findViewById(R.id.btnCancel);
		

		doctor.setText(mPatientAppointment.get(position).getDocName());
		special.setText(mPatientAppointment.get(position).getDocSpeciality());
		location.setText(mPatientAppointment.get(position).getHospName()+", "+mPatientAppointment.get(position).getHospPlace());

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

		int slotNum = mPatientAppointment.get(position).getAppointmentSlotNum();
		Calendar now = Calendar.getInstance();
		long timeDiffMillis;
		// A missing appointment time gives a difference of 0, which fails the two-hour test below,
		// so such rows never show the cancel button.
		if(mPatientAppointment.get(position).getAppointmentTime() != null) {
			timeDiffMillis = mPatientAppointment.get(position).getAppointmentTime().getTime() - now.getTime().getTime();
		}
		else {
			timeDiffMillis = 0;
		}
		// 2*60*60*1000 is 7,200,000 ms. For example, an appointment 2.5 h away gives 9,000,000 ms
		// and shows Cancel, while one 1.5 h away gives 5,400,000 ms and hides it. Status must be
		// non-null, and the match is case-sensitive.
		if(mPatientAppointment.get(position).getStatus().equals("booked") && timeDiffMillis > 2*60*60*1000) {
			btnCancel.setVisibility(View.VISIBLE);
		}
		else {
			btnCancel.setVisibility(View.GONE);
		}

		// A slot of 0 or below clears the text instead of hiding the view.
		if(slotNum > 0)
		{
			txtSlotNum.setText("Slot: "+slotNum);
		}
		else
		{
			txtSlotNum.setText("");
		}

		// The fee line only appears for a positive amount and is hidden for 0.
		if(mPatientAppointment.get(position).getConsFeesApp() > 0) {
			txtconsFeesApp.setVisibility(View.VISIBLE);
			txtconsFeesApp.setText("Consult Fees Paid "+"[ Rs."+mPatientAppointment.get(position).getConsFeesApp()+" ]" );
		}
		else {
			txtconsFeesApp.setVisibility(View.GONE);
		}

			// Consulted time takes precedence over appointment time: consulted rows are green,
			// upcoming ones orange, and rows with neither show "NA". Live status is offered only
			// for a booked appointment falling on today's date by the device's calendar.
			if (mPatientAppointment.get(position).getConsultedTime() != null) {
				timestamp.setText(getFormattedTime(mPatientAppointment.get(position).getConsultedTime()));
				timestamp.setTextColor(Color.rgb(0, 136, 68));
				btnLiveStatus.setVisibility(View.GONE);
			} else if (mPatientAppointment.get(position).getAppointmentTime() != null) {
				timestamp.setText(getFormattedTime(mPatientAppointment.get(position).getAppointmentTime()));
				timestamp.setTextColor(Color.rgb(255, 140, 0));
				if (mPatientAppointment.get(position).getStatus().equals("booked") && isToday(mPatientAppointment.get(position).getAppointmentTime())) {
					btnLiveStatus.setVisibility(View.VISIBLE);
				} else {
					btnLiveStatus.setVisibility(View.GONE);
				}
			} else {
				timestamp.setText("NA");
				timestamp.setTextColor(Color.rgb(0, 136, 68));
				btnLiveStatus.setVisibility(View.GONE);
			}

			// The booked-on date uses the default locale and is hidden when absent.
			TextView bookedOn = (TextView) vi.findViewById(R.id.bookedOn);
			Date date=mPatientAppointment.get(position).getBookedOn();
			if(date !=null) {
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				bookedOn.setVisibility(View.VISIBLE);
				bookedOn.setText("Booked On :" + formatter.format(date));
			}
			else
			{
				bookedOn.setVisibility(View.GONE);
			}
		// Listeners are reassigned on every bind so that a recycled view acts on its current
		// position, not on the row it first showed.
		btnLiveStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent liveStatus = new Intent(activity, DoctorAppointmentsActivity.class);
				// The list is read at click time, so if setData replaced it in the meantime this
				// passes whatever now sits at that position. putExtra only accepts the appointment
				// because it is Serializable or Parcelable.
				liveStatus.putExtra("patAppo",mPatientAppointment.get(position));
				activity.startActivity(liveStatus);
			}
		});

			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancelAppointment(mPatientAppointment.get(position));
				}
			});

		// Upper-cased in the default locale; status must be non-null here as well.
		inOut.setText(mPatientAppointment.get(position).getStatus().toUpperCase());

		return vi;
	}
	/**
	 * The caller's list is sorted in place, because it is stored by reference and not copied. A
	 * null or empty list skips sorting but still redraws.
	 */
	public  void	setData(List<PatientAppointment> patientAppointment)  {
		mPatientAppoList=patientAppointment;
		mPatientAppointment = mPatientAppoList;

		if (mPatientAppoList != null && mPatientAppoList.size() > 0) {
			Collections.sort(mPatientAppointment, new AppointmentsComparator());
		}
		notifyDataSetChanged();
	}

	/**
	 * Compares the year, month and day fields of the date, in the device's time zone, against now,
	 * tomorrow and yesterday. For example, a time at 09:05 on the next calendar day gives
	 * "Tomorrow at 09:05 AM"; any other day gives the weekday, month, day, year and 12-hour time.
	 * The date must be non-null, because it is logged first.
	 */
	String getFormattedTime(Date date) {
		LogUtils.d("patapp",date.toString());
		Date currentTime = Calendar.getInstance().getTime();
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so tomorrow after the last day of a month
		// still matches correctly.
		c.add(Calendar.DATE, 1);
		Date nextTime = c.getTime();
		c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		Date prevTime = c.getTime();

		String timeFormat;
		if (currentTime.getYear() == date.getYear() && currentTime.getMonth() == date.getMonth()
				&& currentTime.getDate() == date.getDate()) {
			timeFormat = "'Today at' hh:mm a";
		} else if (nextTime.getYear() == date.getYear() && nextTime.getMonth() == date.getMonth()
				&& nextTime.getDate() == date.getDate()) {
			timeFormat = "'Tomorrow at' hh:mm a";
		} else if (prevTime.getYear() == date.getYear() && prevTime.getMonth() == date.getMonth()
				&& prevTime.getDate() == date.getDate()) {
			timeFormat = "'Yesterday at' hh:mm a";
		} else {
			timeFormat = "E, MMM d yyyy 'at' hh:mm a";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);

		return sdf.format(date);
	}


	/**
	 * Uses the same field-by-field same-day test as getFormattedTime.
	 */
	boolean isToday(Date date) {
		Date currentTime = Calendar.getInstance().getTime();
		if (currentTime.getYear() == date.getYear() && currentTime.getMonth() == date.getMonth()
				&& currentTime.getDate() == date.getDate()) {
			return true;
		}
		return false;
	}

	/**
	 * Orders newest first by consulted time, else appointment time, else the moment the comparator
	 * was made, so rows without times compare equal.
	 */
	public class AppointmentsComparator implements Comparator<PatientAppointment> {
		/**
		 * Fixed when the comparator is built, so every undated row shares one instant within a
		 * sort: dated rows later than that instant sort before undated ones, and earlier ones sort
		 * after.
		 */
		private final Date now = new Date();

		@Override
		public int compare(PatientAppointment appo1, PatientAppointment appo2) {
			Date date1;
			if (appo1.getConsultedTime() != null) {
				date1 = appo1.getConsultedTime();

			} else if (appo1.getAppointmentTime() != null) {
				date1 = appo1.getAppointmentTime();

			} else {
				date1 = now;
			}
			Date date2;
			if (appo2.getConsultedTime() != null) {
				date2 = appo2.getConsultedTime();

			} else if (appo2.getAppointmentTime() != null) {
				date2 = appo2.getAppointmentTime();

			} else {
				date2 = now;
			}
			// Arguments are reversed, so later dates come first.
			return date2.compareTo(date1);
		}
	}

	/**
	 * The cancel button only shows when the appointment time is non-null, which getFormattedTime
	 * below requires.
	 */
	void cancelAppointment(final PatientAppointment pa) {
		String strMsg = pa.getDocName()+"\n"+getFormattedTime(pa.getAppointmentTime());
		ConfirmDialog.show(activity, "Cancel Appointment?", strMsg, false, new ConfirmDialog.OnConfirmationListener() {

			@Override
			public void onConfirmed() {

				PatientAppointmentCancelRequest request = new PatientAppointmentCancelRequest();
				// The phone comes from the logged-in patient in LocalStorage. The remaining fields
				// come from the appointment, with the appointment id sent as the slot id.
				request.setPhone(LocalStorage.getInstance().getPatient().getPhone());
				request.setDayTime(pa.getAppointmentTime());
				request.setDocId(pa.getDocId());
				request.setSlotId(pa.getAppointmentId());
				request.setPatId(pa.getPatId());
				AppointmentManager.getInstance().cancelPatientAppointment(request, new IAsyncResponse() {

					@Override
					public void onResponse(Object response) {
						// The cast requires the hosting activity to be a MainActivity; the refresh
						// reloads the appointments tab, which in turn feeds new data back here.
						Toast.makeText(activity,"Appointment cancelled!",Toast.LENGTH_LONG).show();
						((MainActivity) activity).refresh(MainActivity.TAB_APPOINTMENTS);

					}

					@Override
					public void onError(int errCode, String message) {
						// Failures go to ErrorUtils with a fallback message, and the list is left
						// unchanged.
						ErrorUtils.handleError(activity, errCode, message, "Error cancelling patient appointment");
					}
				});
			}

			// Left empty, so this path does nothing.
			@Override
			public void onConfirmedAll() {

			}
		});
	}
}
