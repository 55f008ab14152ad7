package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Issue 6: the Sadad kiosk pays a Yemen Mobile number its balance. */
public class SadadActivityTest extends PayTestBase {

    @Test
    public void payingANumberLowersTheBalanceByTheAmount() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(SadadActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.numbertel, "771002233");
        a.findViewById(R.id.linsecond).findViewWithTag("rasid").performClick();
        type(a, R.id.amount, "700");
        a.findViewById(R.id.btnbilln).performClick();
        confirm();
        await(() -> text(a, R.id.txtResponsebaga).contains("تمت العملية"));
        assertEquals(new BigDecimal("49300"), me.balance);
        assertEquals("49300", text(a, R.id.txtbalance));
        assertEquals("1", pay().line("771002233").typepaid);
    }
}
