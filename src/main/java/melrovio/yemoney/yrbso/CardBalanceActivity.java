/*
 * Loads the cards on the server into a spinner on start, and send buys the selected one. Both
 * requests go to android/cardBalance with the action in the body and as the task's action, and
 * onServerResponse branches on that action. A purchase refreshes the shown balance when the reply
 * has one and shows the success text with the card.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CardBalanceActivity extends AppCompatActivity implements ResponseListener {
    private Spinner cardSpinner;
    private TextView cardText;
    /**
     * Kept in the same order as the spinner labels, so the selected position indexes the matching
     * card.
     */
    private ArrayList<HashMap<String, String>> cards = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_balance);
        getSupportActionBar().hide();
        cardSpinner = findViewById(R.id.cardid);
        cardText = findViewById(R.id.txtcard);
        // The only request made on start. Buying waits for the user.
        request("getcards", null);
    }

    private void request(String action, String cardId) {
        HashMap<String, String> request = new HashMap<>();
        request.put("action", action);
        request.put("isserver", "1");
        if (cardId != null) request.put("cardid", cardId);
        ServerRequestTask apiTask = new ServerRequestTask(this, request, null, null, action);
        apiTask.resultHandler = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/cardBalance", "POST"));
    }

    public void send(View view) {
        // Does nothing until at least one card has loaded.
        if (cards.size() > 0) request("buycard", cards.get(cardSpinner.getSelectedItemPosition()).get("id"));
    }

    @Override
    public void onServerResponse(String res, String name, String... data) {
        String msg = "";
        try {
            JSONObject jObj = new JSONObject(res);
            // getString throws when success or error is missing, so such a reply ends in the
            // read-error toast.
            String success = jObj.getString("success");
            msg = jObj.getString("error");
            // A non-empty error skips both branches and is toasted at the end.
            if (msg.equals("") && name.equals("getcards")) {
                cards = AppHelper.parseJsonData(jObj);
                ArrayList<String> names = new ArrayList<>();
                // Label is name and price, for example "X - 1000".
                for (HashMap<String, String> c : cards) names.add(c.get("name") + " - " + c.get("price"));
                cardSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, names));
            } else if (msg.equals("") && name.equals("buycard")) {
                if (jObj.has("userbalance")) AppHelper.updateBalanceDisplay(this, jObj.getString("userbalance"), null);
                // A reply without a card key throws into the catch after the balance may already
                // be updated.
                cardText.setText(success + "\n" + jObj.getString("card"));
            }
        } catch (Exception ex) {
            msg = "خطأ اثناء قراءة البيانات";
        }
        // The only toast, covering both server errors and parse failures.
        if (!msg.equals("")) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
