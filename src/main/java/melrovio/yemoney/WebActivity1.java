/*
 * Displays the page named by the "url" extra and lets the user print it or save it as a PDF
 * through Android's print service. Both pdf and print lead to printWebView, which builds a print
 * adapter from the WebView's current content. Without a "url" extra the empty string is loaded.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity1 extends AppCompatActivity {
    private WebView webView;
    private String url = "";
    /**
     * Starts as "" and is not reassigned in this class, so the settings block in onCreate always
     * runs.
     */
    private String wideMode = "";
    private TextView pdfLabel;

    /**
     * The adapter reflects whatever the WebView shows when this is called, so printing before the
     * page loads exports an empty or partial page.
     */
    private void printWebView(WebView viewToPrint) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = viewToPrint.createPrintDocumentAdapter();
        // The job name is the app name followed by an Arabic word for export; the system print UI
        // shows it.
        String printName = getString(R.string.app_name) + " تصدير";
        // If the print service is unavailable, nothing is printed and no message is shown.
        if (printManager != null) {
            printManager.print(printName, printAdapter, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web1);

        AppHelper.setupActionBar(this, "الطباعة والتصدير", "");

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("url") != null) {
            url = extras.getString("url");
        }

        webView = findViewById(R.id.webView);
        pdfLabel = findViewById(R.id.txtpdf);

        webView.getSettings().setJavaScriptEnabled(false);
        webView.canGoBack();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String resourceUrl) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                view.loadUrl(targetUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
            }
        });

        // Turns on wide-viewport fitting and pinch zoom without on-screen zoom buttons, and
        // enables JavaScript again after the earlier setting turned it off.
        if (!wideMode.equals("1")) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        }

        webView.loadUrl(url);
    }

    public void pdf(View view) {
        // Printing runs only on versions above KitKat; on KitKat or below the button does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            printWebView(webView);
        }
    }

    /**
     * Shares pdf's path, because the system print dialog offers both printing and saving as PDF.
     */
    public void print(View view) {
        pdf(null);
    }
}
