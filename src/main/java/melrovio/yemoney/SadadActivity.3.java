package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;

public class SadadActivity extends AppCompatActivity implements ResponseListener {

    private EditText amountInput, mobileInput;
    private LinearLayout mtnLayout, linoffersLayout;
    private GridLayout gridLayout;
    private RadioGroup categoryGroup;
    private HorizontalScrollView scrollView;
    private LinearLayout filterLayout;
    private LinearLayout balanceLayout2;
    private TextView titleText, amountLabel, statusText, hintText;
    private LinearLayout yemLayout;
    private AlertDialog offerDialog;
    public CheckBox yougCheckBox;

    private String serviceKey = "";
    boolean busy = false;
    private String fallbackRef = "";
    private String selectedOfferId = "";
    public String accountCode = "";
    private String productInfo = "";
    private String actionType = "";
    private DatabaseHelper database;
    private Button payButton;
    public Button confirmButton2;
    private ArrayList<HashMap<String, String>> itemList;
    private boolean autoClick = false;
    private String[] categories;

    public void applyOperatorTheme(String operatorKey) {
        String themeColor;

        // Apply color and title based on operator type
        boolean isYemen = operatorKey.contains("yem");
        if (isYemen) {
            titleText.setText("يمن موبايل");
            AppHelper.saveSharedString(this, "يمن موبايل", "sadad");
            themeColor = "#ba0549";  // Yemen mobile theme
        } else {
            boolean isMTN = operatorKey.contains("mtn");
            if (isMTN) {
                titleText.setText("ام تي ان");
                AppHelper.saveSharedString(this, "ام تي ان", "sadad");
                themeColor = "#ffca08";  // MTN theme
            } else {
                boolean isSaba = operatorKey.contains("saba");
                if (isSaba) {
                    titleText.setText("سبافون");
                    AppHelper.saveSharedString(this, "سبافون", "sadad");
                    themeColor = "#005098";  // Saba theme
                } else {
                    boolean isSabay = operatorKey.contains("sbay");
                    if (isSabay) {
                        titleText.setText("سبافون جنوب");
                        AppHelper.saveSharedString(this, "سبافون جنوب", "sadad");
                        themeColor = "#005098";  // Sabay theme
                    } else {
                        boolean isWhy = operatorKey.contains("why");
                        if (isWhy) {
                            titleText.setText("واي");
                            AppHelper.saveSharedString(this, "واي", "sadad");
                            themeColor = "#703aab";  // Why operator theme
                        } else {
                            boolean isAdenet = operatorKey.contains("adenet");
                            if (isAdenet) {
                                titleText.setText("عدن نت");
                                AppHelper.saveSharedString(this, "عدن نت", "sadad");
                                themeColor = "#00b9c5";  // Adenet theme
                            } else {
                                boolean isLine = operatorKey.contains("line");
                                if (isLine) {
                                    titleText.setText("الهاتف الثابت");
                                    AppHelper.saveSharedString(this, "الهاتف الثابت", "sadad");
                                    themeColor = "#e87d10";  // Line operator theme
                                } else {
                                    boolean isAdsl = operatorKey.contains("adsl");
                                    if (isAdsl) {
                                        titleText.setText("الانترنت الارضي");
                                        AppHelper.saveSharedString(this, "الانترنت الارضي", "sadad");
                                        themeColor = "#333491";  // ADSL operator theme
                                    } else {
                                        boolean isRial = operatorKey.contains("rial");
                                        if (isRial) {
                                            titleText.setText("ريال موبايل");
                                            AppHelper.saveSharedString(this, "ريال موبايل", "rial");
                                            themeColor = "#ba0549";  // Rial mobile theme
                                        } else {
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

    public void submitAction(String actionType, String service) {
        String deno = amountInput.getText().toString();
        String mobile = mobileInput.getText().toString();

        HashMap<String, String> params = new HashMap<>();
        this.actionType = actionType;

        params.put("action", actionType);
        params.put("mobile", mobile);
        params.put("amount", deno);
        params.put("numtype", service);
        params.put("hasalaamt", AppHelper.remainingBalance);
        params.put("isyoug", yougCheckBox.isChecked() ? "1" : "");
        AppHelper.remainingBalance = "0";

        disablePayButton();
        String[] url = AppHelper.pairToArray("android/post", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "post");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public void showUnitItems(ArrayList<HashMap<String, String>> items) {
        if (items.size() > 0 && categories!=null && categories[0].equals("0")) {
            database.insertAll(database.unitsTable,items);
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

    public void showOffers2(ArrayList<HashMap<String, String>> offers,String credit) {
        // Clear previous views if needed
        categoryGroup.setVisibility(View.VISIBLE);
        itemList = offers;
        if (offers.size() > 0 && categories!=null && categories[0].equals("0")) {
            database.insertAll(database.offersTable,offers);
            database.close();
        }

        filterLayout.removeAllViews();
        gridLayout.removeAllViews();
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
                radioLayout.addView(radioButton);
                radioLayout.addView(itemView);
            }

            // Set OnClickListener for the entire layout
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

                    for (View child : AppHelper.flattenViews(mtnLayout)) {
                        if (child instanceof TextView){
                            continue;
                        }
                        mtnLayout.removeView(child);
                    }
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
                RadioButton selectedRadioButton = linoffersLayout.findViewById(checkedId);
                String selectedBundleID = selectedRadioButton.getTag().toString();
                selectedOfferId = selectedBundleID;
                productInfo = selectedRadioButton.getText().toString();
                offerDialog.cancel();
            }
        });
        if (autoClick)mtnLayout.performClick();
        autoClick = false;
    }
}
