/*
 * Shows the server's products page in a WebView with JavaScript enabled, at the URL formed by
 * AppHelper.apiBaseUrl followed by "products".
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class ProductsActivity extends AppCompatActivity {
    
    
    public WebView webView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        
        // The overridden onReceivedError has an empty body, so load failures raise no message in
        // the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.loadUrl(AppHelper.apiBaseUrl + "products");
    }
}
