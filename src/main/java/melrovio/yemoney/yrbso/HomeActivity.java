/*
 * Hosts a bundled HTML home page in a WebView and connects its JavaScript to native screens and to
 * server data. onCreate sends low-memory devices, failed memory checks and template "-1" to
 * MainActivity. Otherwise it registers a connectivity receiver once and checks permissions, then
 * runs initialize(), after a passcode dialog when one is enabled. initialize() builds the WebView
 * and data loader and starts the report, settings and client-id requests. Page scripts call the
 * "Android" bridge to open activities by key or to fetch ads and slider images. Each server reply
 * comes back through onServerResponse, which caches rows, updates preferences and calls page
 * functions such as setAds, setReport, setSlider and setCurrs.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.AbountActivity;
import melrovio.yemoney.AdsActivity;
import melrovio.yemoney.BankArgamActivity;
import melrovio.yemoney.ClientsActivity;
import melrovio.yemoney.DailyActivity;
import melrovio.yemoney.InfoActivity;
import melrovio.yemoney.InfoBank;
import melrovio.yemoney.MainActivity;
import melrovio.yemoney.MapsActivity;
import melrovio.yemoney.MsendActivity;
import melrovio.yemoney.MyPrcntsActivity;
import melrovio.yemoney.NotesActivity;
import melrovio.yemoney.NumberDevice;
import melrovio.yemoney.OpsActivity;
import melrovio.yemoney.PaidsActivity;
import melrovio.yemoney.ProfileActivity;
import melrovio.yemoney.R;
import melrovio.yemoney.ReportActivity;
import melrovio.yemoney.SadadActivity;
import melrovio.yemoney.SadidliActivity;
import melrovio.yemoney.ServiceActivity;
import melrovio.yemoney.SimActivity;
import melrovio.yemoney.StartActivity;
import melrovio.yemoney.TransferActivity;
import melrovio.yemoney.UpdateActivity;
import melrovio.yemoney.WebAccessActivity;
import melrovio.yemoney.WebActivity;
import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.image.BitmapCache;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.Crypto;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.myapp.MainMyAppActivity;
import melrovio.yemoney.nagrat.CheckConnectivity;
import melrovio.yemoney.nagrat.NagratActivity;
import melrovio.yemoney.settings.OnClearFromRecentService;
import melrovio.yemoney.settings.SettingsActivity;
import melrovio.yemoney.wifi.KabinaWifi;
import melrovio.yemoney.wifi.MyWifiNetsActivity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import im.delight.android.webview.AdvancedWebView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the result handler for every ServerRequestTask it starts, because each task gets
 * resultHandler = this. It is also the AdvancedWebView listener, so page events and server replies
 * both arrive here on the same instance.
 */
public class HomeActivity extends AppCompatActivity implements ResponseListener, AdvancedWebView.Listener {
    /**
     * Created only in setupWebView, which runs from initialize(). Until the passcode dialog is
     * passed, or if initialize returns early, it stays null, which is why the lifecycle methods
     * check it first.
     */
    public AdvancedWebView webView;
    /**
     * Created in initialize() before any request is sent, so every cache write in onServerResponse
     * has a helper to use.
     */
    private DatabaseHelper sqlHelper;
    private ImageLoader imageLoader;
    /**
     * Receives every reply whose request name is not handled directly in onServerResponse, and
     * performs refreshAll for the "refreshall" feature and for ads containing "refresh".
     */
    private HomeDataLoader dataLoader;
    /**
     * Limits the ad-driven refreshAll to at most once for the lifetime of this activity instance,
     * even if later ad replies also contain "refresh".
     */
    private boolean refreshed = false;
    /**
     * Kept so onDestroy can remove the self-reposting five-minute status runnable; without it the
     * runnable would keep firing after the activity is gone.
     */
    private Handler refreshHandler;
    /**
     * Set only when this instance registered the receiver itself. The "isregbroadcastrcvr"
     * preference stops a second instance from registering another one, and onDestroy unregisters
     * it and clears that flag.
     */
    private CheckConnectivity connectivityReceiver;

