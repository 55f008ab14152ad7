package melrovio.yemoney;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import melrovio.stub.PayMethods;

/** A number's packages: a second number without packages shows none of the first one's. */
public class BagatActivityTest extends AppTestBase {

    @Test
    public void numberWithoutPackagesShowsNoneOfThePreviousNumbers() {
        login("101");
        server.area(PayMethods.class).line("771111112").packages.add(Map.of("offerId", "1", "baga_key", "A1", "baga_name", "باقة شهرية"));
        BagatActivity a = Robolectric.buildActivity(BagatActivity.class).setup().get();
        LinearLayout cards = a.bagatListLayout;
        a.phoneInput.setText("771111112");
        a.queryBagat(null);
        await(() -> cards.getChildCount() == 1 && a.responseText.getText().toString().isEmpty());
        a.phoneInput.setText("771111114");
        a.queryBagat(null);
        // The wait keys on the status naming the new number, so the assertion runs only after that
        // reply has been shown.
        await(() -> a.statusText.getText().toString().contains("771111114") && a.responseText.getText().toString().isEmpty());
        assertEquals(0, cards.getChildCount());
    }
}
