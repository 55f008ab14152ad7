/*
 * Lists agent locations fetched from the server and opens each one in a map app when tapped.
 * onCreate posts a "getplaces" request and registers itself as the task's resultHandler.
 * onServerResponse parses the JSON reply and adds one bordered TextView per place to placesLayout.
 * Any error message, from the server or from parsing, is shown in errorText.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements ResponseListener {

    public LinearLayout placesLayout;
    public TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        setTitle("أماكن الوكلاء");
        placesLayout = findViewById(R.id.linmaps);
        errorText = findViewById(R.id.txterrormaps);

        HashMap<String, String> params = new HashMap<>();
        params.put("key", AppHelper.secretKey);
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getplaces");
        requestTask.resultHandler = this;
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so it
        // does not wait behind other queued tasks.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/getPlaces", "POST"));
    }

    @Override
    public void onServerResponse(String response, String cmd, String... data) {
        String errorMsg;
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when "error" is absent, so a reply without that key ends in the
            // catch branch.
            errorMsg = jsonObject.getString("error");
            // Rows are read only when error is ""; otherwise the empty array skips the loop and
            // the message is shown below.
            JSONArray jsonArray = errorMsg.equals("") ? jsonObject.getJSONArray("data") : new JSONArray();
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject place = jsonArray.getJSONObject(i);
                // final so the click listener can capture it; each view keeps its own address.
                final String address = place.getString("customer_address");
                TextView placeView = new TextView(this);
                placeView.setText(place.getString("customer_name") + "\n" + address + "\n" + place.getString("customer_tel"));
                placeView.setPadding(6, 16, 6, 16);
                placeView.setBackgroundResource(R.drawable.bordershape);
                placeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A geo URI at 0,0 with a q query searches for the address text; for
                        // example, an address "Main St" becomes geo:0,0?q=Main%20St.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
                    }
                });
                placesLayout.addView(placeView);
            }
        } catch(Exception e) {
            // Any parse failure replaces the message, even when some rows were already added
            // before it.
            errorMsg = "خطأ اثناء قراءة البيانات";
        }
        if(!errorMsg.equals("")) {
            errorText.setText(errorMsg);
            errorText.setVisibility(View.VISIBLE);
        }
    }
}
