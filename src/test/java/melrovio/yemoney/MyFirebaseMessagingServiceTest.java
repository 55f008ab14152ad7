/*
 * Hands FCM payloads straight to MyFirebaseMessagingService.onMessageReceived, then checks the
 * notification posted, the local message database, the preferences and the broadcasts sent. A chat
 * payload packs name=value fields joined by "&&" and ends with "@@@chatx". A notice carries a
 * title and a message.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import melrovio.stub.ChatMethods;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;

/** Issue 10: push messages as FCM hands them to the app: a support reply, a notice. */
public class MyFirebaseMessagingServiceTest extends AppTestBase {

    private void push(Map<String, String> data) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("yemoney@fcm.googleapis.com");
        // Copies each map entry into the message's data.
        data.forEach(b::addData);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(b.build());
    }

    private Notification lastNotification() {
        // Reads the first notification in the manager's list.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    @Test
    public void chatPushNotifiesAndFetchesMissedMessages() {
        login("101");
        ChatMethods chat = server.area(ChatMethods.class);
        // Two server messages are created; the older one is only referred to by the push's
        // prelastmsgid.
        Map<String, String> missed = chat.message("101", "7", "مرحبا، كيف نخدمك؟", "0", "", "");
        Map<String, String> reply = chat.message("101", "7", "تمت معالجة طلبك", "0", "", "");
        push(Map.of("message", "method=getempmsg&&message=تمت معالجة طلبك&&cid=101&&empid=7&&replayid=0&&dc="
                + reply.get("date_created") + "&&pathimg=&&isreadbycid=0&&isreadbyempid=1&&isseenbyempid=&&srvrmsgid="
                + reply.get("id") + "&&prelastmsgid=" + missed.get("id") + "@@@chatx"));
        assertEquals("تمت معالجة طلبك", shadowOf(lastNotification()).getContentText().toString());
        DatabaseHelper db = new DatabaseHelper(app, "101");
        // The pushed reply is stored once under its server id.
        assertEquals(1, db.getMessagesByServerId(reply.get("id")).size());
        // The missed message is fetched afterwards and asynchronously, so it is polled for.
        await(() -> db.getMessagesByServerId(missed.get("id")).size() == 1);
        assertEquals("مرحبا، كيف نخدمك؟", db.getMessagesByServerId(missed.get("id")).get(0).get("message"));
    }

    @Test
    public void noticePushUpdatesNotes() {
        login("101");
        // The message ends with tmp=1.
        push(Map.of("title", "تنبيه", "message", "تم تحديث اسعار الباقات tmp=1"));
        Notification n = lastNotification();
        assertEquals("تنبيه", shadowOf(n).getContentTitle().toString());
        // Tapping the notification opens NotesActivity, and tmp=1 is saved as the "template"
        // preference "1".
        assertEquals(NotesActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1", AppHelper.getAppPref(app, "template"));
        boolean widget = false;
        // Any broadcast with the APPWIDGET_UPDATE action counts.
        for (Intent i : shadowOf(app).getBroadcastIntents()) widget |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction());
        assertTrue(widget);
    }
}
