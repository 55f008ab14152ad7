/*
 * Links a web session to the account by scanning a code. scanBarCode opens the ZXing scanner, and
 * onActivityResult passes the scanned contents to registerWebApp. registerWebApp posts them to
 * "android/registerWebApp", and onServerResponse shows the server's message or error in
 * resultView.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

import org.json.JSONObject;

public class WebAccessActivity extends AppCompatActivity implements ResponseListener {
    public TextView resultView;

    public void registerWebApp(String code) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("code", code);
        String[] args = AppHelper.pairToArray("android/registerWebApp", "POST");
        // onServerResponse does not check this request id, because this activity sends no other
        // request.
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "allowdescktop");
        task.resultHandler = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public void onServerResponse(String responseBody, String requestId, String... extras) {
        String successMessage = "";
        String errorMessage;

        // A missing key or an unparsable body both land in the catch, which sets a generic error
        // text.
        try {
            JSONObject json = new JSONObject(responseBody);
            successMessage = json.getString("success");
            errorMessage = json.getString("error");
        } catch (Exception ex) {
            errorMessage = "خطأ اثنا محاولة الحصول على البيانات!";
        }

        // A non-empty error takes precedence; the success text is shown only when "error" is
        // empty.
        if (!errorMessage.equals("")) {
            resultView.setText(errorMessage);
        } else {
            resultView.setText(successMessage);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans are ignored; parseActivityResult returns null for results that did not
        // come from the scanner.
        if (resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                String scannedCode = scanResult.getContents();
                registerWebApp(scannedCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_access);
        resultView = findViewById(R.id.txtresult);
    }

    public void scanBarCode(View view) {
        new IntentIntegrator(this).initiateScan();
    }
}
