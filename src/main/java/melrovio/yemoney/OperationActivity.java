/*
 * Drives one form screen for submitting a new operation or editing an existing one. The visible
 * inputs are set by a comma-separated field list, which comes from the launching intent or from
 * the server. Every dropdown, unit list, balance and detail text is fetched through
 * ServerRequestTask, and all replies return to onServerResponse, which dispatches on the task
 * name. A one-shot serverFlag is copied into each request as isserver and then reset; replies
 * echoing "0" as their first argument are cached locally. Submission goes through
 * validateAndSubmit, which posts the form and picked images, while billSms builds a hashed SMS
 * command and opens the SMS composer.
 */
package melrovio.yemoney;

import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.DetailTransformation;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.SmsSender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener so that every request started here reports back through
 * onServerResponse. The task name given to each ServerRequestTask is the only thing that tells the
 * replies apart, so a new request type needs both a new name and a matching branch there.
 */
public class OperationActivity extends AppCompatActivity implements ResponseListener {


    /**
     * Id of the item being edited; an empty value means a new submission. It is static, is cleared
     * in onCreate and is then set from the opitem_id extra. validateAndSubmit sends it as idget
     * and requires a photo only while it is empty.
     */
    public  static String itemId="";
    /**
     * Kept parallel to operationIds: entry i of one array names the operation whose id is entry i
     * of the other, as filled by setOperationList. The operation spinner listener maps the chosen
     * label back to its id through both arrays.
     */
    public static  String[] operationNames;
    public static  String[] operationIds;
    /**
     * Operation currently being filled in. It is static, cleared in onCreate before the extras are
     * read, and compared with fixed id strings in many places to pick unit loaders, fee rules and
     * the SMS type letter.
     */
    public static String operationId = "";


    /**
     * Comma-separated view id names, for example "tel,anothersum". applyVisibleFields shows the
     * matching views, and the loaders and validators test membership with substring checks, except
     * for qty, price and sumamount, which compare whole names.
     */
    public static String fieldList = "";
    public static LinearLayout wifiLayout;
    /**
     * The static view fields here are written by initViews and read by the static helpers
     * applyVisibleFields, setOperationList and setTarifList, which have no instance from which to
     * look views up.
     */
    public static Spinner tarifSpinner;
    public static Button scanSimButton;
    public static Button addButton;
    public static Spinner operationSpinner;
    /**
     * Record fetched for the edited item. fillItemForm reads its opitem_* keys, and the
     * gettypetarif branch reads its opitem_tarif_id to preselect the package once that list
     * arrives.
     */
    public static HashMap<String, String> lastItemData;
    public static TextView loaderView;
    /**
     * Ids of the tariff spinner entries in spinner order, with the placeholder "no" at index 0, so
     * tarifIds[selected position] is the chosen id.
     */
    public static String[] tarifIds;
    public static String[] tarifNames;
    public static ImageView contactButton;
    public static TextView submitStatusLabel;
    /**
     * Params map most recently built by validateAndSubmit, kept after the request is sent.
     */
    public static HashMap<String, String> lastFormData;



    View wifiAllView;
    View wifiAvailableView;
    LinearLayout addNumLayout;

    LinearLayout numsLayout;
    Dialog numsDialog;
    EditText selectedMobileInput;

    public CheckBox solfaCheck;

    public RadioButton simRadio;
    public RadioGroup unitsGroup;
    public RadioGroup payTypeGroup;
    public TextView nameTelLabel;
    public TextView balanceLabel;
    public String selectedExtra = null;
    String operationName = "";
    /**
     * Name shown for the entered phone number. It is passed to AppHelper.lookupContactName as the
     * current value and replaced with whatever that lookup or the server returns, or with "" when
     * neither finds one.
     */
    String contactName = "";
    public ImageLoader imageLoader;
    public LinearLayout photoRegLayout;
    public TextView percentLabel;
    private GridView imageGrid;
    /**
     * Local paths of compressed images taken from the gallery, the camera or the system picker.
     * Each addition rebinds imageGrid through a new LocalImageAdapter, and toFileArray turns the
     * list into upload files at submit time.
     */
    private ArrayList<String> imagePaths;

    private LinearLayout photoLayout;
    private EditText notesInput;
    public Spinner currencySpinner;
    public Spinner wifiNetworkSpinner;
    public Spinner wifiUnitSpinner;
    ArrayList<HashMap<String, String>> wifiNetworkList;
    ArrayList<HashMap<String, String>> wifiUnitList;
    ArrayList<HashMap<String, String>> currencyList;
    private Spinner birthDaySpinner;
    private Spinner birthMonthSpinner;
    private Spinner birthYearSpinner;
    private Spinner issueDaySpinner;
    private Spinner issueMonthSpinner;
    private Spinner issueYearSpinner;
    private LinearLayout issueDateLayout;
    private LinearLayout birthDateLayout;
    private  EditText customerNameInput;
    private EditText regNumberInput;
    private  EditText telInput;
    private boolean telWatched = false;//the keypad watcher of the tel field is added once
    private  EditText otherSumInput;
    private EditText simNumberInput;
    private LinearLayout operationTypeLayout;
    public LinearLayout ageTypeLayout;
    public RadioGroup ageTypeGroup;
    public Button galleryButton;
    public Button bagatButton;
    public Button cameraButton;
    public Spinner cityFromSpinner;
    public Spinner cityToSpinner;
    ArrayList<HashMap<String, String>> cityFromList;
    ArrayList<HashMap<String, String>> cityToList;
    public Spinner transportSpinner;
    ArrayList<HashMap<String, String>> transportList;
    public EditText ticketDateInput;
    public EditText ticketTimeInput;
    public EditText transNoInput;
    public EditText transNameInput;
    public EditText addressInput;
    public EditText senderInput;
    public EditText receiverInput;
    ArrayList<HashMap<String, String>> transferList;
    public Spinner transferSpinner;
    public Uri cameraUri;
    public Button selectImagesButton;
    public Dialog simDialog;
    public LinearLayout simNumbersLayout;
    public TextView simLoaderView;
    public EditText simSearchInput;

    private EditText quantityInput;
    private EditText priceInput;
    private EditText totalInput;

    private DatabaseHelper dbHelper;
    /**
     * Extra arguments echoed back with the latest reply. When the first one is "0", the list
     * handlers save the received rows through dbHelper, and the balance branch saves the raw reply
     * in app preferences.
     */
    private String[] lastTaskArgs;
    /**
     * One-shot value sent as isserver. Each loader copies it into its params and resets it to "0",
     * so setting it to "1" just before a call affects only that call. refreshMyData relies on this
     * by setting it again before every loader.
     */
    private String serverFlag = "0";

    /**
     * Current date captured by selectDate as the picker's starting values. Calendar months are
     * zero-based, so pickMonth runs from 0 to 11.
     */
    private int pickYear;
    private int pickMonth;
    private int pickDay;
    /**
     * Request codes that onActivityResult uses to tell results apart. The camera uses the literal
     * 1888, and barcode scans are recognised by IntentIntegrator itself.
     */
    private final int galleryRequestCode = 1520;
    public static int contactPickRequest = 409;


