package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.SpeechPlayer;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.HashMap;

public class SadadActivity extends AppCompatActivity implements ResponseListener {
    private EditText mobileInput;
    private EditText amountInput;
    private Button billFButton;
    private Button billSmsButton;
    private Button requestButton;
    private Button queryButton;
    private TextView hintText;
    private TextView balanceText;
    private TextView titleText;
    private RadioGroup typeGroup;
    private RadioGroup categoryGroup;
    private LinearLayout mtnLayout;
    private LinearLayout yemLayout;
    private HorizontalScrollView scrollView;
    private Spinner offerSpinner;
    private LinearLayout contentLayout;
    private RelativeLayout rootLayout;
    private LinearLayout filterLayout;
    private LinearLayout menuLayout;
    private LinearLayout detailsLayout;
    private LinearLayout offersDialogLayout;
    private LinearLayout balanceLayout;
    private LinearLayout amountLayout;
    private LinearLayout balanceLayout2;
    private TextView hintView;
    private TextView balanceResultText;
    private Button addButton;
    private Button billNButton;
    public Button confirmButton;
    public Button confirmButton2;
    private CheckBox addFeeCheckBox;
    private GridLayout gridLayout;
    private SpeechPlayer actionDispatcher;
    private TextView resultText;
    private TextView amountLabel;
    private TextView statusText;
    public CheckBox yougCheckBox;
    private String serviceKey = "";
    private String[] categories;
    private String fallbackRef = "";
    private String billingMode = "";
    private String balanceCheckFlag = "0";
    private String operatorCode = "";
    private DatabaseHelper database;
    private String selectedOfferId = "";
    private double totalPrice = 0.0;
    public String accountCode = "";
    boolean busy = false;
    private String themeColor = "#01939f";
    private ArrayList<HashMap<String, String>> bagaList;
    private ArrayList<HashMap<String, String>> itemList;
    public boolean busy2 = false;
    private HorizontalScrollView offersScroll;
    private Button activateButton;
    private Button lastButton;

    public void showWhyUnits(ArrayList<HashMap<String, String>> b) {
        if (b.size()>0 && categories!=null&&categories[0].equals("0")) {
            database.saveData(database.whyAction, b);
            database.close();
        }
        gridLayout.removeAllViews();

        for ( HashMap<String, String> item : b) {
            String itemId=item.get("why_id");
            String itemUnit=item.get("why_unit");
            String itemPrice=item.get("why_price")+"YER";
            if (this.operatorCode.equals("70"))
                itemPrice=item.get("why_price1")+"YER";
            String itemText=itemUnit+"-"+itemPrice;
            gridLayout.addView(createOfferButton(itemText,itemId));

        }

    }

