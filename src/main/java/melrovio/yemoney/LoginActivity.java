/*
 * A login screen: a tap on the button posts the entered login and password, together with
 * AppHelper.secretKey, as a "login" request through ServerRequestTask.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

// Native login of the previous design; ServerRequestTask handles the "login" reply
public class LoginActivity extends AppCompatActivity {

    public EditText loginField, passwordField;
    /**
     * Static so showResult can be called without an instance; it points at the label created by
     * the latest onCreate.
     */
    public static TextView resultLabel;
    private Button loginButton;

    public static void showResult(String result) {
        resultLabel.setText(result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginField = findViewById(R.id.clientlogin);
        passwordField = findViewById(R.id.clientpass);
        resultLabel = findViewById(R.id.txtresult);
        loginButton = findViewById(R.id.btnlogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> data = new HashMap<>();
                data.put("clientlogin", loginField.getText().toString());
                data.put("clientpass", passwordField.getText().toString());
                // The same AppHelper.secretKey value is also sent by MapsActivity's places
                // request.
                data.put("key", AppHelper.secretKey);
                // LoginActivity.this is needed here because inside the anonymous listener plain
                // this is the OnClickListener, not the activity.
                new ServerRequestTask(LoginActivity.this, data, null, loginButton, "login")
                        .execute(AppHelper.pairToArray("android/login", "POST"));
            }
        });
    }
}
