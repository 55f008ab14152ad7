/*
 * Adds an auto top-up rule through the form row of the rules list. It then opens the screen again
 * to check that the rule ran on a line below its minimum, and that the run is listed and charged.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Issue 6: an auto top-up rule added is stored and listed; issue 15: a rule under its minimum runs and its run is listed. */
public class SadidliActivityTest extends PayTestBase {

    @Test
    public void anAddedRuleIsListedAndRunsWhenTheLineIsUnderItsMinimum() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(SadidliActivity.class).setup().get().getWindow().getDecorView();
        ViewGroup rules = a.findViewById(R.id.linrequests);
        // Child 0 of the rules list is the entry form, so after a save the list holds two
        // children: the form and the stored rule.
        View form = rules.getChildAt(0);
        type(form, R.id.tel, "771234567");
        type(form, R.id.balance, "1000");
        type(form, R.id.amount, "500");
        form.findViewById(R.id.save).performClick();
        await(() -> rules.getChildCount() == 2);
        assertEquals("771234567", text(rules.getChildAt(1), R.id.tel));
        View again = Robolectric.buildActivity(SadidliActivity.class).setup().get().getWindow().getDecorView();
        again.findViewById(R.id.ops).performClick();
        ViewGroup runs = again.findViewById(R.id.linops);
        await(() -> runs.getChildCount() == 1);
        assertEquals(View.VISIBLE, runs.getVisibility());
        assertEquals(pay().rules.get("101").get(0).get("id"), text(runs.getChildAt(0), R.id.reqid));
        // The run shows the line's balance before and after. 567 is under the 1000 minimum, and
        // 567 plus the 500 top-up gives 1067, while the client pays 500, going from 50000 to
        // 49500.
        assertEquals("567=>1067", text(runs.getChildAt(0), R.id.balance));
        assertEquals(new BigDecimal("49500"), me.balance);
    }
}
