/*
 * Runs two purchases from the yrbso screens as client 101 and checks what is taken from the server
 * balance. An electricity bill of 1500 is paid for subscriber 445566, whose number must appear in
 * the result dialog. A balance card is bought with the spinner's default selection and costs 500.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

import melrovio.stub.State;
import melrovio.yemoney.yrbso.CardBalanceActivity;
import melrovio.yemoney.yrbso.ElectActivity;

/** Issue 10: pay an electricity bill at the kiosk; buy a balance card. */
public class ElectCardBalanceActivityTest extends AppTestBase {

    @Test
    public void paysElectricityBill() {
        State.Client c = login("101");
        BigDecimal before = c.balance;
        ElectActivity a = Robolectric.buildActivity(ElectActivity.class).setup().get();
        Spinner cmps = a.findViewById(R.id.cmpid);
        // The company list comes from the server; two entries means it has arrived, and entry 1 is
        // picked.
        await(() -> cmps.getAdapter() != null && cmps.getAdapter().getCount() == 2);
        cmps.setSelection(1);
        ((EditText) a.findViewById(R.id.subno)).setText("445566");
        ((EditText) a.findViewById(R.id.amount)).setText("1500");
        a.findViewById(R.id.btnpay).performClick();
        // The result appears in an alert once the payment reply is handled.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains("445566"));
        // The bill comes off the opening balance, so a 50000 balance would end at 48500.
        assertEquals(before.subtract(new BigDecimal("1500")), c.balance);
    }

    @Test
    public void buysBalanceCard() {
        State.Client c = login("101");
        BigDecimal before = c.balance;
        CardBalanceActivity a = Robolectric.buildActivity(CardBalanceActivity.class).setup().get();
        Spinner cards = a.findViewById(R.id.cardid);
        // Three entries means the card list has loaded.
        await(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3);
        a.findViewById(R.id.btnbuy).performClick();
        TextView card = a.findViewById(R.id.txtcard);
        // The card's code shows in txtcard once the purchase reply arrives.
        await(() -> card.getText().toString().contains("رقم الكرت"));
        assertEquals(before.subtract(new BigDecimal("500")), c.balance);
    }
}
