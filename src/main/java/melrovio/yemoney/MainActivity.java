/*
 * Home screen of the app. It shows a grid of service groups, a navigation drawer and a header with
 * the signed-in client, and it keeps local copies of many server lists. Each loadX method posts a
 * request through ServerRequestTask with an action string. The reply comes back to
 * onServerResponse, which turns the JSON "data" array into a list of string maps and passes it to
 * the matching showX method, which writes it to a DatabaseHelper table. The refreshFlag field is
 * copied into a request's "isserver" value and then reset to "0". Static fields and methods let
 * other screens page a shared data list through fetchData, showGalleryData and appendGalleryData.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.DataGalleryAdapter;
import melrovio.yemoney.util.GroupAdapter;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ScrollListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.myapp.MainMyAppActivity;
import melrovio.yemoney.nagrat.NagratActivity;
import melrovio.yemoney.settings.SettingsActivity;
import melrovio.yemoney.wifi.KabinaWifi;
import melrovio.yemoney.wifi.MyWifiNetsActivity;
import melrovio.yemoney.yrbso.CardBalanceActivity;
import melrovio.yemoney.yrbso.ElectActivity;
import melrovio.yemoney.yrbso.SndfmeActivity;
import melrovio.yemoney.yrbso.WinnersActivity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both ResponseListener and the drawer item listener, so server replies and drawer taps
 * are handled by the same instance and share its fields: requestArgs, refreshFlag, resultStore and
 * the group arrays.
 */
