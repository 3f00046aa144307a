/*
 * Shows the current patient's doctor chats and lets the user open one or start a new one. The
 * first list comes from the launching intent's "chatList" extra, filtered to chats whose patient
 * id matches the locally stored patient; if none match, getChatsServer fetches the list from the
 * server instead. The same mChats list object is handed to ChatListAdapter, so each refill is
 * followed by notifyDataSetChanged. The menu either refreshes from the server or lets the user
 * pick a favorite doctor and create a session, whose success triggers another fetch.
 */
package com.bralerix.pat.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralerix.pat.AlertListDialog;
import com.bralerix.pat.R;
import com.bralerix.pat.engine.ChatManager;
import com.bralerix.pat.engine.LocalStorage;
import com.bralerix.pat.engine.data.Doctor;
import com.bralerix.pat.engine.data.DoctorPatientChat;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.json.ChatSessionCreateRequest;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ChatListActivity extends AppCompatActivity {

    private static final String TAG = "ChatListActivity";

    private Toolbar toolbar;

    private ChatListAdapter mAdapter;

    private Patient mPatient;

    /**
     * The adapter displays this exact list by reference, so it is cleared and refilled in place
     * rather than replaced, which keeps click positions and adapter rows in step.
     */
    private ArrayList<DoctorPatientChat> mChats = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // The stored patient drives both the chat filter below and the toolbar title.
        mPatient = LocalStorage.getInstance().getPatient();

        Bundle bundle = getIntent().getExtras();
        List<DoctorPatientChat> chats = bundle.getParcelableArrayList("chatList");

        // Keep only the chats that belong to the current patient
        mChats.clear();
        if(chats != null) {
            for(DoctorPatientChat ch : chats) {
                // The stored patient's id is on the left, so a chat with a null patient id is
                // simply skipped.
                if(mPatient.getId().equals(ch.getPatId())) {
                    mChats.add(ch);
                }
                LogUtils.d("Alex3", ch.getPatName() + " Hosp " + ch.getHospName());
            }
        }

        ListView listView = (ListView) findViewById(R.id.lstChats);
        mAdapter = new ChatListAdapter(ChatListActivity.this);
        listView.setAdapter(mAdapter);

        getSupportActionBar().setTitle("Chat: " + mPatient.getName());
        mAdapter.setData(mChats);
        mAdapter.notifyDataSetChanged();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Position indexes mChats directly, which is valid because the adapter shows this
                // same list in the same order.
                DoctorPatientChat chat = mChats.get(position);
                // Marking the chat read here, together with the redraw in onActivityResult, hides
                // the row's new-message badge once the user comes back.
                chat.setReadByPatient(true);

                Intent intent = new Intent(ChatListActivity.this, ChatMainActivity.class);
                intent.putExtra("data", chat);
                // Request code 1 is not checked on return; any result just redraws the rows.
                ChatListActivity.this.startActivityForResult(intent, 1);
            }
        });


        // The server is only queried when the intent supplied no chat for this patient.
        if(mChats == null || mChats.size() == 0) {
            getChatsServer();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Redraws the rows so read flags set in the click handler take effect.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_patients, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.AddFamily:
                startChat();
                return true;

            case R.id.refresh:
                refresh();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void refresh() {
        getChatsServer();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void getChatsServer() {

        // When offline, a toast is shown and the list is left unchanged, with no progress dialog.
        if(!NetworkManager.getInstance().isNetworkConnected()) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }

        // Chats are requested by the stored user id, and the response is filtered locally to the
        // current patient, as in onCreate.
        String emailId = LocalStorage.getInstance().getUserId();
        ChatManager.getInstance().getChatList(emailId, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                List<DoctorPatientChat> chats = (List<DoctorPatientChat>)result;
                mChats.clear();
                Utils.dismissProgressDialog();

                // Only a response with no chats at all triggers the automatic session with the
                // first favorite doctor; if chats exist but none are for this patient, nothing is
                // created. On success, createChatSessionServer calls refresh, which fetches the
                // list again.
                if(chats != null && chats.size() > 0) {
                    for(DoctorPatientChat ch : chats) {
                        if(mPatient.getId().equals(ch.getPatId())) {
                            mChats.add(ch);
                        }
                        LogUtils.d("Alex3", ch.getPatName() + " Hosp " + ch.getHospName());
                    }
                }
                else {
                    // No chats yet: open a session with the first favorite doctor
                    List<Doctor> favDocList = mPatient.getFavoriteDoctors();
                    if(favDocList != null && favDocList.size() > 0) {
                        Doctor doc = favDocList.get(0);
                        createChatSessionServer(doc);
                    }
                }

                // Reversal happens after filtering, so a server order of A, B, C is displayed as
                // C, B, A.
                Collections.reverse(mChats);
                mAdapter.setData(mChats);
                mAdapter.notifyDataSetChanged();

            }

            @Override
            public void onError(final int errorCode, final String error) {
                LogUtils.d("alexvt", "Error: " + error);
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(ChatListActivity.this,
                        errorCode, error,
                        "Error getting chat information from server. Please try again later ");
            }
        });

        // The dialog is shown after the request is issued; both callbacks dismiss it.
        Utils.showProgressDialog(ChatListActivity.this, "Loading...",
                "Loading chat list...");
    }


    void startChat() {

        if(mPatient == null) {
            Toast.makeText(this, "No patient Select Patient first", Toast.LENGTH_LONG).show();
            return;
        }

        final List<Doctor> docs = mPatient.getFavoriteDoctors();
        // With no favorite doctors there is nobody to chat with, so a hint is shown instead of the
        // picker.
        if(docs.size() == 0) {
            Toast.makeText(this, "You can Chat with Doctors you have consulted before. Book appointments first", Toast.LENGTH_LONG).show();
            return;
        }

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.select_dialog_singlechoice);

        // Names are added in the same order as docs, so a position in the dialog maps back to the
        // same doctor.
        for (int index = 0; index < docs.size(); index++) {
            arrayAdapter.add(docs.get(index).getName());
        }

        AlertListDialog.show(this, "Create Chat Session with Doctor ",
                arrayAdapter,
                new AlertListDialog.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(String value) {
                        // The index is recovered by name; if two doctors share a name, getPosition
                        // returns the first match, so the first of them is chosen.
                        int index = arrayAdapter.getPosition(value);
                        Doctor doc = docs.get(index);
                        createChatSessionServer(doc);
                    }
                });
    }

    void createChatSessionServer(Doctor doc) {
        ChatSessionCreateRequest chatSessionRequest = new ChatSessionCreateRequest();
        chatSessionRequest.setDocId(doc.getId());
        chatSessionRequest.setDocName(doc.getName());
        chatSessionRequest.setDocSpl(doc.getSpeciality());
        // Hospital fields are sent empty; the list rows hide hospital details anyway.
        chatSessionRequest.setHospId("");
        chatSessionRequest.setHospName("");
        chatSessionRequest.setHospPlace("");
        chatSessionRequest.setPatId(mPatient.getId());
        chatSessionRequest.setPatName(mPatient.getName());
        chatSessionRequest.setPatPhone(mPatient.getPhone());
        chatSessionRequest.setPatGender(mPatient.getGender());
        chatSessionRequest.setPatDOB(mPatient.getDob());
        chatSessionRequest.setPatAddress(mPatient.getAddress());

        // The slot date is today at local midnight, for example 15:42:10.123 becomes 00:00:00.000
        // on the same day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 00);
        cal.set(Calendar.MINUTE, 00);
        cal.set(Calendar.SECOND, 00);
        cal.set(Calendar.MILLISECOND, 00);

        chatSessionRequest.setSlotDate(cal.getTime());

        ChatManager.getInstance().creatChatSession(chatSessionRequest, new IAsyncResponse() {
            @Override
            public void onResponse(Object result) {
                Utils.dismissProgressDialog();
                // Re-fetching after creation makes the new session appear in the list.
                ChatListActivity.this.refresh();
            }

            @Override
            public void onError(final int errorCode, final String error) {
                LogUtils.d("alexvt1", "Error: " + error);
                Utils.dismissProgressDialog();
                ErrorUtils.handleError(ChatListActivity.this,
                        errorCode, error,
                        "Error creating chat session in server. Please try again later ");
            }

        });

        // As in getChatsServer, the dialog opens after the request is sent and is closed by either
        // callback.
        Utils.showProgressDialog(ChatListActivity.this, "Creating Chat",
                "Please wait...");

    }

}
