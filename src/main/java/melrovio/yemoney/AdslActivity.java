/*
 * Runs the screen for paying fixed-line phone and ADSL bills. Views are wired in onCreate, which
 * loads the package list and the balance through ServerRequestTask; each request carries an action
 * tag that comes back to onServerResponse, which branches on it to fill the spinner, show the
 * balance or result, or show the caller name. A payment goes either to the server (bill, then a
 * confirm dialog, then sendRequest) or into an SMS composer with a timestamped hash (billWithSms).
 * serverFlag and lastArgs are shared state read by several methods and overwritten on each request
 * or response.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.SmsSender;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdslActivity extends AppCompatActivity implements ResponseListener {


    public EditText  amountInput, phoneInput;
    public TextView balanceView, nameView, resultView;
    public Button billButton, queryButton;
    public RadioButton adslRadio, localRadio;
    /**
     * Sent as "isserver" with the balance and package requests; refreshMyData sets it to "1", and
     * the next request that reads it resets it to "0", so it applies to that one request only.
     */
    private String serverFlag = "0";
    private Spinner packageSpinner;
    /**
     * Passed as the fallback argument to AppHelper.lookupContactName and updated after every name
     * lookup and every contact pick; it ends either as the name shown or as empty.
     */
    String lastContactName = "";
    private DatabaseHelper database;
    /**
     * It is overwritten at the start of every onServerResponse call, so the checks in
     * fillUnitSpinner and the getbalance branch read the params of the response being handled, and
     * only element 0 is read.
     */
    private String[] lastArgs;//last parameters, used to know if data came from the server
    private boolean phoneWatched = false;//the keypad watcher of the phone field is added once

    /**
     * Request code that onActivityResult matches to recognise the result of the contact picker
     * started by selectContactNumber.
     */
    public static int REQUEST_CONTACT = 409;
    /**
     * Returns true unconditionally, so billWithSms goes straight on to its input checks.
     */
    private boolean hasPermissions() {
        return true;
    }
    /**
     * gets balance from server
     */
    public void requestBalance() {
        HashMap<String, String> data = new HashMap<>();
        // The flag is copied into the request before it is reset, so a refresh requested by
        // refreshMyData reaches only this call.
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String method = "android/getBalance";
        String[] requestArgs = AppHelper.pairToArray(method, "POST");
        // The action tag "getbalance" is what onServerResponse receives as its action argument and
        // uses to choose the branch that handles the reply.
        ServerRequestTask requestTask = new ServerRequestTask(this, data, null, null, "getbalance");
        requestTask.resultHandler = this;
        // Runs on the thread pool executor, so it can run alongside the package and name requests
        // instead of queueing behind them on AsyncTask's serial executor.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestArgs);

    }


    /**
     * sends payment request to server
     * @param action payment operation sent as action to server
     * @param numType Adsl or phone number type sent to server
     * */
    public void sendRequest(String action, String numType){
        //Text message which should be sent to server which will contain mobile number and amount
        String amount=amountInput.getText().toString();

        String mobile = phoneInput.getText().toString();//Get Mobile Number

        // Amount and number are sent exactly as typed, with no checks here; bill validates both
        // first, while query checks only the number, so the amount may be empty.
        HashMap<String,String> data = new HashMap<String,String>();
        data.put("action", action);
        data.put("mobile", mobile);
        data.put("amount", amount);
        data.put("numtype", numType);
        String method = "android/post";
        String[] requestArgs = AppHelper.pairToArray(method, "POST");
        // The tag is always "post" whatever action is passed, so replies to both bill and query
        // are handled by the same "post" branch in onServerResponse.
        ServerRequestTask requestTask = new ServerRequestTask(this, data, null, null,"post");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestArgs);
    }

    @Override
    public void onServerResponse(String output, String action, String... params) {
        // Stored before any branching so that fillUnitSpinner, called further down, sees the
        // params of this same response.
        lastArgs = params; //store last parameters
            if(action.equals("getnametel")){
                String name = "";
                try {
                     //server response
                    JSONObject json_obj = new JSONObject(output);
                    name = json_obj.getString("Name");

                    // A name containing "!" is never shown; instead the typed number is looked up
                    // in the contacts, and the text field is cleared when that lookup returns an
                    // empty string.
                    if(!name.contains("!")) {
                        nameView.setText(name);
                    }else{
                        name = AppHelper.lookupContactName(phoneInput.getText().toString().trim(), lastContactName, this);
                        if (!name.isEmpty()) nameView.setText(name);
                        else {
                            nameView.setText("");
                            name = "";
                        }
                    }
                    // Holds the name from the server, the one found in contacts, or "" when
                    // neither gave a result.
                    lastContactName = name;
                }catch(Exception e){
                    //return name from contacts
                    name = AppHelper.lookupContactName(phoneInput.getText().toString().trim(), lastContactName, this);
                    if (!name.isEmpty()) nameView.setText(name);
                    else {
                        nameView.setText("");
                        name = "";
                    }
                    lastContactName = name;
                }
            }else {
                //some other operations than above, like adslwlline, pay bill etc
                String error = "";
                try {
                    JSONObject object = new JSONObject(output);
                    // Both "success" and "error" are required keys; if either is missing the
                    // JSONException is caught below and the generic read-error text is shown.
                    String success = object.getString("success");
                    error = object.getString("error");
                    // The action branches run only when the error is empty, but the isinsert check
                    // further down runs whatever the error value is.
                    if (error.isEmpty()) {
                        if (action.equals("getadslwliner")) {
                            JSONArray array = object.getJSONArray("data");
                            ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                HashMap<String, String> map = new HashMap<String, String>();
                                // Every value is stored as a string, so fields such as id,
                                // unit_name and unit_price reach fillUnitSpinner as strings
                                // whatever their JSON type.
                                for (Iterator<String> iter = item.keys(); iter.hasNext(); ) {
                                    String key = iter.next();
                                    try {
                                        map.put(key, item.get(key).toString());

                                    } catch (JSONException e) {

                                        // Something went wrong!
                                    }
                                }
                                arrayList.add(map);
                            }
                                // Called even for an empty array, in which case the spinner holds
                                // only the prompt entry.
                                fillUnitSpinner(arrayList);

                        }
                        if (action.equals("post")) {
                            //message from server
                            resultView.setText(success);
                            //User balance from server
                            if (object.has("userbalance")) {
                                String balance = object.getString("userbalance");
                                if (!balance.equals(""))
                                    AppHelper.updateBalanceDisplay(this, balance, balanceView);
                            }
                            // A bagaprice of "0" leaves the amount field as it was; any other
                            // value replaces it.
                            if(object.has("bagaprice")&&object.get("bagaprice")!=null&&!object.get("bagaprice").toString().equals("0")){
                                //Update prices from server
                                amountInput.setText(object.get("bagaprice").toString());
                            }



                        }
                        if (action.equals("getbalance")) {
                            balanceView.setText(success);
                            // The raw reply is cached under the key "getbalance" only when the
                            // first param is "0".
                            if(lastArgs!=null&&lastArgs[0].equals("0"))//read from server
                                AppHelper.saveAppPref(this, action,  output);

                        }

                    }
                    //update server flag from server to get latest info
                    if(object.has("isinsert")&&object.getString("isinsert").equals("1"))
                       AppHelper.saveAppPref(this,"dataisserver","1");
                }catch(Exception e){
                    // Any exception in parsing or handling ends up here, and this text then
                    // replaces the result view below.
                    error="خطأ اثناء قراءة البيانات";
                }
                //display error if exists
                if(!error.isEmpty())
                    resultView.setText(error);

                //enable buttons if disabled
                billButton.setEnabled(true);
                // Both buttons are re-enabled after every reply except name lookups, including
                // replies with errors, so a failed bill or query does not leave its button
                // disabled.
                queryButton.setEnabled(true);

            }
    }

    /**
     * Builds the spinner entries as "name-priceYER" after a prompt at index 0; for example
     * unit_name "Basic" with unit_price "3000" becomes "Basic-3000YER".
     */
    public void fillUnitSpinner(ArrayList<HashMap<String,String>> arrayList){
        //if data came from the server, store it in the database
        if(arrayList.size()>0&&lastArgs!=null&&lastArgs[0].equals("0")) {
            // Caching happens only for a non-empty list whose response params start with "0", and
            // the database is closed right after each save.
            database.saveTable(database.adslWliNerAction, arrayList);
            database.close();

        }
        ArrayList<String> spinnerArray =  new ArrayList<>();
        // The prompt contains no "-", so selecting it leaves the amount field unchanged.
        spinnerArray.add("اختر الفئة");

        for(HashMap<String,String> item : arrayList) {//loop through data and add to spinner
            String unit_id = item.get("id");
            String name = item.get("unit_name");
            String price = item.get("unit_price");
            price+="YER";
            spinnerArray.add(name+"-"+price);
        }
        ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, AppHelper.listToArray(spinnerArray));
        packageSpinner.setAdapter(unitAdapter);//set spinnerarray to array adapter
        // The listener is replaced each time the spinner is filled, so only one listener is
        // active.
        packageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> items, View view, int position, long id) {
                // Worked case: "Basic-3000YER" splits on "-" into ["Basic","3000YER"]; element 1
                // with "YER" removed gives "3000", which is written to the amount field.
                String item = packageSpinner.getSelectedItem().toString();
                if (item.contains("-")) {
                    try {
                        //parse string to extract price from format as show above
                        String[] prices = item.split("-");
                        item = prices[1];
                        item = item.replace("YER", "");
                        amountInput.setText(item);
                    } catch (Exception e) {
                    }
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


    }

    /**
     * get spinner units from server
     */
    public void requestAdslUnits(){
        HashMap<String,String> data = new HashMap<String,String>();
        // Same one-shot use of serverFlag as in requestBalance; the reply comes back tagged
        // "getadslwliner" and goes to fillUnitSpinner.
        data.put("isserver", serverFlag);
        serverFlag = "0";
        String method = "android/getAdslwLiner";
        String[] requestArgs = AppHelper.pairToArray(method, "POST");

        ServerRequestTask requestTask = new ServerRequestTask(this, data, null, null,"getadslwliner");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestArgs);

    }
    /**
     * pay bill using data service
     * @param view object of the button
     */
    public void bill(View view){

        String amount = amountInput.getText().toString();

        String mobile = phoneInput.getText().toString();//Get Mobile Number

        String msg = "";

        // Checks run in order (amount empty, amount invalid, no type chosen, number empty), and
        // only the first failure is kept and shown in the error dialog at the end.
        if(amount.isEmpty()) msg="من فضلك اكتب المبلغ !";
        else if(!AppHelper.isValidAmount(amount)) msg="المبلغ غير صحيح!";
        else if(!adslRadio.isChecked()&&!localRadio.isChecked()) msg="اختر من فضلك النوع!";
            else if(mobile.isEmpty()) msg="اكتب رقم الهاتف من فضلك!";
            else {

            String title = adslRadio.isChecked()?"تسديد الانترنت الارضي ADSL":"تسديد الهاتف الثابت";
            // The number type is "5" for ADSL and "4" for a local line, and the same mapping is
            // used in query.
            String numType = adslRadio.isChecked()?"5":"4";

            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage("سيتم تسديد مبلغ: " + amount + " ريال من رصيدك! هل توافق؟")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {


                        public void onClick(DialogInterface dialog, int whichButton) {
                            //disable button
                            billButton.setEnabled(false);
                            resultView.setText("جاري التنفيذ...");
                            sendRequest("bill", numType);

                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            //Do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Returning here skips the error dialog, since msg is still empty on this path.
            return;
        }

            AppHelper.showMessageDialog(this, "خطأ", msg);

    }

    /**
     * pay bill via SMS
     * @param view object of the button
     */
    public void billWithSms(View view){
        if(!hasPermissions()){
            AppHelper.showMessageDialog(this,"الاذونات","يجب اتاحة الاذونات المطلوبة للتطبيق");
            return;
        }
        String amount = amountInput.getText().toString();

        final String mobile = phoneInput.getText().toString();//Get Mobile Number

        String msg = "";

        if(amount.isEmpty()) msg="من فضلك اكتب المبلغ !";
        else if(!AppHelper.isValidAmount(amount)) msg="المبلغ غير صحيح!";
        else if(!adslRadio.isChecked()&&!localRadio.isChecked()) msg="اختر من فضلك النوع!";
        else if(mobile.isEmpty()) msg="اكتب رقم الهاتف من فضلك!";
        else {

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage("سيتم تسديد مبلغ: "+ amount + "  ريال من رصيدك! للرقم " + mobile + " هل توافق؟ " )
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The timestamp is converted to whole seconds, and that same string is
                        // used both in the hash and as a field of the message.
                        long timeStamp = System.currentTimeMillis();

                        String time = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(timeStamp));
                        String userToken = AppHelper.getClientInfo(AdslActivity.this).get("token");
                        // The hash input joins seconds, the client token and the number with no
                        // separator, in that order.
                        String hash = AppHelper.md5Hex(time + userToken + mobile);
                        String accountType = "";
                        if (adslRadio.isChecked())
                            accountType = "A";
                         else if (localRadio.isChecked())
                            accountType = "L";
                        // Fields are joined with "@": hash, seconds, number, amount, a literal 0,
                        // then "A" for ADSL or "L" for local; because a type was checked earlier,
                        // the last field is never empty here.
                        String message = "#L@"+hash+"@"+ time +"@"+mobile+"@"+amount+"@0@" + accountType;

                         SmsSender smsSender = new SmsSender();
                        Toast.makeText(AdslActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                         // Only the SMS composer is opened; no server request is made, so no reply
                         // comes back and no button is disabled.
                         smsSender.openSmsComposer(AdslActivity.this,message);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
            return;
        }

        AppHelper.showMessageDialog(this, "خطأ", msg);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();

        // Acts only on up or move events while an EditText that is not a webkit view has focus.
        if (v != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText &&!v.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Maps the raw screen point into the same coordinate space as the view's
            // left/top/right/bottom, so the bounds test below can tell whether the touch fell
            // outside the field.
            float x = event.getRawX() + v.getLeft() - scrcoords[0];
            float y = event.getRawY() + v.getTop() - scrcoords[1];

            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom())
                AppHelper.hideKeyboard(this);
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(event);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== RESULT_OK){
            if(requestCode==REQUEST_CONTACT){
                Cursor cursor = null;
                String phoneNo = "";

                Uri uri = data.getData();
                // The URI points to the picked phone row, and only its first row is read.
                cursor = managedQuery(uri, null, null, null, null);
                cursor.moveToFirst();
                String name="";

                int phoneIndex = cursor
                        .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
                // Strips dashes, brackets, the +967 or 00967 prefix and spaces; for example "+967
                // (1) 234-567" becomes "1234567".
                phoneNo = cursor.getString(phoneIndex).replace("-", "").replace(")", "").replace("(", "").replace("+967","").replace("00967","").
                        replace(" ", "");

                // setText fires the phone watcher, so an 8-character number also starts a server
                // name lookup whose reply may later replace the name set below.
                phoneInput.setText(phoneNo);
                int nameIndex = cursor
                        .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);

                name = cursor.getString(nameIndex);
                nameView.setText(name);
                lastContactName = name;
            }
        }
    }
    public void selectContactNumber(View view){

        // Does nothing when the contacts check fails, so the picker is not opened.
        if(!AppHelper.hasContactsPermission(this)) return;

        Intent contactPickerIntent = new Intent(
                Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, REQUEST_CONTACT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Plays the slide animations for the activity closed by finish.
        overridePendingTransition(R.anim.slide_out_bottom,R.anim.slide_in_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adsl);
        String title = "الهاتف الثابت والنت الارضي";
        setTitle(title);
        AppHelper.setupActionBar(this,title,"adsl");
        resultView = findViewById(R.id.txtresult);
        phoneInput = findViewById(R.id.numbertel);
        amountInput = findViewById(R.id.amount);
        queryButton = findViewById(R.id.btnquery);
        billButton = findViewById(R.id.btnbill);
        adslRadio = findViewById(R.id.radioadsl);
        localRadio = findViewById(R.id.radiolocal);
        balanceView = findViewById(R.id.txtbalance);
        nameView = findViewById(R.id.txtnametel);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String telnumber = phoneInput.getText().toString().trim();

                // A name lookup starts only when the trimmed number has exactly 8 characters, and
                // it starts again each time the text changes while it is still 8.
                if(telnumber.length()==8){
                    HashMap<String,String> data = new HashMap<String,String>();
                    // The number is sent as "baseUrl" with a GET to android/test, and the reply is
                    // tagged "getnametel".
                    String baseUrl = ""+telnumber;
                    data.put("baseUrl",baseUrl);
                    String method = "android/test";
                    String[] requestArgs = AppHelper.pairToArray(method, "GET");
                    ServerRequestTask requestTask = new ServerRequestTask(AdslActivity.this, data, null, null,"getnametel");
                    requestTask.resultHandler = AdslActivity.this;
                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestArgs);

                }
                final EditText field = findViewById(R.id.numbertel);
                InputFilter[] filters = new InputFilter[1];
                // Caps the field at 8 characters; the filter is set again on every text change,
                // which has no further effect after the first.
                filters[0] = new InputFilter.LengthFilter(8);
                field.setFilters(filters);
                // The inner watcher is added only on the first change, because the flag set below
                // stops it being added again.
                if(!phoneWatched) field.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable e)
                    {
                        // Hides the keypad as soon as the eighth character is entered.
                        if(e.length()==8)
                        {
                            //Hide Keypad
                            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                                    INPUT_METHOD_SERVICE);
                            inputMethodManager.hideSoftInputFromWindow(field.getWindowToken(), 0);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                });
                phoneWatched = true;

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        packageSpinner= findViewById(R.id.spinadsliner);
        //create db connection
        database =new DatabaseHelper(this);
        //get spinner unit from server
        requestAdslUnits();
        // The package spinner is hidden while the local radio is checked and shown otherwise; the
        // listener fires whenever the local radio's checked state changes in either direction.
        this.localRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (AdslActivity.this.localRadio.isChecked())
                {
                    AdslActivity.this.packageSpinner.setVisibility(View.GONE);
                    return;
                }
                AdslActivity.this.packageSpinner.setVisibility(View.VISIBLE);
            }
        });
        requestBalance();
    }

    /**
     * query data of adsl or non adsl phone numbers
     * @param view button object
     */
    public void query(View view){

        String mobile = phoneInput.getText().toString();//Get Mobile Number

        String msg="";
        if(!adslRadio.isChecked()&&!localRadio.isChecked()) msg="اختر من فضلك النوع!";
        else if(mobile.isEmpty()) msg="اكتب رقم الهاتف من فضلك!";
                else {
                    String numType = adslRadio.isChecked()?"5":"4";
                    // Only the query button is disabled here, and the "post" reply re-enables it.
                    queryButton.setEnabled(false);

                    resultView.setText("جاري التنفيذ...");
                    // The amount field is sent as it is, even when empty, since query checks only
                    // the type and the number.
                    sendRequest("query", numType);
                    return;

                }
        AppHelper.showMessageDialog(this, "خطأ", msg);

    }

    /**
     * refresh data for user from server
     */
    public void refreshMyData(){
        //set to refresh data from server
        serverFlag="1";
        //get latest balance from server
        requestBalance();

    }
}
