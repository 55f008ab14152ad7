/*
 * Buys two e-cards as client 101. It checks that the popup holds one card label per card and that
 * the balance falls from 50000 to 39000.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Issue 6: e-cards bought are charged and their codes shown. */
public class BankArgamActivityTest extends PayTestBase {

    @Test
    public void buyingCardsShowsOneCodePerCard() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(BankArgamActivity.class).setup().get().getWindow().getDecorView();
        pick(a.findViewById(R.id.srvid), 3, 1);
        pick(a.findViewById(R.id.unitid), 3, 1);
        type(a, R.id.qty, "2");
        press(a, "شراء");
        confirm();
        String cards = popup();
        // Splitting on the label gives one more piece than there are labels, so two labels yield
        // three pieces.
        assertEquals(2, cards.split("رقم الكرت").length - 1);
        assertEquals(new BigDecimal("39000"), me.balance);
    }
}
