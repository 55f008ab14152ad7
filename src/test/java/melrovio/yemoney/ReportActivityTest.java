/*
 * Robolectric tests of the report screens: the statement shown in a WebView, the hasala collection
 * and its clearing, the daily ledger with paging, deposits, commission rates, notifications with
 * delete, and ads. Each test logs in client 101 and keeps its State.Client. When a test needs
 * ledger rows, book posts payments straight into server.state. The test opens the screen with no
 * intent, waits for its list or content, and checks the rows or HTML along with the client's
 * balance.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.math.BigDecimal;

import melrovio.stub.ReportMethods;
import melrovio.stub.State;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.yrbso.HasalaActivity;

/** The statement, hasala, daily entries, deposits, commissions, notifications and ads. */
public class ReportActivityTest extends AppTestBase {
    /**
     * Client 101 as logged in before each test; book posts against it and balance checks read it.
     */
    private State.Client me;

    @Before
    public void logIn() {
        me = login("101");
    }

    private <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** A payment as the stand-in books it: a debit ledger row (and the balance) of client 101. */
    private void book(String amount, String service, String payan) {
        synchronized (server.state) {
            // nextId supplies the row's id; bookings of 1000 and 2000 leave the balance at 47000,
            // as the statement test checks.
            server.state.post(me, new BigDecimal(amount), "2", service, payan, server.state.nextId());
        }
    }

    private ListAdapter listed(Activity a) {
        // Waits for the listnotes list to get its adapter before returning it.
        ListView list = a.findViewById(R.id.listnotes);
        await(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    private String row(ListAdapter adapter, int i, int id) {
        // Builds row i with no recycled view and no parent, then reads the text of view id inside
        // it.
        return ((TextView) adapter.getView(i, null, null).findViewById(id)).getText().toString();
    }

    @Test
    public void statementListsPaymentAndTransferWithClosingBalance() {
        book("1000", "yem", "تسديد رصيد يمن موبايل 777123456");
        book("2000", "transfer", "تحويل الى حساب 102");
        ReportActivity a = open(ReportActivity.class);
        // table with a null view builds the statement, which appears as a WebView in the first
        // child of linrptdetail.
        a.table(null);
        LinearLayout result = a.findViewById(R.id.linrptdetail);
        ShadowWebView web = shadowOf((WebView) result.getChildAt(0));
        // Waits for HTML to be loaded into the WebView before reading it.
        await(() -> web.getLastLoadDataWithBaseURL() != null);
        String html = web.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("رصيد سابق") && html.contains("777123456") && html.contains("تحويل الى حساب 102"));
        // The closing balance cell spans three columns and holds 50000 less 1000 and 2000,
        // formatted by AppHelper and followed by a space.
        assertTrue(html.contains("<td colspan=\"3\">" + AppHelper.formatAmount(new BigDecimal("47000")) + " "));
        assertEquals("47000", State.plain(me.balance));
    }

    @Test
    public void emptyDateRangeShowsNoData() {
        ReportActivity a = open(ReportActivity.class);
        ((TextView) a.findViewById(R.id.datefrom)).setText("2020-01-01");
        ((TextView) a.findViewById(R.id.dateto)).setText("2020-01-31");
        // No ledger rows fall in January 2020, so report shows the no-data toast and adds nothing
        // to linrptdetail.
        a.report(null);
        await(() -> "لم يتم العثور على بيانات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((LinearLayout) a.findViewById(R.id.linrptdetail)).getChildCount());
    }

    @Test
    public void hasalaShowsTheCollectionAndClearingZeroesIt() {
        book("1000", "yem", "تسديد رصيد يمن موبايل 777123456");
        HasalaActivity a = open(HasalaActivity.class);
        TextView sum = a.findViewById(R.id.txtsum);
        a.report(null);
        // The total of 20 is 2 percent of the 1000 booked.
        await(() -> sum.getText().toString().equals("الاجمالي: 20"));
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.lindtl)).getChildCount());
        // clear opens a dialog of options; tapping txtw clears the collection.
        a.clear(null);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        options.findViewById(R.id.txtw).performClick();
        // Clearing credits the 20: 50000 less 1000 plus 20 gives 49020.
        await(() -> State.plain(me.balance).equals("49020"));
        a.report(null);
        // A fresh report after clearing totals 0.
        await(() -> sum.getText().toString().equals("الاجمالي: 0"));
    }

    @Test
    public void dailyListsTheLedgerNewestFirst() {
        book("1000", "yem", "تسديد رصيد يمن موبايل 777123456");
        ListAdapter rows = listed(open(DailyActivity.class));
        // Two rows, the booking and one earlier entry; newest first puts the booking at row 0.
        assertEquals(2, rows.getCount());
        assertEquals("تسديد رصيد يمن موبايل 777123456", row(rows, 0, R.id.txtpayan));
        assertEquals("عليه 1000", row(rows, 0, R.id.txtamount));
    }

    @Test
    public void dailyLoadMoreAfterTheLastPageKeepsTheList() {
        DailyActivity a = open(DailyActivity.class);
        ListAdapter rows = listed(a);
        // Loads more twice past the last page, waiting each time until the load-more text is gone.
        for (int i = 0; i < 2; i++) {
            a.loadDaily("loadmore");
            await(() -> a.loadMoreText.getVisibility() == View.GONE);
        }
        // assertSame shows the adapter object was not swapped, so the list already shown stayed in
        // place.
        assertSame(rows, a.listNotes.getAdapter());
    }

    @Test
    public void depositsListTheDeposits() {
        book("1000", "yem", "تسديد رصيد يمن موبايل 777123456");
        ListAdapter rows = listed(open(PaidsActivity.class));
        // The booking is a debit, so only the one deposit of 50000 is listed.
        assertEquals(1, rows.getCount());
        assertEquals("له 50000", row(rows, 0, R.id.txtamount));
    }

    @Test
    public void commissionsListTheClientsRates() {
        ListAdapter rows = listed(open(MyPrcntsActivity.class));
        // Six rates, the first showing its service name and 2 %.
        assertEquals(6, rows.getCount());
        assertEquals("يمن موبايل", row(rows, 0, R.id.txtname));
        assertEquals("2 %", row(rows, 0, R.id.txtprcnt));
    }

    @Test
    public void notificationsListAndDelete() {
        NotesActivity a = open(NotesActivity.class);
        ListAdapter rows = listed(a);
        assertEquals(2, rows.getCount());
        assertEquals("تنبيه", row(rows, 0, R.id.txttitle));
        // Clicking the first row's delete view removes it; the same adapter then counts 1.
        rows.getView(0, null, null).findViewById(R.id.txtdelete).performClick();
        await(() -> rows.getCount() == 1);
        // The server's ReportMethods notes are down to one as well.
        assertEquals(1, server.area(ReportMethods.class).notes.size());
    }

    @Test
    public void adsShowTheServersAds() {
        AdsActivity a = open(AdsActivity.class);
        LinearLayout ads = a.findViewById(R.id.linads);
        // Waits for the single ad, then checks its text.
        await(() -> ads.getChildCount() == 1);
        assertTrue(((TextView) ads.getChildAt(0).findViewById(R.id.txt)).getText().toString().contains("خدمات السداد"));
    }
}
