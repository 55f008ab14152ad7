/*
 * Runs an electronic-card purchase screen: it loads the user's balance, the card services and
 * their price units, then sends a purchase once the user confirms it. onCreate starts the three
 * loads. Choosing a service reloads units for that service's id and switches between the default
 * form and the player id/name form used by the pubg type. Each reply returns to onServerResponse,
 * which uses the request tag to fill spinners, update the balance or show the bought card text.
 * Each fetch sends the isServer field and then resets it to "0", so a forced refresh must set it
 * again before each call.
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
import android.view.View;
import android.widget.AdapterView;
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
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class BankArgamActivity extends AppCompatActivity implements ResponseListener {
    private DatabaseHelper dbHelper;
    private EditText phoneInput;
    private TextView balanceText;
    /**
     * Sent as isserver with the next request and reset to "0" by the fetch that sends it; "1" asks
     * for fresh server data.
     */
    private String isServer = "0";
    private Spinner serviceSpinner;
    private Spinner unitSpinner;
    private EditText qtyInput;
    private Button sendButton;
    /**
     * servtype of the chosen service, and empty while the prompt is selected; the value "pubg"
     * makes send require a player id.
     */
    private String serviceType = "";
    private LinearLayout defaultLayout;
    private LinearLayout pubgLayout;
    private EditText playerIdInput;
    private EditText playerNameInput;
    /**
     * services and units hold the rows behind each spinner; spinner position p maps to index p - 1
     * because position 0 is a prompt item.
     */
    private ArrayList<HashMap<String, String>> services;
    private ArrayList<HashMap<String, String>> units;
    /**
     * Extras of the latest reply, kept so that populateServices and populateUnits can check the
     * first one after onServerResponse passes them the data.
     */
    private String[] extraArgs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_argam);
        AppHelper.setupActionBar(this, "بنك الكروت الإلكترونية", "bankargam");
        balanceText = findViewById(R.id.txtclntname);
        dbHelper = new DatabaseHelper(this);
        serviceSpinner = findViewById(R.id.srvid);
        unitSpinner = findViewById(R.id.unitid);
        phoneInput = findViewById(R.id.tel);
        qtyInput = findViewById(R.id.qty);
        defaultLayout = findViewById(R.id.linmain);
        pubgLayout = findViewById(R.id.linpupgi);
        playerIdInput = findViewById(R.id.playerid);
        playerNameInput = findViewById(R.id.playername);
        LinearLayout clientLayout = findViewById(R.id.linmaincid);
        // Adds the client spinner built by AppHelper into its container layout.
        clientLayout.addView(AppHelper.buildClientSpinner(this));
        // First loads: the cached balance if present, all services, and units requested with an
        // empty service id.
        fetchBalance("");
        fetchServices();
        fetchUnits("");
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt item; a real choice at position 2, for example, reads
                // services.get(1).
                if (position > 0) {
                    String type = services.get(position - 1).get("servtype");
                    serviceType = type != null ? type : "";
                    if (serviceType != null && serviceType.equals("pubg")) {
                        defaultLayout.setVisibility(View.GONE);
                        pubgLayout.setVisibility(View.VISIBLE);
                    } else {
                        defaultLayout.setVisibility(View.VISIBLE);
                        pubgLayout.setVisibility(View.GONE);
                    }
                    // Reloads units with the chosen service's id, so the unit spinner follows the
                    // service choice.
                    fetchUnits(services.get(position - 1).get("id"));
                } else {
                    serviceType = "";
                    defaultLayout.setVisibility(View.VISIBLE);
                    pubgLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Forces server data for all three loads; isServer is set before each call because each fetch
     * resets it to "0".
     */
    public void refreshMyData() {
        isServer = "1";
        fetchBalance("1");
        isServer = "1";
        fetchServices();
        isServer = "1";
        fetchUnits("");
    }

    /**
     * The parameter shadows the field: only the parameter decides cache use and is sent, while the
     * field is still reset to "0".
     */
    public void fetchBalance(String isServer) {
        String pref = AppHelper.getAppPref(this, "getbalance");
        // A stored getbalance reply is reused unless a refresh is forced; if it cannot be parsed,
        // the method falls through to a server request.
        if (!pref.equals("") && !isServer.equals("1")) {
            try {
                JSONObject json = new JSONObject(pref);
                String balance = json.getString("success");
                balanceText.setText(balance);
                return;
            } catch (Exception ignored) {
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", isServer);
        this.isServer = "0";
        String[] urls = AppHelper.pairToArray("android/getBalance", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getbalance");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    public void onServerResponse(String response, String requestType, String... extras) {
        String error = "";
        // Kept for the populate methods, which this same reply calls.
        extraArgs = extras;
        try {
            JSONObject json = new JSONObject(response);
            String success = json.getString("success");
            error = json.getString("error");
            // A non-empty error is shown in a dialog and, because error stays set, also as a toast
            // at the end.
            if (!error.isEmpty()) {
                AppHelper.showMessageDialog(this, "", error);
            } else if (requestType.equals("getbalance")) {
                balanceText.setText(success);
                // Only a reply whose first extra equals "0" is stored as the getbalance pref that
                // fetchBalance reads later; its balance field, when present and non-empty, also
                // updates the display.
                if (extraArgs != null && extraArgs[0].equals("0")) {
                    AppHelper.saveAppPref(this, requestType, response);
                    if (json.has("balance")) {
                        String balanceValue = json.getString("balance");
                        if (!balanceValue.equals("")) {
                            AppHelper.updateBalanceDisplay(this, balanceValue, balanceText);
                        }
                    }
                }
            } else {
                // Replies other than getbalance may carry userbalance, which refreshes the shown
                // balance after lists load or a purchase.
                if (json.has("userbalance")) {
                    String userBalance = json.getString("userbalance");
                    if (!userBalance.equals("")) {
                        AppHelper.updateBalanceDisplay(this, userBalance, balanceText);
                    }
                }
                if (requestType.equals("getbanksrvs")) {
                    ArrayList<HashMap<String, String>> data = AppHelper.parseJsonData(json);
                    populateServices(data);
                }
                if (requestType.equals("getbankunits")) {
                    ArrayList<HashMap<String, String>> data = AppHelper.parseJsonData(json);
                    populateUnits(data);
                }
                // A completed purchase shows the returned card text, then resets both spinners to
                // the prompt and clears phone and quantity for the next order.
                if (requestType.equals("dobankcard")) {
                    showCardPopup(success);
                    serviceSpinner.setSelection(0);
                    unitSpinner.setSelection(0);
                    phoneInput.setText("");
                    qtyInput.setText("");
                }
            }
        } catch (Exception e) {
            // Malformed JSON or a missing success or error key ends here and is reported as a
            // generic read error.
            error = "خطأ اثناء قراءة البيانات";
        }
        // sendButton stays null until send has run once, hence the null check.
        if (requestType.equals("transferdtlmn") && sendButton != null) {
            sendButton.setEnabled(true);
        }
        if (!error.isEmpty()) {
            Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
        }
    }

    public void populateServices(ArrayList<HashMap<String, String>> services) {
        // Non-empty lists are written to the local table only when the first extra equals "0", and
        // the database helper is closed right after.
        if (services.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.bankSrvsAction, services);
            dbHelper.close();
        }
        this.services = services;
        // Example: three services give a four-entry array, with the prompt at index 0 and the
        // service names at 1 to 3.
        String[] names = new String[services.size() + 1];
        names[0] = "اختر الخدمة";
        int i = 1;
        for (HashMap<String, String> service : services) {
            names[i] = service.get("service_name");
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, names);
        serviceSpinner.setAdapter(adapter);
    }

    public void populateUnits(ArrayList<HashMap<String, String>> units) {
        if (units.size() > 0 && extraArgs != null && extraArgs[0].equals("0")) {
            dbHelper.saveTable(dbHelper.bankUnitsAction, units);
            dbHelper.close();
        }
        this.units = units;
        String[] names = new String[units.size() + 1];
        names[0] = "اختر الفئة";
        int i = 1;
        for (HashMap<String, String> unit : units) {
            // Label example: unit_name "10" and unit_price "500" give "10-500YER".
            names[i] = unit.get("unit_name") + "-" + unit.get("unit_price") + "YER";
            i++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, names);
        unitSpinner.setAdapter(adapter);
    }

    public void fetchServices() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "getbanksrvs");
        params.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("android/bankMngr", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getbanksrvs");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void fetchUnits(String serviceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "getbankunits");
        // onCreate and refreshMyData pass an empty id, and onItemSelected passes the chosen
        // service's id.
        params.put("service_id", serviceId);
        params.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("android/bankMngr", "POST");
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "getbankunits");
        task.resultHandler = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Shows the card text in a custom popup with close, copy and share buttons, and each of their
     * listeners captures cardText.
     */
    public void showCardPopup(final String cardText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popupView = getLayoutInflater().inflate(R.layout.custom_popup_note_two, null);
        TextView textView = popupView.findViewById(R.id.txtnotepopup);
        textView.setText(cardText);
        builder.setCancelable(true);
        builder.setView(popupView);
        builder.create();
        final AlertDialog alertDialog = builder.show();
        Button closeButton = popupView.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        Button copyButton = popupView.findViewById(R.id.btncopy);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The card text serves as both clip label and content; a clipboard exception
                    // is swallowed and no toast is shown.
                    ClipData clip = ClipData.newPlainText(cardText, cardText);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(BankArgamActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception ignored) {
                }
            }
        });
        Button shareButton = popupView.findViewById(R.id.btnsend);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the text as text/plain through ACTION_SEND, started directly without a
                // chooser.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, cardText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // finish and the custom slide animation run after the default back handling.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    public void send(View view) {
        sendButton = (Button) view;
        final String mobile = phoneInput.getText().toString();
        final String qty = qtyInput.getText().toString();
        // A spinner with nothing selected reports AdapterView.INVALID_POSITION (-1), so the <= 0
        // checks reject both that and the prompt item.
        final int selectedService = serviceSpinner.getSelectedItemPosition();
        final int selectedUnit = unitSpinner.getSelectedItemPosition();
        final String pubgId = playerIdInput.getText().toString();
        final String pubgName = playerNameInput.getText().toString();
        if (selectedService <= 0) {
            AppHelper.showMessageDialog(this, "", "اختر الخدمة من فضلك");
            return;
        }
        if (selectedUnit <= 0) {
            AppHelper.showMessageDialog(this, "", "اختر الفئة من فضلك");
            return;
        }
        // Quantity must be non-empty and all digits; a quantity of "0" also passes this check.
        if (qty.equals("") || !AppHelper.isDigits(qty)) {
            AppHelper.showMessageDialog(this, "", "حدد الكمية");
            return;
        }
        // The player id is required only when the chosen service type is "pubg".
        if (serviceType.equals("pubg") && pubgId.equals("")) {
            AppHelper.showMessageDialog(this, "", "من فضلك اكتب رقم الاعب الايدي!.");
            return;
        }
        final String serviceId = services.get(selectedService - 1).get("id");
        final String unitId = units.get(selectedUnit - 1).get("id");
        double unitPrice = Double.parseDouble(units.get(selectedUnit - 1).get("unit_price"));
        String invoiceNumber = units.get(selectedUnit - 1).get("unit_priced");
        final String unitName = units.get(selectedUnit - 1).get("unit_name");
        // Example: qty "3" with unit_price "500" gives totalAmount 1500.0, which reaches the
        // dialog as "1500.0".
        double totalAmount = Double.parseDouble(qty) * unitPrice;
        String message = "سيتم خصم من رصيدك" + "\n";
        String message2 = (message + "مبلغ: " + totalAmount + "YER") + "\n";
        String message3 = (message2 + "لشراء: " + serviceSpinner.getSelectedItem()) + "\n";
        String message4 = (message3 + "الفئة: " + unitName) + "\n";
        String message5 = (message4 + "الكمية: " + qty) + "\n";
        String finalMessage = message5 + "هل توافق؟";
        // The phone with a " | " suffix appears only in the confirmation dialog; the request sends
        // mobile unchanged.
        final String finalMobile = mobile + " | ";
        final String finalServiceName = serviceSpinner.getSelectedItem().toString();
        final double finalTotal = totalAmount;
        final String finalInvoiceNumber = invoiceNumber;
        AppHelper.showConfirmBillDialog(this, "ops", finalServiceName, unitName, String.valueOf(finalTotal), finalMobile, finalInvoiceNumber, serviceId, new Callable<Void>() {
            @Override
            public Void call() {
                // Runs only after the user accepts the confirmation, so isServer is read at that
                // moment and not when send was clicked.
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "dobankcard");
                params.put("srvid", serviceId);
                params.put("unitid", unitId);
                params.put("mobile", mobile);
                params.put("qty", qty);
                params.put("isserver", isServer);
                params.put("pubgid", pubgId);
                params.put("pubgname", pubgName);
                String[] urls = AppHelper.pairToArray("android/bankMngr", "POST");
                // The dobankcard tag routes the reply to the branch of onServerResponse that shows
                // the card popup and resets the form.
                ServerRequestTask task = new ServerRequestTask(BankArgamActivity.this, params, null, null, "dobankcard");
                task.resultHandler = BankArgamActivity.this;
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                return null;
            }
        });
    }
}
