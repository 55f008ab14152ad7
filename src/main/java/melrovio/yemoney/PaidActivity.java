/*
 * Lets the user top up a nine-digit mobile number and manage its bundles: the number is typed or
 * picked from contacts, queried for its offers, then paid for, billed, or sent as an SMS top-up.
 * Most actions put form values into a HashMap and start a ServerRequestTask on the thread pool
 * with a type tag, setting this activity as its resultHandler. onServerResponse then branches on
 * that tag to fill the offer spinner, the active-bundle list, the status and price texts and the
 * balance. The offer arrays, totalPrice and lastContactName are shared by the spinner listener,
 * the solfa handlers and the confirmation dialogs, so an offer-based action needs a querybalance
 * reply to have run populateOffers first.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.SmsSender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives every ServerRequestTask reply it starts through ResponseListener; the type tag passed
 * to each task decides which branch of onServerResponse handles the reply.
 */
public class PaidActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Request code passed to startActivityForResult by selectContactNumber, and matched again in
     * onActivityResult to recognise the contact-picker result.
     */
    public static int contactPickRequestCode = 409;
    /**
     * Extra ids delivered with the most recent response; only the getbalance branch reads them, to
     * decide whether the reply is cached.
     */
    private String[] lastResponseArgs;
    public EditText phoneInput;
    public Button queryBalanceButton;
    public EditText amountInput;
    public Spinner offerSpinner;
    /**
     * Filled from the "typepaid" field of querybalance and querybagat replies.
     */
    public String paidType = "";
    public TextView responseText;
    public TextView balanceText;
    public TextView mobileStatusText;
    public Button activeButton;
    public LinearLayout bagatListLayout;
    /**
     * Amount proposed for payment: the selected offer's price, plus 120 when the solfa box is
     * checked. It is recomputed by the spinner listener and clickSolfa, and increased in place by
     * a checksolfa reply.
     */
    public double totalPrice = 0.0;
    /**
     * offerNames, offerKeys and offerPrices are parallel arrays built by populateOffers, with
     * index 0 as the placeholder entry, so a spinner position indexes all three directly.
     */
    public String[] offerNames;
    public String[] offerKeys;
    public String[] offerPrices;
    public Button billBalanceButton;
    public Button checkSolfaButton;
    /**
     * Key and row view of the bundle whose cancel or renew button was pressed last, set by the row
     * listeners in showBagatList.
     */
    public String selectedOfferKey = "";
    public TextView phoneNameText;
    // متغير مؤقت لحفظ الاسم
    String lastContactName = "";
    public CheckBox solfaCheckBox;
    public Button confirmPaidButton;
    public TextView priceNoteText;
    public LinearLayout selectedOfferLayout;
    /**
     * Value sent as "isserver" by loadBalance; refreshMyData sets it to "1" and loadBalance resets
     * it to "0", so the flag applies to one request only.
     */
    private String serverFlag = "0";
    /**
     * Ensures the nested keyboard-hiding watcher is attached to the phone field only once, even
     * though its registering code runs on every text change.
     */
    private boolean phoneWatcherAdded = false;


    /**
     * Inserts separators into a compact digit string: "-" after indexes 3 and 5, a space after 7,
     * and ":" after 9 and 11. For example, "12345678901234" becomes "1234-56-78 90:12:34". An
     * empty string gives an empty result; the input must not be null.
     */
    public String formatDateTime(String digits) {
        String formatted = "";
        if (!digits.equals("")) {
            char[] arrChar = digits.toCharArray();
            for (int i = 0; i < arrChar.length; i++) {
                String section = String.valueOf(arrChar[i]);
                if (i == 3 || i == 5) {
                    section += "-";
                }
                if (i == 7) {
                    section += " ";
                }
                if (i == 9 || i == 11) {
                    section += ":";
                }
                formatted += section;
            }
        }
        return formatted;
    }

    /**
     * Must run right after setContentView, because every other method uses these fields. It also
     * installs the phone watcher that looks up the owner name.
     */
    public void bindViews() {
        balanceText = findViewById(R.id.txtbalance);
        phoneInput = findViewById(R.id.numbertel);
        queryBalanceButton = findViewById(R.id.btnQuery);
        responseText = findViewById(R.id.txtResponsebaga);
        offerSpinner = findViewById(R.id.listOffers);
        priceNoteText = findViewById(R.id.txtnoteprice);
        amountInput = findViewById(R.id.amount);
        solfaCheckBox = findViewById(R.id.checksolfa);
        confirmPaidButton = findViewById(R.id.btnConfirmpaid);
        mobileStatusText = findViewById(R.id.txtStatusMobile);
        activeButton = findViewById(R.id.btnActive);
        bagatListLayout = findViewById(R.id.listQueryBagat);
        billBalanceButton = findViewById(R.id.btnBillBalance);
        checkSolfaButton = findViewById(R.id.btnCheckSolfa);
        phoneNameText = findViewById(R.id.txtnametel);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the trimmed field holds exactly nine characters, a "getnametel" GET request
                // is sent with the number under the key "baseUrl". It fires again on each later
                // change that leaves nine characters.
                String phone = phoneInput.getText().toString().trim();
                if (phone.length() == 9) {
                    HashMap<String, String> postData = new HashMap<>();
                    postData.put("baseUrl", phone + "");
                    String[] endpoints = AppHelper.pairToArray("android/test", "GET");
                    ServerRequestTask serverRequestTask = new ServerRequestTask(PaidActivity.this, postData, null, null, "getnametel");
                    serverRequestTask.resultHandler = PaidActivity.this;
                    serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
                }
                EditText phoneText = findViewById(R.id.numbertel);
                // Caps the field at nine characters. The cap is only installed after the first
                // edit, so it does not limit anything before the user starts typing.
                InputFilter[] lengthFilters = new InputFilter[1];
                lengthFilters[0] = new InputFilter.LengthFilter(9);
                phoneInput.setFilters(lengthFilters);
                // The rest of this block runs once: it adds a second watcher that hides the soft
                // keyboard as soon as nine characters have been entered.
                if (phoneWatcherAdded) return;
                phoneWatcherAdded = true;
                phoneText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() == 9) {
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                        }
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Shared sender for the bundle actions "New", "Remove" and "Renew". It rejects anything that
     * is not exactly nine digits, then posts the action, key and number as type "actionbaga". The
     * active button stays disabled until onServerResponse re-enables it.
     */
    public void sendBagaAction(String action, String bagakey) {
        String phone = phoneInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseText.setText("جاري تنفيذ العملية...");
        activeButton.setEnabled(false);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("action", action);
        postData.put("bagakey", bagakey);
        postData.put("mobile", phone);
        String[] endpoints = AppHelper.pairToArray("android/actionBaga", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postData, null, null, "actionbaga");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
    }

    @Override
    public void onServerResponse(String response, String type, String... ids) {
        // Remembered before any branching so the getbalance branch can check the first id.
        lastResponseArgs = ids;
        // Owner-name lookup. A name containing "!", or a reply that cannot be parsed, falls back
        // to the device contacts. If that also yields nothing, the name label and lastContactName
        // are cleared. The method returns early, so no buttons are re-enabled here.
        if (type.equals("getnametel")) {
            try {
                JSONObject json = new JSONObject(response);
                String ownerName = json.getString("Name");
                if (!ownerName.contains("!")) {
                    phoneNameText.setText(ownerName);
                    lastContactName = ownerName;
                } else {
                    String contactName = AppHelper.lookupContactName(phoneInput.getText().toString().trim(), lastContactName, this);
                    if (!contactName.isEmpty()) {
                        phoneNameText.setText(contactName);
                        lastContactName = contactName;
                    } else {
                        phoneNameText.setText("");
                        lastContactName = "";
                    }
                }
            } catch (Exception ex) {
                String contactName = AppHelper.lookupContactName(phoneInput.getText().toString().trim(), lastContactName, this);
                if (!contactName.isEmpty()) {
                    phoneNameText.setText(contactName);
                    lastContactName = contactName;
                } else {
                    phoneNameText.setText("");
                    lastContactName = "";
                }
            }
            return;
        }
        String errorMessage = "";
        try {
            JSONObject json = new JSONObject(response);
            // getString throws when "success" or "error" is missing. The catch below then reports
            // the raw response as a read error.
            String success = json.getString("success");
            errorMessage = json.getString("error");
            // Failure reply: an empty success text or a non-empty error. paidoffer puts the error
            // first, while actionbaga and billbalance put the success text first. Other types show
            // only the error, through the check after the catch.
            if (success.equals("") || !errorMessage.equals("")) {
                if (type.equals("paidoffer")) {
                    responseText.setText(errorMessage + ". " + success);
                }
                if (type.equals("actionbaga")) {
                    responseText.setText(success + ". " + errorMessage);
                }
                if (type.equals("billbalance")) {
                    responseText.setText(success + ". " + errorMessage);
                }

            } else {
                // The balance query reply carries three parts: "data" (purchasable offers for the
                // spinner), "offers" (the number's active bundles) and an optional "userbalance".
                // Each JSON object is flattened into a String map, with values turned into text.
                if (type.equals("querybalance")) {
                    // json parse
                    JSONArray jsonArray = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> jsonList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<String, String>();
                        for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                            String key = it.next();
                            try {
                                Object value = item.get(key);
                                row.put(key, value != null ? value.toString() : "");
                            } catch (JSONException e) {
                            }
                        }
                        jsonList.add(row);
                    }
                    // With an empty "data" array the spinner keeps its previous offers, so the old
                    // offer arrays stay in use.
                    if (jsonList.size() > 0) {
                        populateOffers(jsonList);
                    }
                    paidType = json.getString("typepaid");
                    mobileStatusText.setText(success);
                    responseText.setText("");
                    // Payment controls are shown as soon as the query succeeds, before any offer
                    // is chosen.
                    showPaymentControls();
                    //show baga
                    JSONArray jsonArrayBaga = json.getJSONArray("offers");
                    ArrayList<HashMap<String, String>> jsonListBaga = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jsonArrayBaga.length(); i++) {
                        JSONObject item = jsonArrayBaga.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<String, String>();
                        for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                            String key = it.next();
                            try {
                                Object value = item.get(key);
                                row.put(key, value != null ? value.toString() : "");
                            } catch (JSONException e) {
                            }
                        }

                        jsonListBaga.add(row);
                    }
                    if (jsonListBaga.size() > 0) {
                        showBagatList(jsonListBaga);
                    }
                    //refresh user
                    if (json.has("userbalance")) {
                        String balance = json.getString("userbalance");
                        if (!balance.equals("")) {
                            AppHelper.updateBalanceDisplay(this, balance, balanceText);
                        }
                    }
                    //end refresh user
                }
                if (type.equals("paidoffer")) {
                    responseText.setText(errorMessage + ". " + success);
                    //refresh user
                    if (json.has("userbalance")) {
                        String balance = json.getString("userbalance");
                        if (!balance.equals("")) {
                            AppHelper.updateBalanceDisplay(this, balance, balanceText);
                        }
                    }
                    //end refresh user
                }
                if (type.equals("actionbaga")) {
                    responseText.setText(success + ". " + errorMessage);
                    //refresh user
                    if (json.has("userbalance")) {
                        String balance = json.getString("userbalance");
                        if (!balance.equals("")) {
                            AppHelper.updateBalanceDisplay(this, balance, balanceText);
                        }
                    }
                    //end refresh user
                }
                if (type.equals("billbalance")) {
                    responseText.setText(success + ". " + errorMessage);
                    //refresh user
                    if (json.has("userbalance")) {
                        String balance = json.getString("userbalance");
                        if (!balance.equals("")) {
                            AppHelper.updateBalanceDisplay(this, balance, balanceText);
                        }
                    }
                    //end refresh user
                }
                // Active-bundle query: the same flattening as querybalance, but only the "data"
                // list is drawn as bundle rows, with no spinner or payment controls.
                if (type.equals("querybagat")) {
                    // json parse
                    JSONArray jsonArray = json.getJSONArray("data");
                    ArrayList<HashMap<String, String>> jsonList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<String, String>();
                        for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                            String key = it.next();
                            try {
                                Object value = item.get(key);
                                row.put(key, value != null ? value.toString() : "");
                            } catch (JSONException e) {
                            }
                        }
                        jsonList.add(row);
                    }
                    if (jsonList.size() > 0) {
                        showBagatList(jsonList);
                    }
                    paidType = json.getString("typepaid");
                    mobileStatusText.setText(success);
                    responseText.setText("");
                }
                // The account-balance reply is written straight into the label. It is cached under
                // the preference key "getbalance" only when the first extra id is "0". The early
                // return skips the button re-enabling below.
                if (type.equals("getbalance")) {
                    balanceText.setText(success);
                    if (lastResponseArgs != null && lastResponseArgs[0].equals("0")) {
                        AppHelper.saveAppPref(this, type, response);
                    }
                    return;
                }
            }
            // Runs for success and failure replies alike. When the server reports solfa "2" and
            // the box is unchecked, the box is ticked and 120 is added to the current total. For
            // example, 500.0 becomes 620.0, shown as "620" in the amount field. An already ticked
            // box is left alone, so the 120 is not added twice.
            if (type.equals("checksolfa") && json.getString("solfa").equals("2")) {
                if (!solfaCheckBox.isChecked()) {
                    solfaCheckBox.setChecked(true);
                    totalPrice += 120;
                    priceNoteText.setText("سيتم تسديد الرقم بملغ:" + totalPrice + ". يمكنك تعديل المبلغ!");
                    amountInput.setText(BigDecimal.valueOf(totalPrice).stripTrailingZeros().toPlainString());
                }
            }
            //refresh user
            if (json.has("userbalance")) {
                String balance = json.getString("userbalance");
                if (!balance.equals("")) {
                    AppHelper.updateBalanceDisplay(this, balance, balanceText);
                }
            }
            //end refresh user
            if (json.has("isinsert") && json.getString("isinsert").equals("1")) {
                AppHelper.saveAppPref(this, "dataisserver", "1");
            }

        } catch (Exception e) {
            // Parse failure: the raw response is appended to the message so it is visible on
            // screen.
            errorMessage = "خطأ اثناء قراءة البيانات" + response;
        }
        // A non-empty error overrides whatever the type branches wrote into the response text.
        if (!errorMessage.equals("")) {
            responseText.setText(errorMessage);
        }
        // All action buttons are re-enabled after any handled reply, whichever one was disabled
        // when the request started.
        queryBalanceButton.setEnabled(true);
        confirmPaidButton.setEnabled(true);
        activeButton.setEnabled(true);
        billBalanceButton.setEnabled(true);
        checkSolfaButton.setEnabled(true);
    }

    /**
     * Rebuilds the three parallel offer arrays with a placeholder at index 0 (key "0", price "0").
     * Two offers, for example, give arrays of length 3. Each spinner label is the offer name
     * followed by " / " and its price, such as "X / 500".
     */
    public void populateOffers(ArrayList<HashMap<String, String>> jsonList) {
        offerKeys = new String[jsonList.size() + 1];
        offerNames = new String[jsonList.size() + 1];
        offerPrices = new String[jsonList.size() + 1];
        offerKeys[0] = "0";
        offerNames[0] = "اختر الباقة";
        offerPrices[0] = "0";
        if (jsonList.size() > 0) {
            int count = 1;
            for (int i = 0; i < jsonList.size(); i++) {
                HashMap<String, String> item = jsonList.get(i);
                String bagakey = item.get("baga_key");
                String baganame = item.get("baga_arname");
                String bagaprice = item.get("baga_price");
                baganame += " / " + bagaprice;
                offerNames[count] = baganame;
                offerKeys[count] = bagakey;
                offerPrices[count] = bagaprice;
                count++;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, offerNames);
        offerSpinner.setAdapter(adapter);
        offerSpinner.setVisibility(View.VISIBLE);
        // Choosing a real offer (any position except 0) sets totalPrice from its price, adds 120
        // if solfa is checked, writes the figure into the note and the amount field, and reveals
        // the payment controls. Picking the placeholder changes nothing.
        offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    totalPrice = Double.parseDouble(offerPrices[position]);
                    if (solfaCheckBox.isChecked()) {
                        totalPrice += 120;
                    }
                    priceNoteText.setText("سيتم تسديد الرقم بملغ:" + totalPrice + ". يمكنك تعديل المبلغ!");
                    // BigDecimal removes the ".0" that the double carries, so 620.0 becomes "620"
                    // in the editable amount. The note above keeps the raw double text.
                    amountInput.setText(BigDecimal.valueOf(totalPrice).stripTrailingZeros().toPlainString());
                    priceNoteText.setVisibility(View.VISIBLE);
                    solfaCheckBox.setVisibility(View.VISIBLE);
                    confirmPaidButton.setVisibility(View.VISIBLE);
                    amountInput.setVisibility(View.VISIBLE);
                    activeButton.setVisibility(View.VISIBLE);
                    billBalanceButton.setVisibility(View.VISIBLE);
                    checkSolfaButton.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Activates the offer at the spinner's current position. It relies on populateOffers having
     * filled offerKeys, and at position 0 it sends the placeholder key "0".
     */
    public void activeOffer(View v) {
        int counter = offerSpinner.getSelectedItemPosition();
        sendBagaAction("New", offerKeys[counter]);
    }

    public void showPaymentControls() {
        priceNoteText.setVisibility(View.VISIBLE);
        solfaCheckBox.setVisibility(View.VISIBLE);
        confirmPaidButton.setVisibility(View.VISIBLE);
        amountInput.setVisibility(View.VISIBLE);
        activeButton.setVisibility(View.VISIBLE);
        billBalanceButton.setVisibility(View.VISIBLE);
        checkSolfaButton.setVisibility(View.VISIBLE);

    }

    /**
     * Replaces the bundle list with one bordered row per active bundle: a label with the name and
     * formatted start and end dates, then cancel and renew buttons. Both buttons share one params
     * object of width 0 and weight 50, so each takes half the row.
     */
    public void showBagatList(ArrayList<HashMap<String, String>> jsonList) {
        bagatListLayout.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 50;
        for (HashMap<String, String> item : jsonList) {
            String offerId = item.get("offerId");
            String offerName = item.get("offerName");
            String offerStartDate = item.get("offerStartDate");
            offerStartDate = formatDateTime(offerStartDate);
            String offerEndDate = item.get("offerEndDate");
            offerEndDate = formatDateTime(offerEndDate);
            final LinearLayout offerRow = new LinearLayout(this);
            offerRow.setOrientation(LinearLayout.VERTICAL);
            TextView offerText = new TextView(this);
            Button cancelBtn = new Button(this);
            Button renewBtn = new Button(this);
            LinearLayout buttonsLayout = new LinearLayout(this);
            buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            buttonsLayout.setLayoutParams(layoutParams);
            cancelBtn.setLayoutParams(buttonParams);
            renewBtn.setLayoutParams(buttonParams);
            cancelBtn.setTextColor(Color.parseColor("#e20b4a"));
            renewBtn.setTextColor(Color.parseColor("#1b5e72"));
            offerText.setText(offerName + "/ start date:" + offerStartDate + "/ end date: " + offerEndDate);
            cancelBtn.setTag(offerId);
            cancelBtn.setText("الغاء");
            renewBtn.setText("تجديد");
            buttonsLayout.addView(cancelBtn);
            buttonsLayout.addView(renewBtn);
            offerRow.addView(offerText);
            offerRow.addView(buttonsLayout);
            offerRow.setBackgroundResource(R.drawable.bordershape);
            // Each listener captures its own row's offerId and layout. A null offerId shows an
            // error text instead of sending anything. On success the key and row are recorded only
            // after the request has been started.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String offerKey = null;
                    if (offerId != null) {
                        offerKey = offerId.toString();
                    }
                    if (offerKey != null) {
                        sendBagaAction("Remove", offerKey);
                        selectedOfferKey = offerKey;
                        selectedOfferLayout = offerRow;
                    } else {
                        responseText.setText("خطاء");
                    }
                }
            });
            renewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String offerKey = null;
                    if (offerId != null) {
                        offerKey = offerId.toString();
                    }
                    if (offerKey != null) {
                        sendBagaAction("Renew", offerKey);
                        selectedOfferKey = offerKey;
                        selectedOfferLayout = offerRow;
                    } else {
                        responseText.setText("خطاء");
                    }
                }
            });
            bagatListLayout.addView(offerRow);
        }
        responseText.setText("");
    }

    /**
     * Direct top-up: the number must be nine digits and the amount all digits and not "0". After
     * the user confirms, a "billbalance" request posts the number and amount. Cancelling sends
     * nothing and leaves the button enabled.
     */
    public void billBalance(View v) {
        final String phone = phoneInput.getText().toString();
        final String amount = amountInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if (!AppHelper.isDigits(amount) || amount.equals("0")) {
            responseText.setText("المبلغ غير صحيح");
            return;
        }
        // رسالة التأكيد: رقم الموبايل + المبلغ + الاسم
        String displayName = AppHelper.lookupContactName(phone, lastContactName, this);
        // A failed fresh lookup still shows the last name seen for this number, so the dialog
        // shows a name whenever one is known.
        String lineName = displayName.isEmpty() && !lastContactName.isEmpty() ? lastContactName : displayName;
        String confirmMessage = "سيتم تسديد الرقم:" + phone + ". بمبلغ: " + amount + "\n" + lineName + "\nهل توافق؟";
        // setIcon is called several times on this builder; the last call, with the system alert
        // icon, is the one that takes effect.
        new android.app.AlertDialog.Builder(this)
                .setTitle("تسديد رصيد يمن موبايل")
                .setMessage(confirmMessage)
                .setIcon(R.drawable.ic_warning)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        responseText.setText("جاري التحميل...");
                        billBalanceButton.setEnabled(false);
                        HashMap<String, String> postData = new HashMap<>();
                        postData.put("mobile", phone);
                        postData.put("amount", amount);
                        String[] endpoints = AppHelper.pairToArray("android/billBalance", "POST");
                        ServerRequestTask serverRequestTask = new ServerRequestTask(PaidActivity.this, postData, null, null, "billbalance");
                        serverRequestTask.resultHandler = PaidActivity.this;
                        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        /* User clicked cancel */
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * SMS top-up with the same checks as billBalance. Instead of calling the server, it opens the
     * SMS composer with an "@"-separated text carrying a hash, timestamp, number and amount.
     */
    public void billBalanceSms(View v) {
        final String phone = phoneInput.getText().toString();
        final String amount = amountInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if (!AppHelper.isDigits(amount) || amount.equals("0")) {
            responseText.setText("المبلغ غير صحيح");
            return;
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("سيتم تسديد مبلغ: " + amount + "  " + "ريال من رصيدك! للرقم " + phone + " هل توافق؟ ")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        long time = System.currentTimeMillis();
                        long timesecond = TimeUnit.MILLISECONDS.toSeconds(time);
                        // The hash input joins the current epoch seconds, the stored client token
                        // and the number, in that order. For example, seconds 1000, token "t" and
                        // number "123456789" give "1000t123456789". The same seconds value is also
                        // sent in clear text in the message.
                        String hashInput = timesecond + AppHelper.getClientInfo(PaidActivity.this).get("token") + phone;
                        String hashPassword = AppHelper.md5Hex(hashInput);
                        String smsText = "#" + "L" + "@" + hashPassword + "@" + timesecond + "@" + phone + "@" + amount + "@" + "0" + "@" + "Y";
                        SmsSender smsSender = new SmsSender();
                        Toast.makeText(PaidActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                        smsSender.openSmsComposer(PaidActivity.this, smsText);

                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        /* User clicked cancel */
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Requests the account balance. The current serverFlag is sent and then reset, so only the
     * call made through refreshMyData carries "1". The reply is handled by the getbalance branch.
     */
    public void loadBalance() {
        HashMap<String, String> postData = new HashMap<>();
        postData.put("isserver", serverFlag);
        serverFlag = "0";
        String[] endpoints = AppHelper.pairToArray("android/getBalance", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postData, null, null, "getbalance");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
    }

    /**
     * Asks the server about solfa for a valid nine-digit number. A reply with solfa "2" makes
     * onServerResponse tick the box and add 120 to the total.
     */
    public void checkSolfa(View v) {
        String phone = phoneInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseText.setText("جاري التحميل...");
        checkSolfaButton.setEnabled(false);
        HashMap<String, String> postData = new HashMap<>();
        postData.put("mobile", phone);
        String[] endpoints = AppHelper.pairToArray("android/checkSolfa", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postData, null, null, "checksolfa");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
    }

    /**
     * Recomputes the total from the selected offer's price, adding 120 when the box is checked and
     * removing it when the box is unchecked. At the placeholder position the price is 0, so the
     * total becomes 120 or 0. It needs populateOffers to have run, because it indexes offerPrices.
     */
    public void clickSolfa(View v) {
        int counter = offerSpinner.getSelectedItemPosition();
        totalPrice = Double.parseDouble(offerPrices[counter]);
        if (solfaCheckBox.isChecked()) {
            totalPrice += 120;
        }
        priceNoteText.setText("سيتم تسديد الرقم بملغ:" + totalPrice + ". يمكنك تعديل المبلغ!");
        amountInput.setText(BigDecimal.valueOf(totalPrice).stripTrailingZeros().toPlainString());
    }

    // Intercept touch events to hide keyboard when user taps outside of an EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            // Converts the raw screen point into the coordinate space of the focused view's
            // parent, so it can be compared with getLeft, getRight, getTop and getBottom. For
            // example, with left 20, a screen x of 50 and a raw x of 30, x becomes 0, which is
            // less than 20, so the tap is outside and the keyboard is hidden.
            float x = event.getRawX() + v.getLeft() - location[0];
            float y = event.getRawY() + v.getTop() - location[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                AppHelper.hideKeyboard(this);
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results from the contact picker are handled. The picked row's number
        // loses separators and the "+967" or "00967" prefix before it fills the phone field, whose
        // nine-character filter may then apply. The displayed name becomes lastContactName.
        if (resultCode == Activity.RESULT_OK && requestCode == contactPickRequestCode) {
            Uri contactData = data.getData();
            Cursor cursor = managedQuery(contactData, null, null, null, null);
            cursor.moveToFirst();
            String phoneNo = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    .replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
            phoneInput.setText(phoneNo);
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            phoneNameText.setText(name);
            lastContactName = name;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);
        // Views are bound before the login check, so the watcher and fields exist even on the path
        // that immediately leaves for LoginActivity.
        bindViews();
        if (!AppHelper.isClientLoggedIn(this)) {
            Intent loginIntent = new Intent();
            loginIntent.setClass(this, LoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // A client that is not logged in is sent to LoginActivity; the reorder flag brings an
            // existing instance to the front instead of creating a new one.
            finish();
            startActivity(loginIntent);
            return;
        }
        AppHelper.setupActionBar(this, "رصيد وباقات يمن موبايل", "paid");
        // The account balance is loaded on every creation of this screen for a logged-in client.
        loadBalance();
    }

    /**
     * Pays for the selected offer. The phone must be nine digits and a real offer must be chosen,
     * while the amount is sent as typed with no check, so the user's edit of the suggested total
     * is what is paid. The dialog title is the offer's spinner label, and confirming posts number,
     * amount and offer_key as "paidoffer".
     */
    public void paidOffer(View v) {
        final String phone = phoneInput.getText().toString();
        final String amount = amountInput.getText().toString();
        int counter = offerSpinner.getSelectedItemPosition();
        // The key is read before validation, so offerKeys must already be filled by a querybalance
        // reply.
        final String offerKey = offerKeys[counter];
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        if (offerKey.equals("0") || offerKey.equals("")) {
            responseText.setText("من فضلك اختر الباقة المطلوبة");
            return;
        }
        String title = "" + offerNames[counter];
        String displayName = AppHelper.lookupContactName(phone, lastContactName, this);
        String lineName = displayName.isEmpty() && !lastContactName.isEmpty() ? lastContactName : displayName;
        String message = "سيتم تسديد الرقم:" + phone + ". بمبلغ: " + amount + "\n" + lineName + "\nهل توافق؟";
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        confirmPaidButton.setEnabled(false);
                        responseText.setText("جاري التنفيذ...");
                        HashMap<String, String> postData = new HashMap<>();
                        postData.put("mobile", phone);
                        postData.put("amount", amount);
                        postData.put("offer_key", offerKey);
                        String[] endpoints = AppHelper.pairToArray("android/paidOffer", "POST");
                        ServerRequestTask serverRequestTask = new ServerRequestTask(PaidActivity.this, postData, null, null, "paidoffer");
                        serverRequestTask.resultHandler = PaidActivity.this;
                        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        /* User clicked cancel */
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Lists the number's active bundles through the "querybagat" reply. No button is disabled
     * here, so repeated taps each send a request.
     */
    public void queryBagat(View v) {
        String phone = phoneInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        responseText.setText("جاري التحميل...");
        HashMap<String, String> postData = new HashMap<>();
        postData.put("mobile", phone);
        String[] endpoints = AppHelper.pairToArray("android/queryBagat", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postData, null, null, "querybagat");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
    }

    /**
     * Queries the number's offers and status. The query button stays disabled until
     * onServerResponse re-enables it, and the reply fills the spinner, the bundle list and the
     * payment controls.
     */
    public void queryBalance(View v) {
        String phone = phoneInput.getText().toString();
        if (phone.equals("") || !AppHelper.isDigits(phone) || phone.length() != 9) {
            responseText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        queryBalanceButton.setEnabled(false);
        responseText.setText("جاري التحميل...");
        HashMap<String, String> postData = new HashMap<>();
        postData.put("mobile", phone);
        String[] endpoints = AppHelper.pairToArray("android/queryBalance", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, postData, null, null, "querybalance");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, endpoints);
    }

    /**
     * Asks for a balance reload with "isserver" set to "1" for this single request.
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadBalance();
    }

    /**
     * Opens the phone-contact picker only when AppHelper reports the contacts permission. Without
     * it the call simply returns. The pick is then handled in onActivityResult.
     */
    public void selectContactNumber(View v) {
        if (!AppHelper.hasContactsPermission(this)) return;
        Intent contactPickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickIntent, contactPickRequestCode);
    }
}
