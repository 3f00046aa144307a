/*
 * Shows the patient's side of one doctor-patient chat and lets the patient send and delete
 * messages. onCreate reads the chat passed in the intent, loads its history through ChatManager
 * and opens a socket.io connection only when the chat's status is "on". Socket listeners switch
 * the input on or off, append the doctor's messages and mark the patient's own messages as read. A
 * sent message is added to the list only after the server acknowledges it. The activity and the
 * inner adapter share one ArrayList, so each change to it is followed by an adapter notify call. A
 * delete goes to the server, which returns the whole chat, and the list is then rebuilt from it.
 */
package com.bralerix.pat.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.pat.AlertSimpleDialog;
import com.bralerix.pat.R;
import com.bralerix.pat.engine.ChatManager;
import com.bralerix.pat.engine.data.DoctorPatientChat;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.bralerix.pat.engine.net.NetworkManager;
import com.bralerix.pat.engine.util.ErrorUtils;
import com.bralerix.pat.engine.util.LogUtils;
import com.bralerix.pat.engine.util.Utils;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMainActivity extends AppCompatActivity {


    private static final String TAG = "ChatMainActivity";

    String user;

    private RecyclerView mMessagesView;
    private EditText mInputMessageView;
    /**
     * The same instance is handed to the adapter in onCreate, so the adapter reads whatever this
     * list holds. Any change here needs a matching notify call on mAdapter, made on the UI thread.
     */
    private List<DoctorPatientChat.ChatMessage> mMessages = new ArrayList<DoctorPatientChat.ChatMessage>();

    private RecyclerView.Adapter mAdapter;

    private Socket mSocket;

    /**
     * Replaced by each server load or delete response, and read by refreshList.
     */
    private DoctorPatientChat mChat;
    /**
     * Filled from the intent extra "data". It supplies the room, patient and doctor ids for the
     * socket query, the sender checks in the adapter and the arguments for server calls. onCreate
     * needs the extra to be present.
     */
    private DoctorPatientChat mOrigChat;
    private RadioButton mChatStatus;


    private ImageButton mSendButton;

    /**
     * Formats message times as month-day and 24-hour time for the row headers. The US locale keeps
     * the digits fixed whatever the device language.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    /**
     * Shown as the sender label on the patient's own rows, and used as the key for their name
     * colour.
     */
    private static final String ME = "Me";
    private static final String PEER_USER = "Doctor";

    /**
     * attemptSend returns early while this is null.
     */
    private String mUsername = ME;


    /**
     * Only builds the socket and does not connect it. reconnection lets the client retry after a
     * drop, and forceNew gives this socket its own manager instead of a cached one. If the URI
     * cannot be parsed, the exception is printed and mSocket keeps its previous value.
     */
    void connectToServer() {
        try {

            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.forceNew = true;
            String params = getSocketParams();
            Log.d(TAG, "Socket params " + params);
            LogUtils.d("dev5656", "Socket params " + params);
            mSocket = IO.socket(NetworkConstants.CHAT_URL + params, options);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query string for the chat URL. Each id is passed through Uri.encode, so a value
     * such as "a b/c" becomes "a%20b%2Fc". The doctor id fills both toUniqId and toUser.
     */
    String getSocketParams() {
        return new StringBuffer().append("?room=")
                .append(Uri.encode(mOrigChat.getChatId()))
                .append("&uniqId=")
                .append(Uri.encode(mOrigChat.getPatId()))
                .append("&user=")
                .append(Uri.encode(mOrigChat.getPatPhone()))
                .append("&userType=patient")
                .append("&toUniqId=")
                .append(Uri.encode(mOrigChat.getDocId()))
                .append("&toUser=")
                .append(Uri.encode(mOrigChat.getDocId()))
                .append("&toUserType=doctor")

                .toString();
    }

    /**
     * The order matters. mOrigChat is read first because binding rows, getChatServer and the
     * socket parameters all read it. History loads whatever the status is. The socket opens only
     * for a status exactly equal to "on", compared case-sensitively, and a null status counts as
     * off.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent i = getIntent();
        this.mOrigChat = i.getParcelableExtra("data");

        setContentView(R.layout.chat_activity_main);

        mAdapter = new ChatMessageAdapterNew(this, mMessages);
        mMessagesView = (RecyclerView) findViewById(R.id.messages);
        mMessagesView.setLayoutManager(new LinearLayoutManager(this));
        mMessagesView.setAdapter(mAdapter);
        (mMessagesView.getLayoutManager()).setMeasurementCacheEnabled(false);
        mInputMessageView = (EditText) findViewById(R.id.message_input);
        mSendButton = (ImageButton) findViewById(R.id.send_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSend();
            }
        });

        mChatStatus = (RadioButton) findViewById(R.id.chatStatus);
        // Sending stays off until the socket's connect listener turns it on. When the status is
        // not "on" it stays off for the whole screen.
        mInputMessageView.setEnabled(false);
        mSendButton.setEnabled(false);

        getChatServer();


        if (mOrigChat.getStatus() != null && mOrigChat.getStatus()
                                                      .equals("on"))
            initSocket();
    }

    /**
     * Connects, then registers listeners for connect, disconnect, "messages", "joined" and "left".
     * The socket library calls these listeners off the main thread, so every view or list change
     * inside them goes through runOnUiThread.
     */
    void initSocket() {
        Log.d("chat", "Connecting socket");
        connectToServer();
        mSocket.connect();
        LogUtils.d("dev5656", "connection initaited");
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("CHAT", "connected");
                LogUtils.d("dev5656", "connected");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // addLog with this text always sets the gray background, since it matches
                        // neither doctor text.
                        addLog("Connected");
                        mInputMessageView.setEnabled(true);
                        mSendButton.setEnabled(true);


                        // The checked state of this radio button serves as the connected
                        // indicator.
                        mChatStatus.setChecked(true);
                    }
                });
            }
        });

        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                Log.d("CHAT", "disconnected");
                LogUtils.d("dev5656", "disconnected");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addLog("Disconnected");
                        mInputMessageView.setEnabled(false);
                        mSendButton.setEnabled(false);
                        mChatStatus.setChecked(false);
                    }
                });
            }
        });

        // Each incoming payload must be a JSONObject holding "msg". If the key is missing,
        // getString throws, the trace is printed and no row is added.
        mSocket.on("messages", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.d("dev5656", "message received");
                JSONObject json = (JSONObject) args[0];

                try {
                    String s = json.getString("msg");
                    Log.d("CHAT", "Received message " + s);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DoctorPatientChat.ChatMessage m = new DoctorPatientChat.ChatMessage();
                            m.setMessage(s);

                            // Every row sent by the patient id is flagged as read before the
                            // doctor's row is appended. The full notify redraws the read marks.
                            for(  DoctorPatientChat.ChatMessage ms:mMessages)
                            {
                                if(ms.getUser().equals(mOrigChat.getPatId()))
                                {
                                    ms.setRead(true);
                                }
                            }
                            mAdapter.notifyDataSetChanged();

                            // The sender is set to the doctor id, so the adapter shows this row on
                            // the received side.
                            m.setUser(mOrigChat.getDocId());
                            addMessage(m);

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // A join adds no row. It only marks the patient's rows as read, and addLog turns the
        // indicator green when the joined user is the doctor id.
        mSocket.on("joined", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.d("dev5656", "received joined message");
                Log.d("CHAT", "Received joined");
                JSONObject json = (JSONObject) args[0];

                try {
                    final String s = json.getString("user");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addLog(s + " joined");

                            for( DoctorPatientChat.ChatMessage ms:mMessages)
                            {
                                if(ms.getUser().equals(mOrigChat.getPatId()))
                                {
                                    ms.setRead(true);
                                }
                            }
                            mAdapter.notifyDataSetChanged();


                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A leave adds no row. addLog turns the indicator red only when the user who left is the
        // doctor id.
        mSocket.on("left", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                LogUtils.d("dev5656", "received left message");
                Log.d("CHAT", "Received left");
                Log.d("CHAT", "Received joined");
                JSONObject json = (JSONObject) args[0];

                try {
                    final String s = json.getString("user");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addLog(s + " left");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Only changes the indicator's background colour and keeps no log. With a doctor id "d1", "d1
     * left" gives red, "d1 joined" gives green, and "Connected", "Disconnected" or "p1 joined"
     * give gray. A later connect or disconnect therefore replaces a red or green state.
     */
    private void addLog(String message) {

        if (message.equals(mOrigChat.getDocId() + " left")) {
            mChatStatus.setBackgroundColor(Color.RED);
        } else if (message.equals(mOrigChat.getDocId() + " joined"))
            mChatStatus.setBackgroundColor(Color.GREEN);
        else
            mChatStatus.setBackgroundColor(Color.GRAY);

    }

    /**
     * Appends at the end, reports a single insertion at the new last index and scrolls to it. It
     * must run on the UI thread because the list is the adapter's own.
     */
    void addMessage(DoctorPatientChat.ChatMessage message) {
        mMessages.add(message);
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }


    /**
     * Returns silently when not connected. The send button is only enabled by the connect
     * listener, which means mSocket already exists by then. Text is trimmed, and an all-blank
     * entry just puts focus back on the field.
     */
    private void attemptSend() {
        if (mUsername == null) return;
        if (!mSocket.connected()) return;

        final String message = mInputMessageView.getText()
                                                .toString()
                                                .trim();


        if (TextUtils.isEmpty(message)) {
            mInputMessageView.requestFocus();
            return;
        }

        // perform the sending message attempt.
        JSONObject dat = new JSONObject();
        try {
            dat.put("msg", message);
            // The patient's row is added only inside the ack callback, so nothing appears and the
            // field is not cleared if the server never acknowledges.
            mSocket.emit("messages", dat, new Ack() {
                @Override
                public void call(Object... args) {
                    LogUtils.d("dev5656", "Sending  message");
                    // Expects the ack's first argument to be a Boolean; the cast throws for any
                    // other type.
                    Log.d("CHAT", "Message sent to server " + (Boolean) args[0]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DoctorPatientChat.ChatMessage m = new DoctorPatientChat.ChatMessage();
                            m.setMessage(message);
                            // The sender is the patient id, so setHeader and setMessage place this
                            // row on the patient's side.
                            m.setUser(mOrigChat.getPatId());
                            addMessage(m);
                            mInputMessageView.setText("");
                        }
                    });

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only called right after a row is added, so the item count is at least one and the target
     * index is never below zero.
     */
    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * mSocket is null when the chat status was not "on", because initSocket never ran.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSocket != null)
            mSocket.disconnect();
    }

    /**
     * Binds rows from the list shared with the activity. Name colours come from the
     * username_colors integer array resource.
     */
    class ChatMessageAdapterNew extends RecyclerView.Adapter<ChatMessageAdapterNew.ViewHolder> {

        private List<DoctorPatientChat.ChatMessage> mMessages;

        private int[] mUsernameColors;

        public ChatMessageAdapterNew(Context context,
                                     List<DoctorPatientChat.ChatMessage> messages) {
            mMessages = messages;
            mUsernameColors = context.getResources()
                                     .getIntArray(R.array.username_colors);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                                   .inflate(R.layout.chat_item_message, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        /**
         * The position is stored in the holder so the delete icon's click can look up its message
         * later.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            DoctorPatientChat.ChatMessage m = mMessages.get(i);

            viewHolder.setMessage(m);
            viewHolder.setIndex(i);
            viewHolder.setHeader(m);

        }

        @Override
        public int getItemCount() {
            return mMessages.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public int getIndex() {
                return index;
            }

            public void setIndex(int index) {
                this.index = index;
            }

            private DoctorPatientChat.ChatMessage mChat;
            /**
             * The adapter position from the most recent bind, read by the delete click.
             */
            private int index;

            private TextView mSendTimeView, mSendMessageView, receivedfrom, receivedMessage;
            private ImageView bMsgRead, bMsgUnRead;
            private RelativeLayout RecvMsgRL, usrMsgRL;
            private ImageView mDelete;

            public ViewHolder(View itemView) {
                super(itemView);
                this.mSendTimeView = (TextView) itemView.findViewById(R.id.sendTime);
                this.mSendMessageView = (TextView) itemView.findViewById(R.id.sendMessage);
                this.receivedfrom = (TextView) itemView.findViewById(R.id.receivedfrom);
                this.receivedMessage = (TextView) itemView.findViewById(R.id.receivedMessage);
                this.bMsgRead = (ImageView) itemView.findViewById(R.id.chek_mark);
                this.bMsgUnRead = (ImageView) itemView.findViewById(R.id.chek_markUnread);
                this.RecvMsgRL = (RelativeLayout) itemView.findViewById(R.id.RecvMsg);
                this.usrMsgRL = (RelativeLayout) itemView.findViewById(R.id.usrMsg);


                this.mDelete = (ImageView) itemView.findViewById(R.id.delete);
                mDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Reads the position saved at bind time rather than anything captured when
                        // the holder was created, because holders are reused for different rows.
                        int index = getIndex();
                        deleteChat(index);

                    }
                });
            }


            /**
             * Rows built from socket traffic in this file never get a server id, so they cannot be
             * deleted directly. For such a row the chat is reloaded from the server, which
             * replaces the rows with ones that may carry ids, and the user is asked to tap again.
             * A row that has an id goes straight to deleteChatMessage.
             */
            public void deleteChat(int index) {

                DoctorPatientChat.ChatMessage chatMessage = mMessages.get(index);

                LogUtils.d("dev56562222",
                        "Chat Id:" + mOrigChat.getChatId() + " Message ID:" + chatMessage.get_id() + " Message: " + chatMessage
                                .getMessage());

                if (chatMessage.get_id() == null || chatMessage.get_id()
                                                               .isEmpty()) {

                    getChatServer();
                    AlertSimpleDialog.show(ChatMainActivity.this, "Syncing records..", " Try Deleting the message one more time");
                } else {

                    deleteChatMessage(mOrigChat.getChatId(), chatMessage.get_id());
                }

            }

            public void setHeader(DoctorPatientChat.ChatMessage m) {
                // The time prefix stays empty when the message has no update time. Otherwise it
                // ends with a colon, for example "MM-dd HH:mm:ss:".
                String msgSentAt = "";
                if (m.getUpdateTime() != null)
                    msgSentAt = sdf.format(m.getUpdateTime()) + ":";

                RecvMsgRL.setVisibility(View.VISIBLE);
                usrMsgRL.setVisibility(View.VISIBLE);

                // Both read marks are set on every bind because recycled holders keep the
                // visibility from their previous row.
                if (m.isRead()) {
                    bMsgRead.setVisibility(View.VISIBLE);
                    bMsgUnRead.setVisibility(View.GONE);

                } else {
                    bMsgRead.setVisibility(View.GONE);
                    bMsgUnRead.setVisibility(View.VISIBLE);
                }

                // A row belongs to the patient when its user equals the patient id. That shows the
                // sent layout with "<time>: Me", or " Me" when there is no time. Any other user
                // shows the received layout headed by the doctor name and coloured by that user's
                // id.
                if (m.getUser()
                     .equals(mOrigChat.getPatId()))

                {
                    RecvMsgRL.setVisibility(View.GONE);
                    usrMsgRL.setVisibility(View.VISIBLE);

                    mSendTimeView.setText(msgSentAt + " " + ME);
                    mSendTimeView.setTextColor(getUsernameColor(ME));


                } else {
                    RecvMsgRL.setVisibility(View.VISIBLE);
                    usrMsgRL.setVisibility(View.GONE);

                    receivedfrom.setText(mOrigChat.getDocName() + " : " + msgSentAt);

                    receivedfrom.setTextColor(getUsernameColor(m.getUser()));
                }
            }

            /**
             * Writes into the text view that matches the sender, the same way setHeader does, so
             * the other view may keep stale text but is hidden. The marker
             * "MESSAGE_DELETED_BY_USER" is replaced by a gray italic placeholder. Every other
             * message resets to black, normal style, which undoes a placeholder style left by a
             * recycled row.
             */
            public void setMessage(DoctorPatientChat.ChatMessage m) {
                TextView tv = null;
                if (m.getUser()
                     .equals(mOrigChat.getPatId())) {
                    tv = mSendMessageView;
                } else
                    tv = receivedMessage;


                tv.setText(m.getMessage());

                if (m.getMessage()
                     .equals("MESSAGE_DELETED_BY_USER")) {
                    tv.setTextColor(Color.GRAY);
                    tv.setText("Message deleted by user...");
                    tv.setTypeface(null, Typeface.ITALIC);
                } else {
                    tv.setTextColor(Color.BLACK);
                    tv.setTypeface(null, Typeface.NORMAL);
                }

            }

            // Picks a stable colour for a name from its hash.
            private int getUsernameColor(String username) {
                // Because (hash << 5) - hash is 31 * hash, this is hash = codePoint + 31 * hash,
                // starting from 7. For "Me", 'M' (77) gives 77 + 217 = 294, and 'e' (101) gives
                // 101 + 9114 = 9215. Taking the remainder before Math.abs keeps the index between
                // 0 and length - 1 even when the int overflows to a negative value. With eight
                // colours, 9215 % 8 picks index 7.
                int hash = 7;
                for (int i = 0, len = username.length(); i < len; i++) {
                    hash = username.codePointAt(i) + (hash << 5) - hash;
                }
                int index = Math.abs(hash % mUsernameColors.length);
                return mUsernameColors[index];
            }
        }
    }

    /**
     * Clears the shared list and re-adds each message from mChat. Each addMessage reports an
     * insertion and scrolls, and the final full notify redraws every row.
     */
    void refreshList() {
        ArrayList<DoctorPatientChat.ChatMessage> m = mChat.getChat();

        mMessages.clear();
        for (DoctorPatientChat.ChatMessage msg : m) {
            addMessage(msg);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Without a network it shows a toast and sends no request. Otherwise the progress dialog is
     * shown right after the request is started, and both callbacks dismiss it. A success stores
     * the returned chat and rebuilds the list, while an error goes to ErrorUtils with a generic
     * message.
     */
    void getChatServer() {

        if (NetworkManager.getInstance()
                          .isNetworkConnected() == false) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG)
                 .show();
            return;
        }

        ChatManager.getInstance()
                   .getChat(mOrigChat.getPatPhone(), mOrigChat.getChatId(), new IAsyncResponse() {
                       @Override
                       public void onResponse(Object obj) {

                           mChat = (DoctorPatientChat) obj;
                           Utils.dismissProgressDialog();
                           refreshList();
                       }

                       @Override
                       public void onError(int errorCode, String desc) {
                           LogUtils.d("devvt", "Error: " + desc);
                           Utils.dismissProgressDialog();


                           ErrorUtils.handleError(ChatMainActivity.this, errorCode, desc,
                                   "Error getting chat information from server. Please try again later ");
                       }
                   });
        Utils.showProgressDialog(this, "Loading...", "Loading chat...");
    }

    /**
     * Works like getChatServer, but the server's response to the delete is the updated chat. That
     * response replaces mChat and the list is rebuilt from it, so the deleted row comes back as
     * whatever the server now holds. The error path reuses the loading error text.
     */
    void deleteChatMessage(String chatID, String messageId) {

        if (NetworkManager.getInstance()
                          .isNetworkConnected() == false) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG)
                 .show();
            return;
        }

        ChatManager.getInstance()
                   .deleteChat(mOrigChat.getPatPhone(), chatID, messageId, new IAsyncResponse() {
                       @Override
                       public void onResponse(Object obj) {

                           mChat = (DoctorPatientChat) obj;
                           Utils.dismissProgressDialog();
                           refreshList();
                       }

                       @Override
                       public void onError(int errorCode, String desc) {
                           LogUtils.d("devvt", "Error: " + desc);
                           Utils.dismissProgressDialog();


                           ErrorUtils.handleError(ChatMainActivity.this, errorCode, desc,
                                   "Error getting chat information from server. Please try again later ");
                       }
                   });
        Utils.showProgressDialog(this, "Loading...", "Loading chat...");
    }

}
