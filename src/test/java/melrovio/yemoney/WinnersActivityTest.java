/*
 * Walks a competition from the list page to an answer. The list is loaded through the page's
 * JavaScript bridge, and joining competition 1 opens the question screen. The answer is then sent
 * and stored on the server under the client and the competition.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import melrovio.stub.ChatMethods;
import melrovio.yemoney.yrbso.WinnersActivity;
import melrovio.yemoney.yrbso.WinnnerDoActivity;

/** Issue 10: open the competitions, join an open one and answer its question within its time. */
public class WinnersActivityTest extends AppTestBase {

    @Test
    public void answersCompetitionInTime() {
        login("101");
        WinnersActivity a = Robolectric.buildActivity(WinnersActivity.class).setup().get();
        // The page is taken as child 0 of the activity's content view.
        WebView page = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ((WinnersActivity.JsBridge) shadowOf(page).getJavascriptInterface("Android")).getDataW();
        // Calls getDataW as the page's script would; the reply comes back as an evaluated call to
        // the page's fillW function.
        await(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith("fillW("));
        a.gotowinner("1");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the join dialog starts the question screen, whose intent is then used to build
        // it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = nextStarted(a);
        assertEquals(WinnnerDoActivity.class.getName(), next.getComponent().getClassName());

        WinnnerDoActivity q = Robolectric.buildActivity(WinnnerDoActivity.class, next).setup().get();
        idle();
        assertTrue(((TextView) q.findViewById(R.id.txtq)).getText().toString().contains("عاصمة اليمن"));
        // The countdown text may show 119 or 120, which allows one tick between opening the screen
        // and reading it.
        assertTrue(((TextView) q.findViewById(R.id.txttime)).getText().toString().matches(".* 1(19|20) .*"));
        ((EditText) q.findViewById(R.id.answer)).setText("صنعاء");
        q.findViewById(R.id.btnanswer).performClick();
        await(q::isFinishing);
        // Answers are keyed "clientId|competitionId", so client 101 and competition 1 give
        // "101|1".
        assertEquals("صنعاء", server.area(ChatMethods.class).answers.get("101|1"));
    }
}
