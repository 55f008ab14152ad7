/*
 * Drives a screen with three tabs: one adds SIM numbers, one lists numbers for the chosen client
 * (argam), and one lists totals (bagat). Each tab's data comes from a server request sent through
 * ServerRequestTask with an action name. Every reply comes back to onServerResponse, which chooses
 * what to parse and redraw by that action name. The requests share selectedClientId and
 * statusFilter, so changing either and then reloading changes what is listed. initViews must run
 * before any other method because every view field starts null; onCreate calls it and then taps
 * the bagat tab to show the first screen.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so that each request can name this activity as its resultHandler.
 * All replies then pass through onServerResponse.
 */
public class SimActivity extends AppCompatActivity implements ResponseListener {

    private Button bagatTabButton, argamTabButton, addTabButton;
    private LinearLayout addLayout, bagatLayout, argamLayout;
    private EditText childIdInput, fromNumInput, toNumInput, priceInput, simsInput, clientInput, clientSearchInput;
    private TextView resultText;
    /**
     * Stay null until the first matching reply arrives. changetab fetches again when a list is
     * null or empty, so setting one to null forces a reload the next time its tab opens.
     */
    private ArrayList<HashMap<String, String>> argamSims, bagatSims;
    private LinearLayout argamListLayout, clientListLayout;
    private CheckBox yesCheckBox, noCheckBox;
    /**
     * currentTab holds the tag of the last tab button pressed. statusFilter is sent as "status"
     * and is "" for no filter, "0" or "1". selectedClientId is sent as "childid" and is "" while
     * no client is picked.
     */
    private String currentTab = "", initialStatus = "0", statusFilter = "", selectedClientId = "";
    private View popupView;
    private PopupWindow popupWindow;
    private String[] lastArgs;
    private DatabaseHelper db;
    /**
     * Rises by one with each client search, so a reply can tell whether a newer search has
     * replaced it.
     */
    private int clientSearches = 0;