public class MainActivity extends AppCompatActivity
        implements ResponseListener, NavigationView.OnNavigationItemSelectedListener
{
    public TextView displayName;
    /**
     * One-shot value for the "isserver" field of the next request. Each load method that reads it
     * sets it back to "0" straight away, so a "1" set by a caller affects only the first load that
     * follows. This is why reloadAll and refreshMyData set it to "1" again before every call.
     */
    private String refreshFlag="0";
    public GridView groupGrid;
    public TextView errorNotes;
    public String pendingTitle="";
    public String pendingAction="";
    public ImageLoader imageLoader;
    private DatabaseHelper resultStore;
    /**
     * These six arrays are filled together by showGroups from one list. Index i in each of them
     * belongs to the grid cell at position i. The grid click handler in initViews reads groupIds,
     * groupNames and groupKeys by that position.
     */
    String[] groupNames;
    String[] groupKeys;
    String[] groupIds;
    String[] groupColors;
    String[] groupIcons;
    String[] backColors;
    /**
     * Holds the extra arguments of the latest server reply. onServerResponse stores them before it
     * dispatches. Every showX method, and the inline saves for tariffs and places, reads the first
     * element and writes to the store only when it equals "0".
     */
    private String[] requestArgs;
    private FloatingActionButton refreshButton;
    /**
     * Keeps the raw group rows from showGroups so that findGroupField can read fields, such as
     * group_network, that the parallel arrays do not hold.
     */
    private ArrayList<HashMap<String,String>> groupItems;
    /**
     * Static so that the static gallery methods can reach it. showGalleryData needs listView and
     * refreshLayout to be assigned before it is called.
     */
    public static ListView listView;
    public static DataGalleryAdapter listAdapter;
    public HashMap<String,String> clientInfo;
    public ImageView profileImage;
    /**
     * Set in onCreate from the package versionCode and sent as "numberversion" by fetchData. It
     * stays "0" if the package lookup throws, or if onCreate returns before the lookup.
     */
    public static  String versionNumber="0";
    /**
     * True between onStart and onStop. Because the field is static, it reflects whichever
     * MainActivity instance last started or stopped.
     */
    public static boolean isVisible;
	public static TextView mainErrorText;
    public static TextView runBackText;
    public static TextView loadMoreText;
    /**
     * Same list object that showGalleryData gave to the DataGalleryAdapter constructor.
     * appendGalleryData adds later pages to it.
     */
    public static ArrayList<HashMap<String,String>> dataList;
    public static Context appContext;
    public static TextView adsWidget;
    public static SwipeRefreshLayout refreshLayout;
    /**
     * Filter values sent by fetchData. They are static and shared, so any value a caller leaves in
     * them is reused by every later page request, including the "loadmore" requests from the
     * scroll listeners.
     */
    public static String lastId="";
    public static String operationId="";
    public static String isActive="";
    public static String isSeen="";
    public static String operationType="";
    public static String dateFrom="";
    public static String dateTo="";
    /**
     * Opens UpdateActivity from whatever Context the caller holds, without needing a MainActivity
     * instance.
     */
    public static void openUpdateScreen(Context context)
    {
        Intent updateIntent = new Intent();
        updateIntent.setClass(context, UpdateActivity.class);
        context.startActivity(updateIntent);
    }
    /**
     * Requests a page of the data list, using the current static filter values, the client id and
     * the version number. The action string is passed through to ServerRequestTask; the scroll
     * listeners pass "loadmore". Unlike the load methods below, no resultHandler is assigned on
     * this task.
     */
    public static  void fetchData(Context context,String action)
    {
            HashMap<String, String> requestData = new HashMap<>();
            // The client id is read from AppHelper.getClientInfo at the moment of the call, not
            // cached in this class.
            requestData.put("client_id", AppHelper.getClientInfo(context).get("client_id"));
            requestData.put("lastid", lastId);
            requestData.put("isactive", isActive);
            requestData.put("isseen", isSeen);
            requestData.put("operation_id", operationId);
            requestData.put("typeoperation", operationType);
            requestData.put("key",AppHelper.secretKey);
            requestData.put("numberversion",versionNumber);
            requestData.put("datefrom",dateFrom);
            requestData.put("dateto",dateTo);
            // pairToArray packs the endpoint path and the HTTP method into the argument array that
            // execute then passes to the task.
            String[] arr=AppHelper.pairToArray("android/getData", "POST");
            ServerRequestTask task;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task=new ServerRequestTask(context, requestData, null,null,action);
            else
                task=new ServerRequestTask(context, requestData, null,null,action);
            task.execute(arr);
    }
    /**
     * Shows a note popup with the given text. The context must be an Activity for the cast, and a
     * MainActivity when the text asks for a reload. Tapping close dismisses the popup and stores
     * "seen" under the key "adid" plus the ad id; for example, adid "12" gives the key "adid12".
     */
    public static void showNoteDialog(Context context,final String data,final String adid)
    {
       final Activity currentActivity=(Activity) context;
        AlertDialog.Builder builderView = new AlertDialog.Builder(context);
        LayoutInflater layoutInflaterAndroid = currentActivity.getLayoutInflater();
        View dialogView = layoutInflaterAndroid.inflate(R.layout.custom_popup_note, null);
        ((TextView)dialogView.findViewById(R.id.txtnotepopup)).setText(data);
        builderView.setCancelable(true);
        builderView.setView(dialogView);
        builderView.create();
        // show() builds and displays the dialog and returns it. The close button must dismiss this
        // returned instance.
        final AlertDialog alertDialog =builderView.show();
       Button closeButton=(Button)dialogView.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
              alertDialog.dismiss();
                AppHelper.saveAppPref(context,"adid"+adid,"seen");
            }
        });
        // The reload starts right after the popup appears, not when it is closed. Any text
        // containing "refresh" or "update", such as "please update now", triggers it. If the
        // context is a different Activity, the cast throws ClassCastException.
        if(data.contains("refresh")||data.contains("update"))
        {
            ((MainActivity) currentActivity).reloadAll();
        }
    }
	  /**
	   * Replaces the list contents. It creates a new adapter over listData, points dataList at the
	   * same list object, stops the refresh spinner, and installs a scroll listener. That listener
	   * requests the next page with action "loadmore" whenever ScrollListener reports onLoadMore.
	   */
	  public static void showGalleryData(final Context context,ArrayList<HashMap<String,String>> listData)
      {
        listAdapter = new DataGalleryAdapter(context,R.layout.item_data_gallery,listData);
        dataList=listData;
        listView.setAdapter(listAdapter);
        refreshLayout.setRefreshing(false);
        listView.setOnScrollListener(new ScrollListener() {
             @Override
             public void onLoadMore(int firstVisibleItem, int visibleItemCount) {
             MainActivity.fetchData(context,"loadmore");
             }});
     }
	  /**
	   * Adds a further page to dataList and notifies the adapter. It relies on showGalleryData
	   * having run first, because dataList and listAdapter are null until then. The scroll
	   * listener is replaced each time with one that behaves the same way.
	   */
	  public static  void appendGalleryData(final Context context,ArrayList<HashMap<String,String>> listData)
      {
        dataList.addAll(listData);
        listAdapter.notifyDataSetChanged();
        listView.setOnScrollListener(new ScrollListener() {
             @Override
             public void onLoadMore(int firstVisibleItem, int visibleItemCount) {
             MainActivity.fetchData(context,"loadmore");
             }});
     }
    /**
     * Requests the tariff types; the reply reaches onServerResponse under the action
     * "gettypetarif". Running on THREAD_POOL_EXECUTOR lets this request run alongside the other
     * loads, instead of queueing behind them on AsyncTask's default serial executor.
     */
    private void loadTypesTarif()
    {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        // Reset right after it is read, so only this request carries a "1" that the caller set.
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        requestData.put("client_id",
                AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("key",AppHelper.secretKey);
        String[] arr=AppHelper.pairToArray("android/getTypesTarif", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"gettypetarif");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,arr);
    }

    /**
     * Checks five permissions and collects those not yet granted. All missing ones are requested
     * together with request code 1. Returns true only when nothing is missing. No
     * permission-result callback is handled here, so onCreate treats false as a reason to finish.
     */
    private boolean checkPermissions()
    {
        int storageResult,internetResult,phoneStateResult,wifiStateResult;
        storageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        phoneStateResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        internetResult = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        wifiStateResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        int networkStateResult = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

        List<String> listPermissionsNeeded=new ArrayList<>();
        if (storageResult !=PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (internetResult != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        }
        if(phoneStateResult!= PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (wifiStateResult!= PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        }
        if(networkStateResult!=PackageManager.PERMISSION_GRANTED)
        {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        // An empty list means every checked permission is already granted, so no request dialog is
        // shown.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),1);
            return false;
        }
        return true;
    }
    /**
     * Returns the given field of the first row whose "id" equals value. It returns "0" when the
     * list is null, empty or has no match. For example, with rows [{id:"3", group_network:"yem"}],
     * value "3" and field "group_network" give "yem", while value "9" gives "0". A matching row
     * that lacks the field gives null.
     */
    public String findGroupField(ArrayList<HashMap<String,String>> list, String value,String field)
    {
        String result="0";
        if(list!=null&&list.size()>0)
        {
            for (int i=0;i<list.size();i++) {
                // The loop stops at the first match, so if two rows share an id, only the earlier
                // row's field is returned.
                if(list.get(i).get("id").equals(value)) {
                    result = list.get(i).get(field);
                    break;
                }
            }
        }
        return  result;
    }
    /**
     * Starts one request per cached list and sets refreshFlag to "1" before each call, because
     * every load that reads the flag also clears it. The requests are asynchronous, so replies can
     * arrive in any order; each one is saved by its own branch or showX method.
     */
    public void reloadAll()
    {
        Toast.makeText(MainActivity.this,"جاري تحديث البيانات، الرجاء الانتظار قليلاً",Toast.LENGTH_SHORT).show();
        refreshFlag="1";
        loadOpsGroups();
        refreshFlag="1";
        loadPlaces();
        refreshFlag="1";
        loadOps();
        refreshFlag="1";
        loadMtnOffers();
        refreshFlag="1";
        loadMtnUnits();
        refreshFlag="1";
        loadWhyUnits();
        refreshFlag="1";
        loadMobileUnits();
        refreshFlag="1";
        loadSabaUnits();
        refreshFlag="1";
        loadTypesTarif();
        refreshFlag="1";
        loadWifiNetworks();
        loadWifiUnits();
        refreshFlag="1";
        loadCurrency();
        refreshFlag="1";
        loadTransfers();
        refreshFlag="1";
        loadSabaOffers();
        refreshFlag="1";
        loadCity();
        refreshFlag="1";
        loadTransport();
        refreshFlag="1";
        loadAdslWLiner();
    }
	/**
	 * An empty message hides the notes view; any other text shows it. For example, the loading
	 * text set by loadOpsGroups stays visible until a reply calls this method with an empty
	 * string.
	 */
	public void setErrorMessage(String errorMessage)
	{
	   errorNotes.setText(errorMessage);
	   errorNotes.setVisibility(errorMessage.isEmpty()?View.GONE:View.VISIBLE);
	}
    /**
     * Callback for every request that sets resultHandler to this activity. The reply must be a
     * JSON object with "success" and "error" keys. Data is handled only when "success" is
     * non-empty and "error" is empty; the action string then picks the branch. Whatever ends up in
     * errorMessage is shown at the end, so a clean reply clears the notes view.
     */
    @Override
    public void onServerResponse(String result,String action,String... args)
	{
	    // Stored before anything else, because the showX methods called below read requestArgs
	    // instead of receiving args as a parameter.
	    requestArgs=args;
       
        String errorMessage="";
        try
        {
             JSONObject jsonResponse = new JSONObject(result);
            // getString throws if either key is missing. The catch at the end turns that into the
            // generic read-error message, and no branch runs.
            String msg = jsonResponse.getString("success");
            errorMessage = jsonResponse.getString("error");
            // When "success" is empty, no data is processed, but a non-empty "error" from the
            // server is still shown by the code after the catch.
            if (!msg.equals(""))
            {
                if (errorMessage.equals(""))
                {
                    // The branches are separate ifs, but the action strings differ, so at most one
                    // runs per reply. Each generic branch turns every element of "data" into a map
                    // from key to value.toString(). Numbers and nested values therefore arrive as
                    // text; for example, {"id":5} becomes id mapped to "5".
                    if (action.equals("getadslwliner")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                // If reading one key fails, only that key is skipped; the rest of
                                // the row is still added to the list.
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showAdslWLiner(listData);
                    }
                    // "getOpsGroups" is the action that loadOps sends, so rows from android/getOps
                    // end up in showOpsGroups. The group grid comes from the separate "getgroups"
                    // branch.
                    if (action.equals("getOpsGroups")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showOpsGroups(listData);
                    }
                    // Tariff rows start with a fixed Arabic prompt row whose tarif_id is "no",
                    // placed before the server rows. Only tarif_name and tarif_id are kept. A
                    // server row missing either key throws, and the catch turns the whole reply
                    // into the read-error message.
                    if(action.equals("gettypetarif")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        HashMap<String, String> lineData = new HashMap<>();
                        lineData.put("tarif_name","اختر نوع الباقة");
                        lineData.put("tarif_id","no");
                        listData.add(lineData);
                        for (int i = 0; i < jsonData.length(); i++) {
                            lineData = new HashMap<>();
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            String name = dataInfo.getString("tarif_name");
                            String id = dataInfo.getString("tarif_id");
                            lineData.put("tarif_name",name);
                            lineData.put("tarif_id",id);
                            listData.add(lineData);
                        }
                        // Tariffs have no showX method, so the save is done here inline, with the
                        // same rule that the first response argument must be "0".
                        if(listData.size()>0)
                        {
                            if(requestArgs!=null&&requestArgs[0].equals("0"))
                            {
                                resultStore.saveTable(resultStore.tarifAction, listData);
                                resultStore.close();
                            }
                        }
                    }
                    // Mobile units reply from loadMobileUnits; it is stored through
                    // showMobileUnits into mobileAction.
                    if (action.equals("getmobile")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showMobileUnits(listData);
                    }
                    // Reply to loadSabaUnits; showSabaUnits saves it into sabaAction under the
                    // usual rule.
                    if(action.equals("getsaba")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showSabaUnits(listData);
                    }
                    // Reply to loadWhyUnits; showWhyUnits saves it into whyAction.
                    if(action.equals("getwhy")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showWhyUnits(listData);
                    }
                    // Reply to loadMtnOffers; showMtnOffers saves it into mtnOffersAction.
                    if(action.equals("getmtnoffers")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showMtnOffers(listData);
                    }
                    // Reply to loadMtnUnits; showMtnUnits saves it into mtnAction.
                    if (action.equals("getmtn")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showMtnUnits(listData);
                    }
                    // City rows go to showCities and then to showCityList, and each of them
                    // applies the save rule on its own.
                    if (action.equals("getcity")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showCities(listData);
                        showCityList(listData);
                    }
                    // Reply to loadTransfers; showTransfers saves it into transfersAction.
                    if (action.equals("gettransfers")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showTransfers(listData);
                    }
                    // Reply to loadTransport; showTransport saves it into transportAction.
                    if (action.equals("gettransport")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showTransport(listData);
                    }
                    // Reply to loadCurrency; showCurrency saves it into currencyAction.
                    if (action.equals("getcurrency")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showCurrency(listData);
                    }
                    // Reply to loadWifiUnits; showWifiUnits saves it into wifiUnitsAction.
                    if (action.equals("getwifiunits")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showWifiUnits(listData);
                    }
                    // Reply to loadSabaOffers; showSabaOffers saves it under the literal table
                    // name "getsabaoffers".
                    if (action.equals("getsabaoffers")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showSabaOffers(listData);
                    }
                    // Reply to loadWifiNetworks; showNetworks saves it into networksAction.
                    if (action.equals("getnetworks")) {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
                        for (int i = 0; i < jsonData.length(); i++) {
                            JSONObject dataInfo = jsonData.getJSONObject(i);
                            HashMap<String, String> lineData = new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                String value = null;
                                try {
                                    value = dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                } catch (JSONException e) {


                                }


                            }
                            listData.add(lineData);
                        }
                        showNetworks(listData);
                    }
                    // Groups reply from loadOpsGroups. Unlike the other branches, showGroups also
                    // rebuilds the grid, so this is the branch that changes what the user sees on
                    // this screen.
                    if (action.equals("getgroups"))
                    {
                        JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String,String>> listData=new ArrayList<HashMap<String, String>>();
                        for(int i=0;i<jsonData.length();i++)
                        {
                            JSONObject dataInfo=jsonData.getJSONObject(i);
                            HashMap<String,String> lineData=new HashMap<>();
                              Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext() )
                            {
                                String key = (String)keys.next();
                                String value=null;
                                try
                                {
                                     value =dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                }
                                catch (JSONException e)
                                {


                                }


                            }
                            listData.add(lineData);
                        }
                        showGroups(listData);
                    }
					// Each place row is also saved as customer info through AppHelper before it is
					// added to the list. Every customer_ key read here must be present, because
					// getString throws on a missing key and the whole reply then reports a read
					// error.
					if(action.equals("getplaces"))
					{
						JSONArray jsonData = jsonResponse.getJSONArray("data");
                        ArrayList<HashMap<String,String>> listData=new ArrayList<HashMap<String, String>>();
                        for(int i=0;i<jsonData.length();i++)
                        {
                            JSONObject dataInfo=jsonData.getJSONObject(i);
							String id= dataInfo.getString("customer_id");
							String name= dataInfo.getString("customer_name");
							String ename= dataInfo.getString("customer_ename");
							String address= dataInfo.getString("customer_address");
							String tel= dataInfo.getString("customer_tel");
							String note= dataInfo.getString("customer_note");
							String info= dataInfo.getString("customer_info");
							String terms= dataInfo.getString("customer_terms");
                            String bank= dataInfo.getString("customer_bank");
							// Joins name, address, English name and phone with single spaces. For
							// example, name "A", address "B", ename "C" and tel "1" give "A B C
							// 1".
							String fullAddress=name+" "+address+" "+ename+" "+tel;
							// Rows are saved one at a time as the loop runs, so rows before a
							// failing row stay saved even though the table save below is then
							// skipped.
							AppHelper.saveCustomerInfo(this,id,fullAddress,name,tel,address,note,ename,info,terms,bank);
                            HashMap<String,String> lineData=new HashMap<>();
                            Iterator<?> keys = dataInfo.keys();
                            while (keys.hasNext() )
                            {
                                String key = (String)keys.next();
                                String value=null;
                                try
                                {
                                    value =dataInfo.get(key).toString();
                                    lineData.put(key,
                                            value);
                                }
                                catch (JSONException e)
                                {
                                }
                            }
                            listData.add(lineData);
                        }
                        if(listData.size()>0)
                        {
                            if(requestArgs!=null&&requestArgs[0].equals("0"))
                            {
                                resultStore.saveTable(resultStore.placesAction, listData);
                                resultStore.close();
                            }

                        }
					}
            }
        }
        }
        catch (Exception e)
        {
        // Any exception, whether from parsing or from a show method, replaces the server's error
        // text with a generic read-error message.
        errorMessage="خطأ اثناء قراءة البيانات";
        }
       
		// Both paths go through setErrorMessage, so the notes view is either set to the error or
		// hidden after every reply.
		if(!errorMessage.equals(""))
		{
			setErrorMessage(errorMessage);
		}
		else
    	{
			setErrorMessage("");
		}
    }
    /**
     * Saves the ops rows into the opsAction table, but only when the list is non-empty and the
     * first response argument is "0". An empty list leaves the stored table as it was. The store
     * is closed after each save.
     */
    public void showOpsGroups(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.opsAction, listData);
                resultStore.close();
            }

        }
    }
	/**
	 * Maps each drawer item id to one target: an activity, a logout or a share intent. An id with
	 * no branch starts nothing. For every item the drawer is closed and true is returned, so the
	 * tapped entry is shown as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
	    Intent actionIntent;
		// Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_ops)
        {
        actionIntent=new Intent();
        actionIntent.setClass(MainActivity.this, OpsActivity.class);
            startActivity(actionIntent);
        }
       else if (id == R.id.nav_profile)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, EditProfile.class);
            startActivity(actionIntent);
        }
       else if (id == R.id.nav_exit)
        {
           // Logout is left entirely to AppHelper; this branch starts no screen itself.
           AppHelper.logoutUser(MainActivity.this);
			
        } else if (id == R.id.nav_report) 
		{
		   actionIntent = new Intent();
		    actionIntent.setClass(MainActivity.this, ReportActivity.class);
            startActivity(actionIntent);
        }
		else if (id == R.id.nav_about) 
		{
		    actionIntent = new Intent();
		    actionIntent.setClass(MainActivity.this, AbountActivity.class);
            startActivity(actionIntent);
        }
       else if (id == R.id.nav_notes)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, NotesActivity.class);
             startActivity(actionIntent);
        }
        else if (id == R.id.nav_update)
            {
                actionIntent=new Intent();
                actionIntent.setClass(MainActivity.this, UpdateActivity.class);
                startActivity(actionIntent);
        }
       else if (id == R.id.nav_place)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, PlaceActivity.class);
             startActivity(actionIntent);
        }
			else if (id == R.id.nav_manage)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.InfoBank.class);
             startActivity(actionIntent);
        }
			
		else if (id == R.id.nav_info)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.InfoActivity.class);
             startActivity(actionIntent);
        }
			else if (id == R.id.nav_verify)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.NumberDevice.class);
             startActivity(actionIntent);
        }
			else if (id == R.id.nav_device)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.ProductsActivity.class);
             startActivity(actionIntent);
        }
			else if (id == R.id.nav_web)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.WebAccessActivity.class);
            startActivity(actionIntent);
        }
		else if (id == R.id.nav_daily)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.DailyActivity.class);
            startActivity(actionIntent);
        }
			else if (id == R.id.nav_web1)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, melrovio.yemoney.WebActivity.class);
             startActivity(actionIntent);
        }
			else if (id == R.id.nav_map)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, MapsActivity.class);
             startActivity(actionIntent);
        }
			else if (id == R.id.nav_clients)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, ClientsActivity.class);
            startActivity(actionIntent);
        }
			else if (id == R.id.nav_my_prcnt)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, MyPrcntsActivity.class);
             startActivity(actionIntent);
        }
			
			else if (id == R.id.nav_paids)
        {
            actionIntent=new Intent();
            actionIntent.setClass(MainActivity.this, PaidsActivity.class);
             startActivity(actionIntent);
        }

		else if (id == R.id.nav_settings) 
		{
		   actionIntent = new Intent();
		    actionIntent.setClass(MainActivity.this, SettingsActivity.class);
            startActivity(actionIntent);
        }
		else if (id == R.id.nav_sim) 
		{
		   actionIntent = new Intent();
		    actionIntent.setClass(MainActivity.this, SimActivity.class);
            startActivity(actionIntent);
        }

        else if (id == R.id.nav_share) {
            actionIntent = new Intent();
            actionIntent.setAction(Intent.ACTION_SEND);
            String intentMessage = "حمل تطبيق "+getResources().getString(R.string.app_name)+": "+"https://play.google.com/store/apps/details?id="+getPackageName();
            actionIntent.putExtra(Intent.EXTRA_TEXT, intentMessage);
            actionIntent.setType("text/plain");
            startActivity(actionIntent);
        }
        else if (id == R.id.nav_ads) {
            actionIntent = new Intent();
            actionIntent.setClass(MainActivity.this, AdsActivity.class);
            startActivity(actionIntent);
        }
		else if (id == R.id.nav_wifi) {
		actionIntent = new Intent();
		actionIntent.setClass(MainActivity.this, MyWifiNetsActivity.class);
           startActivity(actionIntent);
        }
			else if (id == R.id.nav_cardbalance) {
		actionIntent = new Intent();
		actionIntent.setClass(MainActivity.this, CardBalanceActivity.class);
           startActivity(actionIntent);
        }
		else if (id == R.id.nav_my_app) {
		actionIntent = new Intent();
		actionIntent.setClass(MainActivity.this, MainMyAppActivity.class);
           startActivity(actionIntent);
        }

        // Runs after whichever branch matched, so every drawer tap ends with the drawer closed.
        DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

	}
    /**
     * Uses plain execute(), so on API 11 and later this task runs on AsyncTask's serial executor
     * and waits for earlier serial tasks, unlike the executeOnExecutor loads. No client id or key
     * is sent for this list. The reply is saved by showAdslWLiner.
     */
    public void loadAdslWLiner() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        String[] arr = AppHelper.pairToArray("android/getAdslwLiner", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null, null, "getadslwliner");
        task.resultHandler = MainActivity.this;
        task.execute(arr);
    }

    /**
     * Does not read refreshFlag; it always sends isserver "0". No resultHandler is assigned on
     * this task, unlike the load methods.
     */
    public void loadAds(Context context)
    {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver","0");
        String[] arr=AppHelper.pairToArray("android/getAds", "POST");
        ServerRequestTask task;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        task=new ServerRequestTask(context, requestData, null,null,"getads");
        else
        task=new ServerRequestTask(context, requestData, null,null,"getads");
        task.execute(arr);
    }
    /**
     * Same rule as showOpsGroups: save only when the list is non-empty and the first response
     * argument is "0". Here the table name is the literal "getsabaoffers" rather than a
     * DatabaseHelper field.
     */
    public void showSabaOffers(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable("getsabaoffers", listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests ops with an empty "ids" value and isservices "1". The reply uses the action
     * "getOpsGroups", so showOpsGroups saves it, not showGroups. Like loadAdslWLiner, it uses the
     * serial execute().
     */
    public void loadOps() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("ids", "");
        requestData.put("isservices", "1");
        requestData.put("isserver",refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh","yes");
        String[] arr = AppHelper.pairToArray("android/getOps", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getOpsGroups");
        task.resultHandler =MainActivity.this;
       task.execute(arr);
    }

    /**
     * Called from the "getcurrency" branch; saves into currencyAction when the list is non-empty
     * and the first response argument is "0".
     */
    public void showCurrency(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.currencyAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the saba offers for the current client id. The reply goes to the "getsabaoffers"
     * branch and then to showSabaOffers.
     */
    public void loadSabaOffers() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("isserver",refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh","yes");
        String[] arr = AppHelper.pairToArray("android/getSabaOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getsabaoffers");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "gettransport" branch; saves into transportAction under the usual non-empty
     * and first-argument "0" rule.
     */
    public void showTransport(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.transportAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the "why" units for the current client id, with the key. The reply is handled by
     * the "getwhy" branch.
     */
    public void loadWhyUnits()
    {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        requestData.put("client_id",
                AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("key",AppHelper.secretKey);
        String[] arr=AppHelper.pairToArray("android/getWhyUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getwhy");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "gettransfers" branch; saves into transfersAction under the usual rule.
     */
    public void showTransfers(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.transfersAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the Wi-Fi network list. The reply goes through the "getnetworks" branch to
     * showNetworks.
     */
    public void loadWifiNetworks()
    {

        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        String[] arr=AppHelper.pairToArray("android/getWifiNetworks", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getnetworks");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);

    }
    /**
     * Called from the "getcity" branch; saves into cityAction when the list is non-empty and the
     * first response argument is "0".
     */
    public void showCities(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.cityAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests Wi-Fi units with an empty wifinetwork value. The reply is saved by showWifiUnits.
     */
    public void loadWifiUnits()
    {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        requestData.put("wifinetwork",
                "");
        String[] arr=AppHelper.pairToArray("android/getWifiUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getwifiunits");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Also called from the "getcity" branch, right after showCities, with the same list and the
     * same target table.
     */
    public void showCityList(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.cityAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the currency list. The reply goes through the "getcurrency" branch to showCurrency.
     */
    public void loadCurrency()
    {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        String[] arr=AppHelper.pairToArray("android/getCurrency", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getcurrency");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);

    }
    /**
     * Called from the "getnetworks" branch; saves into networksAction under the usual rule.
     */
    public void showNetworks(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.networksAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the transport list. The reply goes through the "gettransport" branch to
     * showTransport.
     */
    public void loadTransport() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        String[] arr=AppHelper.pairToArray("android/getTransport", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"gettransport");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getwifiunits" branch; saves into wifiUnitsAction under the usual rule.
     */
    public void showWifiUnits(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.wifiUnitsAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Sends only "dorefresh" and no isserver value. refreshFlag is left unchanged here, so a "1"
     * set before this call is still set for the next load that reads it.
     */
    public void loadTransfers() {
        HashMap<String, String> requestData = new HashMap<>();
        String[] arr=AppHelper.pairToArray("android/getTransfers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"gettransfers");
        task.resultHandler =MainActivity.this;
        requestData.put("dorefresh","yes");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getwhy" branch; saves into whyAction under the usual rule.
     */
    public void showWhyUnits(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.whyAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the city list. The reply goes through the "getcity" branch to both showCities and
     * showCityList.
     */
    public void loadCity() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        String[] arr=AppHelper.pairToArray("android/getCity", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getcity");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getmtn" branch; saves into mtnAction under the usual rule.
     */
    public void showMtnUnits(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.mtnAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the MTN units for the current client id, with the key. The reply is handled by the
     * "getmtn" branch.
     */
    public void loadMtnUnits() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("client_id",
                AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("key",AppHelper.secretKey);
        String[] arr=AppHelper.pairToArray("android/getMtnUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getmtn");
        task.resultHandler =MainActivity.this;
        requestData.put("dorefresh","yes");
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getmtnoffers" branch; saves into mtnOffersAction under the usual rule.
     */
    public void showMtnOffers(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.mtnOffersAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the MTN offers for the current client id. The reply is handled by the
     * "getmtnoffers" branch.
     */
    public void loadMtnOffers() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        requestData.put("client_id",
                AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("key",AppHelper.secretKey);
        String[] arr=AppHelper.pairToArray("android/getMtnOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getmtnoffers");
        task.resultHandler =MainActivity.this;
       task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getsaba" branch; saves into sabaAction under the usual rule.
     */
    public void showSabaUnits(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.sabaAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the saba units for the current client id. The reply is handled by the "getsaba"
     * branch.
     */
    public void loadSabaUnits() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        requestData.put("client_id",
                AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("key",AppHelper.secretKey);
        String[] arr=AppHelper.pairToArray("android/getSabaUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getsaba");
        task.resultHandler =MainActivity.this;
       task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getmobile" branch; saves into mobileAction under the usual rule.
     */
    public void showMobileUnits(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.mobileAction, listData);
                resultStore.close();
            }

        }
    }
    /**
     * Requests the mobile units for the current client id. The reply is handled by the "getmobile"
     * branch.
     */
    public void loadMobileUnits() {
        HashMap<String, String> requestData = new HashMap<>();
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
        requestData.put("dorefresh", "yes");
        requestData.put("client_id",
                AppHelper.getClientInfo(this).get("client_id"));
        requestData.put("key",AppHelper.secretKey);
        String[] arr=AppHelper.pairToArray("android/getMobileUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getmobile");
        task.resultHandler =MainActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }
    /**
     * Called from the "getadslwliner" branch; saves into adslWliNerAction under the usual rule.
     */
    public void showAdslWLiner(ArrayList<HashMap<String,String>> listData)
    {
        if(listData.size()>0)
        {
            if(requestArgs!=null&&requestArgs[0].equals("0"))
            {
                resultStore.saveTable(resultStore.adslWliNerAction, listData);
                resultStore.close();
            }

        }
    }
	/**
	 * When the drawer is open, Back only closes it. Otherwise the default back handling runs,
	 * followed by finish() and a bottom slide transition.
	 */
	@Override
    public void onBackPressed() 
	{
		DrawerLayout drawer = (DrawerLayout) this.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        } else {
            super.onBackPressed();
        }
		finish();
		overridePendingTransition(R.anim.slide_out_bottom,R.anim.slide_in_bottom);
    }
    /**
     * Opens a chat to AppHelper.phoneNumber through the WhatsApp package, with a prefilled
     * greeting. When a client id is stored, the account number and name are appended to the
     * message. Any exception while building or starting the intent shows a not-installed toast
     * instead.
     */
    public void onClickWhatsApp(View view)
    {
        PackageManager pm=getPackageManager();
        try {
             String clientId= AppHelper.getClientInfo(MainActivity.this).get("client_id");
            String clientName= AppHelper.getClientInfo(MainActivity.this).get("client_name");
            String appMessage="مرحباً "+getResources().getString(R.string.app_name);
            if(!clientId.equals(""))
            {
                appMessage+="أنا عميل لديكم، بياناتي كالتالي:\n";
                appMessage+="رقم حسابي: "+clientId;
                appMessage+="\nالاسم: "+clientName;

            }
            Uri uri = Uri.parse("smsto:"+ AppHelper.phoneNumber);
            Intent whatsappIntent = new Intent(Intent.ACTION_SENDTO, uri);

            // setPackage limits the SENDTO intent to the WhatsApp package, so other SMS apps are
            // not offered in the chooser.
            whatsappIntent.setPackage("com.whatsapp");
           whatsappIntent.putExtra(Intent.EXTRA_TEXT, appMessage);
            startActivity(Intent.createChooser(whatsappIntent, "مراسلة الإدارة في "+getResources().getString(R.string.app_name)));
        } catch (Exception e) {
            Toast toast=Toast.makeText(MainActivity.this, "تطبيق واتس اب ليس مثبت في جهازك!", Toast.LENGTH_SHORT);
            toast.show();
        }
    }
    /**
     * The order of steps matters. Permissions are checked first. initViews must run before
     * loadPlaces, because the reply path writes to errorNotes and resultStore, which initViews
     * creates. The drawer and toolbar are set up only for a logged-in client.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
       // If any permission is missing, the request and a message dialog are issued and the
       // activity finishes at once, so the app has to be reopened after the permissions are
       // granted.
       if(!checkPermissions())
       {
            AppHelper.showMessageDialog(MainActivity.this,"يجب اتاحة الصلاحيات للتطبيق!","من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
            return;
       }
        try {
            initViews();
            // Runs before the login check, so the places request is sent even when no client is
            // logged in.
            loadPlaces();
            adsWidget=(TextView) this.findViewById(R.id.adswidget);
            adsWidget.setSelected(true);
            // Static context shared with other code; it points at the latest created instance.
            appContext=MainActivity.this;
            Bundle extras= getIntent().getExtras();
           // An "isclose" extra equal to "okis" makes this instance finish straight away, after
           // views and the places request have already started.
           if (extras!= null&&extras.containsKey("isclose")&&((String)extras.get("isclose")).equals("okis"))
           {
                finish();
                return;
           }
            // With no logged-in client, the login screen opens and setup stops here.
            // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing LoginActivity forward instead of
            // stacking a new one.
            if(!AppHelper.isClientLoggedIn(MainActivity.this))
            {
                Intent loginIntent=new Intent();
                loginIntent.setClass(MainActivity.this, LoginActivity.class);
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(loginIntent);
                return;
            }
            try
            {
                PackageInfo packageinfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
               // Feeds the static versionNumber that fetchData sends. A failed lookup is ignored
               // and the previous value is kept.
               versionNumber = String.valueOf(packageinfo.versionCode);
            }
            catch (Exception ex)
            {

            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            // The floating button's click handler intentionally does nothing; refreshing is done
            // by the separate refreshd button wired in initViews.
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            // The toggle links the toolbar's menu icon to the drawer. syncState makes the icon
            // match the drawer's current open state.
            drawer.setDrawerListener(toggle);
            toggle.syncState();
             NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            View navHeader = navigationView.getHeaderView(0);

            profileImage = (ImageView) navHeader.findViewById(R.id.imgclient);
            displayName= (TextView) navHeader.findViewById(R.id.lbltoDisplayNameClient);
			navigationView.setNavigationItemSelectedListener(this);
            // Only an ismngr value of "1" reveals the clients item; any other value leaves the
            // menu's default visibility.
            String userRole= AppHelper.getClientInfo(MainActivity.this).get("ismngr");
            if (userRole.equals("1"))
			{
			 navigationView.getMenu().findItem(R.id.nav_clients).setVisible(true);
				}
				setTitle("الخدمات رقم الحساب: "+ AppHelper.getClientInfo(MainActivity.this).get("client_id"));
				// Uses refreshFlag as it stands, normally "0", so the groups request does not ask
				// for fresh server data.
				loadOpsGroups();
                loadAds(MainActivity.this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
            Bundle loginExtras = getIntent().getExtras();
             // The fingerprint offer appears only after a login that passed "un" and "up" extras,
             // and only while the isfinger preference is still the empty string. Once the toggle
             // stores "1" or "0", the offer is not shown again.
             if(loginExtras != null&&loginExtras.containsKey("un")&&loginExtras.containsKey("up")&&AppHelper.getAppPref(MainActivity.this,"isfinger").equals(""))
                {
                    KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                    FingerprintManager fingerprintManager =
                            (FingerprintManager)getSystemService(FINGERPRINT_SERVICE);
                    // Every condition must hold: fingerprint hardware present, USE_FINGERPRINT
                    // granted, at least one fingerprint enrolled, and a secure lock screen.
                    if (fingerprintManager != null && fingerprintManager.isHardwareDetected() &&
                            ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) ==
                                    PackageManager.PERMISSION_GRANTED&&
                            fingerprintManager.hasEnrolledFingerprints()&&
                            keyguardManager.isKeyguardSecure()) {
                        final Dialog configDialog =new Dialog(MainActivity.this);
                        configDialog.setContentView(R.layout.conf_finger_layout);
                        ToggleButton switchFinger = (ToggleButton) configDialog.findViewById(R.id.btnswitchfinger);
                        switchFinger.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean isOn = ((ToggleButton) v).isChecked();
                                // Switching on stores isfinger "1" and the values that readConfig
                                // returns for the config names passed in "un" and "up". Switching
                                // off stores "0" and empties both stored values.
                                if (isOn)
                                {
                                    AppHelper.saveAppPref(MainActivity.this,"isfinger","1");
                                    String configNameUser = loginExtras.getString("un");
                                    String configNamePass=loginExtras.getString("up");
                                    String userName=AppHelper.readConfig(configNameUser,MainActivity.this);
                                    String userPass=AppHelper.readConfig(configNamePass,MainActivity.this);
                                    AppHelper.saveAppPref(MainActivity.this,"un",userName);
                                    AppHelper.saveAppPref(MainActivity.this,"up",userPass);

                                }
                                else
                                {
                                    AppHelper.saveAppPref(MainActivity.this,"isfinger","0");
                                    AppHelper.saveAppPref(MainActivity.this,"un","");
                                    AppHelper.saveAppPref(MainActivity.this,"up","");
                                }
                            }
                        });
                        configDialog.show();
                    }
                }
            }
            }
        catch (Exception ex)
        {
        }
				}
	/**
	 * Fills the drawer header when the menu is created: a greeting with the client name and
	 * number, and the profile image. Any exception is swallowed, so the header can stay partly
	 * filled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu); 
		try
		{
		String clientName="";
		String clientId="";
		clientInfo=AppHelper.getClientInfo(MainActivity.this);
			// Missing or empty values stay "", so the greeting still shows with blank parts.
			if(clientInfo.containsKey("client_name")&&clientInfo.get("client_name")!=null&&!clientInfo.get("client_name").equals("")&&clientInfo.get("client_name")!=null)
			{
				clientName=clientInfo.get("client_name").toString();
			}
	         if(clientInfo.containsKey("client_id")&&clientInfo.get("client_id")!=null&&!clientInfo.get("client_id").equals("")&&clientInfo.get("client_id")!=null)
			{	
				clientId=clientInfo.get("client_id").toString();
			}
	        if(displayName!=null)
			{
				displayName.setText("مرحباً "+clientName+" الرقم:"+clientId);
			}
	        if(clientInfo.containsKey("path_img")&&!clientInfo.get("path_img").equals("")&&clientInfo.get("path_img")!=null)
			{
				String[] imgkeys=clientInfo.get("path_img").split("@");
				String path="";
				for(String key: imgkeys)
				{
					if(!key.equals(""))
					{
						path=key;
						break;
					}
				}
				if(!path.equals(""))
				{
					String imgUrl=AppHelper.apiBaseUrl+path;
					if(profileImage!=null)
					{
						// imageLoader is created in initViews. If onCreate exited before that,
						// this call throws and the catch below swallows it.
						imageLoader.displayImage(imgUrl, profileImage);
					}
				}
			}
			else
			{
				// Without a stored image path, the app logo is shown instead.
				if(profileImage!=null)
				{
                 profileImage.setImageResource(R.drawable.logo);
				}
			}
		}
		catch(Exception e)
		{
				
		}

		return true;
	}
	/**
	 * The settings and search items are consumed without any action; other items go to the default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			return true;
		}
        if (id == R.id.action_search)
        {
            return true;
        }
		return super.onOptionsItemSelected(item);
	}
	 @Override
    protected void onResume()
	 {
        super.onResume();
    }
    @Override
    public void onStart()
	{
        super.onStart();
       isVisible=true;
    }

    @Override
    public void onStop()
	{
        super.onStop();
        isVisible=false;
    }
    
	 /**
	  * Sends the key and the current refreshFlag. The reply is handled by the "getplaces" branch,
	  * which saves customer info and, when the rule allows, the places table.
	  */
	 public void loadPlaces()
	 {
		 HashMap<String, String> requestData = new HashMap<>();
		    requestData.put("key", AppHelper.secretKey);
        requestData.put("isserver", refreshFlag);
        refreshFlag="0";
		String[] arr=AppHelper.pairToArray("android/getPlaces", "POST");
		 ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getplaces");
		 task.resultHandler =MainActivity.this;
		 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
	 }
	/**
	 * Keeps the rows for findGroupField, saves them under the usual rule, then fills the parallel
	 * arrays and sets a new GroupAdapter. With an empty list, the grid and arrays keep their
	 * earlier contents. For example, two rows give arrays of length 2, and a tap on position 1
	 * reads the second row's values.
	 */
	public void showGroups(ArrayList<HashMap<String, String>> data) 
	{
         groupItems=data;
		if(data.size()>0)
		{
			if(data.size()>0)
            {
                if(requestArgs!=null&&requestArgs[0].equals("0"))
                {
                    resultStore.saveTable(resultStore.groupsAction, data);
                    resultStore.close();
                }

            }
            int count=0;
			groupNames=new String[data.size()];
            groupKeys=new String[data.size()];
            groupIds=new String[data.size()];
            groupColors =new String[data.size()];
            groupIcons =new String[data.size()];
            backColors =new String[data.size()];
			for(HashMap<String,String> map:data)
			{
                groupNames[count]=map.get("group_name");
                groupKeys[count]=map.get("id");
                groupIds[count]=map.get("group_ids");
                groupColors[count]=map.get("group_color");
                groupIcons[count]=map.get("group_icon");
                backColors[count]=map.get("back_color");
				count++;
			}
            // The adapter gets the names, colours, icons and background colours as arrays, plus
            // the full rows.
            GroupAdapter groupListAdapter=new GroupAdapter(this,R.layout.item_group_new,groupNames,groupColors,groupIcons,backColors,data);
            groupGrid.setAdapter(groupListAdapter);
      	}
	 }
	 /**
	  * Shows the loading text in the notes view; the groups reply then clears or replaces it. The
	  * flag is consumed here like in the other loads.
	  */
	 public  void loadOpsGroups()
	 {
		 setErrorMessage("جاري التحميل...");
		 HashMap<String, String> requestData = new HashMap<>();
         requestData.put("isserver", refreshFlag);
		 refreshFlag="0";
		 String[] arr=AppHelper.pairToArray("android/getOpsGroup", "POST");
		 ServerRequestTask task = new ServerRequestTask(this, requestData, null,null,"getgroups");
		 task.resultHandler =MainActivity.this;
		 task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
	 }
	 /**
	  * The view argument is not read, so the refresh button passes null. It refreshes groups,
	  * places and ads. loadAds does not consume the "1" set just before it.
	  */
	 public void refreshMyData(View view)
	 {
         refreshFlag="1";
         loadOpsGroups();
         refreshFlag="1";
		loadPlaces();
		refreshFlag="1";
		loadAds(MainActivity.this);
	 }
	 /**
	  * Must run before any load. It creates resultStore, which the save paths use, and errorNotes,
	  * which setErrorMessage writes, and it wires the refresh button, the notes retry and the grid
	  * clicks.
	  */
	 private void initViews()
    {
		refreshButton=(FloatingActionButton)findViewById(R.id.refreshd);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                refreshMyData(null);
            }
        });
        resultStore=new DatabaseHelper(this);
        errorNotes=(TextView)findViewById(R.id.txt_error_notes);
        // Tapping the notes view, for example when it shows an error, sends the groups request
        // again.
        errorNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadOpsGroups();
            }
        });
        groupGrid = (GridView) findViewById(R.id.gridview);
        // Chooses the target screen from the tapped group's group_network value. The group ids and
        // name are always passed as "ids" and "name" extras.
        groupGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Class targetClass;
               Intent groupIntent=new Intent();
                groupIntent.putExtra("ids",groupIds[position]);
                groupIntent.putExtra("name",groupNames[position]);
                // A group with no matching id gives "0", which matches no branch and so opens
                // ServiceActivity.
                String netType =findGroupField(groupItems,groupKeys[position],"group_network");
                if(netType!=null&&netType.equals("yem"))
                {
                   targetClass= PaidActivity.class;
                }
                else if(netType!=null&&netType.equals("adslwline"))
                {
                    targetClass=AdslActivity.class;
                }
                else if(netType!=null&&netType.equals("transferin"))
                {
                    targetClass=TransferActivity.class;
                }
                else if(netType!=null&&netType.equals("150"))
                {
                    targetClass=SadadActivity.class;
                }
                else if(netType!=null&&netType.equals("171"))
                {
                    targetClass=ServiceActivity.class;
                }
                else if(netType!=null&&netType.equals("kabinawifi"))
                {
                    targetClass=KabinaWifi.class;
                }
                else if(netType!=null&&netType.equals("mywifinets"))
                {
                    targetClass=MyWifiNetsActivity.class;
                }
                else if(netType!=null&&netType.equals("khazna"))
                {
                    targetClass=BankArgamActivity.class;
                }
                else if(netType!=null&&!netType.equals("")&&netType.equals(AppHelper.getAppPref(MainActivity.this,"op_send_money")))
                {
                     targetClass=MsendActivity.class;
                }
                else if(netType!=null&&netType.equals("bankargam"))
                {
                    targetClass=BankArgamActivity.class;
                }
                else if(netType!=null&&netType.equals("cardbalance"))
                {
                    targetClass=CardBalanceActivity.class;
                }
                else if(netType!=null&&netType.equals("electkabina"))
                {
                   targetClass=ElectActivity.class;
                }
                else if(netType!=null&&netType.equals("winner"))
                {
                    targetClass=WinnersActivity.class;
                }
                else if(netType!=null&&netType.equals("chat"))
                {
                    targetClass=NagratActivity.class;
                }
                else if(netType!=null&&netType.equals("setting")) {
                    targetClass = SettingsActivity.class;
                }
                else if(netType!=null&&netType.equals("sadidli"))
                {
                    targetClass=SadidliActivity.class;
                }
                else if(netType!=null&&netType.equals("report"))
                {
                    targetClass=ReportActivity.class;
                }
                else if(netType!=null&&netType.equals("offers"))
                {
                    targetClass=AdsActivity.class;
                }
                else if(netType!=null&&netType.equals("myaccount"))
                {
                    targetClass=ProfileActivity.class;
                }
                else if(netType!=null&&netType.equals("sndfme"))
                {
                    targetClass=SndfmeActivity.class;
                }
                else if(netType!=null&&netType.equals("myapp"))
                {
                    targetClass=MainMyAppActivity.class;
                }
                else
                {
                    // Any unrecognised group_network value, including "0" and null, opens
                    // ServiceActivity.
                    targetClass=ServiceActivity.class;
                }
                groupIntent.setClass(MainActivity.this,targetClass);
                startActivity(groupIntent);

            }
        });
        // These text views are stored in static fields so that code outside this instance can
        // update them.
        mainErrorText=(TextView)findViewById(R.id.txt_main_error) ;
		runBackText=(TextView)findViewById(R.id.txtrunback);
		loadMoreText=(TextView)findViewById(R.id.txtloadmore);
        imageLoader=new ImageLoader(MainActivity.this);
    }
}
