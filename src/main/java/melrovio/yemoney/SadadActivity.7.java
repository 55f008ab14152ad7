package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.InputHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.SpeechPlayer;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

public class SadadActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout balanceLayout2;
    private EditText mobileInput;
    private EditText amountInput;
    private TextView hintText;
    private TextView statusText;
    public String accountCode="";
    public Button confirmButton2;
    private DatabaseHelper db;
    private RelativeLayout rootLayout;
    private String themeColor="#01939f", operatorCode="";
    private boolean autoClick=false;
    private LinearLayout amountLayout;
    private LinearLayout detailsLayout;
    private HorizontalScrollView scrollView;
    private TextView titleText;
    private LinearLayout offersDialogLayout,filterLayout,yemLayout,headerLayout;
    public boolean busy2=false;
    private HorizontalScrollView offersScroll;
    private Spinner offerSpinner;
    private TextView hintView;
    private CheckBox addFeeCheckBox;
    private Button lastButton,queryButton,cancelButton;
    boolean busy = false;
    private ArrayList<HashMap<String, String>> itemList,bagaList;
    private String[] categories;
    private String billingMode = "";
    private String lastSelectedOption = "";



    private GridLayout gridLayout;
    private TextView amountLabel;
    private String serviceKey = "";
    private RadioGroup categoryGroup;
    private String balanceCheckFlag = "0";
    private String selectedOfferId = "";
    private String pendingAction = "";
    private String productInfo = "";
    private SpeechPlayer player;

    public void showMtnOffers(ArrayList<HashMap<String, String>> arrayList) {
        if (arrayList.size() > 0 && categories != null && categories[0].equals("0")) {
            db.saveData(db.mtnAction, arrayList);
            db.close();
        }
        gridLayout.removeAllViews();
        Iterator<HashMap<String, String>> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> next = iterator.next();
            String offerId = next.get("mtn_id");
            String offerName = next.get("mtn_unit");
            String offerPrice = next.get("mtn_price") + "YER";
            if (operatorCode.equals("73")) {
                offerPrice = next.get("mtn_price1") + "YER";
            }
            String displayText = offerName + "-" + offerPrice;
            gridLayout.addView(createOfferButton(displayText, offerId));
        }
    }

    public void filterPaidType(View view) {
        InputHelper adapter = null;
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
            loadSabaOffers();
        } else if (serviceKey.contains("sbay")) {
            loadSbaOffers();
        } else if (serviceKey.contains("adenet")) {
            loadAdenNetUnits();
        }
        scrollView.setVisibility(View.VISIBLE);
    }

    public void selectOfferByName(String offerName) {
        // Arabic letters are normalized (teh marbuta to heh, alef with hamza to alef) before matching
        if (serviceKey.contains("yem")) {
            for (int i = 0; i < bagaList.size(); i++) {
                if (i != 0) {
                    String offerText = bagaList.get(i).get("baga_arname").replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    offerName = offerName.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    String cleanOffer = offerText.replace("\u0640\u0640\u0640\u0640\u0640\u0640", "");
                    if (cleanOffer.contains(offerName)) {
                        offerSpinner.setSelection(i);
                        resetSpinner(offerSpinner);
                        Toast.makeText(this, "\u062a\u062d\u062f\u062b (\u062a\u0633\u062f\u064a\u062f\u060c \u0627\u0633\u062a\u0639\u0644\u0627\u0645\u060c \u062a\u0633\u062f\u064a\u062f+\u062a\u0641\u0639\u064a\u0644\u060c \u0641\u062d\u0635 \u0627\u0644\u0633\u0644\u0641\u0629\u060c \u062a\u0641\u0639\u064a\u0644 \u0645\u0646 \u0627\u0644\u0631\u0635\u064a\u062f) ", 0).show();
                        player.playResourceThen("btnsactions", new Callable() {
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
        if (serviceKey.contains("saba") || serviceKey.contains("sbay")) {
            for (int i = 0; i < bagaList.size(); i++) {
                if (i != 0) {
                    String offerText = bagaList.get(i).get("offer_name").replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    offerName = offerName.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                    if (offerText.contains(offerName)) {
                        offerSpinner.setSelection(i);
                        Toast.makeText(this, "\u062a\u062d\u062f\u062b (\u062a\u0633\u062f\u064a\u062f\u060c \u0627\u0633\u062a\u0639\u0644\u0627\u0645\u060c \u062a\u0633\u062f\u064a\u062f+\u062a\u0641\u0639\u064a\u0644\u060c \u0641\u062d\u0635 \u0627\u0644\u0633\u0644\u0641\u0629\u060c \u062a\u0641\u0639\u064a\u0644 \u0645\u0646 \u0627\u0644\u0631\u0635\u064a\u062f) ", 0).show();
                        player.playResourceThen("btnsactions", new Callable() {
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
        if (serviceKey.contains("mtn")) {
            for (int i = 0; i < itemList.size(); i++) {
                String name = itemList.get(i).get("offer_name");
                String price = itemList.get(i).get("offer_price");
                int id = Integer.parseInt(itemList.get(i).get("id").toString());
                String fullName = name + "-" + price;
                String search = name.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                String spoken = offerName.replace("\u0629", "\u0647").replace("\u0623", "\u0627");
                if (search.contains(spoken)) {
                    selectedOfferId = itemList.get(i).get("id");
                    productInfo = fullName;
                    selectOptionById(id);
                }
            }
        }
    }

    public void showSbayOffers(ArrayList<HashMap<String, String>> arrayList) {
        this.bagaList = arrayList;
        if (arrayList.size() > 0 && this.categories != null && this.categories[0].equals("0")) {
            this.db.saveData("getsbayoffers", arrayList);
            this.db.close();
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
                    selectedOfferId = (String) bagaList.get(i).get("id");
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

    public void clickTaggedButton(String tag) {
        for (View next : AppHelper.flattenViews(balanceLayout2)) {
            if (next.getTag() != null && next.getTag().toString().equals(tag)) {
                next.performClick();
            }
        }
    }

    public void showAdenetOffers(ArrayList<HashMap<String, String>> arrayList) {
        this.bagaList = arrayList;
        if (arrayList.size() > 0 && this.categories != null && this.categories[0].equals("0")) {
            this.db.saveData(this.db.adenetAction, arrayList);
            this.db.close();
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
                    selectedOfferId = (String) bagaList.get(i).get("id");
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
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showDefaultPanels() {
        gridLayout.removeAllViews();
        scrollView.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
    }

    public void clickTaggedButtonAuto(String tag) {
        for (View next : AppHelper.flattenViews(amountLayout)) {
            if (next.getTag() != null && next.getTag().toString().equals(tag)) {
                autoClick = true;
                next.performClick();
            }
        }
    }

    public void showSabaOffers(ArrayList<HashMap<String, String>> arrayList) {
        this.bagaList = arrayList;
        if (arrayList.size() > 0 && this.categories != null && this.categories[0].equals("0")) {
            this.db.saveData("getsabaoffers", arrayList);
            this.db.close();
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
                    selectedOfferId = (String) bagaList.get(i).get("id");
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

    public void clearProviderSelection() {
        int childCount = this.balanceLayout2.getChildCount();
        int i = 0;
        while (true) {
            if (i < childCount) {
                View childAt = this.balanceLayout2.getChildAt(i);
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

    public void showFormattedAmount(String str) {
        this.amountLabel.setText(AppHelper.placeholderValue(str, this.accountCode, this));
    }

    public void showSubscriptions(ArrayList<HashMap<String, String>> arrayList) {
        this.offersDialogLayout.removeAllViews();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2);
        layoutParams2.weight = 50.0f;
        Iterator<HashMap<String, String>> iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            HashMap<String, String> next = iterator.next();
            final String offerId = next.get("offerId");
            String offerName = next.get("offerName");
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
            cancelBtn.setGravity(17);
            renewBtn.setGravity(17);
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
            final String str = offerId;
            final String str2 = offerId;
            final LinearLayout linearLayout = rowLayout;
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String val = str != null ? str : null;
                    if (val != null) {
                        performBagaAction("Remove", val, (View) null);
                        pendingAction = str2;
                        headerLayout = linearLayout;
                        return;
                    }
                    statusText.setText("\u062e\u0637\u0627\u0621");
                }
            });
            final String str3 = offerId;
            final String str4 = offerId;
            final LinearLayout linearLayout2 = rowLayout;
            renewBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String val = str3 != null ? str3 : null;
                    if (val != null) {
                        performBagaAction("Renew", val, (View) null);
                        pendingAction = str4;
                        headerLayout = linearLayout2;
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
    public String formatDate(String str) {
        String str2 = "";
        if (!str.equals("")) {
            char[] charArray = str.toCharArray();
            int i = 0;
            while (i < charArray.length) {
                String valueOf = String.valueOf(charArray[i]);
                if (i == 3 || i == 5) {
                    valueOf = valueOf + "-";
                }
                if (i == 7) {
                    valueOf = valueOf + " ";
                }
                if (i == 9 || i == 11) {
                    valueOf = valueOf + ":";
                }
                str2 = str2 + valueOf;
                i++;
            }
        }
        return str2;
    }

    public void configureFields() {
        String operator = this.serviceKey;
        this.amountInput.setHint("\u0627\u0644\u0645\u0628\u0644\u063a");
        if (operator.contains("yem")) {
            filterOfferViews(this.amountLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            this.queryButton.setVisibility(View.VISIBLE);
        } else if (operator.contains("mtn")) {
            filterOfferViews(this.amountLayout, new String[]{"fore", "offer", "gomla"});
        } else if (operator.contains("saba")) {
            filterOfferViews(this.amountLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            this.queryButton.setVisibility(View.GONE);
            this.amountInput.setHint("\u0639\u062f\u062f \u0627\u0644\u0648\u062d\u062f\u0627\u062a");
        } else if (operator.contains("sbay")) {
            filterOfferViews(this.amountLayout, new String[]{"rasid", "fore", "offer", "gomla"});
            this.queryButton.setVisibility(View.GONE);
            this.amountInput.setHint("\u0639\u062f\u062f \u0627\u0644\u0648\u062d\u062f\u0627\u062a");
        } else if (operator.contains("why")) {
            filterOfferViews(this.amountLayout, new String[]{"fore"});
        } else if (operator.contains("adenet")) {
            filterOfferViews(this.amountLayout, new String[]{"offer"});
        } else if (operator.contains("line")) {
            filterOfferViews(this.amountLayout, new String[]{"rasid"});
            this.queryButton.setVisibility(View.VISIBLE);
        } else if (operator.contains("adsl")) {
            filterOfferViews(this.amountLayout, new String[]{"rasid"});
            this.queryButton.setVisibility(View.VISIBLE);
        } else if (operator.contains("rial")) {
            filterOfferViews(this.amountLayout, new String[]{"rasid"});
            this.queryButton.setVisibility(View.GONE);
        }
    }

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
        this.player.enabled = true;
        this.player.playResource("successpaid");
        this.player.enabled = this.busy2;
    }

    public void notifyPaymentFailure() {
        this.player.playResource("faildpaid");
    }



}
