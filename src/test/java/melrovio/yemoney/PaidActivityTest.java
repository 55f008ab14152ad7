/*
 * Robolectric tests of PaidActivity's package purchase, its balance payment and its own number
 * check, plus the packages button of the operation form, run against the stub server with
 * PayTestBase's helpers. Each test logs in client 101 and builds the screen. It works on the decor
 * view so findViewById searches the whole window. It then checks the reply text, the client's
 * balance and what PayMethods recorded.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.math.BigDecimal;

import melrovio.stub.State;

/** Yemen Mobile packages in PaidActivity, and the screen's own number check. */
public class PaidActivityTest extends PayTestBase {

    @Test
    public void buyingAPackagePutsItOnTheNumber() {
        // login returns client 101's state object, whose balance is read after the purchase.
        State.Client me = login("101");
        View a = Robolectric.buildActivity(PaidActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.numbertel, "771004456");
        a.findViewById(R.id.btnQuery).performClick();
        // The offers spinner has three rows with the hint first; row 1 is the first offer, which
        // fills the amount with 2500.
        pick(a.findViewById(R.id.listOffers), 3, 1);
        assertEquals("2500", text(a, R.id.amount));
        a.findViewById(R.id.btnConfirmpaid).performClick();
        confirm();
        await(() -> text(a, R.id.txtResponsebaga).contains("تمت العملية"));
        // 47500 is the starting 50000 less the 2500 package; compareTo ignores BigDecimal scale,
        // unlike equals.
        assertEquals(0, me.balance.compareTo(new BigDecimal("47500")));
        // PayMethods keeps the lines it served; the bought package is recorded on the queried
        // number under its key.
        assertEquals("MB1001", pay().line("771004456").packages.get(0).get("baga_key"));
    }

    @Test
    public void billingTheBalanceTakesTheAmountAnOfferFilledIn() {
        State.Client me = login("101");
        View a = Robolectric.buildActivity(PaidActivity.class).setup().get().getWindow().getDecorView();
        type(a, R.id.numbertel, "771004456");
        a.findViewById(R.id.btnQuery).performClick();
        // Row 2 is the second offer, whose amount the balance button then charges.
        pick(a.findViewById(R.id.listOffers), 3, 2);
        a.findViewById(R.id.btnBillBalance).performClick();
        confirm();
        await(() -> text(a, R.id.txtResponsebaga).contains("تمت العملية"));
        // 48800 means 1200 was taken, the amount the picked offer filled in.
        assertEquals(0, me.balance.compareTo(new BigDecimal("48800")));
    }

    @Test
    public void aMalformedNumberIsCaughtBeforeAnyRequest() {
        login("101");
        View a = Robolectric.buildActivity(PaidActivity.class).setup().get().getWindow().getDecorView();
        // Five digits is too short, so the screen reports the error itself.
        type(a, R.id.numbertel, "77100");
        a.findViewById(R.id.btnQuery).performClick();
        assertEquals("قم بكتابة رقم التلفون بشكل صحيح", text(a, R.id.txtResponsebaga));
        idle();
        // After idle, PayMethods has recorded no line, so no request left the screen.
        assertTrue(pay().lines.isEmpty());
    }

    @Test
    public void thePackagesButtonOfTheOperationFormOpensThePackagesScreen() {
        login("101");
        Intent i = new Intent(app, OperationActivity.class).putExtra("op_id", "102").putExtra("op_name", "تسديد فاتورة")
                .putExtra("op_fields", "name_c,tel,anothersum").putExtra("op_detail", "تسديد فاتورة");
        OperationActivity form = Robolectric.buildActivity(OperationActivity.class, i).setup().get();
        // The packages button is visible on the bill form and starts BagatActivity.
        assertTrue(form.findViewById(R.id.btnBagat).isShown());
        form.findViewById(R.id.btnBagat).performClick();
        assertEquals(BagatActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }
}
