package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class SadadActivity extends AppCompatActivity implements ResponseListener {

    private HorizontalScrollView scrollView;
    private LinearLayout yemLayout;
    private Button queryButton;
    public Button confirmButton;
    private Button balanceButton;
    private Button checkButton;
    private Button lastButton;
    public CheckBox yougCheckBox;
    private EditText mobileInput;
    private EditText amountInput;
    private TextView statusText;
    private TextView titleText;
    private TextView amountLabel;
    private TextView hintText;
    private RadioGroup typeGroup;
    private ArrayList<HashMap<String, String>> itemList;
    private String serviceKey = "";
    boolean busy = false;
    private String fallbackRef = "";
    private String billingMode = "";
    private String selectedOfferId = "";
    public String accountCode = "";

    public void billBalance(final View view) {
        saveMobileNumber();
        lastButton = (Button) view;
        hidekeyboard(view);

        if (serviceKey.contains("rial")) {
            billrial(view);
            return;
        }

        if (serviceKey.contains("saba") && billingMode.contains("rasid")) {
            RadioButton selected = findViewById(typeGroup.getCheckedRadioButtonId());
            if (selected == null) {
                AppHelper.showMessageDialog(SadadActivity.this, "", "من فضلك اختر النوع");
                return;
            } else if (selected.getTag().toString().equals("1")) {
                billSaba(view);
                return;
            }
        }

        if (serviceKey.contains("sbay") && billingMode.contains("rasid")) {
            RadioButton selected = findViewById(typeGroup.getCheckedRadioButtonId());
            if (selected == null) {
                AppHelper.showMessageDialog(SadadActivity.this, "", "من فضلك اختر النوع");
                return;
            } else if (selected.getTag().toString().equals("1")) {
                billSbaY(view);
                return;
            }
        }

        if (billingMode.contains("gomla")) {
            String mobile = mobileInput.getText().toString();
            String amount = amountInput.getText().toString();
            String action = "";
            String title = "";

            if (serviceKey.contains("yem")) {
                title = "جملة يمن موبايل";
                action = "yemgomla";
            } else if (serviceKey.contains("saba")) {
                title = "جملة سبأفون";
                action = "sabagomla";
            } else if (!serviceKey.contains("saba")) {
                if (serviceKey.contains("mtn")) {
                    title = "جملة MTN";
                    action = "mtngomla";
                }
            } else {
                title = "جملة سبأفون جنوب";
                action = "sabagomla";
            }

            if (amount.isEmpty()) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "من فضلك اكتب الكمية !");
            } else if (mobile.length() == 9 || mobile.length() == 8) {
                String message = "سيتم تحويل للرقم:" + mobile + ". كمية: " + amount + "\n" + amountLabel.getText().toString() + "\nهل توافق؟";
                AppHelper.showSadadConfirmDialog(SadadActivity.this, action, title, amount + " كمية ", "" + amount, mobile + " | " + amountLabel.getText().toString(), new Callable() {

                    @Override
                    public Void call() {
                        statusText.setText("جاري التنفيذ...");
                        checkButton = (Button) view;
                        checkButton.setEnabled(false);

                        HashMap<String, String> params = new HashMap<>();
                        params.put("anothersum", amount);
                        params.put("tel", mobile);
                        params.put("metag", serviceKey);
                        params.put("secmetag", billingMode);
                        disablePayButton();

                        params.put("hasalaamt", AppHelper.remainingBalance);
                        AppHelper.remainingBalance = "0";
                        params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");

                        String[] urlParams = AppHelper.pairToArray("android/addEditOp", "POST");

                        ServerRequestTask task = new ServerRequestTask(SadadActivity.this, params, null, null, "addeditop");
                        task.resultHandler = SadadActivity.this;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                        return null;
                    }
                });
            } else {
                AppHelper.showMessageDialog(SadadActivity.this, title, "رقم التلفون غير صحيح");
            }
        } else if (serviceKey.contains("yem")) {
            String mobile = mobileInput.getText().toString();
            String amount = amountInput.getText().toString();

            if (!mobile.equals("") && AppHelper.isNumeric(mobile) && mobile.length() == 9) {
                if (AppHelper.isNumeric(amount) && !amount.equals("0")) {
                    String accountLabel = AppHelper.placeholderValue(mobile, accountCode, this);
                    if (accountLabel.isEmpty() && !fallbackRef.isEmpty()) {
                        accountLabel = fallbackRef;
                    }

                    String message = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amount + "\n" + accountLabel + "\nهل توافق؟";
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "yem", "رصيد يمن موبايل", "تسديد رصيد يمن موبايل", amount, mobile + " | " + accountLabel, new Callable() {

                        @Override
                        public Void call() {
                            statusText.setText("جاري التحميل...");
                            balanceButton = (Button) view;
                            balanceButton.setEnabled(false);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("mobile", mobile);
                            params.put("amount", amount);
                            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                            params.put("hasalaamt", AppHelper.remainingBalance);
                            AppHelper.remainingBalance = "0";
                            disablePayButton();

                            String[] urlParams = AppHelper.pairToArray("android/billBalance", "POST");
                            ServerRequestTask task = new ServerRequestTask(SadadActivity.this, params, null, null, "billbalance");
                            task.resultHandler = SadadActivity.this;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                            return null;
                        }
                    });
                } else {
                    statusText.setText("المبلغ غير صحيح");
                }
            } else {
                statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            }
        } else if (serviceKey.contains("line") || serviceKey.contains("adsl")) {
            String amount = amountInput.getText().toString();
            String mobile = mobileInput.getText().toString();

            if (amount.isEmpty()) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "من فضلك اكتب المبلغ !");
            } else if (!AppHelper.isNumeric(amount)) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "المبلغ غير صحيح!");
            } else if (!mobile.isEmpty()) {
                String title = "";
                String code = "";

                if (serviceKey.contains("adsl")) {
                    title = "تسديد الانترنت الارضي ADSL";
                    code = "5";
                } else if (serviceKey.contains("line")) {
                    title = "تسديد الهاتف الثابت";
                    code = "4";
                }

                String buildLoadingMessage = title;
                String buildTitle = title;
                String buildAmount = amount;
                String buildOuterNumber = mobile;
                String buildNumber = accountCode;
                String buildCode = code;

                AppHelper.showSadadConfirmDialog(SadadActivity.this, serviceKey, buildTitle, buildLoadingMessage, buildAmount, buildOuterNumber + " | " + buildNumber, new Callable() {
                    @Override
                    public Void call() {
                        statusText.setText("جاري التنفيذ...");
                        disablePayButton();
                        submitAction("bill", buildCode);
                        return null;
                    }
                });
            } else {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            }
        } else if (serviceKey.contains("saba")) {
            String mobile = mobileInput.getText().toString();
            String amount = amountInput.getText().toString();
            String title = titleText.getText().toString();

            if (amount.isEmpty()) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "من فضلك اكتب عدد الوحدات !");
            } else {
                if (mobile.length() == 9 || mobile.length() == 8) {
                    String message = "سيتم تحويل للرقم:" + mobile + ". وحدات: " + amount + "\n" + amountLabel.getText().toString() + "\nهل توافق؟";
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "sabagomla", title, amount + " وحدة ", "" + amount, mobile + " | " + amountLabel.getText().toString(), new Callable() {

                        @Override
                        public Void call() {
                            statusText.setText("جاري التنفيذ...");
                            checkButton = (Button) view;
                            checkButton.setEnabled(false);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("anothersum", amount);
                            params.put("tel", mobile);
                            params.put("metag", serviceKey);
                            params.put("secmetag", billingMode);
                            params.put("hasalaamt", AppHelper.remainingBalance);
                            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                            AppHelper.remainingBalance = "0";
                            disablePayButton();

                            String[] urlParams = AppHelper.pairToArray("android/addEditOp", "POST");

                            ServerRequestTask task = new ServerRequestTask(SadadActivity.this, params, null, null, "addeditop");
                            task.resultHandler = SadadActivity.this;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                            return null;
                        }
                    });
                } else {
                    AppHelper.showMessageDialog(SadadActivity.this, title, "رقم التلفون غير صحيح");
                }
            }
        } else if (serviceKey.contains("sbay")) {
            String mobile = mobileInput.getText().toString();
            String amount = amountInput.getText().toString();

            if (amount.isEmpty()) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "من فضلك اكتب عدد الوحدات !");
            } else {
                if (mobile.length() == 9 || mobile.length() == 8) {
                    String message = "سيتم تحويل للرقم:" + mobile + ". وحدات: " + amount + "\n" + amountLabel.getText().toString() + "\nهل توافق؟";
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "sbaygomla", "سبأفون جنوب", amount + " وحدة ", "" + amount, mobile + " | " + amountLabel.getText().toString(), new Callable() {

                        @Override
                        public Void call() {
                            statusText.setText("جاري التنفيذ...");
                            checkButton = (Button) view;
                            checkButton.setEnabled(false);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("anothersum", amount);
                            params.put("tel", mobile);
                            params.put("metag", serviceKey);
                            params.put("secmetag", billingMode);
                            params.put("hasalaamt", AppHelper.remainingBalance);
                            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                            AppHelper.remainingBalance = "0";
                            disablePayButton();

                            String[] urlParams = AppHelper.pairToArray("android/addEditOp", "POST");

                            ServerRequestTask task = new ServerRequestTask(SadadActivity.this, params, null, null, "addeditop");
                            task.resultHandler = SadadActivity.this;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                            return null;
                        }
                    });
                } else {
                    AppHelper.showMessageDialog(SadadActivity.this, "سبأفون جنوب", "رقم التلفون غير صحيح");
                }
            }
        } else if (serviceKey.contains("mtn")) {
            String mobile = mobileInput.getText().toString();
            String amount = amountInput.getText().toString();

            if (amount.isEmpty()) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "من فضلك اكتب الكمية !");
            } else {
                if (mobile.length() == 9 || mobile.length() == 8) {
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "mtngomla", "رصيد MTN", amount + " كمية ", "" + amount, mobile + " | " + amountLabel.getText().toString(), new Callable() {

                        @Override
                        public Void call() {
                            statusText.setText("جاري التنفيذ...");
                            checkButton = (Button) view;
                            checkButton.setEnabled(false);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("anothersum", amount);
                            params.put("tel", mobile);
                            params.put("metag", serviceKey);
                            params.put("secmetag", billingMode);
                            params.put("hasalaamt", AppHelper.remainingBalance);
                            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                            AppHelper.remainingBalance = "0";
                            disablePayButton();

                            String[] urlParams = AppHelper.pairToArray("android/addEditOp", "POST");

                            ServerRequestTask task = new ServerRequestTask(SadadActivity.this, params, null, null, "addeditop");
                            task.resultHandler = SadadActivity.this;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                            return null;
                        }
                    });
                } else {
                    AppHelper.showMessageDialog(SadadActivity.this, "رصيد MTN", "رقم التلفون غير صحيح");
                }
            }
        }
    }

    public void billSaba(final View view) {
        String mobile = mobileInput.getText().toString();
        String amount = amountInput.getText().toString();

        if (mobile.isEmpty()) {
            AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "اكتب رقم الهاتف من فضلك!");
        } else if (!amount.isEmpty()) {
            AppHelper.showSadadConfirmDialog(
                    SadadActivity.this,
                    "sabapost",
                    "سبإفون فوترة",
                    "كمية " + amount,
                    amount,
                    mobile + " | " + accountCode,
                    new Callable() {
                        @Override
                        public Void call() {
                            statusText.setText("جاري التنفيذ...");
                            checkButton = (Button) view;
                            checkButton.setEnabled(false);
                            queryButton.setEnabled(false);
                            statusText.setText("جاري التنفيذ...");

                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("action", "bill");
                            params.put("mobile", mobile);
                            params.put("amount", amount);
                            params.put("num", "0");
                            params.put("hasalaamt", AppHelper.remainingBalance);
                            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                            AppHelper.remainingBalance = "0";

                            String[] urlParams = AppHelper.pairToArray("android/saba", "POST");
                            ServerRequestTask task = new ServerRequestTask(SadadActivity.this, params, null, null, "saba");
                            task.resultHandler = SadadActivity.this;
                            task.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    urlParams
                            );
                            return null;
                        }
                    }
            );
        } else {
            AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "اكتب الكمية من فضلك!");
        }
    }
}
