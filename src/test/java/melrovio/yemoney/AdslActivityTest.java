/*
 * Drives AdslActivity through billAdsl, then waits for the result text and checks the server's
 * state: the client's balance, the line's amount due, the ledger size and the operations list.
 * Client 101 starts at 50000, as the refused-payment test confirms.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Landline/ADSL bills, and a payment the balance cannot cover. */
public class AdslActivityTest extends PayTestBase {

    /**
     * Picks the ADSL option before the number and amount are typed, then submits and accepts the
     * confirmation. It returns the decor view so callers can read txtresult.
     */
    private View billAdsl(String amount) {
        View a = Robolectric.buildActivity(AdslActivity.class).setup().get().getWindow().getDecorView();
        a.findViewById(R.id.radioadsl).performClick();
        type(a, R.id.numbertel, "01234567");
        type(a, R.id.amount, amount);
        a.findViewById(R.id.btnbill).performClick();
        confirm();
        return a;
    }

    @Test
    public void payingAnAdslBillChargesIt() {
        State.Client me = login("101");
        View a = billAdsl("1700");
        await(() -> text(a, R.id.txtresult).contains("تمت العملية"));
        // A balance of 50000 less a 1700 bill leaves 48300.
        assertEquals(new BigDecimal("48300"), me.balance);
        assertEquals(BigDecimal.ZERO, pay().line("01234567").due);
    }

    @Test
    public void aPaymentAboveTheBalanceIsRefusedAndChangesNothing() {
        State.Client me = login("101");
        // The ledger size is read before paying, so the test can show that no row was posted.
        int rows = server.state.ledger.size();
        View a = billAdsl("60000");
        await(() -> text(a, R.id.txtresult).contains("رصيدك غير كافي"));
        assertEquals(new BigDecimal("50000"), me.balance);
        assertEquals(rows, server.state.ledger.size());
        assertTrue(server.state.ops.isEmpty());
    }
}
