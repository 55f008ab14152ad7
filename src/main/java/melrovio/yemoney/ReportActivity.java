/*
 * Shows account reports for the signed-in client or a chosen sub-client over a date range, using
 * tab buttons that switch between detail, closing-balance, transfers and services views. Each load
 * method sends a ServerRequestTask tagged with an action string, and every reply returns through
 * onServerResponse, which parses the JSON and hands it to a renderer based on that action.
 * Renderers either add native rows to reportLayout or build HTML into a WebView that pdf() can
 * then print. The fields reportMode and reportTable decide which request and renderer a button
 * press leads to, and selectedChildId and selectedOps carry the user's choices into each request.
 * table() must create webView before it requests data, and the operations list must arrive before
 * openDialog can offer any checkboxes.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.NumberWords;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so any ServerRequestTask whose resultHandler is this activity
 * delivers its reply to onServerResponse, along with the action string given when the task was
 * built.
 */
public class ReportActivity extends AppCompatActivity implements ResponseListener {
    private EditText clientField;
    /**
     * Both messages are overwritten from the "success" and "error" fields of each reply; a
     * non-empty errorMessage after a reply is shown in errorText and as a toast.
     */
    public String errorMessage = "";
    public String successMessage = "";
    private Button detailButton;
    private Button endButton;
    private LinearLayout detailLayout;
    private LinearLayout endLayout;
    private Button transfersButton;
    /**
     * Set to "1" by refreshMyData and set back to "0" by every loadOperations call.
     */
    private String serverFlag = "0";
    /**
     * Icon names passed to AppHelper.getIconText; addDetailRow also compares against the up name
     * to choose the sign and colour of a row.
     */
    private String chevronUpIcon = "fa_chevron_up";
    private String chevronDownIcon = "fa_chevron_down";
    /**
     * Loaded from the font asset in onCreate and applied to each row's icon view, so the icon text
     * is drawn with that font.
     */
    private Typeface iconTypeface = null;
    private Button selectOpsButton;
    private LinearLayout reportLayout;
    /**
     * Filled from the getopsmain reply; openDialog builds one checkbox per entry from its
     * operation_name and operation_id.
     */
    private ArrayList<HashMap<String, String>> operations;
    /**
     * Filled from the getreportchart reply; showChartReport reads only the first entry.
     */
    private ArrayList<HashMap<String, String>> chartData;
    /**
     * Empty means no sub-client is chosen; it is sent as childid with report requests, set by a
     * list click or an intent extra, and cleared when clientField is emptied.
     */
    private String selectedChildId = "";
    private EditText searchField;
    /**
     * Incremented by each searchClients call, so a reply can tell whether a newer search has
     * started since it was sent.
     */
    private int clientSearches = 0;
    private PopupWindow popupWindow;
    private LinearLayout listLayout;
    private View popupView;
    /**
     * "table" sends reportdetail replies to showTableReport, while "" sends them to
     * populateDetails; the value is also sent to the server as mtable.
     */
    private String reportTable = "";
    /**
     * The WebView currently in use; most renderers replace it with a new one, and pdf() prints
     * whichever is current.
     */
    private WebView webView;
    /**
     * Only transfers() sets this to "transfers", and the tab methods reset it to ""; report() and
     * table() branch on it.
     */
    private String reportMode = "";
    private LinearLayout chartsLayout;
    private LinearLayout morePdfLayout;
    /**
     * Operation ids ticked in the services dialog; the list persists between dialog openings and
     * is sent comma-joined as opids.
     */
    private ArrayList<String> selectedOps = new ArrayList<String>();
    private Button moreButton;
    /**
     * Filled from the getreportchart1 reply; each row holds a name plus the numeric columns that
     * showChartTable sums.
     */
    private ArrayList<HashMap<String, String>> barChartData;
    /**
     * Extra values from the latest reply; populateDetails writes to the local store only when the
     * first one is "0".
     */
    private String[] extraArgs;
    private Button pdfButton;
    private Dialog opsDialog;
    private LinearLayout opsLayout;
    private LinearLayout managerLayout;
    /**
     * Read from the intent's childname extra; when non-empty it replaces the client name in report
     * headings.
     */
    private String childName = "";
    private TextView dateToView;
    private TextView dateFromView;

