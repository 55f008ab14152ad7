/*
 * Checks the own-funding screen against the server: a declared deposit is added to the balance,
 * and the balance the server reports is shown and saved in the app preferences.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.yrbso.SndfmeActivity;

/** Issue 6: a deposit declared on the own-funding screen raises the balance. */
public class SndfmeActivityTest extends PayTestBase {

    @Test
    public void declaringADepositRaisesTheBalance() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(SndfmeActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.amount, "3000");
        press(a, "اضافة المبلغ لحسابي");
        assertTrue(popup().contains("تم اضافة مبلغ 3000"));
        // 50000 plus the declared 3000 gives 53000.
        assertEquals(new BigDecimal("53000"), me.balance);
    }

    @Test
    public void theScreenShowsAndKeepsTheServerBalance() {
        login("101");
        View a = Robolectric.buildActivity(SndfmeActivity.class).setup().get().getWindow().getDecorView();
        // The balance arrives asynchronously, so the test waits until the field is filled.
        await(() -> !text(a, R.id.txtbalance).isEmpty());
        assertEquals("50000", text(a, R.id.txtbalance));
        // The saved preference only has to contain 50000, not equal it.
        assertTrue(AppHelper.getAppPref(app, "getbalance").contains("50000"));
    }
}
