/*
 * Checks two Firebase services against the stub. A received push posts a notification whose tap
 * target depends on its dest field. A refreshed token is stored only once it has been sent for a
 * signed-in user. Each test first resets the stub and local storage.
 */
package com.bralerix.pat.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bralerix.pat.DashboardActivity;
import com.bralerix.pat.PatientsActivityTest;
import com.bralerix.pat.Stub;
import com.bralerix.pat.chat.ChatListActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FirebaseServicesTest {

    @Before
    public void setUp() throws Exception {
        Stub.reset();
    }

    /** Delivers a push as the host would and returns what a tap on the posted notification opens. */
    private static Intent tap(String dest, String chatId) {
        Map<String, String> data = new HashMap<>();
        data.put("dest", dest);
        data.put("chatId", chatId);
        // setupService creates the service and runs its onCreate before the message is delivered.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("fcm", data, new RemoteMessage.Notification("Dr. Anil", "New message")));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 0; each push here reuses that id, so it holds the
        // latest push.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("New message", shadowOf(n).getContentText().toString());
        // On Android O and later, a notification whose channel does not exist is dropped.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // The intent held inside the PendingIntent that a tap would fire.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushOpensTheChatListForChatAndTheDashboardOtherwise() {
        Intent chat = tap("CHAT", "C5002");
        assertEquals(ChatListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("C5002", chat.getStringExtra("chatId"));
        // a second chat push before the first is tapped opens its own chat
        assertEquals("C5001", tap("CHAT", "C5001").getStringExtra("chatId"));
        // A dest other than CHAT, here PROMO, opens the dashboard.
        assertEquals(DashboardActivity.class.getName(), tap("PROMO", "C5002").getComponent().getClassName());
    }

    @Test
    public void aRefreshedTokenIsSentForTheSignedInUserAndStoredOnceAccepted() throws Exception {
        MyFirebaseInstanceIDService service = Robolectric.setupService(MyFirebaseInstanceIDService.class);
        LocalStorage.getInstance().setFcmToken("old");
        service.onTokenRefresh();
        // With nobody signed in, the stored token is cleared rather than kept.
        assertEquals("", LocalStorage.getInstance().getFcmToken());

        PatientsActivityTest.login("9000000001", "secret1");
        service.onTokenRefresh();
        // The token is stored only after the stub accepts it for the signed-in user.
        Stub.idleUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(LocalStorage.getInstance().getFcmToken()));
    }
}
