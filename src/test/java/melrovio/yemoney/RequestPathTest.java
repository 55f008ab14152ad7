/*
 * Robolectric tests of ServerRequestTask carrying a request from a PlaceActivity to the stub
 * server and handing the reply to the task's resultHandler. send swaps in a handler that stores
 * each reply in the reply field. The tests then wait for reply and check the session token check,
 * the local cache and its isserver bypass, and the action kept as tag. They also cover caching of
 * electric companies, the no-network message and the nologin path that ends the session.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.yrbso.LginActivity;

/** A screen's request through ServerRequestTask to the stand-in and back to the screen's listener. */
public class RequestPathTest extends AppTestBase {
    /**
     * Set by the handler: index 0 is the result text, 1 the first addition value, which is 1 for a
     * cache read and 0 for a server read, and 2 the tag, which carries the action.
     */
    private String[] reply;

    private void send(PlaceActivity screen, HashMap<String, String> params, String action, String method) {
        // Cleared before each send so the await that follows waits for this request's reply, not
        // the previous one.
        reply = null;
        ServerRequestTask task = new ServerRequestTask(screen, params, null, null, action);
        // Replacing resultHandler makes the test, not the screen, receive the reply.
        task.resultHandler = (result, tag, addition) -> reply = new String[]{result, addition[0], tag};
        // Runs on the thread pool executor; pairToArray packs the server method and POST as the
        // task's parameters.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray(method, "POST"));
    }

    private PlaceActivity screen() {
        return Robolectric.buildActivity(PlaceActivity.class).setup().get();
    }

    @Test
    public void theServerChecksTheTokenAndTheReplyReachesTheListener() {
        login("101");
        send(screen(), new HashMap<>(), "getbalance", "android/getBalance");
        await(() -> reply != null);
        // A balance in the reply shows the server accepted client 101's session.
        assertTrue(reply[0], reply[0].contains("50000"));
    }

    @Test
    public void aReadIsServedFromTheLocalCacheUnlessIsserverIsSet() {
        login("101");
        PlaceActivity screen = screen();
        HashMap<String, String> row = new HashMap<>();
        row.put("id", "9");
        row.put("customer_name", "نسخة محفوظة");
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        rows.add(row);
        // Saves a cached row under getplaces, the same action the request then uses.
        new DatabaseHelper(app).saveTable("getplaces", rows);

        send(screen, new HashMap<>(), "getplaces", "android/getPlaces");
        await(() -> reply != null);
        // Without isserver the read comes from the cache: addition 1 and the cached name.
        assertEquals("1", reply[1]);
        assertTrue(reply[0].contains("نسخة محفوظة"));

        HashMap<String, String> fresh = new HashMap<>();
        // isserver 1 sends the read to the server: addition 0 and no cached name.
        fresh.put("isserver", "1");
        send(screen, fresh, "getplaces", "android/getPlaces");
        await(() -> reply != null);
        assertEquals("0", reply[1]);
        assertFalse(reply[0].contains("نسخة محفوظة"));
    }

    @Test
    public void aNetworkListVariantFetchedFromTheServerKeepsItsAction() {
        login("101");
        send(screen(), new HashMap<>(), "getnetworksfav", "android/getWifiNetworks");
        await(() -> reply != null);
        // The tag handed back is the action sent, getnetworksfav.
        assertEquals("getnetworksfav", reply[2]);
    }

    @Test
    public void electricCompaniesSharingAClientIdAreAllCached() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String id : new String[]{"1", "2"}) {
            HashMap<String, String> row = new HashMap<>();
            row.put("id", id);
            row.put("name", "شركة " + id);
            // Both rows share client_id 0 but have ids 1 and 2; a count of 2 shows neither
            // replaced the other.
            row.put("client_id", "0");
            rows.add(row);
        }
        DatabaseHelper db = new DatabaseHelper(app);
        db.saveTable(db.electCmpsAction, rows);
        assertEquals(2, db.countRows(db.electCmpsAction));
    }

    @Test
    public void withNoNetworkAndNoCacheTheScreenGetsTheNoConnectionMessage() {
        login("101");
        PlaceActivity screen = screen();
        // With no active network the task sees no connection, and the listener gets the
        // no-connection text.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        send(screen, new HashMap<>(), "getplaces", "android/getPlaces");
        await(() -> reply != null);
        assertTrue(reply[0], reply[0].contains("لا يوجد اتصال بالانترنت!"));
    }

    @Test
    public void aNologinReplyWipesTheSessionAndOpensTheLogin() {
        login("101");
        // Overwrites the saved session so the server answers with nologin.
        AppHelper.saveSharedString(app, "session", "expired");
        PlaceActivity screen = screen();
        send(screen, new HashMap<>(), "getbalance", "android/getBalance");
        // Waits until the session is wiped; the listener is never called, and the next screen
        // started is the login activity.
        await(() -> !AppHelper.isClientLoggedIn(app));
        assertEquals(null, reply);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LginActivity.class.getName(), next.getComponent().getClassName());
    }
}
