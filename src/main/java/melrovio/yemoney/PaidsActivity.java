/*
 * An activity that shows the client's paid records as a paged list loaded from the server.
 * loadData posts the current lastId cursor, and onServerResponse turns the reply's "data" array
 * into string maps, one per row. When lastId is empty the rows replace the list through showItems;
 * otherwise appendItems adds them to it. After each page, lastId moves to the last row's paids_id.
 * Scrolling to the end loads the next page, while a swipe refresh or refreshMyData empties the
 * cursor so the list reloads from the start.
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

public class PaidsActivity extends AppCompatActivity implements ResponseListener{
    public ListView notesList;
    public TextView loadText ;
    public TextView errorText;
    public TextView loadMoreText;

    private String[] requestArgs;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Static, so every instance shares it, and onCreate resets it to "0".
     */
    public static String currentPage= "0";
    public ArrayList<HashMap<String, String>> items;
    public HashMapListAdapter itemAdapter;
    public String success="";
    public String errorMessage="";
    /**
     * An empty value means the next reply is the first page. Otherwise it holds the paids_id of
     * the last row received.
     */
    public String lastId="";
    private DatabaseHelper db;
    private String isServer="1";

    /**
     * A load_type of "load" shows the main loading label and anything else shows the load-more
     * label. onServerResponse hides both.
     */
    public void loadData(String load_type) {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("load","1");
        map.put("lastid",lastId);
        map.put("isserver",isServer);
        map.put("isdailydata","1");

        String[] params= AppHelper.pairToArray("android/getDataPaids","POST");

        // The tag "getdatadaily" is the only action that onServerResponse parses into rows.
        ServerRequestTask requestTask = new ServerRequestTask(PaidsActivity.this,map,null,null,"getdatadaily");

        if (load_type.equals("load")) loadText.setVisibility(View.VISIBLE);
        else loadMoreText.setVisibility(View.VISIBLE);
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , params);
    }
    @Override
    public void onServerResponse(String response, String action, String... args) {
        requestArgs = args;
        try {
            JSONObject res= new JSONObject(response);
            String successValue= res.getString("success");
            String errorValue = res.getString("error");
            success = successValue;
            errorMessage = errorValue;
            // Rows are built only when the server reported no error for this tag.
            if(errorMessage.equals("") && action.equals("getdatadaily")){
                JSONArray data=res.getJSONArray("data");
                ArrayList<HashMap<String,String>> daily_info =new ArrayList<>();
                String last_id="";
                for(int i = 0;i<data.length();i++) {
                    JSONObject item = data.getJSONObject(i);
                    HashMap<String, String> row = new HashMap<String, String>();
                    // paids_id is read with getString, so a row without it throws and the whole
                    // reply ends in the catch's generic error. Every other value is stored as its
                    // toString, and a key that fails is skipped.
                    String paids_id = item.getString("paids_id");
                    Iterator<String> keys = item.keys();
                    while(keys.hasNext()) {
                        String key = keys .next();
                        try {
                            row.put(key, item.get(key).toString());
                        } catch (JSONException e) {
                        }
                    }
                    daily_info.add(row);
                    // The cursor becomes the final row's id. For rows with paids_id 10, 11 and 12,
                    // last_id is "12".
                    if(i==data.length()-1){
                        last_id= paids_id;
                    }
                }
                // Whether to replace or append is decided before the cursor moves. An empty page
                // leaves lastId unchanged, so the next scroll asks for the same position again.
                if(lastId.equals(""))showItems(daily_info);
                else appendItems(daily_info);
                if(!last_id.equals(""))lastId=last_id;
            }
        } catch (Exception e) {
            errorMessage="خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // An error is shown both as a toast and in the error label, and on success the label is
        // hidden. Either way, the loading labels and the refresh spinner are cleared.
        if(!errorMessage.equals("")){

            Toast.makeText(this, errorMessage+" ", Toast.LENGTH_LONG).show();
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
        else errorText.setVisibility(View.GONE);
        loadMoreText.setVisibility(View.GONE);
        loadText.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

    }
    public void showItems(ArrayList<HashMap<String,String>> daily_data)  {
        if(daily_data.size()>0 && requestArgs!=null) {
            requestArgs[0].equals("0");
        }
        // items points to the same list the adapter holds, so appendItems can add to it and then
        // notify the adapter.
        HashMapListAdapter adapter = new HashMapListAdapter(PaidsActivity.this, R.layout.item_adapter_daily_paid, daily_data);
        items = daily_data;
        itemAdapter = adapter;
        notesList .setAdapter(adapter);
        // Reaching the end of the list asks for the next page from the current lastId.
        notesList.setOnScrollListener(new ScrollListener() {
            @Override
            public void onLoadMore(int maxItem, int startAt) {
                loadData("loadmore");
            }
        });
    }
    public void appendItems(ArrayList<HashMap<String,String>> daily_data) {
        if(daily_data.size()>0 && requestArgs!=null && requestArgs[0].equals("0")){
        }
        // items and itemAdapter are always set by this point, because lastId stays empty, and
        // replies keep going to showItems, until a page with rows has been shown.
        items .addAll(daily_data);
        itemAdapter .notifyDataSetChanged();

       notesList.setOnScrollListener(new ScrollListener() {

            @Override
            public void onLoadMore(int maxItem, int startAt) {

                    loadData("loadmore");

            }
        });
    }

    @Override

    public void onBackPressed() {
        super.onBackPressed();

        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);
        lastId="";
        AppHelper.setupActionBar(this,"تأميناتي","paids");
        // A client who is not logged in is sent to the login screen, and setup stops before any
        // views are bound or data is loaded.
        if(!AppHelper.isClientLoggedIn(this)){
            Intent intent = new Intent();
            intent.setClass(PaidsActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.startActivity(intent);
            return;
        }
        db= new DatabaseHelper(this);
        currentPage= "0";
        notesList = (ListView) findViewById(R.id.listnotes);
        errorText = (TextView) findViewById(R.id.txt_error_notes);
        loadMoreText = (TextView) findViewById(R .id.txtloadmorenotes);
        loadText = (TextView) findViewById(R .id.txtloadnotes);
        LinearLayout spinnerLayout =(LinearLayout) findViewById(R.id.linmaincid);
        spinnerLayout.addView(AppHelper.buildClientSpinner(this));
        // The "dailyisserver" preference is used once and then cleared.
        String dailyIsServer= AppHelper.getAppPref(PaidsActivity.this,"dailyisserver");
        if(dailyIsServer.equals("1")){
            isServer="1";
            AppHelper.saveAppPref(PaidsActivity.this,"dailyisserver","");
        }
        loadData("load");
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Setup refresh listener which triggers new data loading
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptying the cursor makes the reply replace the list instead of appending to it.
                lastId="";
                isServer="1";
                loadData("load");
            }
        });
    }
    /**
     * Does the same reset as a swipe refresh and reloads the first page.
     */
    public void refreshMyData(){
        isServer="1";
        lastId="";
        loadData("load");
    }
}
