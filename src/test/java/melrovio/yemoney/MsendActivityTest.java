/*
 * Sends a remittance through MsendActivity and checks its number and stored receiver. It also
 * checks that the fee shown in the confirmation dialog equals what was taken from the balance
 * beyond the amount.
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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import melrovio.stub.State;

/** A remittance is charged (amount in rials + fee) and gets its number; the fee shown is the one charged. */
public class MsendActivityTest extends PayTestBase {

    @Test
    public void sendingARemittanceGivesItsNumberAndChargesTheFeeShown() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(MsendActivity.class).setup().get().getWindow().getDecorView();
        pick(a.findViewById(R.id.currency), 3, 2);
        pick(a.findViewById(R.id.transfid), 3, 1);
        type(a, R.id.amount, "250");
        type(a, R.id.sendername, "علي");
        type(a, R.id.rcvrmobile, "773334445");
        type(a, R.id.rcvrname, "صالح");
        press(a, "ارسال الحوالة");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Parses the fee as the number after the fee label in the dialog's message.
        Matcher shown = Pattern.compile("العمولة: *([\\d.]+)").matcher(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(shown.find());
        confirm();
        String note = popup();
        Map<String, String> op = server.state.ops.get(0);
        // The sale's popup note must contain the remittance number the server stored.
        assertTrue(note.contains(op.get("opitem_transno")));
        assertEquals("صالح", op.get("opitem_receiver"));
        // Charge beyond the amount: 50000 − 250 × 140 (35000) − the new balance. For example, a
        // balance of 14000 gives 1000.
        BigDecimal charged = new BigDecimal("50000").subtract(new BigDecimal(250 * 140)).subtract(me.balance);
        assertEquals(new BigDecimal(shown.group(1)), charged);
    }
}
