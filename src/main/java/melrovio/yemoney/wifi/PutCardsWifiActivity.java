/*
 * Lets the user paste Wi-Fi card codes for one network and unit and upload them in a single
 * request. onCreate reads the network and unit ids and names from the intent extras, then
 * setupViews shows them in the title and wires the add button and a text watcher. The watcher
 * keeps a live card count in infoView through updateCount. submitCards posts the raw text with
 * action "putcards" to "android/actionWifi". onServerResponse reports the server's success or
 * error message and clears the input only on success.
 */
package melrovio.yemoney.wifi;

import melrovio.yemoney.R;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class PutCardsWifiActivity extends AppCompatActivity implements ResponseListener {
    private Button addButton;
    private LinearLayout  container;
    private EditText descInput;
    private TextView titleView;
    private TextView infoView;
    private DatabaseHelper  helper;

    private String lastid = "0";

    private String[] serverArgs;
    private String networkId = "";
    private String unitId = "";
    private String unitName = "";
    private String networkName = "";

    public PutCardsWifiActivity() {

    }


    public void setupViews() {
        AppHelper.setupActionBar(this, "اضافة كروت الواي فاي", "putwificards");
        helper = new DatabaseHelper(this);
        infoView = (TextView) findViewById(R.id.tvinfo);
        container = (LinearLayout) findViewById(R.id.linparent);
        descInput = (EditText) findViewById(R.id.desc);
        addButton = (Button) findViewById(R.id.btnadd);
        titleView = (TextView) findViewById(R.id.tvtitle);
        // Relies on onCreate having filled the four fields from the extras first; a missing extra
        // just shows as an empty segment between the separators.
        titleView.setText(networkName+" | "+networkId+" | فئة "+unitName);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCards();
            }
        });

        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recounts on every edit, including the setText("") after a successful upload,
                // which brings the count back to 0.
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    /**
     * Counts non-empty tokens: the text is split on commas, spaces, semicolons and newlines, and
     * empty pieces from repeated separators are skipped. For "a1,b2\n\nc3" the pieces are a1, b2,
     * "" and c3, giving 3, and "a1;p1" counts as 2 because the semicolon also separates. Since the
     * first split already removes semicolons, the inner split returns the piece itself as
     * fields[0].
     */
    public void updateCount() {
        String text = descInput.getText().toString();
        int count = 0;
        if (text.length() > 0) {
            String regex = ",| |;|\\n";
            String[] entries = text.split(regex);

            for (String line: entries) {
                String[] fields = line.split(";");
                String username = fields[0];

                if (!username.equals("")) count++;

            }
        }

        infoView.setText("عدد الكروت: "+count);
    }


    public void submitCards() {

        String cardsText = descInput.getText().toString();
        // Text under four characters is rejected locally with a dialog and no request is sent.
        // Longer text goes to the server as typed, so the count shown is only a local figure.
        if (cardsText.length() < 4) {
            AppHelper.showMessageDialog(this, "", "من فضلك الصق الكروت في الحقل المخصص لذالك");
            return;
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("isserver", "1");
        data.put("networkid", networkId);
        data.put("unitid", unitId);
        data.put("action", "putcards");
        data.put("textcards", cardsText);

        String[] appurl = AppHelper.pairToArray("android/actionWifi", "POST");


        // The tag "putcatds" is matched in onServerResponse, so both spellings must stay identical
        // for the reply to be handled.
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, data, null, null, "putcatds");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);


    }


    /**
     * Does nothing, since this screen loads no data from the server.
     */
    public void refreshMyData() {

    }

    @Override
    public void onServerResponse(String result, String action, final String... args) {
        serverArgs = args;
        String error;
        try {
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            error = response.getString("error");

            // On success the server's "success" text is shown and the input is cleared. On error
            // the error text appears both in a dialog and in the toast below.
            if (error.equals("")) {

                if (action.equals("putcatds")) {
                    AppHelper.showMessageDialog(this, "", success);
                    descInput.setText("");
                }
            } else {
                if (action.equals("putcatds")) {
                    AppHelper.showMessageDialog(this, "", error);

                }
            }

        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!error.equals("")) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_put_cards_wifi);

        // Extras are read before setupViews because it builds the title from them; an absent key
        // keeps the field's "" default.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("netid") != null) {
                networkId = extras.getString("netid");
            }
            if (extras.get("unitid") != null) {
                unitId = extras.getString("unitid");
            }
            if (extras.get("netname") != null) {
                networkName = extras.getString("netname");
            }
            if (extras.get("unitname") != null) {
                unitName = extras.getString("unitname");
            }

        }
        setupViews();
    }

}