    public void checkSolfa(View view) {
        lastButton=((Button) view);
        String mobileNumber = mobileInput.getText().toString();
        if (mobileNumber.equals("") || !AppHelper.isNumeric(mobileNumber)||mobileNumber.length()!=9){
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        statusText.setText("جاري التحميل...");
        requestButton=lastButton;
        requestButton.setEnabled(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", mobileNumber);
        params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
        disablePayButton();
        String[] endPoints = AppHelper.pairToArray("android/checkSolfa", "POST");
        ServerRequestTask checkSolfaTask = new ServerRequestTask(SadadActivity.this, params, null, null, "checksolfa");
        checkSolfaTask.resultHandler = SadadActivity.this;
        checkSolfaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endPoints);
        checkSolfaTask.showLoading=false;
    }
    public void clickSolfa(View view) {
        totalPrice = Double.parseDouble(findOfferValue(bagaList, selectedOfferId, "baga_price"));
        if (addFeeCheckBox.isChecked()) {
            totalPrice += 120D;
        }
        hintView.setText("سيتم تسديد الرقم بملغ:" + totalPrice + ". يمكنك تعديل المبلغ!");
        amountInput.setText(totalPrice + "");
    }
    public void showFastButtons(){
        for (View view : AppHelper.flattenViews(balanceLayout2)) {
            view.setVisibility(View.VISIBLE);
        }
    }
    public void selectFastButton(TextView view){
        clearProviderSelection();
        hideControls();
        amountInput.setText("");
        String serviceKey = view.getTag().toString();
        applyOperatorTheme(serviceKey);
        view.setTextColor(ContextCompat.getColor(this, R.color.white));
        if (this.serviceKey.contains("mtn"))
            view.setTextColor(Color.parseColor("#000000"));
        view.setBackgroundColor(Color.parseColor(themeColor));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor(themeColor));
        shape.setCornerRadius(15);
        shape.setStroke(2, Color.parseColor("#ffc107"));
        view.setBackgroundDrawable(shape);
        this.serviceKey = view.getTag().toString();
        view.setTag(serviceKey + "_selected");
        amountLayout.setVisibility(View.VISIBLE);
        configureFields();
    }
    public void setStatusBarColor(String str) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(str));
        }
    }
    public void showSabaUnits(ArrayList<HashMap<String, String>> b) {
        if (b.size()>0 && categories!=null&&categories[0].equals("0")) {
            database.saveData(database.sbayAction, b);
            database.close();

        }

        gridLayout.removeAllViews();

        for ( HashMap<String, String> item : b) {
            String itemId=item.get("saba_id");
            String itemUnit=item.get("saba_unit");
            String itemPrice=item.get("saba_price")+"YER";
            if (this.operatorCode.equals("71"))
                itemPrice=item.get("saba_price")+"YER";
            String itemText=itemUnit+"-"+itemPrice;
            gridLayout.addView(createOfferButton(itemText,itemId));

        }
    }
    public void initViews(){
        resultText = ((TextView) findViewById(melrovio.yemoney.R.id.sbaybtn));

        activateButton = ((Button) findViewById(R.id.btnConfirmpaid));
        billNButton = ((Button) findViewById(R.id.btnbilln));
        addButton = ((Button) findViewById(R.id.btnCheckSolfa));

        actionDispatcher = new SpeechPlayer(SadadActivity.this);
        typeGroup = ((RadioGroup) findViewById(melrovio.yemoney.R.id.seltypesaba));
        mtnLayout = ((LinearLayout) findViewById(melrovio.yemoney.R.id.linmtnoffer));
        yougCheckBox = ((CheckBox) findViewById(R.id.chkbxyoug));
        categoryGroup = ((RadioGroup) findViewById(R.id.seltype));
        hintText = ((TextView) findViewById(R.id.infoprcnt));
        queryButton = ((Button) findViewById(R.id.mbtnquery));
        billSmsButton = ((Button) findViewById(R.id.btnbillsms));
        filterLayout = ((LinearLayout) findViewById(R.id.linoffers));
        offerSpinner = ((Spinner) findViewById(R.id.listOffers));
        menuLayout = ((LinearLayout) findViewById(R.id.linbtnsmobile));
        contentLayout = ((LinearLayout) findViewById(R.id.linmobile));
        rootLayout = ((RelativeLayout) findViewById(R.id.relmain));
        balanceLayout = ((LinearLayout) findViewById(R.id.linbalance));
        balanceResultText = ((TextView) findViewById(R.id.txtbalance));
        balanceText = ((TextView) findViewById(R.id.txtStatusMobile));
        offersDialogLayout = ((LinearLayout) findViewById(R.id.listQueryBagat));
        billFButton = ((Button) findViewById(R.id.btnbillf));
        yemLayout = ((LinearLayout) findViewById(R.id.linyem));
        statusText = ((TextView) findViewById(R.id.txtResponsebaga));
        hintView = ((TextView) findViewById(R.id.txtnoteprice));
        addFeeCheckBox = ((CheckBox) findViewById(R.id.checksolfa));
        amountInput = ((EditText) findViewById(R.id.amount));
        titleText = ((TextView) findViewById(R.id.txtsrvcname));
        detailsLayout = ((LinearLayout) findViewById(R.id.linpaid));
        Bundle b = getIntent().getExtras();
        if (b != null &&  b.containsKey("servtype"))
            operatorCode = (String)b.get("servtype");
        gridLayout = ((GridLayout) findViewById(R.id.linunits));
        scrollView = ((HorizontalScrollView) findViewById(R.id.scrollunits));
        database = new DatabaseHelper(this);
        amountLayout = ((LinearLayout) findViewById(R.id.linsecond));
        mobileInput = (EditText) findViewById(R.id.numbertel);
        amountLabel = ((TextView) findViewById(R.id.lblcontactname));
        balanceLayout2 = ((LinearLayout) findViewById(R.id.linfbtns));
        offersScroll = ((HorizontalScrollView) findViewById(R.id.scrollfbtns));
        runOnUiThread(new Runnable() {
            public void run() {
                loadRecentMobiles();
            }
        });
        mobileInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                EditText editText = (EditText) findViewById(R.id.numbertel);
                InputFilter[] inputFilters = new InputFilter[1];
                inputFilters[0] = new InputFilter.LengthFilter(9);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 9) {
                            // Hide the keyboard
                            InputMethodManager imm = (InputMethodManager)
                                    getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                    }

                });

                String mobile = mobileInput.getText().toString();
                if (mobile.length() >= 2) {
                    if(!busy){
                        String check = mobile.substring(0, 2);
                        String checkSaba = mobile.substring(0, 1);
                        balanceLayout2.setVisibility(View.GONE);
                        if (check.equals("77")) {
                            applyOperatorTheme("yem");
                            filterFastButtons("yem");
                            for (View view : AppHelper.flattenViews(balanceLayout2)) {
                                if(null!=view.getTag()){
                                    if (!view.getTag().toString().contains("yem") && !view.getTag().toString().contains("rial") ) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        balanceLayout2.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        } else if (check.equals("73")) {
                            applyOperatorTheme("mtn");
                            filterFastButtons("mtn");
                        } else if (check.equals("71")) {
                            applyOperatorTheme("saba");
                            filterFastButtons("saba");
                            for (View view : AppHelper.flattenViews(balanceLayout2)) {
                                if(null!=view.getTag()){
                                    if (!view.getTag().toString().contains("sbay") && !view.getTag().toString().contains("saba")) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        balanceLayout2.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        }  else if (check.equals("70")) {
                            applyOperatorTheme("why");
                            filterFastButtons("why");
                        }  else if (check.equals("79")){
                            applyOperatorTheme("adenet");
                            filterFastButtons("adenet");
                        } else if (checkSaba.equals("0")) {
                            applyOperatorTheme("adsl");
                            filterFastButtons("adsl");
                            for (View view : AppHelper.flattenViews(balanceLayout2)) {
                                if(null!=view.getTag()){
                                    if (!view.getTag().toString().contains("adsl") && !view.getTag().toString().contains("line")) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        balanceLayout2.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }else{
                        balanceLayout2.setVisibility(View.VISIBLE);
                    }

                    applyButtonStyles();
                } else {
                    showFastButtons();
                    if(!busy){
                        clearProviderSelection();
                    }

                    balanceLayout2.setVisibility(View.VISIBLE);
                }

                if (mobile.length() == 9) {
                    showFormattedAmount(mobile);
                }
            }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!serviceKey.contains("yem")) return;
                if (billingMode.contains("gomla")) return;
                String amount = amountInput
                        .getText()
                        .toString();

                if (amount.equals("")) {
                    hintText.setText("");
                } else {
                    Double amountDouble = Double.parseDouble(amount);
                    amountDouble = amountDouble * 0.844D;
                    hintText.setText("المبلغ بعد خصم الضريبة الحكومية: " + String.format("%.2f", amountDouble) + " ريال");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        for(View view : AppHelper.flattenViews(balanceLayout2)){
            if(view instanceof TextView){
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.parseColor("#ffffff"));
                shape.setCornerRadius(15);
                shape.setStroke(2, Color.parseColor("#ffc107"));
                view.setBackgroundDrawable(shape);
            }
        }
        if (AppHelper.getAppPref(SadadActivity.this, "isyoug").equals("1")) {
            resultText.setVisibility(View.VISIBLE);
        }
        if(!database.tableExists(database.mobileOffersAction)|| database.countRows(database.mobileOffersAction)<=0){
            balanceCheckFlag = "1";
            loadMobileOffers();
            balanceCheckFlag = "0";
        }

    }
    public void deselectFastButton(TextView view){
        view.setTextColor(ContextCompat.getColor(this, R.color.black));
        view.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ContextCompat.getColor(this, R.color.white));
        shape.setCornerRadius(15);
        shape.setStroke(2, Color.parseColor("#ffc107"));
        view.setBackgroundDrawable(shape);
        String tagName = view.getTag().toString();
        if (tagName.contains("_selected")) {
            tagName = tagName.replace("_selected", "");
        }
        view.setTag(tagName);
        serviceKey = "";
        amountLayout.setVisibility(View.GONE);
        applyChildStyles(amountLayout);
        scrollView.setVisibility(View.GONE);
        gridLayout.removeAllViews();
    }
    public void filterFastButtons(String operator){
        hideControls();
        int childCount = balanceLayout2.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = balanceLayout2.getChildAt(i);
            if (view instanceof TextView) {
                String serviceName = view.getTag().toString().split("_")[0];
                if (serviceName.equals(operator)) {
                    TextView textView = (TextView) view;
                    scrollToView(offersScroll, view);
                    selectFastButton(textView);
                }
            }
        }
        if (operator.equals("line")) {
            titleText.setText("الهاتف الثابت");
        } else if (operator.equals("adsl")) {
            titleText.setText("والانترنت الارضي");
        }
    }
    public void showSabaUnitsFromCache(ArrayList<HashMap<String, String>>b) {
        if (b.size()>0 && categories!=null&&categories[0].equals("0")) {
            database.saveData(database.sabaAction, b);
            database.close();

        }

        gridLayout.removeAllViews();

        for ( HashMap<String, String> item : b) {
            String itemId=item.get("saba_id");
            String itemUnit=item.get("saba_unit");
            String itemPrice=item.get("saba_price")+"YER";
            if (this.operatorCode.equals("71"))
                itemPrice=item.get("saba_price")+"YER";
            String itemText=itemUnit+"-"+itemPrice;
            gridLayout.addView(createOfferButton(itemText,itemId));

        }
    }
    public String normalizeArabicDigits(String text) {
        if (text.contains("سبعه")) {
            text = text.replace("سبعه", "7");
        }
        if (text.contains("سبعة")) {
            text = text.replace("سبعة", "7");
        }
        if (text.contains("ثمانيه")) {
            text = text.replace("ثمانيه", "8");
        }
        if (text.contains("ثمانية")) {
            text = text.replace("ثمانية", "8");
        }
        if (text.contains("تسعة")) {
            text = text.replace("تسعة", "9");
        }
        if (text.contains("تسعه")) {
            text = text.replace("تسعه", "9");
        }
        if (text.contains("ثلاثه")) {
            text = text.replace("ثلاثه", "3");
        }
        if (text.contains("ثلاثة")) {
            text = text.replace("ثلاثة", "3");
        }
        if (text.contains("اربعه")) {
            text = text.replace("اربعه", "4");
        }
        if (text.contains("اربعة")) {
            text = text.replace("اربعة", "4");
        }
        if (text.contains("أربعه")) {
            text = text.replace("أربعه", "4");
        }
        if (text.contains("أربعة")) {
            text = text.replace("أربعة", "4");
        }
        if (text.contains("خمسه")) {
            text = text.replace("خمسه", "5");
        }
        if (text.contains("خمسة")) {
            text = text.replace("خمسة", "5");
        }
        if (text.contains("ستة")) {
            text = text.replace("ستة", "6");
        }
        if (text.contains("سته")) {
            text = text.replace("سته", "6");
        }
        if (text.contains("صفر")) {
            text = text.replace("صفر", "0");
        }
        if (text.contains("واحد")) {
            text = text.replace("واحد", "1");
        }
        if (text.contains("اثنين")) {
            text = text.replace("اثنين", "2");
        }
        return text;
    }
    public void hideControls(){
        typeGroup.setVisibility(View.GONE);
        mtnLayout.setVisibility(View.GONE);
        yemLayout.setVisibility(View.GONE);
        billFButton.setVisibility(View.GONE);
        yemLayout.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);

        hintText.setVisibility(View.GONE);
        hintText.setText("");
        offerSpinner.setVisibility(View.GONE);
        filterLayout.setVisibility(View.GONE);
        billSmsButton.setVisibility(View.GONE);
        categoryGroup.setVisibility(View.GONE);
        yougCheckBox.setVisibility(View.GONE);
    }


}
