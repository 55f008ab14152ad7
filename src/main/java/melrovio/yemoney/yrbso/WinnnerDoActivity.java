/*
 * Shows a question passed in the intent with a countdown, and send posts the typed answer with the
 * question id to android/winners. A reply without error stops the timer, toasts the success text
 * and closes the screen. If the countdown ends first, the screen closes with a timeout toast.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class WinnnerDoActivity extends AppCompatActivity implements ResponseListener {
    private EditText answer;
    private TextView timeText;
    private CountDownTimer timer;
    /**
     * Question id from the intent, sent back with each answer.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_winnner_do);
        getSupportActionBar().hide();
        answer = findViewById(R.id.answer);
        timeText = findViewById(R.id.txttime);
        ((TextView) findViewById(R.id.txtq)).setText(getIntent().getStringExtra("text"));
        id = getIntent().getStringExtra("id");
        String time = getIntent().getStringExtra("time");
        // Falls back to 60 seconds when isDigits rejects the extra. For example, "90" gives a
        // 90000 ms countdown.
        long seconds = AppHelper.isDigits(time) ? Long.parseLong(time) : 60;
        // Ticks every 1000 ms. left / 1000 rounds down, so 59400 ms left shows 59.
        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long left) {
                timeText.setText("الوقت المتبقي: " + (left / 1000) + " ثانية");
            }

            @Override
            public void onFinish() {
                Toast.makeText(WinnnerDoActivity.this, "انتهى وقت المسابقة", Toast.LENGTH_LONG).show();
                finish();
            }
        }.start();
    }

    public void send(View view) {
        HashMap<String, String> request = new HashMap<>();
        request.put("action", "answerwinner");
        request.put("id", id);
        request.put("answer", answer.getText().toString());
        request.put("isserver", "1");
        ServerRequestTask apiTask = new ServerRequestTask(this, request, null, null, "answerwinner");
        apiTask.resultHandler = this;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/winners", "POST"));
    }

    @Override
    public void onServerResponse(String res, String name, String... data) {
        String msg = "";
        try {
            JSONObject jObj = new JSONObject(res);
            msg = jObj.getString("error");
            // An error keeps the screen and timer running, so the user can answer again while time
            // remains.
            if (msg.equals("")) {
                // Cancelled before finish so onFinish cannot fire later and toast the timeout.
                timer.cancel();
                Toast.makeText(this, jObj.getString("success"), Toast.LENGTH_LONG).show();
                finish();
            }
        } catch (Exception ex) {
            msg = "خطأ اثناء قراءة البيانات";
        }
        if (!msg.equals("")) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown when the screen goes away by any other path, such as the back
        // button, so onFinish never runs on a destroyed screen.
        timer.cancel();
        super.onDestroy();
    }
}
