package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.SpeechPlayer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;
import org.json.JSONObject;

import pl.droidsonroids.gif.d;

public class SadadActivity extends AppCompatActivity implements
        ResponseListener {
    private String serviceKey = "";
    private LinearLayout yemLayout;
    private LinearLayout mtnLayout;
    private LinearLayout menuLayout;
    private LinearLayout contentLayout;
    private LinearLayout linoffersLayout;
    private RadioGroup categoryGroup;
    boolean busy = false;
    private LinearLayout filterLayout;
    private LinearLayout amountLayout;
    private LinearLayout balanceLayout;
    private LinearLayout balanceLayout2;
    private LinearLayout headerLayout;
    private LinearLayout offersDialogLayout;
    private GridLayout gridLayout;
    private RadioGroup typeGroup;
    private RelativeLayout rootLayout;
    private EditText mobileInput;
    private Spinner offerSpinner;
    private EditText amountInput;
    private Button confirmButton;
    private Button activateButton;
    private Button queryButton;
    private Button checkButton;
    private Button balanceButton;
    private Button solfaButton;
    private Button addButton;
    private Button billButton;
    public Button secondaryButton;
    private Button billFButton;
    private Button billSmsButton;
    private Button billNButton;
    public Button damageButton;
    private Button lastButton;
    private Button actionButton;
    private TextView titleText;
    private TextView hintText;
    private TextView hintView;
    private TextView balanceText;
    private TextView balanceResultText;
    private TextView statusText;
    private TextView resultText;
    private TextView amountLabel;
    public CheckBox yougCheckBox;
    private String fallbackRef = "";
    private String billingMode = "";
    private String balanceCheckFlag = "0";
    private String operatorCode = "";
    private String selectedOfferId = "";
    private String[] categories;
    private ArrayList<HashMap<String, String>> offerList;
    private double totalPrice = 0.0;
    private String pendingAction = "";
    private String balanceLimit = "100";
    private DatabaseHelper database;
    private ArrayList<String> recentMobiles;
    private ArrayAdapter<String> recentMobilesAdapter;
    public String accountCode = "";
    private String productInfo = "";

    private String themeColor = "#01939f";
    private String actionType = "";
    private boolean autoClick = false;
    private AlertDialog.Builder mtnBuilder;
    private AlertDialog mtnDialog;

    private ArrayList<HashMap<String, String>> bagaList;

    public boolean busy2 = false;
    private SpeechPlayer actionDispatcher;
    private HorizontalScrollView scrollView;
    private CheckBox addFeeCheckBox;
    private HorizontalScrollView offersScroll;
    private String maxAmount = "100";
    private LinearLayout detailsLayout;
    private d loadingDrawable;

    private void fetchOffers() {
        String phone = mobileInput.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "1");
        params.put("mobile", phone);
        params.put("act", "queryoffer");
        params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
        balanceCheckFlag = "0";
        maxAmount = "100";
        String[] p = AppHelper.pairToArray("android/mobilenew", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "querymoffer");
        task.resultHandler = this;
        task.showLoading = false;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);


    }


    private void loadMobileOffers() {
        offerSpinner.setSelection(0);
        resetSpinner(offerSpinner);
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", balanceCheckFlag);
        balanceCheckFlag = "0";
        statusText.setText("جاري التنفيذ");
        String[] p = AppHelper.pairToArray("android/getMobileOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmobileoffers");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }

    private void loadMobileOffersAlt() {
        offerSpinner.setSelection(0);
        resetSpinner(offerSpinner);
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "0");
        statusText.setText("جاري التنفيذ");
        String[] p = AppHelper.pairToArray("android/getMobileOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getmobileofferst");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }


    private void queryBalance(View v) {
        offerSpinner.setSelection(0);
        resetSpinner(offerSpinner);
        String phone = mobileInput.getText().toString();
        if (!phone.equals("") && AppHelper.isNumeric(phone) && phone.length() == 9) {
            balanceLimit = "100";
            HashMap<String, String> params = new HashMap<>();
            params.put("isserver", "1");
            params.put("mobile", phone);
            params.put("act", "querybalance");
            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
            balanceCheckFlag = "0";
            balanceText.setText("");
            statusText.setText("جاري التنفيذ");
            lastButton = (Button) v;
            disablePayButton();
            String[] p = AppHelper.pairToArray("android/mobilenew", "POST");
            ServerRequestTask task = new ServerRequestTask(this, params, null, null, "querymbalance");
            task.resultHandler = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
            loadingDrawable = task.loadingIndicator;
            fetchOffers();
        } else {
            AppHelper.showMessageDialog(this, "", "قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    private final void scrollToView(HorizontalScrollView scrollView, View view) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                int itemLeft = view.getLeft();          // X position of the item inside parent
                int itemRight = view.getRight();        // Right side
                int scrollViewWidth = scrollView.getWidth();

                // Center the view
                int scrollX = (itemLeft + itemRight - scrollViewWidth) / 2;

                scrollView.smoothScrollTo(scrollX, 0);
            }
        });
    }

    // Hack to reset spinner via reflection
    public static void resetSpinner(Spinner spinner) {
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadSabaOffers() {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        params.put("isserver", balanceCheckFlag);
        balanceCheckFlag = "0";
        statusText.setText("جاري التحميل...");
        String[] p = AppHelper.pairToArray("android/getSbaYOffers", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null,
                "getsbayoffers");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }

    public void showOffersDialog() {
        if (mtnDialog == null) return;
        mtnDialog.show();
    }


    public void createOffersDialog() {
        View mview = getLayoutInflater().inflate(R.layout.layout_mtn, null);
        mtnBuilder = new AlertDialog.Builder(SadadActivity.this);
        linoffersLayout = (LinearLayout) mview.findViewById(R.id.linoffers);

        mtnBuilder.setView(mview);
        mtnDialog = mtnBuilder.create();
    }


    public void saveMobileNumber() {
        String phone = mobileInput.getText().toString(); //number
        if (AppHelper.isDigits(phone) && (phone.length() == 9 || phone.length() == 8)) {
            ContentValues values = new ContentValues();
            values.put("mobile", phone);
            boolean isexists = database.deleteRows("mobilenumstbl", "mobilenumstbl", phone);
            long id = database.insertValues(values, "mobilenumstbl");
            if (id > 0 && !isexists) {
                recentMobiles.add(phone);
                recentMobilesAdapter.add(phone);
                recentMobilesAdapter.notifyDataSetChanged();
            }
        }
    }

    public void loadRecentMobiles() {
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) mobileInput;

        if (recentMobiles == null)
            recentMobiles = new ArrayList<String>();

        ArrayList<LinkedHashMap<String, String>> records = database.rawQueryOrdered("select mobile from mobilenumstbl order by id desc limit 10000",
                new String[]{});

        if (records.size() > 0) {
            for (int i = 0; i < records.size(); i++) {
                recentMobiles.add(records.get(i).get("mobile"));
            }
        }

        recentMobilesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, recentMobiles);


        autoCompleteTextView.setThreshold(2); // Minimum number of characters before suggestions show
        autoCompleteTextView.setAdapter(recentMobilesAdapter);
    }


    public TextView createOfferButton(String text, String type) {
        TextView btn = new TextView(this);

        // Put the first two parts of the text on separate lines
        String[] parts = text.split("-");
        if (parts.length >= 2) {
            text = parts[0] + "\n" + parts[1];
        }

        btn.setText(text);
        btn.setPadding(20, 20, 20, 20);
        btn.setTextSize(18);
        btn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        btn.setTextColor(ContextCompat.getColor(this, R.color.black));
        btn.setTag(type + "_" + text);
        btn.setGravity(1 << 2);

        btn.setGravity(Gravity.CENTER);

        // Rounded background with an amber border
        GradientDrawable backButton = new GradientDrawable();
        backButton.setColor(ContextCompat.getColor(this, R.color.white)); // Background color
        backButton.setCornerRadius(15);   // Rounded corners
        backButton.setStroke(2, Color.parseColor("#ffc107")); // amber border

        btn.setBackgroundDrawable(backButton);

        // Set layout params
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(4, 4, 4, 4);
        btn.setLayoutParams(lp);

        int[] screenSize = AppHelper.getScreenSize(this);
        float minWidth = screenSize[0]/2;
        if(minWidth < 310){
            minWidth = minWidth - 30;
        }else{
            minWidth = 310;
        }
        btn.setMinWidth((int) minWidth);


        if(screenSize[0] >= (minWidth*3)){
            gridLayout.setColumnCount(3);
        }else{
            gridLayout.setColumnCount(2);
        }

        String offerText = text;
        // OnClickListener
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btn.getTag().toString().contains("selected")) {
                    resetSelection(btn);
                } else {
                    selectOffer(btn);
                    if (serviceKey.contains("adsl")) {
                        String[] parts = offerText.split("\n");
                        if (parts.length >= 2) {
                            String finalPart = parts[1].replace("YER", "");
                            amountInput.setText(finalPart);
                        }
                    } else if (serviceKey.contains("yem") && billingMode.contains("offer")) {

                        addFeeCheckBox.setVisibility(View.VISIBLE);

                        String price = findOfferValue(bagaList, type, "baga_price");
                        totalPrice = Double.parseDouble(price);
                        if (addFeeCheckBox.isChecked()) {
                            totalPrice += 120; // Add 120 when the checkbox is checked
                        }
                        amountInput.setText(String.valueOf(totalPrice));
                    }
                }
            }
        });
        return btn;

    }

    public String findOfferValue(ArrayList<HashMap<String, String>> mainlist, String id, String field) {
        if (mainlist != null && mainlist.size() > 0) {
            for (int i = 0; i < mainlist.size(); i++) {
                if (mainlist.get(i).get("id") != null && mainlist.get(i).get("id").equals(id)) {
                    return mainlist.get(i).get(field);
                }
            }
        }
        return "0";
    }


    public void verifyPassCode() {
        if (AppHelper.getAppPref(this, "ispass_code").equals("1")) {
            AppHelper.showPasscodeDialog(this, new LinkedHashMap<String, String>(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    setupScreen();
                    return null;
                }
            });
        } else {
            setupScreen();
        }
    }

    public void startVoiceInput(int rcode) {
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        if (am.isEnabled()) {
            return;
        }

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                "ar-EG");
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(i, rcode);
        } else {
            Toast.makeText(this, "جهازك لا يدعم ادخال الصوت!", Toast.LENGTH_SHORT).show();
        }
    }

    public void disableButton(Button btn) {
        if (btn != null) {
            btn.setEnabled(false);
            GradientDrawable bgButton = new GradientDrawable();
            bgButton.setColor(Color.parseColor("#cecece")); // Background color
            bgButton.setCornerRadius(15);   // Rounded corners
            bgButton.setStroke(2, Color.parseColor("#ffffff")); // light border

            btn.setBackgroundDrawable(bgButton);
        }
    }

    public void styleGridTexts(GridLayout grid) {
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = grid.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                deselectOffer(tv, "" + grid.getId());
            }
        }
    }

    public void styleLayoutChildren(LinearLayout layout) {
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);
            if (v instanceof Button) { //button
                v.setBackgroundColor(Color.parseColor(themeColor));
            } else if (v.getTag() != null) {
                String text = v.getTag().toString();
                if (text.equals("mobiletxt")) {
                    v.setBackgroundColor(Color.parseColor(themeColor));
                }

                if (text.equals("txtamttg")) {
                    v.setBackgroundColor(Color.parseColor(themeColor));
                }

                if (text.equals("mobileimg") || text.equals("voiceimg")) {
                    if (v instanceof ImageView) {
                        ImageView img = (ImageView) v;
                        img.setColorFilter(Color.parseColor(themeColor));
                    }
                }

            }
        }
    }

    public void filterOfferViews(LinearLayout layout, String[] filter) {
        //show/hide offers by type
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getTag().toString();
                String[] t = text.split("_");
                if (Arrays.asList(filter).contains(t[0])) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        }

    }


    public void selectOffer(TextView view) {
        styleGridTexts(gridLayout);
        view.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        view.setBackgroundColor(Color.parseColor(themeColor));
        String tag = view.getTag().toString();
        view.setTag(tag + "_selected");
        selectedOfferId = tag.split("_")[0];
        productInfo = tag;
    }

    public void deselectOffer(TextView view, String id) {
        view.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.black));
        view.setBackgroundColor(ContextCompat.getColor(SadadActivity.this, R.color.white));

        GradientDrawable bgButton = new GradientDrawable();
        bgButton.setColor(ContextCompat.getColor(SadadActivity.this, R.color.white)); // Background color
        bgButton.setCornerRadius(15);   // Rounded corners
        bgButton.setStroke(2, Color.parseColor("#ffc107")); // light amber border
        view.setBackgroundDrawable(bgButton);

        view.setTag(view.getTag().toString().replace("_selected", ""));

        if (id.equals("lintype")) {
            billingMode = "";
        }
    }

    public void loadBalance(String ishome) {
        String bal = AppHelper.getAppPref(this, "getbalance");
        if (!bal.equals("") && !ishome.equals("1")) {
            try {
                JSONObject jo = new JSONObject(bal);
                String res = jo.getString("success");
                balanceResultText.setText(res);
                return;
            } catch (Exception ignored) {

            }
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "1");
        balanceCheckFlag = "0";
        String[] p = AppHelper.pairToArray("android/getBalance", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getbalance");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }

    public void performBagaAction(String action, String bagaKey, View v) {
        lastButton = (Button) v;
        String phone = mobileInput.getText().toString();
        if (!phone.equals("") && AppHelper.isNumeric(phone) && phone.length() == 9) {
            statusText.setText("جاري تنفيذ العملية...");
            if (v != null) {
                actionButton = (Button) v;
                actionButton.setEnabled(false);
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("action", action);
            params.put("bagakey", bagaKey);
            params.put("mobile", phone);
            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
            disablePayButton();
            String[] p = AppHelper.pairToArray("android/actionBaga", "POST");
            ServerRequestTask task = new ServerRequestTask(this, params, null, null, "actionbaga");
            task.resultHandler = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
        } else {
            AppHelper.showMessageDialog(this, "", "قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

}
