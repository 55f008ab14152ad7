/*
 * Shows a web page in a WebView with pull-to-refresh, loading the "murl" extra or, without it, the
 * API base URL plus "login". The WebViewClient switches between the page and an error text: each
 * resource load shows the page and hides the error, and a load error shows its description and
 * hides the page. onPageFinished stops the spinner that a swipe starts through reload.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebActivity extends AppCompatActivity {
    SwipeRefreshLayout refreshLayout;
    TextView errorView;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        refreshLayout = findViewById(R.id.swipeContainer);
        errorView = findViewById(R.id.txt_main_error);
        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.canGoBack();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String resourceUrl) {
                webView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                errorView.setText("خطأ:" + description);
                errorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String targetUrl) {
                // Loading the link in the same view and returning true keeps every navigation
                // inside this WebView.
                view.loadUrl(targetUrl);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                refreshLayout.setRefreshing(false);
            }
        });

        String targetUrl = AppHelper.apiBaseUrl + "login";
        Bundle extras = getIntent().getExtras();
        // A non-null "murl" extra replaces the default login address.
        if (extras != null && extras.get("murl") != null) {
            targetUrl = extras.getString("murl");
        }
        webView.loadUrl(targetUrl);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }
}