    /**
     * Must run after setContentView, since every lookup here searches the inflated layout.
     */
    public void initViews() {
        db = new DatabaseHelper(this);

        bagatTabButton = findViewById(R.id.btnbagat);
        argamTabButton = findViewById(R.id.btnargam);
        addTabButton = findViewById(R.id.btnadd);

        addLayout = findViewById(R.id.linadd);
        bagatLayout = findViewById(R.id.linbagat);
        argamLayout = findViewById(R.id.linargam);

        childIdInput = findViewById(R.id.childid);

        fromNumInput = findViewById(R.id.frmnum);
        toNumInput = findViewById(R.id.tonum);
        simsInput = findViewById(R.id.txtsim);
        resultText = findViewById(R.id.txtres);
        priceInput = findViewById(R.id.simprice);

        argamListLayout = findViewById(R.id.linargamlist);

        noCheckBox = findViewById(R.id.checkn);
        yesCheckBox = findViewById(R.id.checky);
        // Both range fields re-run updateCount on each keystroke, so the count follows whichever
        // end changes.
        fromNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        toNumInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        simsInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts comma-separated entries over all lines. For example "11,12\n13" splits
                // into rows "11,12" and "13", giving 2 + 1 = 3. Trailing empty lines are dropped
                // by split, but an empty entry between two commas is still counted. When the field
                // is emptied, the previous count is left on screen.
                String numbersString = simsInput.getText().toString();
                if (!numbersString.equals("")) {
                    int numsCount = 0;
                    String[] rows = numbersString.split("\n");

                    for (String row : rows) {

                        String[] parts = row.split(",");
                        for (String part : parts) {
                            numsCount++;
                        }
                    }
                    resultText.setText("العدد: " + numsCount);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clientInput = findViewById(R.id.fieldclnts);
        clientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the field drops the picked client, so later list requests are sent with
                // an empty childid.
                if (clientInput.getText().toString().equals("")) {
                    selectedClientId = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void loadClients(String text) {
        // Walks backwards so that removing a child never shifts the index of a child not yet
        // visited.
        int count = clientListLayout.getChildCount();
        // remove the previous results, keeping the first three children
        for (int i = count - 1; i >= 0; i--) {
            View v = clientListLayout.getChildAt(i);
            if (i > 2) {
                clientListLayout.removeView(v);
            }
        }
        HashMap<String, String> request = new HashMap<>();
        request.put("txtsearch", text);
        String url = "android/getMeClients";
        String[] args = AppHelper.pairToArray(url, "POST");
        ServerRequestTask task = new ServerRequestTask(this, request, null, null, "getmeclients");
        // Example: typing "a" then "ab" starts searches 1 and 2. If the reply to search 1 arrives
        // last, it sees clientSearches == 2 and is ignored.
        final int search = ++clientSearches;
        // only the reply to the latest search fills the list
        task.resultHandler = (res, action, resArgs) -> { if (search == clientSearches) onServerResponse(res, action, resArgs); };
        // The thread pool lets searches run at once and finish in any order, which is why the
        // counter check above is needed.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public void onServerResponse(String result, String action, String... args) {
        lastArgs = args;
        String error = "";
        try {
            JSONObject jsonResults = new JSONObject(result);

            // getString throws when a key is missing. The catch below then replaces the error text
            // with the generic read-failure message.
            String success = jsonResults.getString("success");
            error = jsonResults.getString("error");

            // A reply counts as successful only when "success" is non-empty and "error" is empty.
            // Otherwise the server's error text reaches the toast at the end.
            if (!success.equals("") && error.equals("")) {

                if (action.equals("getsimbagat")) {

                    bagatSims = AppHelper.parseJsonData(jsonResults);
                    showBagat();
                }
                if (action.equals("getsimargam")) {
                    argamSims = AppHelper.parseJsonData(jsonResults);
                    showArgam();
                }
                // After an add or delete, the server's message is shown. bagatSims is cleared so
                // the totals are fetched again on the next visit to that tab, and the number list
                // is reloaded at once.
                if (action.equals("delsimnums") || action.equals("addsim")) {
                    AppHelper.showMessageDialog(this, "", success);
                    bagatSims = null;
                    loadArgam();
                }
                if (action.equals("getmeclients")) {
                    JSONArray data = jsonResults.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
                    // Each object in "data" becomes a LinkedHashMap with its key order kept and
                    // every value turned into a string. A key whose value cannot be read is
                    // skipped.
                    for (int i = 0; i < data.length(); i++) {

                        JSONObject obj = data.getJSONObject(i);

                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = obj.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException ex) {
                            }
                        }
                        list.add(map);
                    }

                    showClients(list);

                }

            }

        } catch (Exception ex) {
            error = "خطأ اثناء قراءة البيانات";
            ex.printStackTrace();
        }
        // Reached both for a server error and for a parse failure, so one toast covers both.
        if (!error.equals("")) {
            Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Appends one tappable row per client after the children already in the popup list. An empty
     * or null list only shows a not-found toast.
     */
    public void showClients(ArrayList<LinkedHashMap<String, String>> clients) {
        if (clients != null && clients.size() > 0) {
            for (int i = 0; i < clients.size(); i++) {
                TextView row = new TextView(this);
                // Label is "client_id/name_f/name", for example "7/A/B". The same text is copied
                // into clientInput when the row is tapped.
                String name = clients.get(i).get("client_id") + "/" + clients.get(i).get("name_f") + "/" + clients.get(i).get("name");
                row.setText(name);

                row.setBackgroundResource(R.drawable.border_bootom_blue);
                row.setPadding(10, 25, 10, 25);

                final String clientId = clients.get(i).get("client_id");

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the id before setText. The text set is never empty because it
                        // always holds "/", so the clientInput watcher keeps this id. The totals
                        // are refetched now only if the bagat tab is open, and are otherwise
                        // refetched on its next visit because bagatSims is null. The number list
                        // is always refetched.
                        selectedClientId = clientId;
                        clientInput.setText(name);
                        popupWindow.dismiss();
                        bagatSims = null;
                        if (currentTab.equals("bagat")) loadBagat();
                        loadArgam();

                    }
                });

                clientListLayout.addView(row);
            }
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a range, a typed list, or both, together with an optional child id and a required
     * price. The reply is handled under the action "addsim".
     */
    public void addSim(View v) {
        String fromNum = fromNumInput.getText().toString();
        String toNum = toNumInput.getText().toString();
        String simPrice = priceInput.getText().toString();
        String textNums = simsInput.getText().toString();
        String childId = childIdInput.getText().toString();
        // Rejects the request only when all three number sources are empty. A range with only one
        // end filled still passes this check.
        if (textNums.equals("") && fromNum.equals("") && toNum.equals("")) {
            AppHelper.showMessageDialog(this, "", "البيانات المطلوبة غير صحيحة");
            return;
        }


        if (simPrice.equals("")) {
            AppHelper.showMessageDialog(this, "", "سعر الشريحة مطلوب");
            return;
        }
        HashMap<String, String> request = new HashMap<>();
        request.put("frmsim", fromNum);
        request.put("tosim", toNum);
        request.put("txtsim", textNums);
        request.put("childid", childId);
        request.put("simprice", simPrice);
        String url = "android/addSim";
        String[] args = AppHelper.pairToArray(url, "POST");
        ServerRequestTask task = new ServerRequestTask(this, request, null, null, "addsim");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);


    }

    /**
     * Shows the inclusive size of the range: from 100 to 105 gives 105 − 100 + 1 = 6. BigDecimal
     * keeps long phone-style numbers exact where int or long could overflow.
     */
    public void updateCount() {
        String fromText = fromNumInput.getText().toString();
        String toText = toNumInput.getText().toString();
        if (!fromText.equals("") && !toText.equals("")) {
            BigDecimal fromNum = new BigDecimal(fromText);
            BigDecimal toNum = new BigDecimal(toText);
            BigDecimal countValue = toNum.subtract(fromNum);
            countValue = countValue.add(new BigDecimal("1"));
            resultText.setText("العدد: " + countValue);
        } else {
            resultText.setText("");
        }
    }

    public void loadBagat() {
        HashMap<String, String> request = new HashMap<>();
        request.put("childid", selectedClientId);
        String url = "android/getSimBagat";
        String[] args = AppHelper.pairToArray(url, "POST");
        ServerRequestTask task = new ServerRequestTask(this, request, null, null, "getsimbagat");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Resets every tab button colour and hides every panel first, then shows only the panel named
     * by the pressed button's tag. A tab's data is fetched only when its cached list is null or
     * empty.
     */
    public void changetab(View v) {
        addTabButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        argamTabButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        bagatTabButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        addLayout.setVisibility(View.GONE);
        bagatLayout.setVisibility(View.GONE);
        argamLayout.setVisibility(View.GONE);
        Button tabButton = (Button) v;
        String tab = tabButton.getTag().toString();
        currentTab = tab;
        tabButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        if (currentTab.equals("add")) {
            addLayout.setVisibility(View.VISIBLE);

        } else if (tab.equals("argam")) {
            argamLayout.setVisibility(View.VISIBLE);
            if (argamSims == null || argamSims.size() <= 0) {
                loadArgam();
            }
        } else if (tab.equals("bagat")) {
            bagatLayout.setVisibility(View.VISIBLE);
            if (bagatSims == null || bagatSims.size() <= 0) {
                loadBagat();
            }
        }


    }

    /**
     * Copies the state of the "all" box to each CheckBox among the views that
     * AppHelper.flattenViews returns for the number list.
     */
    public void checkAllChks(View v) {
        CheckBox allCheckBox = (CheckBox) v;
        if (allCheckBox.isChecked()) {
            for (View child : AppHelper.flattenViews(argamListLayout)) {

                if (child instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) child;
                    checkBox.setChecked(true);
                }

            }
        } else {
            for (View child : AppHelper.flattenViews(argamListLayout)) {
                if (child instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) child;
                    checkBox.setChecked(false);
                }

            }
        }
    }

