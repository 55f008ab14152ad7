/*
 * Runs a direct money-transfer form: it fills the currency and transfer-company spinners and the
 * balance, looks up the receiver's name by mobile, and submits the transfer. Every request goes
 * through a ServerRequestTask that has this activity as its resultHandler, and each reply comes
 * back to onServerResponse tagged with its action name. The send flow is getPercentSendMoney, then
 * the getprcntsm reply, then confirmSend and its confirmation dialog, then send, then the
 * addeditop reply, which shows a note dialog or moves on to OpsActivity. The load methods share
 * the one-shot isServer flag. The currencies and transfers lists line up with the spinner
 * positions after a placeholder at position 0.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing ResponseListener lets each ServerRequestTask started here report back to
 * onServerResponse.
 */
public class MsendActivity extends AppCompatActivity implements ResponseListener {
    private EditText amountInput;
    private EditText senderNameInput;
    private EditText senderMobileInput;
    private EditText receiverNameInput;
    private EditText receiverMobileInput;
    private Spinner currencySpinner;
    private Spinner transferSpinner;
    private TextView balanceView;
    /**
     * Holds the extra parameters of the latest response. setCurrencies and setTransfers check its
     * first entry for "0" before saving a list to the local database.
     */
    private String[] taskParams;
    /**
     * Value sent as the isserver field by the next load request. loadCurrencies, loadTransfers and
     * getPercentSendMoney reset it to "0" right after reading it, so a "1" set by refreshMyData
     * lasts for one request only.
     */
    private String isServer="0";
    private DatabaseHelper dbHelper;
    /**
     * Rows from the last getcurrency reply. Row i backs spinner position i+1, because position 0
     * holds the prompt item.
     */
    private ArrayList<HashMap<String,String>> currencies;
    private ArrayList<HashMap<String,String>> transfers;

    /**
     * Holds the request map of the most recent send. It is the same map object, so it also carries
     * the operation_id put into it after this assignment.
     */
    public static HashMap<String,String> lastTransferData;
    /**
     * Views must be bound before the loads start, because the loads and their replies write to the
     * spinners and to balanceView. The empty argument lets loadBalance use a cached balance if one
     * exists.
     */
    public  void setupScreen(){
        AppHelper.setupActionBar(this,"إرسال حوالة مباشر","sendmoney");
        initViews();
        loadCurrencies();
        loadTransfers();
        loadBalance("");
    }

    /**
     * The reply arrives as action "getclient". If it has a name, that name fills the receiver
     * field. Errors for this action are not shown to the user.
     */
    public void findClientByMobile(String tel){
        HashMap<String,String> req = new HashMap<>();
        req.put("mobile", tel);
        req.put("action", "findnamebymobile");
        String[] strArray = AppHelper.pairToArray("android/getClient", "POST");
        ServerRequestTask net = new ServerRequestTask(this,req, null,null,  "getclient");
        net.resultHandler = this;
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
    }

