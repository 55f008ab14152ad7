/*
 * Sends POST requests that pull reference data for the home screen from the server and writes the
 * JSON replies into local SQLite tables through DatabaseHelper. Each load method builds a
 * parameter map, packs its endpoint path and "POST" with AppHelper.pairToArray, and starts a
 * ServerRequestTask on the shared thread pool with a tag string and the HomeActivity as
 * resultHandler. handleResponse takes the reply text with that tag as pTask, checks the success
 * and error fields, flattens any "data" rows into string maps, and hands them to the matching save
 * method. The serverFlag field is shared state: refreshAll sets it to "1" before most loads, and
 * each load that reads it sends it once and resets it to "0". Because the tasks run concurrently,
 * replies can reach handleResponse in any order.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.Crypto;
import melrovio.yemoney.util.DatabaseHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDataLoader {

    // Sent as "isserver" with the next request, then reset to "0"
    private String serverFlag = "0";
    /**
     * Kept as passed in and also cast to HomeActivity in the constructor, so both fields refer to
     * the same object.
     */
    Context context;
    /**
     * Used as the Context for every toast, request task and preference call, as the resultHandler
     * of each task, and for its webView when the currency list is pushed to the page.
     */
    HomeActivity activity;
    /**
     * Shared by every save method, which calls close() on it after each write.
     */
    private DatabaseHelper database;

    /**
     * The caller must pass a HomeActivity as context, because the cast throws ClassCastException
     * for any other Context type.
     */
    public HomeDataLoader(Context context, DatabaseHelper database) {
       this.context = context;
       this.activity = (HomeActivity) context;
       this.database = database;
   }

   /**
    * Fires every load request at once. Each call only queues a task, so this returns almost at
    * once and the replies arrive later, in any order, through handleResponse.
    */
   public void refreshAll(){
       // Shows the refresh notice before any request is queued, since the requests themselves give
       // no visible sign until their replies are saved.
       Toast.makeText(activity,"جاري تحديث البيانات، الرجاء الانتظار قليلاً",Toast.LENGTH_SHORT).show();
       // loadSettings and loadSlider do not read serverFlag. loadSettings always sends "1", and
       // loadSlider gets "1" as its argument here.
       loadSettings();
       loadSlider("1");
       // Setting the flag just before each flag-reading load makes that request carry "1". That
       // load then resets it to "0", so the next assignment is needed. getReport and loadMyCids
       // ignore the flag, so the "1" set before them is still there when loadAdenNetUnits reads
       // it.
       serverFlag = "1";
       getReport();
       serverFlag = "1";
       loadMyCids();
       serverFlag = "1";
       loadAdenNetUnits();
       serverFlag = "1";
       loadPlaces();
       serverFlag = "1";
       loadOpsGroups();
       serverFlag = "1";
       loadOps();
       serverFlag = "1";
       loadMtnOffers();
       serverFlag = "1";
       loadMtnUnits();
       serverFlag = "1";
       loadWhyUnits();
       serverFlag = "1";
       loadMobileUnits();
       serverFlag = "1";
       loadSabaUnits();
       serverFlag = "1";
       loadWifiNetworks();
       serverFlag = "1";
       loadWifiUnits();
       serverFlag = "1";
       loadCurrency();
       serverFlag = "1";
       loadTransfers();
       serverFlag = "1";
       loadSabaOffers();
       serverFlag = "1";
       loadCity();
       serverFlag = "1";
       loadTransport();
       serverFlag = "1";
       loadAdslWLiner();
       serverFlag = "1";
       loadBankServices();
       serverFlag = "1";
       loadBankUnits("");
       serverFlag = "1";
       loadSbaYOffers();
       serverFlag = "1";
       loadAds();
       serverFlag = "1";
       loadMobileOffers();

   }

    /**
     * serviceId goes out as service_id; refreshAll passes an empty string. The reply is tagged
     * "getbankunits" and saved by saveBankUnits.
     */
    public void loadBankUnits(String serviceId) {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("action", "getbankunits");
        postDataParams.put("service_id", serviceId);
        // The current flag is sent before it is reset, so "1" goes out only when a caller such as
        // refreshAll set it just before this call.
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        // Shares the bankMngr endpoint with loadBankServices; the two are told apart by the action
        // parameter and the reply tag.
        String[] parts = AppHelper.pairToArray("android/bankMngr", "POST");
        // The two nulls are passed straight to ServerRequestTask. The last argument is the tag
        // that handleResponse later compares against pTask.
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getbankunits");
        // Replies go back to the activity, not to this loader.
        task.resultHandler = activity;
        // THREAD_POOL_EXECUTOR lets this request run in parallel with the others queued by
        // refreshAll, instead of waiting behind them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * An empty list writes nothing, so a reply with no rows leaves the bankUnitsAction table as it
     * was.
     */
    public void saveBankUnits(ArrayList<HashMap<String, String>> bankArray) {
        if (bankArray.size() > 0) {
            database.saveTable(database.bankUnitsAction, bankArray);
            database.close();
        }
    }
    /**
     * Always sends isserver "1" and neither reads nor resets serverFlag. The reply is tagged
     * "getsetting", which no branch of handleResponse tests, so only the shared success and error
     * checks apply to it.
     */
    public void loadSettings() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", "1");
        String[] parts = AppHelper.pairToArray("android/getSettings", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getsetting");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The parameter shadows the serverFlag field, so the field is neither read nor reset here. The
     * caller decides what isserver carries.
     */
    public void loadSlider(String serverFlag) {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        String[] parts = AppHelper.pairToArray("android/getSlide", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getslider");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Always sends "1" without touching serverFlag. The "getmobileoffers" reply is saved through
     * saveMobileOffers.
     */
    public void loadMobileOffers() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", "1");
        String[] parts = AppHelper.pairToArray("android/getMobileOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getmobileoffers");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Uses action getbanksrvs like loadBankServices but targets the getMeCids endpoint with
     * withbalance "1". Its tag "getmycids" gets its own branch in handleResponse, which also
     * updates the web page.
     */
    public void loadMyCids() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("action", "getbanksrvs");
        postDataParams.put("isserver", "1");
        postDataParams.put("withbalance", "1");
        String[] parts = AppHelper.pairToArray("android/getMeCids", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getmycids");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Asks for a refreshed network list with dorefresh "yes". The "getnetworks" reply is flattened
     * and stored by saveNetworks.
     */
    public void loadWifiNetworks() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getWifiNetworks", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getnetworks");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    public void loadWifiUnits() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        // An empty wifinetwork value is sent as the network filter, and the reply goes to the
        // wifiUnitsAction table.
        postDataParams.put("wifinetwork", "");
        String[] parts = AppHelper.pairToArray("android/getWifiUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getwifiunits");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getgroups" tag is saved by saveGroups into groupsAction. It is a separate path from
     * loadOps, whose tag is "getOpsGroups".
     */
    public void loadOpsGroups() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getOpsGroup", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getgroups");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Requests operations with an empty ids value and isservices "1". The serverFlag value is
     * copied into the map before the reset, so the reset's later position here changes nothing.
     */
    public void loadOps() {
        HashMap<String, String> postDataParams = new HashMap<>();
        String ids = "";
        postDataParams.put("ids", ids);
        postDataParams.put("isservices", "1");
        postDataParams.put("isserver", serverFlag);
        postDataParams.put("dorefresh", "yes");
        serverFlag = "0";
        String[] parts = AppHelper.pairToArray("android/getOps", "POST");
        // The tag differs from the endpoint name: replies from getOps are tagged "getOpsGroups"
        // and stored by saveOpsGroups in opsAction, not in groupsAction.
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getOpsGroups");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Each row of the reply also writes per-customer details through AppHelper.saveCustomerInfo
     * before the rows are stored in placesAction.
     */
    public void loadPlaces() {
        HashMap<String, String> postDataParams = new HashMap<>();
        // AppHelper.secretKey is sent as the key field, as the other unit loads below also do.
        postDataParams.put("key", AppHelper.secretKey);
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        String[] parts = AppHelper.pairToArray("android/getPlaces", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getplaces");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getadenet" reply is read with AppHelper.parseJsonData instead of the inline row loop
     * and stored by saveAdenNet.
     */
    public void loadAdenNetUnits() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("key", AppHelper.secretKey);
        String[] parts = AppHelper.pairToArray("android/getAdenNetUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getadenet");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    public void loadMobileUnits() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        // Reads client_id from AppHelper.getClientInfo on each call, so the value reflects
        // whatever is stored at request time.
        postDataParams.put("client_id", AppHelper.getClientInfo(activity).get("client_id"));
        postDataParams.put("key", AppHelper.secretKey);
        String[] parts = AppHelper.pairToArray("android/getMobileUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getmobile");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Same parameter set as loadMobileUnits, but the "getwhy" reply is stored by saveWhyList in
     * whyAction.
     */
    public void loadWhyUnits() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        postDataParams.put("client_id", AppHelper.getClientInfo(activity).get("client_id"));
        postDataParams.put("key", AppHelper.secretKey);
        String[] parts = AppHelper.pairToArray("android/getWhyUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getwhy");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getsaba" reply is stored by saveSabaList in sabaAction.
     */
    public void loadSabaUnits() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        postDataParams.put("client_id", AppHelper.getClientInfo(activity).get("client_id"));
        postDataParams.put("key", AppHelper.secretKey);
        String[] parts = AppHelper.pairToArray("android/getSabaUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getsaba");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getmtn" reply is stored by saveMtnUnits in mtnAction.
     */
    public void loadMtnUnits() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        postDataParams.put("client_id", AppHelper.getClientInfo(activity).get("client_id"));
        postDataParams.put("key", AppHelper.secretKey);
        String[] parts = AppHelper.pairToArray("android/getMtnUnits", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getmtn");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getmtnoffers" reply is stored by saveMtnOffers in mtnOffersAction.
     */
    public void loadMtnOffers() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        postDataParams.put("client_id", AppHelper.getClientInfo(activity).get("client_id"));
        postDataParams.put("key", AppHelper.secretKey);
        String[] parts = AppHelper.pairToArray("android/getMtnOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getmtnoffers");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Unlike the other unit loads, this one sends no key field. The "getsabaoffers" reply lands in
     * a table named by the literal "getsabaoffers".
     */
    public void loadSabaOffers() {
        HashMap<String, String> postDataParams = new HashMap<>();
        String clientId = AppHelper.getClientInfo(activity).get("client_id");
        postDataParams.put("client_id", clientId);
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getSabaOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getsabaoffers");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getcurrency" reply is stored in currencyAction. It is a separate path from the currency
     * list that the "getmycids" branch pushes to the web page.
     */
    public void loadCurrency() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getCurrency", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getcurrency");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getcity" reply is written twice, once by saveCities and once by saveCityList, and both
     * write cityAction.
     */
    public void loadCity() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getCity", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getcity");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "gettransfers" reply is stored by saveTransfers in transfersAction.
     */
    public void loadTransfers() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getTransfers", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "gettransfers");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "gettransport" reply is stored by saveTransport in transportAction.
     */
    public void loadTransport() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getTransport", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "gettransport");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * The "getadslwliner" reply is stored by saveAdslWLiner in adslWliNerAction.
     */
    public void loadAdslWLiner() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        postDataParams.put("dorefresh", "yes");
        String[] parts = AppHelper.pairToArray("android/getAdslwLiner", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getadslwliner");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Same endpoint and action as loadBankUnits' sibling path. The "getbanksrvs" tag routes the
     * reply to saveBankServices and bankSrvsAction.
     */
    public void loadBankServices() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("action", "getbanksrvs");
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        String[] parts = AppHelper.pairToArray("android/bankMngr", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getbanksrvs");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Sends only isserver. The "getsbayoffers" reply is parsed with AppHelper.parseJsonData and
     * stored in a table named by that same literal.
     */
    public void loadSbaYOffers() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", serverFlag);
        serverFlag = "0";
        String[] parts = AppHelper.pairToArray("android/getSbaYOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getsbayoffers");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Sends an empty parameter map. The "getreportcuts" reply is used only to store a decoded
     * preference when it carries a balance field.
     */
    public void getReport() {
        HashMap<String, String> postDataParams = new HashMap<>();
        String[] parts = AppHelper.pairToArray("android/getreportcuts", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getreportcuts");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Always sends "1" without touching serverFlag. The "getads" reply replaces nothing by itself;
     * saveTable is given the parsed rows for adsAction.
     */
    public void loadAds() {
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("isserver", "1");
        String[] parts = AppHelper.pairToArray("android/getAds", "POST");
        ServerRequestTask task = new ServerRequestTask(activity, postDataParams, null, null, "getads");
        task.resultHandler = activity;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);
    }
    /**
     * Entry point for replies. Parses output, requires a non-empty "success" and an empty "error",
     * then runs every if whose tag equals pTask; the tags are distinct, so at most one data branch
     * runs. The logout check sits outside the success test. Any exception, including a missing
     * field read with getString, replaces error with a generic read-failure message, and a
     * non-empty error is toasted at the end.
     */
    public void handleResponse(String output, String pTask, String... args) {
        JSONObject jObj = null;
        String error = "";
        try {
            // Output that is not a JSON object throws here, so nothing is saved and only the
            // generic message is shown.
            jObj = new JSONObject(output);
            // getString throws when the field is absent. A reply missing either "success" or
            // "error" therefore counts as a read failure, not as an empty value.
            String success = jObj.getString("success");
            error = jObj.getString("error");
            // Example: success "1" with error "" passes. Success "" fails, and so does success "1"
            // with error "bad id", which shows "bad id" in the final toast.
            if (!success.equals("") && error.equals("")) {
                if (pTask.equals("getads")) {
                    // The ads table is fed by AppHelper.parseJsonData rather than the inline row
                    // loop used by most branches below.
                    database.saveTable(database.adsAction, AppHelper.parseJsonData(jObj));
                    database.close();
                }
                if (pTask.equals("getreportcuts")) {
                    // The test is on "balance", but the value read is "uploaded_key". If balance
                    // is present and uploaded_key is not, getString throws and the generic error
                    // is shown.
                    if (jObj.has("balance")) {
                        Crypto crypto = new Crypto();
                        // The decoded key is stored in app preferences under "uploaded_key", not
                        // in the database.
                        AppHelper.saveAppPref(activity, "uploaded_key", crypto.decode(jObj.getString("uploaded_key")));
                    }
                }
                if (pTask.equals("getslider")) {
                    database.saveTable(database.sliderAction, AppHelper.parseJsonData(jObj));
                    database.close();
                }
                // Flattens each object in the "data" array into a String map. The same loop is
                // repeated in most branches below.
                if (pTask.equals("getsabaoffers")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    // A missing "data" array, or an element that is not an object, throws and ends
                    // the whole handler with the generic error.
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                // toString turns every value into text. A number 5 becomes "5", a
                                // nested object or array becomes its JSON text, and a JSON null
                                // becomes "null".
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    // Rows are collected first and saved once, so an exception partway through the
                    // array saves none of them.
                    saveSbaOffers(newList);
                }
                if (pTask.equals("getsbayoffers")) {
                    saveSbaYOffers(AppHelper.parseJsonData(jObj));
                }
                // Bank service replies come from loadBankServices and are parsed by
                // AppHelper.parseJsonData.
                if (pTask.equals("getbanksrvs")) {
                    saveBankServices(AppHelper.parseJsonData(jObj));
                }
                // Reply to loadBankUnits; rows go to saveBankUnits.
                if (pTask.equals("getbankunits")) {
                    saveBankUnits(AppHelper.parseJsonData(jObj));
                }
                // Rows from getMeCids are stored under a table named by the tag itself and also
                // passed to the web page.
                if (pTask.equals("getmycids")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    // An empty array skips both the clear and the page update, so the stored rows
                    // and the page stay unchanged.
                    if (newList.size() > 0) {
                        // Only this branch clears its table before saving, so the stored list
                        // matches the latest reply exactly.
                        database.clearTable(pTask);
                        database.saveTable(pTask, newList);
                        database.close();
                        // The raw JSONArray is concatenated into the script, so its JSON text
                        // becomes the argument of setCurrs in the WebView page.
                        AppHelper.evaluateJs(activity.webView, "setCurrs(" + jsonArray + ")");
                    }
                }
                // Besides collecting rows, this branch writes each customer's details to
                // AppHelper.saveCustomerInfo as it goes.
                if (pTask.equals("getplaces")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();

                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                        // getString throws if any of these nine fields is missing from a row.
                        // Customers before that row are already saved through saveCustomerInfo,
                        // but the placesAction table is not written.
                        String customer_id = row.getString("customer_id");
                        String customer_name = row.getString("customer_name");
                        String customer_ename = row.getString("customer_ename");
                        String customer_address = row.getString("customer_address");
                        String customer_tel = row.getString("customer_tel");
                        String customer_note = row.getString("customer_note");
                        String customer_info = row.getString("customer_info");
                        String customer_terms = row.getString("customer_terms");
                        // The value read from customer_bank is passed on as the customer's bank
                        // ids.
                        String customer_bankcids = row.getString("customer_bank");
                        // Builds one searchable line from name, address, English name and phone,
                        // each separated by a single space, for example "Name Address EName 777".
                        String customer_infotitle = customer_name + " " + customer_address + " " + customer_ename + " " + customer_tel;
                        AppHelper.saveCustomerInfo(activity, customer_id, customer_infotitle, customer_name, customer_tel, customer_address, customer_note, customer_ename, customer_info, customer_terms, customer_bankcids);

                    }
                    // The whole list is saved only after every row was read without error.
                    if (newList.size() > 0) {
                        database.saveTable(database.placesAction, newList);
                        database.close();

                    }
                }

                // The second argument is passed as an empty string; the rows go to
                // mobileOffersAction.
                if (pTask.equals("getmobileoffers")) {
                    saveMobileOffers(AppHelper.parseJsonData(jObj), "");
                }

                // Reply to loadWifiNetworks.
                if (pTask.equals("getnetworks")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveNetworks(newList);
                }
                // Reply to loadWifiUnits.
                if (pTask.equals("getwifiunits")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveWifiUnits(newList);
                }
                // Reply to loadCurrency; stored without touching the web page.
                if (pTask.equals("getcurrency")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveCurrency(newList);
                }
                // Reply to loadCity.
                if (pTask.equals("getcity")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    // Both calls write the same list to cityAction, one after the other.
                    saveCities(newList);
                    saveCityList(newList);
                }
                // Reply to loadTransfers.
                if (pTask.equals("gettransfers")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveTransfers(newList);
                }

                // Reply to loadTransport.
                if (pTask.equals("gettransport")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveTransport(newList);
                }

                // Reply to loadOpsGroups, stored in groupsAction.
                if (pTask.equals("getgroups")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveGroups(newList);
                }
                // Reply to loadAdslWLiner.
                if (pTask.equals("getadslwliner")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveAdslWLiner(newList);
                }
                // Reply to loadOps, despite the tag's name, stored in opsAction.
                if (pTask.equals("getOpsGroups")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveOpsGroups(newList);
                }
                // Parsed with AppHelper.parseJsonData and stored in adenetAction.
                if (pTask.equals("getadenet")) {
                    saveAdenNet(AppHelper.parseJsonData(jObj));
                }
                // A "getrad" reply is not stored. The whole reply object goes to
                // AppHelper.showAdDialog.
                if(pTask.equals("getrad")){
                    AppHelper.showAdDialog(activity,jObj);
                }

                // Reply to loadMtnOffers.
                if (pTask.equals("getmtnoffers")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveMtnOffers(newList);
                }
                // Reply to loadMtnUnits.
                if (pTask.equals("getmtn")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveMtnUnits(newList);
                }
                // Reply to loadWhyUnits.
                if (pTask.equals("getwhy")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveWhyList(newList);
                }
                // Reply to loadSabaUnits.
                if (pTask.equals("getsaba")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveSabaList(newList);
                }
                // Reply to loadMobileUnits.
                if (pTask.equals("getmobile")) {
                    JSONArray jsonArray = jObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject row = jsonArray.getJSONObject(k);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator keys = row.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            try {
                                String value = row.get(key).toString();
                                map.put(key, value);
                            } catch (JSONException ex) {

                            }
                        }
                        newList.add(map);
                    }
                    saveMobileUnits(newList);
                }
            }
            // Outside the success check, so a logout reply signs the user out whether or not
            // success was set, as long as the reply parsed and had both fields.
            if (pTask.equals("logout")) {
                // The server's error text is shown with a trailing space. If it is non-empty it is
                // toasted again by the check at the end.
                Toast.makeText(activity, error+" ", Toast.LENGTH_LONG).show();
                // Reassigns the shared AppHelper.prefs to the "name_shared" file before clearing
                // it, so later code using AppHelper.prefs sees the emptied store.
                AppHelper.prefs = activity.getSharedPreferences("name_shared", Context.MODE_PRIVATE );
                SharedPreferences.Editor editor = AppHelper.prefs.edit();
                editor.clear();
                // apply writes the cleared preferences in the background instead of blocking like
                // commit.
                editor.apply();
                Intent intent = new Intent();
                intent.setClass(activity, LginActivity.class);
                // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a
                // new copy when one is already in the task.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
                // Finishing the home activity keeps back navigation from returning to it after
                // logout.
                activity.finish();
            }
        } catch (Exception e) {
            // Overwrites any server error text with the generic read-failure message, so the toast
            // below shows only this.
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // Runs after both the normal path and the catch, so any server error text or the
        // parse-failure message is shown once here.
        if (!error.equals("")) {
            Toast.makeText(activity, "" + error, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Skips the write on an empty list and closes the helper after a write, the same rule every
     * save method below follows.
     */
    public void saveAdenNet(ArrayList<HashMap<String, String>> adenetArray) {
        if (adenetArray.size() > 0) {
            database.saveTable(database.adenetAction, adenetArray);
            database.close();
        }
    }

    /**
     * Stores the operation rows from the "getOpsGroups" reply in opsAction.
     */
    public void saveOpsGroups(ArrayList<HashMap<String, String>> opsArray) {
        if (opsArray.size() > 0) {
            database.saveTable(database.opsAction, opsArray);
            database.close();
        }
    }

    /**
     * Stores the currency rows in currencyAction. An empty reply keeps the previous rows.
     */
    public void saveCurrency(ArrayList<HashMap<String, String>> currencyArray) {
        if (currencyArray.size() > 0) {
            database.saveTable(database.currencyAction, currencyArray);
            database.close();
        }
    }

    /**
     * Writes the same cityAction table as saveCities.
     */
    public void saveCityList(ArrayList<HashMap<String, String>> cityArray) {
        if (cityArray.size() > 0) {
            database.saveTable(database.cityAction, cityArray);
            database.close();
        }
    }

    /**
     * opsId is accepted but not read. Every offer list goes to mobileOffersAction.
     */
    public void saveMobileOffers(ArrayList<HashMap<String, String>> offersArray, String opsId) {
        if (offersArray.size() > 0) {
            database.saveTable(database.mobileOffersAction, offersArray);
            database.close();
        }
    }


    /**
     * Also writes cityAction. handleResponse calls it just before saveCityList with the same list.
     */
    public void saveCities(ArrayList<HashMap<String, String>> citiesArray) {
        if (citiesArray.size() > 0) {
            database.saveTable(database.cityAction, citiesArray);
            database.close();
        }
    }

    /**
     * Stores ADSL rows in adslWliNerAction.
     */
    public void saveAdslWLiner(ArrayList<HashMap<String, String>> adslList) {
        if (adslList.size() > 0) {
            database.saveTable(database.adslWliNerAction, adslList);
            database.close();
        }
    }

    /**
     * Stores transfer rows in transfersAction.
     */
    public void saveTransfers(ArrayList<HashMap<String, String>> transferList) {
        if (transferList.size() > 0) {
            database.saveTable(database.transfersAction, transferList);
            database.close();
        }
    }

    /**
     * Stores the "getgroups" rows in groupsAction, separate from opsAction.
     */
    public void saveGroups(ArrayList<HashMap<String, String>> groupList) {
        if (groupList.size() > 0) {
            database.saveTable(database.groupsAction, groupList);
            database.close();
        }
    }

    /**
     * Stores transport rows in transportAction.
     */
    public void saveTransport(ArrayList<HashMap<String, String>> transportlist) {
        if (transportlist.size() > 0) {
            database.saveTable(database.transportAction, transportlist);
            database.close();
        }
    }

    /**
     * Stores wifi unit rows in wifiUnitsAction.
     */
    public void saveWifiUnits(ArrayList<HashMap<String, String>> wifiUnitsList) {
        if (wifiUnitsList.size() > 0) {
            database.saveTable(database.wifiUnitsAction, wifiUnitsList);
            database.close();
        }
    }

    /**
     * Stores wifi network rows in networksAction.
     */
    public void saveNetworks(ArrayList<HashMap<String, String>> networkList) {
        if (networkList.size() > 0) {
            database.saveTable(database.networksAction, networkList);
            database.close();
        }
    }

    /**
     * Stores mobile unit rows in mobileAction.
     */
    public void saveMobileUnits(ArrayList<HashMap<String, String>> mobileList) {
        if (mobileList.size() > 0) {
            database.saveTable(database.mobileAction, mobileList);
            database.close();
        }
    }

    /**
     * The table is named by the literal "getsbayoffers" rather than a DatabaseHelper field.
     */
    public void saveSbaYOffers(ArrayList<HashMap<String, String>> sbaYOffersList) {
        if (sbaYOffersList.size() > 0) {
            database.saveTable("getsbayoffers", sbaYOffersList);
            database.close();
        }
    }

    /**
     * The table is named by the literal "getsabaoffers", matching the reply tag.
     */
    public void saveSbaOffers(ArrayList<HashMap<String, String>> sbaOffersList) {
        if (sbaOffersList.size() > 0) {
            database.saveTable("getsabaoffers", sbaOffersList);
            database.close();
        }
    }

    /**
     * Stores the "getsaba" rows in sabaAction.
     */
    public void saveSabaList(ArrayList<HashMap<String, String>> sabalist) {
        if (sabalist.size() > 0) {
            database.saveTable(database.sabaAction, sabalist);
            database.close();
        }
    }

    /**
     * Stores the "getmtn" rows in mtnAction.
     */
    public void saveMtnUnits(ArrayList<HashMap<String, String>> mtnUnitsList) {
        if (mtnUnitsList.size() > 0) {
            database.saveTable(database.mtnAction, mtnUnitsList);
            database.close();
        }
    }

    /**
     * Stores the "getmtnoffers" rows in mtnOffersAction.
     */
    public void saveMtnOffers(ArrayList<HashMap<String, String>> mtnOffersList) {
        if (mtnOffersList.size() > 0) {
            database.saveTable(database.mtnOffersAction, mtnOffersList);
            database.close();
        }
    }

    /**
     * Stores the "getwhy" rows in whyAction.
     */
    public void saveWhyList(ArrayList<HashMap<String, String>> whyList) {
        if (whyList.size() > 0) {
            database.saveTable(database.whyAction, whyList);
            database.close();
        }
    }

    /**
     * Stores the "getbanksrvs" rows in bankSrvsAction. An empty list leaves the table untouched.
     */
    public void saveBankServices(ArrayList<HashMap<String, String>> bankSrvs) {
        if (bankSrvs.size() > 0) {
            database.saveTable(database.bankSrvsAction, bankSrvs);
            database.close();
        }
    }

}
