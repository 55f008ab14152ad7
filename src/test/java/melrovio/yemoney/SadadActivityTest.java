/*
 * Drives the payment screen through Robolectric the way a user would. Each test logs in a client,
 * then fills the number and amount, picks options by tag and confirms. It waits for the screen's
 * reply before checking the client's balance on the server and what the screen shows.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import melrovio.stub.State;

/** Issue 6: the Sadad kiosk pays a Yemen Mobile number its balance; issue 24: southern Sabafon bill, voice commands. */
public class SadadActivityTest extends PayTestBase {

    @Test
    public void payingANumberLowersTheBalanceByTheAmount() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(SadadActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.numbertel, "771002233");
        // The option is found by its tag inside linsecond, not by id, so a renamed tag in the
        // layout breaks this lookup.
        a.findViewById(R.id.linsecond).findViewWithTag("rasid").performClick();
        type(a, R.id.amount, "700");
        a.findViewById(R.id.btnbilln).performClick();
        confirm();
        await(() -> text(a, R.id.txtResponsebaga).contains("تمت العملية"));
        // Client 101 starts at 50000, the balance SndfmeActivityTest reads, so 50000 less 700
        // gives 49300.
        assertEquals(new BigDecimal("49300"), me.balance);
        assertEquals("49300", text(a, R.id.txtbalance));
        // The payment row stored for the line must carry typepaid "1" for this choice of option.
        assertEquals("1", pay().line("771002233").typepaid);
    }

    @Test
    public void aSouthernSabafonPostpaidBillPaysTheAmountTyped() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(SadadActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.numbertel, "711002233");
        // The operator button, the option and the postpaid switch are clicked in this order, all
        // before the amount is typed.
        a.findViewById(R.id.linfbtns).findViewWithTag("sbay").performClick();
        a.findViewById(R.id.linsecond).findViewWithTag("rasid").performClick();
        a.findViewById(R.id.sabapostpaid).performClick();
        type(a, R.id.amount, "700");
        a.findViewById(R.id.btnbilln).performClick();
        confirm();
        await(() -> text(a, R.id.txtResponsebaga).contains("تمت العملية"));
        assertEquals(new BigDecimal("49300"), me.balance);
    }

    @Test
    public void theSpokenActivateFromBalanceWorksBeforeAnyButtonWasPressed() {
        login("101");
        SadadActivity s = Robolectric.buildActivity(SadadActivity.class).setup().get();
        // Feeds a finished speech result straight to onActivityResult, with no button pressed and
        // no number typed, so the spoken command meets the phone number check.
        s.onActivityResult(9, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("تفعيل من"))));
        // The reply asks for a correctly typed phone number, which shows the command was handled
        // and stopped at validation rather than ignored.
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
