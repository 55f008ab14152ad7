/*
 * Posts one 1000 ledger entry for client 101 and checks that HasalaActivity's report shows it as
 * one row. It then reruns the report for a past date range with no entries. When the no-data toast
 * appears, the earlier row must be gone.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import melrovio.stub.State;
import melrovio.yemoney.yrbso.HasalaActivity;

/** Issue 22: the hasala report of the yrbso part. */
public class HasalaActivityTest extends AppTestBase {

    @Test
    public void aSecondReportWithNoRowsClearsTheRowsShown() {
        State.Client me = login("101");
        // Locks the state as login does, because the server's request threads share it.
        synchronized (server.state) {
            server.state.post(me, new BigDecimal("1000"), "2", "yem", "تسديد رصيد يمن موبايل 777123456", server.state.nextId());
        }
        HasalaActivity a = Robolectric.buildActivity(HasalaActivity.class).setup().get();
        LinearLayout rows = a.findViewById(R.id.lindtl);
        a.report(null);
        await(() -> rows.getChildCount() == 1);
        ((TextView) a.findViewById(R.id.datefrom)).setText("2020-01-01");
        ((TextView) a.findViewById(R.id.dateto)).setText("2020-01-31");
        a.report(null);
        await(() -> "لم يتم العثور على بيانات".equals(ShadowToast.getTextOfLatestToast()));
        // The second, empty reply must clear the row, not leave the first report's row in place.
        assertEquals(0, rows.getChildCount());
    }
}
