/*
 * Sends two SMS in turn, each followed by an ordered SMS_DELIVERED broadcast with a success
 * result. It then checks that the total toast count equals the number of reports.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import melrovio.yemoney.util.SmsSender;

/** A sent SMS's delivery report is shown once, however many were sent before it. */
public class SmsSenderTest extends AppTestBase {

    @Test
    public void eachDeliveryReportIsToastedOnce() {
        SmsSender sender = new SmsSender();
        for (int i = 0; i < 2; i++) {
            sender.send(app, "777000111", "رسالة");
            app.sendOrderedBroadcast(new Intent("SMS_DELIVERED"), null, null, null, Activity.RESULT_OK, null, null);
            idle();
        }
        // Two reports must show exactly two toasts; any more means a report was shown more than
        // once.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
