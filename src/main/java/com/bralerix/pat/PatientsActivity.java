/*
 * Shows the patients for the purpose named in the launching intent and opens the next screen for
 * the one the user picks. Patients come from the server, are written into PatientDb by
 * PatientUpdateTask, and are then reread through allowedPatList. For every purpose except
 * "Booking", that list keeps only patients whose phone equals the stored user id. For
 * "ChatSession" the chat list is fetched after the patients, and it both reorders the adapter and
 * is passed on to the chat screen. The chosen patient is stored in LocalStorage before
 * showPatientMain runs, and the promo registration reads it back from there.
 */
package com.bralerix.pat;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.chat.ChatListActivity;
import com.bralerix.pat.engine.ChatManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.DoctorPatientChat;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.data.PromotionEvent;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class PatientsActivity extends AppCompatActivity {
	private static final String TAG = "PatientsActivity";
	private Toolbar toolbar;
	private List<Patient> mPatients;
	private PatientListAdapter mAdapter;
	private String purpose;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult reloads the list only for
	 * these two.
	 */
	private static final int PATIENT_MAIN = 14;
	private static final int ADD_PATIENT = 15;
	/**
	 * Checked in addFamily against the size of mPatients, which is the filtered list, so for
	 * non-Booking purposes only patients whose phone matches the user count toward it.
	 */
	private static final int MAX_PATIENTS_PER_ACCOUNT = 100;
	/**
	 * Filled by getChatsServer with unread chats first, and handed to ChatListActivity in whatever
	 * state it is in when a patient is chosen.
	 */
	ArrayList<DoctorPatientChat> mChatList = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_patients);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The purpose may be null; every later comparison either checks for null or compares with
		// the literal on the left.
		purpose = getIntent().getStringExtra("purpose");
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ListView lvPatients = (ListView) findViewById(R.id.lstPatients);
		mAdapter = new PatientListAdapter(this, purpose);
		lvPatients.setAdapter(mAdapter);
		getSupportActionBar().setTitle("Select the patient");

		// The fetch answers through callbacks, so the emptiness check below sees what the database
		// held before this call.
		getPatientsServer("");

		// On an empty database the activity closes before the menu or list click handler is set
		// up; the fetch still fills the database, but its loading dialog goes with the screen.
		if (PatientDb.getInstance().isPatientsEmpty()) {
			Toast.makeText(this, "No patient data found!", Toast.LENGTH_LONG).show();
			Utils.dismissProgressDialog();
			finish();
			return;
		}

		// An empty search text is passed through to PatientDb.getPatients.
		mPatients = allowedPatList("");
		mAdapter.setData(mPatients);
		// A single allowed patient is picked automatically for every purpose except "MyFamily",
		// which still shows the list, and this activity then closes, unless it registers a promo
		// event, whose dialogs show on this screen.
		if(mPatients.size() == 1 && purpose != null && !purpose.equals("MyFamily")){
			LocalStorage.getInstance().setPatient(mPatients.get(0));
			showPatientMain(purpose);
			if (!purpose.equals("HANDLE_PROMO_EVENT"))
				finish();
			return;
		}else {
			// The click position indexes mPatients, so mPatients must always hold the same list
			// the adapter shows; refresh and getChatsServer reassign both together.
			lvPatients.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					LocalStorage.getInstance().setPatient(mPatients.get(position));
					showPatientMain(purpose);
				}
			});
		}
		// On the list path the chats are also loaded here, and again once the server patients have
		// been stored.
		if (purpose!= null && purpose.equals("ChatSession"))
			getChatsServer();
	}

	/**
	 * For "Booking" every patient matching the search is returned; otherwise only those whose
	 * phone is exactly equal to the user id. For example, three stored patients of which two carry
	 * the user's id as phone give two rows for "Status" and three for "Booking". An empty database
	 * gives an empty list.
	 */
	List<Patient> allowedPatList(String searchText){
		List<Patient> plist = PatientDb.getInstance().getPatients(searchText);
		if ("Booking".equals(purpose)){
			return plist;
		}
		else{
			List<Patient> outList = new ArrayList<>();
			String userid = LocalStorage.getInstance().getUserId();
			for(Patient p : plist){
				if(userid.equals(p.getPhone())){
					outList.add(p);
				}
			}
			return outList;
		}
	}

	/**
	 * A null purpose opens MainActivity with no purpose extra, and an unknown purpose opens it
	 * with "Default". Only "ChatSession" starts without a request code, and "HANDLE_PROMO_BOOKING"
	 * uses MainActivity.SEARCH_BOOK_DOCTOR, so neither of them triggers a refresh when it returns.
	 */
	private void showPatientMain(String purpose) {
		if (purpose != null) {
			switch (purpose) {
				case "ChatSession":
					Intent chatIntent = new Intent(this, ChatListActivity.class);
					chatIntent.putExtra("purpose", "ChatSession");
					Bundle args = new Bundle();
					args.putParcelableArrayList("chatList", mChatList);
					chatIntent.putExtras(args);
					startActivity(chatIntent);
					break;
				case "Booking": // Patient related bookings
					Intent checkBookingIntent = new Intent(this, DoctorActivity.class);
					checkBookingIntent.putExtra("purpose", "Booking");
					startActivityForResult(checkBookingIntent, PATIENT_MAIN);
					break;
				case "MyFamily":
						Intent i = new Intent(this, MainFamilyActivity.class);
						i.putExtra("purpose", "MyFamily");
						startActivityForResult(i, PATIENT_MAIN);
						break;
				case "Status":
					Intent statusIntent = new Intent(this, MainActivity.class);
					statusIntent.putExtra("purpose", "Status");
					startActivityForResult(statusIntent, PATIENT_MAIN);
					break;
				case "HANDLE_PROMO_BOOKING":
					Intent bookIntent = new Intent(this, BookMainActivity.class);
					// The doctor id is forwarded from this activity's own intent, and name and
					// speciality are filled with "NA" placeholders.
					bookIntent.putExtra("drid", getIntent().getStringExtra("doctorId"));
					bookIntent.putExtra("drname", "NA");
					bookIntent.putExtra("drspl", "NA");
					startActivityForResult(bookIntent, MainActivity.SEARCH_BOOK_DOCTOR);
					break;
				case "HANDLE_PROMO_EVENT":
					Utils.showProgressDialog(this, "Registering", "Please wait..");
					// The quoted 'Z' is matched as a literal character, so dates in the event JSON
					// are read without a zone offset.
					Gson gson = new GsonBuilder()
							.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
							.create();

					final PromotionEvent promoEvent = gson.fromJson(getIntent().getStringExtra("promoEvent"), new TypeToken<PromotionEvent>() {}.getType());
					// Both callers store the selected patient in LocalStorage just before calling
					// this method, so it reflects the user's current choice.
					Patient selectedPatient = LocalStorage.getInstance().getPatient();

					UserProfileManager.getInstance().registerForPromoEvent(promoEvent.get_id(), selectedPatient.getId(), selectedPatient.getName(), selectedPatient.getPhone(), new IAsyncResponse() {
						@Override
						public void onResponse(Object data) {
							// The registering dialog is closed in both callbacks before any result
							// dialog appears.
							Utils.dismissProgressDialog();
							AlertSimpleDialog.show(PatientsActivity.this, "Registration Confirmation", promoEvent.getConfirmationMessage());
						}

						@Override
						public void onError(int httpStatusCode, String error) {
							Utils.dismissProgressDialog();
							ErrorUtils.handleError(PatientsActivity.this, httpStatusCode, error, "Error registering for the event. Please try again later ");
						}
					});
					break;
				default:
					Intent mainIntent = new Intent(this, MainActivity.class);
					mainIntent.putExtra("purpose", "Default");
					startActivityForResult(mainIntent, PATIENT_MAIN);
					break;
			}
		} else {
			Intent mainIntent = new Intent(this, MainActivity.class);
			startActivityForResult(mainIntent, PATIENT_MAIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result other than RESULT_OK leaves the list unchanged, and refresh only rereads the
		// local database without contacting the server.
		if(resultCode == RESULT_OK) {
			if (requestCode == ADD_PATIENT || requestCode == PATIENT_MAIN) {
				refresh();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_patients, menu);
		// Hide Add Family Visibility for Chat Session
		if (purpose!= null && purpose.equals("ChatSession")){
			MenuItem addFamilyItem = menu.findItem(R.id.AddFamily);
			addFamilyItem.setVisible(false);
		}else{
			MenuItem addFamilyItem = menu.findItem(R.id.AddFamily);
			addFamilyItem.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.refresh) {
			// The refresh item fetches from the server again, which also reloads the chats for
			// "ChatSession".
			getPatientsServer("");
			return true;
		}

		if(id == R.id.AddFamily){
			addFamily();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void addFamily(){
		// With 100 patients in the list the form is refused, while with 99 it opens.
		if(mPatients != null && mPatients.size() >= MAX_PATIENTS_PER_ACCOUNT){
			Toast.makeText(this, "Maximum family members limit reached!", Toast.LENGTH_LONG).show();
			return;
		}
		Intent i = new Intent(this, FamilyRegistrationActivity.class);
		startActivityForResult(i, ADD_PATIENT);
	}

	/**
	 * A static helper that takes any activity. On confirmation it empties the stored token,
	 * finishes that activity, and starts RegistrationActivity with CLEAR_TOP and SINGLE_TOP, so an
	 * existing registration screen is brought forward and the activities above it are removed.
	 */
	static void logout(final Activity activity){
		ConfirmDialog.show(activity, "Logout", "Do you want logout?", false, new ConfirmDialog.OnConfirmationListener() {
			public void onConfirmed() {
				LocalStorage.getInstance().setToken("");

				activity.finish();

				Intent i = new Intent(activity.getApplicationContext(), RegistrationActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(i);
			}

			@Override
			public void onConfirmedAll() {
			}
		});
	}

	/**
	 * Rereads the filtered list from the database only, without going to the network.
	 */
	void refresh() {
		mPatients = allowedPatList("");
		mAdapter.setData(mPatients);
		mAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * With no network, a toast is shown and neither the request nor the loading dialog happens. A
	 * non-empty server list replaces the stored patients through PatientUpdateTask. An empty list
	 * leaves the database as it is and just redraws from it.
	 */
	void getPatientsServer(String contact) {
		if (!NetworkManager.getInstance().isNetworkConnected()) {
			Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
			return;
		}
		String userId = LocalStorage.getInstance().getUserId();
		UserProfileManager.getInstance().getPatientsAll(userId,new IAsyncResponse() {

			@Override
			public void onResponse(Object data) {


				PatientResponse pr = (PatientResponse)data;
				List<Patient> pats = pr.getData();
				if(pats != null && pats.size() > 0) {
					// Insert the patient in the background thread
					PatientUpdateTask task = new PatientUpdateTask(pats);
					task.execute();
				}
				else{
					Utils.dismissProgressDialog();
					mPatients = allowedPatList("");
					mAdapter.setData(mPatients);
					mAdapter.notifyDataSetChanged();

					// A screen already closed starts no chat loading.
					if (purpose!= null && purpose.equals("ChatSession") && !isFinishing())
						getChatsServer();
				}


			}

			@Override
			public void onError(int httpStatusCode, String error) {
				LogUtils.d("appdebug", "Error: " + error );
				Utils.dismissProgressDialog();
				ErrorUtils.handleError(PatientsActivity.this, httpStatusCode, error, "Error getting patient information from server. Please try again later ");
			}
		});

		// The loading dialog is shown after the request is issued; any dialog still open is
		// dismissed first, and each callback dismisses it again.
		Utils.dismissProgressDialog();
		Utils.showProgressDialog(this, "Loading...", "Loading patients. Please Wait...");
	}

	/**
	 * Sends the unlink request and, when the server returns the remaining patients, stores them in
	 * place of the old ones; the dialog handling matches getPatientsServer.
	 */
	public void unlinkPatient(Patient pat) {
		if (!NetworkManager.getInstance().isNetworkConnected()) {
			Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
			return;
		}
		UserProfileManager.getInstance().unlinkPatient(pat,new IAsyncResponse() {

			@Override
			public void onResponse(Object data) {


				PatientResponse pr = (PatientResponse)data;
				List<Patient> pats = pr.getData();
				if(pats != null && pats.size() > 0) {

					// Clear all old

					PatientDb.getInstance().clearAllPaitents();

					// Insert the patient in the background thread
					PatientUpdateTask task = new PatientUpdateTask(pats);
					task.execute();
				}
				else{
					Utils.dismissProgressDialog();
					mPatients = allowedPatList("");
					mAdapter.setData(mPatients);
					mAdapter.notifyDataSetChanged();
				}


			}

			@Override
			public void onError(int httpStatusCode, String error) {
				LogUtils.d("appdebug", "Error: " + error );
				Utils.dismissProgressDialog();
				ErrorUtils.handleError(PatientsActivity.this, httpStatusCode, error, "Error getting patient information from server. Please try again later ");
			}
		});

		Utils.dismissProgressDialog();
		Utils.showProgressDialog(this, "Loading...", "Loading patients...");
	}

	/**
	 * Replaces every stored patient with the server list off the main thread, then reloads the
	 * list and, for chat sessions on a screen still open, the chats.
	 */
	class PatientUpdateTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * The server list handed over from the response callback; the task only reads it.
		 */
		private final List<Patient> patients;
		public PatientUpdateTask(List<Patient> patients)
		{
			this.patients = patients;
		}

		@Override
		protected Void doInBackground(final Void... params) {

			LogUtils.d(TAG, "Before inserting pats to Database");


			PatientDb db = PatientDb.getInstance();
			Gson gson = new GsonBuilder()
					.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
					.create();

			// Clearing before inserting makes patients that the server no longer returns disappear
			// from the local database.
			db.clearAllPaitents();
			for(Patient p : patients) {

				db.updatePatient(p, 1);
			}

			LogUtils.d(TAG, "After inserting pats to Database");
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// This runs on the main thread after the database writes, so refresh sees the new
			// rows.
			Utils.dismissProgressDialog();
			refresh();
			if (purpose!= null && purpose.equals("ChatSession") && !isFinishing()){
				getChatsServer();
			}
			super.onPostExecute(aVoid);
		}
	}

	/**
	 * Inserting each unread chat at index 0 puts unread chats first, in reverse arrival order,
	 * with read chats after them in arrival order. For example, unread A, read B and unread C
	 * become C, A, B.
	 */
	void getChatsServer(){
		if (!NetworkManager.getInstance().isNetworkConnected()) {
			Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
			return;
		}
		String userId = LocalStorage.getInstance().getUserId();
		ChatManager.getInstance().getChatList(userId, new IAsyncResponse() {
			@Override
			public void onResponse(Object data) {
				List<DoctorPatientChat> chatList = (List<DoctorPatientChat>) data;
				mChatList.clear();
				for (DoctorPatientChat chat : chatList) {
					if (!chat.isReadByPatient()) {
						mChatList.add(0, chat);
					}
					else
						mChatList.add(chat);
				}
				// The adapter returns the patient order it now shows, and that becomes mPatients
				// so that click positions still match the rows.
				mPatients = mAdapter.setChatList(mChatList);
				mAdapter.notifyDataSetChanged();
				Utils.dismissProgressDialog();

			}

			@Override
			public void onError(int httpStatusCode, String error) {
				LogUtils.d("appdebug", "Error: " + error );
				// On failure the previous chat list and patient order stay as they were.
				Utils.dismissProgressDialog();

			}
		});

		Utils.dismissProgressDialog();
		Utils.showProgressDialog(this, "Loading...", "Loading chat list...");

	}

}
