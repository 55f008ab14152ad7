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
        
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        
        final WebView nivigationWeb = (WebView) findViewById(R.id.webView);
        nivigationWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        nivigationWeb.loadUrl(AppHelper.apiBaseUrl + "products");
    }
}
