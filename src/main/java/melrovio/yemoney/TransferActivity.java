/*
 * Lets the user send an amount to another client account. It looks up the recipient's name, shows
 * the typed amount in Arabic words, asks for confirmation, then posts the transfer and updates the
 * shown balance. onCreate calls initViews directly, except when the "activity" extra is "transf",
 * where initViews runs only after a passcode dialog. Every server call is a ServerRequestTask with
 * this activity as resultHandler, and onServerResponse branches on the request id "getclient",
 * "daily" or "getbalance". transfer and the getclient reply share nameClientId, clientName and
 * confirmOnName, so a transfer to an id with no lookup yet first fetches the name and then reruns
 * transfer.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.NumberWords;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class TransferActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Extras passed with the latest response; the getbalance branch reads the first one to decide
     * whether to cache the reply.
     */
    private String[] extraArgs;

    public TextView clientNameView;
    public EditText clientIdInput;
    public EditText amountInput;
    public Button transferButton;
    public TextView resultView;
    public TextView balanceView;

    /**
     * Free text sent as the "payan" field with each transfer request.
     */
    private EditText payanInput;

    public String clientName = "";
    /**
     * Id of the most recent loadClient request. It is set when the lookup is sent, not when it
     * answers, and transfer compares the typed id against it.
     */
    private String nameClientId = "";
    /**
     * Set by transfer when it had to start a name lookup first. The getclient success branch
     * clears it and calls transfer again; the getclient error branch clears it without a retry.
     */
    private boolean confirmOnName = false;

    private String balanceMode = "0";

    /**
     * Static pointer to the latest instance that ran initViews. onDestroy clears it only while it
     * still points to the instance being destroyed, so a newer instance keeps its reference.
     */
    public static Context currentActivity;

    public void initViews() {
        AppHelper.setupActionBar(this, "تحويل الى حساب", "transfer");

        clientNameView = findViewById(R.id.txtname);
        resultView = findViewById(R.id.txtresult);
        transferButton = findViewById(R.id.btntransfer);
        clientIdInput = findViewById(R.id.toclient_id);
        amountInput = findViewById(R.id.amount);
        balanceView = findViewById(R.id.txtbalance);
        payanInput = findViewById(R.id.payan);

        LinearLayout clientLayout = findViewById(R.id.linmaincid);
        clientLayout.addView(AppHelper.buildClientSpinner(this));

        setupActionBar();
        // An empty argument is not "1", so a cached balance is shown when one is stored; otherwise
        // a request goes out with isserver set to "".
        loadBalance("");

        // Looks up the name when the id field loses focus with a non-empty value, so the name is
        // usually known before the transfer button is pressed.
        clientIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String enteredId = clientIdInput.getText().toString();
                    if (!enteredId.isEmpty()) {
                        loadClient(enteredId);
                    }
                }
            }
        });

        currentActivity = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String prefilledId = extras.getString("tocid");
            // A prefilled id starts the lookup at once, which also sets nameClientId, so transfer
            // will not look it up again unless the user edits the field.
            if (prefilledId != null && !prefilledId.equals("")) {
                loadClient(prefilledId);
                clientIdInput.setText(prefilledId);
            }
        }

        final TextView amountWordsView = findViewById(R.id.txtnumtoar);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String enteredAmount = amountInput.getText().toString();
                if (enteredAmount.equals("")) {
                    amountWordsView.setText("");
                } else {
                    // longValue drops any fraction before conversion to words; for example
                    // "1500.75" is spelled as 1500.
                    BigDecimal amount = new BigDecimal(enteredAmount);
                    amountWordsView.setText(NumberWords.toArabicWords(amount.longValue()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    public void loadClient(String clientId) {
        nameClientId = clientId;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tocid", clientId);
        String[] args = AppHelper.pairToArray("android/getClient", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getclient");
        task.resultHandler = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, args);
    }

    /**
     * Disables the button until the "daily" reply re-enables it, so a second transfer cannot be
     * sent while one is pending.
     */
    public void executeTransfer(String clientId, String amount) {
        resultView.setText("جاري التنفيذ...");
        transferButton.setEnabled(false);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tocid", clientId);
        params.put("amount", amount);
        params.put("payan", payanInput.getText().toString());

        String[] args = AppHelper.pairToArray("android/daily", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "daily");
        task.resultHandler = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, args);
    }

    @Override
    public void onServerResponse(String responseBody, String requestId, String... extras) {
        String successMessage;
        String errorMessage = "";

        this.extraArgs = extras;

        // Connectivity is checked when the reply arrives; while offline the body is not parsed and
        // only the no-connection message is shown.
        if (AppHelper.isNetworkAvailable(this)) {
            try {
                JSONObject json = new JSONObject(responseBody);
                successMessage = json.getString("success");
                // getString throws if a key is absent, so a reply must carry both "success" and
                // "error" or it falls into the catch and its generic read-error text.
                errorMessage = json.getString("error");

                // An empty "error" means success; every matched branch returns, so only unmatched
                // request ids reach the code after this block.
                if (errorMessage.isEmpty()) {
                    if (requestId.equals("daily")) {
                        resultView.setText(successMessage);
                        transferButton.setEnabled(true);
                        // A transfer reply may carry the new user balance; an empty value leaves
                        // the current display unchanged.
                        if (json.has("userbalance")) {
                            String newBalance = json.getString("userbalance");
                            if (!newBalance.equals("")) {
                                AppHelper.updateBalanceDisplay(this, newBalance, balanceView);
                            }
                        }
                        AppHelper.showAlertDialog(this, successMessage, "ok", null);
                        return;
                    } else if (requestId.equals("getclient")) {
                        clientNameView.setText(successMessage);
                        clientName = successMessage;
                        // After a lookup that transfer started, nameClientId already equals the
                        // typed id, so the second transfer call goes on to the confirmation
                        // dialog.
                        if (confirmOnName) {
                            confirmOnName = false;
                            transfer(null);
                        }
                        return;
                    } else if (requestId.equals("getbalance")) {
                        transferButton.setEnabled(true);
                        balanceView.setText(successMessage);
                        // When the first extra is "0", the raw body is cached under the
                        // "getbalance" key that loadBalance reads back, and the "balance" field,
                        // if present and non-empty, updates the display.
                        if (this.extraArgs != null && this.extraArgs[0].equals("0")) {
                            AppHelper.saveAppPref(this, requestId, responseBody);
                            if (json.has("balance")) {
                                String serverBalance = json.getString("balance");
                                if (!serverBalance.equals("")) {
                                    AppHelper.updateBalanceDisplay(this, serverBalance, balanceView);
                                }
                            }
                        }
                        return;
                    }
                } else {
                    // On a failed lookup the name is cleared and confirmOnName is reset, so no
                    // transfer follows.
                    if (requestId.equals("getclient")) {
                        clientNameView.setText(errorMessage);
                        clientName = "";
                        confirmOnName = false;
                        transferButton.setEnabled(true);
                        return;
                    } else if (requestId.equals("daily")) {
                        resultView.setText(errorMessage);
                        transferButton.setEnabled(true);
                        AppHelper.showAlertDialog(this, errorMessage, "no", null);
                        return;
                    } else if (requestId.equals("getbalance")) {
                        balanceView.setText(errorMessage);
                        transferButton.setEnabled(true);
                        return;
                    }
                }

                // Reached only when the request id matched none of the three names above.
                if (json.has("isinsert") && json.getString("isinsert").equals("1")) {
                    AppHelper.saveAppPref(this, "dailyisserver", "1");
                }
            } catch (Exception ex) {
                errorMessage = "خطأ اثناء قراءة البيانات";
            }
        } else {
            errorMessage = "لا يوجد اتصال بالانترنت";
        }

        if (!errorMessage.isEmpty()) {
            resultView.setText(errorMessage);
        }
        // Re-enables the button on every path that reaches this point, including read errors and
        // no connection.
        transferButton.setEnabled(true);
    }

    public void checkPasscodeThenInit() {
        // When the "ispass_code" preference is "1", initViews runs only through the callback
        // handed to the passcode dialog.
        if (AppHelper.getAppPref(this, "ispass_code").equals("1")) {
            AppHelper.showPasscodeDialog(this, new LinkedHashMap<String, String>(), new Callable<Void>() {
                @Override
                public Void call() {
                    initViews();
                    return null;
                }
            });
        } else {
            initViews();
        }
    }

    /**
     * Passing "1" skips the cache and always asks the server. A cached reply that fails to parse
     * also falls through to the server request.
     */
    public void loadBalance(String isServer) {
        String serverBalanceUrl = "android/getBalance";
        String responseRequestId = "getbalance";

        String cachedBalance = AppHelper.getAppPref(this, "getbalance");
        if (!cachedBalance.equals("") && (!isServer.equals("1"))) {
            try {
                JSONObject json = new JSONObject(cachedBalance);
                String balance = json.getString("success");
                balanceView.setText(balance);
                return;
            } catch (Exception ignored) {}
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", isServer);
        this.balanceMode = "0";

        String[] args = AppHelper.pairToArray(serverBalanceUrl, "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, responseRequestId);
        task.resultHandler = this;
        task.executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR, args);
    }

    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setElevation(0.0F);
            TextView titleView = new TextView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(layoutParams);
            titleView.setTextColor(Color.parseColor("#ffffff"));
            titleView.setGravity(Gravity.CENTER);
            titleView.setText("الحوالات");
            titleView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(titleView);
        }
    }

    /**
     * Hides the keyboard when a touch lifts or moves outside the focused EditText. Editors whose
     * class is in the android.webkit package are left alone.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View focused = getCurrentFocus();
        if (focused != null) {
            if ((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                    && (focused instanceof EditText)
                    && !focused.getClass().getName().startsWith("android.webkit.")) {
                int[] coords = new int[2];
                focused.getLocationOnScreen(coords);
                // Converts the raw screen point into the focused view's parent coordinates.
                // Example: a field at screen x 100 with left 20 and a touch at raw x 90 gives 10,
                // which is below 20 and so counts as outside.
                float motionX = ev.getRawX() + focused.getLeft() - coords[0];
                float motionY = ev.getRawY() + focused.getTop() - coords[1];

                if (motionX < focused.getLeft() || motionX > focused.getRight() || motionY < focused.getTop() || motionY > focused.getBottom()) {
                    AppHelper.hideKeyboard(this);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void gotoContacts(View view) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the slide animation for leaving this screen.
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) currentActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        setTitle("الحوالات");

        boolean handledWithPasscode = false;
        Bundle extras = getIntent().getExtras();
        // Only the "transf" value goes through the passcode check; any other value, or no extra at
        // all, calls initViews directly.
        if (extras != null && extras.get("activity") != null) {
            String activityName = extras.get("activity").toString();
            if (activityName.equals("transf")) {
                handledWithPasscode = true;
                checkPasscodeThenInit();
            }
        }

        if (!handledWithPasscode) {
            initViews();
        }
    }

    /**
     * Forces a server fetch of the balance, bypassing the cached reply.
     */
    public void refreshMyData() {
        this.balanceMode = "1";
        loadBalance("1");
    }

    /**
     * Checks run in order: id present, amount present, amount all digits, then recipient name
     * looked up. The first check that fails stops the transfer with a message.
     */
    public void transfer(View view) {
        String clientId = clientIdInput.getText().toString();
        String amount = amountInput.getText().toString();

        if (clientId.isEmpty()) {
            AppHelper.showAlertDialog(this, "من فضلك اكتب رقم العميل!", "no", null);
            return;
        }
        if (amount.isEmpty()) {
            AppHelper.showAlertDialog(this, "من فضلك اكتب المبلغ المراد تحويله!", "no", null);
            return;
        }
        if (!AppHelper.isDigits(amount)) {
            AppHelper.showAlertDialog(this, "المبلغ غير صحيح!", "no", null);
            return;
        }
        // An id typed after the last lookup first triggers a lookup; the getclient reply calls
        // this method again.
        if (!clientId.equals(nameClientId)) {
            confirmOnName = true;
            loadClient(clientId);
            return;
        }

        // Both symbols are empty, so the dialog's currency text is " | ".
        String symbol1 = "";
        String symbol2 = "";
        // The transfer request is sent only from the dialog's confirm callback, using the id and
        // amount read at the start of this method.
        AppHelper.showConfirmBillDialog(this, "", "تحويل رصيد", "إلى حساب/ " + clientName, amount, symbol1 + " | " + symbol2, "", "", new Callable<Void>() {
            @Override
            public Void call() {
                executeTransfer(clientId, amount);
                return null;
            }
        });
    }
}
