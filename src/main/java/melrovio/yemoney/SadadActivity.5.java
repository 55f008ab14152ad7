package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.SmsSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class SadadActivity extends AppCompatActivity
        implements ResponseListener {


    private TextView titleText;
    private TextView hintText;
    private TextView statusText;
    private LinearLayout menuLayout;
    private LinearLayout detailsLayout;
    private LinearLayout amountLayout;
    private LinearLayout contentLayout;
    private LinearLayout balanceLayout;
    private LinearLayout balanceLayout2;
    public Button confirmButton;
    private Button billFButton;
    private Button billSmsButton;
    private Button checkButton;
    private Button queryButton;
    private RadioGroup categoryGroup;
    private RadioGroup typeGroup;


    private ArrayList<HashMap<String, String>> bagaList;
    private ArrayList<HashMap<String, String>> itemList;
    private RelativeLayout rootLayout;

    private LinearLayout mtnLayout;

    private CheckBox addFeeCheckBox;

    private LinearLayout yemLayout;

    public CheckBox yougCheckBox;
    private EditText mobileInput;
    private EditText amountInput;
    private HorizontalScrollView scrollView;
    private TextView amountLabel;
    private String serviceKey = "";
    boolean busy = false;
    private String fallbackRef = "";
    private String billingMode = "";
    private String selectedOfferId = "";
    public String accountCode = "";
    private String productInfo = "";
    private String themeColor = "#01939f";

    public Button confirmButton2;
    public boolean busy2 = false;



    public void billSbaY(View v) {

        final String number = mobileInput.getText().toString();
        final String amount = amountInput.getText().toString();

        if (number.isEmpty()) {

            AppHelper.showMessageDialog(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            return;

        }

        if (amount.isEmpty()) {

            AppHelper.showMessageDialog(this, "خطأ", "اكتب الكمية من فضلك!");
            return;

        }


        AppHelper.showSadadConfirmDialog(this, "sbaypost", "سبإفون فوترة جنوب", "كمية " + amount, amount, number + " | " + accountCode, new Callable<Void>() {
            @Override
            public Void call() {
                statusText.setText("جاري التنفيذ...");
                checkButton = (Button) v;
                checkButton.setEnabled(false);
                queryButton.setEnabled(false);

                statusText.setText("جاري التنفيذ...");

                HashMap<String, String> data = new HashMap<>();
                data.put("action", "bill");
                data.put("mobile", number);
                data.put("amount", "0");
                data.put("num", "0");
                data.put("hasalaamt", AppHelper.remainingBalance);
                data.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                AppHelper.remainingBalance = "0";

                String[] urlParams = AppHelper.pairToArray("android/sbay", "POST");

                ServerRequestTask task = new ServerRequestTask(SadadActivity.this, data, null, null, "sbay");
                task.resultHandler = SadadActivity.this;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                return null;
            }
        });
    }

    public boolean billSms(final View v) {

        saveMobileNumber();

        final String mobile = mobileInput.getText().toString();

        if (mobile.equals("")) {

            AppHelper.showMessageDialog(this, "", "من فضلك اكتب رقم الهاتف");
            return false;

        }

        String hasalaVal = amountInput.getText().toString();
        if (billingMode.contains("rasid")) {

            if (hasalaVal.equals("") || hasalaVal.equals("0") || !AppHelper.isNumeric(hasalaVal)) {

                String msg = serviceKey.contains("saba") ? "من فضلك اكتب عدد الوحدات " : "من فضلك اكتب المبلغ ";
                AppHelper.showMessageDialog(this, "", msg);
                return false;
            }
        }
        String offerType = selectedOfferId.split("_")[0];
        if (mobile.length() != 9 && mobile.length() != 8) {

            AppHelper.showMessageDialog(this, "", "قم التلفون غير صحيح ");
            return false;

        }
        String billCode = "";
        String bagaType = "";
        String sadfa = "N";
        String amountForSend = "";
        String amountForDialog = "";
        String tawsilVal = "";
        String operationTitle = "";
        String phonePrefix = "";
        String firstDigit = "";
        long Sdt2 = System.currentTimeMillis();
        final String _StSdt2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(Sdt2));

        String clientToken = (String) AppHelper.getClientInfo(this).get("token");
        final String blk = AppHelper.md5Hex(_StSdt2 + clientToken + mobile);
        phonePrefix = mobile.substring(0, 2);
        if (hasalaVal.equals("")) {
            hasalaVal = "0";
        }

        sadfa = addFeeCheckBox.isChecked() ? "Y" : "N";
        bagaType = selectedOfferId.split("_")[0];
        firstDigit = mobile.substring(0, 1);

        // Operation code sent in the SMS, picked from prefix, mode and provider
        if (phonePrefix.equals("77") && billingMode.contains("fore")) {

            billCode = "Y";


        } else if (phonePrefix.equals("71") && billingMode.contains("fore") && serviceKey.contains("saba")) {

            billCode = "S";


        } else if (phonePrefix.equals("71") && billingMode.contains("fore") && serviceKey.contains("sbay")) {

            billCode = "s";


        } else if (phonePrefix.equals("70") && billingMode.contains("fore")) {

            billCode = "W";


        } else if (phonePrefix.equals("73") && billingMode.contains("fore")) {

            billCode = "M";


        } else if (phonePrefix.equals("73") && billingMode.contains("offer")) {

            billCode = "T";


        } else if (phonePrefix.equals("79") && billingMode.contains("offer")) {

            billCode = "D";


        } else if (phonePrefix.equals("71") && billingMode.contains("offer") && serviceKey.contains("saba")) {

            billCode = "C";


        } else if (phonePrefix.equals("71") && billingMode.contains("offer") && serviceKey.contains("sbay")) {

            billCode = "c";


        } else if (phonePrefix.equals("77") && billingMode.contains("offer")) {

            billCode = "O";
            bagaType = offerType;


        } else if (phonePrefix.equals("77") && billingMode.contains("rasid")) {

            billCode = "Y";


        } else if (billingMode.contains("rasid") && firstDigit.equals("0") && serviceKey.contains("adsl")) {

            billCode = "A";


        } else if (billingMode.contains("rasid") && firstDigit.equals("0") && serviceKey.contains("line")) {

            billCode = "L";


        } else if (billingMode.contains("rasid") && serviceKey.contains("saba") && serviceKey.contains("saba")) {

            billCode = "H";


        } else if (billingMode.contains("rasid") && serviceKey.contains("saba") && serviceKey.contains("sbay")) {

            billCode = "h";


        } else if (billingMode.contains("gomla")) {

            billCode = "G";


        } else if (phonePrefix.equals("77") && billingMode.contains("rasid") && serviceKey.contains("rial")) {

            billCode = "v";


        }

        if (billingMode.contains("rasid") && serviceKey.contains("saba")) {

            RadioButton sabType = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
            if (sabType == null) {

                AppHelper.showMessageDialog(this, "", "اختر النوع من فضلك");
                return false;


            }


            if ((sabType.getTag().toString().equals("1"))) {
                billCode = "R";


            }


        }


        if (billingMode.contains("rasid") && serviceKey.contains("sbay")) {

            RadioButton sabayType = (RadioButton) findViewById(typeGroup.getCheckedRadioButtonId());
            if (sabayType == null) {

                AppHelper.showMessageDialog(this, "", "اختر النوع من فضلك");
                return false;


            }


            if ((sabayType.getTag().toString().equals("1"))) {
                billCode = "r";


            }


        }


        String amountText;
        if (hasalaVal.equals("0")) {

            String sep = billingMode.contains("fore") ? "\n" : "/";
            String[] parts = productInfo.split(sep);
            amountText = parts[parts.length - 1];


        } else {


            amountText = hasalaVal;


        }

        if (phonePrefix.equals("77") && billingMode.contains("offer")) {

            amountText = findOfferValue(bagaList, selectedOfferId, "baga_price");
            if (sadfa.equals("Y")) {

                amountText = amountText + " + 120 مبلغ سلفة . ";


            }


        }

        amountForSend = "سيتم تسديد مبلغ: " + amountText + "  ريال من رصيدك! للرقم " + mobile + " هل توافق؟ ";


        if ((billCode.equals("H")) || (billCode.equals("h"))) {

            amountForSend = "سيتم تحويل وحدات: " + amountText + "   للرقم " + mobile + " هل توافق؟ ";


        }


        String sep = "\n";
        if (billingMode.contains("fore") || billingMode.contains("offer")) {

            amountForDialog = productInfo;
            if (billingMode.contains("fore")) {

                sep = "\n";
                amountForDialog = productInfo.split("_")[1];

            } else {

                if (serviceKey.contains("saba")) {
                    sep = "/";
                }
                if (serviceKey.contains("sbay")) {
                    sep = "/";
                }
                if (serviceKey.contains("adenet")) {
                    sep = "/";
                }

            }
        }


        if (billingMode.contains("rasid")) {

            amountForDialog = "رصيد";


        } else if (billingMode.contains("offer")) {

            if (serviceKey.contains("yem")) {

                amountForDialog = findOfferValue(bagaList, selectedOfferId, "baga_arname");


            } else {

                amountForDialog = productInfo;


            }


        }


        sep = billingMode.contains("offer") && serviceKey.contains("mtn") ? "-" : sep;
        String[] parts = productInfo.split(sep);
        tawsilVal = parts[parts.length - 1];
        operationTitle = titleText.getText().toString();


        if (billingMode.contains("rasid")) {
            tawsilVal = amountText;


        }


        if (billingMode.contains("offer") && serviceKey.contains("yem")) {

            tawsilVal = amountText;


        }

        String smsSender = "";

        // Set title and sender for gomla operations
        if (billingMode.contains("gomla")) {
            if (serviceKey.contains("yem")) {
                operationTitle = "جملة يمن موبايل";
                smsSender = "yemgomla";
            } else if (serviceKey.contains("saba")) {
                operationTitle = "جملة سبأفون";
                smsSender = "sabagomla";
            } else if (serviceKey.contains("sbay")) {
                operationTitle = "جملة سبأفون جنوب";
                smsSender = "sabagomla";
            } else if (serviceKey.contains("mtn")) {
                operationTitle = "جملة MTN";
                smsSender = "mtngomla";
            }

            // Use user entered amount for gomla operations
            tawsilVal = amountInput.getText().toString();
        }



        if ((billCode.equals("H")) || (billCode.equals("h"))) {

            amountForDialog = amountText + "وحدة";


        }


        if ((billCode.equals("R")) || (billCode.equals("r"))) {

            amountForDialog = amountText + " مبلغ الفاتورة ";


        }

        if (billCode.equals("G")) {
            amountForDialog = amountText + " كمية ";
        }


        String usrRef = AppHelper.placeholderValue(mobile, accountCode, this);
        String refVal = usrRef.isEmpty() && !fallbackRef.isEmpty() ? fallbackRef : usrRef;
        String detectedSender = detectProvider(serviceKey);
        String senderVal;

        if (smsSender.equals("")) {

            senderVal = detectedSender;


        } else {

            senderVal = smsSender;


        }


        if (billingMode.contains("offer")) {

            operationTitle = "باقات " + operationTitle;


        }


        final String billCodeFinal = billCode;
        final String bagaTypeFinal = bagaType;
        final String sadfaFinal = sadfa;

        final String hasalaValFinal = hasalaVal;

        AppHelper.showSadadConfirmDialog(this, senderVal, operationTitle, amountForDialog, tawsilVal, mobile + " | " + refVal, new Callable<Void>() {

            @Override
            public Void call() {
                String msg = "##@" + blk + "@" + _StSdt2 + "@" + mobile + "@" + hasalaValFinal + "@" + bagaTypeFinal + "@" + billCodeFinal + "@" + sadfaFinal;
                SmsSender sender = new SmsSender();

                Toast.makeText(SadadActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                sender.openSmsComposer(SadadActivity.this, msg);


                return null;
            }
        });


        return false;


    }


    public void billrial(View v) {

        final String mobile = mobileInput.getText().toString();
        final String amount = amountInput.getText().toString();

        if (mobile.length() != 9) {

            AppHelper.showSimpleAlert(this, "رقم الهاتف غير صحيح", "no");
            return;

        }


        if (amount.equals("")) {

            AppHelper.showSimpleAlert(this, "يجب كتابة المبلغ", "no");
            return;

        }

        AppHelper.showSadadConfirmDialog(this, "rial", "ريال موبايل", amount, "" + amount, mobile + " | " + amountLabel.getText().toString(), new Callable<Void>() {
            @Override
            public Void call() {
                statusText.setText("جاري التنفيذ...");
                checkButton = (Button) v;
                checkButton.setEnabled(false);

                HashMap<String, String> data = new HashMap<>();
                data.put("amount", amount);
                data.put("mobile", mobile);
                data.put("metag", serviceKey);
                data.put("secmetag", billingMode);
                disablePayButton();
                data.put("hasalaamt", AppHelper.remainingBalance);
                data.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
                AppHelper.remainingBalance = "0";

                String[] urlParams = AppHelper.pairToArray("android/billRial", "POST");

                ServerRequestTask task = new ServerRequestTask(SadadActivity.this, data, null, null, "billrial");
                task.resultHandler = SadadActivity.this;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParams);
                return null;
            }
        });


    }

    public void btnfclick(View v) {

        TextView btn = (TextView) v;
        String tagVal = v.getTag().toString();

        if (tagVal.contains("selected")) {

            deselectFastButton(btn);
            busy = false;


        } else {

            selectFastButton(btn);
            String num = mobileInput.getText().toString();
            if (num.length() >= 2) {


                String phonePrefix = num.substring(0, 2);
                String firstDigit = num.substring(0, 1);
                if ((phonePrefix.equals("77") && !(serviceKey.contains("yem") || serviceKey.contains("rial")))
                        || (phonePrefix.equals("73") && !serviceKey.contains("mtn"))
                        || (phonePrefix.equals("71") && !(serviceKey.contains("saba") || serviceKey.contains("sbay")))
                        || (phonePrefix.equals("70") && !serviceKey.contains("why"))
                        || (phonePrefix.equals("79") && !serviceKey.contains("adenet"))
                        || (firstDigit.equals("0") && !(serviceKey.contains("adsl") || serviceKey.contains("line")))) {


                    mobileInput.setText("");


                }


            }


            busy = true;

        }

        applyButtonStyles();
    }

    public void btnfclick1(View v) {

        hideControls();
        String tagVal = v.getTag().toString();
        billingMode = tagVal;
        TextView btn = (TextView) v;
        categoryGroup.clearCheck();

        if (tagVal.contains("selected")) {

            deselectOffer(btn, "lintype");


        } else {

            amountInput.setText("");
            markSelected(btn);

            if (tagVal.contains("fore")) {

                showProviderSection();
                billFButton.setVisibility(View.VISIBLE);


            } else if (tagVal.contains("rasid")) {

                amountInput.setHint("المبلغ");

                if (serviceKey.contains("adsl")) {

                    showProviderSection();
                    billFButton.setVisibility(View.VISIBLE);
                    queryButton.setVisibility(View.VISIBLE);


                }


                if (serviceKey.contains("saba")) {
                    amountInput.setHint("عدد الوحدات");
                }
                if (serviceKey.contains("sbay")) {
                    amountInput.setHint("عدد الوحدات");
                }


                showDefaultPanels();
                if (serviceKey.contains("saba") || serviceKey.contains("sbay")) {
                    queryButton.setVisibility(View.VISIBLE);
                    typeGroup.setVisibility(View.VISIBLE);

                }


            } else if (tagVal.contains("offer")) {


                amountInput.setHint("المبلغ");
                showProviderView();

                if (!serviceKey.contains("yem")) {

                    billFButton.setVisibility(View.VISIBLE);


                }


                if (serviceKey.contains("yem")) {

                    queryButton.setVisibility(View.VISIBLE);
                    queryButton.performClick();


                }


                if (serviceKey.contains("mtn")) {

                    mtnLayout.setVisibility(View.VISIBLE);


                }


            } else if (tagVal.contains("gomla")) {


                showDefaultPanels();
                amountInput.setHint("الكمية");
                queryButton.setVisibility(View.GONE);

            }


            billSmsButton.setVisibility(View.VISIBLE);


        }

        if (AppHelper.getAppPref(this, "isyoug").equals("1")) {


            yougCheckBox.setVisibility(View.VISIBLE);


        } else {

            yougCheckBox.setVisibility(View.GONE);

        }

        hidekeyboard(v);
    }

    public void applyButtonStyles() {

        for (View item : AppHelper.flattenViews(rootLayout)) {

            if (item.getClass().getSimpleName().contains("Button") && !item.getClass().getSimpleName().contains("Radio")) {

                Button btn = (Button) item;

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor(themeColor));
                bg.setCornerRadius(15);
                bg.setStroke(2, Color.parseColor("#ffffff"));
                btn.setBackgroundDrawable(bg);


            }

            if (item instanceof Button) {
                Button btn = (Button) item;
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor(themeColor));
                bg.setCornerRadius(15);
                bg.setStroke(2, Color.parseColor("#ffffff"));
                btn.setBackgroundDrawable(bg);
            }
            if (item instanceof android.widget.RadioButton) {
                RadioButton btn = (RadioButton) item;
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor(themeColor));
                bg.setCornerRadius(15);
                bg.setStroke(2, Color.parseColor("#ffffff"));
                btn.setBackgroundDrawable(bg);
            }

            if (item instanceof android.widget.CheckBox) {
                CheckBox btn = (CheckBox) item;
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(Color.parseColor(themeColor));
                bg.setCornerRadius(15);
                bg.setStroke(2, Color.parseColor("#ffffff"));
                btn.setBackgroundDrawable(bg);


            }


        }

        yougCheckBox.setBackgroundColor(Color.parseColor("#ffffff"));


    }

    public void markSelected(TextView btn) {

        applyChildStyles(amountLayout);
        btn.setTextColor(ContextCompat.getColor(this, R.color.white));
        if (serviceKey.contains("mtn")) {


            btn.setTextColor(Color.parseColor("#000000"));


        }

        btn.setBackgroundColor(Color.parseColor(themeColor));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(themeColor));
        bg.setCornerRadius(15);
        bg.setStroke(2, Color.parseColor("#ffc107"));
        btn.setBackgroundDrawable(bg);

        String tagVal = btn.getTag().toString();
        btn.setTag(tagVal + "_selected");
        tagVal = tagVal.split("_")[0];
        billingMode = tagVal;


    }


    public void applyTheme(String color) {

        themeColor = color;
        setStatusBarColor(color);
        balanceLayout.setBackgroundColor(Color.parseColor(color));
        titleText.setBackgroundColor(Color.parseColor(color));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color)));
        styleLayoutChildren(detailsLayout);
        styleLayoutChildren(contentLayout);
        styleLayoutChildren(menuLayout);
        billFButton.setBackgroundColor(Color.parseColor(color));
        billSmsButton.setBackgroundColor(Color.parseColor(color));

        // Apply theme to the root's direct LinearLayout children
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                styleLayoutChildren((LinearLayout) child);
            }
        }
    }



}
