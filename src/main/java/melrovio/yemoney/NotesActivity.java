/*
 * Shows the client's notifications as a paged list from the server and applies delete replies to
 * it. onCreate redirects a logged-out user to LoginActivity; otherwise it binds the views and
 * calls loadData("load"). onServerResponse turns each "data" page into row maps, shows the first
 * page and appends later ones. It tracks the last "notes_id" in lastId for the next request. When
 * the reply's first argument is "0", each page is also saved to the local notes table.
 * refreshMyData restarts paging with isserver set to "1".
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.NoteAdapter;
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

public class NotesActivity extends AppCompatActivity implements
        ResponseListener {


    public ArrayList<HashMap<String, String>> items;
    public NoteAdapter adapter;

    public String success = "", error = "";

    public ListView listView;
    public String lastId = "";
    /**
     * Sent as "isserver" and then reset to "0", so only the request right after refreshMyData
     * carries "1".
     */
    private String isServer = "0";
    public TextView errorText, loadMoreText, loadText;
    /**
     * Parsed as a list position when a "deletenote" reply arrives, and reset to "0" in onCreate.
     */
    public static String selectedId = "0";
    private DatabaseHelper db;
    private String[] responseArgs;


    /**
     * Sends the client id from AppHelper.getClientInfo, AppHelper.secretKey, lastId and isServer.
     * type "load" shows the first-load label and any other value shows the load-more label.
     */
    public void loadData(String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        HashMap<String, String> clientData = AppHelper.getClientInfo(NotesActivity.this);
        params.put("client_id", clientData.get("client_id"));
        params.put("key", AppHelper.secretKey);
        params.put("load", "1");
        params.put("lastid", lastId);
        params.put("isserver", isServer);
        params.put("isnotedata", "1");
        isServer = "0";
        //
        String urls[] = AppHelper.pairToArray("android/getDataNotes", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getdatanotes");
        if (type.equals("load")) {
            loadText.setVisibility(View.VISIBLE);
        } else {
            loadMoreText.setVisibility(View.VISIBLE);
        }
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * The reply needs "success" and "error", and nothing is handled unless error is empty. Pages
     * use "notes_id" for lastId and each row must have it; otherwise getString throws and the
     * read-error message is shown. For example, a page ending at notes_id 30 sends "30" next time,
     * and an empty page keeps the old lastId.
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
            if (this.error.equals("")) {
                //تم تحميل البيانات
                if (action.equals("getdatanotes")) {
                    JSONArray jsonArray = response.getJSONArray("data");
                    ArrayList<HashMap<String, String>> formList = new ArrayList<HashMap<String, String>>();
                    String lastItemId = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        String id = jsonObject.getString("notes_id");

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
                //حذف الاشعار
                if (action.equals("deletenote")) {
                    Toast.makeText(NotesActivity.this, success + " ", Toast.LENGTH_LONG).show();
                    int index = Integer.parseInt(selectedId);
                    adapter.remove(adapter.getItem(index));
                    adapter.notifyDataSetChanged();
                }
            }

        } catch (Exception ex) {
            // This sets the error field, which the check below reads.
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            Toast.makeText(NotesActivity.this, error + " ", Toast.LENGTH_LONG).show();
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setVisibility(View.GONE);
        }
        loadMoreText.setVisibility(View.GONE);
        loadText.setVisibility(View.GONE);
    }

    /**
     * With a first reply argument of "0", the page is written through db.saveTable to notesAction
     * and db is closed before the adapter is built. items and the adapter share the list, so
     * appendList depends on this having run.
     */
    public void showList(ArrayList<HashMap<String, String>> formList) {
        if (formList.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
                db.saveTable(db.notesAction, formList);
                db.close();
            }
        }
        NoteAdapter adapter = new NoteAdapter(NotesActivity.this, R.layout.item_adapter_note, formList,this);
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
        // Each later page is saved the same way when the first argument is "0", then added to
        // items.
        if (formList.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
                db.saveTable(db.notesAction, formList);
                db.close();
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
     * Finishes and plays a slide animation in place of the default transition.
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
        setContentView(R.layout.activity_notes);
        lastId = "";
        setTitle("الاشعارات");
        // Logged-out users are sent to login before the action bar is set up. The return leaves db
        // and the views unset.
        if (!AppHelper.isClientLoggedIn(NotesActivity.this)) {
            Intent loginIntent = new Intent();
            loginIntent.setClass(NotesActivity.this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(loginIntent);
            return;
        }
        AppHelper.setupActionBar(this, "الاشعارات", "notes");

        db = new DatabaseHelper(NotesActivity.this);

        selectedId = "0";
        listView = findViewById(R.id.listnotes);
        errorText = findViewById(R.id.txt_error_notes);
        loadMoreText = findViewById(R.id.txtloadmorenotes);
        loadText = findViewById(R.id.txtloadnotes);

        //
        loadData("load");
    }

    /**
     * Clears lastId so the reply goes to showList with a new adapter, and sets isServer so this
     * one request sends isserver "1".
     */
    public void refreshMyData(){
        isServer="1";
        lastId="";
        loadData("load");
    }
}