    /**
     * Shows the server's success text with close, copy, share and print buttons. insertId
     * identifies the saved operation in the print link.
     */
    public void showNoteDialog(final String message,final String transNo,final String insertId){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.custom_pop_note_sendm,null);
        TextView noteText = dialogLayout.findViewById(R.id.txtnotepopup);
        noteText.setText(message);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        builder.create();
        // show() returns the dialog, which the button handlers keep so they can dismiss it.
        final AlertDialog sendDialog = builder.show();
        Button btnclose = (Button) dialogLayout.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDialog.dismiss();
            }
        });
        Button btncopy = (Button) dialogLayout.findViewById(R.id.btncopy);
        btncopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The message serves as both the clip label and the clip text.
                    android.content.ClipData clip = ClipData.newPlainText(message, message);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MsendActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                }catch(Exception e) {}
            }
        });
        Button btnsend = (Button) dialogLayout.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hands the message as plain text to any app that handles ACTION_SEND.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        Button btnprint = (Button) dialogLayout.findViewById(R.id.btnprint);
        btnprint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String clientId = AppHelper.getClientInfo(MsendActivity.this).get("client_id");
                String token = AppHelper.getClientInfo(MsendActivity.this).get("token");
                // The print link never holds the raw token. It sends an 8-character random key and
                // the MD5 of key + token + insertId. For key "k" and id "57", the hashed input is
                // "k" + token + "57".
                String randomKey = AppHelper.randomAlphanumeric(8);
                String tokenHash = AppHelper.md5Hex(randomKey+token+insertId);
                String url = AppHelper.apiBaseUrl+"App/printsends?cid="+clientId+"&token="+tokenHash+"&key="+randomKey+"&id="+insertId;
                Intent intent = new Intent();
                intent.setClass(MsendActivity.this, WebActivity1.class);
                intent.putExtra("url",url);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onServerResponse(String result,String action,String...taskParams) {
        this.taskParams = taskParams;
        String error = "";
        String success = "";

        try {
            JSONObject jsonObject = new JSONObject(result);
            success = jsonObject.getString("success");
            error = jsonObject.getString("error");
            if(!(success.equals(""))  && error.equals("")) {
                if(action.equals("getclient")){
                    if(jsonObject.has("name")){
                        receiverNameInput.setText(jsonObject.getString("name"));
                    }
                }

                // The form is cleared first. A reply with "transno" opens the note dialog for
                // "inserted_id". Otherwise a toast shows and OpsActivity is started with isserver
                // "1" while this activity finishes.
                if(action.equals("addeditop")) {
                    try {
                        clearFields();
                        String successMsg = getResources().getString(R.string.app_name) + ", " + success + "\n";
                        if (jsonObject.has("transno") && jsonObject.get("transno") != null) {
                            showNoteDialog(successMsg, jsonObject.getString("transno"), jsonObject.getString("inserted_id"));
                        } else {
                            Toast.makeText(this, "" + success, Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.putExtra("isserver","1");
                            intent.setClass(this, OpsActivity.class);
                            finish();
                            startActivity(intent);
                        }
                        // A non-empty "userbalance" in the reply updates the shown balance through
                        // AppHelper.
                        if (jsonObject.has("userbalance")) {
                            String userbalance = jsonObject.getString("userbalance");
                            if(!userbalance.equals("")) {
                                AppHelper.updateBalanceDisplay(MsendActivity.this, userbalance, balanceView);
                            }
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                // The success text is shown first. When the first task parameter is "0", the whole
                // raw reply is cached under the "getbalance" pref that loadBalance reads, and a
                // non-empty "balance" field then replaces the display. The early return skips the
                // error and getprcntsm handling below.
                if(action.equals("getbalance")) {
                    balanceView.setText(success);
                    if(taskParams!=null && taskParams[0].equals("0")) {
                        AppHelper.saveAppPref(this,action,result);
                        if(jsonObject.has("balance")) {
                            String userbalance = jsonObject.getString("balance");
                            if(!userbalance.equals("")) {
                                AppHelper.updateBalanceDisplay(MsendActivity.this, userbalance, balanceView);
                            }
                        }
                    }
                    return;
                }
                //getCurrency
                if(action.equals("getcurrency")){
                    // Each object in "data" becomes a string map through toString(), so a JSON
                    // null becomes "null" and a nested object becomes JSON text.
                    JSONArray resArray =  jsonObject.getJSONArray("data");
                    ArrayList<HashMap<String,String>> list = new ArrayList<>();
                    for(int i=0; i<resArray.length();i++){
                        JSONObject obj  = resArray.getJSONObject(i);
                        HashMap<String,String> map = new HashMap<>();
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = obj.get(key);
                                map.put(key,value.toString());

                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        list.add(map);
                    }
                    setCurrencies(list);
                }

                //getTransfers
                if(action.equals("gettransfers")){
                    // Converted the same way as the currency rows, then handed to setTransfers.
                    JSONArray resArray =  jsonObject.getJSONArray("data");
                    ArrayList<HashMap<String,String>> list = new ArrayList<>();
                    for(int i=0; i<resArray.length();i++){
                        JSONObject obj  = resArray.getJSONObject(i);
                        HashMap<String,String> map = new HashMap<>();
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = obj.get(key);
                                map.put(key,value.toString());

                            } catch (JSONException e) {
                                // Something went wrong!
                            }
                        }
                        list.add(map);
                    }
                    setTransfers(list);
                }
            }
            // This sits outside the success check, so it runs even when success is empty as long
            // as error is empty. The success text becomes the fee note shown by confirmSend.
            if(action.equals("getprcntsm") && error.equals("")){
                confirmSend(success);
            }
        } catch (Exception ex) {
            error = "خطأ اثناء قراءة البيانات";
           ex.printStackTrace();
        }
        // For addeditop, either of two specific server messages opens the retry dialog, and any
        // other error opens an alert. Other actions show a toast, except getclient, whose lookups
        // fire while the user types.
        if(!error.equals("")) {
            //حدث خطأ على النظام
            if(action.equals("addeditop")) {
                if(error.contains("لديك نفس العملية")  ||
                        error.contains("لديك نفس الحوالة")) {
                    showRetryDialog(error);
                }else{
                    AppHelper.showAlertDialog(this, error + " " + error, "no", null);
                }
            }else{
                if(!action.equals("getclient")) {
                    Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * The list is saved locally only when it is non-empty and the first task parameter is "0". The
     * spinner gets size+1 items with a prompt at index 0. For two currencies A and B the items are
     * [prompt, A, B]. An empty list leaves only the prompt, which confirmSend and send reject.
     */
    public void setCurrencies(ArrayList<HashMap<String,String>> currencyList){
        if(currencyList.size()>0) {
            if(taskParams!=null && taskParams[0].equals("0")) {
                dbHelper.saveTable(dbHelper.currencyAction, currencyList);
                dbHelper.close();
            }
        }
        currencies = currencyList;
        String[] items = new String[currencyList.size()+1];
        int c=0;
        items[c] = "اختر العملة";
        c++;
        for(HashMap<String, String> currency : currencyList){
            String curr_name = currency.get("curr_name");
            String price = currency.get("price");
            items[c] = curr_name;
            c++;
        }

        //creating the  adapter
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, items);
        currencySpinner.setAdapter(stringArrayAdapter);
    }

    /**
     * When the "ispass_code" pref is "1", screen setup waits for the passcode dialog's callback.
     * Until then no views are bound and no data is loaded.
     */
    public void runAfterPasscode() {
        if(AppHelper.getAppPref(this,"ispass_code").equals("1")){
            AppHelper.showPasscodeDialog(this, new LinkedHashMap<String,String>(), new Callable<Void>() {
                @Override
                public Void call() {
                    setupScreen();
                    return null;
                }
            });
        }else{
            setupScreen();
        }
    }
    //getBalance
    public void loadBalance(String isServer){
        // Cache first: a stored getbalance reply is used unless isServer is "1". If the cached
        // JSON can't be parsed or has no "success" key, the method falls through to a server
        // request. The cached path only sets the success text.
        String pref = AppHelper.getAppPref(this,"getbalance");
        if(!pref.equals("") && !isServer.equals("1")){
            // use the cached balance; fall back to the server if it cannot be read
            try {
                JSONObject jsonObject = new JSONObject(pref);
                String success = jsonObject.getString("success");
                balanceView.setText(success);
                return;
            }catch(Exception exc){

            }
        }
        HashMap<String,String> req = new HashMap<>();
        req.put("isserver",isServer);
        // The request uses the parameter rather than the field, yet the shared field is still
        // reset here.
        this.isServer = "0";
        String[] strArray = AppHelper.pairToArray("android/getBalance", "POST");
        ServerRequestTask net = new ServerRequestTask(this,req, null, null, "getbalance");
        net.resultHandler = this;
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
    }

    //setTransfares
    public void setTransfers(ArrayList<HashMap<String,String>> transferList){
        if(transferList.size()>0) {
            if(taskParams!=null && taskParams[0].equals("0")) {
                dbHelper.saveTable(dbHelper.transfersAction, transferList);
                dbHelper.close();
            }
        }
        this.transfers = transferList;
        String[] items = new String[transferList.size()+1];
        int c=0;
        items[c] = "اختر شركة الحوالات";
        c++;
        for(HashMap<String, String> transfer : transferList){
            String transf_name = transfer.get("transf_name");
            items[c] = transf_name;
            c++;
        }

        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, items);
        transferSpinner.setAdapter(stringArrayAdapter);
    }

    /**
     * Binds all form views, creates the database helper that the list setters use, pre-fills the
     * sender from the stored client info, attaches the listeners, and appends the client spinner
     * built by AppHelper.
     */
    public void initViews(){
        dbHelper = new DatabaseHelper(this);
        balanceView = findViewById(R.id.txtbalance);
        amountInput = findViewById(R.id.amount);
        receiverNameInput = findViewById(R.id.rcvrname);
        receiverMobileInput = findViewById(R.id.rcvrmobile);
        senderNameInput = findViewById(R.id.sendername);
        senderMobileInput = findViewById(R.id.sendermobile);
        senderMobileInput.setText(AppHelper.getClientInfo(this).get("client_tel"));
        senderNameInput.setText(AppHelper.getClientInfo(this).get("client_name"));
        currencySpinner = findViewById(R.id.currency);
        transferSpinner = findViewById(R.id.transfid);

        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    String amount = amountInput.getText().toString();
                    if (!amount.equals("")) {
                    }
                }
            }
        });

        receiverMobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String mobile = receiverMobileInput.getText().toString();
                if(mobile.length()==9){
                    findClientByMobile(mobile);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The client spinner from AppHelper is added to the container at runtime, not declared in
        // the layout.
        LinearLayout linmaincid = findViewById(R.id.linmaincid);
        linmaincid.addView(AppHelper.buildClientSpinner(this));
    }

    /**
     * Reuses the two-button note layout. The copy button becomes a resend button that calls
     * send(null), and the third button is hidden. The form was not cleared on this error path, so
     * the resend reuses the same field values.
     */
    public void showRetryDialog(String note){
        AlertDialog.Builder sBuilder = new AlertDialog.Builder(this);
        View sView = getLayoutInflater().inflate(R.layout.custom_popup_note_two,null);
        TextView noteText = sView.findViewById(R.id.txtnotepopup);
        noteText.setText(note);
        sBuilder.setCancelable(true);
        sBuilder.setView(sView);
        sBuilder.create();
        final AlertDialog sendDialog = sBuilder.show();

        Button btnclose = (Button) sView.findViewById(R.id.btnclose);
        btnclose.setText("إلغاء");
        btnclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendDialog.dismiss();
            }
        });

        Button btncopy = (Button) sView.findViewById(R.id.btncopy);
        btncopy.setText("إعادة اإرسال");
        btncopy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send(null);
                sendDialog.dismiss();
            }
        });

        Button btnsend = (Button) sView.findViewById(R.id.btnsend);
        btnsend.setVisibility(View.GONE);
    }

    /**
     * The reply comes back as "getcurrency" and is parsed into rows for setCurrencies.
     */
    public void loadCurrencies(){
        HashMap<String,String> req = new HashMap<>();
        req.put("isserver",isServer);
        this.isServer = "0";
        String[] strArray = AppHelper.pairToArray("android/getCurrency", "POST");
        ServerRequestTask net = new ServerRequestTask(this,req, null, null, "getcurrency");
        net.resultHandler = this;
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
    }

    /**
     * Checks the fields the same way send does, then asks the user to confirm. note is the fee
     * text from the getprcntsm reply. Accepting calls send(null), which checks the fields again
     * before building the request.
     */
    public void confirmSend(String note){
        String amount = amountInput.getText().toString();
        String senderName = senderNameInput.getText().toString();
        String receiverName = receiverNameInput.getText().toString();
        String receiverMobile = receiverMobileInput.getText().toString();
        if (amount.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة المبلغ", "no", null);
            amountInput.requestFocus();
            return;
        }
        if (senderName.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة اسم المرسل", "no", null);
            senderNameInput.requestFocus();
            return;
        }
        if (receiverName.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة اسم المستلم", "no", null);
            receiverNameInput.requestFocus();
            return;
        }
        if (receiverMobile.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة موبايل المستلم", "no", null);
            receiverMobileInput.requestFocus();
            return;
        }
        // Position 0 is the prompt item. A missing or empty list is also rejected, so the index
        // arithmetic below never goes negative.
        int pos_id = currencySpinner.getSelectedItemPosition();
        if(pos_id ==0 || currencies == null || currencies.size() ==0){
            //currencies
            AppHelper.showAlertDialog(this,"من فضلك اختر العملة!","no", null);
            currencySpinner.requestFocus();
            return;
        }
        int transf_pos_id = transferSpinner.getSelectedItemPosition();
        if(transf_pos_id ==0 || transfers == null || transfers.size() ==0){
            //transfers
            AppHelper.showAlertDialog(this,"من فضلك اختر شركة الحوالات!","no", null);
            transferSpinner.requestFocus();
            return;
        }
        String currId  = currencies.get(pos_id-1).get("id");
        String transId  = transfers.get(transf_pos_id-1).get("id");

        String msg = "سيتم تحويل مبلغ: "+amount+"  "+currencySpinner.getSelectedItem();
        msg+="\n";
        msg+="للمستلم: "+receiverName;
        msg+="\n";
        msg+=note;
        msg+="\n";
        msg+="هل توافق؟";

        HashMap<String,String> noteData = new HashMap<>();
        // The server's fixed fee label is removed, so only the amount text after it is passed on
        // as "percent".
        noteData.put("percent",note.replace("مبلغ عمولة الارسال:",""));
        noteData.put("curr_name",currencySpinner.getSelectedItem().toString());

        // The receiver mobile is passed with a " | " suffix. The callback runs send(null) for the
        // actual request.
        AppHelper.showConfirmTransferDialog(this,"","ارسال حوالة مباشر",receiverName,amount,receiverMobile + " | ",noteData, new Callable<Void>() {
            @Override
            public Void call() {
                send(null);
                return null;
            }
        });
    }

    //loadTransfers
    public void loadTransfers(){
        // The reply comes back as "gettransfers" and is parsed into rows for setTransfers.
        HashMap<String,String> req = new HashMap<>();
        req.put("isserver",isServer);
        this.isServer = "0";
        String[] strArray = AppHelper.pairToArray("android/getTransfers", "POST");
        ServerRequestTask net = new ServerRequestTask(this,req, null, null, "gettransfers");
        net.resultHandler = this;
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
    }

    /**
     * The sender name that initViews pre-filled is cleared here, but the sender mobile is kept.
     * The next send therefore asks for a sender name again.
     */
    public void clearFields(){
        amountInput.setText("");
        senderNameInput.setText("");
        receiverMobileInput.setText("");
        receiverNameInput.setText("");
        currencySpinner.setSelection(0);
        transferSpinner.setSelection(0);
    }

    /**
     * Has the View signature of a layout click handler and starts the send flow. The amount goes
     * unchecked, and confirmSend validates it once the "getprcntsm" reply arrives.
     */
    public void getPercentSendMoney(View v){
        HashMap<String,String> req = new HashMap<>();
        String amount = amountInput.getText().toString();
        req.put("isserver",isServer);
        req.put("amount",amount);
        this.isServer = "0";
        String[] strArray = AppHelper.pairToArray("android/getPercentSendMoney", "POST");
        ServerRequestTask net = new ServerRequestTask(this,req, null, null, "getprcntsm");
        net.resultHandler = this;
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, finish and a bottom-slide transition follow.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupScreen looks up views. The passcode gate applies only
        // when the "activity" extra equals "msend".
        setContentView(R.layout.activity_msend);
        boolean isAct = false;
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null && bundle.get("activity") != null && bundle.get("activity").toString().equals("msend")) {
            isAct = true;
            runAfterPasscode();
        }
        if(!isAct){
            setupScreen();
        }
    }

    /**
     * isServer is set again before the second load because loadCurrencies resets it to "0". Both
     * lists are fetched with isserver "1". The balance is not reloaded.
     */
    public void refreshMyData(){
        isServer = "1";
        loadCurrencies();
        isServer = "1";
        loadTransfers();
    }

    /**
     * Repeats the checks from confirmSend, then builds the addeditop request.
     */
    public void send(View v){
        String amount = amountInput.getText().toString();
        String senderName = senderNameInput.getText().toString();
        String receiverName = receiverNameInput.getText().toString();
        String receiverMobile = receiverMobileInput.getText().toString();
        if (amount.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة المبلغ", "no", null);
            amountInput.requestFocus();
            return;
        }
        if (senderName.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة اسم المرسل", "no", null);
            senderNameInput.requestFocus();
            return;
        }
        if (receiverName.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة اسم المستلم", "no", null);
            receiverNameInput.requestFocus();
            return;
        }
        if (receiverMobile.equals("")) {
            AppHelper.showAlertDialog(this, "يجب كتابة موبايل المستلم", "no", null);
            receiverMobileInput.requestFocus();
            return;
        }
        int pos_id = currencySpinner.getSelectedItemPosition();
        if(pos_id ==0 || currencies == null || currencies.size() ==0){
            //currencies
            AppHelper.showAlertDialog(this,"من فضلك اختر العملة!","no", null);
            currencySpinner.requestFocus();
            return;
        }
        int transf_pos_id = transferSpinner.getSelectedItemPosition();
        if(transf_pos_id ==0 || transfers == null || transfers.size() ==0){
            //transfers
            AppHelper.showAlertDialog(this,"من فضلك اختر شركة الحوالات!","no", null);
            transferSpinner.requestFocus();
            return;
        }
        // Spinner positions map to list rows offset by the prompt: position 2 reads
        // currencies.get(1).
        String currId  = currencies.get(pos_id-1).get("id");
        String transId  = transfers.get(transf_pos_id-1).get("id");

        String msg = "سيتم تحويل مبلغ: "+amount+"  "+currencySpinner.getSelectedItem();
        msg+="\n";
        msg+="للمستلم: "+receiverName;
        msg+="\n";
        msg+="هل توافق؟";

        HashMap<String,String> req = new HashMap<>();
        req.put("tel",receiverMobile);
        req.put("sender",senderName);
        req.put("receiver",receiverName);
        req.put("currency",currId);
        req.put("transfercms",transId);
        req.put("anothersum",amount);
        req.put("sendermobile",senderMobileInput.getText().toString());
        // remainingBalance is sent once and then reset to "0", so a resend from the retry dialog
        // sends "0" unless something sets it again.
        req.put("hasalaamt",AppHelper.remainingBalance);
        AppHelper.remainingBalance = "0";
        lastTransferData = req;
        // Added after lastTransferData takes the map, but it is still included because both names
        // refer to the same map.
        req.put("operation_id",AppHelper.getAppPref(this,"op_send_money"));
        String[] strArray = AppHelper.pairToArray("android/addEditOp", "POST");
        ServerRequestTask net = new ServerRequestTask(this,req, null, null, "addeditop");
        net.resultHandler = this;
        net.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strArray);
    }
}
