/*
 * Lets a user request a password reset by mobile number, or ask for one through a WhatsApp
 * message. onCreate sends a "getwhatsnums" request at once, and onServerResponse stores the
 * returned list in app preferences for rstwats to read later. rstPass takes the clicked view,
 * disables it and calls submitReset, which validates the number and sends "rstpass". The button is
 * enabled again either when validation fails or when the rstpass reply arrives.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class ResetPassActivity extends AppCompatActivity implements ResponseListener {
    
    private EditText mobileField;
    private Button resetButton;
    
    public void loadWhatsNumbers() {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "1");
        
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "getwhatsnums");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/getwhatsnums", "POST"));
        
    }
    
    @Override
    public void onServerResponse(String response, String cmd, String... data) {
        // Both commands share this handler and are told apart by cmd. An empty error field means
        // success: a reset shows the server's success text, and the numbers request stores the
        // whatsnums field.
        String errorMsg = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            String success = jsonObject.getString("success");
            errorMsg = jsonObject.getString("error");
            if(errorMsg.isEmpty()) {
                if(cmd.equals("rstpass")) {
                    AppHelper.showMessageDialog(this, "استعادة كلمة السر", "" + success);
                }
                if(cmd.equals("getwhatsnums")) {
                    AppHelper.saveAppPref(this, "whats_nums", jsonObject.getString("whatsnums"));
                }

            }
        } catch(Exception e) {
            // A parse failure shows a generic message in a dialog for either command, including
            // the background numbers request.
            errorMsg = "خطأ اثناء قراءة البيانات";
        }
        if(!errorMsg.equals("")) {
            AppHelper.showMessageDialog(this, "استعادة كلمة السر", "" + errorMsg);
        }
        
        // A getwhatsnums reply must not touch the button, which may still be waiting on a reset.
        // resetButton stays null until rstPass first runs.
        if(resetButton != null && cmd.equals("rstpass")) {
            resetButton.setEnabled(true);
            resetButton.setText("استعادة");
        }
        
    }
    
    // Re-enables the reset button when no request is sent
    private void restoreResetButton() {
        if(resetButton != null) {
            resetButton.setEnabled(true);
            resetButton.setText("استعادة");
        }
    }
    
    /**
     * Checks run in order, and each failure shows one message, restores the button and stops:
     * empty input, then a length other than 9, then non-digits. For example, "12345678" fails on
     * length, and "1234a6789" passes the length check but fails AppHelper.isDigits.
     */
    public void submitReset() {
        String mobile = mobileField.getText().toString();
        if(mobile.equals("")) {
            AppHelper.showMessageDialog(this, "استعادة كلمة السر", "من فضلك اكتب رقم الموبايل");
            restoreResetButton();
            return;
        }
        if(mobile.length() != 9) {
            AppHelper.showMessageDialog(this, "استعادة كلمة السر", "رقم الموبايل يجب ان يكون تسعة ارقام");
            restoreResetButton();
            return;
        }
        if(!AppHelper.isDigits(mobile)) {
            AppHelper.showMessageDialog(this, "استعادة كلمة السر", "رقم الموبايل يجب ان يكون فقط ارقام");
            restoreResetButton();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        
        ServerRequestTask requestTask = new ServerRequestTask(this, params, null, null, "rstpass");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/rstPass", "POST"));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);
        mobileField = findViewById(R.id.mobilefield);
        loadWhatsNumbers();
    }
    
    /**
     * Keeps the clicked view as resetButton so submitReset and the reply handler can restore it.
     * Disabling it first blocks a second submit while the request is pending.
     */
    public void rstPass(View view) {
        resetButton = (Button) view;
        resetButton.setEnabled(false);
        resetButton.setText("جاري التنفيذ...");
        submitReset();
    }
    
    /**
     * Uses the first comma-separated entry of the stored whats_nums, which must be exactly nine
     * characters. For example, "123456789,987654321" uses "123456789". Any other case, including
     * nothing stored yet, shows an alert instead.
     */
    public void rstwats(View view) {
        String whatsNumbers = AppHelper.getAppPref(this, "whats_nums");
        if(!whatsNumbers.equals("")) {
            String[] nums = whatsNumbers.split(",");
            String firstNumber = nums[0];
            if(firstNumber.length() == 9) {
                try {
                    String text = "@RPSS";
                    String url = "https://api.whatsapp.com/send?phone=%s&text=%s";
                    // The number gets the "+967" prefix and is placed, with the fixed text
                    // "@RPSS", into the send URL template by String.format.
                    String phone = "+967" + firstNumber;
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse(String.format(url, phone, text)));
                    startActivity(sendIntent);
                } catch(Exception e) {
                    // When no app can handle the VIEW intent, startActivity throws, and the catch
                    // shows a toast instead.
                    Toast.makeText(this, "تطبيق واتس اب ليس مثبت في جهازك!", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
        AppHelper.showAlertDialog(this, "الاعدادات غير متوفرة في النظام. واصل الادارة.", "no", null);
    }
}
