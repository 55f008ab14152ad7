/*
 * Shows a bundled HTML page in a WebView that lists competitions, and lets the page drive the
 * screen through a JsBridge registered as "Android". The page calls getDataW or refresh to trigger
 * loadWinners. The reply is parsed into the winners list for lookups by id, optionally cached, and
 * its raw "data" array is passed to the page's fillW. When the page calls gotowinner, the status
 * in winners and a per-competition preference decide whether WinnnerDoActivity may open. Pause,
 * resume and destroy are forwarded to the WebView.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.DatabaseHelper;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import im.delight.android.webview.AdvancedWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WinnersActivity extends AppCompatActivity
        implements ResponseListener, AdvancedWebView.Listener {
    /**
     * Rows from the latest reply, null until the first one arrives. Until then findField returns
     * "0", so gotowinner reports the competition as pending.
     */
    private ArrayList<HashMap<String, String>> winners;
    private RelativeLayout layout;
    private AdvancedWebView webView;
    private DatabaseHelper cache;

    /**
     * Scans the list for the first row whose "id" equals id and returns that row's value for key.
     * It returns "0" when the list is null, empty or has no match, and null when the matching row
     * lacks key.
     */
    public String findField(ArrayList<HashMap<String, String>> list, String id, String key) {
        String value = "0";

        if (list != null && list.size() > 0) {
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).get("id") != null) {
                    if (list.get(j).get("id").equals(id)) {
                        value = list.get(j).get(key);
                        break;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Sent as "isserver" on the next load; refresh sets it to "1" for one request, and loadWinners
     * resets it to "0" right after sending.
     */
    String SERVER = "0";

    public void loadWinners() {
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("isserver", SERVER);
        postData.put("action", "getwinners");
        SERVER = "0";
        String endPointPath = "android/winners";
        String methodName = "POST";
        String[] completeUrl = AppHelper.pairToArray(endPointPath, methodName);
        ServerRequestTask apiTask = new ServerRequestTask(this, postData, null, null, "getwinners");
        apiTask.resultHandler = this;
        apiTask.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, completeUrl);
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {

    }

    @Override
    public void onServerResponse(final String response, final String typeId, String... data) {
        String error = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            String success = jsonObject.getString("success");
            error = jsonObject.getString("error");
            if (error.equals("")) {
                if (typeId.equals("getwinners")) {
                    winners = AppHelper.parseJsonData(jsonObject);
                    if (winners != null && winners.size() > 0) {
                        // The parsed rows are cached only when the first echoed argument is "0",
                        // and the helper is closed straight after saving.
                        if (data[0].equals("0")) {
                            cache.saveTable(typeId, winners);
                            cache.close();
                        }
                    }
                    JSONArray dat = jsonObject.getJSONArray("data");
                    // The JSONArray's string form is a JSON literal, so the page's fillW receives
                    // it as an array.
                    AppHelper.evaluateJs(webView, "" + "fillW(" + dat + ")");
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            Toast.makeText(this, error + " ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the WebView in code with JavaScript enabled and the bridge attached, then makes it
     * the content view, replacing the layout set in onCreate.
     */
    public void setupWebView() {
        webView = new AdvancedWebView(this);
        webView.clearCache(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setListener(this, this);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage pConsoleMessage) {
                // Page console output goes to logcat under the "YRBSO" tag with its line and
                // source.
                Log.d("YRBSO", pConsoleMessage.message() + " -- From line "
                        + pConsoleMessage.lineNumber() + " of "
                        + pConsoleMessage.sourceId());
                return super.onConsoleMessage(pConsoleMessage);
            }
        });
        webView.loadUrl("file:///android_asset/app/winners.html");
        setContentView(webView);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength,
            String contentDisposition, String userAgent) {

    }

    /**
     * A status of "2" means closed and "0" means pending; any other status is open. Entry is also
     * refused once the preference "isanswered" + id is "1", so id "7" checks "isanswered7".
     */
    public void gotowinner(final String id) {
        String answered = AppHelper.getAppPref(this, "isanswered" + id);
        String status = findField(winners, id, "status");
        String text = "";
        if (status.equals("2")) {
            text = "لا يمكن المشاركة في المسابقة! لقد تم اغلاق المسابقة";
            AppHelper.showAlertDialog(this, text, "no", null);
        } else if (status.equals("0")) {
            text = "لا يمكن المشاركة في الوقت الحالي، المسابقة قيد الانتظار";
            AppHelper.showAlertDialog(this, text, "no", null);
        } else {

            if (!answered.equals("1")) {
                text = "أنت الان بدأت المشاركة في المسابقة، ولن تستطيع المشاركة مرة اخرى اذا الغيت المشاركة!";
                AppHelper.showAlertDialog(this, text, "ok", new Callable<Void>() {
                    @Override
                    public Void call() {
                        Intent intent = new Intent();
                        intent.setClass(WinnersActivity.this, WinnnerDoActivity.class);
                        String question = findField(winners, id, "qanswers");
                        String time = findField(winners, id, "mtime");
                        intent.putExtra("text", question);
                        intent.putExtra("id", id);
                        intent.putExtra("time", time);
                        // The flag is set when the user confirms, before the quiz starts, so
                        // leaving it does not allow a second attempt.
                        AppHelper.saveAppPref(WinnersActivity.this, "isanswered" + id, "1");
                        startActivity(intent);
                        return null;
                    }
                });

            } else {
                text = "لقد قمت بالمشاركة في هذه المسابقة من قبل!";
                AppHelper.showAlertDialog(this, text, "no", null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winners);
        getSupportActionBar().hide();
        layout = (RelativeLayout) findViewById(R.id.relmain);
        cache = new DatabaseHelper(this);
        setupWebView();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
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
    public void onPageFinished(String url) {
    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    /**
     * Holds the activity so the page's calls reach its methods.
     */
    public class JsBridge {

        private WinnersActivity activity;

        public JsBridge(WinnersActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public String getAppName() {
            // Reads resources through the outer activity, because this is an inner class.
            return getResources().getString(R.string.app_name);
        }

        @JavascriptInterface
        public String getMainColor() {
            return activity.getResources().getString(R.string.newcolormain);
        }

        @JavascriptInterface
        public void gotowinner(String id) {
            activity.gotowinner(id);
        }

        @JavascriptInterface
        public void refresh() {
            activity.refresh();
        }

        @JavascriptInterface
        public void getDataW() {
            activity.loadWinners();
        }
    }

    public void refresh() {
        SERVER = "1";
        loadWinners();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The slide animation replaces the default exit transition once the activity finishes.
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }
}
