/*
 * Pays an amount to a subscriber number at a company chosen from a list. On start it fetches the
 * companies from android/elect into a spinner, and send posts the chosen company id, subscriber
 * number and amount to the same endpoint. onServerResponse branches on the action name: a fetched
 * list may be saved to the local database, and a payment clears the inputs, refreshes the balance
 * when sent and shows the success text in an alert.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ElectActivity extends AppCompatActivity implements ResponseListener {
    private Spinner cmpSpinner;
    private EditText subNo;
    private EditText amount;
    /**
     * Kept in the same order as the spinner labels, so the selected position indexes the matching
     * company.
     */
    private ArrayList<HashMap<String, String>> cmps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elect);
        getSupportActionBar().hide();
        cmpSpinner = findViewById(R.id.cmpid);
        subNo = findViewById(R.id.subno);
        amount = findViewById(R.id.amount);
        HashMap<String, String> request = new HashMap<>();
        request.put("action", "getelectcmps");
        request.put("isserver", "0");
        ServerRequestTask apiTask = new ServerRequestTask(this, request, null, null, "getelectcmps");
        apiTask.resultHandler = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/elect", "POST"));
    }

    public void send(View view) {
        // All three must hold: companies have loaded, the subscriber number is not empty, and
        // AppHelper.isValidAmount accepts the amount. Otherwise nothing is sent.
        if (cmps.size() == 0 || subNo.getText().toString().equals("") || !AppHelper.isValidAmount(amount.getText().toString())) {
            Toast.makeText(this, "ادخل رقم المشترك والمبلغ", Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> request = new HashMap<>();
        request.put("action", "payelect");
        // The server gets the company id, not the label shown in the spinner.
        request.put("cmpid", cmps.get(cmpSpinner.getSelectedItemPosition()).get("id"));
        request.put("subno", subNo.getText().toString());
        request.put("amount", amount.getText().toString());
        ServerRequestTask apiTask = new ServerRequestTask(this, request, null, null, "payelect");
        apiTask.resultHandler = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/elect", "POST"));
    }

    @Override
    public void onServerResponse(String res, String name, String... data) {
        String msg = "";
        try {
            JSONObject jObj = new JSONObject(res);
            // getString throws when success or error is missing, which turns the reply into the
            // read-error toast.
            String success = jObj.getString("success");
            msg = jObj.getString("error");
            if (msg.equals("") && name.equals("getelectcmps")) {
                cmps = AppHelper.parseJsonData(jObj);
                // Saves under a table named after the action only when the first extra is "0". A
                // reply with no extras throws into the catch.
                if (data[0].equals("0")) new DatabaseHelper(this).saveTable(name, cmps);
                ArrayList<String> names = new ArrayList<>();
                for (HashMap<String, String> c : cmps) names.add(c.get("name"));
                cmpSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, names));
            } else if (msg.equals("") && name.equals("payelect")) {
                if (jObj.has("userbalance")) AppHelper.updateBalanceDisplay(this, jObj.getString("userbalance"), null);
                // Inputs are cleared only after a successful payment, so a failed one keeps them
                // for another try.
                subNo.setText("");
                amount.setText("");
                AppHelper.showAlertDialog(this, success, "ok", null);
            }
        } catch (Exception ex) {
            msg = "خطأ اثناء قراءة البيانات";
        }
        // The only toast, covering both server errors and parse failures.
        if (!msg.equals("")) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
