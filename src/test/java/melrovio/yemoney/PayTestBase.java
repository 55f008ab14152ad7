package melrovio.yemoney;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;

import melrovio.stub.PayMethods;

/** Issue 6 tests: AppTestBase plus the few steps every payment screen needs. */
public abstract class PayTestBase extends AppTestBase {

    protected PayMethods pay() {
        return server.area(PayMethods.class);
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the button showing this text. */
    protected static void press(View root, String label) {
        // Walks the whole view tree and clicks every button with this exact text, not only the
        // first.
        if (root instanceof Button && ((Button) root).getText().toString().equals(label)) root.performClick();
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            press(((ViewGroup) root).getChildAt(i), label);
        }
    }

    /** Waits for the spinner's list (first row = the hint) and picks row n. */
    protected void pick(Spinner spinner, int rows, int n) {
        // Waits for the exact row count so setSelection picks from the loaded list and not from an
        // empty or partial one.
        await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == rows);
        spinner.setSelection(n);
        // Selection listeners run through the main looper, so the screen reacts only after idle.
        idle();
    }

    /** Presses OK in the confirmation dialog the screen opened. */
    protected static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The text of the latest dialog built from a layout with a txtnotepopup view, once it shows. */
    protected String popup() {
        // Another dialog may be the latest one for a while, so the wait is for a dialog that holds
        // the popup text view.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtnotepopup) != null);
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtnotepopup)).getText().toString();
    }
}
