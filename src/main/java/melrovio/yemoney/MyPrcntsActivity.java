/*
 * Shows the client's commission records as a paged list loaded from the server. onCreate sends a
 * logged-out user to LoginActivity; otherwise it binds the views and calls loadData("load"). Each
 * reply arrives in onServerResponse, which turns the "data" array into row maps. It shows them as
 * a fresh list while lastId is empty, appends them after that, and then moves lastId to the last
 * row's id. The ScrollListener installed with each page calls loadData("loadmore"), which sends
 * the current lastId.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.PrcntAdapter;
import melrovio.yemoney.util.ScrollListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPrcntsActivity extends AppCompatActivity implements
        ResponseListener {


    public ArrayList<HashMap<String, String>> items;
    public PrcntAdapter adapter;

    /**
     * Hold the "success" and "error" values of the latest reply; error is also set by the
     * parse-failure catch.
     */
    public String success = "", error = "";

    public ListView listView;
    /**
     * "" means no page has been shown yet. onServerResponse uses that to choose showList over
     * appendList, and the value is sent as "lastid".
     */
    public String lastId = "";
    private String isServer = "0";
    public TextView errorText, loadMoreText, loadText;
    public static String selectedId = "0";
    private DatabaseHelper db;
    /**
     * Arguments of the latest callback, consulted by showList and appendList.
     */
    private String[] responseArgs;

    /**
     * type "load" shows the first-load label and any other value shows the load-more label;
     * onServerResponse hides both. The isserver parameter is always "1" here. The task reports
     * back to this activity and runs on the thread pool executor.
     */
    public void loadData(String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("load", "1");
        params.put("lastid", lastId);
        params.put("isserver", "1");
        isServer = "0";
        //
        String urls[] = AppHelper.pairToArray("android/getMyPrcnts", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getdatadailym");
        if (type.equals("load")) {
            loadText.setVisibility(View.VISIBLE);
        } else {
            loadMoreText.setVisibility(View.VISIBLE);
        }
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Rows are read only when error is empty and the action is "getdatadailym". Each row needs an
     * "id" key or getString throws, and every key is copied as a string. An empty array keeps
     * lastId, so pages ending at id 12 and then empty leave lastId at "12".
     */
    @Override
    public void onServerResponse(String result, String action, String... args) {
        responseArgs = args;
        try {
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            String error = response.getString("error");
            this.success = success;
            this.error = error;
            if (this.error.equals("") && action.equals("getdatadailym")) {
                //تم تحميل البيانات
                JSONArray jsonArray = response.getJSONArray("data");
                ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();
                String lastItemId = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    String id = jsonObject.getString("id");

                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            Object value = jsonObject.get(key);
                            map.put(key, value.toString());
                        } catch (JSONException e) {
                            // Something went wrong!
                        }
                    }
                    formList.add(map);

                    if (i == jsonArray.length() - 1) {
                        lastItemId = id;
                    }
                }
                if (lastId.equals("")) {

                    showList(formList);//show lazy
                } else {
                    appendList(formList);
                }
                if (!lastItemId.equals("")) lastId = lastItemId;
            }

        } catch (Exception ex) {
            error = "خطأ اثناء قراءة البيانات";
            ex.printStackTrace();
        }
        // Here error is the field, holding the server's text or the catch's message. A non-empty
        // value shows in a Toast and in errorText; otherwise errorText is hidden.
        if (!error.equals("")) {
            Toast.makeText(MyPrcntsActivity.this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        loadMoreText.setVisibility(View.GONE);
        loadText.setVisibility(View.GONE);
    }

    /**
     * items and the adapter receive the same list object. appendList adds to items, so it needs
     * this method to have run first.
     */
    public void showList(ArrayList<HashMap<String, String>> formList) {
        if (formList.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
            }
        }
        PrcntAdapter adapter = new PrcntAdapter(MyPrcntsActivity.this, R.layout.item_prcnt, formList);
        items = formList;
        this.adapter = adapter;
        listView.setAdapter(adapter);
        //تحميل المزيد عند التمرير
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int scrollPostion, int loadedItems) {
                loadData("loadmore");
            }

        });
    }

    //add data
    public void appendList(ArrayList<HashMap<String, String>> formList) {
        if (formList.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
            }
        }
        items.addAll(formList);
        adapter.notifyDataSetChanged();
        //تحميل المزيد عند التمرير
        listView.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int scrollPostion, int loadedItems) {
                loadData("loadmore");
            }

        });
    }


    /**
     * After finishing, a slide animation replaces the default transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_prcnts);
        lastId = "";
        setTitle("عمولاتي");
        AppHelper.setupActionBar(this, "عمولاتي", "daily");

        // Returning here leaves db and the views unset and skips loadData.
        if (!AppHelper.isClientLoggedIn(MyPrcntsActivity.this)) {
            Intent loginIntent = new Intent();
            loginIntent.setClass(MyPrcntsActivity.this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(loginIntent);
            return;
        }
        db = new DatabaseHelper(MyPrcntsActivity.this);

        selectedId = "0";
        listView = findViewById(R.id.listnotes);
        errorText = findViewById(R.id.txt_error_notes);
        loadMoreText = findViewById(R.id.txtloadmorenotes);
        loadText = findViewById(R.id.txtloadnotes);

        //
        loadData("load");
    }

    public void refreshMyData() {
    }
}
