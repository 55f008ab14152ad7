/*
 * Follows wifi cards from stock to sale. The first test adds a unit to the client's only network,
 * pastes three cards for it, and sells one in the kiosk. It then checks the stock row, the sale
 * popup's note and the server balance. The second test changes a card's status on the server and
 * checks that refreshMyData redraws the stock and cards screens without adding rows. Lists fill
 * asynchronously, so rows are found by polling for their text, and each screen is opened from the
 * intent the previous one started.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import melrovio.yemoney.wifi.KabinaWifi;
import melrovio.yemoney.wifi.MyWifiNetsActivity;
import melrovio.yemoney.wifi.PutCardsWifiActivity;
import melrovio.stub.ManageMethods;
import melrovio.stub.State;
import melrovio.yemoney.wifi.WifiCardsActivity;
import melrovio.yemoney.wifi.WifiGallaryActivity;
import melrovio.yemoney.wifi.WifiUnitsActivity;

/** Issue 8: a unit added to a network gets pasted cards, the stock shows them, the kiosk sells one and the stock falls.
 *  Issue 27: the stock and the cards list shown anew on refresh. */
public class KabinaWifiTest extends AppTestBase {

    /**
     * The intent must be given; unlike HomeActivityTest's open, no default intent is made.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void alertSaying(String part) {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(part);
        });
        // Dismissing the alert makes isShowing false, so the next alertSaying cannot be satisfied
        // by this dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** The first row of the list whose text starts with text, once it is shown. */
    private View row(ViewGroup list, String text) {
        // A row may be a plain TextView or a layout holding a txtrem text. Children with neither
        // are skipped.
        View[] found = new View[1];
        await(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View v = list.getChildAt(i);
                TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.txtrem);
                if (t != null && t.getText().toString().startsWith(text)) found[0] = v;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void cardsPastedForANewUnitAreSoldByTheKiosk() {
        login("101");
        MyWifiNetsActivity nets = open(MyWifiNetsActivity.class, new Intent(app, MyWifiNetsActivity.class));
        ViewGroup netList = nets.findViewById(R.id.linparent);
        // Client 101 has exactly one network here.
        await(() -> netList.getChildCount() == 1);
        netList.getChildAt(0).findViewById(R.id.btnunits).performClick();
        WifiUnitsActivity units = open(WifiUnitsActivity.class, nextStarted(nets));
        ((EditText) units.findViewById(R.id.unit)).setText("ساعة");
        ((EditText) units.findViewById(R.id.price)).setText("150");
        units.findViewById(R.id.btnsave).performClick();
        alertSaying("تم اضافة الفئة");

        netList.getChildAt(0).findViewById(R.id.btnreport).performClick();
        Intent stock = nextStarted(nets);
        WifiGallaryActivity gallery = open(WifiGallaryActivity.class, stock);
        // The new unit's stock row starts with "0 " because it has no cards yet; its add button
        // opens the paste screen.
        row(gallery.findViewById(R.id.linparent), "0 ").findViewById(R.id.btnadd).performClick();
        PutCardsWifiActivity put = open(PutCardsWifiActivity.class, nextStarted(gallery));
        ((EditText) put.findViewById(R.id.desc)).setText("c1001\nc1002\nc1003");
        assertEquals("عدد الكروت: 3", ((TextView) put.findViewById(R.id.tvinfo)).getText().toString());
        put.findViewById(R.id.btnadd).performClick();
        alertSaying("تم اضافة 3 كرت");
        // Reopening the stock from the same intent must show the row now starting with "3 ".
        row(open(WifiGallaryActivity.class, stock).findViewById(R.id.linparent), "3 ");

        // Reuses ClientsActivityTest.click to tap the kiosk button by its label.
        ClientsActivityTest.click(nets.findViewById(android.R.id.content), "كابينة بيع كروت الواي فاي");
        KabinaWifi kiosk = open(KabinaWifi.class, nextStarted(nets));
        ViewGroup kioskList = kiosk.findViewById(R.id.linparent);
        // Picks the network, then the unit's row, then confirms the sale in the alert.
        row(kioskList, "الأمل نت").performClick();
        row(kioskList, "فئة ساعة").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The popup's note must name c1001, the first card pasted.
        await(() -> {
            View popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            return popup != null && ((TextView) popup.findViewById(R.id.txtnotepopup)).getText().toString()
                    .contains("اسم المستخدم: c1001");
        });
        // The stock row drops to "2 " and its paid label reports one sold.
        View after = row(open(WifiGallaryActivity.class, stock).findViewById(R.id.linparent), "2 ");
        assertEquals("تم بيع 1", ((TextView) after.findViewById(R.id.txtpaid)).getText().toString());
        // The server balance drops by the unit price: 50000 − 150 = 49850.
        assertEquals("49850", server.state.clients.get("101").balance.toPlainString());
    }

    @Test
    public void refreshShowsTheStockAndTheCardsAnew() {
        login("102");
        // Client 102's network 2 has a unit whose stock row starts with "2 ".
        WifiGallaryActivity gallery = open(WifiGallaryActivity.class, new Intent(app, WifiGallaryActivity.class).putExtra("netid", "2"));
        ViewGroup stock = gallery.findViewById(R.id.linparent);
        row(stock, "2 ").findViewById(R.id.txtunit).performClick();
        WifiCardsActivity cards = open(WifiCardsActivity.class, nextStarted(gallery));
        ViewGroup list = cards.findViewById(R.id.linparent);
        await(() -> list.getChildCount() == 2);
        // Marks card 211 with status "1" directly on the server.
        State.find(server.area(ManageMethods.class).cards, "id", "211").put("status", "1");

        // After refreshing, the sold count changes while the row count stays 2, so the stock is
        // redrawn rather than appended to.
        gallery.refreshMyData();
        await(() -> ((TextView) stock.getChildAt(0).findViewById(R.id.txtpaid)).getText().toString().equals("تم بيع 1"));
        assertEquals(2, stock.getChildCount());
        // The same applies to the cards list: the first card's status text changes and there are
        // still 2 rows.
        cards.refreshMyData();
        await(() -> ((TextView) list.getChildAt(0).findViewById(R.id.tvstatus)).getText().toString().equals("ابتاع"));
        assertEquals(2, list.getChildCount());
    }
}
