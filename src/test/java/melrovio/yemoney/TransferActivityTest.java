/*
 * Makes a transfer between two seeded clients through the transfer screen. It checks the amount
 * shown in words, that the confirmation names the receiving account, and that both balances move
 * by the amount.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Issue 6: a transfer to another account moves the balance; the confirmation names the account typed (issue 24). */
public class TransferActivityTest extends PayTestBase {

    @Test
    public void transferMovesTheBalanceToTheOtherAccount() {
        State.Client me = login("101");
        State.Client other = server.state.clients.get("102");
        View a = Robolectric.buildActivity(TransferActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.toclient_id, "102");
        type(a, R.id.amount, "1500");
        // Typing 1500 shows the amount in Arabic words, whose first word is the word for thousand.
        assertTrue(text(a, R.id.txtnumtoar).startsWith("ألف"));
        a.findViewById(R.id.btntransfer).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The confirmation must carry the name the server holds for account 102.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(other.info.get("name")));
        confirm();
        await(() -> text(a, R.id.txtresult).contains("تم تحويل"));
        assertEquals(new BigDecimal("48500"), me.balance);
        // 50000 less 1500 is 48500; the receiver ends at 11500, so it must start at 10000.
        assertEquals(new BigDecimal("11500"), other.balance);
    }
}
