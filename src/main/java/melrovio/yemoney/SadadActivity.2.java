package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.InputHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.SpeechPlayer;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.d;

public class SadadActivity extends AppCompatActivity implements ResponseListener {
    private String billingMode = "";
    private String operatorCode = "";
    private String selectedOfferId = "";
    private ArrayList<HashMap<String, String>> itemList;
    private double totalPrice = 0;
    private String balanceLimit = "100";
    public String accountCode = "";
    private String productInfo = "";
    private SpeechPlayer actionDispatcher;
    private d loadingDrawable;

    private HorizontalScrollView scrollView;
    private GridLayout gridLayout;
    private HorizontalScrollView offersScroll;
    private LinearLayout linoffersLayout;
    public CheckBox yougCheckBox;
    private Button lastButton;

    private TextView balanceText;
    private DatabaseHelper database;
    private String[] categories;
    private String serviceKey = "";
    private TextView hintView;
    private EditText amountInput;
    private Button checkButton;
    private TextView balanceResultText;
    private Spinner offerSpinner;
    private CheckBox addFeeCheckBox;
    private Button sendButton;
    private Button balanceButton;
    private Button queryButton;
    private EditText mobileInput;
    private ArrayList<HashMap<String, String>> bagaList;
    boolean busy = false;
    private Button solfaButton;
    private TextView statusText;
    public Button confirmButton;
    private String actionType = "";
    private Button actionButton;
    private Button billButton;

    private boolean autoClick = false;
    public boolean busy2 = false;

    private String maxAmount = "100";
    public Button confirmButton2;
    private LinearLayout amountLayout;
    private TextView amountLabel;
    private LinearLayout balanceLayout2;
    private String themeColor = "#01939f";


