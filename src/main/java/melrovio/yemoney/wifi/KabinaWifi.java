/*
 * Lists Wi-Fi networks in one container, replaces them with a chosen network's units, and buys a
 * unit after a confirmation. Every request goes through ServerRequestTask with this activity as
 * resultHandler, and onServerResponse routes each reply by its action string to showNetworks,
 * showUnits or the card popup. State passes between these steps through three fields: listMode
 * filters favourites, networkId tells the purchase and the back button which network is open, and
 * operationId comes from the launching intent. Favourites are kept in the favnets preference as a
 * comma-separated list of ids.
 */
package melrovio.yemoney.wifi;

import melrovio.yemoney.R;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

// The Wi-Fi card kiosk: networks (all, favourites, search, near by Wi-Fi scan) from the shared getnetworks
// cache, a network's units, and buying a unit's card the way OperationActivity sends a Wi-Fi operation
public class KabinaWifi extends AppCompatActivity implements ResponseListener {
    /**
     * Holds the rows of whichever list is shown; the network and unit lists each clear it before
     * adding their rows.
     */
    private LinearLayout container;
    private EditText searchInput;
    private String listMode = "getnetworks";
    /**
     * Empty while a network list is shown; set by loadUnits.
     */
    private String networkId = "";
    private String operationId = "";

    public void setupViews() {
        AppHelper.setupActionBar(this, "كابينة الواي فاي", "kabinawifi");
        container = findViewById(R.id.linparent);
        searchInput = findViewById(R.id.fieldsearch);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke sends a request: empty text reloads the full list with isserver
                // "0", and any other text searches with isserver "1".
                String text = searchInput.getText().toString();
                if (text.equals("")) {
                    loadNetworks("getnetworks", "", "0");
                } else {
                    loadNetworks("getnetworkssearch", text, "1");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Clearing networkId here means that back from any network list leaves the screen. The action
     * names the request and, through its getnetworks prefix, routes the reply to showNetworks.
     */
    public void loadNetworks(String action, String filter, String isserver) {
        listMode = action;
        networkId = "";
        HashMap<String, String> data = new HashMap<>();
        data.put("networks", filter);
        data.put("isserver", isserver);
        String[] appurl = AppHelper.pairToArray("android/getWifiNetworks", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, data, null, null, action);
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);
    }

    public void changetab(View v) {
        // The tapped view's tag picks the tab: "near", "fav", or any other value for all networks.
        String tab = v.getTag().toString();
        if (tab.equals("near")) {
            String networks = "";
            for (ScanResult scanResult : AppHelper.getWifiScanResults(this)) {
                // Each SSID is prefixed with "@@@@", so networks A and B give "@@@@A@@@@B".
                networks = networks + "@@@@" + scanResult.SSID;
            }
            // When the scan finds nothing, no request is sent; only a toast is shown.
            if (networks.equals("")) {
                Toast.makeText(this, "لا توجد شبكات واي فاي قريبة", Toast.LENGTH_SHORT).show();
                return;
            }
            loadNetworks("getnetworksnear", networks, "1");
        } else {
            // Favourites fetch the same list as all networks; the filtering happens in
            // showNetworks through listMode.
            loadNetworks(tab.equals("fav") ? "getnetworksfav" : "getnetworks", "", "0");
        }
    }

    public void loadUnits(String netId) {
        // Set before the request, because buyCard later sends it and onBackPressed checks it.
        networkId = netId;
        HashMap<String, String> data = new HashMap<>();
        data.put("wifinetwork", netId);
        data.put("isserver", "1");
        String[] appurl = AppHelper.pairToArray("android/getWifiUnits", "POST");
        ServerRequestTask serverRequestTask = new ServerRequestTask(this, data, null, null, "getwifiunits");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);
    }

