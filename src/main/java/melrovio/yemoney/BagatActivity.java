/*
 * Lets a logged-in user look up the bundles tied to a nine-digit phone number and add, renew or
 * cancel them through server requests. A query reply fills a list of cards that each have a cancel
 * link. The text after the last colon of its success message becomes the paid type, and a second
 * request follows at once; its reply becomes radio buttons. Picking a radio opens a
 * New/Renew/Remove choice, while a card's cancel link sends Remove directly. Each reply comes back
 * to onServerResponse, which branches on the request tag; typePaid, selectedKey and selectedLayout
 * carry state from requests to replies.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so each ServerRequestTask it starts, with resultHandler set to this
 * activity, can hand its reply to onServerResponse.
 */
public class BagatActivity extends AppCompatActivity implements ResponseListener {
    public LinearLayout bagatListLayout;
    public EditText phoneInput;
    public TextView responseText;
    public TextView statusText;
    public LinearLayout selectedLayout;
    public Button queryButton;
    public RadioGroup radioGroup;
    /**
     * Last colon-separated segment of a successful query's success text; fetchBagatData sends it
     * as typepaid, so it stays empty until a query has succeeded.
     */
    public String typePaid = "";
    /**
     * Key of the card whose cancel link was last clicked; while it is empty, showResult never
     * hides a card. selectedLayout is that card's view.
     */
    public String selectedKey = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_bagat);
        // Without a logged-in client the screen hands over to LoginActivity; the return skips
        // bindViews, so a finished activity never looks up its views.
        if (!AppHelper.isClientLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
            return;
        }
        bindViews();
    }

    public void bindViews() {
        radioGroup = findViewById(R.id.radibagats);
        phoneInput = findViewById(R.id.numbertel);
        queryButton = findViewById(R.id.btnQuery);
        bagatListLayout = findViewById(R.id.listQueryBagat);
        responseText = findViewById(R.id.txtResponsebaga);
        statusText = findViewById(R.id.txtStatusMobile);
    }

    public void queryBagat(View view) {
        String phone = phoneInput.getText().toString();
        // Accepts only a non-empty, all-digit number of exactly nine characters, the same check
        // that runBagatAction and fetchBagatData repeat before sending.
        if (!phone.equals("") && AppHelper.isDigits(phone) && phone.length() == 9) {
            responseText.setText("جاري التحميل...");
            HashMap<String, String> params = new HashMap<>();
            params.put("mobile", phone);
            String[] urls = AppHelper.pairToArray("android/queryBagat", "POST");
            // The tag "querybagat" selects the branch of onServerResponse that handles this reply;
            // resultHandler is set before execution so the reply reaches this activity.
            ServerRequestTask task = new ServerRequestTask(this, params, null, null, "querybagat");
            task.resultHandler = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        } else {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * key is the tag of the clicked radio, passed unchanged to runBagatAction with the chosen
     * action.
     */
    public void showOptionsDialog(final String key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new String[]{"جديد", "تجديد", "الغاء"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Item positions 0, 1 and 2 map to the New, Renew and Remove actions, in the order
                // the items were listed; the dialog is dismissed first.
                switch (which) {
                    case 0:
                        runBagatAction("New", key);
                        return;
                    case 1:
                        runBagatAction("Renew", key);
                        return;
                    case 2:
                        runBagatAction("Remove", key);
                        return;
                    default:
                        return;
                }
            }
        });
        builder.show();
    }

    @Override
    public void onServerResponse(String response, String tag, String... extras) {
        String error = "";
        try {
            JSONObject json = new JSONObject(response);
            String success = json.getString("success");
            error = json.getString("error");
            // A reply counts as failed when success is empty or error is non-empty, and every
            // tag's failure path returns here before any list is touched. A missing success or
            // error key throws and falls to the catch.
            if (success.equals("") || !error.equals("")) {
                if (tag.equals("actionbaga")) showResult(error, false);
                if (tag.equals("querybagat")) responseText.setText(error);
                if (!error.equals("")) responseText.setText(error);
                return;
            }
            // Flattens every object of the data array into a key-to-string map, so showBagatRadios
            // can read fields such as baga_key and baga_price by name.
            if (tag.equals("getDataBagat")) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<HashMap<String, String>> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject entry = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<String> keys = entry.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Object value = entry.get(key);
                            map.put(key, value != null ? value.toString() : null);
                        } catch (JSONException ignored) {}
                    }
                    items.add(map);
                }
                responseText.setText("");
                showBagatRadios(items);
            }
            if (tag.equals("querybagat")) {
                JSONArray data = json.getJSONArray("data");
                ArrayList<HashMap<String, String>> items = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject entry = data.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<>();
                    Iterator<String> keys = entry.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        try {
                            Object value = entry.get(key);
                            map.put(key, value != null ? value.toString() : "");
                        } catch (JSONException ignored) {}
                    }
                    items.add(map);
                }
                showBagatCards(items);
                // Example: success "x:y:z" gives typePaid "z"; "x:" splits to ["x"] because
                // trailing empty strings are dropped, giving "x"; the length check covers ":",
                // which splits to an empty array.
                String[] parts = success.split(":");
                if (parts.length > 0) typePaid = parts[parts.length - 1];
                // typePaid must be set before this call because fetchBagatData sends it as
                // typepaid.
                fetchBagatData();
                statusText.setText(success);
            }
            if (tag.equals("actionbaga")) showResult(success, true);
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) responseText.setText(error);
    }

    /**
     * removeCard is true only for a successful actionbaga reply; in that case the card stored by
     * the last cancel click is hidden.
     */
    public void showResult(String message, boolean removeCard) {
        responseText.setText(message);
        if (removeCard && !selectedKey.equals("")) selectedLayout.setVisibility(View.GONE);
    }

    public void showBagatRadios(ArrayList<HashMap<String, String>> items) {
        // Clears earlier radios so repeated queries do not stack options.
        radioGroup.removeAllViews();
        for (HashMap<String, String> item : items) {
            String key = item.get("baga_key");
            String name = item.get("baga_arname");
            String paid = item.get("baga_paid");
            String type = item.get("baga_typeline");
            String price = item.get("baga_price");
            RadioButton radio = new RadioButton(this);
            // Label example: name "A" and price "100" give "A / 100"; the key goes into the tag
            // for the click handler.
            radio.setText(name + " / " + price);
            radio.setTag(key);
            radioGroup.addView(radio);
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = v.getTag().toString();
                    // Tags that are empty or shorter than three characters are refused with a
                    // message dialog instead of opening the action choice.
                    if (!tag.equals("") && tag.length() >= 3) showOptionsDialog(tag);
                    else AppHelper.showMessageDialog(BagatActivity.this, "", "لا يمكن الاختيار! هـذا عنوان اختر باقة اخرى");
                }
            });
        }
    }

    /**
     * Rechecks the phone field at send time, since it may have been edited after the query.
     */
    public void runBagatAction(String action, String key) {
        String phone = phoneInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseText.setText("جاري تنفيذ العملية...");
        HashMap<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("bagakey", key);
        params.put("mobile", phone);
        String[] urls = AppHelper.pairToArray("android/actionBaga", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "actionbaga");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void fetchBagatData() {
        String phone = phoneInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseText.setText("جاري التحميل...");
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phone);
        // typePaid comes from the last successful query reply.
        params.put("typepaid", typePaid);
        String[] urls = AppHelper.pairToArray("android/getDataBagat", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getDataBagat");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void showBagatCards(ArrayList<HashMap<String, String>> items) {
        // Replaces any earlier cards with one vertical card per item: the baga_name title above a
        // red cancel link that carries baga_key as its tag.
        bagatListLayout.removeAllViews();
        for (HashMap<String, String> item : items) {
            String key = item.get("baga_key");
            String name = item.get("baga_name");
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            TextView cancel = new TextView(this);
            cancel.setTextColor(Color.parseColor("#e20b4a"));
            title.setText(name);
            cancel.setTag(key);
            cancel.setText("الغاء");
            layout.addView(title);
            layout.addView(cancel);
            layout.setBackgroundResource(R.drawable.bordershape);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key and card layout are recorded so that a successful Remove reply lets
                    // showResult hide this card.
                    String key = v.getTag() != null ? v.getTag().toString() : null;
                    if (key != null) {
                        runBagatAction("Remove", key);
                        selectedKey = key;
                        selectedLayout = layout;
                    } else {
                        responseText.setText("خطاء");
                    }
                }
            });
            bagatListLayout.addView(layout);
        }
        // Clears the loading text; fetchBagatData, called right after this from onServerResponse,
        // sets its own.
        responseText.setText("");
    }
}