    @Override
    public void onResponse(String response, String tag, String... values) {
        categories = values;
        enablePayButton();

        String msg = "";

        try {
            JSONObject json = new JSONObject(response);

            String success = json.getString("success");
            String error = json.getString("error");
            msg = error;

            if(!success.equals("") && error.equals("")) {

                if (tag.equals("getplaysound")) {
                    if (json.has("content")) AppHelper.playSound(this, json.getString("content"));
                }

                if (tag.equals("getadslwliner")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showUnitItems(items);
                    statusText.setText("");
                }

                if (tag.equals("getmtn")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showMtnOffers(items);
                    statusText.setText("");
                }

                if (tag.equals("getwhy")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showWhyUnits(items);
                    statusText.setText("");
                }

                if (tag.equals("getadenet")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showAdenetOffers(items);
                    statusText.setText("");
                }

                if (tag.equals("getsaba")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showSabaUnitsFromCache(items);
                    statusText.setText("");
                }

                if (tag.equals("getsbay")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showSabaUnits(items);
                    statusText.setText("");
                }

                if (tag.equals("getmobile")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showMobileUnits(items);
                    statusText.setText("");
                }

                if (tag.equals("getsabaoffers")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showSabaOffers(items);
                    statusText.setText("");
                }

                if (tag.equals("getsbayoffers")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showSbayOffers(items);
                    statusText.setText("");
                }

                if (tag.equals("getmtnoffers")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showOffers2(items, "");
                    statusText.setText("");
                }

                if (tag.equals("getmobileoffers")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showOffers(items, "first");
                    statusText.setText("");
                }

                if (tag.equals("getmobileofferst")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(json);
                    showOffers(items, "");
                    statusText.setText("");
                }

                if (tag.equals("getbalance")) {
                    balanceResultText.setText(success);

                    if(this.categories!=null && this.categories[0].equals("0")) {
                        AppHelper.saveAppPref(this, tag, response);
                    }
                    return;
                }

                if (tag.equals("actionbaga")) {
                    statusText.setText(success + ". " + error);

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");

                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }
                }

                if (tag.equals("paidoffer")) {

                    notifyPaymentSuccess();
                    statusText.setText(error + ". " + success);

                    if (json.has("isinsert")) {
                        if (json.getString("isinsert").equals("1")) {
                            amountInput.setText("");
                        }
                    }

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                    AppHelper.showSimpleAlert(this, success, "ok");

                }

                if (tag.equals("post")) {
                    if (actionType.equals("bill")) {
                        notifyPaymentSuccess();
                        AppHelper.showSimpleAlert(this, success, "ok");

                    }
                    statusText.setText(Html.fromHtml(success));

                    if (json.has("isinsert")) {
                        if (json.getString("isinsert").equals("1")) {
                            amountInput.setText("");
                        }
                    }

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                    if (json.has("bagaprice") && json.get("bagaprice") != null && !json.get("bagaprice").toString().equals("0")) {
                        amountInput.setText(json.get("bagaprice").toString());
                    }

                }

                if (tag.equals("billbalance")) {
                    notifyPaymentSuccess();
                    statusText.setText(success + ". " + error);

                    if (json.has("isinsert")) {
                        if (json.getString("isinsert").equals("1")) {
                            amountInput.setText("");
                        }
                    }

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                    AppHelper.showSimpleAlert(this, success, "ok");

                }

                if (tag.equals("saba")) {

                    notifyPaymentSuccess();
                    statusText.setText(success + ". " + error);
                    AppHelper.showSimpleAlert(this, success, "ok");
                }

                if (tag.equals("sbay")) {

                    notifyPaymentSuccess();
                    statusText.setText(success + ". " + error);
                    AppHelper.showSimpleAlert(this, success, "ok");
                }

                if (tag.equals("querymbalance") && serviceKey.contains("yem")) {
                    AppHelper.removeLoader(this, loadingDrawable);

                    balanceLimit = json.getString("typepaid");
                    balanceText.append(Html.fromHtml(success));
                    statusText.setText("");
                    addFeeCheckBox.setVisibility(View.VISIBLE);

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                    boolean insertLater = false;
                    ArrayList<HashMap<String, String>> dataList = null;

                    if (!maxAmount.equals("100")) {
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.offersTable;
                        String[] args = new String[0];

                        if (maxAmount.equals("100") || maxAmount.equals("99")) {
                            query += " WHERE paidtype=? ";
                            args = new String[]{balanceLimit};
                        } else if (!balanceLimit.equals("100")) {
                            query += " WHERE paidtype=? and (type_id=? or type_id=0)  ";
                            args = new String[]{balanceLimit, maxAmount};
                        }

                        dataList = database.selectRows(query, args);
                        insertLater = true;
                    } else {
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.offersTable;
                        query += " WHERE paidtype=? ";
                        dataList = database.selectRows(query, new String[]{balanceLimit});
                    }

                    if (!insertLater) {
                        showOffers(dataList, "no");
                    } else {
                        showOffers(dataList, "end");
                    }

                    double balancevalue = 0;

                    if (json.has("balance"))
                        balancevalue = Double.parseDouble((json.get("balance").toString().split("\\."))[0]);
                    if (balancevalue >= 100) {
                        balanceText.append(Html.fromHtml(" | الرقم غير متسلف | "));
                    } else {
                        checkSolfa2();
                    }
                }

                if (tag.equals("querymoffer") && serviceKey.contains("yem")) {
                    AppHelper.removeLoader(this, loadingDrawable);

                    maxAmount = json.getString("typeid");
                    balanceText.append(Html.fromHtml(success));
                    statusText.setText("");
                    addFeeCheckBox.setVisibility(View.VISIBLE);

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                    JSONArray jsonArray = json.getJSONArray("offers");
                    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> keys = obj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = obj.get(key);
                                String strValue = value != null ? value.toString() : "";
                                map.put(key, strValue);
                            } catch (JSONException e) {
                                // Ignore invalid entries
                            }
                        }
                        dataList.add(map);
                    }