    public void buyCard(final String netName, final HashMap<String, String> unit) {
        new AlertDialog.Builder(this)
                .setTitle(netName)
                .setMessage("لقد طلبت كرت واي فاي   \n فئة الكرت " + unit.get("name") + "\n سيتم خصم مبلغ " + unit.get("price") + "  ريال من رصيدك\u066c هل توافق؟")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("operation_id", operationId);
                        // networkId is read when the button is pressed, so it names the network
                        // whose units are listed.
                        data.put("wifinetwork", networkId);
                        data.put("wifiunit", unit.get("id"));
                        String[] appurl = AppHelper.pairToArray("android/addEditOp", "POST");
                        ServerRequestTask serverRequestTask = new ServerRequestTask(KabinaWifi.this, data, null, null, "addeditop");
                        serverRequestTask.resultHandler = KabinaWifi.this;
                        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);
                    }
                })
                .setNegativeButton("الغاء", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onServerResponse(String result, String action, final String... args) {
        // A missing success or error key, or a reply that is not JSON, lands in the catch and
        // shows the generic read error instead.
        String error;
        try {
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            error = response.getString("error");
            if (error.equals("")) {
                // startsWith matches all four network actions: getnetworks, getnetworksfav,
                // getnetworkssearch and getnetworksnear.
                if (action.startsWith("getnetworks")) {
                    showNetworks(AppHelper.parseJsonData(response));
                }
                if (action.equals("getwifiunits")) {
                    showUnits(AppHelper.parseJsonData(response));
                }
                if (action.equals("addeditop")) {
                    // The balance is refreshed only when the reply carries it; the success text is
                    // what the card popup shows.
                    if (response.has("userbalance")) {
                        AppHelper.updateBalanceDisplay(this, response.getString("userbalance"), null);
                    }
                    showCardPopup(success);
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    public void showNetworks(ArrayList<HashMap<String, String>> networks) {
        container.removeAllViews();
        // Wrapping the list in commas makes the contains test match whole ids: favnets "3,12"
        // becomes ",3,12,", which contains ",12," but not ",1,".
        String favs = "," + AppHelper.getAppPref(this, "favnets") + ",";
        for (final HashMap<String, String> item : networks) {
            final String id = item.get("id");
            // Rows outside the favourites are skipped only in the favourites tab.
            if (listMode.equals("getnetworksfav") && !favs.contains("," + id + ",")) {
                continue;
            }
            final TextView row = addRow((favs.contains("," + id + ",") ? "★ " : "") + item.get("name"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTitle(item.get("name"));
                    loadUnits(id);
                }
            });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The preference is read again at press time, so changes made on other rows
                    // since the list was drawn are kept.
                    String favList = "," + AppHelper.getAppPref(KabinaWifi.this, "favnets") + ",";
                    boolean isFav = favList.contains("," + id + ",");
                    // Toggling id 3 in ",3,12," gives ",12,", and adding 5 to that gives ",12,5,";
                    // the regex then strips the outer commas and "12,5" is saved.
                    favList = isFav ? favList.replace("," + id + ",", ",") : favList + id + ",";
                    AppHelper.saveAppPref(KabinaWifi.this, "favnets", favList.replaceAll("^,+|,+$", ""));
                    row.setText((isFav ? "" : "★ ") + item.get("name"));
                    Toast.makeText(KabinaWifi.this, isFav ? "تم الحذف من المفضلة" : "تمت الاضافة الى المفضلة", Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so the row's click does not also
                    // open the units.
                    return true;
                }
            });
        }
        // This counts the rows actually added, so an empty favourites tab also shows the no-data
        // toast.
        if (container.getChildCount() == 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
        }
    }

    public void showUnits(ArrayList<HashMap<String, String>> units) {
        container.removeAllViews();
        // The network name comes from the title set when that network's row was tapped.
        final String netName = getTitle().toString();
        for (final HashMap<String, String> unit : units) {
            addRow("فئة " + unit.get("name") + " | " + unit.get("price") + " ريال").setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buyCard(netName, unit);
                }
            });
        }
        if (units.size() == 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
        }
    }

    public TextView addRow(String text) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setBackgroundResource(R.drawable.border_bootom_blue);
        row.setPadding(10, 25, 10, 25);
        container.addView(row);
        return row;
    }

    /**
     * The success text is shown and can be copied; builder.show() returns the dialog that the
     * close button dismisses.
     */
    public void showCardPopup(final String cardText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View popupView = getLayoutInflater().inflate(R.layout.custom_popup_note_two, null);
        ((TextView) popupView.findViewById(R.id.txtnotepopup)).setText(cardText);
        builder.setView(popupView);
        final AlertDialog alertDialog = builder.show();
        ((Button) popupView.findViewById(R.id.btnclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        ((Button) popupView.findViewById(R.id.btncopy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(cardText, cardText));
                Toast.makeText(KabinaWifi.this, "تم النسخ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back from a units list returns to the full network list, not to the tab or search that
        // led there.
        if (!networkId.equals("")) {
            setTitle("كابينة الواي فاي");
            loadNetworks("getnetworks", "", "0");
            return;
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kabina_wifi);
        Bundle extras = getIntent().getExtras();
        // operationId stays empty unless the launching intent passes op_id.
        if (extras != null && extras.get("op_id") != null) {
            operationId = extras.getString("op_id");
        }
        setupViews();
        // The full network list is loaded first on each creation.
        loadNetworks("getnetworks", "", "0");
    }
}