    private final int pickRequestCode = 2630;
    /**
     * Opens the in-app multi-select gallery. Its result comes back under galleryRequestCode, with
     * the chosen paths joined by "|" in the "data" extra.
     */
    private View.OnClickListener galleryClickListener = (new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(OperationActivity.this, custom_gallery.class);
            startActivityForResult(i, galleryRequestCode);
        }
    });
    public String serviceType = "";

    private  EditText agentSimInput;
    private Button billSmsButton;
    private TextInputLayout addNumInputLayout;
    public String extraValue = "";

    private String detailHtml;
    private TextView detailLabel;
    /**
     * First row of the getopdetail reply. While it is non-null, validateAndSubmit shows a
     * confirmation dialog built from its name and price keys before posting.
     */
    private HashMap<String, String> operationDetail;

    /**
     * Starting text of the price field. onCreate sets it from the opprice extra before initViews
     * copies it into priceInput, so those two steps must stay in that order.
     */
    private String defaultPrice = "0";

    /**
     * Camera capture. A new MediaStore row is inserted first so the camera app can write the
     * full-size image to cameraUri through EXTRA_OUTPUT. onActivityResult later resolves that uri
     * to a file path under request code 1888.
     */
    private View.OnClickListener cameraClickListener = (new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            // Returns without launching when the helper reports the permission is not granted, so
            // the user has to tap again after granting it.
            boolean allowed = AppHelper.requestCameraPermission(OperationActivity.this);
            if (!allowed) {
                return;
            }


            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            cameraUri = getContentResolver()
                    .insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(intent,
                    1888);

        }

    });


    /**
     * Click handler for the rows of the SIM search dialog. Each row's tag holds its number, which
     * is copied into the SIM field, and the dialog is dismissed.
     */
    public View.OnClickListener tagClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            String num = view.getTag().toString();
            simDialog.dismiss();
            simNumberInput.clearFocus();
            simNumberInput.setText(num);
            simNumberInput.clearFocus();
            simDialog.dismiss();

        }
    };

    /**
     * Requests the package list for the tariff spinner. Like the other loaders, it sends
     * serverFlag as isserver and then resets it; the reply arrives as gettypetarif and fills
     * tarifIds and tarifNames.
     */
    private void loadTarifTypes() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getTypesTarif", "POST");

        ServerRequestTask getTypesTarifTask = new ServerRequestTask(this, params, null, null, "gettypetarif");
        getTypesTarifTask.resultHandler = this;
        getTypesTarifTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Fetches the field list for operationId when an existing item is opened. The getfieldsop
     * reply replaces fieldList, then reruns applyVisibleFields and loadDependentLists.
     */
    private void loadOperationFields() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("operation_id", operationId);
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getFields", "POST");

        ServerRequestTask getFieldsTask = new ServerRequestTask(this, params, null, null, "getfieldsop");
        getFieldsTask.resultHandler = this;
        getFieldsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Permission gate checked at the start of billSms. It returns true without testing anything,
     * so billSms continues straight to validation.
     */
    private boolean isPermitted() {
        return true;
    }

    /**
     * Reads the path stored in the MediaStore DATA column for a content uri. onActivityResult uses
     * it to turn the camera's output uri into a file that can be compressed.
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        String picturePath = cursor.getString(columnIndex);
        cursor.close();
        return picturePath;

    }
    /**
     * Renders detailHtml as styled text. LinkMovementMethod makes its embedded links tappable, and
     * DetailTransformation is applied to the displayed text.
     */
    public void showDetail(){
        detailLabel.setText(Html.fromHtml(detailHtml));
        detailLabel.setMovementMethod(LinkMovementMethod.getInstance());
        detailLabel.setTransformationMethod(new DetailTransformation());
        detailLabel.setMovementMethod(LinkMovementMethod.getInstance());


    }
    /**
     * Searches SIM numbers matching the given text. The dialog's loader is shown and the old rows
     * are removed at once; the getsimnumbers reply fills simNumbersLayout and hides the loader
     * again.
     */
    public void  loadSimNumbers(CharSequence numbersim){
        simLoaderView.setVisibility(View.VISIBLE);
        simNumbersLayout.removeAllViews();

        HashMap<String, String> params = new HashMap<String, String>();
        Map<String, String> clientInfo =  AppHelper.getClientInfo(this);
        params.put("client_id",clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);
        params.put("numbersim",numbersim.toString());
        String[] data = AppHelper.pairToArray("android/getSimNumbers", "POST");

       ServerRequestTask getSimNumbersTask = new ServerRequestTask(this, params, null, null, "getsimnumbers");
        getSimNumbersTask.resultHandler = this;
        getSimNumbersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    /**
     * Shows the balance from the cached getbalance reply unless isserver is "1" or nothing is
     * cached. Example: the cache holds {"success":"1500",...} and isserver is "" → the label shows
     * 1500 and no request is sent. A cache that fails to parse falls through to a server request.
     */
    public void loadBalance(String isserver) {

        String response = AppHelper.getAppPref(this, "getbalance");
        if (!response.equals("") && !isserver.equals("1")) {
            try {
                JSONObject resultObj = new JSONObject(response);

                String success = resultObj.getString("success");
                balanceLabel.setText(success);
                return;


            } catch (Exception e) {

            }
        }

        HashMap<String, String> params = new HashMap<String, String>();
        // The request always carries isserver "1"; serverFlag is only reset here and is never
        // read.
        params.put("isserver", "1");
        this.serverFlag = "0";
        String[] data = AppHelper.pairToArray("android/getBalance", "POST");

        ServerRequestTask getBalanceTask = new ServerRequestTask(this, params, null, null, "getbalance");

        getBalanceTask.resultHandler = this;
        getBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    /**
     * Asks the server for the commission on an amount sent to a phone number. prfx is added only
     * when it is non-null (the operation 281 path passes "711"), and the reply's data string goes
     * straight into percentLabel.
     */
    public void loadPercent(String amount, String tel, String prfx) {
        HashMap<String, String> params = new HashMap<String, String>();
        Map<String, String> clientInfo = AppHelper.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);
        params.put("price", amount);
        params.put("tel", tel);
        if (prfx!=null){params.put("prfx",prfx);}
        String[] data = AppHelper.pairToArray("android/getPercent", "POST");
        ServerRequestTask getPercentTask = new ServerRequestTask(this, params, null, null, "getpercent");
        getPercentTask.resultHandler=this;
        getPercentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);


    }

    /**
     * Single callback for every request. The phone-name lookup is handled first and returns early.
     * Every other reply must hold both success and error keys: getString throws when a key is
     * missing, and the outer catch turns that into the read-error message.
     */
    @Override
    public void onServerResponse(String response, String task, String... args) {

        // Stored before any branch runs, so that the list handlers called below can check the
        // echoed arguments when deciding whether to cache.
        this.lastTaskArgs = args;

        if (task.equals("getnametel")) {
            try {
                JSONObject resultObj = new JSONObject(response);

                String name = resultObj.getString("Name");
                // A name containing "!" is treated as a not-found reply, so the local contacts
                // lookup is tried instead.
                if (!name.contains("!")) {
                    nameTelLabel.setText(name);
                } else {
                    name = AppHelper.lookupContactName(telInput.getText().toString().trim(), this.contactName, this);
                    if (!name.isEmpty()) {
                        nameTelLabel.setText(name);
                    } else {
                        nameTelLabel.setText("");
                        name = "";
                    }
                }
                this.contactName = name;


            } catch (Exception e) {
                // A reply that cannot be parsed also falls back to the local contacts lookup, so
                // the label still shows a device contact's name when one matches.
                String name =  AppHelper.lookupContactName(telInput.getText().toString().trim(),this.contactName,this);
                if (!name.isEmpty()) {
                    nameTelLabel.setText(name);
                } else {
                    nameTelLabel.setText("");
                    name = "";
                }
                this.contactName = name;
            }
            return;
        }

        String error = "";

        try {
            JSONObject resultObj = new JSONObject(response);

            String success = resultObj.getString("success");

            error = (resultObj.getString("error"));

            // The branches below run only when success is non-empty and error is empty. Otherwise
            // the error handling after this block shows error.
            if (!success.equals("") && error.equals("")) {

                if (task.equals("getbalance")) {

                    balanceLabel.setText(success);
                    // Caches the raw reply under the task name, which is the same key loadBalance
                    // reads back.
                    if (this.lastTaskArgs!=null && this.lastTaskArgs[0].equals("0")) {
                        AppHelper.saveAppPref(this, task,response);
                    }

                    return;
                }
                if (task.equals("getopdetail")){
                    ArrayList<HashMap<String, String>> data = AppHelper.parseJsonData(resultObj);
                    this.showDetailFrom(data);
                }
                if (task.equals("getDataItem")) {

                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    // Only the first record is used, and all its values are copied as strings.
                    if (dataObj.length() > 0) {
                        JSONObject firstObj = dataObj.getJSONObject(0);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        // getString throws when opitem_id is absent, so a record without it ends
                        // in the generic read-error message instead of filling the form.
                        firstObj.getString("opitem_id");
                        Iterator<String> keys = firstObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, firstObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);

                    }
                    if (resData.size() > 0) {
                        this.lastItemData = resData.get(0);
                        this.fillItemForm(resData.get(0));

                    } else {

                        // An empty data array leaves the form untouched and reports this message
                        // through the error path below.
                        error = "لا توجد بيانات متطابقة";
                    }

                }
                // Each array branch flattens every JSON object into a string map, with values
                // taken through toString, and hands the list to its display method. Here the
                // offers go to showSabaOffers, which rebuilds unitsGroup.
                if (task.equals("getsabaoffers")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showSabaOffers(resData);
                }
                // Offers for operation 180, displayed by showWhyMaxOffers as radio buttons whose
                // view ids are the offer ids.
                if (task.equals("getwhymax")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showWhyMaxOffers(resData);
                }
                // ADSL rows go to showAdslOffers. An error reply for this task clears unitsGroup
                // instead.
                if (task.equals("getadsl")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showAdslOffers(resData);
                }
                // Network rows replace wifiNetworkList through setWifiNetworks, which puts a
                // placeholder first in the spinner.
                if (task.equals("getnetworks")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.setWifiNetworks(resData);
                }
                // Rows for the numbers dialog. showMobileNums expects numsLayout to exist, which
                // holds once showNumsDialog has run.
                if (task.equals("getmobilenums")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showMobileNums(resData);
                }

                // Units of the selected network. An error reply for this task clears wifiUnitList
                // instead and rebuilds the spinner with only its placeholder.
                if (task.equals("getwifiunits")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.setWifiUnits(resData);
                }
                // Departure times for the chosen route. An error reply calls showAvailTimes(null),
                // which shows the no-times message.
                if (task.equals("getavailtime")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showAvailTimes(resData);
                }
                // Currency rows go to setCurrencyList; validateAndSubmit later indexes them at
                // spinner position minus one.
                if (task.equals("getcurrency")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.setCurrencyList(resData);
                }
                if (task.equals("gettransport")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.setTransportList(resData);
                }
                if (task.equals("gettransfers")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.setTransferList(resData);
                }
                // One city list feeds both the from and the to spinners, and each spinner gets its
                // own placeholder.
                if (task.equals("getcity")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.setCityFromList(resData);
                    this.setCityToList(resData);
                }
                // A placeholder with op_id "no" is put first, so spinner position 0 means nothing
                // is chosen. The spinner listener clears operationId when it is selected.
                if (task.equals("getoperations")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    HashMap<String,String> map=new HashMap<String,String>();
                    map.put("op_name","اختر نوع العملية");
                    map.put("op_id","no");
                    resData.add(map);
                    for (int i = 0; i < dataObj.length(); i++) {
                        HashMap<String,String> dataMap =new HashMap<String, String>();
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        String opName = jsonObj.getString("operation_name");
                        String opId = jsonObj.getString("operation_id");
                        dataMap.put("op_name", opName);
                        dataMap.put("op_id", opId);
                        resData.add(dataMap);
                    }
                    this.setOperationList(this,resData);
                }
                // Units for phone prefix "73" under operation 126, shown by showMtnUnits.
                if (task.equals("getmtn")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showMtnUnits(resData);
                }
                // Offers with parent rows, shown by showOffersWithParents as category headers
                // followed by their selectable offers.
                if (task.equals("getmtnoffers")) {

                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showOffersWithParents(resData);
                }

                if (task.equals("getwhy")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showWhyOffers(resData);
                }
                // The commission text is shown exactly as the server sends it.
                if (task.equals("getpercent")) {
                    String percentValue = resultObj.getString("data");
                    percentLabel.setText(percentValue);
                }
                // The transport price reply is shown in a message dialog rather than written into
                // a field.
                if (task.equals("gettransportprice")) {
                    String title = "تذاكر السفر";
                    String price = resultObj.getString("data");
                    AppHelper.showMessageDialog(this, title, "" + price);
                }
                if (task.equals("getsaba")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showSabaUnits(resData);
                }
                if (task.equals("getmobile")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        HashMap<String, String> dataMap = new HashMap<String, String>();
                        Iterator<String> keys = jsonObj.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {

                                dataMap.put(key, jsonObj.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        resData.add(dataMap);
                    }
                    this.showMobileUnits(resData);
                }
                // Same placeholder scheme as the operations list, using tarif_id "no". billSms and
                // validateAndSubmit refuse to continue while the placeholder is selected.
                if (task.equals("gettypetarif")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<HashMap<String, String>> resData = new ArrayList<HashMap<String, String>>();

                    HashMap<String,String> map=new HashMap<String, String>();
                    map.put("tarif_name","اختر نوع الباقة");
                    map.put("tarif_id","no");
                    resData.add(map);
                    for (int i = 0; i < dataObj.length(); i++) {
                        HashMap<String,String> dataMap =new HashMap<String, String>();
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        String tarifName = jsonObj.getString("tarif_name");
                        String tarifId = jsonObj.getString("tarif_id");
                        dataMap.put("tarif_name", tarifName);
                        dataMap.put("tarif_id", tarifId);
                        resData.add(dataMap);
                    }
                    this.setTarifList(this,resData);
                    // When editing, the saved package is selected once the list exists. indexOf
                    // gives -1 if the saved id is missing from the list.
                    if (!itemId.equals("") && this.lastItemData != null) {
                        this.tarifSpinner.setSelection(Arrays.asList(tarifIds).indexOf(this.lastItemData.get("opitem_tarif_id")));
                    }
                    if (resData.size()>0 && this.lastTaskArgs!=null && this.lastTaskArgs[0].equals("0")) {
                        this.dbHelper.saveTable(this.dbHelper.tarifAction,resData);

                        this.dbHelper.close();
                    }

                }

                // Replaces the field list with the server's list for the edited operation, then
                // reapplies visibility and reloads the dependent lists.
                if (task.equals("getfieldsop")) {
                    JSONObject dataObj = resultObj.getJSONObject("data");
                    this.fieldList = dataObj.getString("operation_fields");
                    applyVisibleFields(this);
                    this.loadDependentLists();

                }
                // Successful submission: shows the server's message, then replaces this screen
                // with OpsActivity and passes isserver "1".
                if (task.equals("addeditop")) {
                    try {
                        String appName = getResources().getString(R.string.app_name);
                        String content = appName + ", " + success + "\n";
                        Toast.makeText(this, "" + success, Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.putExtra("isserver","1");
                        intent.setClass(this, OpsActivity.class);
                        this.finish();
                        startActivity(intent);

                    } catch (Exception ex) {

                    }
                }
                // Any successful reply may carry an updated balance, which is shown through
                // AppHelper.updateBalanceDisplay.
                if (resultObj.has("userbalance")) {
                    String userBalance = resultObj.getString("userbalance");
                    if (!userBalance.equals("")) {
                        AppHelper.updateBalanceDisplay(this, userBalance, this.balanceLabel);

                    }

                }
                // Only simlist_number is taken from each row; showSimNumbers turns each number
                // into a tappable row.
                if (task.equals("getsimnumbers")) {
                    JSONArray dataObj = resultObj.getJSONArray("data");
                    ArrayList<String> resData = new ArrayList<String>();

                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONObject jsonObj = dataObj.getJSONObject(i);
                        resData.add(jsonObj.getString("simlist_number"));
                    }


                    this.showSimNumbers(resData);

                }
                // The transfer commission reply, shown as the success text followed by the error
                // text in a dialog.
                if (task.equals("getprcntsm")) {

                    AppHelper.showMessageDialog(this, "ارسال حوالة", success + " "+ error);
                }
            }
        } catch (Exception ex) {
            // Any exception in the success branch ends here with the read-error message, including
            // a non-numeric unit id in the show methods.
            error = "خطأ اثناء قراءة البيانات";
        }
        // Submission errors go to the status label under the form; all other errors are shown as a
        // toast.
        if (!error.equals("")) {
            if (task.equals("addeditop")) {
                this.submitStatusLabel.setText(error);
            } else {
                Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
            }
            if (task.equals("getsimnumbers")){

            }
            // A failed unit load empties the unit list and spinner, so no unit from an earlier
            // network stays selectable.
            if (task.equals("getwifiunits")) {
                this.wifiUnitList.clear();
                this.setWifiUnits(this.wifiUnitList);
            }
            if (task.equals("getavailtime")) {
                this.showAvailTimes(null);
            }
            if (task.equals("getadsl")) {
                this.unitsGroup.removeAllViews();
            }
        }else{
            // A successful submission closes this screen.
            if (task.equals("addeditop")) {
                this.finish();
            }
        }

        // Runs for every task except getnametel: it hides the shared loader, re-enables the wifi
        // buttons disabled while loading, and shows the submit button again.
        OperationActivity.loaderView.setVisibility(View.GONE);
        if(task.equals("getDataItem")||task.equals("getoperations")||task.equals("getfieldsop")){
            addButton.setVisibility(View.VISIBLE);
        }
        if (task.equals("getsimnumbers")){this.simLoaderView.setVisibility(View.GONE);}
        if (wifiAllView!=null){wifiAllView.setEnabled(true);}
        if (wifiAvailableView!=null){wifiAvailableView.setEnabled(true);}
        addButton.setVisibility(View.VISIBLE);

    }

    /**
     * Offers for operation 180. Rows are cached when the first echoed argument is "0". Each row
     * becomes a radio button whose view id is the offer id, so getCheckedRadioButtonId returns the
     * offer id directly.
     */
    public void showWhyMaxOffers(ArrayList<HashMap<String, String>> resData) {
        if (resData.size()>0 && this.lastTaskArgs!=null && this.lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable("getwhymax",resData);
            this.dbHelper.close();
        }


        this.unitsGroup.removeAllViews();


        for (HashMap<String, String> map : resData) {
            String unitId = map.get("id");
            String unitTitle = map.get("offer_name");
            String unitPrice = map.get("offer_price") + "YER";


            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "/ " + unitPrice);
            // parseInt throws for a non-numeric id, which ends in onServerResponse's read-error
            // message.
            unitView.setId(Integer.parseInt(unitId));
            this.unitsGroup.addView(unitView);
        }
    }
    /**
     * Copies a fetched record into the form for editing. It also switches operationId to the
     * record's operation, which later branches compare against.
     */
    public void fillItemForm(HashMap<String, String> data) {
        this.lastItemData = data;
        this.operationId = this.lastItemData.get("opitem_operation_id");
        String tarifId = this.lastItemData.get("opitem_tarif_id");
        // With no tariff list yet, index 0 (the placeholder) is selected; the gettypetarif reply
        // selects the saved package later.
        int index = tarifIds == null ? 0 : Arrays.asList(tarifIds).indexOf(tarifId);
        this.tarifSpinner.setSelection(index);

        String customerValue = this.lastItemData.get("opitem_name");
        this.customerNameInput.setText(customerValue);

        String anotherSum=this.lastItemData.get("opitem_anothersum");

        // Solfa is checked only when opitem_anothersum is a positive integer: "120" checks it,
        // while "0" or "" leaves it unchanged.
        if (anotherSum!=null && anotherSum.equals("") == false && AppHelper.isDigits(anotherSum)==true && Integer.parseInt(anotherSum)>0){
            this.solfaCheck.setChecked(true);
        }

        this.senderInput.setText(this.lastItemData.get("opitem_sender"));
        this.receiverInput.setText(this.lastItemData.get("opitem_receiver"));
        this.addressInput.setText(this.lastItemData.get("opitem_address"));
        this.transNoInput.setText(this.lastItemData.get("opitem_transno"));
        this.transNameInput.setText(this.lastItemData.get("opitem_transname"));

        String numberReg = this.lastItemData.get("opitem_number_reg");
        this.regNumberInput.setText(numberReg);

        String tel = this.lastItemData.get("opitem_tel");
        this.telInput.setText(tel);

        this.otherSumInput.setText(this.lastItemData.get("opitem_price"));

        this.simNumberInput.setText(this.lastItemData.get("opitem_number_sim"));


        String typeOp = this.lastItemData.get("opitem_typeoperation");

        // opitem_typeoperation "1" selects radioSim and "2" selects radioPro; any other value
        // leaves both as they are.
        if (typeOp.equals("1")) {
            ((RadioButton) findViewById(R.id.radioSim)).setChecked(true);
        }
        if (typeOp.equals("2")) {
            ((RadioButton) findViewById(R.id.radioPro)).setChecked(true);
        }

        // Issue date
        String issue_date = this.lastItemData.get("opitem_date_issue");
        // "0000-00-00" marks an unset date and leaves the spinners on their placeholders.
        if (!issue_date.equals("0000-00-00")) {

            String[] date_parts = issue_date.split("-");
            String i_year = date_parts[0];
            String i_month = date_parts[1];
            String i_day = date_parts[2];

            // Leading zeros are removed so the values match the unpadded spinner labels: "07"
            // becomes "7" and "00" becomes "0". A lone "0" stays, because the lookahead stops the
            // pattern from consuming the whole string.
            i_month = i_month.replaceFirst("^0+(?!$)", "");
            i_day = i_day.replaceFirst("^0+(?!$)", "");

            // findSpinnerPosition locates each label's text in its spinner so the matching
            // position can be selected.
            this.issueDaySpinner.setSelection(AppHelper.findSpinnerPosition(this.issueDaySpinner, i_day));
            this.issueMonthSpinner.setSelection(AppHelper.findSpinnerPosition(this.issueMonthSpinner, i_month));
            this.issueYearSpinner.setSelection(AppHelper.findSpinnerPosition(this.issueYearSpinner, i_year));
        }

        // Birth date
        String birth_date = this.lastItemData.get("opitem_date_bd");
        if (!birth_date.equals("0000-00-00")) {

            String[] date_parts = birth_date.split("-");
            String b_year = date_parts[0];
            String b_month = date_parts[1];
            String b_day = date_parts[2];

            b_month = b_month.replaceFirst("^0+(?!$)", "");
            b_day = b_day.replaceFirst("^0+(?!$)", "");


            this.birthDaySpinner.setSelection(AppHelper.findSpinnerPosition(this.birthDaySpinner, b_day));
            this.birthMonthSpinner.setSelection(AppHelper.findSpinnerPosition(this.birthMonthSpinner, b_month));
            this.birthYearSpinner.setSelection(AppHelper.findSpinnerPosition(this.birthYearSpinner, b_year));
        }

        String opNotes = this.lastItemData.get("opitem_notes");
        this.notesInput.setText(opNotes);


        // Show any available images
        String imgPath = this.lastItemData.get("opitem_path_img");
        // Stored image paths are joined with "@". Empty pieces are skipped, and the rest are
        // prefixed with the API base url before display.
        if (!imgPath.equals("")&&imgPath!=null) {

            String[] mediaParts = imgPath.split("@");

            List<String> fullPaths = new ArrayList<String>();
            for (String item : mediaParts) {
                if (!item.equals("")&&item!=null) {fullPaths.add(AppHelper.apiBaseUrl + item);}
            }
            String[] imagesObjects = fullPaths.toArray(new String[fullPaths.size()]);

            if (imagesObjects.length > 0) {
                UrlImageAdapter imageAdapter = new UrlImageAdapter(this, imagesObjects);
                GridView gridView1 = (GridView) findViewById(R.id.grddisplayimgsopd);
                gridView1.setAdapter(imageAdapter);
                // Once images exist, the read-only photo block is shown. It is separate from the
                // photo_reg block used for new uploads.
                AppHelper.setGridHeight(gridView1, 3);
                LinearLayout photoRegLayout = (LinearLayout) findViewById(R.id.photo_regd);
                photoRegLayout.setVisibility(View.VISIBLE);
            }

        }

    }

    /**
     * Fee of one percent of the amount: "500" gives 5.0. The amount watcher for operations 114 and
     * 117 adds it to the amount and shows 505.0.
     */
    public Double computeFee(String price) {
        Double feePercent = Double.parseDouble(price);
        Double fee = 0.00;
        fee = feePercent * 0.01;
        return fee;
    }

    /**
     * Grid adapter for the server images of the edited item. Each cell's image is loaded from its
     * url by the activity's ImageLoader.
     */
    public class UrlImageAdapter extends BaseAdapter {
        private Context context;
        private String[] urls;
        private LayoutInflater inflater;

        public UrlImageAdapter(Context context, String[] imagesObjects) {
            this.context = context;
            this.urls = imagesObjects;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public Object getItem(int position) {
            return urls[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holder pattern: a recycled cell keeps its ImageView in its tag, so findViewById runs
            // only when a cell is first inflated.
            ImageHolder holder;
            if (convertView == null) {
                holder = new ImageHolder();
                convertView = inflater.inflate(R.layout.img_item_gallery, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imgItem);
                convertView.setTag(holder);
            } else {
                holder = (ImageHolder) convertView.getTag();
            }
            holder.image.setId(position);

            imageLoader.displayImage(urls[position], holder.image);
            holder.position = position;


            return convertView;
        }

        class ImageHolder {
            ImageView image;
            int position;
        }
    }

    /**
     * Requests the detail record for operationId. The getopdetail reply goes to showDetailFrom,
     * which replaces detailHtml and stores operationDetail.
     */
    public void loadOpDetail() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        params.put("opdid",this.operationId);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getOpDetail", "POST");

        ServerRequestTask getOpDetailTask = new ServerRequestTask(this, params, null, null, "getopdetail");
        getOpDetailTask.resultHandler = this;
        getOpDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Offers for operation 206, cached and shown the same way as showWhyMaxOffers, with the offer
     * id as the radio button's view id.
     */
    public void showSabaOffers(ArrayList<HashMap<String, String>> resData) {
        if (resData.size()>0 && this.lastTaskArgs!=null && this.lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable("getsabaoffers",resData);
            this.dbHelper.close();
        }



        this.unitsGroup.removeAllViews();

        for (HashMap<String, String> map : resData) {
            String unitId = map.get("id");
            String unitTitle = map.get("offer_name");
            String unitPrice = map.get("offer_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "/ " + unitPrice);
            unitView.setId(Integer.parseInt(unitId));

            this.unitsGroup.addView(unitView);

        }

    }

    /**
     * Builds an SMS payment command and opens the SMS composer after the user confirms. It returns
     * false on every path, including after the dialog is shown; each validation failure shows its
     * message first.
     */
    public boolean billSms(View view) {
        if (!this.isPermitted()) {
            String title = "الاذونات";
            String msg = "يجب اتاحة الاذونات المطلوبة للتطبيق";
            AppHelper.showMessageDialog(this, title, msg);
            return false;
        }


        String telValue = this.telInput.getText().toString();

        // fieldList tests here are substring checks, so any listed field whose name contains "tel"
        // makes the phone field required.
        if (this.fieldList.indexOf("tel") != -1 && telValue.equals("")) {
            String title = "";
            String msg = "من فضلك اكتب رقم الهاتف";
            AppHelper.showMessageDialog(this, title, msg);
            return false;
        }
        String anotherSumValue = this.otherSumInput.getText().toString();
        if (this.fieldList.indexOf("anothersum") != -1 && anotherSumValue.equals("")) {
            String title = "";
            String msg = "من فضلك اكتب المبلغ ";
            AppHelper.showMessageDialog(this, title, msg);
            return false;
        }

        String optionId = "";

        // tarifIds is indexed by spinner position because index 0 holds the placeholder "no".
        if (this.fieldList.indexOf("typetarif") != -1 && this.tarifIds != null && this.tarifIds.length > 0) {
            optionId = this.tarifIds[this.tarifSpinner.getSelectedItemPosition()];
            if (optionId.equals("no") && this.fieldList.indexOf("typetarif") != -1) {
                String title = "";
                String msg = "من فضلك اختر نوع الباقة";
                AppHelper.showMessageDialog(this, title, msg);
                return false;
            }
        }


        // With no phone number entered, the AppHelper.smsReceiver number is used instead.
        String agent_mobile = telValue;
        if (agent_mobile.equals("")) {
            agent_mobile = AppHelper.smsReceiver;
        }

        // Only 8- or 9-digit numbers pass. This also guarantees that the two-character prefix
        // taken below exists.
        if (agent_mobile.length() != 9 && agent_mobile.length() != 8) {
            String title = "";
            String msg = "قم التلفون غير صحيح ";
            AppHelper.showMessageDialog(this, title, msg);
            return false;
        }



        int wifiNetPos = this.wifiNetworkSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("wifinetwork") && (wifiNetPos == 0 || this.wifiNetworkList.size() == 0)) {
            String title = "";
            String msg = "من فضلك اختر الشبكة!";
            AppHelper.showMessageDialog(this, title, msg);
            return false;
        }
        int wifiUnitPos = this.wifiUnitSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("wifiunit") && (wifiUnitPos == 0 || this.wifiNetworkList.size() == 0)) {
            String title = "";
            String msg = "من فضلك اختر الفئة!";
            AppHelper.showMessageDialog(this, title, msg);
            return false;
        }



        // Position 0 of each wifi spinner is a placeholder, so a list index is the position minus
        // one: spinner position 2 selects list entry 1.
        if (wifiNetPos > 0) {
            wifiNetPos = wifiNetPos - 1;
        }
        if (wifiUnitPos > 0) {
            wifiUnitPos = wifiUnitPos - 1;
        }

        String networkId = "0";
        if (this.wifiNetworkList.size() > 0 && this.fieldList.contains("wifinetwork")) {
            networkId = this.wifiNetworkList.get(wifiNetPos).get("id");
        }

        String unitId = "0";
        if (this.wifiUnitList.size() > 0 && this.fieldList.contains("wifiunit")) {
            unitId = this.wifiUnitList.get(wifiUnitPos).get("id");
        }

        // Unit radio buttons use the unit id as their view id, so this is the chosen unit id, or
        // -1 when none is checked.
        int checkedUnitId = this.unitsGroup.getCheckedRadioButtonId();

        long unixTime = System.currentTimeMillis();
        // Milliseconds converted to whole seconds, e.g. 1234567890123 ms becomes "1234567890". The
        // same value is sent in the SMS next to the hash.
        final String uTime = TimeUnit.MILLISECONDS.toSeconds(unixTime) + "";
        String token = AppHelper.getClientInfo(this).get("token");
        // MD5 of the seconds timestamp, the client token and the target number concatenated in
        // that order.
        final String smsPass = AppHelper.md5Hex(uTime + token + agent_mobile);

        String prfx=agent_mobile.substring(0,2);

        String typetrif = "";
        if (anotherSumValue.equals("")) {
            anotherSumValue = "0" ;
        }

        final String solfaValue = (this.solfaCheck.isChecked()) ? "Y" : "N";

        String optoId = checkedUnitId + "";

        // The first matching branch sets the type letter, so order matters. Prefix 77 with
        // operation 126 gives "Y" even when the field list holds typetarif. Prefix 77 with
        // typetarif gives "B" before the 101 check is reached, and only that case swaps the option
        // for the tariff id.
        if (prfx.equals("77") && this.operationId.equals("126")) {
            typetrif = "Y";
        } else if (prfx.equals("71") && this.operationId.equals("126")) {
            typetrif = "S";
        } else if (prfx.equals("70") && this.operationId.equals("126")) {
            typetrif = "W";
        } else if (prfx.equals("73") && this.operationId.equals("126")) {
            typetrif = "M";
        } else if (prfx.equals("73") && this.operationId.equals("145")) {
            typetrif = "T";
        } else if (prfx.equals("71") && this.operationId.equals("206")) {
            typetrif = "C";
        } else if (prfx.equals("77") && this.fieldList.contains("typetarif")) {
            typetrif = "B";
            optoId = optionId;
        } else if (prfx.equals("77") && this.operationId.equals("101")) {
            typetrif = "Y";
        } else if (this.operationId.equals("114")) {
            typetrif = "A";
        } else if (this.operationId.equals("117")) {
            typetrif = "L";
        } else if (this.operationId.equals("154")) {
            typetrif = "F";
        }


        // When both wifi fields are shown, the option becomes networkId-unitId, e.g. "4-12",
        // replacing the radio or tariff choice.
        if (this.fieldList.contains("wifinetwork") && this.fieldList.contains("wifiunit")) {
            optoId = networkId + "-" + unitId;

        }

        String txtprice=anotherSumValue;
        // With no amount typed, the checked unit's label (title and price) is used in the
        // confirmation text instead of 0.
        if (anotherSumValue.equals("0")) {
            View radioButton = this.unitsGroup.findViewById(checkedUnitId);
            if (radioButton!=null) {
                int idx = this.unitsGroup.indexOfChild(radioButton);
                RadioButton r = (RadioButton) this.unitsGroup.getChildAt(idx);
                txtprice = (String) r.getText();
            }


        }

        // For tariff operations the spinner label replaces the price text, and a fixed 120 advance
        // note is appended when solfa is checked.
        if (this.fieldList.contains("typetarif")){
            txtprice= this.tarifSpinner.getSelectedItem().toString();

            if (solfaValue.equals("Y")){
                txtprice=txtprice+ " + "+"120 مبلغ سلفة . ";
            }

        }

        String optoText =
                "سيتم تسديد مبلغ: " + txtprice + "  ريال من رصيدك!"
                +" للرقم " + agent_mobile  +" هل توافق؟ ";
        String opName =getResources().getString(R.string.app_name);

        // A chosen wifi network and unit switch the dialog to a card-purchase message, titled with
        // the network name and showing the unit's name and price.
        if (this.wifiUnitSpinner != null && this.wifiUnitList != null && this.wifiNetworkList != null && this.wifiUnitList.size() > 0 && this.wifiUnitSpinner.getSelectedItemPosition() > 0 && this.wifiNetworkSpinner.getSelectedItemPosition()>0) {
            int selectedNetWork = this.wifiNetworkSpinner.getSelectedItemPosition()-1;
             String unitprice = this.wifiUnitList.get(wifiUnitPos).get("price");
             String unit = this.wifiUnitList.get(wifiUnitPos).get("name");
            opName = this.wifiNetworkList.get(selectedNetWork).get("name");
            optoText = "لقد طلبت كرت واي فاي   \n فئة الكرت "+ unit +"\n سيتم خصم مبلغ " +unitprice +"  ريال من رصيد\u066c هل توافق؟";
        }
       // Copies the values into final locals so the dialog callback can capture them.
       final String optoIdVal=optoId;
        final String sent=agent_mobile;
        final String amountval=anotherSumValue;
        final String typeVal=typetrif;
        new AlertDialog.Builder(this)
                .setTitle(opName)
                .setMessage(optoText)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // SMS command: #L@hash@time@number@amount@option@type@solfa
                        String smsText = "#L"+"@"+smsPass + "@" + uTime +  "@" + sent  + "@" + amountval+ "@" + optoIdVal +  "@" +typeVal+  "@" +solfaValue;
                        // The text format is given in the comment above; the composer is opened
                        // with it, and the user still has to send the message.
                        SmsSender smsSender=new SmsSender();
                        Toast.makeText(OperationActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                        smsSender.openSmsComposer(OperationActivity.this,smsText);
                    }
                }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();


        return false;
    }

    /**
     * Requests the offers for operation 180; the phone watcher calls it on every change while that
     * operation is active.
     */
    public void loadWhyMax() {
        HashMap<String, String> params = new HashMap<String, String>();
        Map<String, String> clientInfo = AppHelper.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getwhymax", "POST");

        ServerRequestTask getWhyMaxTask = new ServerRequestTask(this, params, null, null, "getwhymax");
        getWhyMaxTask.resultHandler = this;
        getWhyMaxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Network list request. filterString is "" for all networks, or the scanned SSIDs joined by
     * showAvailableWifiNetwork.
     */
    public void loadWifiNetworks(String filterString) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("networks", filterString);
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getWifiNetworks", "POST");

        ServerRequestTask getNetworksTask = new ServerRequestTask(this, params, null, null, "getnetworks");
        getNetworksTask.resultHandler = this;
        getNetworksTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    /**
     * Currency spinner with a placeholder first, so validateAndSubmit reads currencyList at
     * spinner position minus one. Rows are cached when the first echoed argument is "0".
     */
    public void setCurrencyList(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.currencyAction,data);
            this.dbHelper.close();
        }
        this.currencyList = data;
        String[] names = new String[data.size() + 1];
        names[0] = "اختر العملة";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String currencyName = map.get("curr_name");
            String currencyPrice = map.get("price");
            names[itemCount] = currencyName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        this.currencySpinner.setAdapter(dataAdapter);
    }

    public void loadSabaOffers() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getSabaOffers", "POST");

        ServerRequestTask getSabaOffersTask = new ServerRequestTask(this, params, null, null, "getsabaoffers");
        getSabaOffersTask.resultHandler = this;
        getSabaOffersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Transport companies with a placeholder first; updateTransportPrice and loadAvailTime read
     * the list at spinner position minus one.
     */
    public void setTransportList(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.transportAction,data);
            this.dbHelper.close();
        }
        this.transportList = data;
        String[] names = new String[data.size() + 1];
        names[0] = "اختر شركة النقل";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String companyName = map.get("comp_name");

            names[itemCount] = companyName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        this.transportSpinner.setAdapter(dataAdapter);
    }


    /**
     * Hides the keyboard when a touch lands outside the focused text field. For up and move events
     * the raw touch is converted into the field's own layout coordinates and compared with its
     * bounds. For down events the field's visible screen rectangle is tested and focus is also
     * cleared. Web view fields are skipped.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        if (v != null &&
                (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) &&
                v instanceof EditText &&
                !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Raw x minus the field's screen x gives the offset inside the field; adding getLeft
            // moves it into the same frame as getLeft and getRight. Example: field at screen x 100
            // with left 20 and a touch at raw x 90 → x = 10, which is below 20, so the keyboard
            // hides.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                AppHelper.hideKeyboard(this);
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN && v instanceof EditText) {

            Rect outRect = new Rect();
            v.getGlobalVisibleRect(outRect);

            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {

                v.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

        }
        return super.dispatchTouchEvent(event);

    }

    /**
     * Asks for departure times. Each selection that is missing, on its placeholder or not in
     * fieldList is sent as "0", and the ticket date is sent as typed or as "". The reply opens the
     * times dialog.
     */
    public void loadAvailTime() {

        HashMap<String, String> params = new HashMap<String, String>();

        String[] data = AppHelper.pairToArray("android/getAvailTime", "POST");

        ServerRequestTask getAvailTimeTask = new ServerRequestTask(this, params, null, null, "getavailtime");
        String cityFrom = "0";
        if (this.cityFromList != null && this.cityFromList.size() > 0) {

            int pos = this.cityFromSpinner.getSelectedItemPosition();

            if (this.cityFromList.size() > 0 && this.fieldList.contains("cityfrom") && pos > 0) {
                // pos - 1 skips the spinner placeholder: spinner position 3 reads list entry 2.
                cityFrom = this.cityFromList.get(pos - 1).get("id");
            }
        }

        String cityTo = "0";
        if (this.cityToList != null && this.cityToList.size() > 0) {

            int pos = this.cityToSpinner.getSelectedItemPosition();

            if (this.cityToList.size() > 0 && this.fieldList.contains("cityto") && pos > 0) {
                cityTo = this.cityToList.get(pos - 1).get("id");
            }
        }

        String transport = "0";
        if (this.transportList != null && this.transportList.size() > 0) {

            int pos = this.transportSpinner.getSelectedItemPosition();

            if (this.transportList.size() > 0 && this.fieldList.contains("transportcms") && pos > 0) {
                transport = this.transportList.get(pos - 1).get("id");
            }
        }

        String ticketDate = "";
        String checkTicketDate = this.ticketDateInput.getText().toString();
        if (!checkTicketDate.equals("")) {
            ticketDate = checkTicketDate;
        }

        params.put("cityto", cityTo);
        params.put("cityfrom", cityFrom);
        params.put("ticketdate", ticketDate);
        params.put("transp", transport);
        getAvailTimeTask.resultHandler = this;
        getAvailTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Transfer companies with a placeholder first; validateAndSubmit requires a choice when
     * transfercms is listed.
     */
    public void setTransferList(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.transfersAction,data);
            this.dbHelper.close();
        }
        this.transferList = data;
        String[] names = new String[data.size() + 1];
        names[0] = "اختر شركة الحوالات";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String companyName = map.get("transf_name");
            names[itemCount] = companyName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        this.transferSpinner.setAdapter(dataAdapter);
    }

    /**
     * Opens the numbers dialog and fetches its contents. numsLayout must be looked up before
     * loadMobileNums clears it, hence this order.
     */
    public void showNumsDialog() {
        this.numsDialog = new Dialog(this);
        this.numsDialog.setContentView(R.layout.item_new_num);
        this.numsLayout = (LinearLayout) numsDialog.findViewById(R.id.linnums);

        numsDialog.show();
        this.loadMobileNums();
    }


    /**
     * From-city spinner. setCityToList receives the same row list, and both save under cityAction,
     * so a reply that qualifies for caching writes that table twice.
     */
    public void setCityFromList(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.cityAction,data);
            this.dbHelper.close();
        }
        this.cityFromList = data;
        String[] cities = new String[data.size() + 1];
        cities[0] = "اختر (من مدينة)";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String cityName = map.get("city_name");

            cities[itemCount] = cityName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, cities);
        this.cityFromSpinner.setAdapter(dataAdapter);
    }

    /**
     * Requests the numbers for the numbers dialog. It needs numsLayout from showNumsDialog, which
     * clears it first.
     */
    public void loadMobileNums() {

        this.numsLayout.removeAllViews();
        HashMap<String, String> params = new HashMap<String, String>();

        String[] data = AppHelper.pairToArray("android/getMobileNums", "POST");

        ServerRequestTask getMobileNumsTask = new ServerRequestTask(this, params, null, null, "getmobilenums");
        getMobileNumsTask.resultHandler = this;
        getMobileNumsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    public void setCityToList(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.cityAction,data);
            this.dbHelper.close();
        }
        this.cityToList = data;
        String[] cities = new String[data.size() + 1];
        cities[0] = "اختر (الى مدينة)";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String cityName = map.get("city_name");

            cities[itemCount] = cityName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, cities);
        this.cityToSpinner.setAdapter(dataAdapter);
    }

    /**
     * Sends the typed amount to get the transfer commission. The getprcntsm reply is shown in a
     * message dialog.
     */
    public void getPercentSendMoney() {
        HashMap<String, String> params = new HashMap<String, String>();
        String amount = this.otherSumInput.getText().toString();
        params.put("isserver", this.serverFlag);
        params.put("amount", amount);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getPercentSendMoney", "POST");

        ServerRequestTask getPercentSendMoneyTask = new ServerRequestTask(this, params, null, null, "getprcntsm");
        getPercentSendMoneyTask.resultHandler = this;
        getPercentSendMoneyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Every branch below runs only for RESULT_OK, so a cancelled pick changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == galleryRequestCode) {
                String selectedPaths = data.getStringExtra("data");
                // split takes a regular expression, so the pipe is escaped: "a.jpg|b.jpg" gives
                // two paths.
                String[] paths = selectedPaths.split("\\|");
                for (int i = 0; i < paths.length; ++i) {
                    String imagePath = paths[i];

                    // Compress image
                    String compressedImage = AppHelper.compressImageToFile(imagePath);


                    imagePaths.add(compressedImage);
                }
                // A new adapter over the same list is set each time, so the grid shows every image
                // picked so far.
                LocalImageAdapter imageAdapter = new LocalImageAdapter(this, imagePaths);
                imageGrid.setAdapter(imageAdapter);
                AppHelper.setGridHeight(imageGrid, 3);
            }
            // Camera result: the photo was written to cameraUri, which is resolved to a file path.
            // Errors are printed, and the compress step still runs.
            if (requestCode == 1888) {
                String imagePath = "";
                try {
                    MediaStore.Images.Media.getBitmap(getContentResolver(), cameraUri);

                    imagePath = this.getPathFromUri(cameraUri);

                } catch (Throwable e) {


                    e.printStackTrace();
                }

                String compressedImage = AppHelper.compressImageToFile(imagePath);

                imagePaths.add(compressedImage);
                LocalImageAdapter imageAdapter = new LocalImageAdapter(this, imagePaths);
                imageGrid.setAdapter(imageAdapter);
                AppHelper.setGridHeight(imageGrid, 3);

            }
            // A single image from the system picker. It returns early if the cursor is null, has
            // no rows, or lacks the DATA column.
            if (requestCode == this.pickRequestCode) {
                Uri uri = data.getData();

                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

                if (cursor == null) return;

                int counterRows = cursor.getCount();
                if (counterRows < 1) {
                    cursor.close();
                    return;
                }

                cursor.moveToFirst();

                //Find data index
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex < 0) {
                    cursor.close();
                    return;
                }

                String imagePath = cursor.getString(columnIndex);
                cursor.close();
                String targetPath = AppHelper.compressImageToFile(imagePath);
                imagePaths.add(targetPath);
                LocalImageAdapter imageAdapter = new LocalImageAdapter(this, imagePaths);
                imageGrid.setAdapter(imageAdapter);
                AppHelper.setGridHeight(imageGrid, 3);

            }
            // Contact pick. Separators and the international prefixes are stripped before the
            // phone field is filled: "+967 77-123-4567" becomes "771234567". The display name
            // fills the name label, then onPhoneChanged loads the units for the prefix.
            if (requestCode == contactPickRequest) {
                 Uri contactUri = data.getData();
                 Cursor c = this.managedQuery(contactUri, null, null, null, null);
                 c.moveToFirst();

                 int phoneIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                 String num = c.getString(phoneIndex);
                 num = num.replace("-", "");
                 num = num.replace(")", "");
                 num = num.replace("(", "");
                 num = num.replace("+967", "");
                 num = num.replace("00967", "");
                 num = num.replace(" ", "");
                this.telInput.setText(num);

                int nameIndex = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = c.getString(nameIndex);
                this.nameTelLabel.setText(name);
                this.contactName=name;
                this.onPhoneChanged();
             }

            // parseActivityResult returns null unless the request code is the scanner's own, so
            // this check runs for every result but fills the SIM field only after a scan.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            if (scanningResult != null) {

                String scanContent = scanningResult.getContents();
                scanningResult.getFormatName();

                this.simNumberInput.setText(scanContent);
            }


        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces portrait after any configuration change.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    /**
     * Order matters here: login check, extras, static resets, initViews, field visibility, then
     * the loaders. Views must exist before applyVisibleFields or any reply touches them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        // When the client is not logged in, opens LoginActivity and returns before any view is
        // looked up.
        if (!AppHelper.isClientLoggedIn(this)) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
            return;
        }
        // The operation name, service type, detail HTML and default price come from the extras.
        // defaultPrice has to be set before initViews, which writes it into the price field.
        Bundle extras = getIntent().getExtras();
        this.operationName = (String) extras.get("op_name");
        this.serviceType = (String) extras.get("servtype");
        this.detailHtml=(String) extras.get("op_detail");
        this.defaultPrice = extras.getString("opprice");

        AppHelper.setupActionBar(this, this.operationName, "submit");
        // The static ids can keep values from an earlier screen, so they are cleared before the
        // extras set them.
        itemId="";
        operationId = "";



        // Static loader view shared with onServerResponse, which hides it after every reply.
        OperationActivity.loaderView = (TextView) this.findViewById(R.id.loadergif);

        this.imageLoader = new ImageLoader(this);
        this.imagePaths = new ArrayList<String>();

        this.initViews();
        this.setTitle("تقديم عملية");

        if (extras.containsKey("op_id")) {
            this.operationId = (String) extras.get("op_id");
        }


        // A field list in the extras shows its fields at once. Editing an item also fetches the
        // server's list for that operation.
        if (extras.containsKey("op_fields")) {
            fieldList = (String) extras.get("op_fields");
            applyVisibleFields(this);
        }

        // Editing: the field list and the item data are requested together on the thread pool, so
        // their replies can arrive in either order.
        if (extras.containsKey("opitem_id")) {

            itemId = (String) extras.get("opitem_id");
            this.loadOperationFields();
            this.loadDataItem();
        }

        // "" is not "1", so a cached balance is shown when one exists.
        this.loadBalance("");


        this.loadDependentLists();


        // SIM operations also show the block for adding a number.
        if (this.fieldList.contains("number_sim")) {
            this.addNumInputLayout = (TextInputLayout) this.findViewById(R.id.laylinaddnum);
            this.addNumLayout.setVisibility(View.VISIBLE);
            this.addNumInputLayout.setVisibility(View.VISIBLE);
        }


        // The SMS payment button is shown only for these operation ids.
        if (this.operationId.equals("126") || this.operationId.equals("145") || this.operationId.equals("206") || this.operationId.equals("101") || this.operationId.equals("114") || this.operationId.equals("117") || this.operationId.equals("65") || this.operationId.equals("154")) {
            this.billSmsButton.setVisibility(View.VISIBLE);
        }
        // The detail text from the extras is shown first; loadOpDetail replaces it when the
        // server's reply arrives.
        this.showDetail();
        this.loadOpDetail();

    }

    /**
     * Requests the currency list; the reply fills currencySpinner through setCurrencyList.
     */
    public void loadCurrency() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        String[] data = AppHelper.pairToArray("android/getCurrency", "POST");

        ServerRequestTask getCurrencyTask = new ServerRequestTask(this, params, null, null, "getcurrency");
        getCurrencyTask.resultHandler = this;
        getCurrencyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    /**
     * Rows with parent_id "0" become styled header TextViews that cannot be checked. Every other
     * row becomes a radio button with its offer id as view id. Example: (id 1, parent 0, "Daily")
     * then (id 5, parent 1, "Pack", 300) shows a "Daily" header and then a "Pack-300YER" option
     * with id 5.
     */
    public void showOffersWithParents(ArrayList<HashMap<String, String>> resData) {

        if (resData.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.mtnOffersAction,resData);
            this.dbHelper.close();
        }
        this.unitsGroup.removeAllViews();

        for (HashMap<String, String> map : resData) {
            String unitId = map.get("id");
            String unitTitle = map.get("offer_name");
            String parentId = map.get("parent_id");
            String unitPrice = map.get("offer_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "-" + unitPrice);
            unitView.setId(Integer.parseInt(unitId));
            unitView.setTextSize(16);
            unitView.setPadding(5, 10, 5, 10);
            unitView.setBackgroundResource(R.color.black_overlay1);
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            unitView.setLayoutParams(lp1);

            // Entries without a parent are category headers
            if (parentId.equals("0")) {
                TextView catView = new TextView(this);
                catView.setText(unitTitle);
                catView.setBackgroundResource(R.color.backs4);
                catView.setTextColor(this.getResources().getColor(R.color.black));
                catView.setPadding(5, 10, 5, 10);
                catView.setTextSize(18);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                catView.setLayoutParams(lp);
                this.unitsGroup.addView(catView);
            } else {
                this.unitsGroup.addView(unitView);
            }

        }



    }
    /**
     * Requests transport companies; the gettransport reply fills transportSpinner through
     * setTransportList.
     */
    public void loadTransport() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getTransport", "POST");
        ServerRequestTask getTransportTask = new ServerRequestTask(this, params, null, null, "gettransport");
        getTransportTask.resultHandler = this;
        getTransportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Units for prefix "71", keyed by saba_id, saba_unit and saba_price, with saba_id used as each
     * radio button's view id.
     */
    public void showSabaUnits(ArrayList<HashMap<String, String>> resData) {
        if (resData.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.sabaAction,resData);
            this.dbHelper.close();
        }

        this.unitsGroup.removeAllViews();
        for (HashMap<String, String> map : resData) {
            String unitId = map.get("saba_id");
            String unitTitle = map.get("saba_unit");
            String unitPrice = map.get("saba_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "-" + unitPrice);
            unitView.setId(Integer.parseInt(unitId));

            this.unitsGroup.addView(unitView);
        }
    }

    /**
     * Requests transfer companies; the gettransfers reply fills transferSpinner.
     */
    public void loadTransfers() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getTransfers", "POST");
        ServerRequestTask getTransfersTask = new ServerRequestTask(this, params, null, null, "gettransfers");
        getTransfersTask.resultHandler = this;
        getTransfersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Units for prefix "77", keyed by mobile_id, mobile_unit and mobile_price, with mobile_id used
     * as each radio button's view id.
     */
    public void showMobileUnits(ArrayList<HashMap<String, String>> resData) {
        if (resData.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.mobileAction,resData);
            this.dbHelper.close();
        }


        this.unitsGroup.removeAllViews();
        for (HashMap<String, String> map : resData) {
            String unitId = map.get("mobile_id");
            String unitTitle = map.get("mobile_unit");
            String unitPrice = map.get("mobile_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "-" + unitPrice);
            unitView.setId(Integer.parseInt(unitId));

            this.unitsGroup.addView(unitView);
        }
    }

    /**
     * Forces server reloads of the lists this operation uses. serverFlag is set to "1" before each
     * loader because every loader resets it. For operation 145 the phone prefix picks which units
     * to load.
     */
    public void refreshMyData() {

        if (this.operationId.equals("206")) {
            serverFlag = "1";
            this.loadSabaOffers();
        }
        if (this.operationId.equals("145") && this.telInput.getText().toString().length() >= 2) {

            String prefix = this.telInput.getText().toString().substring(0, 2);

            if (prefix.equals("73")) {
                serverFlag = "1";
                this.loadMtnOffers();
                serverFlag = "1";
                this.loadMtnUnits();

            } else if (prefix.equals("70")) {
                serverFlag = "1";
                this.loadWhyUnits();
            } else if (prefix.equals("77")) {
                serverFlag = "1";
                this.loadMobileUnits();
            } else if (prefix.equals("71")) {
                serverFlag = "1";
                this.loadSabaUnits();
            }

        }

        if (this.fieldList.contains("typetarif")) {
            serverFlag = "1";
            this.loadTarifTypes();
        }
        if (this.fieldList.contains("wifinetwork")) {
            serverFlag = "1";
            this.loadWifiNetworks("");
            serverFlag = "1";
            this.loadWifiUnits();
        }
        if (this.fieldList.contains("currency")) {
            serverFlag = "1";
            this.loadCurrency();
        }
        if (this.fieldList.contains("transfercms")) {
            serverFlag = "1";
            this.loadTransfers();
        }
        serverFlag = "1";
        this.loadBalance("1");
        serverFlag = "1";
        this.loadOpDetail();

    }

    /**
     * Requests cities; the getcity reply fills both city spinners.
     */
    public void loadCities() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] data = AppHelper.pairToArray("android/getCity", "POST");

        ServerRequestTask getCityTask = new ServerRequestTask(this, params, null, null, "getcity");
        getCityTask.resultHandler = this;
        getCityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }


    /**
     * Grid adapter for local image paths. It decodes each file and scales it to 300x300 pixels for
     * its cell.
     */
    public class LocalImageAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<String> paths;
        private LayoutInflater inflater;

        public LocalImageAdapter(Context context, ArrayList<String> paths) {
            this.context = context;
            this.paths = paths;
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocalImageAdapter.LocalImageHolder holder;
            if (convertView == null) {
                holder = new LocalImageAdapter.LocalImageHolder();
                convertView = inflater.inflate(R.layout.img_item_gallery, null);
                holder.image = (ImageView) convertView.findViewById(R.id.imgItem);
                convertView.setTag(holder);
            } else {
                holder = (LocalImageAdapter.LocalImageHolder) convertView.getTag();
            }
            holder.image.setId(position);
            try {
                // Decode failures, including a null bitmap from an unreadable file, are caught
                // below so the grid still renders its other cells.
                Bitmap bmp = BitmapFactory.decodeFile(paths.get(position));
                bmp.getHeight();
                bmp.getWidth();
                final Bitmap myBitmap = Bitmap.createScaledBitmap(bmp, 300, 300, true);
                holder.image.setImageBitmap(myBitmap);
                holder.image.setAdjustViewBounds(true);
            } catch (Throwable th) {


            }
            holder.position = position;

            return convertView;
        }

        class LocalImageHolder {
            ImageView image;
            int position;
        }
    }

    // Shows the views whose ids are listed in the operation's field list
    public static void applyVisibleFields(Context context) {
        // An empty list leaves all views as they are; empty entries between commas are skipped.
        if (!fieldList.equals("")) {
            String[] fields = fieldList.split(",");
            for (int i = 0; i < fields.length; i++) {
                String field = fields[i];
                if (!field.equals("")) {

                    try {
                        // getIdentifier returns 0 for a name without an id resource. The lookup
                        // then finds no view, and the exception raised by using it is caught
                        // below, so unknown names are skipped.
                        int viewId = context.getResources().getIdentifier(field, "id", context.getPackageName());
                        View fieldView = ((Activity) context).findViewById(viewId);
                        fieldView.setVisibility(View.VISIBLE);

                        // Some fields also show a companion control: the scan button, the contact
                        // picker, or the wifi block.
                        if (viewId == R.id.number_sim) {
                            scanSimButton.setVisibility(View.VISIBLE);
                        }
                        if (viewId == R.id.tel) {
                            contactButton.setVisibility(View.VISIBLE);
                        }
                        if (viewId == R.id.wifinetwork) {
                            wifiLayout.setVisibility(View.VISIBLE);
                        }


                        if (fieldView instanceof EditText) {
                            // An EditText sits two levels inside its TextInputLayout, which must
                            // be shown as well. A different parent type throws ClassCastException,
                            // which is caught below.
                            TextInputLayout inputLayout = (TextInputLayout) ((EditText) fieldView).getParent().getParent();
                            inputLayout.setVisibility(View.VISIBLE);
                        }


                    } catch (Exception ex) {


                    }
                }
            }

        }

    }

    // Fills the operation spinner and the parallel name/id arrays
   public static void setOperationList(Context context, ArrayList<HashMap<String, String>> data) {

        // Parallel arrays filled from each map's op_name and op_id. Each map holds exactly one of
        // each key, so entry i of both arrays comes from the same map whatever order entrySet
        // uses.
        String[] opNames = new String[data.size()];
       String[] opIds = new String[data.size()];


       int opNameCount=0;
       int opIdsCount=0;
        for (int x = 0; x < data.size(); ++x) {
            HashMap<String, String> map = data.get(x);
            for(Map.Entry<String,String> entry : map.entrySet()) {

                String txt = entry.getValue();
                String key=entry.getKey();
                if (key.equals("op_name")){
                    opNames[opNameCount] = txt;
                    opNameCount=opNameCount+1;

                }
                if (key.equals("op_id")){
                    opIds[opIdsCount] = txt;
                    opIdsCount=opIdsCount+1;
                }


            }


        }

       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, opNames);
       operationSpinner.setAdapter(dataAdapter);
       operationNames=opNames;
       operationIds=opIds;

    }

    /**
     * Fills the day spinner with 1 to 31 and the month spinner with 1 to 12, each with a
     * placeholder at position 0. validateAndSubmit compares the selected label with these
     * placeholder texts.
     */
    private void fillDateSpinners(Spinner daySpinner, Spinner monthSpinner, Spinner yearSpinner, Boolean isBirthDateSpinner) {
        List<String> days = new ArrayList<String>();
        days.add("اليوم");
        for (int i = 1; i < 32; i++) {
            days.add(String.valueOf(i));
        }
        String[] dd = days.toArray(new String[days.size()]);//convert ArrayList to String Array

        ArrayAdapter<String> d_adapter =
                new ArrayAdapter<String>(this,
                        R.layout.support_simple_spinner_dropdown_item, dd);
        daySpinner.setAdapter(d_adapter);

        List<String> months = new ArrayList<String>();
        months.add("الشهر");
        for (int i = 1; i < 13; i++) {
            months.add(String.valueOf(i));
        }
        String[] mm = months.toArray(new String[months.size()]);//convert ArrayList to String Array

        ArrayAdapter<String> m_adapter =
                new ArrayAdapter<String>(this,
                        R.layout.support_simple_spinner_dropdown_item, mm);
        monthSpinner.setAdapter(m_adapter);

        List<String> years = new ArrayList<String>();
        years.add("السنة");
        // Issue years run from 1990 through the current year inclusive; birth years run from 1920
        // to 2010.
        if (!isBirthDateSpinner) {
            int maxYear = 1990;
            int thisYear = Calendar.getInstance().get(Calendar.YEAR);
            for (int i = maxYear; i <= thisYear; i++) {
                years.add(String.valueOf(i));
            }
        } else {
            for (int i = 1920; i < 2011; i++) {
                years.add(String.valueOf(i));
            }
        }
        String[] yy = years.toArray(new String[years.size()]);//convert ArrayList to String Array

        ArrayAdapter<String> y_adapter =
                new ArrayAdapter<String>(this,
                        R.layout.support_simple_spinner_dropdown_item, yy);
        yearSpinner.setAdapter(y_adapter);


    }
    /**
     * Same parallel-array scheme as setOperationList, using tarif_name and tarif_id. tarifIds then
     * matches spinner positions one to one.
     */
    public static void setTarifList(Context context, ArrayList<HashMap<String, String>> data) {

        String[] names = new String[data.size()];
        String[] ids = new String[data.size()];


        int nameCount=0;
        int idCount=0;
        for (int x = 0; x < data.size(); ++x) {
            HashMap<String, String> map = data.get(x);
            for(Map.Entry<String,String> entry : map.entrySet()) {

                String txt = entry.getValue();
                String key=entry.getKey();
                if (key.equals("tarif_name")){
                    names[nameCount] = txt;
                    nameCount=nameCount+1;

                }
                if (key.equals("tarif_id")){
                    ids[idCount] = txt;
                    idCount=idCount+1;
                }


            }


        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.support_simple_spinner_dropdown_item, names);
        tarifSpinner.setAdapter(dataAdapter);
        tarifIds = ids;
        tarifNames = names;


    }

    /**
     * Looks up every view and wires the listeners. It must run after setContentView and before
     * applyVisibleFields, because the static helpers use the references set here.
     */
    private void initViews() {

        this.detailLabel= (TextView) findViewById(R.id.yrbsodetail);
        this.agentSimInput=(EditText) findViewById(R.id.numagdsim);
        this.quantityInput = (EditText)findViewById(R.id.qty);
        this.priceInput = (EditText)findViewById(R.id.price);
        this.priceInput.setText(this.defaultPrice);
        this.totalInput = (EditText)findViewById(R.id.sumamount);
        // Total is recomputed as price × quantity whenever the quantity changes: 250 and 4 give
        // "1000.0". Text that cannot be parsed leaves the total unchanged, and edits to the price
        // field do not trigger this.
        quantityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentQuantity = quantityInput.getText().toString();
                if (!currentQuantity.equals("")){
                    try {
                        double totalPrice = Double.parseDouble(priceInput.getText().toString()) * Double.parseDouble(currentQuantity);
                        totalInput.setText(String.valueOf(totalPrice));
                    }catch (Exception ex){

                    }

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });


        this.billSmsButton = (Button) findViewById(R.id.btnbillsms);

        this.selectedMobileInput = (EditText) findViewById(R.id.selectedmobilenum);
        this.addNumLayout = (LinearLayout) findViewById(R.id.linaddnum);
        // A single DatabaseHelper is used by every cache write; each write is followed by close().
        this.dbHelper = new DatabaseHelper(this);

        this.wifiLayout = (LinearLayout) findViewById(R.id.linwifi);

        this.ageTypeGroup = (RadioGroup) findViewById(R.id.radioagetype);

        this.transportSpinner = (Spinner) findViewById(R.id.transportcms);
        this.transferSpinner = (Spinner) findViewById(R.id.transfercms);
        this.currencySpinner = (Spinner) findViewById(R.id.currency);
        this.cityFromSpinner = (Spinner) findViewById(R.id.cityfrom);
        this.cityToSpinner = (Spinner) findViewById(R.id.cityto);

        this.cityFromList = new ArrayList<HashMap<String, String>>();
        this.cityToList = new ArrayList<HashMap<String, String>>();
        this.currencyList = new ArrayList<HashMap<String, String>>();

        this.wifiNetworkList = new ArrayList<HashMap<String, String>>();
        this.wifiUnitList = new ArrayList<HashMap<String, String>>();
        this.wifiNetworkSpinner = (Spinner) findViewById(R.id.wifinetwork);
        this.wifiUnitSpinner = (Spinner) findViewById(R.id.wifiunit);

        this.senderInput = (EditText) findViewById(R.id.sender);
        this.receiverInput = (EditText) findViewById(R.id.receiver);
        this.addressInput = (EditText) findViewById(R.id.address);
        this.transNoInput = (EditText) findViewById(R.id.transno);
        this.ticketDateInput = (EditText) findViewById(R.id.ticketd);
        this.ticketTimeInput = (EditText) findViewById(R.id.tickett);
        this.transNameInput = (EditText) findViewById(R.id.transname);
        this.balanceLabel = (TextView) findViewById(R.id.txtbalance);
        this.nameTelLabel = (TextView) findViewById(R.id.txtnametel);
        this.bagatButton = (Button) findViewById(R.id.btnBagat);
        this.cameraButton = (Button) findViewById(R.id.btncamera);
        cameraButton.setOnClickListener(cameraClickListener);

        tarifSpinner = (Spinner) findViewById(R.id.typetarif);
        birthDaySpinner = (Spinner) findViewById(R.id.dbd);
        birthMonthSpinner = (Spinner) findViewById(R.id.mbd);
        birthYearSpinner = (Spinner) findViewById(R.id.ybd);

        issueDaySpinner = (Spinner) findViewById(R.id.dis);
        issueMonthSpinner = (Spinner) findViewById(R.id.mis);
        issueYearSpinner = (Spinner) findViewById(R.id.yis);

        operationSpinner = (Spinner) findViewById(R.id.operation);
        this.selectImagesButton = (Button) findViewById(R.id.btnselectimagesop);

        this.photoRegLayout = (LinearLayout) findViewById(R.id.photo_reg);
        imageGrid = (GridView) findViewById(R.id.grddisplayimgsop);
        selectImagesButton.setOnClickListener(galleryClickListener);
        addButton = (Button) findViewById(R.id.btnaddop);

        solfaCheck=(CheckBox) findViewById(R.id.solfa);

        payTypeGroup = (RadioGroup) findViewById(R.id.radiotypepay);

        this.scanSimButton = (Button) findViewById(R.id.btnScanNumberSim);

        this.galleryButton=(Button) findViewById(R.id.btnopengallery);

        this.galleryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, pickRequestCode);

            }
        });


        percentLabel = (TextView) findViewById(R.id.txtprocent);
        operationTypeLayout = (LinearLayout) findViewById(R.id.typeoperation);
        ageTypeLayout = (LinearLayout) findViewById(R.id.agetype);

        customerNameInput = (EditText) findViewById(R.id.name_c);
        regNumberInput = (EditText) findViewById(R.id.number_reg);
        telInput = (EditText) findViewById(R.id.tel);

        this.contactButton = (ImageView) findViewById(R.id.btnAddContact);

        LinearLayout topLayout= (LinearLayout) this.findViewById(R.id.linmaincid);
        // Adds the client spinner built by AppHelper to the top layout.
        topLayout.addView(AppHelper.buildClientSpinner(this));

        // Any change of company or city asks for a price; updateTransportPrice returns early until
        // all three are chosen.
        transportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTransportPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cityFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTransportPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        cityToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTransportPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Runs on every edit of the phone field, including edits made by setText from
        // fillItemForm, clearForm and the contact picker.
        telInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                final EditText telView=(EditText) OperationActivity.this.findViewById(R.id.tel);
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(9);

                // telWatched ensures the keyboard-hiding watcher is added only once; otherwise
                // every keystroke would add another.
                if (!telWatched) telView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length()==9){
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(telView.getWindowToken(), 0);

                        }

                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                telWatched = true;


                String phoneNumber = OperationActivity.this.telInput.getText().toString();


                // For operation 145, only prefix "73" gets offers, loaded once while the unit
                // group is empty. Any other prefix, or fewer than two digits, clears the group.
                if (operationId.equals("145")) {
                    if (phoneNumber.length() >= 2) {
                        String prefix = phoneNumber.substring(0, 2);

                        if (prefix.equals("73")) {
                            if (unitsGroup.getChildCount() <= 0) {
                                loadMtnOffers();
                            }
                        } else {
                            unitsGroup.removeAllViews();
                        }

                    } else if (phoneNumber.length() < 2) {
                        unitsGroup.removeAllViews();
                    }
                }

                // Operation 206 reloads offers on every change once at least two digits are
                // present.
                if (operationId.equals("206")) {
                    if (phoneNumber.length() >= 2) {
                        loadSabaOffers();
                    }
                }

                if (operationId.equals("180")) {
                    loadWhyMax();
                }


                // Operation 126 picks a unit loader from the prefix. Each loads only while the
                // group is empty, so typing more digits does not reload; an unknown prefix clears
                // the group.
                if (operationId.equals("126")) {
                    if (phoneNumber.length() >= 2) {
                        String prefix = phoneNumber.substring(0, 2);
                        if (prefix.equals("73")) {
                            if (unitsGroup.getChildCount() <= 0) {
                                loadMtnUnits();
                            }
                        } else if (prefix.equals("71")) {
                            if (unitsGroup.getChildCount() <= 0) {
                                loadSabaUnits();
                            }
                        } else if (prefix.equals("77")) {
                            if (unitsGroup.getChildCount() <= 0) {
                                loadMobileUnits();
                            }
                        } else if (prefix.equals("70")) {
                            if (unitsGroup.getChildCount() <= 0) {
                                loadWhyUnits();
                            }
                        } else {
                            unitsGroup.removeAllViews();
                        }

                    } else if (phoneNumber.length() < 2) {
                        unitsGroup.removeAllViews();
                    }

                }


                String currentPhone = OperationActivity.this.telInput.getText().toString().trim();
                // At nine digits, any local contact match is shown at once. The number is then
                // sent by GET under baseUrl, and the getnametel reply may replace the name.
                if (currentPhone.length() == 9) {

                    String name = AppHelper.lookupContactName(OperationActivity.this.telInput.getText().toString().trim(),contactName,OperationActivity.this);
                    if (!name.isEmpty()) {
                        nameTelLabel.setText(name);
                        contactName=name;
                    } else {
                        nameTelLabel.setText("");
                        contactName="";
                    }
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("baseUrl", "" + currentPhone);


                    String[] data = AppHelper.pairToArray("android/test", "GET");
                    ServerRequestTask getNameTelTask = new ServerRequestTask(OperationActivity.this, params, null, null, "getnametel");
                    getNameTelTask.resultHandler = OperationActivity.this;
                    getNameTelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                }

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        this.otherSumInput = (EditText) findViewById(R.id.anothersum);
        this.otherSumInput=(EditText) findViewById(R.id.anothersum);
        // Leaving the amount field under operation 151 asks for the transfer commission.
        otherSumInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {

                if (!isFocused){

                    if (operationId.equals("151")) {
                        getPercentSendMoney();
                    }


                }
            }
        });

        simNumberInput = (EditText) findViewById(R.id.number_sim);

        issueDateLayout = (LinearLayout) findViewById(R.id.date_e);
        birthDateLayout = (LinearLayout) findViewById(R.id.date_p);
        this.notesInput = (EditText) findViewById(R.id.txt_notes);



        photoLayout = (LinearLayout) findViewById(R.id.photo_reg);

        simRadio=(RadioButton) findViewById(R.id.radioSim);


        unitsGroup = (RadioGroup) findViewById(R.id.radiounits);
        // Tapping the SIM field opens the search dialog only while radioSim is checked.
        simNumberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!simRadio.isChecked()){
                    return;
                }
                showSimSearchDialog();

            }
        });

        otherSumInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String amount = otherSumInput.getText().toString();
                // Operations 114 and 117 show the amount plus the one percent fee from computeFee
                // on every change.
                if ((operationId != null && operationId.equals("") == false && (operationId.equals("114") || operationId.equals("117")) && amount.equals("") == false)) {
                    Double fee = computeFee(amount);

                    Double amount2 = Double.valueOf(Double.parseDouble(amount)) + fee;
                    String feeMessage = " سيتم خصم مبلغ " + (amount2) + "ري\u0640\u0640ال من رصيدك.";
                    percentLabel.setText(feeMessage);

                }

                // For operations 155 and 281, every amount change requests the commission when the
                // phone has 9 characters; otherwise a dialog asks for the phone first. Operation
                // 281 adds the prefix "711".
                if ((operationId != null && operationId.equals("") == false && (operationId.equals("155")|| operationId.equals("281")))) {

                    String mobileNumber = telInput.getText().toString();
                    String amountValue = amount;

                    if (mobileNumber.equals("") == false && mobileNumber.length() == 9) {
                        percentLabel.setText("انتظر قليلاً جاري حساب نسبة العمولة...");

                        String prefix = null;
                        if (operationId.equals("281")){
                            prefix="711";
                        }

                        loadPercent(amountValue, mobileNumber,prefix);
                    } else {
                        String title = "";
                        String msg = "يجب كتابة رقم التلفون اولاً";
                        AppHelper.showMessageDialog(OperationActivity.this,title,msg);
                    }


                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        submitStatusLabel = ((TextView) findViewById(R.id.lbldisplayrsubmitop));


        // Submit operation button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otherSumValue = otherSumInput.getText().toString();
                telInput.getText().toString();
                int radioId=unitsGroup.getCheckedRadioButtonId();
                String opId=operationId;

                if (otherSumValue.isEmpty() && !opId.equals("no") && (opId.equals("126") || opId.equals("145") || opId.equals("206"))){
                    View radioButton = unitsGroup.findViewById(radioId);
                    if (radioButton!=null) {
                        int idx = unitsGroup.indexOfChild(radioButton);
                        RadioButton r = (RadioButton) unitsGroup.getChildAt(idx);
                        String unitText = (String) r.getText();
                    }


                }

                // Validation and posting both happen in validateAndSubmit; its return value is not
                // used here.
                validateAndSubmit();


            }
        });

        // Maps the selected label back to its id through the parallel arrays.
        operationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                String selectedItem = OperationActivity.operationSpinner.getSelectedItem().toString();
                String selectedId = AppHelper.findValueForLabel(selectedItem, operationNames, operationIds);

               // Hides every optional field and, unless an item is being edited, clears the form
               // before the new operation's fields are shown.
               OperationActivity.this.resetFieldVisibility();

                if (!selectedId.equals("no")){

                    OperationActivity.this.notesInput.setVisibility(View.VISIBLE);
                    OperationActivity.this.operationId = selectedId;

                }else{
                    // The placeholder clears operationId, so validateAndSubmit refuses to submit.
                    OperationActivity.this.operationId = "";

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        // Position 0 is the placeholder, so units load only when a real network is chosen.
        wifiNetworkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (position > 0) {
                    loadWifiUnits();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // itemId is read again from the extras at the end of initViews.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("opitem_id")) {
                this.itemId = (String) extras.get("opitem_id");
            }

        }
        // Birth date spinners use the fixed year range; issue date spinners run up to the current
        // year.
        this.fillDateSpinners(birthDaySpinner,  birthMonthSpinner,birthYearSpinner,true);

        this.fillDateSpinners(issueDaySpinner,  issueMonthSpinner,issueYearSpinner,false);

    }
    /**
     * Replaces the dialog's rows with one tappable text per number; each row's tag carries its
     * number for tagClickListener.
     */
    public void showSimNumbers(ArrayList<String> numbersList) {
        this.simNumbersLayout.removeAllViews();
        if (numbersList.size() > 0) {
            for (int i = 0; i < numbersList.size(); i++) {
                String simNumber = numbersList.get(i);
                TextView numberText = new TextView(this);
                numberText.setText(simNumber);
                numberText.setTextColor(Color.parseColor("#365899"));
                numberText.setGravity(Gravity.RIGHT);
                numberText.setTag(simNumber);
                numberText.setOnClickListener(tagClickListener);
                numberText.setTextSize(16);
                numberText.setPadding(10, 10, 10, 10);
                this.simNumbersLayout.addView(numberText);


            }

        }

    }

    /**
     * Starts the barcode scanner after the camera permission check. The result comes back through
     * onActivityResult and fills the SIM field.
     */
    public void scanNumberSim(View view) {

        boolean allowed = AppHelper.requestCameraPermission(this);
        if (!allowed) {
            return;
        }

        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    /**
     * Units for prefix "70"; the getwhy reply goes to showWhyOffers.
     */
    public void loadWhyUnits() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo( this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getWhyUnits", "POST");

        ServerRequestTask getWhyTask = new ServerRequestTask(this, params, null, null, "getwhy");
        getWhyTask.resultHandler = this;
        getWhyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);


    }

    /**
     * ADSL offers keyed by id, unit_name and unit_price, with id used as each radio button's view
     * id.
     */
    public void showAdslOffers(ArrayList<HashMap<String, String>> resData) {

        if (resData.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.adslAction,resData);
            this.dbHelper.close();
        }

        this.unitsGroup.removeAllViews();


        for (HashMap<String, String> map : resData) {
            String unitId = map.get("id");
            String unitTitle = map.get("unit_name");
            String unitPrice = map.get("unit_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "-" + unitPrice);
            unitView.setId(Integer.parseInt(unitId));
            this.unitsGroup.addView(unitView);
        }

    }

    /**
     * Builds and shows the SIM search dialog. The search field is filled before its watcher is
     * attached, so filling it does not start a search; the explicit loadSimNumbers call at the end
     * does.
     */
    public void showSimSearchDialog() {

        this.simDialog = new Dialog(this);
        this.simDialog.setContentView(R.layout.item_search_sim);

        this.simNumbersLayout = (LinearLayout) simDialog.findViewById(R.id.linallsimnumbers);
        this.simLoaderView = (TextView) simDialog.findViewById(R.id.loadersimnumbers);
        this.simSearchInput = (EditText) simDialog.findViewById(R.id.findsiminput);

        this.simSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) simDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });


        if (simNumberInput.getText() != null && !simNumberInput.getText().toString().equals("")) {
            this.simSearchInput.setText(simNumberInput.getText().toString());
        }
        this.simSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!s.equals("")) {
                    loadSimNumbers(s);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        this.simDialog.show();

        CharSequence defSm = "";
        if (simSearchInput.getText() != null && !simSearchInput.getText().toString().equals("")) {
            defSm = simSearchInput.getText().toString();
        }
        loadSimNumbers(defSm);
    }
    /**
     * Only the first row is used. Its detail HTML replaces the text shown from the extras, and the
     * row is kept for the confirmation dialog at submit time.
     */
    public void showDetailFrom(ArrayList<HashMap<String, String>> details) {

        if (details.size() > 0) {

            HashMap<String, String> map =details.get(0);
            this.detailHtml = map.get("detail");

            this.showDetail();
            this.operationDetail=map;
        }

    }



    /**
     * Requests the units of the selected network. At placeholder position 0 the index is not
     * decremented and stays 0, which is the first network's entry.
     */
    public void loadWifiUnits() {

        HashMap<String, String> params = new HashMap<String, String>();
        int netPos = this.wifiNetworkSpinner.getSelectedItemPosition();
        if (netPos > 0) {
            netPos = netPos - 1;
        }
        String network = "0";
        if (this.wifiNetworkList != null && this.wifiNetworkList.size() > 0 && this.fieldList.contains("wifinetwork")) {
            network = this.wifiNetworkList.get(netPos).get("id");
        }
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        params.put("wifinetwork", network);

        String[] data = AppHelper.pairToArray("android/getWifiUnits", "POST");

        ServerRequestTask getWifiUnitsTask = new ServerRequestTask(this, params, null, null, "getwifiunits");
        getWifiUnitsTask.resultHandler = this;
        getWifiUnitsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);


    }

    /**
     * Units for prefix "73", keyed by mtn_id, mtn_unit and mtn_price, with mtn_id used as each
     * radio button's view id.
     */
    public void showMtnUnits(ArrayList<HashMap<String, String>> resData) {

        if (resData.size()>0 && this.lastTaskArgs!=null && this.lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.mtnAction,resData);
            this.dbHelper.close();
        }


        this.unitsGroup.removeAllViews();
        for (HashMap<String, String> map : resData) {
            String unitId = map.get("mtn_id");
            String unitTitle = map.get("mtn_unit");
            String unitPrice = map.get("mtn_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "-" + unitPrice);
            unitView.setId(Integer.parseInt(unitId));

            this.unitsGroup.addView(unitView);
        }

    }

    /**
     * Opens BagatActivity.
     */
    public void gotoBagat(View view) {
        Intent intent = new Intent();
        intent.setClass(this, BagatActivity.class);


        startActivity(intent);


    }

    /**
     * Requests a ticket price only when origin, destination and company are all chosen. Example:
     * from position 2, to position 3 and company position 1 send the ids of list entries 1, 2 and
     * 0.
     */
    public void updateTransportPrice() {
        String cityFrom = "0";
        if (this.cityFromList != null && this.cityFromList.size() > 0) {


            int pos = this.cityFromSpinner.getSelectedItemPosition();

            if (this.cityFromList.size() > 0 && this.fieldList.contains("cityfrom") && pos > 0) {
                cityFrom = this.cityFromList.get(pos - 1).get("id");
            }
        }

        String cityTo = "0";
        if (this.cityToList != null && this.cityToList.size() > 0) {

            int pos = this.cityToSpinner.getSelectedItemPosition();

            if (this.cityToList.size() > 0 && this.fieldList.contains("cityto") && pos > 0) {
                cityTo = this.cityToList.get(pos - 1).get("id");
            }
        }

        String transport = "0";
        if (this.transportList != null && this.transportList.size() > 0) {

            int pos = this.transportSpinner.getSelectedItemPosition();

            if (this.transportList.size() > 0 && this.fieldList.contains("transportcms") && pos > 0) {
                transport = this.transportList.get(pos - 1).get("id");
            }
        }

        String ageType = "0";

        // agetype is "1" for agesmall, "2" for agebig, and "0" when neither is checked.
        if (this.ageTypeGroup.getCheckedRadioButtonId() == R.id.agesmall) {
            ageType = "1";

        } else if (this.ageTypeGroup.getCheckedRadioButtonId() == R.id.agebig) {
            ageType = "2";
        }

        String ticketDate = "";
        String checkTicketDate = this.ticketDateInput.getText().toString();
        String checkTicketTime = this.ticketTimeInput.getText().toString();
        // Date and time are combined only when both exist: a date plus "08:30" becomes "<date>
        // 08:30:00".
        if ((!checkTicketDate.equals("") && !checkTicketTime.equals(""))) {
            ticketDate = checkTicketDate + " " + checkTicketTime + ":00";
        }

        if ((cityFrom.equals("0")) || cityTo.equals("0") || (transport.equals("0"))) {
            return;

        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("cityto", cityTo);
        params.put("cityfrom", cityFrom);
        params.put("ticketdate", ticketDate);
        params.put("transp", transport);
        params.put("agetype", ageType);
        String[] data = AppHelper.pairToArray("android/getTransportPrice", "POST");

        // Unlike most loaders, this request is given addButton.
        ServerRequestTask getTransportPriceTask = new ServerRequestTask(this, params, null, addButton, "gettransportprice");



        getTransportPriceTask.resultHandler = this;
        getTransportPriceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);


    }


    /**
     * Network spinner with a placeholder first; billSms and validateAndSubmit read wifiNetworkList
     * at spinner position minus one.
     */
    public void setWifiNetworks(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.networksAction,data);
            this.dbHelper.close();
        }
        this.wifiNetworkList = data;
        String[] names = new String[data.size() + 1];
        names[0] = "اختر الشبكة";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String networkName = map.get("name");

            names[itemCount] = networkName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        this.wifiNetworkSpinner.setAdapter(dataAdapter);
    }

    /**
     * Fetches the record for itemId. The getDataItem reply fills the form through fillItemForm and
     * shows the submit button.
     */
    public void loadDataItem() {
        HashMap<String, String> params = new HashMap<String, String>();
        Map<String, String> clientInfo = AppHelper.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("lastid", "");
        params.put("opitem_id", itemId);
        params.put("key", AppHelper.secretKey);
        String[] data = AppHelper.pairToArray("android/getData", "POST");
        ServerRequestTask getDataTask = new ServerRequestTask(OperationActivity.this, params, null, this.addButton, "getDataItem");
        getDataTask.resultHandler = this;
        getDataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);

    }

    /**
     * Unit labels combine name and price, e.g. "Basic-500YER", after the placeholder.
     */
    public void setWifiUnits(ArrayList<HashMap<String, String>> data) {
        if (data.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.wifiUnitsAction,data);
            this.dbHelper.close();
        }
        this.wifiUnitList = data;
        String[] names = new String[data.size() + 1];
        names[0] = "اختر الفئة";

        int itemCount = 1;
        for (HashMap<String, String> map : data) {
            String unitName = map.get("name")+"-"+map.get("price")+"YER";


            names[itemCount] = unitName;
            itemCount++;
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, names);
        this.wifiUnitSpinner.setAdapter(dataAdapter);
    }

    /**
     * Hides every optional field before a new operation's fields are shown.
     */
    public void resetFieldVisibility() {

        this.wifiLayout.setVisibility(View.GONE);
        this.currencySpinner.setVisibility(View.GONE);

        this.cityFromSpinner.setVisibility(View.GONE);

        this.cityToSpinner.setVisibility(View.GONE);
        this.wifiUnitSpinner.setVisibility(View.GONE);
        this.wifiNetworkSpinner.setVisibility(View.GONE);

        this.operationTypeLayout.setVisibility(View.GONE);
        this.ageTypeLayout.setVisibility(View.GONE);
        this.customerNameInput.setVisibility(View.GONE);
        this.regNumberInput.setVisibility(View.GONE);
        this.telInput.setVisibility(View.GONE);
        this.contactButton.setVisibility(View.GONE);
        this.otherSumInput.setVisibility(View.GONE);
        this.simNumberInput.setVisibility(View.GONE);
        this.scanSimButton.setVisibility(View.GONE);
        this.issueDateLayout.setVisibility(View.GONE);
        this.birthDateLayout.setVisibility(View.GONE);
        this.notesInput.setVisibility(View.GONE);
        this.photoLayout.setVisibility(View.GONE);
        this.tarifSpinner.setVisibility(View.GONE);
        this.solfaCheck.setVisibility(View.GONE);
        // The form is cleared only for new submissions, so an item being edited keeps its loaded
        // values.
        if(this.itemId.equals("")) {
            this.clearForm();
        }
        this.percentLabel.setText("");
        this.unitsGroup.removeAllViews();
        this.payTypeGroup.clearCheck();
        this.payTypeGroup.setVisibility(View.GONE);

        this.senderInput.setVisibility(View.GONE);
        this.receiverInput.setVisibility(View.GONE);
        this.addressInput.setVisibility(View.GONE);
        this.transNoInput.setVisibility(View.GONE);
        this.transNameInput.setVisibility(View.GONE);
        this.ticketDateInput.setVisibility(View.GONE);
        this.ticketTimeInput.setVisibility(View.GONE);


    }

    public void showWhyOffers(ArrayList<HashMap<String, String>> resData) {
        if (resData.size()>0  && lastTaskArgs!=null && lastTaskArgs[0].equals("0")) {
            this.dbHelper.saveTable(this.dbHelper.whyAction,resData);
            this.dbHelper.close();
        }
        this.unitsGroup.removeAllViews();
        for (HashMap<String, String> map : resData) {
            String unitId = map.get("why_id");
            String unitTitle = map.get("why_unit");
            String unitPrice = map.get("why_price") + "YER";

            RadioButton unitView = new RadioButton(this);
            unitView.setText(unitTitle + "-" + unitPrice);
            unitView.setId(Integer.parseInt(unitId));
            this.unitsGroup.addView(unitView);
        }

    }

    /**
     * Empties the text fields and returns every spinner to its placeholder at position 0. Clearing
     * telInput triggers the phone watcher, which empties unitsGroup for operations 126 and 145.
     */
    public void clearForm() {

        this.customerNameInput.setText("");
        this.simNumberInput.setText("");

        this.regNumberInput.setText("");
        this.telInput.setText("");

        this.otherSumInput.setText("");
        this.notesInput.setText("");
        this.tarifSpinner.setSelection(0);

        this.birthYearSpinner.setSelection(0);
        this.birthMonthSpinner.setSelection(0);
        this.birthDaySpinner.setSelection(0);

        this.issueDaySpinner.setSelection(0);
        this.issueMonthSpinner.setSelection(0);
        this.issueYearSpinner.setSelection(0);
        this.solfaCheck.setChecked(false);
        this.unitsGroup.removeAllViews();
        this.payTypeGroup.clearCheck();
        this.payTypeGroup.setVisibility(View.GONE);

        this.senderInput.setText("");
        this.receiverInput.setText("");
        this.addressInput.setText("");
        this.transNoInput.setText("");
        this.transNameInput.setText("");


        this.wifiUnitSpinner.setSelection(0);
        this.wifiNetworkSpinner.setSelection(0);
        this.currencySpinner.setSelection(0);
        this.cityFromSpinner.setSelection(0);
        this.cityToSpinner.setSelection(0);
        this.ticketDateInput.setText("");
        this.ticketTimeInput.setText("");

    }

    /**
     * Shows the available times as radio buttons in a dialog. Tapping one copies it into the
     * ticket time field; OK only closes the dialog. A null or empty list shows a message instead.
     */
    public void showAvailTimes(ArrayList<HashMap<String, String>> availTimes) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            LinearLayout dialogLayout = new LinearLayout(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dialogLayout.setOrientation(LinearLayout.VERTICAL);
            dialogLayout.setLayoutParams(layoutParams);

            dialogLayout.setGravity(Gravity.CLIP_VERTICAL);
            dialogLayout.setPadding(2, 2, 2, 2);

            TextView promptView = new TextView(this);
            promptView.setText("اختر الموعد");
            promptView.setPadding(40, 40, 40, 40);
            promptView.setGravity(Gravity.CENTER);
            promptView.setTextSize(20);
            dialogLayout.addView(promptView);

            RadioGroup timesGroup = new RadioGroup(this);

            if (availTimes != null && availTimes.size() > 0) {
                for (int i = 0; i < availTimes.size(); i++) {
                    final String timeStr = availTimes.get(i).get("time");
                    RadioButton timeButton = new RadioButton(this);
                    timeButton.setText(timeStr);
                    timeButton.setPadding(3, 5, 3, 5);
                    timeButton.setTextSize(18);
                    timesGroup.addView(timeButton);
                    timeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ticketTimeInput.setText(timeStr);
                        }
                    });


                }
                dialogLayout.addView(timesGroup);

            } else {
                promptView.setText("لا يوجد مواعيد رحلات متوفرة للبيانات التي اخترتها!");
            }


            alertDialogBuilder.setView(dialogLayout);
            alertDialogBuilder.setTitle("مواعيد الرحلات المتوفرة");
            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();

    }

    /**
     * Contact-pick counterpart of the phone watcher: it uses the same per-operation prefix rules,
     * and under operation 126 it returns as soon as a known prefix is handled.
     */
    public void onPhoneChanged() {
        String phoneNumber = this.telInput.getText().toString();
        String prefix = phoneNumber.substring(0, 2);

        if (operationId.equals("145")) {
            if(prefix.length()>=2) {


                if (prefix.equals("73")) {
                    if (unitsGroup.getChildCount() <= 0) {
                        loadMtnOffers();
                    }
                } else {
                    unitsGroup.removeAllViews();
                }

            }else if (phoneNumber.length() < 2) {
                unitsGroup.removeAllViews();
            }
        }

        if (operationId.equals("206")) {
            if(phoneNumber.length()>=2) {
                loadSabaOffers();
            }
        }

        if (operationId.equals("180")) {
            loadWhyMax();
        }


        if (operationId.equals("126")) {
            if(prefix.length()>=2) {
                if (prefix.equals("73")) {
                    if (unitsGroup.getChildCount() <= 0) {
                        loadMtnUnits();
                    }
                    return;
                }
                if (prefix.equals("71")) {
                    if (unitsGroup.getChildCount() <= 0) {
                        loadSabaUnits();
                    }
                    return;
                }

                if (prefix.equals("77")) {
                    if (unitsGroup.getChildCount() <= 0) {
                        loadMobileUnits();
                    }
                    return;
                }

                if (prefix.equals("70")) {
                    if (unitsGroup.getChildCount() <= 0) {
                        loadWhyUnits();
                    }
                    return;
                }

            }else if (phoneNumber.length() >=2) {
                return;

            }
            unitsGroup.removeAllViews();
        }
    }

    /**
     * Fills the numbers dialog with one radio button per row, labelled "number, price YER, type".
     * Tapping one closes the dialog and copies the number into selectedMobileInput, which is
     * submitted as mobilefeu.
     */
    public void showMobileNums(ArrayList<HashMap<String, String>> resData) {
        this.numsLayout.removeAllViews();

        for (int i = 0; i < resData.size(); i++) {

            RadioButton simRadio = new RadioButton(this);
            simRadio.setText(resData.get(i).get("mobile") + ", " + resData.get(i).get("price") + " YER, "+  resData.get(i).get("mobile_type"));
            simRadio.setTag(resData.get(i).get("mobile"));
            simRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OperationActivity.this.numsDialog.dismiss();
                    OperationActivity.this.selectedMobileInput.setText(v.getTag().toString());

                }
            });
            this.numsLayout.addView(simRadio);

        }
    }

    /**
     * Any age choice requests a fresh ticket price.
     */
    public void selectAgeType(View v) {
        updateTransportPrice();

    }


    /**
     * Loads every network. The button stays disabled until onServerResponse re-enables it after
     * the reply.
     */
    public void showAllWifiNetwork(View view) {
        this.loadWifiNetworks("");
        this.wifiAllView=view;
        this.wifiAllView.setEnabled(false);
    }

    public void showAvailableWifiNetwork(View view) {
        List<ScanResult> list = AppHelper.getWifiScanResults(this);
        String networkStr = "";
        for (ScanResult scanResult : list) {
            networkStr = networkStr + "@@@@" + scanResult.SSID;
        }

        this.serverFlag = "1";
        this.loadWifiNetworks(networkStr);
        this.wifiAvailableView=view;
        this.wifiAvailableView.setEnabled(false);

    }

    public void showNums(View view) {
        this.showNumsDialog();
    }

    /**
     * Loads the lists needed by the visible fields. Wifi units are not loaded here; they load once
     * a network is chosen.
     */
    public void loadDependentLists() {

        // Load the lists needed by the visible fields
        if (this.fieldList.contains("typetarif")) {
            this.loadTarifTypes();
        }

        if (this.fieldList.contains("wifinetwork")) {
            this.loadWifiNetworks("");
        }
        if (this.fieldList.contains("wifiunit")) {

        }

        if (this.fieldList.contains("currency")) {
            this.loadCurrency();
        }

        if (this.fieldList.contains("cityfrom") || this.fieldList.contains("cityto")) {
            this.loadCities();

        }

        if (this.fieldList.contains("transportcms")) {
            this.loadTransport();
        }
        if (this.fieldList.contains("transfercms")) {
            this.loadTransfers();
        }

    }

    /**
     * Opens the phone contacts picker if the contacts permission is held. The result fills the
     * phone field in onActivityResult.
     */
    public void selectContactNumber(View v) {

        boolean allowed = AppHelper.hasContactsPermission(this);
        if (!allowed) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, this.contactPickRequest);

    }

    /**
     * Date picker for the ticket date, writing year-month-day with zero padding. The month from
     * the picker is zero-based, so 2 becomes "03", and day 7 becomes "07".
     */
    public void selectDate(View v) {
        Calendar mcurrentDate = Calendar.getInstance();
        this.pickYear = mcurrentDate.get(Calendar.YEAR);
        this.pickMonth = mcurrentDate.get(Calendar.MONTH);
        this.pickDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String monthItem = monthOfYear + 1 + "";
                monthItem = (monthOfYear + 1 < 10) ? "0" + monthItem : monthItem;
                String dayItem = dayOfMonth + "";
                String yearItem = year + "";
                dayItem = (dayOfMonth < 10) ? "0" + dayItem : dayItem;

                ticketDateInput.setText(yearItem + "-" + monthItem + "-" + dayItem);
            }
        }, this.pickYear, this.pickMonth, this.pickDay);
        dialog.show();

    }

    /**
     * Asks the server for departure times for the current route; the reply opens the times dialog.
     */
    public void selectTime(View v) {
        this.loadAvailTime();
    }

    /**
     * Wraps each stored path in a File, in order, for the upload request.
     */
    public File[] toFileArray(ArrayList<String> data) {
        File[] filesArray = new File[data.size()];
        for (int i = 0; i < data.size(); i++) {
            filesArray[i] = new File(data.get(i));

        }
        return filesArray;
    }

    /**
     * Checks each field in a fixed order, and the first failure shows its message and returns
     * false. Then it builds the params, spinner ids at position minus one and unlisted ones as
     * "0", and posts them directly or after a confirmation dialog. It returns true once the
     * request or dialog is started.
     */
    public Boolean validateAndSubmit() {
        String[] operationNames = this.operationNames;
        String selectedId = this.operationId;

        // An empty operationId means no operation was chosen, or the placeholder was selected.
        if (this.operationId.equals("")) {
            String msg = "من فضلك اختر نوع العملية";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }


        String typetarif = "";

        if (this.fieldList.indexOf("typetarif") != -1 && this.tarifIds != null && this.tarifIds.length > 0) {
            typetarif = this.tarifIds[this.tarifSpinner.getSelectedItemPosition()];
            if (typetarif.equals("no") && this.fieldList.indexOf("typetarif") != -1) {

                String msg = "من فضلك اختر نوع الباقة";
                AppHelper.showMessageDialog(this, "", msg);
                return false;
            }

        }


        // Operation type
        String typeoperationVal = "";
        RadioGroup typeoperation = (RadioGroup) findViewById(R.id.rdiotypeoperation);
        int selectedOption = typeoperation.getCheckedRadioButtonId();
        // typeoperation is "1" for radioSim and "2" for any other checked button. Having no choice
        // fails only when typeoperation is listed.
        if (selectedOption != -1) {
            typeoperationVal = "2";
            if (selectedOption == R.id.radioSim) {
                typeoperationVal = "1";
            }

        }else{
            if (this.fieldList.indexOf("typeoperation") != -1) {

                String msg = "من فضلك اختر نوع الشريحة";
                AppHelper.showMessageDialog(this, "", msg);
                return false;
            }
        }

        String name_c = this.customerNameInput.getText().toString();
        if (this.fieldList.indexOf("name_c") != -1 && name_c.equals("")) {

            String msg = "من فضلك اكتب اسم الزبون";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        String number_reg = this.regNumberInput.getText().toString();
        if (this.fieldList.indexOf("number_reg") != -1 && number_reg.equals("")) {

            String msg = "من فضلك اكتب رقم البطاقة";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String tel = this.telInput.getText().toString();
        if (this.fieldList.indexOf("tel") != -1 && tel.equals("")) {

            String msg = "من فضلك اكتب رقم الهاتف";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String anothersum = this.otherSumInput.getText().toString();
        if (this.fieldList.indexOf("anothersum") != -1 && anothersum.equals("")) {

            String msg = "من فضلك اكتب المبلغ ";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        String number_sim = this.simNumberInput.getText().toString();
        if (this.fieldList.indexOf("number_sim") != -1 && number_sim.equals("")) {

            String msg = "من فضلك اكتب رقم الشريحة/ البرمجة";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        //issue dates
        String dis = this.issueDaySpinner.getSelectedItem().toString();
        // The placeholder labels from fillDateSpinners mean "not chosen", so each date part is
        // required separately.
        if (this.fieldList.indexOf("date_e") != -1 && dis.equals("اليوم")) {

            String msg = "من فضلك اختر اليوم من تأريخ الاصدار";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String mis = this.issueMonthSpinner.getSelectedItem().toString();
        if (this.fieldList.indexOf("date_e") != -1 && mis.equals("الشهر")) {

            String msg = "من فضلك اختر الشهر من تأريخ الاصدار";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String yis = this.issueYearSpinner.getSelectedItem().toString();
        if (this.fieldList.indexOf("date_e") != -1 && yis.equals("السنة")) {

            String msg = "من فضلك اختر السنة من تأريخ الاصدار";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        //birth dates
        String dbd = this.birthDaySpinner.getSelectedItem().toString();
        if (this.fieldList.indexOf("date_p") != -1 && dbd.equals("اليوم")) {

            String msg = "من فضك اختر اليوم من تأريخ الميلاد";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String mbd = this.birthMonthSpinner.getSelectedItem().toString();
        if (this.fieldList.indexOf("date_p") != -1 && mbd.equals("الشهر")) {

            String msg = "من فضك اختر الشهر من تأريخ الميلاد";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String ybd = this.birthYearSpinner.getSelectedItem().toString();
        if (this.fieldList.indexOf("date_p") != -1 && ybd.equals("السنة")) {

            String msg = "من فضك اختر السنة من تأريخ الميلاد";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        // A photo is required only for new items; an edited item already has images on the server.
        if (itemId.equals("")) {
            if (this.fieldList.indexOf("photo_reg") != -1 && this.imagePaths.size() <= 0) {

                String msg = "من فضلك قم باختيار صورة الجواز او البطاقة";
                AppHelper.showMessageDialog(this, "", msg);
                return false;
            }
        }

        String sender = this.senderInput.getText().toString();
        if (this.fieldList.contains("sender") && sender.equals("")) {

            String msg = "من فضلك اكتب اسم المرسل الرباعي";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        String receiver = this.receiverInput.getText().toString();
        if (this.fieldList.contains("receiver") && receiver.equals("")) {

            String msg = "من فضلك اكتب اسم المستلم الرباعي";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String address = this.addressInput.getText().toString();
        if (this.fieldList.contains("address") && address.equals("")) {

            String msg = "من فضلك اكتب العنوان";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String transno = this.transNoInput.getText().toString();
        if (this.fieldList.contains("transno") && transno.equals("")) {

            String msg = "من فضلك اكتب رقم الحوالة";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String ticketdate = this.ticketDateInput.getText().toString();
        if (this.fieldList.contains("ticketdate") && ticketdate.equals("")) {

            String msg = "من فضلك اختر تاريخ السفر";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String ticketTime = this.ticketTimeInput.getText().toString();
        // The time is required whenever ticketdate is listed, alongside the date.
        if (this.fieldList.contains("ticketdate") && ticketTime.equals("")) {

            String msg = "من فضلك اختر وقت السفر";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String transname = this.transNameInput.getText().toString();
        if (this.fieldList.contains("transname") && transname.equals("")) {

            String msg = "من فضلك اكتب اسم شركة الحوالة";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        int currencyPos = this.currencySpinner.getSelectedItemPosition();
        if (this.fieldList.contains("currency") && (currencyPos == 0 || this.currencyList.size() == 0)) {

            String msg = "من فضلك اختر العملة!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        int wifiNetPos = this.wifiNetworkSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("wifinetwork") && (wifiNetPos == 0 || this.wifiNetworkList.size() == 0)) {

            String msg = "من فضلك اختر الشبكة!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        int wifiUnitPos = this.wifiUnitSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("wifiunit") && (wifiUnitPos == 0 || this.wifiNetworkList.size() == 0)) {

            String msg = "من فضلك اختر الفئة!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }


        int cityFromPos = this.cityFromSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("cityfrom") && (cityFromPos == 0 || this.cityFromList.size() == 0)) {

            String msg = "من فضلك اختر من مدينة!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        int cityToPos = this.cityToSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("cityto") && (cityToPos == 0 || cityToList.size() == 0)) {

            String msg = "من فضلك اختر الى مدينة!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }


        int transportPos = this.transportSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("transportcms") && (transportPos == 0 || this.transportList.size() == 0)) {

            String msg = "من فضلك اختر شركة النقل!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        int transferPos = this.transferSpinner.getSelectedItemPosition();
        if (this.fieldList.contains("transfercms") && (transferPos == 0 || this.transferList.size() == 0)) {

            String msg = "من فضلك اختر شركة الحوالات!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }



        int ageOption = ageTypeGroup.getCheckedRadioButtonId();
        if (ageOption == -1 && this.fieldList.contains("agetype")) {
            String msg = "من فضلك اختر السن!";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }
        String qty = this.quantityInput.getText().toString();
        // These three checks split the list and compare whole names, so a field whose name only
        // contains "price" does not make the price required.
        if (Arrays.asList(this.fieldList.split(",")).contains("qty") && qty.equals("")) {
            String msg = "من فضلك اكتب الكمية";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        String price = this.priceInput.getText().toString();
        if (Arrays.asList(this.fieldList.split(",")).contains("price") && price.equals("")) {
            String msg = "من فضلك اكتب السعر";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        String sumamount = this.totalInput.getText().toString();
        if (Arrays.asList(this.fieldList.split(",")).contains("sumamount") && sumamount.equals("")) {
            String msg = "من فضلك اكتب الاجمالي";
            AppHelper.showMessageDialog(this, "", msg);
            return false;
        }

        // Other data

        String notes = this.notesInput.getText().toString();

        this.submitStatusLabel.setText("");
        HashMap<String, String> params = new HashMap<String, String>();
        Map<String, String> clientInfo = AppHelper.getClientInfo(this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);
        params.put("operation_id", this.operationId);
        params.put("typeoperation", typeoperationVal);
        params.put("typetarif", typetarif);
        params.put("name_c", name_c);
        params.put("number_reg", number_reg);
        params.put("number_sim", number_sim);
        params.put("tel", tel);
        params.put("anothersum", anothersum);
        params.put("txt_notes", notes);
        params.put("dis", dis);
        params.put("mis", mis);
        params.put("yis", yis);
        params.put("dbd", dbd);
        params.put("mbd", mbd);
        params.put("ybd", ybd);
        params.put("dir", "../uploads/operations/");
        params.put("idget", this.itemId);
        params.put("opitem_name_op", this.operationId);
        params.put("qty", qty);
        params.put("price", price);
        params.put("sumamount", sumamount);
        params.put("numagdsim", this.agentSimInput.getText().toString());



        // Spinner positions are reduced by one to skip the placeholder; a list that is empty or
        // not listed sends "0".
        params.put("currency", (this.currencyList != null && this.currencyList.size() > 0 && this.fieldList.contains("currency") ? this.currencyList.get(currencyPos - 1).get("id") : "0"));
        params.put("wifinetwork", (this.wifiNetworkList != null && this.wifiNetworkList.size() > 0 && this.fieldList.contains("wifinetwork") ? this.wifiNetworkList.get(wifiNetPos - 1).get("id") : "0"));
        params.put("wifiunit", (this.wifiUnitList != null && this.wifiUnitList.size() > 0 && this.fieldList.contains("wifiunit") ? this.wifiUnitList.get(wifiUnitPos - 1).get("id") : "0"));

        params.put("solfa",(this.solfaCheck.isChecked())?"solfa":"");

        params.put("sender", sender);
        params.put("receiver", receiver);
        params.put("address", address);
        params.put("transno", transno);
        // Date and time are always joined with ":00" appended, even when both are empty.
        params.put("ticketdate", ticketdate + " " + ticketTime + ":00");
        params.put("transname", transname);
        params.put("mobilefeu",this.selectedMobileInput.getText().toString());
        params.put("numid",((EditText) findViewById(R.id.numid)).getText().toString());
        params.put("memail",((EditText) findViewById(R.id.memail)).getText().toString());


        // agetype is "1" for agesmall and "2" otherwise, including when no age is chosen.
        params.put("agetype", (ageOption == R.id.agesmall) ? "1" : "2");
        params.put("unit_id",this.unitsGroup.getCheckedRadioButtonId()+"");


        // Pay type defaults to "1" when no pay button is checked.
        int payTypeId = this.payTypeGroup.getCheckedRadioButtonId();
        String payType = "1";
        if (payTypeId == R.id.radioautopay3) {
            payType = "3";
        } else if (payTypeId == R.id.radioautopay2) {
            payType = "2";
        } else if (payTypeId == R.id.radioautopay1) {
            payType = "1";
        }

        params.put("paytype", payType);


        params.put("cityfrom", (this.cityFromList != null && this.cityFromList.size() > 0 && this.fieldList.contains("cityfrom") ? this.cityFromList.get(cityFromPos - 1).get("id") : "0"));
        params.put("cityto", (this.cityFromList != null && this.cityFromList.size() > 0 && this.fieldList.contains("cityto") ? this.cityToList.get(cityToPos - 1).get("id") : "0"));
        params.put("transportcms", (this.transportList != null && this.transportList.size() > 0 && this.fieldList.contains("transportcms") ? this.transportList.get(transportPos - 1).get("id") : "0"));
        params.put("transfercms", (this.transferList != null && this.transferList.size() > 0 && this.fieldList.contains("transfercms") ? this.transferList.get(transferPos - 1).get("id") : "0"));

        this.lastFormData=params;

        // With a detail record loaded, a confirmation dialog shows the operation name, price and
        // phone number before anything is posted.
        if (this.operationDetail!=null){
            String txt=this.operationDetail.get("operation_name") ;
            String price2=this.operationDetail.get("operation_price");

            String opPrice=otherSumInput.getText().toString();

            // A typed amount overrides the record's operation price in the dialog.
            if(opPrice.equals("")==false){
                price2=opPrice;
            }

            String price_usd=this.operationDetail.get("price_usd");
            String price_rial=this.operationDetail.get("price_rial");

            String familyName=txt;
            // Taken together, the two checks clear familyName whenever price_rial is non-empty.
            if(price_usd.equals("")==false && price_rial.equals("")==false){
                familyName="";
            }


            if(price_rial.equals("")==false && price_rial.equals("")==false){
                familyName="";
            }



            // The callable runs the same upload as the else branch; showConfirmBillDialog decides
            // when to call it.
            AppHelper.showConfirmBillDialog(this,"ops", txt ,familyName,price2,tel+" | ", price_usd,this.operationId, new Callable() {
                    @Override
                    public Object call() {

                        String[] data = AppHelper.pairToArray("android/addEditOp", "POST");

                        // The file list is built when the callable runs, from whatever imagePaths
                        // holds at that moment.
                        File[] files = toFileArray(imagePaths);
                        ServerRequestTask addEditOpTask = new ServerRequestTask(OperationActivity.this, params, files, addButton, "addeditop");

                        addEditOpTask.resultHandler = OperationActivity.this;
                        addEditOpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                        return null;
                    }
                });

        }else{
            String[] data = AppHelper.pairToArray("android/addEditOp", "POST");

            File[] files = toFileArray(imagePaths);
            ServerRequestTask addEditOpTask = new ServerRequestTask(OperationActivity.this, params, files, addButton, "addeditop");

            addEditOpTask.resultHandler = OperationActivity.this;
            addEditOpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }


        return true;
    }

    /**
     * Units for prefix "73"; the getmtn reply goes to showMtnUnits.
     */
    public void loadMtnUnits() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo( this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getMtnUnits", "POST");

        ServerRequestTask getMtnUnitsTask = new ServerRequestTask(this, params, null, null, "getmtn");
        getMtnUnitsTask.resultHandler = this;
        getMtnUnitsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        // The pay type group is shown as soon as the request starts, before its units arrive.
        this.payTypeGroup.setVisibility(View.VISIBLE);
    }



    public void loadMtnOffers() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo( this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getMtnOffers", "POST");

        ServerRequestTask getMtnOffersTask = new ServerRequestTask(this, params, null, null, "getmtnoffers");

        getMtnOffersTask.resultHandler = this;
        getMtnOffersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Units for prefix "71"; it also shows the pay type group.
     */
    public void loadSabaUnits() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo( this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getSabaUnits", "POST");

        ServerRequestTask getSabaUnitsTask = new ServerRequestTask(this, params, null, null, "getsaba");
        getSabaUnitsTask.resultHandler = this;
        getSabaUnitsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        this.payTypeGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Units for prefix "77"; it also shows the pay type group.
     */
    public void loadMobileUnits() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        Map<String, String> clientInfo = AppHelper.getClientInfo( this);
        params.put("client_id", clientInfo.get("client_id"));
        params.put("key", AppHelper.secretKey);

        String[] data = AppHelper.pairToArray("android/getMobileUnits", "POST");

        ServerRequestTask getMobileUnitsTask = new ServerRequestTask(this, params, null, null, "getmobile");
        getMobileUnitsTask.resultHandler = this;
        getMobileUnitsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        this.payTypeGroup.setVisibility(View.VISIBLE);
    }


}
