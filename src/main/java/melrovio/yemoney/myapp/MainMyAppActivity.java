/*
 * Runs a local HTML page in a full-screen WebView and gives it a JavaScript bridge named "App" to
 * query a per-client database with SQL, open native dialogs and start server actions. onCreate
 * sends anyone not logged in to the login screen; otherwise it opens a database named after the
 * package and client id, then builds the WebView. The page's conn call passes an action, a payload
 * and the picked images to AppHelper.uploadFiles, with this activity as the ResponseCallback.
 * onResult stores each response under its action, applies it to the local tables, then calls a
 * page function so the page can read the stored text with getResponse. The user-search popup, the
 * date picker and the gallery picker report back by evaluating JavaScript on the WebView.
 */
package melrovio.yemoney.myapp;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.yrbso.LginActivity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import im.delight.android.webview.AdvancedWebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMyAppActivity extends AppCompatActivity implements ResponseCallback, AdvancedWebView.Listener {
    private AdvancedWebView webView;
    /**
     * Holds the latest raw response text per action name. onResult fills it and the page reads it
     * through getResponse. A second response for the same action replaces the first, and an action
     * never answered reads as null.
     */
    private HashMap<String, String> responses = new HashMap<>();
    /**
     * Tags the gallery pick started in openGallery so that onActivityResult acts only on results
     * carrying this same code.
     */
    private final int requestCode = 2630;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar toolbar = getSupportActionBar();
        toolbar.hide();
        // When no client is logged in, the login screen is started and this activity finishes and
        // returns before db and webView are created. This is why the lifecycle methods below check
        // webView for null.
        boolean isClientLoggedIn = AppHelper.isClientLoggedIn(this);
        if(!isClientLoggedIn){
            Intent intent = new Intent();
            intent.setClass(this, LginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
            return;
        }else{
            HashMap<String, String> clientInfoHash = AppHelper.getClientInfo(this);
            String client_id = clientInfoHash.get("client_id");
            String packageName = getPackageName();
            // Each client gets its own database. A package name a.b with client id 12 becomes the
            // name a_b_12.
            packageName= packageName.replace(".","_");
            db = new AppDatabase(this,packageName+"_"+client_id);
        }
        AppHelper.setStatusBarColor(this,getResources().getString(R.string.newcolormain));
        initWebView();
    }
    /**
     * Assigned only in the logged-in branch of onCreate. Every query and sync method below depends
     * on it.
     */
    AppDatabase db;
    /**
     * Refers to the search popup most recently opened by showWinow, so its close button and result
     * rows can dismiss it.
     */
    PopupWindow popupWindow;

    /**
     * Returns the newest row (highest id) of prcntstbl, or of prcntstblt when tbltype is "t", as
     * {"data":[row]}. Any other tbltype, including "", selects prcntstbl. An empty table gives
     * {"data":[]}, and a JSON failure returns "".
     */
    public String getPercentsJson(String tbltype){
        String tbl = "prcntstbl";
        String sql = "select * from "+tbl+" order by id desc limit 1";
        if(tbltype.equals("t")){
            tbl = "prcntstblt";
            sql = "select * from "+tbl+" order by id desc limit 1";
        }
        ArrayList<LinkedHashMap<String, String>> data = db.queryRows(sql,new String[]{});
        JSONObject result = new JSONObject();
        try {
            // Each row map becomes a JSON object keyed by column name, in the column order kept by
            // the LinkedHashMap.
            JSONArray rowsArray = new JSONArray(data);
            result.put("data",rowsArray);
            return result.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * Builds the WebView, attaches the bridge and console logging, loads the bundled home page and
     * makes the view the whole content of the activity.
     */
    public void initWebView() {
        webView = new AdvancedWebView(this);
        // Clears cached resources so the asset page and its scripts are read fresh on each
        // creation.
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The interface is added before loadUrl so the page's scripts find window.App during their
        // first run.
        webView.addJavascriptInterface(new JsInterface(this), "App");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Copies page console output into the log under tag YRBSO, with the line and
                // source, for debugging the HTML side.
                Log.d("YRBSO", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl("file:///android_asset/myapp/home.html");
        setContentView(webView);
    }
    /**
     * Bridge object exposed to the page. Its methods are called on a WebView background thread,
     * not the UI thread. Methods that touch views or dialogs therefore hand their work to
     * runOnUiThread, while database reads run directly and return their string to the calling
     * script synchronously.
     */
    public class JsInterface {
        private MainMyAppActivity activity;
        public JsInterface(MainMyAppActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void clearImages() {
            // Empties the image map shared with onActivityResult and conn, so no picked image goes
            // with the next request.
            imagePaths.clear();
        }

        @JavascriptInterface
        public String getCountUsers() {
            String sql = "select count(*) as allusrs from users ";
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, new String[]{});
            String allusrs = "0";
            if(rows!=null&&rows.size()>0){
                allusrs = rows.get(0).get("allusrs");
            }
            return allusrs;
        }
        @JavascriptInterface
        public String getAppName() {
            return getResources().getString(R.string.app_name);
        }

        @JavascriptInterface
        public void showWindowUsrs(final String callback) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showWinow(callback);
                }
            });
        }

        @JavascriptInterface
        public String getMainColor() {
            return getResources().getString(R.string.newcolormain);
        }

        @JavascriptInterface
        public void gotoreport(String clientname,String userid) {
            Intent intent = new Intent();
            intent.putExtra("userid",userid);
            intent.putExtra("client_name",clientname);
            intent.setClass(activity, ReportActivity.class);
            activity.startActivity(intent);
        }

        @JavascriptInterface
        public void gototrixs(String userid,String user_name) {
            Intent intent = new Intent();
            intent.putExtra("userid",userid);
            intent.putExtra("username",user_name);
            intent.setClass(activity, ItemsActivity.class);
            activity.startActivity(intent);
        }

        @JavascriptInterface
        public void setDate(final String tag) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.selectDate(tag);
                }
            });
        }

        @JavascriptInterface
        public String getMyUsrs(String userid, String lastid, String search) {
            if(userid.equals("-1")){
                return  activity.getPercentsJson("");
            }
            if(userid.equals("-2")){
                return  activity.getPercentsJson("t");
            }
            // The self-join adds each user's parent name as user_namet. The left join keeps users
            // without a parent, whose user_namet is null.
            String sql = "select users.*, userst.user_name as user_namet  from users " +
                    "left join users as userst on userst.id=users.parent_id ";

            ArrayList<String> whereslist = new ArrayList<String>();
            ArrayList<String> args = new ArrayList<String>();
            if(!userid.equals("") && !userid.equals("0")){
                whereslist.add("users.id=?");
                args.add(userid);
            }
            // Paging: the page passes the smallest id it already shows, and gets the next 50 older
            // users.
            if(!lastid.equals("") && !lastid.equals("0")){
                whereslist.add("users.id<?");
                args.add(lastid);
            }
            if(!search.equals("")){
                whereslist.add(" (users.user_name like ? or users.user_mobile like ? ) ");
                args.add("%"+search +"%");
                args.add("%"+search +"%");
            }


            // Conditions are joined with "and", so a row must meet every filter given. With no
            // filters, the newest 50 users are returned.
            if(whereslist.size() > 0){
                String whereClause= TextUtils.join(" and ", whereslist);
                sql+=" where "+ whereClause;
            }
            sql+=" order by users.id desc limit 50 ";
            String[] argsarr = AppHelper.listToArray(args);
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, argsarr);
            JSONObject result = new JSONObject();
            try {
                JSONArray rowsArray = new JSONArray(rows);
                result.put("data",rowsArray);
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
        @JavascriptInterface
        public String getSumAmount() {
            // Adds up amounts of type "t" only. SQL sum yields null when no rows match, which the
            // null check below turns into "0".
            String sql = "select sum(amount) as sumamount from useramounts where amount_type='t' ";
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, new String[]{});
            String sumamount = "0";
            if(rows!=null&&rows.size()>0){
                sumamount = rows.get(0).get("sumamount");
            }
            if(sumamount==null) sumamount = "0";
            return sumamount;
        }
        @JavascriptInterface
        public String getUsrDevices(String userid) {
            // Returns every device row of the user, with no limit, as {"data":[...]}.
            String sql = "select * from userdevices where user_id=?";
            String[] args = {userid};
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, args);
            JSONObject result = new JSONObject();
            try {
                JSONArray rowsArray = new JSONArray(rows);
                result.put("data",rowsArray);
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @JavascriptInterface
        public String getUsrAmts(String queryString) {
            String[] pairs = queryString.split("&");
            HashMap<String,String> mymap = new HashMap<String,String>();
            for (String pair : pairs) {
                String[] keyval = pair.split("=");
                String key = keyval[0];
                String val= "";
                if(keyval.length >= 2){
                    val = keyval[1];
                }
                mymap.put(key, val);
            }
            String userid = mymap.get("uid");
            String df= mymap.get("df");
            String dt= mymap.get("dt");
            String at= mymap.get("at");
            String lid= mymap.get("lid");




            String sql = "select useramounts.*, users.user_name from useramounts " +
                    "left join users on users.id=useramounts.user_id ";

            ArrayList<String> whereslist = new ArrayList<String>();
            ArrayList<String> args = new ArrayList<String>();
            // lid pages backwards through amounts the same way lastid does in getMyUsrs. Both lid
            // and uid treat "0" as "no filter".
            if(!lid.equals("") &&!lid.equals("0")){
                whereslist.add("useramounts.id<?");
                args.add(lid);
            }
            if(!userid.equals("") &&!userid.equals("0")){
                whereslist.add("useramounts.user_id=?");
                args.add(userid);
            }
            if(!df.equals("") &&!df.equals("0")){
                // date() reduces amount_date to yyyy-MM-dd, which is the form selectDate sends.
                // The bounds are compared as text and both are inclusive.
                whereslist.add("date(useramounts.amount_date)>=?");
                args.add(df);
            }
            // Unlike df, dt and at are skipped only when empty, so "0" is used as a real value for
            // them.
            if(!dt.equals("")){
                whereslist.add("date(useramounts.amount_date)<=?");
                args.add(dt);
            }
            if(!at.equals("")){
                whereslist.add("useramounts.amount_type=?");
                args.add(at);
            }

            if(whereslist.size() > 0){
                String whereClause= TextUtils.join(" and ", whereslist);
                sql+=" where "+ whereClause;
            }
            // Newest amounts first, 50 at most. The joined user_name is null for an amount whose
            // user row is missing.
            sql+=" order by useramounts.id desc limit 50 ";
            String[] argsarr = AppHelper.listToArray(args);
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, argsarr);
            JSONObject result = new JSONObject();
            try {
                JSONArray rowsArray = new JSONArray(rows);
                result.put("data",rowsArray);
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @JavascriptInterface
        public String getUserName(String userid) {
            // Returns the first matching row's user_name, or "" when no user has that id.
            String sql = "select * from users where id=?";
            String[] args = new String[]{userid};
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, args);
            if(rows.size() > 0) {

                String user_name = rows.get(0).get("user_name");
                return  user_name;
            }
            return "";
        }
        @JavascriptInterface
        public String randomStr(String length){
            // The length arrives from JavaScript as text and is parsed as a decimal int before the
            // random string is built.
            int ilength= Integer.parseInt(length);
            return AppHelper.randomAlphanumeric(ilength);
        }
        @JavascriptInterface
        public void conn(String action,String hashdatapass) {
            // Hands the action, its payload and the current image map to AppHelper.uploadFiles,
            // with the activity registered for the reply. The map is cleared as soon as the call
            // returns.
            AppHelper.uploadFiles(activity,action,hashdatapass,activity,imagePaths);
            imagePaths.clear();
        }
        @JavascriptInterface
        public String getResponse(String action) {
            // Reads what onResult stored for this action. The page calls it after setResult,
            // uaclick, uamtclick or mstart signals that a reply has arrived.
            return responses.get(action);
        }
        @JavascriptInterface
        public void changestatuscolor(final String color) {
            // Status bar changes touch the window, so they are done on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppHelper.setStatusBarColor(activity,color);
                }
            });
        }
        @JavascriptInterface
        public void gotourlapk(String id) {
            Intent intent= new Intent();

            Uri apkUri =Uri.parse("https://myapp.example/myapp/apk?id="+id);
            intent=new Intent(Intent.ACTION_VIEW,apkUri);
            activity.startActivity(intent);
        }
        @JavascriptInterface
        public void gallary() {
            // The picked image arrives later in onActivityResult, which tells the page through
            // showimgapp.
            activity.openGallery();
        }
        @JavascriptInterface
        public String getImagePath(String filePath){
            // Looks up the data URI stored for a compressed file path. The result is null once
            // conn or clearImages has emptied the map, or for an unknown path.
            return imagePaths.get(filePath);
        }
        @JavascriptInterface
        public void print(String message) {
            Log.w("YRBSO",message);
        }
        @JavascriptInterface
        public String getMyAppInfo() {
            // Returns every appstbl row with a positive id as {"data":[...]}, or "" if JSON
            // building fails.
            String sql = "select * from appstbl where id>0";
            ArrayList<LinkedHashMap<String, String>> rows= activity.db.queryRows(sql, new String[]{});
            JSONObject result = new JSONObject();
            try {
                JSONArray rowsArray = new JSONArray(rows);
                result.put("data",rowsArray);
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        @JavascriptInterface
        public String getMyAppLogo() {
            // Uses the logo path that onActivityResult saved, falling back to a bundled resource
            // address when none is stored. Any Throwable while decoding or converting returns the
            // path itself.
            String path = AppHelper.getAppPref(activity,"my_app_logo");
            if(path.equals("")){
                path="file:///android_res/drawable/logo.jpg";
            }
            try{
                Bitmap myBitmap = BitmapFactory.decodeFile(path);
                return AppHelper.bitmapToDataUri(activity,myBitmap);
            }catch (Throwable t){
                return path;
            }
        }

    }

    /**
     * Maps each compressed image file path to its base64 data URI. onActivityResult fills it,
     * getImagePath reads it, conn sends and empties it, and clearImages empties it.
     */
    HashMap<String,String> imagePaths = new HashMap<String,String>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
        super.onDestroy();
    }

    @SuppressLint("NewApi")
            @Override
            public void onPause() {
                // Pausing the WebView before super, and resuming it after super below, mirrors the
                // activity's lifecycle order.
                if (webView != null) {
                    webView.onPause();
                }
                super.onPause();
            }

            @SuppressLint("NewApi")
            @Override
            public void onResume() {
                super.onResume();
                if (webView != null) {
                    webView.onResume();
                }
            }

            @Override
    public void onExternalPageRequest( String url) {

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Opens a full-screen search popup over the activity. The search field is added to linlist
     * before the first search, so it stays among the children that showSearchResults keeps. Each
     * edit runs a new query and redraws the list. The final call with "" lists the newest 50 users
     * at once.
     */
    public void showWinow(String callback){

        dialogView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        linlist = dialogView.findViewById(R.id.linlist);

        TextView lintitle = dialogView.findViewById(R.id.lintitle);
        lintitle.setText("بحث في المستخدمين");




        // The final true makes the popup focusable, so the added EditText can take keyboard input.
        popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);


        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

        Button closepop = dialogView.findViewById(R.id.btnclose);


        closepop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();

            }
        });
        final EditText edit = new EditText(this);
        edit.setPadding(50, 50, 50, 50);
        edit.setHint("بحث بواسطة اسم المستخدم، رقم حسابه، رقم هاتفه");
        linlist.addView(edit);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence search, int start, int before, int count) {


                // Reads the whole field on each change and queries the database synchronously on
                // the UI thread.
                String searchText = edit.getText().toString();



                searchUsers(searchText,callback);


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });



        searchUsers("",callback);


    }
    /**
     * Matches part of a name or mobile number, or the exact id. For example, "12" finds id 12 and
     * every user whose name or mobile contains 12. Results are newest first, 50 at most, and an
     * empty search lists everyone.
     */
    public void searchUsers(String search,String callback){

        String sql = "select * from users " ;

        ArrayList<String> whereslist = new ArrayList<String>();
        ArrayList<String> args = new ArrayList<String>();
        if(!search.equals("")){
            whereslist.add(" (user_name like ? or user_mobile like ? or id=?) ");
            args.add("%"+search +"%");
            args.add("%"+search +"%");
            args.add(search);
        }



        if(whereslist.size() > 0){
            String whereClause= TextUtils.join(" and ", whereslist);
            sql+=" where "+ whereClause;
        }
        sql+=" order by id desc limit 50 ";
        String[] argsarr = AppHelper.listToArray(args);
        ArrayList<LinkedHashMap<String, String>> rows= db.queryRows(sql, argsarr);
        showSearchResults(rows,callback);
    }
    LinearLayout linlist;
    View dialogView;
    /**
     * Each row becomes a tappable label "id/name/mobile". Tapping it dismisses the popup and calls
     * callback(id, label) in the page. When nothing matches, a toast is shown and the list stays
     * empty, because the old rows are already removed.
     */
    public void showSearchResults( ArrayList<LinkedHashMap<String, String>> rows,String callback){
        // drop the earlier results, keeping the title, close button and search field
        linlist.removeViews(3, linlist.getChildCount() - 3);
        if(rows!=null&&rows.size()>0){
            for(int i=0;i<rows.size();i++){
                TextView text = new TextView(this);

                String userLabel = rows.get(i).get("id")+"/"+rows.get(i).get("user_name")+"/"+rows.get(i).get("user_mobile");

                text.setText(userLabel);
                text.setBackgroundResource(R.drawable.border_bootom_blue);
                text.setPadding(10, 25, 10, 25);
                // A final copy of this row's id for the click listener to capture.
                final String idd = rows.get(i).get("id");
                text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v)
                    {
                        popupWindow.dismiss();
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                // JSONObject.quote turns the id and label into JavaScript string
                                // literals, so quotes or backslashes in a name do not break the
                                // call.
                                AppHelper.evaluateJs(webView,callback+"("+JSONObject.quote(idd)+", "+JSONObject.quote(userLabel)+")");
                            }
                        });
                    }
                });
                linlist.addView(text);
            }
        }else{
            Toast.makeText(this,"لم يتم العثور على بيانات",Toast.LENGTH_SHORT).show();
        }
    }
    public void openGallery(){
        // Lets the person pick one image from shared storage. The result returns to
        // onActivityResult under requestCode.
        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(intent, requestCode);
    }
    /**
     * Applies an "activeusr" reply by setting isactive to "1" on the user whose user_mobile equals
     * the reply's "mobile". It changes nothing unless "code" is "0", and it ignores any parse
     * error or missing key.
     */
    public void activateUser(String json){
        try {

            JSONObject jsonObject = new JSONObject(json);
            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ContentValues values = new ContentValues();
                values.put("isactive","1");
                db.updateWhereEquals("users", values, "user_mobile", jsonObject.getString("mobile"));

            }

        }catch(Exception e){

        }
        return ;
    }

    /**
     * Counterpart of activateUser: sets isactive to "0" for the reply's mobile under the same code
     * "0" rule.
     */
    public void deactivateUser(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ContentValues values = new ContentValues();
                values.put("isactive","0");
                db.updateWhereEquals("users", values, "user_mobile", jsonObject.getString("mobile"));
            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Sets ismngr to "1" on the user with the reply's mobile, only when code is "0". Errors leave
     * the table unchanged.
     */
    public void setManager(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ContentValues values = new ContentValues();
                values.put("ismngr","1");
                db.updateWhereEquals("users", values, "user_mobile", jsonObject.getString("mobile"));
            }

        }catch(Exception e){

        }
        return ;
    }

    /**
     * Clears the manager flag by writing ismngr "0" for the reply's mobile when code is "0".
     */
    public void unsetManager(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){

                ContentValues values = new ContentValues();
                values.put("ismngr","0");
                db.updateWhereEquals("users", values, "user_mobile", jsonObject.getString("mobile"));
            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Copies the reply's "pass" value into user_pass for the user with the reply's mobile. A
     * missing "pass" or "mobile" throws and nothing is written.
     */
    public void resetUserPassword(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ContentValues values = new ContentValues();
                values.put("user_pass",jsonObject.getString("pass"));
                db.updateWhereEquals("users", values, "user_mobile", jsonObject.getString("mobile"));

            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Deletes the device row whose id is the reply's "id", when code is "0".
     */
    public void deleteUserDevice(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                db.deleteWhereEquals("userdevices", "id", jsonObject.getString("id"));

            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Deletes the user whose id is the reply's "user_id" key, not "id". It does not remove that
     * user's devices or amounts.
     */
    public void deleteUser(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                db.deleteWhereEquals("users", "id", jsonObject.getString("user_id"));
            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Deletes the amount row with the reply's "id", when code is "0".
     */
    public void deleteUserAmount(String json){


        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){

                db.deleteWhereEquals("useramounts", "id", jsonObject.getString("id"));

            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Upserts each row of the reply into useramounts. Keys that are not columns of the table are
     * dropped, and the row then updates the record with the same id or is inserted. For example,
     * {"id":"9","amount":"50","x":"1"} loses x, then updates record 9 if it exists or inserts it
     * with id 9. Local rows absent from the reply are kept.
     */
    public void syncUserAmounts(String json){
        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ArrayList<HashMap<String,String>> rows = AppHelper.parseJsonData(jsonObject);
                if(rows!=null){

                    for(int i = 0;i<rows.size();i++){
                        HashMap<String,String> map = rows.get(i);
                        ContentValues values = new ContentValues();
                        String idd= map.get("id");



                        for(Map.Entry m:map.entrySet()){
                            String col = (String)m.getKey();
                            String val = (String)m.getValue();
                            // Filtering by the table's columns lets the server send extra fields
                            // without the write failing.
                            if(db.columnExists("useramounts",col))
                                values.put(col,val);

                        }
                        if(db.recordExists(idd,"useramounts")) {


                            db.updateWhereEquals("useramounts", values, "id", idd);
                        }else{

                            db.insertRow(values,"useramounts");
                        }
                    }
                }
            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Same upsert as syncUserAmounts, applied to the users table, keyed on "id".
     */
    public void syncUsers(String json){
        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ArrayList<HashMap<String,String>> rows = AppHelper.parseJsonData(jsonObject);
                if(rows!=null){

                    for(int i = 0;i<rows.size();i++){
                        HashMap<String,String> map = rows.get(i);
                        ContentValues values = new ContentValues();
                        String idd= map.get("id");



                        for(Map.Entry m:map.entrySet()){
                            String col = (String)m.getKey();
                            String val = (String)m.getValue();
                            if(db.columnExists("users",col))
                                values.put(col,val);

                        }
                        if(db.recordExists(idd,"users")) {


                            db.updateWhereEquals("users", values, "id", idd);
                        }else{

                            db.insertRow(values,"users");
                        }
                    }
                }
            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Same upsert, applied to appstbl. onResult then calls mstart so the page rereads the app
     * info.
     */
    public void syncAppInfo(String json){
        try {

            JSONObject jsonObject = new JSONObject(json);

            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ArrayList<HashMap<String,String>> rows = AppHelper.parseJsonData(jsonObject);
                if(rows!=null){

                    for(int i = 0;i<rows.size();i++){
                        HashMap<String,String> map = rows.get(i);
                        ContentValues values = new ContentValues();
                        String idd= map.get("id");



                        for(Map.Entry m:map.entrySet()){
                            String col = (String)m.getKey();
                            String val = (String)m.getValue();
                            if(db.columnExists("appstbl",col))
                                values.put(col,val);

                        }
                        if(db.recordExists(idd,"appstbl")) {
                            db.updateWhereEquals("appstbl", values, "id", idd);
                        }else{
                            db.insertRow(values,"appstbl");
                        }
                    }
                }
            }

        }catch(Exception e){

        }
        return ;
    }
    /**
     * Generic form of the upserts above, applied to any table. For prcntstblt the rows come from
     * the reply's "datat" array in place of the default data array, so one reply can fill both
     * percentage tables.
     */
    public void syncTable(String json,String table){
        try {

            JSONObject jsonObject = new JSONObject(json);
            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ArrayList<HashMap<String,String>> rows = AppHelper.parseJsonData(jsonObject);
                if(table.equals("prcntstblt")) {
                    rows = AppHelper.parseJsonArray(jsonObject, "datat");
                }
                if(rows!=null){

                    for(int i = 0;i<rows.size();i++){
                        HashMap<String,String> map = rows.get(i);
                        ContentValues values = new ContentValues();
                        String idd= map.get("id");



                        for(Map.Entry m:map.entrySet()){
                            String col = (String)m.getKey();
                            String val = (String)m.getValue();
                            if(db.columnExists(table,col))
                                values.put(col,val);

                        }
                        if(db.recordExists(idd,table)) {
                            db.updateWhereEquals(table, values, "id", idd);
                        }else{
                            db.insertRow(values,table);
                        }
                    }
                }
            }

        }catch(Exception e){

        }
        return ;
    }

    public void saveDataFromJson(final String json,final String defaultTable,final String keyColumn,final String operator,final String keyValue){

        try {
            // Start parsing the JSON string
            JSONObject jsonObject = new JSONObject(json);
            String scode= jsonObject.getString("code");
            if(scode.equals("0")){
                ArrayList<HashMap<String,String>> rows = AppHelper.parseJsonData(jsonObject);
                if(rows.size()>0){

                    String idd = "0";
                    if( jsonObject.has("id") && jsonObject.get("id")!=null)
                        idd= jsonObject.getString("id");
                    String table = defaultTable;
                    if( jsonObject.has("tbl") && jsonObject.get("tbl")!=null) {
                        table = jsonObject.getString("tbl");
                    }
                    HashMap<String,String> map = rows.get(0);
                    ContentValues values = new ContentValues();



                    // Only keys that are columns of the chosen table are kept. Any extra keys in
                    // the reply are ignored.
                    for(Map.Entry m:map.entrySet()){
                        String col = (String)m.getKey();
                        String val = (String)m.getValue();
                        if(db.columnExists(table,col))
                            values.put(col,val);

                    }
                    if(Integer.parseInt(idd)>0){
                        String whereValue = keyValue;
                        if(keyValue.contains("@")){
                            String responseKey = keyValue.replace("@","");
                            whereValue= jsonObject.getString(responseKey);
                        }
                        db.updateWhereConcat(table, values, keyColumn, operator, whereValue);
                    }else{
                        db.insertRow(values,table);
                    }

                }

            }
        } catch (Exception e) {


        }
    }

    @Override
    public void onResult( final String response, final String action, HashMap<String, String> hashMap) {
        try {
            String conError= hashMap.get("conn_error");
            responses.put(action,response);
            if(action.equals("saveapp")){
                // The key value ">" "0" makes an app save with a positive id update every appstbl
                // row with a positive id.
                saveDataFromJson(response,"appstbl","id",">","0");
            }
            if(action.equals("saveuser")){
                saveDataFromJson(response,"users","user_mobile","=","@mobile");
            }
            if(action.equals("saveuserprcnts")){
                saveDataFromJson(response,"users","id","=","@id");
            }
            if(action.equals("activeusr")){
                activateUser(response);
            }
            if(action.equals("unactiveusr")){
                deactivateUser(response);
            }
            if(action.equals("setmngr")){
                setManager(response);
            }
            if(action.equals("unsetmngr")){
                unsetManager(response);
            }
            if(action.equals("newpassusr")){
                resetUserPassword(response);
            }
            if(action.equals("deldeviceusr")){
                deleteUserDevice(response);
            }
            if(action.equals("delusr")){
                deleteUser(response);
            }
            if(action.equals("delusramt")){
                deleteUserAmount(response);
            }

            if(action.equals("syncusrs")){
                syncUsers(response);
                // Posted to the WebView's thread so that uaclick runs after the sync has written
                // the users, whatever thread delivered the reply.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.evaluateJs(webView,"uaclick();");
                    }
                });
                return;
            }
            if(action.equals("syncusrprcnts")){
                // One reply feeds both percentage tables: prcntstbl from the default array and
                // prcntstblt from "datat". The page is not called back.
                syncTable(response,"prcntstbl");
                syncTable(response,"prcntstblt");
                return;
            }
            if(action.equals("syncusrsamt")){
                syncUserAmounts(response);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.evaluateJs(webView,"uamtclick();");
                    }
                });
                return;
            }
            if(action.equals("syncappinfo")){
                syncAppInfo(response);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.evaluateJs(webView,"mstart();");
                    }
                });
                return;
            }
            if(action.equals("adddvuser")){
                saveDataFromJson(response,"userdevices","user_id","=","@user_id");
            }
            if(action.equals("saveamount")){
                saveDataFromJson(response,"useramounts","user_id","=","@user_id");
            }
            // Tells the page that this action finished. The page then reads the stored text
            // through getResponse.
            AppHelper.evaluateJs(webView,"setResult('"+action+"','"+conError+"')");
        } catch (Exception e) {
        }
    }
    @Override
    public void onPageError(final int code, final String e, final String callbackid) {
    }
    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }
    @Override
    public void onPageStarted(String path, Bitmap bitmap) {
    }
    @Override
    public void onPageFinished(String url) {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            String filename = "";
            try{
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A null cursor, no rows or a missing DATA column end here without telling the
                // page. The cursor is closed on each of these paths.
                if(cursor==null) return;
                if(cursor.getCount()<1) { cursor.close(); return; }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if(columnIndex<0) { cursor.close(); return; }
                filename = cursor.getString(columnIndex);
                cursor.close();
                filename = AppHelper.compressImageToFile(filename);
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // An exception while resolving or compressing leaves filename as "", which stops here.
            if(filename.equals("")) return;
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            ByteArrayOutputStream baos = null;
            String base64Image ="";

            baos = new ByteArrayOutputStream();

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            byte[] imageBytes = baos.toByteArray();
            base64Image = "data:image/png;base64,"+Base64.encodeToString(imageBytes, Base64.DEFAULT);
            imagePaths.put(filename,base64Image);

            // getMyAppLogo reads this preference to show the chosen image the next time it is
            // called.
            AppHelper.saveAppPref(this,"my_app_logo",filename);
            AppHelper.evaluateJs(webView,"showimgapp("+JSONObject.quote(filename)+",'save')");
        }
    }
    /**
     * Shows a date picker preset to today. The chosen date goes to the page's setDate(tag, date)
     * as yyyy-MM-dd.
     */
    public void selectDate(final String tag){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int syear, int smonth, int sday) {

                // DatePicker months start at 0, so one is added, and single digits are
                // zero-padded. Year Y, month index 2 and day 5 give Y-03-05, which sorts correctly
                // as text for the date filters in getUsrAmts.
                String smonth0 = ""+(smonth+1);
                if((smonth+1)<10) smonth0="0"+(smonth+1);

                String sday0 = ""+(sday);
                if((sday)<10) sday0="0"+(sday);


                String date = syear+"-"+smonth0+"-"+sday0;
                // Posted to the WebView so the script runs on its thread once the dialog callback
                // returns.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.evaluateJs(webView,"setDate('"+tag+"','"+date+"');");
                    }
                });

            }
        }, year, month, day);
        datePickerDialog.show();
    }
}
