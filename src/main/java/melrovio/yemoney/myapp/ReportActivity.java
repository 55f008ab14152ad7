/*
 * Builds a printable account statement for one client over a date range. report sends the two
 * dates and userId through AppHelper.uploadFiles. onResult passes the returned rows and the
 * "balance" field to showReport, which renders an HTML table with a running balance in a new
 * WebView placed in the container. pdf hands that WebView to the system print service. The dates
 * come from two text views that are preset when the screen opens and are changed through
 * selectDate.
 */
package melrovio.yemoney.myapp;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.NumberWords;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity implements ResponseCallback {

    /**
     * Their yyyy-MM-dd text is both sent as df/dt and printed in the report header.
     */
    private TextView toDateView, fromDateView;
    /**
     * Replaced on every showReport, so printing uses the most recent report.
     */
    private WebView webView;
    private LinearLayout container;
    /**
     * Stays null without the "client_name" extra; htmlText then renders the text "null".
     */
    private String clientName;
    private String userId = "0";

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportt);
        getSupportActionBar().hide();
        AppHelper.setStatusBarColor(this, getResources().getString(R.color.colorAccent));

        initViews();
    }

    /**
     * Uses the WebView's own print adapter, so the print matches the rendered page; failures are
     * only logged.
     */
    private void printReport(WebView webView) {
        try {
            PrintManager printManager = (PrintManager) this
                    .getSystemService(Context.PRINT_SERVICE);

            PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();

            String jobName = getString(R.string.app_name) + " تصدير";

            if (printManager != null) {
                printManager.print(jobName, printAdapter,
                        null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static String htmlText(String value) {
        // String.valueOf turns null into "null" before escaping, so server or user text is shown
        // as text and is not parsed as HTML.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    protected String resourceUrl(int resourceId, String ext) {
        String resourceName = getResources().getResourceName(resourceId);
        String resourceType = resourceName.substring(0, resourceName.indexOf("/"));
        resourceType = resourceType.substring(resourceType.indexOf(":") + 1);
        return new StringBuilder(128).append("file:///android_res/")
                .append(resourceType).append("/")
                .append(getResources().getResourceEntryName(resourceId))
                .append(".").append(ext).toString();
    }

    public void initViews() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.get("client_name") != null) {
                clientName = bundle.getString("client_name");
                TextView txtCName = findViewById(R.id.txtcname);
                txtCName.setText(clientName);

            }
            if (bundle.get("userid") != null) {
                userId = bundle.getString("userid");
            }
        }


        toDateView = findViewById(R.id.dateto);
        fromDateView = findViewById(R.id.datefrom);
        container = findViewById(R.id.linmain);

        // The end date is filled with offset 0 and the start date with offset -3 through
        // AppHelper.formatDateOffset.
        toDateView.setText(AppHelper.formatDateOffset("yyyy-MM-dd", 0));
        fromDateView.setText(AppHelper.formatDateOffset("yyyy-MM-dd", -3));


    }


    @Override
    public void onResult(String result, String method, HashMap<String, String> params) {
        // A "network" flag of "0" shows an alert and skips parsing.
        if (params.containsKey("network") && params.get("network").equals("0")) {
            AppHelper.showAlertDialog(this, "لا يوجد اتصال بالانترنت", "no", null);
            return;
        }
        try {
            JSONObject responseObj = new JSONObject(result);
            String code = responseObj.getString("code");
            String desc = responseObj.getString("desc");

            // Code "1010" clears the session and opens login; the reply is still examined below.
            if (code.equals("1010")) {
                AppHelper.clearSessionAndLogin(ReportActivity.this);
            }


            if (code.equals("0")) {
                if (method.equals("getbalancereport")) {
                    // A missing "balance" key throws JSONException here and ends in the toast
                    // below.
                    showReport(AppHelper.parseJsonData(responseObj), responseObj.getString("balance"));
                }
            } else {
                if (method.equals("getbalancereport")) {
                    AppHelper.showAlertDialog(this, desc, "no", null);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطأ في معالجة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * previousBalance is the opening balance. Debits ("from") and credits ("to") are applied to it
     * row by row, and each running value is printed in the last column.
     */
    public void showReport(ArrayList<HashMap<String, String>> data, String previousBalance) {


        // For an empty list the alert is shown, but the table is still built with the header and
        // totals.
        if (data == null || data.size() <= 0) {
            AppHelper.showAlertDialog(ReportActivity.this, "لم يتم العثور على بيانات", "no", null);
        }

        String content = "<style>\n" +
                "    table tr td {\n" +
                "        border: 1px solid #000;\n" +
                "        text-align: right;\n" +
                "        padding: 4px;\n" +
                "    }\n" +
                "    .trhead td {\n" +
                "        font-weight: bold;\n" +
                "    }\n" +
                "</style>\n" +
                "<meta charset=\"UTF-8\">\n"+
                "<div style=\"width: 100%; border: 1px solid #000; min-height: 300px;\">\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "        <img src=\"" + resourceUrl(R.drawable.logo, "jpg") + "\" " +
                "style=\"max-width: 200px; max-height: 200px; margin: 0 auto;\"/>\n" +
                "    </div>\n" +
                "    <div style=\"text-align: center; border-bottom: 1px solid #000;\">\n" +
                "<h2>        كشف حساب : " + htmlText(clientName) + "</h2>\n" +
                "        <p>\n" +
                "من تأريخ: " + htmlText(fromDateView.getText().toString()) + "    ألى تأريخ: " + htmlText(toDateView.getText().toString()) +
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

        // A non-numeric balance throws NumberFormatException, which is caught in onResult and
        // shown as a toast.
        BigDecimal totalBal = new BigDecimal(previousBalance);
        BigDecimal totalTo = new BigDecimal("0");
        BigDecimal totalFrom = new BigDecimal("0");

        String fromAmount = "";
        String toAmount = "";
        // The opening row appears only for a non-zero balance. A negative balance goes to the
        // debit column without its minus sign, and a positive one to the credit column. Example:
        // "-150" gives debit "150" and totalFrom 150, while "200" gives credit "200".
        if (totalBal.signum() != 0) {
            if (previousBalance.contains("-")) {
                fromAmount = previousBalance.replace("-", "");
            }
            if (previousBalance.contains("-")) {
                toAmount = "";
            } else {
                toAmount = previousBalance;
            }


            // The stripped amount counts toward the totals only when AppHelper.isDigits accepts
            // it.
            if (!fromAmount.equals("") && AppHelper.isDigits(fromAmount)) {
                totalFrom = totalFrom.add(new BigDecimal(fromAmount));
            }
            if (!toAmount.equals("") && AppHelper.isDigits(toAmount)) {
                totalTo = totalTo.add(new BigDecimal(toAmount));
            }


            content += "            <tr >\n" +
                    "                <td></td>\n" +
                    "                <td>رصيد سابق</td>\n" +
                    "                <td>" + htmlText(fromAmount) + "</td>\n" +
                    "                <td>" + htmlText(toAmount) + "</td>\n" +
                    "                <td>" + AppHelper.formatAmount(totalBal) + "</td>\n" +
                    "            </tr>\n";
        }

        for (int i = 0; i < data.size(); i++) {
            HashMap<String, String> row = data.get(i);
            String date = row.get("amount_date");
            String payan = row.get("payan");
            String amount = row.get("amount");
            String amtype = row.get("amtype");
            String amountF = "";
            String amountT = "";

            // "to" rows raise the balance and the credit total, and every other amtype lowers the
            // balance and raises the debit total. Example: 100, then "to" 50, gives 150; then
            // "from" 30 gives 120.
            if (amtype.equals("to")) {
                amountT = amount;
                totalBal = totalBal.add(new BigDecimal(amountT));
                totalTo = totalTo.add(new BigDecimal(amountT));
                // Cleared so that a credit amount shows only in the credit column; the third
                // column prints amount as the debit.
                amount = "";
            } else {
                amountF = amount;
                totalBal = totalBal.subtract(new BigDecimal(amountF));
                totalFrom = totalFrom.add(new BigDecimal(amountF));

            }

            content += "            <tr >\n" +
                    "                <td>" + htmlText(date) + "</td>\n" +
                    "                <td>" + htmlText(payan) + "</td>\n" +
                    "                <td>" + htmlText(amount) + "</td>\n" +
                    "                <td>" + htmlText(amountT) + "</td>\n" +
                    "                <td>" + AppHelper.formatAmount(totalBal) + "</td>\n" +
                    "            </tr>\n";
        }
        // Closing rows: the two column totals, the final balance, and the balance again with its
        // words. longValue drops any fraction, so 120.75 is written out as 120.
        content += "\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الاجمالي</td>\n" +
                "                <td>" + AppHelper.formatAmount(totalFrom) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(totalTo) + "</td>\n" +
                "                <td>" + AppHelper.formatAmount(totalBal) + "</td>\n" +
                "            </tr>\n" +
                "\n" +
                "            <tr >\n" +
                "                <td colspan=\"2\">الرصيد</td>\n" +
                "                <td colspan=\"3\">" + AppHelper.formatAmount(totalBal) + " "+ NumberWords.toArabicWords(totalBal.longValue())+"</td>\n" +
                "            </tr>\n" +
                "        </table>\n" +
                "    </div>\n" +
                "</div>";


        // A fresh WebView is built each time, with zoom and wide-viewport settings so the wide
        // table fits the screen.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        // The HTML is loaded as a string with an empty base URL; the logo uses its own android_res
        // URL.
        webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");

        // Removes any earlier report before adding the new one.
        container.removeAllViews();
        container.addView(webView);
    }


    public void pdf(View view) {
        // Printing runs only when the SDK is above KITKAT; on older devices the button does
        // nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            printReport(webView);
        }
    }

    public void report(View view) {
        // The two dates and the user id are joined with "&&&", for example
        // "df=<from>&&&dt=<to>&&&user_id=0".
        String query = "df=" + fromDateView.getText().toString() + "&&&dt=" + toDateView.getText().toString() + "&&&user_id=" + userId;
        AppHelper.uploadFiles(ReportActivity.this, "getbalancereport", query, ReportActivity.this, null);

    }

    public void selectDate(View view) {
        final TextView dateView = (TextView) view;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedyear, int selectedmonth, int selectedday) {
                // The month is zero-based, so one is added and the month and day are padded,
                // giving the yyyy-MM-dd text that report sends.
                int selMonth = selectedmonth + 1;
                String dmonth = "" + selMonth;
                if (selMonth < 10) {
                    dmonth = "0" + selMonth;
                }
                String dday = "" + selectedday;
                if (selectedday < 10) {
                    dday = "0" + selectedday;
                }
                dateView.setText(selectedyear + "-" + dmonth + "-" + dday);

            }
        }, year, month, day);
        datePickerDialog.show();
    }
}
