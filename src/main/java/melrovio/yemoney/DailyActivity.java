/*
 * Shows a list of daily entries loaded from the server one page at a time. loadDaily posts the
 * paging cursor lastDailyId and an isserver flag, and shows a loading or load-more label while it
 * waits. onServerResponse turns the "data" array into string maps. While the cursor is empty it
 * passes them to showDaily, which sets up a new adapter; otherwise appendDaily adds them to the
 * list. The cursor then moves to the last row's daily_id. isServer is "1" only for the request
 * right after a pull-to-refresh, refreshMyData, or a stored "dailyisserver" preference, because
 * loadDaily sets it back to "0".
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.HashMapListAdapter;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ScrollListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyActivity extends AppCompatActivity implements ResponseListener {

    public TextView errorText;
    public ListView listNotes;
    public TextView loadMoreText;
    public ArrayList<HashMap<String, String>> dataList;
    public HashMapListAdapter dailyAdapter;
    public TextView loadingText;
    /**
     * Copies of the "success" and "error" strings from the latest parsed reply.
     */
    public String success = "", error = "";
    /**
     * "" means the next reply replaces the list instead of being appended to it.
     */
    public String lastDailyId = "";
    private SwipeRefreshLayout swipeRefresh;
    /**
     * One-shot flag: loadDaily sends it and then sets it back to "0".
     */
    private String isServer = "0";
    private DatabaseHelper localStore;
    /**
     * The extra parameters of the latest reply, which showDaily and appendDaily look at.
     */
    private String[] extras;

    /**
     * Static, so it is shared by every instance of this screen; onCreate sets it back to "0".
     */
    public static String lastId = "0";


    /**
     * A value of "load" shows loadingText; any other value shows loadMoreText. The "load" request
     * field is always sent as "1".
     */
    public void loadDaily(String load) {
        HashMap<String, String> data = new HashMap<>();
        data.put("load", "1");
        data.put("lastid", lastDailyId);
        data.put("isserver", isServer);
        data.put("isdailydata", "1");
        // Reset only after it has been copied into the request, so this request alone carries "1".
        isServer = "0";
        String[] taskData = AppHelper.pairToArray("android/getDataDaily", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getdatadaily");
        TextView loadingView = load.equals("load") ? this.loadingText : this.loadMoreText;
        loadingView.setVisibility(View.VISIBLE);
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);
    }

    @Override
    public void onServerResponse(String response, String tag, String... exParams) {
        extras = exParams;
        try {
            JSONObject object = new JSONObject(response);
            String success = object.getString("success");
            String error = object.getString("error");
            this.success = success;
            this.error = error;
            if (error.equals("")) {
                if (tag.equals("getdatadaily")) {
                    JSONArray array = object.getJSONArray("data");
                    ArrayList<HashMap<String, String>> data = new ArrayList<>();
                    String lastItemId = "";
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        // getString throws when a row has no daily_id, which sends the whole page
                        // to the catch block.
                        String dailyId = item.getString("daily_id");
                        Iterator<String> keys = item.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = item.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                                continue;
                            }
                        }
                        data.add(map);
                        // The cursor becomes the last row's id; for example, rows 10, 11 and 12
                        // make lastDailyId "12".
                        if (i == array.length() - 1) {
                            lastItemId = dailyId;
                        }
                    }
                    // Decided before the cursor moves, so an empty cursor means this reply is a
                    // first page.
                    if (lastDailyId.equals("")) {
                        showDaily(data);
                    } else {
                        appendDaily(data);
                    }
                    // An empty page leaves the cursor unchanged, so the next scroll asks for the
                    // same position again.
                    if (!lastItemId.equals("")) lastDailyId = lastItemId;
                }
            }

        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        loadMoreText.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    public void showDaily(ArrayList<HashMap<String, String>> data) {
        if (data.size() <= 0 || extras == null) {
        } else {
            String onRefreshString = extras[0];
            if (onRefreshString.equals("0")) {

            }
        }
        // The page becomes dataList, which appendDaily later extends through the same adapter.
        HashMapListAdapter adapter = new HashMapListAdapter(this, R.layout.item_adapter_daily_paid, data);
        this.dataList = data;
        dailyAdapter = adapter;
        listNotes.setAdapter(adapter);
        listNotes.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int total) {
                loadDaily("loadmore");
            }
        });
    }

    /**
     * Depends on showDaily having run, because it uses the dataList and dailyAdapter set there.
     */
    public void appendDaily(ArrayList<HashMap<String, String>> data) {
        if (data.size() <= 0 || extras == null) {
        } else {
            String onRefreshString = extras[0];
            if (onRefreshString.equals("0")) {

            }
        }
        dataList.addAll(data);
        dailyAdapter.notifyDataSetChanged();
        listNotes.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int page, int total) {
                loadDaily("loadmore");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        lastDailyId = "";
        this.setTitle("اليوميات");
        AppHelper.setupActionBar(this, "اليوميات", "daily");
        if (!AppHelper.isClientLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            // Returns before any view is bound and before any request is made.
            return;
        }
        localStore = new DatabaseHelper(this);
        lastId = "0";
        this.listNotes = findViewById(R.id.listnotes);
        this.errorText = findViewById(R.id.txt_error_notes);
        this.loadMoreText = findViewById(R.id.txtloadmorenotes);
        this.loadingText = findViewById(R.id.txtloadnotes);
        LinearLayout linearList = findViewById(R.id.linmaincid);
        LinearLayout clientSelectLayout = AppHelper.buildClientSpinner(this);
        linearList.addView(clientSelectLayout);

        // The preference is used only once: it is cleared as soon as it has been read.
        if (AppHelper.getAppPref(this, "dailyisserver").equals("1")) {
            isServer = "1";
            AppHelper.saveAppPref(this, "dailyisserver", "");
        }
        loadDaily("load");
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastDailyId = "";
                isServer = "1";
                loadDaily("load");
            }
        });
    }

    /**
     * Does the same as pull-to-refresh: sets the server flag and starts again from the first page.
     */
    public void refreshMyData() {
        isServer = "1";
        lastDailyId = "";
        loadDaily("load");
    }
}
