/*
 * An Android screen that lets a logged-in client top up or pay phone and line accounts and buy
 * bundles. Typing a number auto-selects a provider fast button from its first digits, and picking
 * a pay-mode button (rasid, fore, offer or gomla) decides which panels and lists appear. Lists
 * load through ServerRequestTask, are drawn as grid buttons, a spinner or a dialog, and can be
 * stored in DatabaseHelper tables. Confirmed payments go out as POST requests, or for billSms as a
 * signed text message, and every reply returns to onServerResponse with its tag. State is shared
 * through fields such as serviceKey, billingMode, selectedOfferId, productInfo, bagaList,
 * balanceCheckFlag and lastButton, and voice mode chains speech prompts through onActivityResult
 * request codes.
 */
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

import android.app.Dialog;
import melrovio.yemoney.util.InputHelper;
import android.text.Html;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.RadioButton;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import android.view.ViewGroup;
import melrovio.yemoney.util.SmsSender;
import android.graphics.drawable.ColorDrawable;
import java.util.concurrent.TimeUnit;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.graphics.Typeface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Implements ResponseListener so every ServerRequestTask started here delivers its reply to
 * onServerResponse along with the tag given to the task's constructor; the tag, not the endpoint,
 * decides which branch handles the reply.
 */
public class SadadActivity extends AppCompatActivity implements
        ResponseListener {
    /**
     * Tag of the selected fast button with any "_selected" suffix removed, for example "yem" or
     * "saba"; set in selectFastButton and reset to "" on deselection. Most branches test it with
     * contains, so the order of the checks decides which service wins.
     */
    private String serviceKey = "";
    private LinearLayout yemLayout;
    private LinearLayout mtnLayout;
    private LinearLayout menuLayout;
    private LinearLayout contentLayout;
    private LinearLayout linoffersLayout;
    private RadioGroup categoryGroup;
    /**
     * True while a fast button is selected by hand; the mobile-number watcher then skips prefix
     * auto-detection so the user's choice is not replaced while typing.
     */
    boolean busy = false;
    private LinearLayout filterLayout;
    private LinearLayout payTypesLayout;
    private LinearLayout balanceLayout;
    private LinearLayout fastButtonsLayout;
    private LinearLayout pendingOfferRow;
    private LinearLayout offersDialogLayout;
    private GridLayout gridLayout;
    private RadioGroup typeGroup;
    private RelativeLayout rootLayout;
    private EditText mobileInput;
    private Spinner offerSpinner;
    private EditText amountInput;
    public Button confirmButton;
    private Button activateButton;
    private Button queryButton;
    private Button checkButton;
    private Button balanceButton;
    private Button solfaButton;
    private Button checkSolfaButton;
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
    private TextView yougNoticeText;
    private TextView contactNameLabel;
    /**
     * When checked, payment, query and check requests send isyoug "1", otherwise an empty string;
     * btnfclick1 shows it only when the app pref isyoug is "1".
     */
    public CheckBox yougCheckBox;
    /**
     * Used as the contact label in confirmation dialogs when AppHelper.lookupContactName returns
     * an empty string and this value is not empty.
     */
    private String fallbackRef = "";
    /**
     * Pay-mode tag taken from the chosen payTypesLayout button (rasid, fore, offer or gomla);
     * markSelected stores only the part before the first "_", and deselectOffer clears it when
     * called with id "lintype".
     */
    private String billingMode = "";
    /**
     * Sent as the isserver parameter by the list loaders, each of which resets it to "0" right
     * after reading it, so a "1" set by refreshMyData or initViews reaches only the next request.
     */
    private String balanceCheckFlag = "0";
    /**
     * Copied from the servtype intent extra in initViews; when it equals a grid list's own prefix
     * ("77", "70", "73") that list shows its alternate price column.
     */
    private String operatorCode = "";
    /**
     * Id of the chosen unit or offer: the tag part before "_" for grid buttons, the map "id" for
     * spinner rows, or the radio tag for the mtn dialog; "" when nothing is chosen.
     */
    private String selectedOfferId = "";
    /**
     * Extra values passed with the last server reply; list handlers store the received list in the
     * local database only when this array is not null and its first element is "0".
     */
    private String[] responseExtras;
    private ArrayList<HashMap<String, String>> offerList;
    /**
     * Price of the chosen Yemen offer as a double, plus 120 when addFeeCheckBox is checked;
     * written into amountInput with String.valueOf, so 1500 becomes "1500.0".
     */
    private double totalPrice = 0.0;
    /**
     * Recorded together with pendingOfferRow after a cancel or renew request is sent from a
     * subscription row.
     */
    private String pendingOfferId = "";
    /**
     * Payment type returned as typepaid by the balance query; "100" means none has been received
     * yet and changes how cached offers are filtered in the querymbalance and querymoffer
     * branches.
     */
    private String paidType = "100";
    private DatabaseHelper database;
    private ArrayList<String> recentMobiles;
    private ArrayAdapter<String> recentMobilesAdapter;
    /**
     * Contact display name set by the contact picker; passed to AppHelper.lookupContactName and
     * shown beside the number in several confirmation dialogs.
     */
    public String accountCode = "";
    /**
     * Text of the chosen item, whose format depends on the list: grid tag "id_text", spinner
     * "name/price" or "unit/price", or the mtn radio text "name-price"; billSms and sendRequest
     * split it to recover the amount.
     */
    private String productInfo = "";

    /**
     * Colour string that styling code passes to Color.parseColor, so it must stay in "#RRGGBB" or
     * "#AARRGGBB" form; setupScreen and applyTheme replace it.
     */
    private String themeColor = "#01939f";
    /**
     * Action last sent to android/post by submitAction; the "post" reply branch and the error path
     * read it to decide on the alert dialog and failure sound.
     */
    private String actionType = "";
    /**
     * Set by clickTaggedButtonAuto before a simulated click; the next list display opens its
     * spinner or the mtn layout by itself, then resets this to false.
     */
    private boolean autoClick = false;
    private AlertDialog.Builder mtnBuilder;
    /**
     * Created again by createOffersDialog each time showOffers2 runs; showOffersDialog does
     * nothing while it is still null.
     */
    private AlertDialog mtnDialog;

    /**
     * List backing the offer spinner; the show methods insert an empty map at index 0, so a
     * spinner position maps straight to a list index and position 0 means no choice.
     */
    private ArrayList<HashMap<String, String>> bagaList;

    /**
     * Set by voice(); notifyPaymentSuccess restores speechPlayer.enabled to this value after
     * playing its sound.
     */
    public boolean voiceMode = false;
    private SpeechPlayer speechPlayer;
    private HorizontalScrollView scrollView;
    private CheckBox addFeeCheckBox;
    private HorizontalScrollView fastButtonsScroll;
    /**
     * Offer type id returned as typeid by the offer query; "100" means none received yet, and
     * fetchOffers resets it to "100" before each query.
     */
    private String offerTypeId = "100";
    private LinearLayout detailsLayout;
    /**
     * Loading indicator of the balance query task, kept so the querymbalance or querymoffer reply
     * can remove it.
     */
    private Dialog loadingDialog;
    /**
     * mtn offer list kept by showOffers2 so filterPaidType can rebuild the dialog with a prepaid
     * or postpaid filter without a new request.
     */
    private ArrayList<HashMap<String, String>> itemList;
    private Button sendButton;
    public Button confirmButton2;
    private AlertDialog offerDialog;
    private Button payButton;
    private Button requestButton;
    private Button cancelButton;
    private String lastSelectedOption = "";
    boolean initialized = false;
    public boolean processing = false;
    private String extraInfo = "";
    private double totalAmount = 0.0;

    /**
     * Asks android/mobilenew for the offers and subscriptions of the typed number (act queryoffer,
     * reply tag querymoffer); queryBalance calls it right after starting the balance query.
     */
    private void fetchOffers() {
        String phone = mobileInput.getText().toString();
        HashMap<String, String> params = new HashMap<>();
        // Sends a literal "1" as isserver here, unlike the list loaders that forward
        // balanceCheckFlag.
        params.put("isserver", "1");
        params.put("mobile", phone);
        params.put("act", "queryoffer");
        params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
        balanceCheckFlag = "0";
        // "100" marks that no offer type has arrived yet; the querymbalance branch tests this to
        // tell whether this offer reply was handled before it.
        offerTypeId = "100";
        String[] p = AppHelper.pairToArray("android/mobilenew", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "querymoffer");
        task.resultHandler = this;
        // No loading indicator of its own; the one opened by the balance query is removed by
        // whichever of the two replies is handled.
        task.showLoading = false;
        // Runs on the thread pool, so it overlaps with the balance query and the two replies can
        // come back in either order; each reply's offer filter reads the value the other one sets.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);


    }


    /**
     * Loads the Yemen offer list (reply tag getmobileoffers, shown by showOffers with tag
     * "first"), forwarding balanceCheckFlag as isserver.
     */
    private void loadMobileOffers() {
        // Moves the spinner back to its first row and closes any open dropdown before the list is
        // replaced.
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

    /**
     * Same request as loadMobileOffers but always with isserver "0" and reply tag
     * getmobileofferst, which showOffers handles with tag "".
     */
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


    /**
     * Starts the balance query for a 9-digit number and then fetchOffers; any other input only
     * shows an error dialog.
     */
    private void queryBalance(View v) {
        offerSpinner.setSelection(0);
        resetSpinner(offerSpinner);
        String phone = mobileInput.getText().toString();
        if (!phone.equals("") && AppHelper.isDigits(phone) && phone.length() == 9) {
            // Resets paidType before the query so the querymoffer branch treats the type as
            // unknown until the balance reply sets it.
            paidType = "100";
            HashMap<String, String> params = new HashMap<>();
            params.put("isserver", "1");
            params.put("mobile", phone);
            params.put("act", "querybalance");
            params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
            balanceCheckFlag = "0";
            balanceText.setText("");
            statusText.setText("جاري التنفيذ");
            // Remembered so disablePayButton greys this button now and enablePayButton restores it
            // when any reply arrives.
            lastButton = (Button) v;
            disablePayButton();
            String[] p = AppHelper.pairToArray("android/mobilenew", "POST");
            ServerRequestTask task = new ServerRequestTask(this, params, null, null, "querymbalance");
            task.resultHandler = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
            // The task's loading indicator is stored so a later reply branch can dismiss it
            // through AppHelper.removeLoader.
            loadingDialog = task.loadingIndicator;
            fetchOffers();
        } else {
            AppHelper.showMessageDialog(this, "", "قم بكتابة رقم التلفون بشكل صحيح");
        }
    }

    /**
     * Smoothly scrolls a horizontal strip so the given child sits in the middle of the visible
     * width.
     */
    private final void scrollToView(HorizontalScrollView scrollView, View view) {
        // Posting to a Handler defers the work until after the current layout pass, so getLeft,
        // getRight and getWidth hold real values.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                int itemLeft = view.getLeft();          // X position of the item inside parent
                int itemRight = view.getRight();        // Right side
                int scrollViewWidth = scrollView.getWidth();

                // Center the view
                int scrollX = (itemLeft + itemRight - scrollViewWidth) / 2;

                // Example: item from x 300 to 500 in a 400-wide view gives (300+500-400)/2 = 200,
                // so the visible range is 200 to 600 and its middle, 400, is the item's centre.
                scrollView.smoothScrollTo(scrollX, 0);
            }
        });
    }

    // Hack to reset spinner via reflection
    public static void resetSpinner(Spinner spinner) {
        // Calls the Spinner's hidden onDetachedFromWindow by reflection; in the platform Spinner
        // that dismisses an open dropdown popup, which the public API does not offer.
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);

        } catch (Exception e) {
            // Any reflection failure is only printed, leaving the spinner as it was.
            e.printStackTrace();
        }
    }

    /**
     * Loads the sbay offers (reply tag getsbayoffers, shown by showSbayOffers), sending the client
     * id and the current balanceCheckFlag.
     */
    public void loadSbaOffers() {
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
        // Nothing is shown until showOffers2 has built the dialog at least once.
        if (mtnDialog == null) return;
        mtnDialog.show();
    }


    /**
     * Builds a new mtn offers dialog from R.layout.layout_mtn; showOffers2 calls it before filling
     * the list, so old rows are dropped with the old dialog.
     */
    public void createOffersDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.layout_mtn, null);
        mtnBuilder = new AlertDialog.Builder(SadadActivity.this);
        // Re-pointed at the new dialog's container, so code adding rows afterwards targets the
        // current dialog.
        linoffersLayout = dialogView.findViewById(R.id.linoffers);

        mtnBuilder.setView(dialogView);
        mtnDialog = mtnBuilder.create();
    }


    /**
     * Stores the typed number as the newest recent entry when it is 8 or 9 digits, and adds it to
     * the autocomplete list once.
     */
    public void saveMobileNumber() {
        String phone = mobileInput.getText().toString(); //number
        if (AppHelper.isDigits(phone) && (phone.length() == 9 || phone.length() == 8)) {
            ContentValues values = new ContentValues();
            values.put("mobile", phone);
            // Deleting any earlier row and inserting again gives the number the newest id, so the
            // id-descending query in loadRecentMobiles lists it first.
            boolean isexists = database.deleteWhere("mobilenumstbl", "mobile", phone);
            long id = database.insertValues(values, "mobilenumstbl");
            // The in-memory list grows only when the insert succeeded and deleteWhere reported
            // false, which keeps a number already listed from being added a second time.
            if (id > 0 && !isexists) {
                recentMobiles.add(phone);
                recentMobilesAdapter.add(phone);
                recentMobilesAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills the mobile field's autocomplete suggestions from the mobilenumstbl table, newest
     * first.
     */
    public void loadRecentMobiles() {
        // Requires the numbertel view in the layout to be an AutoCompleteTextView; any other type
        // fails this cast.
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) mobileInput;

        if (recentMobiles == null)
            recentMobiles = new ArrayList<String>();

        ArrayList<LinkedHashMap<String, String>> records = database.queryLinked("select mobile from mobilenumstbl order by id desc limit 10000",
                new String[]{});

        if (records.size() > 0) {
            for (int i = 0; i < records.size(); i++) {
                recentMobiles.add(records.get(i).get("mobile"));
            }
        }

        // The adapter wraps recentMobiles itself, and saveMobileNumber adds new numbers to both,
        // so suggestions stay in step without rebuilding.
        recentMobilesAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, recentMobiles);


        autoCompleteTextView.setThreshold(2); // Minimum number of characters before suggestions show
        autoCompleteTextView.setAdapter(recentMobilesAdapter);
    }


    /**
     * Builds one selectable grid cell for a unit or offer and decides the grid's column count from
     * the screen width.
     */
    public TextView createOfferButton(String text, String type) {
        TextView btn = new TextView(this);

        // Put the first two parts of the text on separate lines
        String[] parts = text.split("-");
        // "unit-price" is split into two lines; for example text "500-1000YER" with type "12"
        // shows "500" over "1000YER".
        if (parts.length >= 2) {
            text = parts[0] + "\n" + parts[1];
        }

        btn.setText(text);
        btn.setPadding(20, 20, 20, 20);
        btn.setTextSize(18);
        btn.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        btn.setTextColor(ContextCompat.getColor(this, R.color.black));
        // Tag format is "type_text", for example "12_500\n1000YER"; code elsewhere takes the part
        // before the first "_" as the item id and appends "_selected" while chosen.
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
        // Half the screen width (integer division first), minus 30 when under 310, else capped at
        // 310; width 720 gives 310, width 540 gives 270 - 30 = 240.
        float minWidth = screenSize[0]/2;
        if(minWidth < 310){
            minWidth = minWidth - 30;
        }else{
            minWidth = 310;
        }
        btn.setMinWidth((int) minWidth);


        // Three columns only when three cells of that minimum width fit: width 1080 gives 3 × 310
        // = 930 so 3 columns; width 720 fails 930 so 2 columns.
        if(screenSize[0] >= (minWidth*3)){
            gridLayout.setColumnCount(3);
        }else{
            gridLayout.setColumnCount(2);
        }

        // Captured text keeps the two-line form, so splitting on "\n" later gives unit and price.
        String offerText = text;
        // OnClickListener
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a chosen cell unselects it and clears selectedOfferId and productInfo;
                // clicking any other cell selects it after clearing the rest.
                if (btn.getTag().toString().contains("selected")) {
                    resetSelection(btn);
                } else {
                    selectOffer(btn);
                    // For adsl the amount field receives the price line with "YER" removed, for
                    // example "1000YER" becomes "1000".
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
                        // Example: stored price "1500" with the fee box checked gives 1620.0,
                        // written as "1620.0".
                        amountInput.setText(String.valueOf(totalPrice));
                    }
                }
            }
        });
        return btn;

    }

    /**
     * Linear search for the first map whose "id" equals the given id, returning that map's field;
     * returns "0" for a null or empty list or no match, and null when the matched map lacks the
     * field.
     */
    public String findOfferValue(ArrayList<HashMap<String, String>> mainlist, String id, String field) {
        if (mainlist != null && mainlist.size() > 0) {
            for (int i = 0; i < mainlist.size(); i++) {
                // Maps without an "id", such as the empty placeholder at index 0, are skipped.
                if (mainlist.get(i).get("id") != null && mainlist.get(i).get("id").equals(id)) {
                    return mainlist.get(i).get(field);
                }
            }
        }
        return "0";
    }


    /**
     * When the app pref ispass_code is "1", setupScreen runs only from the passcode dialog's
     * callback, so no views are bound until the passcode step completes.
     */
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

    /**
     * Starts speech recognition whose result returns to onActivityResult with rcode, which selects
     * the handler (9 command, 10 number, 11 pay mode, 12 amount or offer, 13 yes or no).
     */
    public void startVoiceInput(int rcode) {
        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // Returns without prompting whenever the accessibility manager reports it is enabled.
        if (am.isEnabled()) {
            return;
        }

        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Asks the recognizer for the "ar-EG" language, matching the Arabic words the result
        // handlers search for.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                "ar-EG");
        // Checks that some activity can handle speech recognition before starting it, and shows a
        // toast otherwise.
        if (i.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(i, rcode);
        } else {
            Toast.makeText(this, "جهازك لا يدعم ادخال الصوت!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Disables the button and gives it a grey rounded background; a null button is ignored.
     */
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

    /**
     * Restores the unselected look of every TextView child of the grid.
     */
    public void styleGridTexts(GridLayout grid) {
        int count = grid.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = grid.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                // Passes the numeric view id as text, which never equals "lintype", so this reset
                // leaves billingMode untouched.
                deselectOffer(tv, "" + grid.getId());
            }
        }
    }

    /**
     * Applies themeColor to the direct children of one layout: Buttons and views tagged mobiletxt
     * or txtamttg get it as background, ImageViews tagged mobileimg or voiceimg as a tint.
     */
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

    /**
     * Shows a TextView child only when the part of its tag before "_" is in the filter list and
     * hides the rest; every TextView child is expected to carry a tag.
     */
    public void filterOfferViews(LinearLayout layout, String[] filter) {
        //show/hide offers by type
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = layout.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                String text = tv.getTag().toString();
                // For example tag "offer_selected" yields "offer", so a selected button still
                // matches its own mode.
                String[] t = text.split("_");
                if (Arrays.asList(filter).contains(t[0])) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
        }

    }


    /**
     * Marks one grid cell as the chosen item and records it as the current selection.
     */
    public void selectOffer(TextView view) {
        // Clears every other cell first, so at most one grid cell carries "_selected".
        styleGridTexts(gridLayout);
        view.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.white));
        view.setBackgroundColor(Color.parseColor(themeColor));
        String tag = view.getTag().toString();
        view.setTag(tag + "_selected");
        // The id part of the tag becomes selectedOfferId; tag "12_500\n1000YER" gives "12".
        selectedOfferId = tag.split("_")[0];
        // productInfo keeps the tag without "_selected", so callers can later split it by "_" or
        // by "\n".
        productInfo = tag;
    }

    /**
     * Gives a TextView the unselected look and removes "_selected" from its tag; with id "lintype"
     * it also clears billingMode.
     */
    public void deselectOffer(TextView view, String id) {
        view.setTextColor(ContextCompat.getColor(SadadActivity.this, R.color.black));
        view.setBackgroundColor(ContextCompat.getColor(SadadActivity.this, R.color.white));

        GradientDrawable bgButton = new GradientDrawable();
        bgButton.setColor(ContextCompat.getColor(SadadActivity.this, R.color.white)); // Background color
        bgButton.setCornerRadius(15);   // Rounded corners
        bgButton.setStroke(2, Color.parseColor("#ffc107")); // light amber border
        view.setBackgroundDrawable(bgButton);

        view.setTag(view.getTag().toString().replace("_selected", ""));

        // Only btnfclick1 passes "lintype", when the user taps an already selected pay-mode
        // button.
        if (id.equals("lintype")) {
            billingMode = "";
        }
    }

    /**
     * Shows the client balance, from the cached "getbalance" pref unless ishome is "1" or the
     * cache is empty, otherwise by a server request.
     */
    public void loadBalance(String ishome) {
        String bal = AppHelper.getAppPref(this, "getbalance");
        // A cached reply is reused only when it parses and has a "success" field; otherwise the
        // code falls through to a fresh request.
        if (!bal.equals("") && !ishome.equals("1")) {
            try {
                JSONObject jo = new JSONObject(bal);
                String res = jo.getString("success");
                balanceResultText.setText(res);
                return;
            } catch (Exception ignored) {

            }
        }

        // The reply comes back as tag getbalance, which writes the balance and, when
        // responseExtras[0] is "0", saves the raw reply as the next cache.
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "1");
        balanceCheckFlag = "0";
        String[] p = AppHelper.pairToArray("android/getBalance", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getbalance");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
    }

    /**
     * Sends a bundle action (New, Remove or Renew) for the typed 9-digit number to
     * android/actionBaga with reply tag actionbaga.
     */
    public void performBagaAction(String action, String bagaKey, View v) {
        // A null view is accepted here, as subscription rows pass, and then leaves lastButton null
        // so disablePayButton does nothing.
        lastButton = (Button) v;
        String phone = mobileInput.getText().toString();
        if (!phone.equals("") && AppHelper.isDigits(phone) && phone.length() == 9) {
            statusText.setText("جاري تنفيذ العملية...");
            // The button is disabled until onServerResponse re-enables actionButton.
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

    /**
     * Single handler for every request on this screen: it parses the JSON, runs the branch for the
     * tag when the reply is a success, then reports errors and re-enables the buttons.
     */
    @Override
    public void onServerResponse(String response, String tag, String... values) {
        // Kept for the list handlers, which store lists in the database only when the first extra
        // is "0".
        responseExtras = values;
        // The last pressed pay button is re-enabled before parsing, so it recovers even when the
        // reply is malformed.
        enablePayButton();

        String msg = "";

        try {
            JSONObject json = new JSONObject(response);

            String success = json.getString("success");
            String error = json.getString("error");
            // The error text is the default message; it stays empty on success and is replaced
            // when parsing fails.
            msg = error;

            // A reply counts as a success only when "success" is non-empty and "error" is empty;
            // the checksolfa branch further down runs regardless.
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

                    // Caches the raw reply for loadBalance only when the first extra is "0".
                    if(this.responseExtras!=null && this.responseExtras[0].equals("0")) {
                        AppHelper.saveAppPref(this, tag, response);
                    }
                    // Returns at once, so the error reporting and button re-enabling at the end
                    // are skipped for balance replies.
                    return;
                }

                // Shows both fields and refreshes the shown balance when the reply carries a
                // non-empty userbalance.
                if (tag.equals("actionbaga")) {
                    statusText.setText(success + ". " + error);

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");

                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }
                }

                // Paid-offer success: plays the success sound, clears the amount when isinsert is
                // "1", and shows a success dialog.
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

                    AppHelper.showAlertDialog(this, success, "ok", null);

                }

                // Reply of submitAction; the success sound and dialog appear only for bill
                // actions, while queries update just the status text.
                if (tag.equals("post")) {
                    if (actionType.equals("bill")) {
                        notifyPaymentSuccess();
                        AppHelper.showAlertDialog(this, success, "ok", null);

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

                    // A non-"0" bagaprice from the server replaces the amount field's contents.
                    if (json.has("bagaprice") && json.get("bagaprice") != null && !json.get("bagaprice").toString().equals("0")) {
                        amountInput.setText(json.get("bagaprice").toString());
                    }

                }

                // Balance payment reply: same treatment as paidoffer but the status shows success
                // then error.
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

                    AppHelper.showAlertDialog(this, success, "ok", null);

                }

                // Both billSaba and querySaba use this tag, so query replies also play the success
                // sound and open a dialog.
                if (tag.equals("saba")) {

                    notifyPaymentSuccess();
                    statusText.setText(success + ". " + error);
                    AppHelper.showAlertDialog(this, success, "ok", null);
                }

                if (tag.equals("sbay")) {

                    notifyPaymentSuccess();
                    statusText.setText(success + ". " + error);
                    AppHelper.showAlertDialog(this, success, "ok", null);
                }

                // Balance query for Yemen numbers: sets paidType, appends the server text, loads
                // matching offers from the local cache and checks the advance state.
                if (tag.equals("querymbalance") && serviceKey.contains("yem")) {
                    AppHelper.removeLoader(this, loadingDialog);

                    // paidType from this reply filters the cached offers here and in the
                    // querymoffer branch.
                    paidType = json.getString("typepaid");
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

                    // offerTypeId is still "100" unless the offer reply was handled first, so this
                    // tells which reply arrived first.
                    if (!offerTypeId.equals("100")) {
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.mobileOffersAction;
                        String[] args = new String[0];

                        // Only "99" can reach this test; it filters by payment type alone.
                        if (offerTypeId.equals("100") || offerTypeId.equals("99")) {
                            query += " WHERE paidtype=? ";
                            args = new String[]{paidType};
                        } else if (!paidType.equals("100")) {
                            // Example: paidType "1" and offerTypeId "5" keep rows with paidtype 1
                            // and type_id 5 or 0; a paidType of "100" leaves the query without a
                            // WHERE clause.
                            query += " WHERE paidtype=? and (type_id=? or type_id=0)  ";
                            args = new String[]{paidType, offerTypeId};
                        }

                        dataList = database.query(query, args);
                        insertLater = true;
                    } else {
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.mobileOffersAction;
                        query += " WHERE paidtype=? ";
                        dataList = database.query(query, new String[]{paidType});
                    }

                    // "end" makes showOffers draw the list even when online; "no" only stores it
                    // in bagaList when online.
                    if (!insertLater) {
                        showOffers(dataList, "no");
                    } else {
                        showOffers(dataList, "end");
                    }

                    double balancevalue = 0;

                    // Only the integer part of the balance is used; "1500.75" becomes 1500.
                    if (json.has("balance"))
                        balancevalue = Double.parseDouble((json.get("balance").toString().split("\\."))[0]);
                    // At 100 or more a fixed label is appended; below that, or when no balance is
                    // sent, checkSolfa2 asks the server and the checksolfa branch appends the
                    // label.
                    if (balancevalue >= 100) {
                        balanceText.append(Html.fromHtml(" | الرقم غير متسلف | "));
                    } else {
                        checkSolfa2();
                    }
                }

                // Offer query reply for Yemen numbers: sets offerTypeId, lists active
                // subscriptions and loads matching cached offers.
                if (tag.equals("querymoffer") && serviceKey.contains("yem")) {
                    AppHelper.removeLoader(this, loadingDialog);

                    offerTypeId = json.getString("typeid");
                    balanceText.append(Html.fromHtml(success));
                    statusText.setText("");
                    addFeeCheckBox.setVisibility(View.VISIBLE);

                    if (json.has("userbalance")) {
                        String bal = json.getString("userbalance");
                        if (!bal.equals(""))
                            AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                    }

                    // Each offer object becomes a string map so showSubscriptions can read
                    // offerId, offerName and the dates as text.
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
                                // Nested values are stored through their toString form.
                                String strValue = value != null ? value.toString() : "";
                                map.put(key, strValue);
                            } catch (JSONException e) {
                                // Ignore invalid entries
                            }
                        }
                        dataList.add(map);
                    }

                    // The subscription panel is rebuilt only when there is at least one entry, so
                    // an empty reply leaves the previous rows.
                    if (dataList.size() > 0)
                        showSubscriptions(dataList);

                    boolean insertLater = false;

                    // paidType other than "100" means the balance reply already arrived, so both
                    // filters can apply.
                    if (!paidType.equals("100")) {
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.mobileOffersAction;
                        String[] args = new String[0];

                        if (offerTypeId.equals("100") || offerTypeId.equals("99")) {
                            query += " WHERE paidtype=? ";
                            args = new String[]{paidType};
                        } else if (!paidType.equals("100")) {
                            query += " WHERE paidtype=? and (type_id=? or type_id=0)  ";
                            args = new String[]{paidType, offerTypeId};
                        }

                        dataList = database.query(query, args);
                        insertLater = true;
                    } else {

                        // Without a payment type yet, rows are filtered by offer type only,
                        // type_id 0 matching every type.
                        String query = " select id, baga_key,baga_arname,baga_price,paidtype,baga_typeline from  " + database.mobileOffersAction;
                        query += " WHERE (type_id=? or type_id=0) ";
                        dataList = database.query(query, new String[]{offerTypeId});

                    }

                    if (!insertLater) {
                        showOffers(dataList, "no");
                    } else {
                        showOffers(dataList, "end");
                    }

                }

                // Handles replies tagged querybalance: draws the offers, sets paidType and
                // replaces the balance text.
                if (tag.equals("querybalance") && serviceKey.contains("yem")) {

                    showOffers(AppHelper.parseJsonData(json), "no");
                    paidType = json.getString("typepaid");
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
                    AppHelper.showAlertDialog(this, success, "ok", null);
                }

                // Any successful reply with a non-empty userbalance refreshes the shown balance.
                if (json.has("userbalance")) {
                    String bal = json.getString("userbalance");
                    if (!bal.equals(""))
                        AppHelper.updateBalanceDisplay(this, bal, balanceResultText);
                }

                if (tag.equals("billrial")) {

                    notifyPaymentSuccess();

                    statusText.setText(success);
                    amountInput.setText("");
                    AppHelper.showAlertDialog(this, success, "ok", null);
                }
            }


            // Runs even when the reply's error field is set; a missing "solfa" field throws and
            // the catch below sets the generic message.
            if (tag.equals("checksolfa")) {
                String isdef = json.getString("solfa");
                // solfa "2" checks the fee box once and adds 120 to the price; for example 1000.0
                // becomes 1120.0 and is written to the amount field.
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
            // Any parse failure or missing field ends here and the generic message is reported
            // below.
            msg = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        // An empty msg means success; anything else is reported to the user.
        if (!msg.equals("")) {

            // For payment tags the failure sound plays unless the message contains the duplicate
            // phrase, in which case showDuplicateWarning offers to repeat by voice.
            if (Arrays.asList("addeditop", "billbalance", "post", "paidoffer", "billrial").contains(tag)) {
                if (tag.equals("post")) {
                    if (actionType.equals("post")) {
                        // For "post" this applies only when actionType is "post"; submitAction
                        // stores "bill" or "query".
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
            // Every error raises a toast and is written to the status line.
            Toast.makeText(this, "error:" + msg, Toast.LENGTH_SHORT).show();

            statusText.setText(msg);
            // Payment tags also get a dialog; "post" only when the action was a bill.
            if (tag.equals("addeditop") || tag.equals("paidoffer") || tag.equals("saba") || tag.equals("sbay")
                    || tag.equals("billbalance") || (tag.equals("post") && actionType.equals("bill")) || tag.equals("billrial"))
                AppHelper.showAlertDialog(this, msg, "no", null);
        }

        // Re-enables the action buttons remembered by earlier calls; null ones are skipped.
        if (queryButton != null) queryButton.setEnabled(true);
        if (balanceButton != null) balanceButton.setEnabled(true);
        if (checkButton != null) checkButton.setEnabled(true);
        if (actionButton != null) actionButton.setEnabled(true);
        if (billButton != null) billButton.setEnabled(true);
        if (sendButton != null) sendButton.setEnabled(true);
        // The advance button is re-enabled only by a checksolfa reply, since checkSolfa2 disables
        // it.
        if (solfaButton != null && tag.equals("checksolfa")) solfaButton.setEnabled(true);
    }

    /**
     * Draws Yemen units as grid cells and may save them to the mobileAction table.
     */
    public void showMobileUnits(ArrayList<HashMap<String, String>> data) {
        // The list is stored only when non-empty and the reply's first extra is "0"; the database
        // is closed after saving.
        if (data.size() > 0 && this.responseExtras!=null && this.responseExtras[0].equals("0")) {
            database.saveTable(database.mobileAction, data);
            database.close();
        }
        gridLayout.removeAllViews();
        for (HashMap<String, String> map : data) {
            String key = map.get("mobile_id");
            String title = map.get("mobile_unit");
            String price = map.get("mobile_price") + "YER";

            // operatorCode "77" switches to the mobile_price1 column.
            if (operatorCode.equals("77"))
                price = map.get("mobile_price1") + "YER";

            String offer = title + "-" + price;
            View offerButton = createOfferButton(offer, key);
            gridLayout.addView(offerButton);
        }
    }

    /**
     * Stores the Yemen offer list, may save it, and when allowed draws it in the spinner with an
     * empty first row.
     */
    public void showOffers(ArrayList<HashMap<String, String>> data, String tag) {
        offerSpinner.setSelection(0);
        resetSpinner(offerSpinner);
        // bagaList references the same list, so the placeholder added below is also at its index
        // 0.
        bagaList = data;

        // Only "first" or "" lists are stored; "no" and "end" come from the local cache.
        if (data.size() > 0 && !tag.equals("no") && !tag.equals("end") && this.responseExtras!=null && this.responseExtras[0].equals("0")) {
            database.saveTable(database.mobileOffersAction, data);
            database.close();
        }

        if (tag.equals("first") && (AppHelper.isNetworkAvailable(this)))
            return;
        // Online, only "end" reaches the drawing code; "first", "" and "no" stop here having set
        // bagaList. Offline, every tag draws.
        if (!tag.equals("end") && (AppHelper.isNetworkAvailable(this)))
            return;

        gridLayout.removeAllViews();

        // The empty map is the "nothing chosen" row at position 0.
        data.add(0, new HashMap<String, String>());

        InputHelper adapter = new InputHelper(this, R.layout.item_spin_offer, data, "mobileoffer");
        offerSpinner.setAdapter(adapter);

        offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is ignored, so the amount keeps its value until a real offer is
                // picked.
                if (position > 0) {

                    try {
                        selectedOfferId = bagaList.get(position).get("id");
                        // Example: baga_price "1500" with the fee box checked gives 1620.0; a bad
                        // or missing price throws and the catch leaves the fields as they were.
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

        // Opens the dropdown automatically after a voice-driven pay-mode click.
        if (autoClick == true)
            offerSpinner.performClick();
        autoClick = false;

    }

    /**
     * Activates the chosen Yemen offer on the number via performBagaAction with the offer's
     * baga_key.
     */
    public void activeOffer(View view) {
        lastButton = ((Button) view);
        performBagaAction("New", findOfferValue(bagaList, selectedOfferId, "baga_key"), view);
    }

    /**
     * Runs once the login and passcode checks pass: binds views, shows the balance and sets the
     * theme colour.
     */
    public void setupScreen() {
        AppHelper.setupActionBar(this, "التسديدات", "sadad");
        // Must come before loadBalance, which writes to views bound here.
        initViews();

        loadBalance("");
        // toHexString of an ARGB int gives eight hex digits, for example "ff01939f", which
        // parseColor reads as #AARRGGBB.
        themeColor = "#" + Integer.toHexString(ContextCompat.getColor(this, R.color.colorBackMain));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Voice helper for the mtn dialog: finds the radio whose id matches, then clicks its visible
     * row (content description "cmvs_" plus id) and prompts for the next command.
     */
    public void selectOptionById(int optionId) {
        for (View v : AppHelper.flattenViews(linoffersLayout)) {
            if (v instanceof RadioButton) {
                int id = v.getId();

                if (id == optionId) {
                    for (View vv : AppHelper.flattenViews(linoffersLayout)) {

                        if (vv instanceof RelativeLayout) {
                            CharSequence description = vv.getContentDescription();
                            // The visible row, not the hidden radio, is clicked, so the row's
                            // listener moves it into mtnLayout and checks the radio.
                            if (description != null && description.toString().equals("cmvs_" + id)) {
                                vv.performClick();
                                Toast.makeText(this, "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();

                                // After the prompt sound, recognition restarts with code 9 for the
                                // next command.
                                speechPlayer.playResourceThen("btnsactions", () -> {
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

    /**
     * Resets the look of every TextView child of a layout; the id passed is numeric text, so
     * billingMode is kept.
     */
    public void applyChildStyles(LinearLayout parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TextView) {
                deselectOffer((TextView) child, parent.getId() + "");
            }
        }
    }

    /**
     * Unselects a grid cell and clears the current selection fields.
     */
    public void resetSelection(TextView textView) {
        textView.setTextColor(ContextCompat.getColor(this, R.color.black));
        textView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        textView.setTag(textView.getTag().toString().replace("_selected", ""));
        selectedOfferId = "";
        productInfo = "";
    }

    /**
     * Sets title, action bar and colour from the first provider name the key contains, checked in
     * the order shown.
     */
    public void applyOperatorTheme(String operatorKey) {
        // Local variable shadows the field; applyTheme copies it into the field.
        String themeColor;

        // Apply color and title based on operator type
        boolean isYemen = operatorKey.contains("yem");
        if (isYemen) {
            titleText.setText("يمن موبايل");
            AppHelper.setupActionBar(this, "يمن موبايل", "sadad");
            themeColor = "#ba0549";  // Yemen mobile theme
        } else {
            boolean isMTN = operatorKey.contains("mtn");
            if (isMTN) {
                titleText.setText("ام تي ان");
                AppHelper.setupActionBar(this, "ام تي ان", "sadad");
                themeColor = "#ffca08";  // MTN theme
            } else {
                // "saba" is tested before "sbay", so a key containing both is treated as saba.
                boolean isSaba = operatorKey.contains("saba");
                if (isSaba) {
                    titleText.setText("سبافون");
                    AppHelper.setupActionBar(this, "سبافون", "sadad");
                    themeColor = "#005098";  // Saba theme
                } else {
                    boolean isSabay = operatorKey.contains("sbay");
                    if (isSabay) {
                        titleText.setText("سبافون جنوب");
                        AppHelper.setupActionBar(this, "سبافون جنوب", "sadad");
                        themeColor = "#005098";  // Sabay theme
                    } else {
                        boolean isWhy = operatorKey.contains("why");
                        if (isWhy) {
                            titleText.setText("واي");
                            AppHelper.setupActionBar(this, "واي", "sadad");
                            themeColor = "#703aab";  // Why operator theme
                        } else {
                            boolean isAdenet = operatorKey.contains("adenet");
                            if (isAdenet) {
                                titleText.setText("عدن نت");
                                AppHelper.setupActionBar(this, "عدن نت", "sadad");
                                themeColor = "#00b9c5";  // Adenet theme
                            } else {
                                boolean isLine = operatorKey.contains("line");
                                if (isLine) {
                                    titleText.setText("الهاتف الثابت");
                                    AppHelper.setupActionBar(this, "الهاتف الثابت", "sadad");
                                    themeColor = "#e87d10";  // Line operator theme
                                } else {
                                    boolean isAdsl = operatorKey.contains("adsl");
                                    if (isAdsl) {
                                        titleText.setText("الانترنت الارضي");
                                        AppHelper.setupActionBar(this, "الانترنت الارضي", "sadad");
                                        themeColor = "#333491";  // ADSL operator theme
                                    } else {
                                        boolean isRial = operatorKey.contains("rial");
                                        if (isRial) {
                                            titleText.setText("ريال موبايل");
                                            AppHelper.setupActionBar(this, "ريال موبايل", "rial");
                                            themeColor = "#ba0549";  // Rial mobile theme
                                        } else {
                                            // An unknown key clears the title and keeps the
                                            // current theme.
                                            titleText.setText("");  // No valid operator key match
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        applyTheme(themeColor);
    }

    /**
     * Posts a bill or query for fixed lines or adsl to android/post with reply tag "post"; service
     * is the numtype code ("4" line, "5" adsl in the callers).
     */
    public void submitAction(String actionType, String service) {
        String deno = amountInput.getText().toString();
        String mobile = mobileInput.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        this.actionType = actionType;

        params.put("action", actionType);
        params.put("mobile", mobile);
        params.put("amount", deno);
        params.put("numtype", service);
        // Any pending remaining balance is sent once and reset to "0", so a later request does not
        // resend it.
        params.put("hasalaamt", AppHelper.remainingBalance);
        params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
        AppHelper.remainingBalance = "0";

        disablePayButton();
        String[] url = AppHelper.pairToArray("android/post", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "post");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Draws adsl/line amounts as grid cells and may save them to the adslWliNerAction table.
     */
    public void showUnitItems(ArrayList<HashMap<String, String>> items) {
        if (items.size() > 0 && responseExtras!=null && responseExtras[0].equals("0")) {
            database.saveTable(database.adslWliNerAction,items);
            database.close();
        }
        gridLayout.removeAllViews(); // Clear previous views

        for (HashMap<String, String> item : items) {
            String id = item.get("id");
            String unitName = item.get("unit_name");
            String unitPrice = item.get("unit_price")+"YER";
            String name = unitName+"-"+unitPrice;
            TextView button = createOfferButton(name, id);
            gridLayout.addView(button);
        }
    }

    /**
     * Entry point for the main pay button: saves the number, then adsl goes to billBalance, rial
     * to billrial and others to sendRequest.
     */
    public void bill(View view) {
        saveMobileNumber();
        if (serviceKey.contains("adsl")) {
            billBalance(view);
        } else if (serviceKey.contains("rial")) {
            billrial(view);
        } else {
            sendRequest(view);
        }
    }

    /**
     * Builds the mtn offers dialog: group headers for parent_id "0", and for other offers a hidden
     * radio plus a tappable row, optionally filtered by credit type.
     */
    public void showOffers2(ArrayList<HashMap<String, String>> offers,String credit) {
        // Clear previous views if needed
        categoryGroup.setVisibility(View.VISIBLE);
        // Kept so filterPaidType can rebuild with a filter without another request.
        itemList = offers;
        if (offers.size() > 0 && responseExtras!=null && responseExtras[0].equals("0")) {
            database.saveTable(database.mtnOffersAction,offers);
            database.close();
        }

        filterLayout.removeAllViews();
        gridLayout.removeAllViews();
        // A new dialog each time, so rows from a previous call are not carried over.
        createOffersDialog();
        if (linoffersLayout != null) linoffersLayout.removeAllViews();
        RadioGroup radioLayout = new RadioGroup(this);
        radioLayout.setPadding(10, 10, 10, 10);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(10, 10, 10, 10);
        radioLayout.setLayoutParams(layoutParams);

        for (HashMap<String, String> offer : offers) {
            String uId = offer.get("id");
            String offerName = offer.get("offer_name");
            String parentID = offer.get("parent_id");
            String offerPrice = offer.get("offer_price") + " YER ";
            RadioButton radioButton = new RadioButton(this);

            String fullText = offerName + "-" + offerPrice;

            radioButton.setTag(uId);
            radioButton.setText(fullText);
            // Offer ids must be integers, since they become view ids that selectOptionById
            // matches.
            radioButton.setId(Integer.parseInt(uId));
            radioButton.setTextSize(16);
            radioButton.setPadding(5, 10, 5, 10);
            radioButton.setBackgroundResource(R.color.black_overlay1);
            radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));

            // The radio button stays hidden; the inflated row is what the user taps
            radioButton.setVisibility(View.GONE);

            // Inflate the offer row layout
            View itemView = getLayoutInflater().inflate(R.layout.item_spin_offer, null);
            TextView title = itemView.findViewById(R.id.title);
            TextView price = itemView.findViewById(R.id.price);
            TextView type = itemView.findViewById(R.id.type);

            // Fill the offer row
            title.setText(offerName
                    .replace("دفع مسبق","")
                    .replace("فوتره","")
                    .replace("فوترة","")
            );
            price.setText(offerPrice);
            // credit "1" hides prepaid rows, "0" hides postpaid rows, "" shows every row.
            if (offerName.contains("دفع مسبق")){
                type.setText("دفع مسبق");
                if (credit.equals("1")) itemView.setVisibility(View.GONE);
            }else if (offerName.contains("فوترة") || offerName.contains("فوتره")){
                type.setText("فوترة");
                if (credit.equals("0")) itemView.setVisibility(View.GONE);
            }else {
                type.setVisibility(View.GONE);
            }
            itemView.setTag("cmvs");
            itemView.setContentDescription("cmvs_"+uId);

            // Add the layout to the RadioGroup
            if (parentID.equals("0")) {
                // Headers are plain TextViews without a click action or radio.
                TextView gtextView = new TextView(this);
                gtextView.setText(offerName);
                gtextView.setBackgroundResource(R.color.backs4);

                gtextView.setTextColor(getResources().getColor(R.color.black));
                gtextView.setPadding(5, 10, 5, 10);
                gtextView.setTextSize(18);
                gtextView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));
                radioLayout.addView(gtextView);
            } else {
                // Radio and row are added side by side; the radio stays hidden and only tracks the
                // choice.
                radioLayout.addView(radioButton);
                radioLayout.addView(itemView);
            }

            // Set OnClickListener for the entire layout
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checking the radio fires the group's listener, which records the choice and
                    // closes the dialog before the rest of this click runs.
                    radioButton.setChecked(true);

                    for (View child : AppHelper.flattenViews(radioLayout)) {
                        Object tag = child.getTag();
                        if (tag != null && tag.equals("cmvs")) {
                            child.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                    }
                    v.setBackgroundColor(Color.parseColor("#c5f9f5"));

                    // Remove itemView from its parent before adding it to another layout
                    if (itemView.getParent() != null) {
                        ((ViewGroup) itemView.getParent()).removeView(itemView);
                    }

                    // Drops earlier chosen rows from mtnLayout but keeps its TextView children.
                    for (View child : AppHelper.flattenViews(mtnLayout)) {
                        if (child instanceof TextView){
                            continue;
                        }
                        mtnLayout.removeView(child);
                    }
                    // The chosen row is moved out of the dialog into mtnLayout to show the current
                    // choice.
                    mtnLayout.addView(itemView);
                }
            });
        }

        // Add the RadioGroup to the layout
        linoffersLayout.addView(radioLayout);

        // Set OnCheckedChangeListener for the RadioGroup
        radioLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is an offer id, so the tag gives the id and the radio text
                // "name-price" becomes productInfo.
                RadioButton selectedRadioButton = linoffersLayout.findViewById(checkedId);
                String selectedBundleID = selectedRadioButton.getTag().toString();
                selectedOfferId = selectedBundleID;
                productInfo = selectedRadioButton.getText().toString();
                mtnDialog.cancel();
            }
        });
        // Opens the mtn layout automatically after a voice-driven pay-mode click.
        if (autoClick)mtnLayout.performClick();
        autoClick = false;
    }

    /**
     * Pay button for amount-based payments: picks a route from serviceKey and billingMode,
     * validates input, asks for confirmation and sends the request.
     */
    public void billBalance(final View view) {
        saveMobileNumber();
        lastButton = (Button) view;
        hidekeyboard(view);

        // rial is handed off first and never reaches the other checks.
        if (serviceKey.contains("rial")) {
            billrial(view);
            return;
        }

        // In rasid mode a saba type must be chosen; type tag "1" goes to billSaba, other types
        // fall through to the generic branches below.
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

        // Wholesale mode: the endpoint is the same for every service, only the dialog title and
        // action differ.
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
            } else if (!serviceKey.contains("sbay")) {
                // Keys containing neither yem, saba nor sbay use mtngomla only when they contain
                // "mtn"; others leave title and action empty.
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
                String message = "سيتم تحويل للرقم:" + mobile + ". كمية: " + amount + "\n" + contactNameLabel.getText().toString() + "\nهل توافق؟";
                // The request is built only in the confirm callback, so cancelling sends nothing.
                AppHelper.showSadadConfirmDialog(SadadActivity.this, action, title, amount + " كمية ", "" + amount, mobile + " | " + contactNameLabel.getText().toString(), new Callable() {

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

                        // Remaining balance is sent once and reset.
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

            // Yemen balance needs a 9-digit number and an amount that passes AppHelper.isDigits
            // and is not "0".
            if (!mobile.equals("") && AppHelper.isDigits(mobile) && mobile.length() == 9) {
                if (AppHelper.isDigits(amount) && !amount.equals("0")) {
                    String accountLabel = AppHelper.lookupContactName(mobile, accountCode, this);
                    // The saved contact name is preferred; fallbackRef is used only when the
                    // lookup is empty.
                    if (accountLabel.isEmpty() && !fallbackRef.isEmpty()) {
                        accountLabel = fallbackRef;
                    }

                    String message = "سيتم تسديد الرقم:" + mobile + ". بمبلغ: " + amount + "\n" + accountLabel + "\nهل توافق؟";
                    // Confirmed balance payments go to android/billBalance with reply tag
                    // billbalance.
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
            } else if (!AppHelper.isDigits(amount)) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "المبلغ غير صحيح!");
            } else if (!mobile.isEmpty()) {
                String title = "";
                String code = "";

                // Code "5" for adsl and "4" for line, sent as numtype by submitAction.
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

                // Shows accountCode beside the number rather than a looked-up contact name.
                AppHelper.showSadadConfirmDialog(SadadActivity.this, serviceKey, buildTitle, buildLoadingMessage, buildAmount, buildOuterNumber + " | " + buildNumber, new Callable() {
                    @Override
                    public Void call() {
                        statusText.setText("جاري التنفيذ...");
                        disablePayButton();
                        // actionType "bill" makes the "post" reply branch play the success sound
                        // and show a dialog.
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

            // saba units need a non-empty count and an 8- or 9-character number before the confirm
            // dialog opens.
            if (amount.isEmpty()) {
                AppHelper.showMessageDialog(SadadActivity.this, "خطأ", "من فضلك اكتب عدد الوحدات !");
            } else {
                if (mobile.length() == 9 || mobile.length() == 8) {
                    String message = "سيتم تحويل للرقم:" + mobile + ". وحدات: " + amount + "\n" + contactNameLabel.getText().toString() + "\nهل توافق؟";
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "sabagomla", title, amount + " وحدة ", "" + amount, mobile + " | " + contactNameLabel.getText().toString(), new Callable() {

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
                    String message = "سيتم تحويل للرقم:" + mobile + ". وحدات: " + amount + "\n" + contactNameLabel.getText().toString() + "\nهل توافق؟";
                    // Same wholesale endpoint as saba, confirmed under the sbaygomla action.
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "sbaygomla", "سبأفون جنوب", amount + " وحدة ", "" + amount, mobile + " | " + contactNameLabel.getText().toString(), new Callable() {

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
                    // mtn balance is sent as a wholesale operation through android/addEditOp.
                    AppHelper.showSadadConfirmDialog(SadadActivity.this, "mtngomla", "رصيد MTN", amount + " كمية ", "" + amount, mobile + " | " + contactNameLabel.getText().toString(), new Callable() {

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

    /**
     * Pays a saba bill of the chosen type through android/saba (action bill, reply tag saba) after
     * confirmation.
     */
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
                            // num "0" and action "bill" separate this from querySaba, which sends
                            // action query and amount "0".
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

    /**
     * Same flow as billSaba but posts to android/sbay with reply tag sbay.
     */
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
                data.put("amount", amount);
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

    /**
     * Builds a signed text message carrying the payment and opens the SMS composer after
     * confirmation, instead of calling the server; always returns false.
     */
    public boolean billSms(final View v) {

        saveMobileNumber();

        final String mobile = mobileInput.getText().toString();

        if (mobile.equals("")) {

            AppHelper.showMessageDialog(this, "", "من فضلك اكتب رقم الهاتف");
            return false;

        }

        String hasalaVal = amountInput.getText().toString();
        // In rasid mode the amount must be present, not "0" and accepted by AppHelper.isDigits.
        if (billingMode.contains("rasid")) {

            if (hasalaVal.equals("") || hasalaVal.equals("0") || !AppHelper.isDigits(hasalaVal)) {

                String msg = serviceKey.contains("saba") ? "من فضلك اكتب عدد الوحدات " : "من فضلك اكتب المبلغ ";
                AppHelper.showMessageDialog(this, "", msg);
                return false;
            }
        }
        // "".split("_") yields one empty string, so with no selection this is "".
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
        long nowMillis = System.currentTimeMillis();
        // Unix time in seconds, sent in the message with the signature.
        final String timestamp = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(nowMillis));

        String clientToken = AppHelper.getClientInfo(this).get("token");
        // Signature is the MD5 hex of timestamp, client token and number joined, so it changes
        // with each second and each number.
        final String signature = AppHelper.md5Hex(timestamp + clientToken + mobile);
        // Requires at least two characters; the checks above already ensure 8 or 9.
        phonePrefix = mobile.substring(0, 2);
        if (hasalaVal.equals("")) {
            hasalaVal = "0";
        }

        // "Y" or "N" marks whether the 120 fee applies.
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
            // Only the 77-offer case forces bagaType, and both equal selectedOfferId's part before
            // "_".
            bagaType = offerType;


        } else if (phonePrefix.equals("77") && billingMode.contains("rasid") && !serviceKey.contains("rial")) {

            billCode = "Y";


        } else if (billingMode.contains("rasid") && firstDigit.equals("0") && serviceKey.contains("adsl")) {

            billCode = "A";


        } else if (billingMode.contains("rasid") && firstDigit.equals("0") && serviceKey.contains("line")) {

            billCode = "L";


        } else if (billingMode.contains("rasid") && serviceKey.contains("saba") && serviceKey.contains("saba")) {

            billCode = "H";


        } else if (billingMode.contains("rasid") && serviceKey.contains("sbay")) {

            billCode = "h";


        } else if (billingMode.contains("gomla")) {

            billCode = "G";


        } else if (phonePrefix.equals("77") && billingMode.contains("rasid") && serviceKey.contains("rial")) {

            billCode = "v";


        }

        // For saba rasid a type must be chosen; type "1" overrides the code with "R" (sbay below
        // uses "r").
        if (billingMode.contains("rasid") && serviceKey.contains("saba")) {

            RadioButton sabType = findViewById(typeGroup.getCheckedRadioButtonId());
            if (sabType == null) {

                AppHelper.showMessageDialog(this, "", "اختر النوع من فضلك");
                return false;


            }


            if ((sabType.getTag().toString().equals("1"))) {
                billCode = "R";


            }


        }


        if (billingMode.contains("rasid") && serviceKey.contains("sbay")) {

            RadioButton sabayType = findViewById(typeGroup.getCheckedRadioButtonId());
            if (sabayType == null) {

                AppHelper.showMessageDialog(this, "", "اختر النوع من فضلك");
                return false;


            }


            if ((sabayType.getTag().toString().equals("1"))) {
                billCode = "r";


            }


        }


        String amountText;
        // An empty amount was set to "0" above, so the amount then comes from the last part of
        // productInfo.
        if (hasalaVal.equals("0")) {

            String sep = billingMode.contains("fore") ? "\n" : "/";
            // Fore mode splits on "\n", so "12_500\n1000YER" gives "1000YER"; other modes split on
            // "/", as in "name/price".
            String[] parts = productInfo.split(sep);
            amountText = parts[parts.length - 1];


        } else {


            amountText = hasalaVal;


        }

        // For 77 offers the amount is the cached baga_price, with a fee note when sadfa is "Y".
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
        // Fore mode shows the text after the first "_" of productInfo; other modes may change it
        // below.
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


        // rasid mode shows a fixed label; Yemen offers show the cached Arabic name.
        if (billingMode.contains("rasid")) {

            amountForDialog = "رصيد";


        } else if (billingMode.contains("offer")) {

            if (serviceKey.contains("yem")) {

                amountForDialog = findOfferValue(bagaList, selectedOfferId, "baga_arname");


            } else {

                amountForDialog = productInfo;


            }


        }


        // mtn offers use "-" because their productInfo is the radio text "name-price ".
        sep = billingMode.contains("offer") && serviceKey.contains("mtn") ? "-" : sep;
        String[] parts = productInfo.split(sep);
        tawsilVal = parts[parts.length - 1];
        operationTitle = titleText.getText().toString();


        // rasid and Yemen offers show the computed amount instead of the split piece.
        if (billingMode.contains("rasid")) {
            tawsilVal = amountText;


        }


        if (billingMode.contains("offer") && serviceKey.contains("yem")) {

            tawsilVal = amountText;


        }

        // Only wholesale mode sets a sender; otherwise detectProvider chooses it from serviceKey.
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


        // Contact name lookup with fallbackRef used only when it is empty.
        String usrRef = AppHelper.lookupContactName(mobile, accountCode, this);
        String refVal = usrRef.isEmpty() && !fallbackRef.isEmpty() ? fallbackRef : usrRef;
        String detectedSender = detectProvider(serviceKey);
        String senderVal;

        if (smsSender.equals("")) {

            senderVal = detectedSender;


        } else {

            senderVal = smsSender;


        }


        // Offer mode adds a prefix word to the dialog title.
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
                // Message fields in order: marker, signature, timestamp, number, amount, bundle
                // type, operation code and fee flag, joined by "@".
                String msg = "##@" + signature + "@" + timestamp + "@" + mobile + "@" + hasalaValFinal + "@" + bagaTypeFinal + "@" + billCodeFinal + "@" + sadfaFinal;
                SmsSender sender = new SmsSender();

                Toast.makeText(SadadActivity.this, "جاري التنفيذ", Toast.LENGTH_SHORT).show();
                sender.openSmsComposer(SadadActivity.this, msg);


                return null;
            }
        });


        // The SMS composer opens later from the confirm callback, so the result here does not
        // report success.
        return false;


    }


    /**
     * Pays a rial account after confirmation: 9-character number, non-empty amount, posted to
     * android/billRial with reply tag billrial.
     */
    public void billrial(View v) {

        final String mobile = mobileInput.getText().toString();
        final String amount = amountInput.getText().toString();

        if (mobile.length() != 9) {

            AppHelper.showAlertDialog(this, "رقم الهاتف غير صحيح", "no", null);
            return;

        }


        if (amount.equals("")) {

            AppHelper.showAlertDialog(this, "يجب كتابة المبلغ", "no", null);
            return;

        }

        AppHelper.showSadadConfirmDialog(this, "rial", "ريال موبايل", amount, "" + amount, mobile + " | " + contactNameLabel.getText().toString(), new Callable<Void>() {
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

    /**
     * Toggles a provider fast button; on selection it clears the typed number when its prefix
     * belongs to a different service.
     */
    public void btnfclick(View v) {

        TextView btn = (TextView) v;
        String tagVal = v.getTag().toString();

        // Unselecting also clears busy, so typing again re-enables prefix auto-detection.
        if (tagVal.contains("selected")) {

            deselectFastButton(btn);
            busy = false;


        } else {

            // selectFastButton sets serviceKey first, so the prefix check below tests the new
            // service.
            selectFastButton(btn);
            String num = mobileInput.getText().toString();
            if (num.length() >= 2) {


                String phonePrefix = num.substring(0, 2);
                String firstDigit = num.substring(0, 1);
                // Prefix-to-service pairs: 77 yem or rial, 73 mtn, 71 saba or sbay, 70 why, 79
                // adenet, leading 0 adsl or line.
                if ((phonePrefix.equals("77") && !(serviceKey.contains("yem") || serviceKey.contains("rial")))
                        || (phonePrefix.equals("73") && !serviceKey.contains("mtn"))
                        || (phonePrefix.equals("71") && !(serviceKey.contains("saba") || serviceKey.contains("sbay")))
                        || (phonePrefix.equals("70") && !serviceKey.contains("why"))
                        || (phonePrefix.equals("79") && !serviceKey.contains("adenet"))
                        || (firstDigit.equals("0") && !(serviceKey.contains("adsl") || serviceKey.contains("line")))) {


                    mobileInput.setText("");


                }


            }


            // Marks a manual choice so the number watcher stops auto-detecting.
            busy = true;

        }

        // Restyles all buttons with the possibly new theme colour.
        applyButtonStyles();
    }

    /**
     * Toggles a pay-mode button and shows the panels and lists for that mode and the current
     * service.
     */
    public void btnfclick1(View v) {

        // Every mode starts from a hidden state; each branch then shows only its own controls.
        hideControls();
        String tagVal = v.getTag().toString();
        // Holds the raw tag for now; markSelected or deselectOffer below replace it with the clean
        // mode or "".
        billingMode = tagVal;
        TextView btn = (TextView) v;
        categoryGroup.clearCheck();

        if (tagVal.contains("selected")) {

            deselectOffer(btn, "lintype");


        } else {

            amountInput.setText("");
            // Selecting clears the amount so a previous mode's value is not carried over.
            markSelected(btn);

            // fore loads the grid of fixed units for the service.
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


                // Grid hidden and amount panel shown; saba and sbay also show the type selector
                // and query button.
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
                    // Yemen offers start the balance and offer query at once; query needs a valid
                    // number and shows an error otherwise.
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


            // The SMS pay button is shown for every selected mode.
            billSmsButton.setVisibility(View.VISIBLE);


        }

        // The isyoug checkbox is visible only when that app pref is "1", selected or not.
        if (AppHelper.getAppPref(this, "isyoug").equals("1")) {


            yougCheckBox.setVisibility(View.VISIBLE);


        } else {

            yougCheckBox.setVisibility(View.GONE);

        }

        hidekeyboard(v);
    }

    /**
     * Gives every button under the root layout a rounded themeColor background.
     */
    public void applyButtonStyles() {

        for (View item : AppHelper.flattenViews(rootLayout)) {

            // Matches by simple class name, so subclasses whose names contain "Button" but not
            // "Radio" are included.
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

        // Runs after the loop so this checkbox ends with a white background.
        yougCheckBox.setBackgroundColor(Color.parseColor("#ffffff"));


    }

    /**
     * Marks one pay-mode button as chosen and stores its mode.
     */
    public void markSelected(TextView btn) {

        // Resets all pay-mode buttons first, so only one carries "_selected".
        applyChildStyles(payTypesLayout);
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
        // The part before "_" becomes billingMode, for example "offer" from "offer" or "offer_x".
        billingMode = tagVal;


    }


    /**
     * Stores the colour and applies it to status bar, balance strip, title, action bar and the
     * named layouts' children; it must be parseable by Color.parseColor.
     */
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
        // Only direct LinearLayout children of the root are styled, one level deep through
        // styleLayoutChildren.
        for (int i = 0; i < childCount; i++) {
            View child = rootLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                styleLayoutChildren((LinearLayout) child);
            }
        }
    }

    /**
     * Draws why units as grid cells and may save them to the whyAction table.
     */
    public void showWhyUnits(ArrayList<HashMap<String, String>> b) {
        if (b.size()>0 && responseExtras!=null&&responseExtras[0].equals("0")) {
            database.saveTable(database.whyAction, b);
            database.close();
        }
        gridLayout.removeAllViews();

        for ( HashMap<String, String> item : b) {
            String itemId=item.get("why_id");
            String itemUnit=item.get("why_unit");
            String itemPrice=item.get("why_price")+"YER";
            // operatorCode "70" switches to the why_price1 column.
            if (this.operatorCode.equals("70"))
                itemPrice=item.get("why_price1")+"YER";
            String itemText=itemUnit+"-"+itemPrice;
            gridLayout.addView(createOfferButton(itemText,itemId));

        }

    }

    /**
     * Asks the server for the number's advance state; the checksolfa branch may add the 120 fee
     * and appends a label.
     */
    public void checkSolfa(View view) {
        lastButton=((Button) view);
        String mobileNumber = mobileInput.getText().toString();
        if (mobileNumber.equals("") || !AppHelper.isDigits(mobileNumber)||mobileNumber.length()!=9){
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        statusText.setText("جاري التحميل...");
        // Disabled until the reply; onServerResponse re-enables solfaButton only, which is set by
        // checkSolfa2.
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
    /**
     * Recomputes the amount from the chosen offer's price, adding 120 when the fee box is checked;
     * with no selection the price is "0", giving 0.0 or 120.0.
     */
    public void clickSolfa(View view) {
        totalPrice = Double.parseDouble(findOfferValue(bagaList, selectedOfferId, "baga_price"));
        if (addFeeCheckBox.isChecked()) {
            totalPrice += 120D;
        }
        hintView.setText("سيتم تسديد الرقم بملغ:" + totalPrice + ". يمكنك تعديل المبلغ!");
        amountInput.setText(totalPrice + "");
    }
    /**
     * Makes every view inside the fast-button strip visible again.
     */
    public void showFastButtons(){
        for (View view : AppHelper.flattenViews(fastButtonsLayout)) {
            view.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Selects a provider fast button: clears the others, applies its theme and shows the pay modes
     * for it.
     */
    public void selectFastButton(TextView view){
        // Unselecting all buttons removes "_selected" from this button's tag too, so the tag read
        // below is the clean service key.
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
        // serviceKey must be set before configureFields, which picks the pay modes from it.
        this.serviceKey = view.getTag().toString();
        view.setTag(serviceKey + "_selected");
        payTypesLayout.setVisibility(View.VISIBLE);
        configureFields();
    }
    /**
     * Status bar colour can be set only from API 21.
     */
    public void setStatusBarColor(String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(color));
        }
    }
    /**
     * Draws sbay units as grid cells and may save them to the sbayAction table.
     */
    public void showSabaUnits(ArrayList<HashMap<String, String>> b) {
        if (b.size()>0 && responseExtras!=null&&responseExtras[0].equals("0")) {
            database.saveTable(database.sbayAction, b);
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
    /**
     * Binds views, reads the servtype extra and installs the watchers that drive provider
     * auto-detection and the amount hint.
     */
    public void initViews(){
        yougNoticeText = findViewById(R.id.sbaybtn);

        activateButton = findViewById(R.id.btnConfirmpaid);
        billNButton = findViewById(R.id.btnbilln);
        checkSolfaButton = findViewById(R.id.btnCheckSolfa);

        speechPlayer = new SpeechPlayer(SadadActivity.this);
        typeGroup = findViewById(R.id.seltypesaba);
        mtnLayout = findViewById(R.id.linmtnoffer);
        yougCheckBox = findViewById(R.id.chkbxyoug);
        categoryGroup = findViewById(R.id.seltype);
        hintText = findViewById(R.id.infoprcnt);
        queryButton = findViewById(R.id.mbtnquery);
        billSmsButton = findViewById(R.id.btnbillsms);
        filterLayout = findViewById(R.id.linoffers);
        offerSpinner = findViewById(R.id.listOffers);
        menuLayout = findViewById(R.id.linbtnsmobile);
        contentLayout = findViewById(R.id.linmobile);
        rootLayout = findViewById(R.id.relmain);
        balanceLayout = findViewById(R.id.linbalance);
        balanceResultText = findViewById(R.id.txtbalance);
        balanceText = findViewById(R.id.txtStatusMobile);
        offersDialogLayout = findViewById(R.id.listQueryBagat);
        billFButton = findViewById(R.id.btnbillf);
        yemLayout = findViewById(R.id.linyem);
        statusText = findViewById(R.id.txtResponsebaga);
        hintView = findViewById(R.id.txtnoteprice);
        addFeeCheckBox = findViewById(R.id.checksolfa);
        amountInput = findViewById(R.id.amount);
        titleText = findViewById(R.id.txtsrvcname);
        detailsLayout = findViewById(R.id.linpaid);
        Bundle extras = getIntent().getExtras();
        // operatorCode stays "" without the extra, so grids use their default price columns.
        if (extras != null &&  extras.containsKey("servtype"))
            operatorCode = (String)extras.get("servtype");
        gridLayout = findViewById(R.id.linunits);
        scrollView = findViewById(R.id.scrollunits);
        database = new DatabaseHelper(this);
        payTypesLayout = findViewById(R.id.linsecond);
        mobileInput = findViewById(R.id.numbertel);
        contactNameLabel = findViewById(R.id.lblcontactname);
        fastButtonsLayout = findViewById(R.id.linfbtns);
        fastButtonsScroll = findViewById(R.id.scrollfbtns);
        // Recent numbers are loaded on the UI thread after the current message.
        runOnUiThread(new Runnable() {
            public void run() {
                loadRecentMobiles();
            }
        });
        // Each change of the number can switch provider, show the contact name and restyle
        // buttons.
        mobileInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                EditText editText = findViewById(R.id.numbertel);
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
                        // Hides the keyboard once the number reaches nine characters.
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
                    // With a fast button chosen by hand, auto-detection is skipped and the strip
                    // stays visible.
                    if(!busy){
                        String prefix = mobile.substring(0, 2);
                        String firstDigit = mobile.substring(0, 1);
                        fastButtonsLayout.setVisibility(View.GONE);
                        // 77 selects yem and keeps only the yem and rial buttons visible; 71 keeps
                        // saba and sbay; a leading 0 keeps adsl and line.
                        if (prefix.equals("77")) {
                            applyOperatorTheme("yem");
                            filterFastButtons("yem");
                            for (View view : AppHelper.flattenViews(fastButtonsLayout)) {
                                if(null!=view.getTag()){
                                    if (!view.getTag().toString().contains("yem") && !view.getTag().toString().contains("rial") ) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        fastButtonsLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        } else if (prefix.equals("73")) {
                            // mtn, why and adenet prefixes select their button without hiding the
                            // others.
                            applyOperatorTheme("mtn");
                            filterFastButtons("mtn");
                        } else if (prefix.equals("71")) {
                            applyOperatorTheme("saba");
                            filterFastButtons("saba");
                            for (View view : AppHelper.flattenViews(fastButtonsLayout)) {
                                if(null!=view.getTag()){
                                    if (!view.getTag().toString().contains("sbay") && !view.getTag().toString().contains("saba")) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        fastButtonsLayout.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        }  else if (prefix.equals("70")) {
                            applyOperatorTheme("why");
                            filterFastButtons("why");
                        }  else if (prefix.equals("79")){
                            applyOperatorTheme("adenet");
                            filterFastButtons("adenet");
                        } else if (firstDigit.equals("0")) {
                            // Any number starting with 0 is treated as a landline or adsl account.
                            applyOperatorTheme("adsl");
                            filterFastButtons("adsl");
                            for (View view : AppHelper.flattenViews(fastButtonsLayout)) {
                                if(null!=view.getTag()){
                                    if (!view.getTag().toString().contains("adsl") && !view.getTag().toString().contains("line")) {
                                        view.setVisibility(View.GONE);
                                    } else {
                                        view.setVisibility(View.VISIBLE);
                                        fastButtonsLayout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }else{
                        fastButtonsLayout.setVisibility(View.VISIBLE);
                    }

                    applyButtonStyles();
                } else {
                    // Under two characters every fast button is shown and, unless one was chosen
                    // by hand, all are unselected.
                    showFastButtons();
                    if(!busy){
                        clearProviderSelection();
                    }

                    fastButtonsLayout.setVisibility(View.VISIBLE);
                }

                // At nine characters the saved contact name for the number is shown.
                if (mobile.length() == 9) {
                    showContactName(mobile);
                }
            }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint applies only to Yemen services outside wholesale mode.
                if (!serviceKey.contains("yem")) return;
                if (billingMode.contains("gomla")) return;
                String amount = amountInput
                        .getText()
                        .toString();

                if (amount.equals("")) {
                    hintText.setText("");
                } else {
                    Double amountDouble = Double.parseDouble(amount);
                    // Example: "1000" gives 844.0, shown as "844.00"; an empty field clears the
                    // hint.
                    amountDouble = amountDouble * 0.844D;
                    hintText.setText("المبلغ بعد خصم الضريبة الحكومية: " + String.format("%.2f", amountDouble) + " ريال");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Starts every fast button with a white rounded background and amber border.
        for(View view : AppHelper.flattenViews(fastButtonsLayout)){
            if(view instanceof TextView){
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(Color.parseColor("#ffffff"));
                shape.setCornerRadius(15);
                shape.setStroke(2, Color.parseColor("#ffc107"));
                view.setBackgroundDrawable(shape);
            }
        }
        if (AppHelper.getAppPref(SadadActivity.this, "isyoug").equals("1")) {
            yougNoticeText.setVisibility(View.VISIBLE);
        }
        // If the cached Yemen offers table is missing or empty, it forces one server load with
        // isserver "1".
        if(!database.tableExists(database.mobileOffersAction)|| database.countRows(database.mobileOffersAction)<=0){
            balanceCheckFlag = "1";
            loadMobileOffers();
            balanceCheckFlag = "0";
        }

    }
    /**
     * Unselects a fast button and clears the service: hides the pay modes, resets their look and
     * empties the grid.
     */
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
        // Clearing serviceKey makes later contains checks fail until another button is chosen.
        serviceKey = "";
        payTypesLayout.setVisibility(View.GONE);
        applyChildStyles(payTypesLayout);
        scrollView.setVisibility(View.GONE);
        gridLayout.removeAllViews();
    }
    /**
     * Selects the fast button whose tag before "_" equals operator and scrolls to it.
     */
    public void filterFastButtons(String operator){
        hideControls();
        int childCount = fastButtonsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = fastButtonsLayout.getChildAt(i);
            if (view instanceof TextView) {
                String serviceName = view.getTag().toString().split("_")[0];
                if (serviceName.equals(operator)) {
                    TextView textView = (TextView) view;
                    // Scroll and select run per match, so every matching button is selected in
                    // turn.
                    scrollToView(fastButtonsScroll, view);
                    selectFastButton(textView);
                }
            }
        }
        // line and adsl titles are set after the selection, overriding the title
        // applyOperatorTheme wrote.
        if (operator.equals("line")) {
            titleText.setText("الهاتف الثابت");
        } else if (operator.equals("adsl")) {
            titleText.setText("والانترنت الارضي");
        }
    }
    /**
     * Draws saba units (reply tag getsaba) as grid cells and may save them to the sabaAction
     * table.
     */
    public void showSabaUnitsFromCache(ArrayList<HashMap<String, String>>b) {
        if (b.size()>0 && responseExtras!=null&&responseExtras[0].equals("0")) {
            database.saveTable(database.sabaAction, b);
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
    /**
     * Replaces spoken Arabic number words for zero to nine, in their common spellings, with digits
     * so speech results can pass AppHelper.isDigits.
     */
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
    /**
     * Hides every mode-specific control and clears the hint text.
     */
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

    /**
     * Draws mtn units as grid cells and may save them to the mtnAction table.
     */
    public void showMtnOffers(ArrayList<HashMap<String, String>> arrayList) {
        if (arrayList.size() > 0 && responseExtras != null && responseExtras[0].equals("0")) {
            database.saveTable(database.mtnAction, arrayList);
            database.close();
        }
        gridLayout.removeAllViews();
        Iterator<HashMap<String, String>> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> next = iterator.next();
            String offerId = next.get("mtn_id");
            String offerName = next.get("mtn_unit");
            String offerPrice = next.get("mtn_price") + "YER";
            // operatorCode "73" switches to the mtn_price1 column.
            if (operatorCode.equals("73")) {
                offerPrice = next.get("mtn_price1") + "YER";
            }
            String displayText = offerName + "-" + offerPrice;
            gridLayout.addView(createOfferButton(displayText, offerId));
        }
    }

    /**
     * Filters offers by prepaid or postpaid tag: saba rebuilds the spinner adapter with the flag,
     * mtn rebuilds the dialog through showOffers2.
     */
    public void filterPaidType(View view) {
        InputHelper adapter = null;
        // saba in rasid mode keeps its list unchanged.
        if (serviceKey.contains("saba") && billingMode.contains("rasid")) {

        } else {
            String tag = view.getTag().toString();
            if (tag.equals("0")) {
                if (serviceKey.contains("saba")) {
                    adapter = new InputHelper(this, R.layout.item_spin_offer, bagaList, "sabaoffer", "0");
                    offerSpinner.setAdapter(adapter);
                } else if (serviceKey.contains("mtn")) {
                    showOffers2(itemList, "0");
                }
            } else if (tag.equals("1")) {
                if (serviceKey.contains("saba")) {
                    adapter = new InputHelper(this, R.layout.item_spin_offer, bagaList, "sabaoffer", "1");
                    offerSpinner.setAdapter(adapter);
                } else if (serviceKey.contains("mtn")) {
                    showOffers2(itemList, "1");
                }
            }
        }
    }

    /**
     * Offer mode: loads the provider's offer list and shows the spinner or filter panel; results
     * arrive in onServerResponse.
     */
    public void showProviderView() {
        hideControls();
        gridLayout.removeAllViews();
        if (serviceKey.contains("yem")) {
            balanceCheckFlag = "0";
            loadMobileOffers();
            yemLayout.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
            offerSpinner.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
        } else if (serviceKey.contains("mtn")) {
            loadMtnOffers();
            filterLayout.setVisibility(View.VISIBLE);
        } else if (serviceKey.contains("saba")) {
            // "saba" is tested before "sbay", so keys containing both load saba offers.
            loadSabaOffers();
        } else if (serviceKey.contains("sbay")) {
            loadSbaOffers();
        } else if (serviceKey.contains("adenet")) {
            loadAdenNetUnits();
        }
        scrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses an offer from a spoken name and, for yem, saba or sbay, prompts for the next
     * command.
     */
    public void selectOfferByName(String offerName) {
        // Arabic letters are normalized (teh marbuta to heh, alef with hamza to alef) before matching
        if (serviceKey.contains("yem")) {
            // Starts after the placeholder at index 0 and stops at the first name containing the
            // spoken words.
            for (int i = 0; i < bagaList.size(); i++) {
                if (i != 0) {
                    String offerText = bagaList.get(i).get("baga_arname").replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    offerName = offerName.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    // A run of six tatweel characters is removed from the offer name before
                    // matching.
                    String cleanOffer = offerText.replace("\u0640\u0640\u0640\u0640\u0640\u0640", "");
                    if (cleanOffer.contains(offerName)) {
                        offerSpinner.setSelection(i);
                        resetSpinner(offerSpinner);
                        Toast.makeText(this, "\u062a\u062d\u062f\u062b (\u062a\u0633\u062f\u064a\u062f\u060c \u0627\u0633\u062a\u0639\u0644\u0627\u0645\u060c \u062a\u0633\u062f\u064a\u062f+\u062a\u0641\u0639\u064a\u0644\u060c \u0641\u062d\u0635 \u0627\u0644\u0633\u0644\u0641\u0629\u060c \u062a\u0641\u0639\u064a\u0644 \u0645\u0646 \u0627\u0644\u0631\u0635\u064a\u062f) ", Toast.LENGTH_SHORT).show();
                        // After the prompt sound, recognition restarts with code 9 for the action.
                        speechPlayer.playResourceThen("btnsactions", new Callable() {
                            public Void runAction() {
                                startVoiceInput(9);
                                return null;
                            }

                            @Override
                            public Object call() {
                                return runAction();
                            }
                        });
                        break;
                    }
                }
            }
        }
        // Same search on offer_name for saba and sbay, without resetting the spinner.
        if (serviceKey.contains("saba") || serviceKey.contains("sbay")) {
            for (int i = 0; i < bagaList.size(); i++) {
                if (i != 0) {
                    String offerText = bagaList.get(i).get("offer_name").replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    offerName = offerName.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    if (offerText.contains(offerName)) {
                        offerSpinner.setSelection(i);
                        Toast.makeText(this, "\u062a\u062d\u062f\u062b (\u062a\u0633\u062f\u064a\u062f\u060c \u0627\u0633\u062a\u0639\u0644\u0627\u0645\u060c \u062a\u0633\u062f\u064a\u062f+\u062a\u0641\u0639\u064a\u0644\u060c \u0641\u062d\u0635 \u0627\u0644\u0633\u0644\u0641\u0629\u060c \u062a\u0641\u0639\u064a\u0644 \u0645\u0646 \u0627\u0644\u0631\u0635\u064a\u062f) ", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("btnsactions", new Callable() {
                            public Void runAction() {
                                startVoiceInput(9);
                                return null;
                            }

                            @Override
                            public Object call() {
                                return runAction();
                            }
                        });
                        break;
                    }
                }
            }
        }
        // mtn offers have no placeholder; every match selects its row, so the last match is the
        // one left chosen.
        if (serviceKey.contains("mtn")) {
            for (int i = 0; i < itemList.size(); i++) {
                String name = itemList.get(i).get("offer_name");
                String price = itemList.get(i).get("offer_price");
                int id = Integer.parseInt(itemList.get(i).get("id").toString());
                String fullName = name + "-" + price;
                String search = name.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                String spoken = offerName.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                // Match uses the normalized name only, not the price.
                if (search.contains(spoken)) {
                    selectedOfferId = itemList.get(i).get("id");
                    productInfo = fullName;
                    selectOptionById(id);
                }
            }
        }
    }

    /**
     * Stores and shows sbay offers in the spinner, saving them under table "getsbayoffers" when
     * allowed.
     */
    public void showSbayOffers(ArrayList<HashMap<String, String>> arrayList) {
        this.bagaList = arrayList;
        if (arrayList.size() > 0 && this.responseExtras != null && this.responseExtras[0].equals("0")) {
            this.database.saveTable("getsbayoffers", arrayList);
            this.database.close();
        }
        this.categoryGroup.setVisibility(View.VISIBLE);
        this.gridLayout.removeAllViews();
        HashMap<String, String> hashMap = new HashMap<>();
        // Placeholder at index 0 added to the same list bagaList refers to, so positions map to
        // list indexes.
        arrayList.add(0, hashMap);
        InputHelper adapter = new InputHelper(this, R.layout.item_spin_offer, arrayList, "sabaoffer");
        this.offerSpinner.setAdapter(adapter);
        this.offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (i > 0) {
                    selectedOfferId = bagaList.get(i).get("id");
                    // productInfo becomes "name/price", which billSms and sendRequest split on
                    // "/".
                    productInfo = bagaList.get(i).get("offer_name") + "/" + bagaList.get(i).get("offer_price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.offerSpinner.setVisibility(View.VISIBLE);
        if (this.autoClick) {
            this.offerSpinner.performClick();
        }
        this.autoClick = false;
    }

    /**
     * Fore mode: loads the provider's grid units and shows the grid while hiding the amount panel.
     */
    public void showProviderSection() {
        if (serviceKey.contains("yem")) {
            loadMobileUnits();
        } else if (serviceKey.contains("mtn")) {
            loadMtnUnits();
        } else if (serviceKey.contains("why")) {
            loadWhyUnits();
        } else if (serviceKey.contains("saba")) {
            loadSabaUnits();
        } else if (serviceKey.contains("sbay")) {
            loadSbaYUnits();
        } else if (serviceKey.contains("adsl")) {
            loadAdslwLiner();
        }
        scrollView.setVisibility(View.VISIBLE);
        detailsLayout.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
    }

    /**
     * Clicks every fast button whose tag equals the given text exactly; a selected button with
     * "_selected" does not match.
     */
    public void clickTaggedButton(String tag) {
        for (View next : AppHelper.flattenViews(fastButtonsLayout)) {
            if (next.getTag() != null && next.getTag().toString().equals(tag)) {
                next.performClick();
            }
        }
    }

    /**
     * Stores and shows adenet units in the spinner, saving them to adenetAction when allowed.
     */
    public void showAdenetOffers(ArrayList<HashMap<String, String>> arrayList) {
        this.bagaList = arrayList;
        if (arrayList.size() > 0 && this.responseExtras != null && this.responseExtras[0].equals("0")) {
            this.database.saveTable(this.database.adenetAction, arrayList);
            this.database.close();
        }
        this.categoryGroup.setVisibility(View.VISIBLE);
        this.gridLayout.removeAllViews();
        HashMap<String, String> hashMap = new HashMap<>();
        arrayList.add(0, hashMap);
        InputHelper adapter = new InputHelper(this, R.layout.item_spin_offer, arrayList, "adenet");
        this.offerSpinner.setAdapter(adapter);
        this.offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (i > 0) {
                    selectedOfferId = bagaList.get(i).get("id");
                    // productInfo becomes "unit/price".
                    productInfo = bagaList.get(i).get("unit") + "/" + bagaList.get(i).get("price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.offerSpinner.setVisibility(View.VISIBLE);
        if (this.autoClick) {
            this.offerSpinner.performClick();
        }
        this.autoClick = false;
    }

    public void hidekeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Amount mode: empties and hides the grid and shows the amount panel and hint.
     */
    public void showDefaultPanels() {
        gridLayout.removeAllViews();
        scrollView.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks pay-mode buttons whose tag equals the text, marking autoClick so the list that loads
     * opens itself.
     */
    public void clickTaggedButtonAuto(String tag) {
        for (View next : AppHelper.flattenViews(payTypesLayout)) {
            if (next.getTag() != null && next.getTag().toString().equals(tag)) {
                autoClick = true;
                next.performClick();
            }
        }
    }

    /**
     * Stores and shows saba offers in the spinner, saving them under table "getsabaoffers" when
     * allowed.
     */
    public void showSabaOffers(ArrayList<HashMap<String, String>> arrayList) {
        this.bagaList = arrayList;
        if (arrayList.size() > 0 && this.responseExtras != null && this.responseExtras[0].equals("0")) {
            this.database.saveTable("getsabaoffers", arrayList);
            this.database.close();
        }
        this.categoryGroup.setVisibility(View.VISIBLE);
        this.gridLayout.removeAllViews();
        HashMap<String, String> hashMap = new HashMap<>();
        arrayList.add(0, hashMap);
        InputHelper adapter = new InputHelper(this, R.layout.item_spin_offer, arrayList, "sabaoffer");
        this.offerSpinner.setAdapter(adapter);
        this.offerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                if (i > 0) {
                    selectedOfferId = bagaList.get(i).get("id");
                    productInfo = bagaList.get(i).get("offer_name") + "/" + bagaList.get(i).get("offer_price");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.offerSpinner.setVisibility(View.VISIBLE);
        if (this.autoClick) {
            this.offerSpinner.performClick();
        }
        this.autoClick = false;
    }

    /**
     * Unselects every fast button in the strip, then clears serviceKey.
     */
    public void clearProviderSelection() {
        int childCount = this.fastButtonsLayout.getChildCount();
        int i = 0;
        while (true) {
            if (i < childCount) {
                View childAt = this.fastButtonsLayout.getChildAt(i);
                if (childAt instanceof TextView) {
                    deselectFastButton((TextView) childAt);
                }
                i++;
            } else {
                serviceKey = "";
                return;
            }
        }
    }

    /**
     * Shows the saved contact name for the number next to the field.
     */
    public void showContactName(String mobile) {
        this.contactNameLabel.setText(AppHelper.lookupContactName(mobile, this.accountCode, this));
    }

    /**
     * Rebuilds the subscription panel with one card per active offer, each with cancel and renew
     * buttons.
     */
    public void showSubscriptions(ArrayList<HashMap<String, String>> arrayList) {
        this.offersDialogLayout.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 50 on both buttons splits the row in equal halves.
        layoutParams2.weight = 50.0f;
        Iterator<HashMap<String, String>> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> next = iterator.next();
            final String offerId = next.get("offerId");
            String offerName = next.get("offerName");
            // Dates arrive as compact digit strings and are formatted by formatDate.
            String start = formatDate(next.get("offerStartDate"));
            String end = formatDate(next.get("offerEndDate"));
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            TextView startText = new TextView(this);
            TextView nameText = new TextView(this);
            final TextView cancelBtn = new TextView(this);
            TextView renewBtn = new TextView(this);
            cancelBtn.setPadding(10, 15, 10, 15);
            renewBtn.setPadding(10, 15, 10, 15);
            cancelBtn.setGravity(Gravity.CENTER);
            renewBtn.setGravity(Gravity.CENTER);
            LinearLayout buttonRow = new LinearLayout(this);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setLayoutParams(layoutParams);
            cancelBtn.setLayoutParams(layoutParams2);
            renewBtn.setLayoutParams(layoutParams2);
            cancelBtn.setTextColor(Color.parseColor("#ffffff"));
            cancelBtn.setBackgroundColor(Color.parseColor("#ff5722"));
            renewBtn.setTextColor(Color.parseColor("#ffffff"));
            renewBtn.setBackgroundColor(Color.parseColor("#2196f3"));
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#ff5722"));
            gradientDrawable.setCornerRadius(15.0f);
            gradientDrawable.setStroke(2, Color.parseColor("#ffc107"));
            cancelBtn.setBackgroundDrawable(gradientDrawable);
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setColor(Color.parseColor("#2196f3"));
            gradientDrawable2.setCornerRadius(15.0f);
            gradientDrawable2.setStroke(2, Color.parseColor("#ffc107"));
            renewBtn.setBackgroundDrawable(gradientDrawable2);
            nameText.setText(offerName);
            nameText.setTextColor(Color.parseColor("#0d66ad"));
            nameText.setTextSize(18.0f);
            nameText.setTypeface(Typeface.DEFAULT_BOLD);
            startText.setText("\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643:" + start + "\n \u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0627\u0646\u062a\u0647\u0627\u0621: " + end);
            startText.setTextColor(Color.parseColor("#000000"));
            startText.setTextSize(16.0f);
            cancelBtn.setTag(offerId);
            cancelBtn.setText("\u0627\u0644\u063a\u0627\u0621");
            renewBtn.setText("\u062a\u062c\u062f\u064a\u062f");
            buttonRow.addView(cancelBtn);
            buttonRow.addView(renewBtn);
            rowLayout.addView(nameText);
            rowLayout.addView(startText);
            rowLayout.addView(buttonRow);
            rowLayout.setBackgroundResource(R.drawable.bordershape);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String val = offerId != null ? offerId : null;
                    if (val != null) {
                        // Sends Remove with the offer id and no view, so no button is disabled or
                        // remembered.
                        performBagaAction("Remove", val, null);
                        // The id and card are remembered after the request starts.
                        pendingOfferId = offerId;
                        pendingOfferRow = rowLayout;
                        return;
                    }
                    statusText.setText("\u062e\u0637\u0627\u0621");
                }
            });
            renewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String val = offerId != null ? offerId : null;
                    if (val != null) {
                        performBagaAction("Renew", val, null);
                        pendingOfferId = offerId;
                        pendingOfferRow = rowLayout;
                        return;
                    }
                    statusText.setText("\u062e\u0637\u0627\u0621");
                }
            });
            this.offersDialogLayout.addView(rowLayout);
        }
        this.statusText.setText("");
    }

    // Turns a compact "yyyyMMddHHmmss" value into "yyyy-MM-dd HH:mm:ss"
    public String formatDate(String compact) {
        // Example: "12345678901234" becomes "1234-56-78 90:12:34"; an empty string stays empty and
        // shorter input gets separators only up to its length.
        String formatted = "";
        if (!compact.equals("")) {
            char[] charArray = compact.toCharArray();
            int i = 0;
            while (i < charArray.length) {
                String valueOf = String.valueOf(charArray[i]);
                // Separators are added after the character, so indexes 3, 5, 7, 9 and 11 end the
                // year, month, day, hour and minute.
                if (i == 3 || i == 5) {
                    valueOf = valueOf + "-";
                }
                if (i == 7) {
                    valueOf = valueOf + " ";
                }
                if (i == 9 || i == 11) {
                    valueOf = valueOf + ":";
                }
                formatted = formatted + valueOf;
                i++;
            }
        }
        return formatted;
    }

    /**
     * Shows only the pay modes the chosen service supports, and sets the query button and amount
     * hint.
     */
    public void configureFields() {
        String operator = this.serviceKey;
        this.amountInput.setHint("\u0627\u0644\u0645\u0628\u0644\u063a");
        // Order matters because matching uses contains; "saba" is checked before "sbay".
        if (operator.contains("yem")) {
            filterOfferViews(this.payTypesLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            this.queryButton.setVisibility(View.VISIBLE);
        } else if (operator.contains("mtn")) {
            filterOfferViews(this.payTypesLayout, new String[]{"fore", "offer", "gomla"});
        } else if (operator.contains("saba")) {
            filterOfferViews(this.payTypesLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            this.queryButton.setVisibility(View.GONE);
            this.amountInput.setHint("\u0639\u062f\u062f \u0627\u0644\u0648\u062d\u062f\u0627\u062a");
        } else if (operator.contains("sbay")) {
            filterOfferViews(this.payTypesLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            this.queryButton.setVisibility(View.GONE);
            this.amountInput.setHint("\u0639\u062f\u062f \u0627\u0644\u0648\u062d\u062f\u0627\u062a");
        } else if (operator.contains("why")) {
            filterOfferViews(this.payTypesLayout, new String[]{"fore"});
        } else if (operator.contains("adenet")) {
            filterOfferViews(this.payTypesLayout, new String[]{"offer"});
        } else if (operator.contains("line")) {
            filterOfferViews(this.payTypesLayout, new String[]{"rasid"});
            this.queryButton.setVisibility(View.VISIBLE);
        } else if (operator.contains("adsl")) {
            filterOfferViews(this.payTypesLayout, new String[]{"rasid"});
            this.queryButton.setVisibility(View.VISIBLE);
        } else if (operator.contains("rial")) {
            filterOfferViews(this.payTypesLayout, new String[]{"rasid"});
            this.queryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a service key to the sender name used by confirm dialogs; the first contained name
     * wins, and keys such as rial give "".
     */
    public String detectProvider(String str) {
        if (str.contains("yem")) {
            return "yem";
        }
        if (str.contains("mtn")) {
            return "mtn";
        }
        if (str.contains("saba")) {
            return "saba";
        }
        if (str.contains("sbay")) {
            return "sbay";
        }
        if (str.contains("why")) {
            return "why";
        }
        if (str.contains("line")) {
            return "line";
        }
        if (str.contains("adsl")) {
            return "adsl";
        }
        if (str.contains("adenet")) {
            return "adenet";
        }
        return "";
    }

    /**
     * Greys and disables lastButton while a request runs; nothing happens when it is null.
     */
    public void disablePayButton() {
        Button button = this.lastButton;
        if (button != null) {
            button.setEnabled(false);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor("#cecece"));
            gradientDrawable.setCornerRadius(15.0f);
            gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
            this.lastButton.setBackgroundDrawable(gradientDrawable);
        }
    }

    /**
     * Restores lastButton with the current theme colour; called first in onServerResponse.
     */
    public void enablePayButton() {
        Button button = this.lastButton;
        if (button != null) {
            button.setEnabled(true);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(Color.parseColor(this.themeColor));
            gradientDrawable.setCornerRadius(15.0f);
            gradientDrawable.setStroke(2, Color.parseColor("#ffffff"));
            this.lastButton.setBackgroundDrawable(gradientDrawable);
        }
    }

    public void notifyPaymentSuccess() {
        // Speech is forced on for the success sound, then set back to voiceMode, so this sound
        // plays even outside voice mode.
        this.speechPlayer.enabled = true;
        this.speechPlayer.playResource("successpaid");
        this.speechPlayer.enabled = this.voiceMode;
    }

    /**
     * Plays without forcing speech on, unlike the success sound.
     */
    public void notifyPaymentFailure() {
        this.speechPlayer.playResource("faildpaid");
    }

    // ---------------------------------------------------------------
    // Contact picker and speech recognition — one callback for all requests
    // ---------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled picks and recognitions do nothing.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        // Contacts
        if (requestCode == 100) {
            // Contact picker result (code 100) fills the number and contact label.
            Uri contactUri = data.getData();
            Cursor cursor = managedQuery(contactUri, null, null, null, null);
            cursor.moveToFirst();
            // Reads the phone column "data1" and "display_name" from the first row of the picked
            // contact.
            String number = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
            String contactName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
            number = number.replace("-", "");
            number = number.replace(")", "");
            number = number.replace("(", "");
            number = number.replace("+967", "");
            number = number.replace("00967", "");
            number = number.replace(" ", "");
            // Example: "+967 70-000 0000" loses dashes, then "+967", then spaces, and becomes
            // "700000000"; any remaining non-digits are removed last.
            number = number.replaceAll("[^0-9]", "");

            // The picked name is kept for lookups and confirmation dialogs.
            accountCode = contactName;
            mobileInput.setText(number);
            contactNameLabel.setText(contactName);

        }
        // Speech — main service screen
        if (requestCode == 9 && data != null) {

            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            // Code 9 handles the general voice command; number words in the first result are
            // turned into digits before matching.
            String Speechtxt = normalizeArabicDigits(r.get(0).toString());

            // For saba, sbay and mtn, a spoken prepaid or postpaid word checks the matching radio
            // and asks for the next action.
            if (serviceKey.contains("saba") || serviceKey.contains("mtn") || serviceKey.contains("sbay")) {
                if (serviceKey.contains("saba") || serviceKey.contains("sbay") ) {
                    if (Speechtxt.contains("دفع مسبق")){
                        RadioButton rb = findViewById(R.id.sabaprepaid);
                        rb.setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9);
                             return null; }});
                        return;

                    } else if (Speechtxt.contains("فوترة")||Speechtxt.contains("فوتره")) {
                        ((RadioButton) findViewById(R.id.sabapostpaid)).setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});
                        return;
                    }

                } else if (serviceKey.contains("mtn")){
                    if (Speechtxt.contains("دفع مسبق")){

                        RadioButton rb = findViewById(R.id.prepaid);
                        rb.setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});
                        return;

                    } else if (Speechtxt.contains("فوترة")||Speechtxt.contains("فوتره")){

                        ((RadioButton) findViewById(R.id.postpaid)).setChecked(true);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});
                        return;
                    }

                }
            }

            boolean operatorSpoken=false;
            // Index-to-tag map: 0 yem, 1 and 2 saba, 3 mtn, 4 why, 5 and 6 line, 7 and 8 adsl, 9
            // sbay, 10 adenet.
            String words[]={"يمن موبايل","سبأفون","سبافون","ام تي ان","واي","الهاتف الثابت","الثابت","الانترنت الارضي","انترنت","جنوب","عدن نت"};
            int wordIndex=0;
            for (String val : words) {
                // Matches in both directions and does not stop, so several providers can be
                // clicked for one phrase.
                if (Speechtxt.contains(val)||val.contains(Speechtxt)){
                    if (wordIndex==0){clickTaggedButton("yem");operatorSpoken=true;}
                    if (wordIndex==1){clickTaggedButton("saba");operatorSpoken=true;}
                    if (wordIndex==2){clickTaggedButton("saba");operatorSpoken=true;}
                    if (wordIndex==3){clickTaggedButton("mtn");operatorSpoken=true;}
                    if (wordIndex==4){clickTaggedButton("why");operatorSpoken=true;}
                    if (wordIndex==5){clickTaggedButton("line");operatorSpoken=true;}
                    if (wordIndex==6){clickTaggedButton("line");operatorSpoken=true;}
                    if (wordIndex==7){clickTaggedButton("adsl");operatorSpoken=true;}
                    if (wordIndex==8){clickTaggedButton("adsl");operatorSpoken=true;}
                    if (wordIndex==9){clickTaggedButton("sbay");operatorSpoken=true;}
                    if (wordIndex==10){clickTaggedButton("adenet");operatorSpoken=true;}
                }

                wordIndex++;
            }
            // After a provider is chosen the user is asked for a number or another command.
            if (operatorSpoken==true){
                Toast.makeText(SadadActivity.this,
                        "تحدث  رقم الهاتف أوأي أمر في النافذة بصوتك", Toast.LENGTH_SHORT).show();
                speechPlayer.playResourceThen("input", new java.util.concurrent.Callable<Void>() { public Void call() {
                    startVoiceInput(9); return null; }});
                return;
            }


            // Non-digit speech goes to mode, action or offer matching; digits shorter than 8 are
            // an amount; 8 or more digits are a number.
            if ( !AppHelper.isDigits(Speechtxt.replace(" ","")) || Speechtxt.replace(" ","").length() < 8) {

                if (!AppHelper.isDigits(Speechtxt.replace(" ",""))){
                    // Spoken service type or action name
                    boolean modeSpoken=false;
                    // Spoken pay modes click rasid, fore, offer or gomla with autoClick, then ask
                    // for an amount with code 12.
                    words= new String []{"رصيد","شحن فوري","باقات","جملة"};
                    for (String val : words) {
                        if (val.contains(Speechtxt)||Speechtxt.contains(val)){
                            if (val.equals("رصيد")){clickTaggedButtonAuto("rasid");}
                            if (val.equals("شحن فوري")){clickTaggedButtonAuto("fore");}
                            if (val.equals("باقات")){clickTaggedButtonAuto("offer");}
                            if (val.equals("جملة")){clickTaggedButtonAuto("gomla");}

                            modeSpoken=true;
                            break;
                        }
                    }
                    if (modeSpoken==true){
                        Toast.makeText(SadadActivity.this,
                                "تحدث (المبلغ أو الكمية مثل 1 0 0 0)", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("amtexample", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(12); return null; }});
                        return;
                    }


                    boolean actionSpoken=false;
                    // Action words by index: 0 pay, 1 query, 2 activate, 3 advance check, 4
                    // activate from balance.
                    words= new String []{"تسديد","استعلام","تفعيل","فحص","تفعيل من الرصيد"};
                    wordIndex=0;
                    for (String val : words) {
                        if (val.contains(Speechtxt)||Speechtxt.contains(val)){
                            if (wordIndex==0)
                            {
                                // Pay uses billNButton for yem or saba outside fore mode and for
                                // adsl or line; otherwise billFButton.
                                Button billButton = (serviceKey.contains("yem") && !billingMode.contains("fore")||(serviceKey.contains("adsl")||serviceKey.contains("line"))||
                                        (serviceKey.contains("saba") && !billingMode.contains("fore"))) ? billNButton : billFButton;
                                billButton.performClick();
                                actionSpoken=true;
                            }
                            if (wordIndex==1) {
                                queryButton.performClick();
                                actionSpoken=true;
                            }
                            if (wordIndex==2) {
                                activateButton.performClick();
                                actionSpoken=true;
                            }
                            if (wordIndex==3){
                                checkSolfaButton.performClick();
                                actionSpoken=true;
                            }
                            if (wordIndex==4){
                                // Uses actionButton as the view, which is null until a bundle
                                // action has run once.
                                activeOffer(actionButton);
                                actionSpoken=true;
                            }
                        }
                        wordIndex++;
                    }

                    if (actionSpoken==true){
                        return;
                    }

                    // When no command matches in offer mode, the phrase is tried as an offer name.
                    if (billingMode.contains("offer")) {
                        selectOfferByName(Speechtxt);
                    }
                } else {
                    // ===== مبلغ أو كمية (شحن فوري أو عرض) =====
                    String spokenAmount = Speechtxt.replace(" ","");

                    // Outside fore mode a short number is taken as the amount.
                    if (!billingMode.contains("fore")) {
                        // مبلغ -> تعيين في الحقل
                        amountInput.setText(spokenAmount);
                        Toast.makeText(SadadActivity.this,
                                "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                        speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                            startVoiceInput(9); return null; }});

                    } else {
                        // كمية -> البحث في الأزرار بالكميات
                        for (View v : AppHelper.flattenViews(gridLayout)) {
                            if (v.getTag() == null) continue;
                            // In fore mode the grid cell whose tag id part equals the spoken
                            // digits is clicked.
                            String tag = v.getTag().toString().split("_")[0].trim();
                            if (tag.equals(spokenAmount)) {
                                v.performClick();
                                Toast.makeText(SadadActivity.this,
                                        "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                                speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                                    startVoiceInput(9); return null; }});

                                break;
                            }
                        }
                    }
                }
            } else {
                // ===== رقم موبايل/هاتف =====
                String spokenNumber = Speechtxt.replace(" ", "");
                String prefix=spokenNumber.substring(0,2);
                String firstDigit=spokenNumber.substring(0,1);
                // Accepted starts are 77, 71, 73, 70 or 0; then the pay mode is asked for with
                // code 11.
                if (prefix.equals("77")||prefix.equals("71")||prefix.equals("73")||prefix.equals("70") || firstDigit.equals("0")) {
                    mobileInput.setText(spokenNumber);
                    Toast.makeText(SadadActivity.this,
                            "تحدث (رصيد، شحن فوري، باقات، جملة) ", Toast.LENGTH_SHORT).show();
                    speechPlayer.playResourceThen("btnst", new java.util.concurrent.Callable<Void>() { public Void call() {
                        startVoiceInput(11); return null; }});
                }
            }

        }

        // Speech — mobile number
        if (requestCode == 10 && data != null) {
            // Code 10: a fully numeric result becomes the mobile number, then the pay mode is
            // asked for.
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp = normalizeArabicDigits(r.get(0).toString());

            if (AppHelper.isDigits(sp)) {
                mobileInput.setText(sp);
                Toast.makeText(SadadActivity.this,
                        "تحدث (رصيد، شحن فوري، باقات، جملة) ", Toast.LENGTH_SHORT).show();
                speechPlayer.playResourceThen("btnst", new java.util.concurrent.Callable<Void>() { public Void call() {
                    startVoiceInput(11); return null; }});
            }
        }

        // Speech — amount/quantity or offer name
        if (requestCode == 12 && data != null) {
            // Code 12: digits choose a grid cell in fore mode or fill the amount; other words are
            // treated as an offer name.
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp2 = normalizeArabicDigits(r.get(0).toString());
            if (AppHelper.isDigits(sp2)) {
                if (billingMode.contains("fore")) {
                    for (View v : AppHelper.flattenViews(gridLayout)) {
                        if (v.getTag() == null) continue;
                        String tag = v.getTag().toString().split("_")[0].trim();
                        if (tag.equals(sp2)) {
                            v.performClick();
                            Toast.makeText(SadadActivity.this,
                                    "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                            speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                                startVoiceInput(9); return null; }});
                            break;
                        }
                    }
                } else {
                    amountInput.setText(sp2);
                    Toast.makeText(SadadActivity.this,
                            "تحدث (تسديد، استعلام، تسديد+تفعيل، فحص السلفة، تفعيل من الرصيد) ", Toast.LENGTH_SHORT).show();
                    speechPlayer.playResourceThen("btnsactions", new java.util.concurrent.Callable<Void>() { public Void call() {
                        startVoiceInput(9); return null; }});
                }
            } else {
                selectOfferByName(sp2);
            }
        }



        // Speech — confirmation
        if (requestCode == 13 && data != null) {
            // Code 13: a yes word clicks confirmButton and a no word clicks confirmButton2, each
            // only when set.
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp = normalizeArabicDigits(r.get(0).toString());
            if (sp.contains("نعم") && confirmButton != null) confirmButton.performClick();
            if (sp.contains("لا") && confirmButton2 != null) confirmButton2.performClick();
        }


        // Speech — service type after the mobile number
        if (requestCode == 11 && data != null) {
            // Code 11: the spoken pay mode is clicked with autoClick, then an amount is asked for
            // with code 12.
            ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            Toast.makeText(SadadActivity.this,
                    r.get(0), Toast.LENGTH_SHORT).show();
            String sp = r.get(0).toString();
            sp=normalizeArabicDigits(sp);
            boolean modeSpoken=false;
            String words[]={"رصيد","شحن فوري","باقات","جملة"};
            for (String val : words) {
                if (val.contains(sp)||sp.contains(val)){
                    if (val.equals("رصيد")){clickTaggedButtonAuto("rasid");}
                    if (val.equals("شحن فوري")){clickTaggedButtonAuto("fore");}
                    if (val.equals("باقات")){clickTaggedButtonAuto("offer");}
                    if (val.equals("جملة")){clickTaggedButtonAuto("gomla");}

                    modeSpoken=true;
                    break;
                }
            }
            if (modeSpoken==true){
                Toast.makeText(SadadActivity.this,
                        "تحدث (المبلغ أو الكمية مثل ألف 1 0 0 0 )", Toast.LENGTH_SHORT).show();
                speechPlayer.playResourceThen("amtexample", new java.util.concurrent.Callable<Void>() { public Void call() {
                    startVoiceInput(12); return null; }});
                return; }


        }




    }

    @Override
    public void onBackPressed() {
        // Closes the screen with a slide-out animation.
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sadad);

        // Without a logged-in client the login screen opens and this one closes before any view
        // setup.
        if(!AppHelper.isClientLoggedIn(this))
        {

            Intent i = new Intent();
            i.setClass(SadadActivity.this, LoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            SadadActivity.this.startActivity(i);
            finish();
        }
        else
        {
            boolean ispass=false;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {


                // Only launches with extra activity "sadad" go through the passcode check; the
                // rest set up directly.
                if(extras.get("activity")!=null && extras.get("activity").toString().equals("sadad")) {
                    verifyPassCode();

                    ispass=true;
                }

            }
            if(!ispass)
                setupScreen();
        }



    }

    /**
     * Warns about a repeated payment and listens for a voice command to confirm repeating it.
     */
    public void showDuplicateWarning() {
        String msg = "لديك عملية سابقة لهذا الرقم تحدث تسديد اذا ترغب بالتكرار";
        Toast.makeText(SadadActivity.this, msg, Toast.LENGTH_SHORT).show();
        speechPlayer.playResourceThen("resadad", new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                startVoiceInput(9);
                return null;
            }
        });
    }
    /**
     * Buys the chosen Yemen bundle for a 9-digit number after confirmation, posting to
     * android/paidOffer with reply tag paidoffer.
     */
    public void paidOffer(final View view) {

        saveMobileNumber();
        lastButton=(Button)view;
        final String mobile=mobileInput.getText().toString();

        final String amount=amountInput.getText().toString();
        // "0" from findOfferValue means no matching offer, so the check below asks the user to
        // choose one.
        final String offerKey=findOfferValue(bagaList,selectedOfferId,"baga_key");
        if(!mobile.equals("") && AppHelper.isDigits(mobile) && mobile.length()==9)
        {
            if(!offerKey.equals("0") && !offerKey.equals("")) {
                String offerName=findOfferValue(bagaList,selectedOfferId,"baga_arname");
                String contactName=AppHelper.lookupContactName(mobile,accountCode,this);
                if(contactName.isEmpty() && !fallbackRef.isEmpty()){
                    contactName = fallbackRef;
                }
                String msg="سيتم تسديد الرقم:"+mobile
                        +". بمبلغ: "+amount+
                        "\n"+contactName+"\nهل توافق؟"
                        ;
                // The request is built in the confirm callback; the amount field value is sent as
                // typed.
                AppHelper.showSadadConfirmDialog(this, "yem", "باقات يمن موبايل", offerName, amount, (mobile+" | "+contactName), new Callable<Void>(){
                    @Override
                    public Void call(){

                        billButton =(Button)view;
                        billButton.setEnabled(false);
                        statusText.setText("جاري التنفيذ...");
                        HashMap<String, String> node=new HashMap<String,String>();
                        node.put("mobile",mobile);
                        node.put("amount",amount);
                        node.put("offer_key",offerKey);
                        node.put("isyoug",yougCheckBox.isChecked()?"1":"");
                        node.put("hasalaamt",AppHelper.remainingBalance);
                        AppHelper.remainingBalance="0";
                        disablePayButton();
                        String[] params=AppHelper.pairToArray("android/paidOffer","POST");
                        ServerRequestTask task = new ServerRequestTask(SadadActivity.this,node,null,null,"paidoffer");
                        task.resultHandler=SadadActivity.this;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        return null;
                    }
                });


            }
            else
                statusText.setText("من فضلك اختر الباقة المطلوبة");
        }
        else
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
    }









    /**
     * Loads Yemen units for the grid (reply tag getmobile) with the client id, the stored app key
     * and the current balanceCheckFlag.
     */
    public void loadMobileUnits() {
        HashMap postDataParams=new HashMap<>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        postDataParams.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        postDataParams.put("key",AppHelper.secretKey);
        String[] params=AppHelper.pairToArray("android/getMobileUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getmobile");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    /**
     * Query button: yem runs the balance query, line and adsl post a query through submitAction,
     * saba and sbay query only type "1", other services show a not-available message.
     */
    public void query(View b) {


        lastButton=(Button)b;
        hidekeyboard(b);
        if (serviceKey.contains("yem")) {
            disableButton((Button) b);
            yemLayout.setVisibility(View.VISIBLE);
            detailsLayout.setVisibility(View.VISIBLE);
            offerSpinner.setVisibility(View.VISIBLE);
            queryBalance(b);
        }
        else  if (serviceKey.contains("line") || serviceKey.contains("adsl")
                ) {
            String mobile = mobileInput.getText().toString();
            if (mobile.isEmpty())
            {
                AppHelper.showMessageDialog(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
            }  else {
                // Code "5" for adsl, "4" for line, the same codes billBalance sends.
                String serv="";
                if(serviceKey.contains("adsl")) {
                    serv = "5";//adsl
                } else if (serviceKey.contains("line") ) {
                    serv = "4";
                }
                queryButton = (Button) b;
                queryButton.setEnabled(false);
                statusText.setText("جاري التنفيذ...");
                submitAction("query", serv);
            }
            hidekeyboard(b);
        }  else if(serviceKey.contains("saba") ) {
            RadioButton sel = findViewById(typeGroup.getCheckedRadioButtonId());
            if(null == sel ){
                AppHelper.showMessageDialog(SadadActivity.this,"","من فضلك اختر النوع.");
                return;
            }
            String selType=sel.getTag().toString();
            // Only type tag "1" supports a query; other types show a not-available message.
            if(selType.equals("1")) {
                querySaba(null);

            }  else
            {
                AppHelper.showMessageDialog(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
            }

        }
        else if(serviceKey.contains("sbay") ) {
            RadioButton sel = findViewById(typeGroup.getCheckedRadioButtonId());
            if(null == sel ){
                AppHelper.showMessageDialog(SadadActivity.this,"","من فضلك اختر النوع.");
                return;
            }
            String selType=sel.getTag().toString();
            if(selType.equals("1")) {
               querySbaY(null);

            }  else
            {
                AppHelper.showMessageDialog(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
            }

        }
        else
            AppHelper.showMessageDialog(SadadActivity.this,"","لا يتوفر الاستعلام في هذه الخدمة!");
    }

    /**
     * Queries a saba bill via android/saba with action query and amount "0"; the reply is handled
     * by the "saba" branch.
     */
    public void querySaba(View v) {

        String mobile = mobileInput.getText().toString();
        if (mobile.isEmpty())
        {
            AppHelper.showMessageDialog(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
        } else {
            queryButton.setEnabled(false);
            statusText.setText("جاري التنفيذ...");
            HashMap<String, String> node=new HashMap<String,String>();
            node.put("action", "query");
            node.put("mobile",mobile);
            node.put("amount","0");
            node.put("num","");
            node.put("isyoug",yougCheckBox.isChecked()?"1":"");

            String[] params=AppHelper.pairToArray("android/saba", "POST");
            ServerRequestTask task = new ServerRequestTask(this,node,null,null, "saba");
            task.resultHandler=SadadActivity.this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
    public void querySbaY(View v) {

        String mobile = mobileInput.getText().toString();
        if (mobile.isEmpty())
        {
            AppHelper.showMessageDialog(SadadActivity.this,"خطأ","اكتب رقم الهاتف من فضلك!");
        } else {
            queryButton.setEnabled(false);
            statusText.setText("جاري التنفيذ...");
            HashMap<String, String> node=new HashMap<String,String>();
            node.put("action", "query");
            node.put("mobile",mobile);
            node.put("amount","0");
            node.put("num","");
            node.put("sbay","1");
            node.put("isyoug",yougCheckBox.isChecked()?"1":"");

            String[] params=AppHelper.pairToArray("android/sabay", "POST");
            // sbay queries post to android/sabay with sbay "1" and reuse the "saba" reply tag.
            ServerRequestTask task = new ServerRequestTask(this,node,null,null, "saba");
            task.resultHandler=SadadActivity.this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }
    /**
     * Loads saba units for the grid (reply tag getsaba) with the current balanceCheckFlag.
     */
    public void loadSabaUnits() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getSabaUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getsaba");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Reloads the balance from the server and the list for the current service and mode with
     * isserver "1".
     */
    public void refreshMyData() {
             loadBalance("1");
             //force loading from the server
             balanceCheckFlag="1";
            // Each loader resets the flag to "0", so only the first loader called here sends "1".
            if(serviceKey.contains("yem") && billingMode.contains("fore") ){loadMobileUnits();   }
            else if(serviceKey.contains("saba") && billingMode.contains("fore") ){loadSabaUnits(); }
            else if(serviceKey.contains("sbay") && billingMode.contains("fore") ){loadSbaYUnits(); }
            if(serviceKey.contains("mtn") && billingMode.contains("fore") ){loadMtnUnits();}
            if(serviceKey.contains("why") && billingMode.contains("fore")){loadWhyUnits();}
            if(serviceKey.contains("adenet") && billingMode.contains("offer") ){loadAdenNetUnits();}
            if(serviceKey.contains("saba") && billingMode.contains("offer") ){loadSabaOffers(); }//saba offer
            if(serviceKey.contains("sbay") && billingMode.contains("offer") ){loadSbaOffers(); }//sbay offer
            if(serviceKey.contains("mtn") && billingMode.contains("offer") ){loadMtnOffers(); }//mtn offer
            if(serviceKey.contains("yem") && billingMode.contains("offer")) { loadMobileOffersAlt();} //yemen mobile offers
            if(serviceKey.contains("adsl") && billingMode.contains("rasid")) { loadAdslwLiner();} //adsl


    }
    /**
     * Loads sbay units for the grid (reply tag getsbay) with the current balanceCheckFlag.
     */
    public void loadSbaYUnits() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getSbaYUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getsbay");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Sets the amount hint from the chosen saba type: tag "1" asks for a bill amount, others for a
     * unit count.
     */
    public void selTypeSabaClick(View view) {
           RadioButton sel = findViewById(typeGroup.getCheckedRadioButtonId());
           String hint="عدد الوحدات";

           if(sel.getTag().toString().equals("1")){
               hint="مبلغ الفاتورة";

           }
        amountInput.setHint(hint);
    }
    // select a contact's phone number
    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // Code 100 routes the picked contact to onActivityResult.
        startActivityForResult(intent,100);
    }

    /**
     * Pays the chosen grid unit or offer through android/addEditOp after confirmation, or shows
     * why it cannot.
     */
    public void sendRequest(final View view) {
        lastButton=(Button)view;
        final String mobile=mobileInput.getText().toString();
        // Both the whole id and its part before "_" must pass AppHelper.isDigits below.
        final String offerCode=selectedOfferId.split("_")[0];
        String title=titleText.getText().toString();
        String msg="";
        if(mobile.length()==9 || mobile.length()==8) {
                    if (!selectedOfferId.equals("") && !offerCode.equals("")) {
                        if(AppHelper.isDigits(selectedOfferId) && AppHelper.isDigits(offerCode)) {
                                   String splitter="\n";
                                    String offerValue=productInfo;
                                     // Fore productInfo "12_500\n1000YER" shows "500\n1000YER" and
                                     // splits on "\n" to the amount "1000YER".
                                     if(billingMode.contains("fore")) {
                                         splitter = "\n";
                                         offerValue=productInfo.split("_")[1];
                                    }
                                    else if(billingMode.contains("offer")  && serviceKey.contains("mtn")) {
                                        splitter = "-";


                                    }
                                     else  {
                                         if (serviceKey.contains("saba"))
                                              splitter = "/";
                                         if (serviceKey.contains("sbay"))
                                                splitter = "/";
                                         if (serviceKey.contains("adenet"))
                                                splitter = "/";
                                     }
                                  // The last piece after splitting is the amount shown;
                                  // "name/price" gives the price.
                                  String[] pieces = productInfo.split(splitter);
                                  String amount = pieces[pieces.length - 1];
                                   if(billingMode.contains("offer")){
                                       title="باقات "+title;
                                   }

                                    String contactName=AppHelper.lookupContactName(mobile,accountCode,this);
                                    if(contactName.isEmpty() && !fallbackRef.isEmpty()){
                                        contactName = fallbackRef;
                                    }
                                    String confirmMsg="سيتم تسديد الرقم:"+mobile
                                    +". بمبلغ: "+amount+
                                            "\n"+contactNameLabel.getText().toString()+"\nهل توافق؟"
                                   ;
                                   String detected=detectProvider(serviceKey);
                                   AppHelper.showSadadConfirmDialog(this, detected, title, offerValue, amount, (mobile+" | "+contactName), new Callable<Void>() {
                                    @Override
                                    public Void call() {
                                        statusText.setText("جاري التنفيذ...");
                                        checkButton =(Button)view;
                                        checkButton.setEnabled(false);
                                        HashMap<String, String> node=new HashMap<String,String>();
                                        // Only the unit id, number and service keys are sent.
                                        node.put("unit_id", offerCode);
                                        node.put("tel", mobile);
                                        node.put("metag", serviceKey);
                                        node.put("secmetag", billingMode);
                                        node.put("isyoug",yougCheckBox.isChecked()?"1":"");
                                        node.put("hasalaamt",AppHelper.remainingBalance);
                                        AppHelper.remainingBalance="0";
                                        disablePayButton();
                                        String[] params=AppHelper.pairToArray("android/addEditOp", "POST");
                                        ServerRequestTask task = new ServerRequestTask(SadadActivity.this,node,null,null, "addeditop");
                                        task.resultHandler=SadadActivity.this;
                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                        return null;
                                    }
                                });
                                   return;

                        }
                        else  msg="رقم الفئة غير صحيح!";

                    } else
                        msg="من فضلك اختر الفئة";
        }else
            msg="رقم التلفون غير صحيح";
        AppHelper.showMessageDialog(SadadActivity.this,title,msg);
    }
    public void showMtnoffer(View v) {
          showOffersDialog();
    }

    public void loadMtnOffers() {

        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getMtnOffers","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getmtnoffers");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

     }

    /**
     * Automatic advance check after a low balance: disables the advance button and runs checksolfa
     * without a loading indicator.
     */
    public void checkSolfa2() {


        String mobile=mobileInput.getText().toString();

        HashMap<String, String> node=new HashMap<String,String>();

            node.put("mobile",mobile);
            node.put("isyoug",yougCheckBox.isChecked()?"1":"");
            // Stored in solfaButton so the checksolfa reply can re-enable it.
            solfaButton=findViewById(R.id.btnCheckSolfa);
            solfaButton.setEnabled(false);
            disableButton(solfaButton);
            String[] params=AppHelper.pairToArray("android/checkSolfa", "POST");
            ServerRequestTask task = new ServerRequestTask(SadadActivity.this,node,null,null, "checksolfa");
            task.resultHandler=SadadActivity.this;
            task.showLoading=false;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

    }

     /**
      * Loads mtn units for the grid (reply tag getmtn) with the current balanceCheckFlag.
      */
     public void loadMtnUnits() {
         HashMap<String, String> postDataParams=new HashMap<String,String>();
         postDataParams.put("isserver",balanceCheckFlag);
         balanceCheckFlag="0";
         statusText.setText("جاري التحميل...");
         String[] params=AppHelper.pairToArray("android/getMtnUnits","POST");
         ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getmtn");
         task.resultHandler=this;
         task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
     }

    /**
     * Turns on voice mode and sound, then asks for the first command with code 9.
     */
    public void voice(View view) {
          voiceMode=true;
          speechPlayer.enabled = true;
         String msg="تحدث أي أمر في النافذة بصوتك";
         Toast.makeText(SadadActivity.this, msg, Toast.LENGTH_SHORT).show();
          speechPlayer.playResourceThen("input", new Callable<Void>() {
              @Override
              public Void call() throws Exception {
                  startVoiceInput(9);
                  return null;
              }
          });
    }

     /**
      * Loads adsl and line amounts (reply tag getadslwliner) with the current balanceCheckFlag.
      */
     public void loadAdslwLiner() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        String[] params=AppHelper.pairToArray("android/getAdslwLiner","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getadslwliner");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
     }

    /**
     * Loads why units for the grid (reply tag getwhy) with the client id, the stored app key and
     * the current balanceCheckFlag.
     */
    public void loadWhyUnits() {
        HashMap postDataParams=new HashMap<>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        postDataParams.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        postDataParams.put("key",AppHelper.secretKey);
        String[] params=AppHelper.pairToArray("android/getWhyUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getwhy");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    /**
     * Loads adenet units (reply tag getadenet, shown in the spinner) with the stored app key and
     * current balanceCheckFlag.
     */
    public void loadAdenNetUnits() {
        HashMap<String, String> postDataParams=new HashMap<String,String>();
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        postDataParams.put("key",AppHelper.secretKey);
        String[] params=AppHelper.pairToArray("android/getAdenNetUnits","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getadenet");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Loads saba offers (reply tag getsabaoffers) with the client id and current balanceCheckFlag.
     */
    public void loadSabaOffers() {

        HashMap postDataParams=new HashMap<>();
        postDataParams.put("client_id", AppHelper.getClientInfo(this).get("client_id"));
        postDataParams.put("isserver",balanceCheckFlag);
        balanceCheckFlag="0";
        statusText.setText("جاري التحميل...");
        String[] params=AppHelper.pairToArray("android/getSabaOffers","POST");
        ServerRequestTask task = new ServerRequestTask(this,postDataParams,null,null,"getsabaoffers");
        task.resultHandler=this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);


    }
}
