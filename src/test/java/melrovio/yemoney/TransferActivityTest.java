package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Issue 6: a transfer to another account moves the balance. */
public class TransferActivityTest extends PayTestBase {

    @Test
    public void transferMovesTheBalanceToTheOtherAccount() {
        State.Client me = login("101");
        State.Client other = server.state.clients.get("102");
        View a = Robolectric.buildActivity(TransferActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.toclient_id, "102");
        type(a, R.id.amount, "1500");
        assertTrue(text(a, R.id.txtnumtoar).startsWith("ألف"));
        a.findViewById(R.id.btntransfer).performClick();
        confirm();
        await(() -> text(a, R.id.txtresult).contains("تم تحويل"));
        assertEquals(new BigDecimal("48500"), me.balance);
        assertEquals(new BigDecimal("11500"), other.balance);
    }
}
