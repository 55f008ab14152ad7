/*
 * Shows a list of places fetched from the server and lets the user pick one as the current
 * customer. onCreate binds three views and calls loadPlaces, which clears the list, shows the
 * loading label and starts an asynchronous POST tagged "getplaces" with this activity as result
 * handler. onServerResponse parses the JSON reply, adds one tappable row per entry and shows any
 * error text. Tapping the error text calls loadPlaces again as a retry. Picking a row stores that
 * entry's fields through AppHelper.saveCustomerInfo and opens MainActivity.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceActivity extends AppCompatActivity implements ResponseListener {
    
    public LinearLayout placesLayout;
    public TextView errorText;
    public TextView loadingText;
    
    /**
     * Resets the screen before each request so a retry never leaves rows from an earlier response
     * on screen: the error is hidden, the loading label is shown and all rows are removed.
     */
    public void loadPlaces() {
        errorText.setVisibility(View.GONE);
        loadingText.setVisibility(View.VISIBLE);
        placesLayout.removeAllViews();
        HashMap<String, String> params = new HashMap<>();
        params.put("key", AppHelper.secretKey);
        
        // The tag "getplaces" is the cmd value onServerResponse compares against before it builds
        // any rows.
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getplaces");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/getPlaces", "POST"));
    }
    
    @Override
    public void onServerResponse(String response, String cmd, String... data) {
        // errorMsg starts empty, and any non-empty value at the end is shown. It can come from the
        // server's own error field, a parse failure or the missing-network branch.
        String errorMsg = "";
        // The network check runs when the reply arrives, so with no connection the reply is not
        // parsed at all and a fixed message is shown instead.
        if(AppHelper.isNetworkAvailable(this)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String success = jsonObject.getString("success");
                errorMsg = jsonObject.getString("error");
                // Rows are built only when success is non-empty, error is empty and cmd matches. A
                // reply with both success and error set adds no rows and shows only the error.
                if(!success.equals("") && errorMsg.equals("") && cmd.equals("getplaces")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // Each entry must carry all nine fields read below. getString throws on a
                    // missing key, which jumps to the catch and leaves any rows already added on
                    // screen.
                    for(int i = 0; i < jsonArray.length(); i++) {
                        JSONObject place = jsonArray.getJSONObject(i);
                        final String customerId = place.getString("customer_id");
                        final String customerName = place.getString("customer_name");
                        final String customerEname = place.getString("customer_ename");
                        final String customerAddress = place.getString("customer_address");
                        final String customerTel = place.getString("customer_tel");
                        final String customerNote = place.getString("customer_note");
                        final String customerInfo = place.getString("customer_info");
                        final String customerTerms = place.getString("customer_terms");
                        final String customerBank = place.getString("customer_bank");
                        
                        TextView placeView = new TextView(this);
                        placeView.setText(customerName + " / " + customerAddress);
                        placeView.setPadding(6, 16, 6, 16);
                        placeView.setTextColor(Color.parseColor("#FF3594DC"));
                        placeView.setBackgroundResource(R.drawable.bordershape);
                        placeView.setTextSize(18);
                        // The id is stored as the view tag and read back in the click handler,
                        // while the other fields are captured as final locals.
                        placeView.setTag(customerId);
                        // label joins four fields with spaces: name "A", address "B",
                        // customerEname "C" and tel "D" give "A B C D". It is saved with the
                        // customer and shown in the toast.
                        final String label = customerName + " " + customerAddress + " " + customerEname + " " + customerTel;
                        placeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // finish only marks the activity to close, so the rest of the
                                // handler still runs: the chosen customer is saved, a confirmation
                                // toast is shown and MainActivity is started.
                                finish();
                                String customerId = v.getTag().toString();
                                AppHelper.saveCustomerInfo(PlaceActivity.this, customerId, label, customerName, customerTel, customerAddress, customerNote, customerEname, customerInfo, customerTerms, customerBank);
                                Toast.makeText(PlaceActivity.this, "تم تحديث الاتصال:" + label, Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.setClass(PlaceActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        placesLayout.addView(placeView);
                    }
                }
            } catch(Exception e) {
                // Any exception, such as a non-JSON reply or a missing field, replaces errorMsg
                // with a generic read error and discards the server's error text.
                errorMsg = "خطأ اثناء قراءة البيانات";
            }
            
        } else {
            errorMsg = "خطأ: يجب الاتصال بالانترنت";
        }
        
        if(!errorMsg.equals("")) {
            errorText.setText(errorMsg);
            errorText.setVisibility(View.VISIBLE);
        }
        
        // The loading label is hidden on every path, whether the reply succeeded or failed.
        loadingText.setVisibility(View.GONE);
    }
    
    /**
     * Back returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an
     * existing MainActivity instance in the task. It also adds the extra "isclose" with the value
     * "okis".
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isclose", "okis");
        startActivity(intent);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_place);
        setTitle(getString(R.string.app_name));
        // If a view id is absent from the layout, findViewById gives null and the
        // setOnClickListener call throws. The exception text is then shown in a dialog rather than
        // crashing the screen.
        try {
            placesLayout = findViewById(R.id.linplaces);
            errorText = findViewById(R.id.txterrorplace);
            loadingText = findViewById(R.id.lblloadplaces);
            
            // Tapping the error text reruns the request as a retry.
            errorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadPlaces();
                }
            });
            loadPlaces();
            
            
        } catch(Exception ex) {
            AppHelper.showMessageDialog(this, "خطأ تقني!", "الرجاء عرض الرسالة التالية للمدير الفني والتقني. الخطأ:" + ex);
        }
    }
}
