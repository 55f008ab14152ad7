/*
 * Exercises the myapp screens against the server's myapp endpoint, which loginToMyApp sets before
 * each case. The page's "App" bridge is called directly to save users and amounts and to read them
 * back as JSON text. ItemsActivity is driven through its search popup and its scroll listener.
 * Answers arrive asynchronously, so each step polls for the data it needs before asserting.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melrovio.stub.ChatMethods;
import melrovio.yemoney.myapp.ItemsActivity;
import melrovio.yemoney.myapp.MainMyAppActivity;
import melrovio.yemoney.myapp.ReportActivity;
import melrovio.yemoney.util.AppHelper;

/** Issue 10: in myapp add a user, see them listed, record an amount and see the user's statement. Issue 14: the items' search.
 *  Issue 25: the page's user search window, the items' next page. */
public class MainMyAppActivityTest extends AppTestBase {

    /** Each case runs as client 101 against the stand-in's myapp backend. */
    @Before
    public void loginToMyApp() {
        login("101");
        // Points the myapp URL preference at the server.
        AppHelper.saveAppPref(app, "myapp_url", server.url() + "myapp/action");
    }

    @Test
    public void addsUserRecordsAmountAndShowsReport() throws Exception {
        MainMyAppActivity a = Robolectric.buildActivity(MainMyAppActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        MainMyAppActivity.JsInterface js = (MainMyAppActivity.JsInterface) shadowOf(page).getJavascriptInterface("App");

        // Fields are name=value pairs joined with "&&&"; here id=0 is sent with the user's fields.
        js.conn("saveuser", "id=0&&&user_name=سالم احمد&&&user_mobile=777888999&&&user_pass=4321");
        // The third argument is the name searched. Polling until the mobile appears means the save
        // has landed.
        await(() -> js.getMyUsrs("0", "0", "سالم").contains("777888999"));
        // The page is told the outcome through setResult('saveuser','0').
        assertEquals("setResult('saveuser','0')", shadowOf(page).getLastEvaluatedJavascript());
        // The user id is taken from the first element of the JSON "data" array.
        String uid = new JSONObject(js.getMyUsrs("0", "0", "سالم")).getJSONArray("data").getJSONObject(0).getString("id");

        // LocalDate.toString gives the ISO form, for example 2024-01-31.
        js.conn("saveamount", "user_id=" + uid + "&&&amount=2500&&&amount_type=t&&&payan=دفعة اولى&&&amount_date=" + LocalDate.now());
        // The query is &-joined; df, dt and at are left empty.
        await(() -> js.getUsrAmts("uid=" + uid + "&df=&dt=&at=&lid=0").contains("2500"));
        assertEquals("2500", js.getSumAmount());

        // gotoreport starts ReportActivity, and report(null) is then called as a click with no
        // view.
        js.gotoreport("سالم احمد", uid);
        Intent next = nextStarted(a);
        ReportActivity r = Robolectric.buildActivity(ReportActivity.class, next).setup().get();
        r.report(null);
        LinearLayout box = r.findViewById(R.id.linmain);
        await(() -> box.getChildCount() == 1);
        // The statement is a WebView filled by loadDataWithBaseURL, whose HTML must hold the name,
        // the note and the amount.
        String html = shadowOf((WebView) box.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("سالم احمد") && html.contains("دفعة اولى") && html.contains("2500"));
    }

    @Test
    public void searchFindsAnItemNewerThanTheListsLast() {
        ItemsActivity a = Robolectric.buildActivity(ItemsActivity.class).setup().get();
        LinearLayout items = a.findViewById(R.id.linitems);
        await(() -> items.getChildCount() == 2);
        // Opens the search popup, which becomes the application's latest popup window.
        a.showWinow(null);
        View search = shadowOf(app).getLatestPopupWindow().getContentView();
        ((EditText) search.findViewById(R.id.tel)).setText("711222333");
        search.findViewById(R.id.btnsearchmain).performClick();
        // The search narrows the two items to the one with the searched mobile.
        await(() -> items.getChildCount() == 1);
        assertEquals("711222333", ((TextView) items.getChildAt(0).findViewById(R.id.txtmobile)).getText().toString());
    }

    @Test
    public void pageOpensUserSearchAndEachKeyShowsTheMatchesOnce() throws Exception {
        MainMyAppActivity a = Robolectric.buildActivity(MainMyAppActivity.class).setup().get();
        WebView page = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        MainMyAppActivity.JsInterface js = (MainMyAppActivity.JsInterface) shadowOf(page).getJavascriptInterface("App");
        // Syncs the users, then waits until the count reaches 1.
        js.conn("syncusrs", "");
        await(() -> js.getCountUsers().equals("1"));
        // showWindowUsrs is called off the main thread, as a WebView bridge call is, and joined.
        // idle() follows so the popup exists before it is read.
        Thread bridge = new Thread(() -> js.showWindowUsrs("pickuser"));
        bridge.start();
        bridge.join();
        idle();
        LinearLayout list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linlist);
        ((EditText) list.getChildAt(2)).setText("ع");
        ((EditText) list.getChildAt(2)).append("لي");
        assertEquals(4, list.getChildCount());
        assertEquals("1/علي المستخدم/777000111", ((TextView) list.getChildAt(3)).getText().toString());
    }

    @Test
    public void scrollingAgainWhileTheNextPageLoadsAddsItOnceOnTheSameThreads() {
        List<Map<String, String>> seeded = server.area(ChatMethods.class).myapps.get("101").items;
        // Copies the first seeded item under ids 3 to 42: 2 seeded plus 40 added gives 42.
        for (int id = 3; id <= 42; id++) {
            Map<String, String> item = new LinkedHashMap<>(seeded.get(0));
            item.put("id", "" + id);
            seeded.add(item);
        }
        ItemsActivity a = Robolectric.buildActivity(ItemsActivity.class).setup().get();
        LinearLayout items = a.findViewById(R.id.linitems);
        // The first page shows 40 items.
        await(() -> items.getChildCount() == 40);
        // Counts Volley's NetworkDispatcher threads before scrolling.
        long dispatchers = volleyThreads();
        ScrollView scroll = a.findViewById(R.id.scroll);
        scroll.scrollTo(0, 1000000);
        ViewTreeObserver observer = scroll.getViewTreeObserver();
        // Dispatches scroll-changed twice in a row, so the second arrives while the next page is
        // still loading.
        ReflectionHelpers.callInstanceMethod(observer, "dispatchOnScrollChanged");
        ReflectionHelpers.callInstanceMethod(observer, "dispatchOnScrollChanged");
        // Waits until no dialog is showing, so the load has finished.
        await(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // The 2 remaining items are added once, and no extra dispatcher threads were started.
        assertEquals(42, items.getChildCount());
        assertEquals(dispatchers, volleyThreads());
    }

    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }
}