    /**
     * Passes the WebView's content to the system print service as a job named after the app. Any
     * exception, including one from a webView that has not been created yet, is only printed to
     * the log.
     */
    private void printReport(WebView webView) {
        try {
            // Get a print manager instance
            PrintManager printManager = (PrintManager) getSystemService( PRINT_SERVICE);
            // Create a print document adapter for our web view's content.
            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
            // Set the job name.
            String jobName = getString(R.string.app_name) + " تصدير";
            // Tell the print manager to queue our document's content.
            if (printManager != null) {
                printManager.print(jobName, printAdapter, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TextView sumForClient;
    public TextView sumMustClient;
    public TextView loaderView;
    public TextView errorText;
    public TextView sumAbs;

    /**
     * Inflates one detail row and appends it to reportLayout. For the up icon, "+" is always
     * prefixed; otherwise "-" is prefixed unless the text already has one. For example, "50"
     * becomes "+50" going up and "-50" going down, and "-50" going down stays "-50".
     */
    private void addDetailRow(String text, String balance, String toto) {
        View v = getLayoutInflater().inflate(R.layout.item_report_detail, null);
        TextView mTxt = v.findViewById(R.id.txtrightreport);
        TextView mBalance = v.findViewById(R.id.txtleftreport);
        TextView mToto = v.findViewById(R.id.txtsing);

        mTxt.setText(text);
        if (toto.equals(chevronUpIcon)) {
            balance = "+" + balance;
        } else {
            if (!balance.contains("-")) {
                balance = "-" + balance;
            }
        }
        mBalance.setText(balance);
        mToto.setText(AppHelper.getIconText(ReportActivity.this, toto));

        // Up rows use blue text and icon; every other row uses the red-orange pair.
        if (toto.equals(chevronUpIcon)) {
            mToto.setTextColor(Color.parseColor("#4f69f5"));
            mBalance.setTextColor(Color.parseColor("#4f69f5"));
        } else {
            mToto.setTextColor(Color.parseColor("#f9430b"));
            mBalance.setTextColor(Color.parseColor("#f9430b"));
        }
        mToto.setTextSize(12);
        mToto.setTypeface(iconTypeface);
        reportLayout.addView(v);
    }

    /**
     * Adds a plain padded TextView with a line background as a date separator in reportLayout.
     */
    private void addDateHeader(String text) {
        TextView txt = new TextView(ReportActivity.this);
        txt.setText(text);
        txt.setBackgroundResource(R.drawable.txtlines);
        txt.setPadding(10, 25, 10, 25);
        reportLayout.addView(txt);
    }

    /**
     * Renders detail rows natively. Non-empty data clears reportLayout first. Null or empty data
     * only shows a "no data" toast and leaves the current views in place.
     */
    private void populateDetails(ArrayList<HashMap<String, String>> details) {
        String prevDate = "";
        if (details != null && details.size() > 0) {
            reportLayout.removeAllViews();
            // The rows are saved into the reportDetailAction table only when the reply's first
            // extra is "0", and reportStore.close() is called right after.
            if (extraArgs != null && extraArgs[0].equals("0")) {
                reportStore.saveTable(reportStore.reportDetailAction, details);
                reportStore.close();
            }
            for (int i = 0; i < details.size(); i++) {
                HashMap<String, String> row = details.get(i);
                // A header is added only when the trimmed date differs from the previous row's
                // date, so grouping depends on order: dates A, A, B give two headers, while A, B,
                // A give three.
                String curDate = row.get("date").trim();
                if (!curDate.equals(prevDate)) {
                    addDateHeader(curDate);
                    prevDate = curDate;
                }
                String balance = row.get("balance");
                String payan = row.get("payan");
                String toto = row.get("toto");
                // A toto of "1" maps to the up icon, and any other value maps to the down icon.
                if (toto.equals("1")) {
                    toto = chevronUpIcon;
                } else {
                    toto = chevronDownIcon;
                }
                addDetailRow(payan, balance, toto);
            }
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    private DatabaseHelper reportStore;

    protected String getResourceUrl(int res, String extension) {
        Resources r = getResources();
        String resName = r.getResourceName(res);
        String resFormat = resName.substring(0, resName.indexOf("/"));
        String prefix = resFormat.substring(resFormat.indexOf(":") + 1);
        StringBuilder url = new StringBuilder(128);
        url.append("file:///android_res/");
        url.append(prefix);
        url.append("/");
        url.append(r.getResourceEntryName(res));
        url.append(".");
        url.append(extension);
        return url.toString();
    }

    public void exportExcel() {

    }

    /**
     * Requests the list of operations with the given isserver flag. The reply comes back as
     * getopsmain and is stored in operations. It runs on the thread pool, so it can run alongside
     * other requests.
     */
    public void loadOperations(String isServer) {
        HashMap<String, String> map = new HashMap<>();
        map.put("isserver", isServer);
        this.serverFlag = "0";
        String[] params = AppHelper.pairToArray("android/getOps", "POST");
        ServerRequestTask clientsTask = new ServerRequestTask(ReportActivity.this, map, null, null, "getopsmain");
        clientsTask.resultHandler = this;
        clientsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Handles every reply. It records the messages, dispatches on the action string only when
     * success is non-empty and error is empty, and then always hides the loader and shows any
     * error.
     */
    @Override
    public void onServerResponse(String responseText, String action, String... extra) {

        // Stored before rendering so that populateDetails, called below, sees this reply's extras.
        this.extraArgs = extra;
        try {
            // A reply missing the success or error field makes getString throw, which the catch
            // below turns into the generic read error.
            JSONObject response = new JSONObject(responseText);
            String success = response.getString("success");
            String error = response.getString("error");
            successMessage = success;
            errorMessage = error;
            if (!successMessage.equals("") && errorMessage.equals("")) {
                if (action.equals("getreport")) {
                    JSONObject dataObj = response.getJSONObject("data");

                    String sumMust = dataObj.getString("summust");
                    String sumPaids = dataObj.getString("sumpaids");
                    // The getreport reply gets a new WebView loaded with the sumpaids HTML, which
                    // replaces whatever was in lintblweb. Because it also becomes the webView
                    // field, pdf() prints it and a later showTableReport loads into it.
                    webView = new WebView(this);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setLoadWithOverviewMode(true);
                    webView.getSettings().setUseWideViewPort(true);
                    webView.getSettings().setSupportZoom(false);
                    webView.getSettings().setBuiltInZoomControls(false);
                    webView.getSettings().setDisplayZoomControls(false);
                    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                    webView.setScrollbarFadingEnabled(false);
                    webView.setInitialScale(100);

                    webView.loadDataWithBaseURL("", sumPaids, "text/html", "UTF-8", "");

                    LinearLayout linwebview = findViewById(R.id.lintblweb);
                    linwebview.removeAllViews();
                    linwebview.addView(webView);
                }
                if (action.equals("reportdetail")) {
                    // The same reportdetail action renders as an HTML statement or as native rows,
                    // depending on which of table() or report() started the request.
                    if (reportTable.equals("table")) {
                        ArrayList<HashMap<String, String>> detailAry = AppHelper.parseJsonData(response);
                        showTableReport(detailAry);
                    } else {
                        ArrayList<HashMap<String, String>> detailAry = AppHelper.parseJsonData(response);
                        populateDetails(detailAry);
                    }
                }
                if (action.equals("getopsmain")) {
                    this.operations = AppHelper.parseJsonData(response);
                }

                if (action.equals("getreporttransfers")) {
                    ArrayList<HashMap<String, String>> rsltAry = AppHelper.parseJsonData(response);
                    showTransfersReport(rsltAry);
                }
                if (action.equals("getreportmore")) {
                    ArrayList<HashMap<String, String>> rsltAry = AppHelper.parseJsonData(response);
                    showServicesReport(rsltAry);
                }
                // Copies each client object into a LinkedHashMap in the order the JSON keys are
                // returned. Values go through toString, so numbers become text, and a key whose
                // get fails is skipped instead of aborting the row.
                if (action.equals("getmeclients")) {
                    JSONArray dataArray = response.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, String>> resultsLst = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject rsltObj = dataArray.getJSONObject(i);
                        LinkedHashMap<String, String> curMap = new LinkedHashMap<>();
                        Iterator<String> it = rsltObj.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            try {
                                curMap.put(key, rsltObj.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        resultsLst.add(curMap);
                    }
                    showClientList(resultsLst);
                }
                if (action.equals("getreportchart")) {
                    this.chartData = AppHelper.parseJsonData(response);

                    showChartReport();
                }
                if (action.equals("getreportchart1")) {
                    this.barChartData = AppHelper.parseJsonData(response);
                    showChartTable();
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or from a renderer, such as a non-numeric amount,
            // replaces the server's message with this generic one.
            errorMessage = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // Runs after every reply, successful or not, so the loader never stays visible once a
        // response arrives.
        loaderView.setVisibility(View.GONE);
        if (!errorMessage.equals("")) {
            errorText.setText(errorMessage);
            errorText.setVisibility(View.VISIBLE);
        }
        if (!errorMessage.equals("")) {
            Toast.makeText(this, errorMessage + "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an HTML account statement and loads it into the existing webView without creating a
     * new one. table() creates and attaches that view before requesting the data, which this
     * method depends on.
     */
    public void showTableReport(ArrayList<HashMap<String, String>> arrayList) {
        // The heading uses the signed-in client's name unless a sub-client name arrived in the
        // intent.
        String clientName = AppHelper.getClientInfo(ReportActivity.this).get("client_name");
        if(!childName.equals("")){
            clientName = childName;
        }
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\""+getResourceUrl(R.drawable.logo, "jpg") +"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>        كشف حساب : " + clientName + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + dateFromView.getText().toString() + "    ألى تأريخ: " + dateToView.getText().toString() + "" +
                "        </p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>البيان</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>الرصيد</td>\n" +
                "            </tr>\n" +
                "\n" +
                "\n";
        // svs is the running balance (credits minus debits), while svdebt and svcrt accumulate the
        // debit and credit columns for the totals row.
        BigDecimal svs = new BigDecimal("0");
        BigDecimal svdebt = new BigDecimal("0");
        BigDecimal svcrt = new BigDecimal("0");
        for (int i = 0; i < arrayList.size(); i++) {
            HashMap<String, String> mObj = arrayList.get(i);
            String dtd = mObj.get("date").trim();
            String baydat = mObj.get("payan");
            // A date containing the marker word marks the carried-forward balance row. Every
            // character except digits, '.' and '-' is removed from the date, and the description
            // is replaced with the fixed opening-balance label.
            if (dtd.contains("حتى")) {
                dtd = dtd.replaceAll("[^\\d.-]", "");
                baydat = "رصيد سابق";
            }
            String crs = "0";
            String dbts = "0";
            String curKey = "balance";
            String value = mObj.get(curKey);
            String toto = mObj.get("toto");
            // A toto of "1" puts the amount in the credit column, and any other value puts it in
            // the debit column. For example, rows (1, 100) and (0, 40) give svcrt 100, svdebt 40
            // and running balances of 100 and then 60.
            if (toto.equals("1")) {
                crs = value;
            } else {
                dbts = value;
            }
            // Empty amounts become "0" so the BigDecimal constructor can parse them; any other
            // non-numeric text still throws and ends up in onServerResponse's catch.
            if (crs.equals("")) {
                crs = "0";
            }
            if (dbts.equals("")) {
                dbts = "0";
            }
            svcrt = svcrt.add(new BigDecimal(crs));
            svdebt = svdebt.add(new BigDecimal(dbts));
            svs = svs.add(new BigDecimal(crs)).subtract(new BigDecimal(dbts));
            // Zero amounts are blanked only after summing so the cell shows empty. The test is a
            // string comparison, so "0.00" is still printed.
            if (crs.equals("0")) {
                crs = "";
            }
            if (dbts.equals("0")) {
                dbts = "";
            }
            html += "" +
                    "            <tr >\n" +
                    "                <td>" + dtd + "</td>\n" +
                    "                <td>" + baydat + "</td>\n" +
                    "                <td>" + dbts + "</td>\n" +
                    "                <td>" + crs + "</td>\n" +
                    "                <td>" + AppHelper.formatAmount(svs) + "</td>\n" +
                    "            </tr>\n" +
                    "";
        }
        // Adds the totals row and then the balance in figures and words. longValue drops the
        // fraction, so a balance of 60.75 is written in words as sixty while the figure keeps
        // 60.75.
        html += "" +
                "\n\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppHelper.formatAmount(svdebt) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(svcrt) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(svs) + "</td>\n" +
                "            </tr>\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الرصيد</td>\n" +
                "                <td colspan=\"3\">" + AppHelper.formatAmount(svs) + " " + NumberWords.toArabicWords(svs.longValue()) + "</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";
        // These settings are reapplied to the view table() created, and zoom is turned on here
        // even though the getreport view turns it off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    /**
     * Builds a per-branch payments table, with a yellow totals row, followed by the bar chart from
     * buildChartHtml. It shows a "no data" toast when barChartData is null or empty.
     */
    public void showChartTable() {
        if (barChartData != null && barChartData.size() > 0) {
            String appName = getResources().getString(R.string.app_name);
            String html = "";
            html += "<style>" +
                    ".mtable td {" +
                    "border: 1px solid #cecece; " +
                    "padding: 2px;" +
                    "} " +
                    ".mtable th {" +
                    "background: #cacaca;" +
                    "} " +
                    ".tdrunning{" +
                    "background:yellow;" +
                    "color:#000;" +
                    "}" +
                    "</style>";
            html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;'>";
            html+= "<div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                    "        <img src=\""+getResourceUrl(R.drawable.logo, "jpg") +"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                    "    </div>\n";
            html += "<h3>" + appName + "</h3>";
            html += "<strong>تسديدات الوكيل مع الفروع والنقاط</strong>";
            html += "<table class=\"col-md-12 table-bordered table-striped table-condensed cf mtable\" style=\"width: 100%;float: right; direction:rtl\">";
            html += "<thead class=\"cf\" >";
            html += "<tr class=\"mtablefn\">";
            html += "" +
                    "    <th>الفرع</th>\n" +
                    "            <th>سبأفون </th>\n" +
                    "            <th>MTN</th>\n" +
                    "            <th>يمن موبايل</th>\n" +
                    "            <th>واي</th>\n" +
                    "            <th>جملة سبأفون</th>\n" +
                    "            <th>جملة MTN</th>\n" +
                    "            <th>جملة موبايل</th>\n" +
                    "            <th>الثابت</th>\n" +
                    "            <th>النت</th>\n" +
                    "            <th>الاجمالي</th>";
            html += "</tr>";
            html += "</thead>";
            html += "<tbody>";
            BigDecimal sab = new BigDecimal("0");
            BigDecimal mtn = new BigDecimal("0");
            BigDecimal yem = new BigDecimal("0");
            BigDecimal wi = new BigDecimal("0");
            BigDecimal sabj = new BigDecimal("0");
            BigDecimal mtnj = new BigDecimal("0");
            BigDecimal yemj = new BigDecimal("0");
            BigDecimal thb = new BigDecimal("0");
            BigDecimal nt = new BigDecimal("0");
            BigDecimal aloq = new BigDecimal("0");
            // For each row, all ten numeric columns are added to their running totals. A missing
            // or non-numeric value throws, which reaches onServerResponse's catch because this
            // method is only called from there.
            for (int i = 0; i < barChartData.size(); i++) {
                HashMap<String, String> curHash = barChartData.get(i);
                String curKey = "saba";
                sab = sab.add(new BigDecimal(curHash.get(curKey)));

                curKey = "mtn";
                mtn = mtn.add(new BigDecimal(curHash.get(curKey)));

                curKey = "mobile";
                yem = yem.add(new BigDecimal(curHash.get(curKey)));

                curKey = "why";
                wi = wi.add(new BigDecimal(curHash.get(curKey)));

                curKey = "sabaj";
                sabj = sabj.add(new BigDecimal(curHash.get(curKey)));

                curKey = "mtnj";
                mtnj = mtnj.add(new BigDecimal(curHash.get(curKey)));

                curKey = "mobilej";
                yemj = yemj.add(new BigDecimal(curHash.get(curKey)));

                curKey = "line";
                thb = thb.add(new BigDecimal(curHash.get(curKey)));

                curKey = "adsl";
                nt = nt.add(new BigDecimal(curHash.get(curKey)));

                curKey = "allsum";
                aloq = aloq.add(new BigDecimal(curHash.get(curKey)));
                // Row cells print the server's strings unchanged, while the totals row below
                // prints BigDecimal.toString. For example, 10.50 plus 2 shows as 12.50.
                html += "<tr>";
                html += "" +
                        "                <td data-title=\"الفرع\">" + curHash.get("name") + "</td>\n" +
                        "                <td data-title=\"سبافون\">" + curHash.get("saba") + "</td>\n" +
                        "                <td data-title=\"MTN\">" + curHash.get("mtn") + "</td>\n" +
                        "                <td data-title=\"موبايل\">" + curHash.get("mobile") + "</td>\n" +
                        "                <td data-title=\"واي\">" + curHash.get("why") + "</td>\n" +
                        "                <td data-title=\"جملة سبافون\">" + curHash.get("sabaj") + "</td>\n" +
                        "                <td data-title=\"جملة MTN\">" + curHash.get("mtnj") + "</td>\n" +
                        "                <td data-title=\"جملة موبايل\">" + curHash.get("mobilej") + "</td>\n" +
                        "                <td data-title=\"الثابت\">" + curHash.get("line") + "</td>\n" +
                        "                <td data-title=\"النت\">" + curHash.get("adsl") + "</td>\n" +
                        "\n" +
                        "                <td data-title=\"الاجمالي\">" + curHash.get("allsum") + "</td>";
                html += "</tr>";
            }
            html += "<tr>";
            html += "" +
                    "                <td class='tdrunning' data-title=\"الفرع\">الاجمالي</td>\n" +
                    "                <td class='tdrunning' data-title=\"سبافون\">" + sab + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"MTN\">" + mtn + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"موبايل\">" + yem + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"واي\">" + wi + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"جملة سبافون\">" + sabj + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"جملة MTN\">" + mtnj + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"جملة موبايل\">" + yemj + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"الثابت\">" + thb + "</td>\n" +
                    "                <td class='tdrunning' data-title=\"النت\">" + nt + "</td>\n" +
                    "\n" +
                    "                <td class='tdrunning' data-title=\"الاجمالي\">" + aloq + "</td>";
            html += "</tr>";
            html += "</tbody>";
            html += "</table>";
            html += "</div>";
            // The chart markup is appended after the table, so both appear on one page.
            html += buildChartHtml();
            // Clears reportLayout and puts in a new WebView, so the previous report view is no
            // longer shown and pdf() now targets this one.
            reportLayout.removeAllViews();
            webView = new WebView(this);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            reportLayout.addView(webView);
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears old results and sends a client search whose reply arrives as getmeclients. For
     * example, typing two characters quickly starts searches 1 and 2; if search 1's reply arrives
     * late, clientSearches is already 2, so that reply is dropped.
     */
    public void searchClients(String searchText) {
        int childCount = this.listLayout.getChildCount();
        // Drop earlier results, keeping the first three children
        for (int i = childCount - 1; i > 2; i--) {
            View child = this.listLayout.getChildAt(i);
            this.listLayout.removeView(child);
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("txtsearch", searchText);
        String[] params = AppHelper.pairToArray("android/getMeClients", "POST");
        ServerRequestTask clientsTask = new ServerRequestTask(ReportActivity.this, map, null, null, "getmeclients");
        final int search = ++clientSearches;
        // only the reply to the latest search fills the list
        clientsTask.resultHandler = (res, action, resArgs) -> { if (search == clientSearches) onServerResponse(res, action, resArgs); };
        clientsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Builds the services statement. The amount column is split by toto, and each side has its own
     * total, with no running balance.
     */
    public void showServicesReport(ArrayList<HashMap<String, String>> arrayList) {
        String clientName = AppHelper.getClientInfo(ReportActivity.this).get("client_name");
        if(!childName.equals("")){
            clientName = childName;
        }
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\""+getResourceUrl(R.drawable.logo, "jpg") +"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>         كشف حساب الخدمات : " + clientName + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + dateFromView.getText().toString() + "    ألى تأريخ: " + dateToView.getText().toString() + "" +
                "        </p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>السند</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>البيان</td>\n" +
                "            </tr>\n" +
                "\n" +
                "\n";
        BigDecimal svs = new BigDecimal("0");
        BigDecimal svcrt = new BigDecimal("0");
        for (int i = 0; i < arrayList.size(); i++) {
            HashMap<String, String> mObj = arrayList.get(i);
            String dtd = mObj.get("date").trim();
            String dbts = mObj.get("amount");
            String baydat = mObj.get("payan");
            String sannd = mObj.get("sanad");
            String crs = "0";
            String toto = mObj.get("toto");
            // A toto of "1" keeps the amount in dbts (fourth column); any other value moves it to
            // crs (third column). For example, rows (1, 30) and (0, 20) total 30 in svs and 20 in
            // svcrt.
            if (!toto.equals("1")) {
                crs = dbts;
                dbts = "0";
            }
            if (dbts.equals("")) {
                dbts = "0";
            }
            if (crs.equals("")) {
                crs = "0";
            }
            svs = svs.add(new BigDecimal(dbts));
            svcrt = svcrt.add(new BigDecimal(crs));
            if (dbts.equals("0")) {
                dbts = "";
            }
            if (crs.equals("0")) {
                crs = "";
            }
            html += "" +
                    "            <tr >\n" +
                    "                <td>" + dtd + "</td>\n" +
                    "                <td>" + sannd + "</td>\n" +
                    "                <td>" + crs + "</td>\n" +
                    "                <td>" + dbts + "</td>\n" +
                    "                <td>" + baydat + "</td>\n" +
                    "            </tr>\n" +
                    "";
        }
        // Totals follow the same column swap: svcrt goes under the third column and svs under the
        // fourth.
        html += "" +
                "\n\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppHelper.formatAmount(svcrt) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(svs) + "</td>\n" +
                "                <td></td>\n" +
                "            </tr>\n" +
                "\n" +
                "" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";
        // Like the other HTML renderers, this one replaces reportLayout's content with a new
        // WebView.
        reportLayout.removeAllViews();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        reportLayout.addView(webView);
    }

    /**
     * Returns a bar chart with one bar per barChartData row, using allsum as the height and name
     * as the label, or "" after a toast when there is no data. The Chart.js and datalabels scripts
     * load from the jsDelivr CDN, so the chart draws only when the network is available.
     */
    public String buildChartHtml() {
        String html = "";
        if (barChartData != null && barChartData.size() > 0) {
            HashMap<String, String> rsltObject = barChartData.get(0);
            html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;zoom: 130%; margin-top:50px;'>";
            html += "<script src=\"https://cdn.jsdelivr.net/npm/chart.js@2.8.0\"></script>";
            html += "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/chartjs-plugin-datalabels@0.4.0/dist/chartjs-plugin-datalabels.min.js\"></script>";
            html += "<strong>رسم بياني لتسديدات الفروع والنقاط</strong>";
            html += "<canvas id=\"myChart1\" style='width:100%; height: 400px;'  height=\"400\"></canvas>";
            html += "<script>";
            html += "var ctx1 = document.getElementById('myChart1');";
            html += "    var data = {\n" +
                    "        datasets: [{\n" +
                    "            data: [";
            // Each value is followed by a comma, so values 5 and 7 give "5,7,". JavaScript array
            // literals accept the trailing comma.
            for (int k = 0; k < barChartData.size(); k++) {
                HashMap<String, String> rslt = barChartData.get(k);
                String curKey = "allsum";
                html += rslt.get(curKey) + ",";
            }
            html += "]        }],\n" +
                    "\n" +
                    "        labels: [\n";
            for (int k = 0; k < barChartData.size(); k++) {
                HashMap<String, String> rslt = barChartData.get(k);
                String curKey = "name";
                // Labels are wrapped in single quotes to form JavaScript string literals.
                html += "'" + rslt.get(curKey) + "',";
            }
            html += "]\n" +
                    "    };";
            html += "" +
                    "   var options1 = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    return value;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";
            html += "" +
                    "    var myPieChart1 = new Chart(ctx1, {\n" +
                    "        type: 'bar',\n" +
                    "        data: data,\n" +
                    "        options: options1\n" +
                    "    });";
            html += "</script>";
            html += "</div>";
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
        return html;
    }

    /**
     * Builds the transfers statement, with the same column split and totals as showServicesReport
     * but a different heading.
     */
    public void showTransfersReport(ArrayList<HashMap<String, String>> arrayList) {
        String clientName = AppHelper.getClientInfo(ReportActivity.this).get("client_name");
        if(!childName.equals("")){
            clientName = childName;
        }
        String html = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n" +
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\""+getResourceUrl(R.drawable.logo, "jpg") +"\" style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>         كشف حساب إرسال واستلام الحوالات : " + clientName + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + dateFromView.getText().toString() + "    ألى تأريخ: " + dateToView.getText().toString() + "" +
                "        </p>\n" +
                "    </div>\n" +
                "\n" +
                "    <div>\n" +
                "        <table style=\"direction: rtl; width: 100%;\">\n" +
                "            <tr class=\"trhead\">\n" +
                "                <td>التاريخ</td>\n" +
                "                <td>السند</td>\n" +
                "                <td>عليه</td>\n" +
                "                <td>له</td>\n" +
                "                <td>البيان</td>\n" +
                "            </tr>\n" +
                "\n" +
                "\n";
        BigDecimal svs = new BigDecimal("0");
        BigDecimal svcrt = new BigDecimal("0");
        for (int i = 0; i < arrayList.size(); i++) {
            HashMap<String, String> mObj = arrayList.get(i);
            String dtd = mObj.get("date").trim();
            String dbts = mObj.get("amount");
            String baydat = mObj.get("payan");
            String sannd = mObj.get("sanad");
            String crs = "0";
            String toto = mObj.get("toto");
            if (!toto.equals("1")) {
                crs = dbts;
                dbts = "0";
            }
            if (dbts.equals("")) {
                dbts = "0";
            }
            if (crs.equals("")) {
                crs = "0";
            }
            svs = svs.add(new BigDecimal(dbts));
            svcrt = svcrt.add(new BigDecimal(crs));
            if (dbts.equals("0")) {
                dbts = "";
            }
            if (crs.equals("0")) {
                crs = "";
            }
            html += "" +
                    "            <tr >\n" +
                    "                <td>" + dtd + "</td>\n" +
                    "                <td>" + sannd + "</td>\n" +
                    "                <td>" + crs + "</td>\n" +
                    "                <td>" + dbts + "</td>\n" +
                    "                <td>" + baydat + "</td>\n" +
                    "            </tr>\n" +
                    "";
        }
        html += "" +
                "\n\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppHelper.formatAmount(svcrt) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(svs) + "</td>\n" +
                "                <td></td>\n" +
                "            </tr>\n" +
                "\n" +
                "" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";
        reportLayout.removeAllViews();
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        reportLayout.addView(webView);
    }

    /**
     * Shows the network share charts for the first chartData row by loading a server page into a
     * new WebView; a toast is shown when there is no data.
     */
    public void showChartReport() {
        if (chartData != null && chartData.size() > 0) {

            HashMap<String, String> rsltObject = chartData.get(0);
            String html = "";
            html += "<div class='parent' style='margin:0 auto; width: 100%; text-align:center;'>";
            html += "<div>نسبة التسديدات حسب الشبكة</div>";
            html += "<script type=\"text/javascript\" src=\"https://www.chartjs.org/dist/2.9.4/Chart.min.js\"></script>";
            html += "<canvas id=\"myChart\" style='width:100%; height: 400px;' height=\"400\"></canvas>";
            html += "<canvas id=\"myChart1\" style='width:100%; height: 400px;'  height=\"400\"></canvas>";
            html += "<script>";
            html += "var ctx = document.getElementById('myChart');";
            html += "var ctx1 = document.getElementById('myChart1');";

            html += "    var data = {\n" +
                    "        datasets: [{\n" +
                    "            data: [" + rsltObject.get("allmobile") + ", " + rsltObject.get("allsaba") + ", " + rsltObject.get("allmtn") + "," + rsltObject.get("allwhy") + "," + rsltObject.get("line") + "," + rsltObject.get("adsl") + "],\n" +
                    "            backgroundColor: [\n" +
                    "                '#b90549',\n" +
                    "                '#005098',\n" +
                    "                '#f8c600',\n" +
                    "                '#6e3aa0',\n" +
                    "                '#e87d10',\n" +
                    "                '#2f2f89'\n" +
                    "            ]\n" +
                    "        }],\n" +
                    "\n" +
                    "        //\n" +
                    "        labels: [\n" +
                    "            'يمن موبايل',\n" +
                    "            'سبأفون',\n" +
                    "            'MTN',\n" +
                    "            'واي',\n" +
                    "            'الهاتف الثابت',\n" +
                    "            'الانترنت الارضي'\n" +
                    "        ]\n" +
                    "    };";
            html += "" +
                    "\n" +
                    "    var options = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    var percentage = (value*100 / sum).toFixed(2)+\"%\";\n" +
                    "    return percentage;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";
            html += "" +
                    "   var options1 = {\n" +
                    "        tooltips: {\n" +
                    "            enabled: false\n" +
                    "        },\n" +
                    "        plugins: {\n" +
                    "            datalabels: {\n" +
                    "                formatter: (value, ctx) => {\n" +
                    "                var sum = 0;\n" +
                    "    var dataArr = ctx.chart.data.datasets[0].data;\n" +
                    "    dataArr.map(data => {\n" +
                    "        sum += data;\n" +
                    "    });\n" +
                    "    return value;\n" +
                    "    },\n" +
                    "    color: '#fff',\n" +
                    "    }\n" +
                    "    }\n" +
                    "    };";
            html += "" +
                    "  var myPieChart = new Chart(ctx, {\n" +
                    "        type: 'pie',\n" +
                    "        data: data,\n" +
                    "        options: options\n" +
                    "    });";
            html += "" +
                    "    var myPieChart1 = new Chart(ctx1, {\n" +
                    "        type: 'bar',\n" +
                    "        data: data,\n" +
                    "        options: options1\n" +
                    "    });";
            html += "</script>";
            html += "</div>";
            reportLayout.removeAllViews();
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            // Writes the page's JavaScript console output to logcat under the YRBSO tag, with its
            // line and source, so script errors on the chart page can be seen.
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("YRBSO", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                    return super.onConsoleMessage(cm);
                }
            });
            webView.getSettings().setLoadWithOverviewMode(true);
            String clientId = AppHelper.getClientInfo(ReportActivity.this).get("client_id");
            String token = AppHelper.getClientInfo(ReportActivity.this).get("token");
            // A new 8-character key is generated on each load and sent as the key parameter next
            // to the hash.
            String randomKey = AppHelper.randomAlphanumeric(8);
            long curTime = System.currentTimeMillis();
            // The chart page is loaded from the server; the token is sent hashed with a random key
            String hash = AppHelper.md5Hex(randomKey + token + randomKey);
            // Passes the six totals in a fixed order (allmobile, allsaba, allmtn, allwhy, line,
            // adsl). For example, 10, 20, 30, 0, 5 and 1 become "10,20,30,0,5,1".
            String networkTotals = TextUtils.join(",", new String[]{rsltObject.get("allmobile"), rsltObject.get("allsaba"), rsltObject.get("allmtn"), rsltObject.get("allwhy"), rsltObject.get("line"), rsltObject.get("adsl")});
            webView.loadUrl(AppHelper.apiBaseUrl + "App/chart" +
                    "?cid=" + clientId + "&token=" + hash + "&key=" + randomKey
                    + "&ids=" + networkTotals
            );
            reportLayout.addView(webView);
            // Makes reportLayout visible, since only this renderer sets its visibility.
            reportLayout.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one tappable line per client to the popup list, labelled client_id/name_f/name, such as
     * "15/A/B". An empty result only shows a toast.
     */
    public void showClientList(ArrayList<LinkedHashMap<String, String>> clientsLst) {
        if (clientsLst != null && clientsLst.size() > 0) {
            for (int i = 0; i < clientsLst.size(); i++) {
                TextView txt = new TextView(ReportActivity.this);
                final String label = clientsLst.get(i).get("client_id") + "/"
                        + clientsLst.get(i).get("name_f") + "/" + clientsLst.get(i).get("name");
                txt.setText(label);
                txt.setBackgroundResource(R.drawable.border_bootom_blue);
                txt.setPadding(10, 25, 10, 25);

                final String client_id = clientsLst.get(i).get("client_id");
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the chosen id before setting the field's text. The text is not
                        // empty, so clientField's TextWatcher leaves selectedChildId as it is.
                        selectedChildId = client_id;
                        clientField.setText(label);
                        popupWindow.dismiss();
                    }
                });
                listLayout.addView(txt);
            }
        } else {
            Toast.makeText(ReportActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Activates the detail tab: it clears reportMode, shows the detail and chart areas, disables
     * and highlights its own button, and re-enables the others. The services button's visibility
     * is not changed.
     */
    public void detailReport(View view) {
        this.reportMode = "";
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.VISIBLE);
        morePdfLayout.setVisibility(View.VISIBLE);

        endButton.setEnabled(true);
        detailButton.setEnabled(false);
        transfersButton.setEnabled(true);
        moreButton.setEnabled(true);

        detailButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        moreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    }

    /**
     * Requests the closing balance for the client and any chosen sub-client. The reply arrives as
     * getreport and is rendered into lintblweb.
     */
    public void loadReport() {
        this.errorText.setVisibility(View.GONE);
        this.loaderView.setVisibility(View.VISIBLE);
        HashMap<String, String> map = new HashMap<>();
        map.put("client_id", AppHelper.getClientInfo(ReportActivity.this).get("client_id"));
        map.put("childid", selectedChildId);
        map.put("withbalance", "1");
        String[] params = AppHelper.pairToArray("android/getReport", "POST");
        ServerRequestTask clientsTask = new ServerRequestTask(ReportActivity.this, map, null, null, "getreport");
        clientsTask.resultHandler = this;
        // On API 11 and above the task uses the serial executor, so it waits behind any other
        // serially queued request, such as the chart requests.
        clientsTask.executeOnExecutor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Activates the closing-balance tab and loads its data right away; the other tabs wait for a
     * button press.
     */
    public void endReport(View view) {
        this.reportMode = "";
        endLayout.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);
        chartsLayout.setVisibility(View.VISIBLE);
        morePdfLayout.setVisibility(View.VISIBLE);

        endButton.setEnabled(false);
        detailButton.setEnabled(true);

        transfersButton.setEnabled(true);
        moreButton.setEnabled(true);

        endButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        moreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));

        getReport(null);
    }

    public void excel(View view) {
        exportExcel();
    }

    /**
     * Requests the transfers statement for the date range. reportLayout is cleared even when a
     * date is missing and the method returns after showing the prompt dialog.
     */
    public void loadTransfers() {
        reportLayout.removeAllViews();
        String dateFrom = dateFromView.getText().toString();
        String dateTo = dateToView.getText().toString();
        if (dateFrom.equals("") || dateTo.equals("")) {
            AppHelper.showMessageDialog(ReportActivity.this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }
        HashMap<String, String> pars = new HashMap<>();
        pars.put("datefrom", dateFrom);
        pars.put("dateto", dateTo);
        pars.put("childid", selectedChildId);
        pars.put("mtable", reportTable);
        String[] params = AppHelper.pairToArray("android/getReportTransfers", "POST");
        ServerRequestTask serverTask = new ServerRequestTask(ReportActivity.this, pars, null, null, "getreporttransfers");
        serverTask.resultHandler = ReportActivity.this;
        serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Requests the services statement. selectedOps is sent comma-joined, so ["3", "7"] becomes
     * "3,7", and an empty selection sends "".
     */
    public void loadMoreReport() {
        reportLayout.removeAllViews();
        String dateFrom = dateFromView.getText().toString();
        String dateTo = dateToView.getText().toString();
        if (dateFrom.equals("") || dateTo.equals("")) {
            AppHelper.showMessageDialog(ReportActivity.this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }
        HashMap<String, String> pars = new HashMap<>();
        pars.put("datefrom", dateFrom);
        pars.put("dateto", dateTo);
        pars.put("childid", selectedChildId);
        pars.put("mtable", reportTable);
        pars.put("opids", TextUtils.join(",", selectedOps));
        String[] params = AppHelper.pairToArray("android/getReportMore", "POST");
        ServerRequestTask serverTask = new ServerRequestTask(ReportActivity.this, pars, null, null, "getreportmore");
        serverTask.resultHandler = ReportActivity.this;
        serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }

    /**
     * Requests the network share data with action "chart"; the reply arrives as getreportchart.
     * Dates are sent without checking.
     */
    public void getChartData(View view) {
        HashMap<String, String> pars = new HashMap<>();
        pars.put("action", "chart");
        pars.put("df", dateFromView.getText().toString());
        pars.put("dt", dateToView.getText().toString());
        String[] params = AppHelper.pairToArray("android/getReportChart", "POST");
        ServerRequestTask serverTask = new ServerRequestTask(ReportActivity.this, pars, null, null, "getreportchart");
        serverTask.resultHandler = ReportActivity.this;
        serverTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    /**
     * Uses the same endpoint with action "chart1" for per-branch data; the reply arrives as
     * getreportchart1 and goes to showChartTable.
     */
    public void getChartData1(View view) {
        HashMap<String, String> pars = new HashMap<>();
        pars.put("action", "chart1");
        pars.put("df", dateFromView.getText().toString());
        pars.put("dt", dateToView.getText().toString());
        String[] params = AppHelper.pairToArray("android/getReportChart", "POST");
        ServerRequestTask serverTask = new ServerRequestTask(ReportActivity.this, pars, null, null, "getreportchart1");
        serverTask.resultHandler = ReportActivity.this;
        serverTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
    }

    public void getReport(View view) {
        loadReport();
    }

    /**
     * Requests detail rows for the date range. The reply arrives as reportdetail and goes to
     * showTableReport or populateDetails depending on reportTable, so that field must be set
     * before this call.
     */
    public void loadReportDetail() {
        HashMap<String, String> map = new HashMap<>();
        String dateFrom = dateFromView.getText().toString();
        String dateTo = dateToView.getText().toString();
        if (dateFrom.equals("") || dateTo.equals("")) {
            AppHelper.showMessageDialog(ReportActivity.this, "", "من فضلك اختر التأريخ من والتأريخ الى");
            return;
        }
        map.put("client_id", AppHelper.getClientInfo(ReportActivity.this).get("client_id"));
        map.put("datefrom", dateFrom);
        map.put("dateto", dateTo);
        map.put("isreport", "1");
        map.put("isserver", "1");
        map.put("childid", selectedChildId);
        map.put("mtable", reportTable);
        map.put("withbalance", "1");
        String[] params = AppHelper.pairToArray("android/getReportDetail", "POST");
        ServerRequestTask clientsTask = new ServerRequestTask(ReportActivity.this, map, null, null, "reportdetail");
        clientsTask.resultHandler = this;
        clientsTask.executeOnExecutor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? AsyncTask.SERIAL_EXECUTOR : AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Activates the services tab: it hides the chart area, shows the operations selector and
     * clears reportMode, so report() and table() take the detail path.
     */
    public void mmore(View view) {
        this.reportMode = "";
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        morePdfLayout.setVisibility(View.VISIBLE);
        selectOpsButton.setVisibility(View.VISIBLE);

        endButton.setEnabled(true);
        detailButton.setEnabled(true);

        transfersButton.setEnabled(true);
        moreButton.setEnabled(false);

        moreButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        transfersButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    }

    /**
     * Finishes the activity and replaces the exit animation with the bottom slide pair.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }


    /**
     * Views must be found after setContentView and before detailReport or any loader uses them.
     * The order is: bind views, set default dates, set the initial tab, handle intent extras, and
     * then fetch operations.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        reportStore = new DatabaseHelper(ReportActivity.this);
        AppHelper.setupActionBar(this, "التقارير", "report");
        managerLayout = findViewById(R.id.linmngr);
        sumForClient = findViewById(R.id.lblsumforclient);
        sumMustClient = findViewById(R.id.lblsummustclient);
        loaderView = findViewById(R.id.loadergifreport);
        errorText = findViewById(R.id.txterrorreport);
        sumAbs = findViewById(R.id.lblsumabs);
        detailLayout = findViewById(R.id.lindetail);
        endLayout = findViewById(R.id.linend);
        detailButton = findViewById(R.id.btndetail);
        endButton = findViewById(R.id.btnend);
        dateFromView = findViewById(R.id.datefrom);
        dateToView = findViewById(R.id.dateto);

        // The end date defaults to today, and the start date uses AppHelper.formatDateOffset with
        // an offset of -3, both in yyyy-MM-dd format.
        dateToView.setText(AppHelper.formatDateOffset("yyyy-MM-dd", 0));
        dateFromView.setText(AppHelper.formatDateOffset("yyyy-MM-dd", -3));

        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        reportLayout = findViewById(R.id.linrptdetail);
        clientField = findViewById(R.id.fieldclnts);
        pdfButton = findViewById(R.id.btnpdf);
        transfersButton = findViewById(R.id.tbntransfers);
        chartsLayout = findViewById(R.id.linsadatcharts);
        moreButton = findViewById(R.id.btnmore);
        morePdfLayout = findViewById(R.id.linmorepdf);
        selectOpsButton = findViewById(R.id.btnselops);

        LinearLayout linmaincid = findViewById(R.id.linmaincid);
        View clientSpinner = AppHelper.buildClientSpinner(ReportActivity.this);
        linmaincid.addView(clientSpinner);

        // Printing is available only above KitKat, so the PDF button is hidden on KitKat and
        // below; pdf() checks the same limit.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            this.pdfButton.setVisibility(View.GONE);
        }
        // The manager area appears only when the client info's ismngr value is "1".
        if (AppHelper.getClientInfo(ReportActivity.this).get("ismngr").equals("1")) {
            managerLayout.setVisibility(View.VISIBLE);
        }

        clientField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the client field also clears the chosen sub-client, so later requests
                // send an empty childid.
                if (clientField.getText().toString().equals("")) {
                    selectedChildId = "";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Starts on the detail tab without loading, so reportMode is "" and the tab buttons begin
        // in a consistent state.
        detailReport(null);
        // load data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String childId = extras.getString("childid");
            this.childName = extras.getString("childname");

            // A non-empty childid extra preselects that sub-client, puts its name in the field and
            // loads its detail rows at once.
            if (childId != null && !childId.equals("")) {
                selectedChildId = childId;
                clientField.setText(this.childName);
                loadReportDetail();
            }
        }
        // Loads the operation list early so the services dialog has entries by the time the user
        // opens it.
        loadOperations("0");
    }

    /**
     * Builds a new dialog with one checkbox per loaded operation. If operations has not arrived
     * yet, the dialog shows only the close button. Closing the dialog with that button runs the
     * services report with the current selection.
     */
    public void openDialog(View view) {
        opsDialog = new Dialog(ReportActivity.this);
        opsDialog.setContentView(R.layout.layout_sel_ops_report);
        opsLayout = opsDialog.findViewById(R.id.linops);
        Button btnClose = opsDialog.findViewById(R.id.btnbottom);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportActivity.this.opsDialog.cancel();
                ReportActivity.this.loadMoreReport();
            }
        });

        if (this.operations != null && this.operations.size() > 0) {
            for (int i = 0; i < this.operations.size(); i++) {
                View opView = getLayoutInflater().inflate(R.layout.item_sel_ops_report, null);
                final CheckBox chkBox = opView.findViewById(R.id.chkbox);
                chkBox.setText(operations.get(i).get("operation_name"));
                chkBox.setTag(operations.get(i).get("operation_id"));
                opsLayout.addView(opView);

                final String operationId = operations.get(i).get("operation_id");
                // Ids that are already in selectedOps start ticked, so a selection carries over
                // between openings, and each click only adds or removes that one id.
                if (selectedOps.contains(operationId)) {
                    chkBox.setChecked(true);
                }
                chkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v instanceof CheckBox) {
                            if (((CheckBox) v).isChecked()) {
                                selectedOps.add(operationId);
                            } else {
                                selectedOps.remove(operationId);
                            }
                        }
                    }
                });
            }
        }
        opsDialog.setTitle("حدد الخدمات");
        opsDialog.show();
    }

    /**
     * Prints the current webView, which is the last report or chart rendered, only above KitKat.
     */
    public void pdf(View view) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            this.printReport(webView);
        }
    }

    /**
     * Reloads the detail rows and the operations with isserver "1". Since loadOperations resets
     * serverFlag, the flag ends at "0" after this call.
     */
    public void refreshMyData() {
        this.serverFlag = "1";
        this.loadReportDetail();
        // load ops
        serverFlag = "1";
        loadOperations("1");
    }

    /**
     * In transfers mode this reloads transfers; otherwise it sets reportTable to "" so the detail
     * reply renders as native rows.
     */
    public void report(View view) {
        if(this.reportMode.equals("transfers")){
            loadTransfers();
        } else {
            reportTable = "";
            reportLayout.removeAllViews();
            loadReportDetail();
        }
    }

    /**
     * Opens a date picker starting at today and writes the chosen date into the tapped view, which
     * must be a TextView. Month and day are zero-padded, and the month is 0-based, so month index
     * 2 and day 5 become "03" and "05".
     */
    public void selectDate(View view) {
        final TextView dateView = (TextView) view;
        Calendar myCalendar = Calendar.getInstance();
        final int year = myCalendar.get(Calendar.YEAR);
        final int month = myCalendar.get(Calendar.MONTH);
        final int day = myCalendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String monthStr = "";
                String dayStr = "";
                monthStr += (monthOfYear + 1);
                if ((monthOfYear + 1) < 10) {
                    monthStr = "0" + (monthOfYear + 1);
                }
                dayStr += dayOfMonth;
                if (dayOfMonth < 10) {
                    dayStr = "0" + dayOfMonth;
                }
                String calDt = year + "-" + monthStr + "-" + dayStr;
                dateView.setText(calDt);
            }
        };
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, myDateListener, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Opens the popup and adds the search field to its list. Each text change starts a new search,
     * and an initial empty search fills the list.
     */
    public void showClnts(View view) {
        this.showWinow("النقاط والفروع");

        this.searchField = new EditText(ReportActivity.this);
        this.searchField.setPadding(50, 50, 50, 50);
        this.searchField.setHint("بحث في الاسم/ الاسم التجاري/ الموبايل");
        listLayout.addView(this.searchField);
        this.searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = searchField.getText().toString();
                searchClients(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        this.searchClients("");
    }

    /**
     * Replaces popupView, listLayout and popupWindow on each call, so searchClients and
     * showClientList always work on the newest popup. The popup is full-screen and focusable, and
     * its close button dismisses it.
     */
    public void showWinow(String actionTitle) {
        this.popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        this.listLayout = this.popupView.findViewById(R.id.linlist);
        TextView titleText = this.popupView.findViewById(R.id.lintitle);
        titleText.setText(actionTitle);
        this.popupWindow = new PopupWindow(this.popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        Button btnClose = this.popupView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * In table mode, a new WebView is attached before the request because showTableReport loads
     * into the existing webView instead of creating one. In transfers mode, it reloads transfers.
     */
    public void table(View view) {
        if(this.reportMode.equals("transfers")){
            loadTransfers();
        } else {
            this.reportTable = "table";
            reportLayout.removeAllViews();
            webView = new WebView(this);
            reportLayout.addView(webView);

            loadReportDetail();
        }
    }

    /**
     * Activates the transfers tab: it sets reportMode to "transfers" so report() and table() load
     * transfers, hides the chart area and the operations selector, and disables and highlights its
     * own button.
     */
    public void transfers(View view) {
        this.reportMode = "transfers";
        endLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        chartsLayout.setVisibility(View.GONE);
        morePdfLayout.setVisibility(View.VISIBLE);
        selectOpsButton.setVisibility(View.GONE);

        endButton.setEnabled(true);
        detailButton.setEnabled(true);

        transfersButton.setEnabled(false);
        moreButton.setEnabled(true);

        transfersButton.setBackgroundColor(Color.parseColor("#a2bfca"));
        moreButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        endButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
        detailButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBackMain));
    }
}
