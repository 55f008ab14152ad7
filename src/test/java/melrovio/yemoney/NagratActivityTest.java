/*
 * Tests the support chat: sending text and pictures through the server, and viewing and saving a
 * picture. It also covers showing messages written into the local messagesex table while the chat
 * is open, and loading older rows on scrolling to the top. A camera result with no readable file
 * must send nothing. Message rows are found by a view id equal to the message id. Gallery,
 * registered under the "media" authority, answers every query with the one path in picked, which a
 * test sets before use.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import melrovio.stub.ChatMethods;
import melrovio.yemoney.nagrat.ImgActivity;
import melrovio.yemoney.nagrat.NagratActivity;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;

/** Issue 10: chat with support: send a text message and see it listed; send a picture from the gallery.
 *  Issue 26: save a shown picture, messages that arrive while the chat is open, older ones on scrolling up, the camera. */
public class NagratActivityTest extends AppTestBase {

    /**
     * Static so the provider instance Robolectric creates can read the path set by the test.
     */
    static String picked;

    /** The gallery's media store: one picture. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores every query argument and returns one row with a single _data column.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            c.addRow(new Object[]{picked});
            return c;
        }
        public String getType(Uri u) { return "image/jpeg"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Matches a server message by exact text or by image path prefix; returns null when none
     * matches.
     */
    private Map<String, String> sent(String part) {
        for (Map<String, String> m : server.area(ChatMethods.class).msgs)
            if (m.get("message").equals(part) || m.get("path_img").startsWith(part)) return m;
        return null;
    }

    /** The support chat, once it shows the messages the server holds. */
    private NagratActivity openChat() {
        if (!AppHelper.isClientLoggedIn(app)) login("101");
        NagratActivity a = Robolectric.buildActivity(NagratActivity.class).setup().get();
        // The chat is ready once it shows the two messages the server holds.
        await(() -> ((ViewGroup) a.findViewById(R.id.linemps)).getChildCount() == 2);
        return a;
    }

    /** The chat's row of the message the server received, once the chat shows it. */
    private View shown(NagratActivity a, String part) {
        await(() -> sent(part) != null);
        // The row's view id is the message id, so findViewById can find the row.
        int id = Integer.parseInt(sent(part).get("id"));
        await(() -> a.findViewById(id) != null);
        return a.findViewById(id);
    }

    @Test
    public void sendsTextAndSeesItListed() {
        NagratActivity a = openChat();
        ((EditText) a.findViewById(R.id.msgbox)).setText("السلام عليكم، عندي مشكلة في التسديد");
        a.findViewById(R.id.btnsend).performClick();
        View row = shown(a, "السلام عليكم، عندي مشكلة في التسديد");
        assertEquals("السلام عليكم، عندي مشكلة في التسديد", ((TextView) row.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void afterTheNativeLoginSendsPictureFromTheGallery() throws Exception {
        // Points the upload URL at the server.
        AppHelper.saveAppPref(app, "upload_url", server.url() + "1/upload");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.loginField.setText("demo");
        login.passwordField.setText("1234");
        login.findViewById(R.id.btnlogin).performClick();
        // The native login finishes asynchronously, so the chat opens only once the client is
        // logged in.
        await(() -> AppHelper.isClientLoggedIn(app));
        NagratActivity a = openChat();
        File img = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(img)) {
            // Writes a real 40×30 JPEG so the upload has a readable file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        picked = img.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        a.findViewById(R.id.iconmsgboxmore).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linicons1)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering with a media URI makes the app query Gallery, which returns picked.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The uploaded picture's path starts with the server's imgs/chat/ path.
        assertNotNull(shown(a, server.url() + "imgs/chat/").findViewById(R.id.img));
        Intent open = new Intent().putExtra("path", sent(server.url() + "imgs/chat/").get("path_img"));
        ImgActivity viewer = Robolectric.buildActivity(ImgActivity.class, open).setup().get();
        await(() -> viewer.imageView.getDrawable() != null);
        viewer.save(null);
        // After save, the folder under Pictures holds exactly one file.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "melrovio_yemoney_images");
        assertEquals(1, saved.list().length);
    }

    /** A support message as the push service stores it. */
    private void arrives(int id) {
        // Writes the id and server_msg_id with the same value, so the row's view id is that
        // number.
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("server_msg_id", id);
        v.put("message", "رسالة " + id);
        v.put("client_id", "101");
        v.put("emp_id", "7");
        new DatabaseHelper(app, "101").insertValues(v, "messagesex");
    }

    @Test
    public void emptyChatShowsMessagesThatArriveUntilItIsClosed() {
        login("101");
        ActivityController<NagratActivity> chat = Robolectric.buildActivity(NagratActivity.class).setup();
        NagratActivity a = chat.get();
        arrives(900);
        // Runs 2 seconds of main-looper time; the open chat must then show message 900.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(a.findViewById(900));
        // After pause, stop and destroy, message 901 must stay unshown even after 4 seconds.
        chat.pause().stop().destroy();
        arrives(901);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(a.findViewById(901));
    }

    @Test
    public void afterNewMessagesScrollingUpShowsTheOlderOnes() {
        login("101");
        // Stores 35 messages before opening; the chat shows only the newest, so row 5 is absent.
        for (int id = 1; id <= 35; id++) arrives(id);
        NagratActivity a = Robolectric.buildActivity(NagratActivity.class).setup().get();
        assertNull(a.findViewById(5));
        arrives(36);
        arrives(37);
        // Messages arriving after opening, 36 and 37, appear after 2 seconds of looper time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNotNull(a.findViewById(37));
        ScrollView scroll = a.findViewById(R.id.scroll);
        scroll.scrollTo(0, 0);
        // Scrolling to the top and dispatching scroll-changed must load the oldest message, id 1.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertNotNull(a.findViewById(1));
    }

    @Test
    public void cameraPictureThatCannotBeReadSendsNothing() {
        // Grants the camera permission so the camera icon starts the capture.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        NagratActivity a = openChat();
        // A path to a file that is never written.
        picked = new File(app.getCacheDir(), "none.jpg").getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        a.findViewById(R.id.iconmsgboxmore).performClick();
        ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linicons1)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
        // With an empty result and an unreadable file, nothing is added to the message list.
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.linmsgs)).getChildCount());
    }
}
