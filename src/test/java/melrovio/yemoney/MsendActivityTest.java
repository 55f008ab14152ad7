package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;
import java.util.Map;

import melrovio.stub.State;

/** Issue 6: a remittance is charged (amount in rials + fee) and gets its number. */
public class MsendActivityTest extends PayTestBase {

    @Test
    public void sendingARemittanceGivesItsNumber() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(MsendActivity.class).setup().get().getWindow().getDecorView();
        pick(a.findViewById(R.id.currency), 3, 2);
        pick(a.findViewById(R.id.transfid), 3, 1);
        type(a, R.id.amount, "100");
        type(a, R.id.sendername, "علي");
        type(a, R.id.rcvrmobile, "773334445");
        type(a, R.id.rcvrname, "صالح");
        press(a, "ارسال الحوالة");
        await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        String note = popup();
        Map<String, String> op = server.state.ops.get(0);
        assertTrue(note.contains(op.get("opitem_transno")));
        assertEquals("صالح", op.get("opitem_receiver"));
        assertEquals(new BigDecimal("35800"), me.balance);
    }
}