                    if (dataList.size() > 0)
                        showSubscriptions(dataList);

                    boolean insertLater = false;

                    if (!balanceLimit.equals("100")) {
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.offersTable;
                        String[] args = new String[0];

                        if (maxAmount.equals("100") || maxAmount.equals("99")) {
                            query += " WHERE paidtype=? ";
                            args = new String[]{balanceLimit};
                        } else if (!balanceLimit.equals("100")) {
                            query += " WHERE paidtype=? and (type_id=? or type_id=0)  ";
                            args = new String[]{balanceLimit, maxAmount};
                        }

                        dataList = database.selectRows(query, args);
                        insertLater = true;
                    } else {

                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.offersTable;
                        query += " WHERE (type_id=? or type_id=0) ";
                        dataList = database.selectRows(query, new String[]{maxAmount});

                    }

                    if (!insertLater) {
                        showOffers(dataList, "no");
                    } else {
                        showOffers(dataList, "end");
                    }

                }

                if (tag.equals("querybalance") && serviceKey.contains("yem")) {

                    showOffers(AppHelper.parseJsonData(json), "no");
                    balanceLimit = json.getString("typepaid");
                    balanceText.setText(Html.fromHtml(success));
                    statusText.setText("");
                    addFeeCheckBox.setVisibility(View.VISIBLE);

                    JSONArray jsonArray = json.getJSONArray("offers");
                    ArrayList<HashMap<String, String>> dataList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<String> keys = obj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = obj.get(key);
                                String strValue = value != null ? value.toString() : "";
                                map.put(key, strValue);
                            } catch (JSONException e) {
                                // Ignore invalid entries
                            }
                        }
                        dataList.add(map);
                    }

                    if (dataList.size() > 0)
                        showSubscriptions(dataList);

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                }

                if (tag.equals("addeditop")) {

                    notifyPaymentSuccess();

                    statusText.setText(success);
                    amountInput.setText("");
                    AppHelper.showSimpleAlert(this, success, "ok");
                }

                if (json.has("userbalance")) {
                    String bal = json.getString("userbalance");
                    if (!bal.equals(""))
                        AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                }

                if (tag.equals("billrial")) {

                    notifyPaymentSuccess();

                    statusText.setText(success);
                    amountInput.setText("");
                    AppHelper.showSimpleAlert(this, success, "ok");
                }
            }


            if (tag.equals("checksolfa")) {
                String isdef = json.getString("solfa");
                if (isdef.equals("2")) {
                    if (!addFeeCheckBox.isChecked()) {
                        addFeeCheckBox.setChecked(true);
                        totalPrice = totalPrice + 120;
                        amountInput.setText(String.valueOf(totalPrice));
                    }
                    balanceText.append(" |الرقم متسلف | ");
                } else {
                    balanceText.append(" |الرقم غير متسلف | ");
                }
            }
        } catch (Exception e) {
            msg = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        if (!msg.equals("")) {

            if (Arrays.asList("addeditop", "billbalance", "post", "paidoffer", "billrial").contains(tag)) {
                if (tag.equals("post")) {
                    if (actionType.equals("post")) {
                        if (!msg.contains("يبدوا ان لديك")) {
                            notifyPaymentFailure();
                        } else {
                            showDuplicateWarning();
                        }
                    }
                } else {
                    if (!msg.contains("يبدوا ان لديك")) {
                        notifyPaymentFailure();
                    } else {
                        showDuplicateWarning();
                    }
                }
            }
            Toast.makeText(this, "error:" + msg, Toast.LENGTH_SHORT).show();

            statusText.setText(msg);
            if (tag.equals("addeditop") || tag.equals("paidoffer") || tag.equals("saba") || tag.equals("sbay")
                    || tag.equals("billbalance") || (tag.equals("post") && actionType.equals("bill")) || tag.equals("billrial"))
                AppHelper.showSimpleAlert(this, msg, "no");
        }

        if (queryButton != null) queryButton.setEnabled(true);
        if (balanceButton != null) balanceButton.setEnabled(true);
        if (checkButton != null) checkButton.setEnabled(true);
        if (actionButton != null) actionButton.setEnabled(true);
        if (billButton != null) billButton.setEnabled(true);
        if (sendButton != null) sendButton.setEnabled(true);
        if (solfaButton != null && tag.equals("checksolfa")) solfaButton.setEnabled(true);
    }

    public void showMobileUnits(ArrayList<HashMap<String, String>> data) {
        if (data.size() > 0 && this.categories!=null && this.categories[0].equals("0")) {
            database.insertRows(database.mobileTable, data);
            database.close();
        }
        gridLayout.removeAllViews();
        for (HashMap<String, String> map : data) {
            String key = map.get("mobile_id");
            String title = map.get("mobile_unit");
            String price = map.get("mobile_price") + "YER";

            if (operatorCode.equals("77"))
                price = map.get("mobile_price1") + "YER";

            String offer = title + "-" + price;
            View item3 = createOfferButton(offer, key);
            gridLayout.addView(item3);
        }
    }

    public void showOffers(ArrayList<HashMap<String, String>> data, String tag) {
        offerSpinner.setSelection(0);
        resetSpinner(offerSpinner);
        bagaList = data;

        if (data.size() > 0 && !tag.equals("no") && !tag.equals("end") && this.categories!=null && this.categories[0].equals("0")) {
            database.insertRows(database.offersTable, data);
            database.close();
        }

        if (tag.equals("first") && (AppHelper.isNetworkAvailable(this)))
            return;
        if (!tag.equals("end") && (AppHelper.isNetworkAvailable(this)))
            return;

        gridLayout.removeAllViews();

        data.add(0, new HashMap<String, String>());

        InputHelper adapter = new InputHelper(this, R.layout.item_spin_offer, data, "mobileoffer");
        offerSpinner.setAdapter(adapter);

        offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {

                    try {
                        selectedOfferId = bagaList.get(position).get("id");
                        totalPrice = Double.parseDouble(bagaList.get(position).get("baga_price"));
                        if (addFeeCheckBox.isChecked()) {
                            totalPrice = totalPrice + 120;
                        }
                        amountInput.setText(String.valueOf(totalPrice));
                        hintView.setText("سيتم تسديد الرقم بملغ:" + totalPrice + ". يمكنك تعديل المبلغ!");


                    } catch (Exception e) {

                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (autoClick == true)
            offerSpinner.performClick();
        autoClick = false;

    }

    public void activeOffer(View view) {
        lastButton = ((Button) view);
        performBagaAction("New", findOfferValue(bagaList, selectedOfferId, "baga_key"), view);
    }

    public void setupScreen() {
        AppHelper.setupActionBar(this, "التسديدات", "sadad");
        initViews();

        loadBalance("");
        themeColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorBackMain));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    public void selectOptionById(int idx) {
        for (View v : AppHelper.flattenViews(linoffersLayout)) {
            if (v instanceof RadioButton) {
                int id = v.getId();

                if (id == idx) {
                    for (View vv : AppHelper.flattenViews(linoffersLayout)) {

                        if (vv instanceof RelativeLayout) {
                            CharSequence tag2 = vv.getContentDescription();
                            if (tag2 != null && tag2.toString().equals("cmvs_" + id)) {
                                vv.performClick();
                                Toast.makeText(this, "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();

                                actionDispatcher.playResourceThen("btnsactions", () -> {
                                    startVoiceInput(9);
                                    return null;
                                });

                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public void applyChildStyles(LinearLayout parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                deselectOffer((TextView) child, parent.getId() + "");
            }
        }
    }

    public void resetSelection(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        textView.setTag(textView.getTag().toString().replace("_selected", ""));
        selectedOfferId = "";
        productInfo = "";
    }


}
