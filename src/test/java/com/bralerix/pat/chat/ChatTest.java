/*
 * Exercises the patient chat flow against the stub's HTTP and socket servers: picking a patient,
 * listing that patient's doctor chats, opening new sessions, and a live chat in which the test
 * plays the doctor over a second socket.io client. Each test resets the stub and logs in as the
 * seeded account, then stores its patients locally. Robolectric does not start screens on its own.
 * Each step therefore builds the next activity from the intent the previous one recorded, and each
 * wait polls the main looper through Stub.idleUntil.
 */
package com.bralerix.pat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.pat.PatientsActivity;
import com.bralerix.pat.R;
import com.bralerix.pat.Stub;
import com.bralerix.pat.engine.UserProfileManager;
import com.bralerix.pat.engine.data.DoctorPatientChat;
import com.bralerix.pat.engine.data.IAsyncResponse;
import com.bralerix.pat.engine.data.Patient;
import com.bralerix.pat.engine.db.PatientDb;
import com.bralerix.pat.engine.json.PatientResponse;
import com.bralerix.pat.engine.net.NetworkConstants;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Held so that the live chat screen can be torn down after each test; it stays null when a
     * test never opens it.
     */
    private ActivityController<ChatMainActivity> chatScreen;

    @After
    public void leaveChat() {
        if (chatScreen != null) chatScreen.pause().stop().destroy(); // closes its socket
    }

    @Before
    public void signIn() throws Exception {
        Stub.reset();
        final boolean[] done = {false};
        UserProfileManager.getInstance().loginPatient("9000000001", "secret1", new IAsyncResponse() {
            public void onResponse(Object r) {
                // Stores each returned patient in the local database before the patients screen is
                // opened.
                for (Patient p : ((PatientResponse) r).getData()) PatientDb.getInstance().addPatient(p, 1);
                done[0] = true;
            }

            public void onError(int code, String message) {
                // Throwing here fails the test, because the callback runs on the main looper
                // inside idleUntil.
                throw new AssertionError(message);
            }
        });
        Stub.idleUntil(() -> done[0]);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(ListView lv, int i) {
        // Asks the adapter for a fresh row with no recycled view, so the row reflects current data
        // even though the ListView is never laid out.
        return lv.getAdapter().getView(i, null, lv);
    }

    /** Picks the patient on the patients screen (purpose ChatSession), which opens the chat list. */
    private ChatListActivity openChatList(String patId) throws Exception {
        // The purpose extra makes a pick on the patients screen open the chat list; the test reads
        // that back as the next started intent.
        PatientsActivity pats = Robolectric.buildActivity(PatientsActivity.class,
                new Intent().putExtra("purpose", "ChatSession")).setup().get();
        ListView lv = pats.findViewById(R.id.lstPatients);
        // the chats have come when Ravi's row, with its unread chat, is on top marked "new"
        Stub.idleUntil(() -> lv.getCount() == 3 && text(row(lv, 0), R.id.patId).equals("P1001")
                && row(lv, 0).findViewById(R.id.newMessage).getVisibility() == View.VISIBLE);
        // patId must be one of the listed rows; the loop stops at its index.
        int i = 0;
        while (!text(row(lv, i), R.id.patId).equals(patId)) i++;
        shadowOf(lv).performItemClick(i);
        // The chat list is built from the recorded intent, so it gets the extras that the patients
        // screen put in.
        return Robolectric.buildActivity(ChatListActivity.class, shadowOf(pats).getNextStartedActivity()).setup().get();
    }

    /** Opens Ravi's live chat with Dr. Anil Mehta (C5002) from the chat list, history loaded. */
    private ChatMainActivity openLiveChat() throws Exception {
        ChatListActivity list = openChatList("P1001");
        // Row 0 is Ravi's only chat, C5002.
        shadowOf((ListView) list.findViewById(R.id.lstChats)).performItemClick(0);
        chatScreen = Robolectric.buildActivity(ChatMainActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        ChatMainActivity chat = chatScreen.get();
        // The chat is ready once both history messages are in and the send button is enabled.
        Stub.idleUntil(() -> messages(chat).getAdapter().getItemCount() == 2 && chat.findViewById(R.id.send_button).isEnabled());
        return chat;
    }

    static RecyclerView messages(ChatMainActivity chat) {
        return chat.findViewById(R.id.messages);
    }

    /** The drawn message at position i. */
    static View message(ChatMainActivity chat, int i) {
        RecyclerView rv = messages(chat);
        // A RecyclerView binds holders only during layout. A size of 1080 by 4000 px leaves room
        // for every message these tests show, so the holder at i is not null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    static boolean ticked(ChatMainActivity chat, int i) {
        // chek_mark becomes visible once the doctor is online, as liveChatWithTheDoctor shows.
        return message(chat, i).findViewById(R.id.chek_mark).getVisibility() == View.VISIBLE;
    }

    static void send(ChatMainActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_input)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
    }

    @Test
    public void listShowsThePatientsChatsAndOpensOne() throws Exception {
        ChatListActivity list = openChatList("P1001");
        ListView lv = list.findViewById(R.id.lstChats);
        // The title names the picked patient.
        assertEquals("Chat: Ravi Kumar", list.getSupportActionBar().getTitle());
        assertEquals(1, lv.getCount());
        assertEquals("Dr. Anil Mehta", text(row(lv, 0), R.id.doctor));
        assertEquals("Cardiology", text(row(lv, 0), R.id.docSpl));
        // The chat is marked new before it is opened, and the click below clears that mark.
        assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.msgNew).getVisibility());
        shadowOf(lv).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("C5002", ((DoctorPatientChat) open.getParcelableExtra("data")).getChatId());
        assertEquals(View.GONE, row(lv, 0).findViewById(R.id.msgNew).getVisibility());
    }

    @Test
    public void newSessionWithAFavouriteDoctorComesFirst() throws Exception {
        ChatListActivity list = openChatList("P1002");
        ListView lv = list.findViewById(R.id.lstChats);
        assertEquals(1, lv.getCount());
        // The AddFamily menu item starts a new chat session on this screen.
        shadowOf(list).clickMenuItem(R.id.AddFamily);
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Create Chat Session with Doctor ", picker.getTitle());
        // Picks the first favourite doctor; the new session is added at the top of the list.
        picker.clickOnItem(0);
        Stub.idleUntil(() -> lv.getCount() == 2);
        assertEquals("Dr. Priya Nair", text(row(lv, 0), R.id.doctor));
        assertEquals(new SimpleDateFormat("dd/MMM/yy").format(new Date()), text(row(lv, 0), R.id.chatDate));
        // The new session carries today's date, unlike the older one.
        assertFalse(text(row(lv, 0), R.id.chatDate).equals(text(row(lv, 1), R.id.chatDate)));
    }

    @Test
    public void noFavouriteDoctorNoSession() throws Exception {
        // P1003 has no favourite doctor to offer, so only a toast appears.
        ChatListActivity list = openChatList("P1003");
        shadowOf(list).clickMenuItem(R.id.AddFamily);
        assertEquals("You can Chat with Doctors you have consulted before. Book appointments first",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveChatWithTheDoctor() throws Exception {
        ChatMainActivity chat = openLiveChat();
        assertEquals("My BP is 135/85 this morning.", text(message(chat, 0), R.id.sendMessage));
        assertEquals("Good. Continue the tablets and check again tomorrow.", text(message(chat, 1), R.id.receivedMessage));
        assertTrue(text(message(chat, 1), R.id.receivedfrom).startsWith("Dr. Anil Mehta : "));

        // Spaces around the text are trimmed before sending.
        send(chat, "  Feeling dizzy  ");
        Stub.idleUntil(() -> messages(chat).getAdapter().getItemCount() == 3);
        assertEquals("Feeling dizzy", text(message(chat, 2), R.id.sendMessage));
        // No tick shows while no doctor is in the room.
        assertFalse(ticked(chat, 2));

        // the doctor's side
        List<String> heard = new CopyOnWriteArrayList<>();
        IO.Options o = new IO.Options();
        // forceNew gives this socket its own connection, so it does not share the app's manager
        // for the same URL.
        o.forceNew = true;
        // Joins room C5002 as the doctor D101.
        Socket doctor = IO.socket(NetworkConstants.CHAT_URL + "?room=C5002&uniqId=D101&user=D101&userType=doctor", o);
        doctor.on("messages", args -> heard.add(((JSONObject) args[0]).optString("msg")));
        doctor.connect();
        View status = chat.findViewById(R.id.chatStatus);
        // The status turns green when the doctor joins, and the message sent earlier is then
        // ticked.
        Stub.idleUntil(() -> ((ColorDrawable) status.getBackground()).getColor() == Color.GREEN);
        assertTrue(ticked(chat, 2));

        doctor.emit("messages", new JSONObject().put("msg", "Sit down and drink water."));
        Stub.idleUntil(() -> messages(chat).getAdapter().getItemCount() == 4);
        assertEquals("Sit down and drink water.", text(message(chat, 3), R.id.receivedMessage));

        send(chat, "Thank you");
        Stub.idleUntil(() -> heard.contains("Thank you"));
        // Only this message reached the doctor. The one sent before the doctor joined is not
        // replayed, and the doctor's own message is not echoed back to it.
        assertEquals(1, heard.size());

        doctor.disconnect();
        // The status turns red again once the doctor leaves.
        Stub.idleUntil(() -> ((ColorDrawable) status.getBackground()).getColor() == Color.RED);
    }

    @Test
    public void liveChatOpensForAPhoneInInternationalFormat() throws Exception {
        ChatListActivity list = openChatList("P1001");
        shadowOf((ListView) list.findViewById(R.id.lstChats)).performItemClick(0);
        Intent open = shadowOf(list).getNextStartedActivity();
        DoctorPatientChat c5002 = open.getParcelableExtra("data");
        // A phone number with +91 and spaces must still let the chat connect.
        c5002.setPatPhone("+91 90000 00001");
        chatScreen = Robolectric.buildActivity(ChatMainActivity.class, open.putExtra("data", c5002)).setup();
        Stub.idleUntil(() -> chatScreen.get().findViewById(R.id.send_button).isEnabled());
    }

    @Test
    public void deleteAnOwnMessage() throws Exception {
        ChatMainActivity chat = openLiveChat();
        send(chat, "Wrong number, sorry");
        Stub.idleUntil(() -> messages(chat).getAdapter().getItemCount() == 3);
        // sent in this session: no _id yet, so the history is fetched again first
        message(chat, 2).findViewById(R.id.delete).performClick();
        // The dialog text must match exactly, leading space included.
        assertEquals(" Try Deleting the message one more time",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // the history from the server gives it its time (and _id); the second try deletes it
        Stub.idleUntil(() -> !text(message(chat, 2), R.id.sendTime).equals(" Me"));
        message(chat, 2).findViewById(R.id.delete).performClick();
        // The deleted message's text is replaced, and the other messages stay as they were.
        Stub.idleUntil(() -> text(message(chat, 2), R.id.sendMessage).equals("Message deleted by user..."));
        assertEquals("My BP is 135/85 this morning.", text(message(chat, 0), R.id.sendMessage));
    }
}