    /**
     * The no and yes boxes act as a pair. Ticking one unticks the other, sets the filter to "0" or
     * "1" and reloads. Unticking the last ticked box resets the filter to "" but does not reload,
     * so the list stays filtered until the next load.
     */
    public void checkAllChksn(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (checkBox.isChecked()) {
            statusFilter = "0";
            yesCheckBox.setChecked(false);
            loadArgam();
        } else if (!yesCheckBox.isChecked()) {
            statusFilter = "";
        }
    }

    public void checkAllChksy(View v) {
        CheckBox checkBox = (CheckBox) v;
        if (checkBox.isChecked()) {
            statusFilter = "1";
            noCheckBox.setChecked(false);
            loadArgam();
        } else if (!noCheckBox.isChecked()) {
            statusFilter = "";
        }
    }

    /**
     * Uses the serial executor, so number-list loads finish in the order they were started. This
     * keeps an older reply from overwriting a newer list.
     */
    public void loadArgam() {
        HashMap<String, String> request = new HashMap<>();
        request.put("childid", selectedClientId);
        request.put("status", statusFilter);
        String url = "android/getSimArgam";
        String[] args = AppHelper.pairToArray(url, "POST");
        ServerRequestTask task = new ServerRequestTask(this, request, null, null, "getsimargam");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, args);


    }

    /**
     * Gathers the tags of all ticked boxes in the number list. showArgam sets each tag to the
     * row's simlist_id. The "all" box sits outside argamListLayout, so it is not collected.
     */
    public void delSims(View v) {
        ArrayList<String> list = new ArrayList<>();
        ArrayList<View> views = AppHelper.flattenViews(argamListLayout);
        for (View view : views) {
            if (view instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) view;
                if (checkBox.isChecked()) {
                    list.add(view.getTag().toString());
                }
            }

        }
        if (list.size() <= 0) {
            AppHelper.showMessageDialog(this, "", "قم بتحديد الارقام التي تريد حذفها");
            return;
        }

        HashMap<String, String> request = new HashMap<>();
        // For example, ticked ids 12 and 15 are sent as "12,15" under "nums". The delete goes to
        // the shared client-management URL with act "delsimnums".
        String numbers = TextUtils.join(",", list);
        request.put("nums", numbers);
        request.put("act", "delsimnums");
        request.put("childid", selectedClientId);
        String url = "android/mngrClient";
        String[] args = AppHelper.pairToArray(url, "POST");
        ServerRequestTask task = new ServerRequestTask(this, request, null, null, "delsimnums");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);


    }

    /**
     * Rebuilds the totals panel from bagatSims. Each row holds the name, the quantity, and the
     * summed price with "YER" appended.
     */
    public void showBagat() {
        bagatLayout.removeAllViews();
        if (bagatSims.size() <= 0) {
            Toast.makeText(SimActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A weight of 1 on every cell shares each row's width evenly among its three cells. One
        // params object is reused for all of them.
        TableRow.LayoutParams tableRawParamsvalue = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        table.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < bagatSims.size(); i++) {
            HashMap<String, String> sim = bagatSims.get(i);

            TableRow row = new TableRow(this);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(lp);

            TextView name = new TextView(this);
            name.setText(sim.get("name"));
            TextView qty = new TextView(this);
            qty.setText("العدد: " + sim.get("simtbl_qty"));
            TextView price = new TextView(this);
            price.setText(sim.get("simtbl_sumprice") + "YER");
            price.setLayoutParams(tableRawParamsvalue);
            qty.setLayoutParams(tableRawParamsvalue);
            name.setLayoutParams(tableRawParamsvalue);
            row.addView(name);
            row.addView(qty);
            row.addView(price);
            table.addView(row);
        }
        bagatLayout.addView(table);
    }

    /**
     * Rebuilds the number list. Each row starts with a checkbox, followed by the name, the number
     * and a sold or unsold label.
     */
    public void showArgam() {
        argamListLayout.removeAllViews();

        if (argamSims.size() <= 0) {
            Toast.makeText(SimActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        TableLayout table = new TableLayout(this);
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TableRow.LayoutParams tableRawParamsvalue = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        table.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        for (int i = 0; i < argamSims.size(); i++) {
            HashMap<String, String> sim = argamSims.get(i);

            TableRow row = new TableRow(this);
            TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(lp);

            CheckBox chk = new CheckBox(this);
            // delSims reads this tag back, so the id sent for deletion is the one shown in this
            // row.
            chk.setTag(sim.get("simlist_id"));
            row.addView(chk);

            TextView name = new TextView(this);
            name.setText(sim.get("name"));
            TextView numberText = new TextView(this);
            numberText.setText(sim.get("simlist_number"));
            TextView statusText = new TextView(this);
            String status = sim.get("simlist_active");
            // Only "1" in simlist_active shows the sold label. Any other value shows the unsold
            // label.
            String statusStr = "لم يبتاع";
            if (status.equals("1")) {
                statusStr = "تم البيع";
            }
            statusText.setText(statusStr);
            statusText.setLayoutParams(tableRawParamsvalue);
            numberText.setLayoutParams(tableRawParamsvalue);
            name.setLayoutParams(tableRawParamsvalue);
            row.addView(name);
            row.addView(numberText);
            row.addView(statusText);
            table.addView(row);
        }
        argamListLayout.addView(table);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim);
        getSupportActionBar().hide();
        initViews();
        // Runs the bagat button's click handler as if it were tapped, so the screen opens on that
        // tab and its data loads.
        bagatTabButton.performClick();
    }

    /**
     * Opens a new client popup, adds a search box to its list, and starts an empty search so that
     * every client can appear at first. Each keystroke starts another search through loadClients.
     */
    public void showClnts(View v) {
        showWinow("النقاط والفروع");
        clientSearchInput = new EditText(this);
        clientSearchInput.setPadding(50, 50, 50, 50);
        clientSearchInput.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        clientListLayout.addView(clientSearchInput);
        clientSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchText = clientSearchInput.getText().toString();
                loadClients(searchText);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        loadClients("");


    }

    /**
     * Inflates a fresh popup on every call and points clientListLayout at its list. loadClients
     * and showClients therefore always work on the latest popup. The window is focusable so its
     * search box can take typing.
     */
    public void showWinow(String title) {
        popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        clientListLayout = popupView.findViewById(R.id.linlist);
        TextView titleView = popupView.findViewById(R.id.lintitle);
        titleView.setText(title);

        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        Button btnCloseP = popupView.findViewById(R.id.btnclose);
        btnCloseP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                popupWindow.dismiss();

            }
        });
    }
}