    /**
     * The context is cast to Activity for its layout inflater, so callers must pass an Activity.
     * Closing the popup stores "seen" under "adid" plus the ad id, and onServerResponse checks
     * that key so the same ad is not shown again. The ad's action then runs when the action is
     * non-empty or the link contains "http".
     */
    public static void showAdPopup(final Context context, String txtnotepopup, final String adid, String path_img, final String action, final String link) {
        Activity home = ((Activity) context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = home.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note, null);
        TextView txtNote = (TextView) dialogView.findViewById(R.id.txtnotepopup);
        ImageView topImage = (ImageView) dialogView.findViewById(R.id.logtop);
        // The header image is loaded only for paths containing "jpg"; any other path leaves
        // whatever image the layout defines.
        if (path_img.contains("jpg")) {
            ImageLoader imgLoader = new ImageLoader(context);
            // Removes every "@" and ".." before appending to the API base URL. For example,
            // "@../img/a.jpg" becomes "../img/a.jpg" and then "/img/a.jpg".
            path_img = path_img.replace("@", "").replace("..", "");
            try {
                // Any exception from starting the image load is swallowed, so the popup still
                // appears with its text.
                imgLoader.displayImage(AppHelper.apiBaseUrl + path_img, topImage);
            } catch (Exception ignored) {}
        }
        txtNote.setText(txtnotepopup);
        builder.setCancelable(true);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // The animation style and transparent background are set on the created dialog's window
        // before show(), so they already apply when it first appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        Button closeButton = dialogView.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppHelper.saveAppPref(context, "adid" + adid, "seen");
                if (!action.equals("") || link.contains("http")) {
                    AppHelper.openAdAction(context, action, link);
                }
            }
        });
    }

    /**
     * Gathers every one of the five permissions that is not yet granted and requests them all in a
     * single call with request code 1. It returns false right after issuing the request, without
     * waiting for the user's answer, and onCreate treats false as a reason to finish.
     */
    private boolean checkPermissions() {
        int writeStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int permInternet = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int permWifiState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE);
        int permNetworkState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (writeStorage != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permInternet != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.INTERNET);
        if (readPhoneState != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        if (permWifiState != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE);
        if (permNetworkState != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * Starts StartActivity on top of this one. onCreate calls it only after the memory gate has
     * passed and before the home layout is set.
     */
    public void prepare() {
        startActivity(new Intent(this, StartActivity.class));
    }

    public class JsBridge {
        private HomeActivity activity;

        public JsBridge(HomeActivity context) {
            this.activity = context;
        }

        @JavascriptInterface
        public void toast(String message) {
            // Shows a short native toast with the text the page passes in.
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getMainColor() {
            // Lets the page match the native status bar colour, which applyMainColor reads from
            // the same string resource.
            return activity.getResources().getString(R.string.newcolormain);
        }

        @JavascriptInterface
        public String getAppName() {
            // Reads through the outer instance rather than the activity field; both refer to the
            // same activity, because setupWebView passes this into the constructor.
            return HomeActivity.this.getResources().getString(R.string.app_name);
        }

        @JavascriptInterface
        public String getClntData() {
            // Element 2 from getClientData is always "", so "namef" is always empty. The result is
            // hand-built JSON text such as {"cid":"5", "name":"Ali","namef":"","img":"data:..."},
            // where img is a data URI, a remote URL or a bundled drawable path.
            String[] clientData = activity.getClientData();
            String pathImg = clientData[3];
            return "{\"cid\":\"" + clientData[0] + "\", \"name\":\"" + clientData[1] + "\",\"namef\":\"" + clientData[2] + "\",\"img\":\"" + pathImg + "\"}";
        }

        @JavascriptInterface
        public void fclick(String fe) {
            activity.openFeature(fe);
        }

        @JavascriptInterface
        public void hclick(String page) {
            activity.openHomeTarget(page);
        }

        @JavascriptInterface
        public void mclick(String target) {
            activity.openMenuTarget(target);
        }

        @JavascriptInterface
        public void getAds() {
            activity.fetchAds();
        }

        @JavascriptInterface
        public void getSlider() {
            activity.fetchSlider();
        }
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {}

    /**
     * Maps a menu key to an activity class. Each branch creates the intent, and the shared tail
     * sets the class, starts it and applies the slide animation. Unknown keys return before that
     * tail, so the intent is never used while null. "exit" is the only key that opens no screen.
     */
    public void openMenuTarget(String pageTarget) {
        Class cls = null;
        Intent intent = null;
        if (pageTarget.equals("ops")) {
            intent = new Intent();
            cls = OpsActivity.class;
        } else if (pageTarget.equals("profile")) {
            intent = new Intent();
            cls = ProfileActivity.class;
        } else if (pageTarget.equals("exit")) {
            // Bridge calls run off the UI thread, so exitApp is posted to the UI thread and the
            // method returns before the shared start-activity tail.
            runOnUiThread(new Runnable() {
                public void run() {
                    AppHelper.exitApp(HomeActivity.this);
                }
            });
            return;
        } else if (pageTarget.equals("report")) {
            intent = new Intent();
            cls = ReportActivity.class;
        } else if (pageTarget.equals("about")) {
            intent = new Intent();
            cls = AbountActivity.class;
        } else if (pageTarget.equals("notes")) {
            intent = new Intent();
            cls = NotesActivity.class;
        } else if (pageTarget.equals("updateapp")) {
            intent = new Intent();
            cls = UpdateActivity.class;
        } else if (pageTarget.equals("infotransf")) {
            intent = new Intent();
            cls = InfoBank.class;
        } else if (pageTarget.equals("info")) {
            intent = new Intent();
            cls = InfoActivity.class;
        } else if (pageTarget.equals("dvs")) {
            intent = new Intent();
            cls = NumberDevice.class;
        } else if (pageTarget.equals("webapp")) {
            intent = new Intent();
            cls = WebAccessActivity.class;
        } else if (pageTarget.equals("daily")) {
            intent = new Intent();
            cls = DailyActivity.class;
        } else if (pageTarget.equals("paids")) {
            intent = new Intent();
            cls = PaidsActivity.class;
        } else if (pageTarget.equals("site")) {
            intent = new Intent();
            cls = WebActivity.class;
        } else if (pageTarget.equals("map")) {
            intent = new Intent();
            cls = MapsActivity.class;
        } else if (pageTarget.equals("clients")) {
            intent = new Intent();
            cls = ClientsActivity.class;
        } else if (pageTarget.equals("prcnt")) {
            intent = new Intent();
            cls = MyPrcntsActivity.class;
        } else if (pageTarget.equals("wifi")) {
            intent = new Intent();
            cls = MyWifiNetsActivity.class;
        } else if (pageTarget.equals("setting")) {
            intent = new Intent();
            cls = SettingsActivity.class;
        } else if (pageTarget.equals("sim")) {
            intent = new Intent();
            cls = SimActivity.class;
        } else if (pageTarget.equals("ads")) {
            intent = new Intent();
            cls = AdsActivity.class;
        } else if (pageTarget.equals("cardbalance")) {
            intent = new Intent();
            cls = CardBalanceActivity.class;
        } else if (pageTarget.equals("sendfme")) {
            intent = new Intent();
            cls = SndfmeActivity.class;
        } else if (pageTarget.equals("myapp")) {
            intent = new Intent();
            cls = MainMyAppActivity.class;
        } else {
            return;
        }
        // Reached only after a branch has set both intent and cls.
        intent.setClass(this, cls);
        startActivity(intent);
        // Overrides the transition of the activity just started, so it must follow startActivity.
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {}

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {}

    /**
     * The central callback for every request this activity sends, keyed by apiRequest. A reply
     * must be JSON with "success" and "error" keys. Only an empty "error" is processed. Any
     * non-empty error, or any exception, ends in a long toast.
     */
    @Override
    public void onServerResponse(String responseData, String apiRequest, String... postMap) {
        String errorMsg = "";
        try {
            JSONObject res = new JSONObject(responseData);
            // The value is not used, but getString throws when "success" is missing, which routes
            // the reply to the catch and the generic error toast.
            res.getString("success");
            errorMsg = res.getString("error");
            if (errorMsg.equals("")) {
                if (apiRequest.equals("getads")) {
                    // The reply is cached only when the first extra value from the task is "0"; an
                    // empty postMap throws here and ends in the error toast.
                    if (postMap[0].equals("0")) {
                        // Stores the current time in seconds, which fetchAds compares against a
                        // one-day window, and clears the "isnewad" flag so the next fetchAds does
                        // not force a server read.
                        AppHelper.saveAppPref(HomeActivity.this, "lastgetads", "" + (System.currentTimeMillis()/1000));
                        AppHelper.saveAppPref(HomeActivity.this, "isnewad", "");
                        sqlHelper.saveTable(sqlHelper.adsAction, AppHelper.parseJsonData(res));
                        sqlHelper.close();
                    }

                    // Although every ad's text is read in this loop, only the last element drives
                    // the popup, the refresh, the template switch and the robot-ads fallback. With
                    // three ads, that is index 2.
                    JSONArray dataAds = res.getJSONArray("data");
                    String alertText = "";
                    for (int adI = 0; adI < dataAds.length(); adI++) {
                        JSONObject ad = dataAds.getJSONObject(adI);
                        String adText = ad.getString("ad_text");
                        alertText += adText + "@ ";
                        if (adI == dataAds.length() - 1) {
                            String ad_id = ad.get("ad_id").toString();
                            String ad_path_img = ad.get("path_img").toString();
                            String ad_action = ad.get("ad_action").toString();
                            String ad_link = ad.get("ad_link").toString();
                            String adidshow = AppHelper.getAppPref(HomeActivity.this, "adid" + ad_id);
                            // An empty preference means this ad id has never been closed in
                            // showAdPopup. Once closed, this branch is skipped and fetchRobotAds
                            // runs instead.
                            if (adidshow.equals(""))
                            {

                                showAdPopup(HomeActivity.this, adText, ad_id, ad_path_img, ad_action, ad_link);

                                // The ad text doubles as a command: containing "refresh" reloads
                                // all data through the loader, guarded by the refreshed flag so it
                                // happens once per instance.
                                if (adText.contains("refresh") && !refreshed) {
                                    try {
                                        refreshed = true;
                                        dataLoader.refreshAll();
                                    } catch (Exception ignored) {}
                                }
                                // Extracts the word after "tmp=". For "New look tmp=2 now",
                                // splitting gives "2 now", the first word is "2", and that is
                                // saved as the template; setupWebView will then load home2.html on
                                // a later start.
                                if (adText.contains("tmp=")) {
                                    String[] templateParts = adText.split("tmp=");
                                    if (templateParts.length>=2) {
                                        String templateName = templateParts[1].split(" ")[0].trim();
                                        AppHelper.saveAppPref(HomeActivity.this, "template", templateName);
                                    }
                                }
                            } else {
                                AppHelper.fetchRobotAds(this);
                            }
                        }
                    }
                    // An empty ad list also falls back to fetchRobotAds, so the fallback runs both
                    // when there are no ads and when the last ad has been seen.
                    if (dataAds.length()<=0) {
                        AppHelper.fetchRobotAds(this);
                    }
                    // The JSONArray's text form is placed directly into the call, so the page
                    // receives the whole array as a JavaScript literal, including an empty [].
                    AppHelper.evaluateJs(webView, "setAds(" + dataAds + ")");
                    // The ads reply can also carry server settings, applied the same way as a
                    // "getsetting" reply.
                    AppHelper.applyServerSettings(res, this);
                }
                else if (apiRequest.equals("getreportcuts")) {
                    // The report is used only when "balance" exists. Once it does, the other keys
                    // read below, including "uploaded_key", must also be present, or
                    // JSONObject.get throws and the error toast appears.
                    if (res.has("balance")) {
                        String sumtoyou = res.get("sumtoyou").toString();
                        String priceallops = res.get("priceallops").toString();
                        String dailymustyou = res.get("dailymustyou").toString();
                        String balance = res.get("balance").toString();
                        String pricesim = res.get("pricesim").toString();
                        String hasala = "0";
                        if (res.has("hasala")) {
                            if (res.get("hasala")!=null) {
                                hasala = res.get("hasala").toString();
                            }
                        }
                        // Builds six single-quoted arguments in a fixed order. For sumtoyou 10,
                        // pricesim 2, dailymustyou 3, priceallops 4, balance 50 and hasala 0, the
                        // page runs setReport('10','2','3','4','50','0').
                        final String info = "'" + sumtoyou + "','" + pricesim + "','" + dailymustyou + "','" + priceallops + "','" + balance + "','" + hasala + "'";
                        // Passes a null TextView, so updateBalanceDisplay is given no view to
                        // write into and only the context and balance to work with.
                        AppHelper.updateBalanceDisplay((Context) HomeActivity.this, balance, (TextView) null);
                        AppHelper.evaluateJs(webView, "setReport(" + info +")");
                        String uploaded_key = res.getString("uploaded_key");
                        // The key is stored only after passing through Crypto.encode, so any
                        // reader of "uploaded_key" must decode it with the matching Crypto call.
                        AppHelper.saveAppPref(HomeActivity.this, "uploaded_key", (new Crypto()).encode(uploaded_key));
                    }
                }
                else if (apiRequest.equals("getslider")) {

                    // The same caching rule as ads: the rows are saved and the "lastgetslider" and
                    // "isnewslider" preferences are updated only when the first extra value is
                    // "0".
                    if (postMap[0].equals("0")) {
                        AppHelper.saveAppPref(HomeActivity.this, "lastgetslider", "" + (System.currentTimeMillis()/1000));
                        AppHelper.saveAppPref(HomeActivity.this, "isnewslider", "");
                        sqlHelper.saveTable(sqlHelper.sliderAction, AppHelper.parseJsonData(res));
                        sqlHelper.close();
                    }
                    // Parsed again from the same reply, so display works whether or not the rows
                    // were cached above.
                    ArrayList<HashMap<String, String>> images = AppHelper.parseJsonData(res);
                    loadSlider(images);
                } else if (apiRequest.equals("getsetting")) {
                    AppHelper.applyServerSettings(res, this);
                }
                else if (apiRequest.equals("getmycids")) {
                    // Converts each object into a string map, using toString() on every value. A
                    // key that fails to read is skipped without aborting the rest of that row.
                    JSONArray dtCids = res.getJSONArray("data");
                    ArrayList<HashMap<String, String>> rowList = new ArrayList<>();
                    for (int i = 0; i < dtCids.length(); i++) {
                        JSONObject rowItem = dtCids.getJSONObject(i);
                        HashMap<String, String> dataItem = new HashMap<>();
                        @SuppressWarnings("unchecked")
                        Iterator<String> itr = rowItem.keys();
                        while(itr.hasNext()){
                            String key = itr.next();
                            try {
                                dataItem.put(key, rowItem.get(key).toString());
                            } catch (JSONException err) {
                            }
                        }
                        rowList.add(dataItem);
                    }
                    // The cached table is cleared and rewritten, and the page is updated, only
                    // when at least one row arrived; an empty list leaves the old rows and the
                    // page as they were.
                    if (rowList.size() > 0) {
                        sqlHelper.clearTable(apiRequest);
                        sqlHelper.saveTable(apiRequest, rowList);
                        sqlHelper.close();
                        AppHelper.evaluateJs(webView, "setCurrs(" + dtCids + ")");
                    }
                } else {
                    // Every other request name, for example "updatecidstatus" from the five-minute
                    // poll, is handled by the data loader.
                    dataLoader.handleResponse(responseData, apiRequest, postMap);
                }
            }
        } catch (Exception e) {
            // A fixed Arabic message replaces any server text when parsing or a missing key
            // throws, so the user sees one generic error for every failure.
            errorMsg = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!errorMsg.equals("")) {
            Toast.makeText(this, errorMsg + " ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The page always receives the bundled logo first, then one entry per server image. A cached
     * bitmap is sent as a data URI; otherwise the remote URL is sent, and a load into a throwaway
     * ImageView starts so later calls can find it in the caches.
     */
    public void loadSlider(final ArrayList<HashMap<String, String>> dataImages) {
        ArrayList<String> imgFiles = new ArrayList<String>();
        String imgFile = "file:///android_res/drawable/logo.jpg";
        imgFiles.add(imgFile);
        final ImageLoader imgLoader = new ImageLoader(this);
        for (int i=0;i<dataImages.size();i++) {
            String pathImg = dataImages.get(i).get("path");
            String txtImg = dataImages.get(i).get("title");
            // Only ".jpg" paths are cleaned of "@" and ".."; every path, cleaned or not, is then
            // appended to the API base URL.
            if (pathImg.contains(".jpg")) {
                pathImg = pathImg.replace("@", "").replace("..", "");
            }

            String path = AppHelper.apiBaseUrl + pathImg;
            Bitmap bitmap = imgLoader.memoryCache.get(path);
            if (bitmap==null)
                bitmap = BitmapCache.getInstance().get(path);
            if (bitmap != null) {
                path = AppHelper.bitmapToDataUri(this, bitmap);
                // Newlines are stripped from the data URI so the string inside the JSON array
                // handed to setSlider is a single line.
                path = path.replaceAll("\n", "");
                imgFiles.add(path);
            } else {
                imgFiles.add(path);
                ImageView img = new ImageView(this);
                imgLoader.displayImage(path, img);
            }
        }
        // The JSONArray escapes each string, so the resulting literal can be passed straight into
        // setSlider.
        JSONArray images = new JSONArray(imgFiles);
        AppHelper.evaluateJs(webView, "setSlider(" + images + ")");
    }

    /**
     * Reads the first line of /proc/meminfo, takes the last number on it as kilobytes, and moves
     * up a unit while the value exceeds 1. For "MemTotal: 3891212 kB", the result is 3800.01 MB
     * and then 3.71 GB, which is returned as "3.71 GB". An IOException returns "".
     */
    public String getTotalMemory() {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        String totalMemory = "";
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String totalKb = "";
            // Keeps the last run of digits on the line, not the first.
            while(m.find()) {
                totalKb = m.group(1);
            }
            reader.close();
            double kb = Double.parseDouble(totalKb);
            double mb = (double) (kb / 1024.0);
            double gb = (double) (kb / (1024.0 * 1024));
            double tb = (double) (kb / (1024.0 * 1024 * 1024));
            // Starts with the KB text and overwrites it each time a larger unit exceeds 1. The
            // DecimalFormat follows the device locale, so the decimal separator can differ, which
            // onCreate normalises before parsing.
            totalMemory = twoDForm.format(kb);
            totalMemory = totalMemory + " KB";
            if (mb > 1) {
                totalMemory = twoDForm.format(mb);
                totalMemory = totalMemory + " MB";
                if (gb > 1) {
                    totalMemory = twoDForm.format(gb);
                    totalMemory = totalMemory + " GB";
                    if (tb > 1) {
                        totalMemory = twoDForm.format(tb);
                        totalMemory = totalMemory + " TB";
                    }
                }
            }

        }
        catch (IOException localIOException) {}
        return totalMemory;
    }

    /**
     * "refreshall" reloads data through the loader instead of opening a screen. The other keys map
     * to activity classes, with "khazna" and "argam" both opening BankArgamActivity. Unknown keys
     * return without starting anything.
     */
    public void openFeature(String fe) {
        if (fe.equals("refreshall")) {
            dataLoader.refreshAll();
            return;
        }
        Class cls = null;
        Intent intent = null;
        if (fe.equals("msend")) {
            intent = new Intent();
            cls = MsendActivity.class;
        }
        else if (fe.equals("myapp")) {
            intent = new Intent();
            cls = MainMyAppActivity.class;
        }
        else if (fe.equals("myaccount")) {
            intent = new Intent();
            cls = ProfileActivity.class;
        }
        else if (fe.equals("sadidli")) {
            intent = new Intent();
            cls = SadidliActivity.class;
        }
        else if (fe.equals("setting")) {
            intent = new Intent();
            cls = SettingsActivity.class;
        }
        else if (fe.equals("ads")) {
            intent = new Intent();
            cls = AdsActivity.class;
        }
        else if (fe.equals("report")) {
            intent = new Intent();
            cls = ReportActivity.class;
        }
        else if (fe.equals("khazna")) {
            intent = new Intent();
            cls = BankArgamActivity.class;
        }
        else if (fe.equals("argam")) {
            intent = new Intent();
            cls = BankArgamActivity.class;
        }
        else if (fe.equals("chat")) {
            intent = new Intent();
            cls = NagratActivity.class;
        }
        else if (fe.equals("cardbalance")) {
            intent = new Intent();
            cls = CardBalanceActivity.class;
        }
        else if (fe.equals("hasala")) {
            intent = new Intent();
            cls = HasalaActivity.class;
        }
        else if (fe.equals("elect")) {
            intent = new Intent();
            cls = ElectActivity.class;
        }
        else if (fe.equals("winner")) {
            intent = new Intent();
            cls = WinnersActivity.class;
        }
        else if (fe.equals("sendfme")) {
            intent = new Intent();
            cls = SndfmeActivity.class;
        }
        else if (fe.equals("myapp")) {
            intent = new Intent();
            cls = MainMyAppActivity.class;
        }
        else {
            return;
        }
        intent.setClass(this, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    /**
     * Color.parseColor needs a string such as "#RRGGBB" and throws IllegalArgumentException
     * otherwise. The version test passes on API 21 and above, where setStatusBarColor exists.
     */
    public void applyMainColor() {
        String mainColor = getResources().getString(R.string.newcolormain);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(mainColor));
        }
    }

    /**
     * Maps a home-tile key to an activity class. For "sim", ServiceActivity also receives a fixed
     * comma-separated "ids" list and an Arabic "name" title as extras. Unknown keys return before
     * the shared start-activity tail.
     */
    public void openHomeTarget(String page) {
        Class cls = null;
        Intent intent = null;
        if (page.equals("kabina")) {
            intent = new Intent();
            cls = SadadActivity.class;
        } else if (page.equals("wifi")) {
            intent = new Intent();
            cls = KabinaWifi.class;
        }
        else if (page.equals("transf")) {
            intent = new Intent();
            cls = TransferActivity.class;
        }
        else if (page.equals("mng")) {
            intent = new Intent();
            cls = ClientsActivity.class;
        }
        else if (page.equals("full")) {
            intent = new Intent();
            cls = MainActivity.class;
        }
        else if (page.equals("sim")) {
            intent = new Intent();
            intent.putExtra("ids", "142,143,151,152,123,156,144,208");
            intent.putExtra("name", "الشرائح");
            cls = ServiceActivity.class;
        }
        else if (page.equals("winner")) {
            intent = new Intent();
            cls = WinnersActivity.class;
        }
        else if (page.equals("sendfme")) {
            intent = new Intent();
            cls = SndfmeActivity.class;
        }
        else if (page.equals("myapp")) {
            intent = new Intent();
            cls = MainMyAppActivity.class;
        }
        else {
            return;
        }
        intent.setClass(this, cls);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    /**
     * Must run after onCreate's checks and after any passcode prompt. An "isclose" extra equal to
     * "okis" finishes at once, and a logged-out client is sent to the login screen with
     * REORDER_TO_FRONT before this one finishes. An "activity" extra opens one of three screens on
     * top while setup continues underneath. Exceptions in this extras handling are only printed,
     * and setup goes on.
     */
    public void initialize() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("isclose")) {
                    if (((String)extras.get("isclose")).equals("okis")) {
                        finish();
                        return;
                    }
                }
            }
            if (!AppHelper.isClientLoggedIn(this)) {
                Intent intent = new Intent();
                intent.setClass(this, LginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
                return;
            }
            if (extras!=null && extras.get("activity")!=null) {
                String menuId = extras.get("activity").toString();
                Intent intent = new Intent();
                if (menuId.equals("sadad")) {
                    intent.setClass(this, SadadActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);

                } else if (menuId.equals("transfer")) {
                    intent.setClass(this, TransferActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
                } else if (menuId.equals("msend")) {
                    intent.setClass(this, MsendActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // These are created before the WebView, the loader and the first requests, because both
        // the page bridge and onServerResponse depend on them.
        sqlHelper = new DatabaseHelper(this);
        imageLoader = new ImageLoader(this);

        setupWebView();
        dataLoader = new HomeDataLoader(this, sqlHelper);

        // All four requests run asynchronously on the thread pool; their replies come back in no
        // fixed order through onServerResponse.
        getReport();
        fetchSettings();

        // Each call creates a new handler and a new repeating runnable; only the latest is stored
        // for onDestroy to cancel.
        scheduleRefresh();
        fetchMyCids();
    }

    /**
     * Always forces a server read with isserver=1 and asks for balances with withbalance=1; the
     * reply is handled by the "getmycids" branch.
     */
    public void fetchMyCids() {
        HashMap<String, String> postParamser = new HashMap<>();
        String isserver = "1";
        postParamser.put("isserver", isserver);
        postParamser.put("withbalance", "1");
        String[] reqData = AppHelper.pairToArray("android/getMeCids", "POST");
        ServerRequestTask task = new ServerRequestTask(this, postParamser, null, null, "getmycids");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    /**
     * Uses the first non-empty "@"-separated part of the stored path. For "@@/up/u1.jpg@x", the
     * parts are "", "", "/up/u1.jpg" and "x", so "/up/u1.jpg" is chosen. Without a ".jpg" part, it
     * falls back to a locally saved image as a data URI, then to the bundled noimgn.gif.
     */
    public String getProfileImage() {
        String[] pathParts = AppHelper.getClientInfo(this).get("path_img").split("@");
        String pathImg = "";
        for (String p : pathParts) {
            if (!p.equals("")) {
                pathImg = p;
                break;
            }
        }
        if (pathImg.equals("") || !pathImg.contains(".jpg")) {
            String pathImgLocal = AppHelper.getAppPref(this, "client_path_img_local");
            if (!pathImgLocal.equals("")) {
                try {
                    Bitmap bm = BitmapFactory.decodeFile(pathImgLocal);
                    return AppHelper.bitmapToDataUri(this, bm);
                } catch (Throwable t) {
                    return "file:///android_res/drawable/noimgn.gif";
                }
            } else {
                return "file:///android_res/drawable/noimgn.gif";
            }
        }
        String path = AppHelper.apiBaseUrl + pathImg;
        Bitmap bitmap = imageLoader.memoryCache.get(path);
        if (bitmap==null)
            bitmap = BitmapCache.getInstance().get(path);
        // A bitmap already in the loader's memory cache or the shared BitmapCache becomes a data
        // URI; otherwise the remote URL is returned for the page to load itself.
        if (bitmap != null) {
            return AppHelper.bitmapToDataUri(this, bitmap);
        }
        return AppHelper.apiBaseUrl + pathImg;
    }

    public void fetchSlider() {
        // Ask the server when flagged as new or when the cached copy is a day old
        String isServer = "0";
        if (AppHelper.getAppPref(this, "isnewslider").equals("1")) {
            isServer = "1";
        } else {
            String lastget = AppHelper.getAppPref(this, "lastgetslider");
            // A missing or unparsable timestamp leaves isServer at "0", so the first fetch after
            // install asks for the non-server path.
            if (!lastget.equals("")) {
                try {
                    long lastgettime = Long.parseLong(lastget);
                    // Times are in seconds. With a last read at 1000000 and a current time of
                    // 1086400, the difference is 86400, which meets the day limit, so isServer
                    // becomes "1".
                    if ((System.currentTimeMillis()/1000)-lastgettime>=(60*60*24)) {
                        isServer = "1";
                    }
                } catch (Exception ignored) { }
            }
        }
        HashMap<String, String> postParamser = new HashMap<>();
        postParamser.put("isserver", isServer);
        String[] reqData = AppHelper.pairToArray("android/getSlide", "POST");
        ServerRequestTask task = new ServerRequestTask(this, postParamser, null, null, "getslider");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    /**
     * Sends no parameters; the reply fills the report in the page and stores the encoded upload
     * key.
     */
    public void getReport() {
        HashMap<String, String> postParamser = new HashMap<>();
        String[] reqData = AppHelper.pairToArray("android/getreportcuts", "POST");
        ServerRequestTask task = new ServerRequestTask(this, postParamser, null, null, "getreportcuts");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    /**
     * The first run comes five minutes (300000 ms) after scheduling, and each run re-posts itself
     * with the same delay. The loop stops only when onDestroy removes the handler's callbacks.
     */
    public void scheduleRefresh() {
        final Handler handler = refreshHandler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCidStatus();
                handler.postDelayed(this, 1000 * 5 * 60);
            }
        }, 1000 * 5 * 60);
    }

    /**
     * showLoading is false so this background poll shows no loading UI. Its reply has no branch of
     * its own in onServerResponse and goes to the data loader.
     */
    public void updateCidStatus() {
        HashMap<String, String> postParamser = new HashMap<>();
        postParamser.put("action", "updatecidstatus");
        String[] reqData = AppHelper.pairToArray("android/chatx", "POST");
        ServerRequestTask task = new ServerRequestTask(this, postParamser, null, null, "updatecidstatus");
        task.resultHandler = this;
        task.showLoading = false;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    public void fetchAds() {
        // Ask the server when flagged as new or when the cached copy is a day old
        String isServer = "0";
        // The same daily rule as fetchSlider, using the "isnewad" flag and the "lastgetads"
        // seconds timestamp that the "getads" branch writes.
        if (AppHelper.getAppPref(this, "isnewad").equals("1")) {
            isServer = "1";
        } else {
            String lastget = AppHelper.getAppPref(this, "lastgetads");
            if (!lastget.equals("")) {
                try {
                    long lastgettime = Long.parseLong(lastget);
                    if ((System.currentTimeMillis()/1000)-lastgettime>=(60*60*24)) {
                        isServer = "1";
                    }
                } catch (Exception ignored) { }
            }
        }
        HashMap<String, String> postParamser = new HashMap<>();
        postParamser.put("isserver", isServer);
        String[] reqData = AppHelper.pairToArray("android/getAds", "POST");
        ServerRequestTask task = new ServerRequestTask(this, postParamser, null, null, "getads");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    /**
     * Unlike ads and slider, settings always request isserver "1"; the reply is applied by
     * AppHelper.applyServerSettings.
     */
    public void fetchSettings() {
        String isServer = "1";
        HashMap<String, String> postParamser = new HashMap<>();
        postParamser.put("isserver", isServer);
        String[] reqData = AppHelper.pairToArray("android/getSettings", "POST");
        ServerRequestTask task = new ServerRequestTask(this, postParamser, null, null, "getsetting");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    /**
     * When "ispass_code" is "1", initialize() runs only from the dialog's callback, so the WebView
     * and requests wait until the passcode is entered; otherwise it runs at once.
     */
    public void checkPasscode(){
        if (AppHelper.getAppPref(this, "ispass_code").equals("1")){
            AppHelper.showPasscodeDialog(HomeActivity.this, new LinkedHashMap<String, String>(), new Callable<Void>() {
                public Void call() {
                    initialize();
                    return null;
                }
            });
        } else {
            initialize();
        }
    }

    @Override
    public void onPageFinished(String url) {}

    @Override
    public void onExternalPageRequest(String url) {
    }

    /**
     * Builds a fixed four-element array: client id, client name, an always-empty third field and
     * the profile image. Newlines are removed from the image because it is embedded in a JSON
     * string by the bridge.
     */
    public String[] getClientData(){
        return new String[] {
                (String) AppHelper.getClientInfo(this).get("client_id"),
                (String) AppHelper.getClientInfo(this).get("client_name"),
                "",
                getProfileImage().replaceAll("\n", "")
        };
    }

    /**
     * Clears the WebView cache and enables JavaScript. The bridge is registered before loadUrl,
     * since interfaces added with addJavascriptInterface are seen only by pages loaded afterwards.
     * An all-digit template such as "3" selects home3.html; empty, "0" or non-digit values keep
     * home.html. setContentView replaces the activity_home layout set in onCreate.
     */
    public void setupWebView() {
        webView = new AdvancedWebView(this);
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        String page = "home.html";
        String template = AppHelper.getAppPref(this, "template");
        if (!template.equals("") && !template.equals("0")) {
            if (AppHelper.isDigits(template)) {
                page = "home" + template + ".html";
            }
        }
        webView.setListener(this, this);
        webView.loadUrl("file:///android_asset/app/" + page);
        setContentView(webView);
    }

    /**
     * For request code 2084 on API 23 and above, a missing overlay permission shows a short Arabic
     * toast and finishes the activity. Other request codes go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2084) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "غير متاح الاشعارات الملفتة", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Gates the device before building anything. The order is: memory check, StartActivity,
     * layout, app setup, one-time receiver registration, permissions, screen-on, service start,
     * then passcode and initialize, and finally the status bar colour.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // For "3.71 GB", the number part is 3.71 and the suffix is GB, so the device passes. Any
        // MB or KB result, a value below 1, template "-1", or any parsing failure sends the user
        // to MainActivity instead.
        String mem = getTotalMemory();
        try {
            String memSize = mem.split(" ")[0].trim();
            // The locale-formatted number may use a comma or the Arabic decimal separator, so both
            // become "." and the text goes through normalizeNumber before Double.parseDouble.
            memSize = AppHelper.normalizeNumber(memSize.replace(",", ".").replace("٫", "."));
            Double ramSize = Double.parseDouble(memSize);
            String template = AppHelper.getAppPref(this, "template");
            if (ramSize < 1 || mem.endsWith(" MB") || mem.endsWith(" KB") || template.equals("-1")) {
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }
        catch (Exception ex) {
            // Any failure in the memory check, including an empty string from getTotalMemory,
            // takes the same MainActivity route as a low-memory device.
            ex.printStackTrace();
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        prepare();
        setContentView(R.layout.activity_home);

        AppHelper.setupApp(this);
        String registeredFlag = AppHelper.getAppPref(this, "isregbroadcastrcvr");
        // The preference is shared across instances, so only an instance that finds it empty
        // registers the receiver and keeps a reference it can later unregister.
        if (registeredFlag.equals("")) {
            connectivityReceiver = new CheckConnectivity();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

            registerReceiver(connectivityReceiver, filter);
            AppHelper.saveAppPref(this, "isregbroadcastrcvr", "1");
        }

        // Missing permissions show an explanatory Arabic dialog and the activity finishes, so the
        // user must reopen the app after granting them.
        if (!checkPermissions()) {
            AppHelper.showMessageDialog(this, "يجب اتاحة الصلاحيات للتطبيق!", "من فضلك قم باتاحة الصلاحيات المطلوبة للتطبيق، من ثم قم باعادة فتح التطبيق مجدداً بعد اتاحة الصلاحيات!");
            finish();
            return;
        }
        AppHelper.keepScreenOn(this);

        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        // Leads to initialize(), either directly or after the passcode dialog.
        checkPasscode();

        // Runs even while a passcode dialog is still open, so the status bar colour does not
        // depend on initialize().
        applyMainColor();
    }

    /**
     * Destroys the WebView, removes the five-minute poll, and unregisters the receiver this
     * instance registered. It also clears the shared flag so a later instance can register again.
     */
    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            AppHelper.saveAppPref(this, "isregbroadcastrcvr", "");
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        // Forwards pause to the WebView only when initialize() has built it.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        // Resume is forwarded after super.onResume, and only when the WebView exists.
        if (webView != null) {
            webView.onResume();
        }
    }
}
