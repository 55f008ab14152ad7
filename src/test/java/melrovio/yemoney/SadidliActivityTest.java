package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 6: an auto top-up rule added is stored and listed. */
public class SadidliActivityTest extends PayTestBase {

    @Test
    public void anAddedRuleIsListed() {
        login("101");
        View a = Robolectric.buildActivity(SadidliActivity.class).setup().get().getWindow().getDecorView();
        ViewGroup rules = a.findViewById(R.id.linrequests);
        View form = rules.getChildAt(0);
        type(form, R.id.tel, "771234567");
        type(form, R.id.balance, "100");
        type(form, R.id.amount, "500");
        form.findViewById(R.id.save).performClick();
        await(() -> rules.getChildCount() == 2);
        assertEquals("771234567", text(rules.getChildAt(1), R.id.tel));
        assertEquals("500", pay().rules.get("101").get(0).get("amount"));
    }
}
