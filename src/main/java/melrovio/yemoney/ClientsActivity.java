/*
 * Lists client accounts fetched from the server one page at a time and offers per-row actions:
 * activate or deactivate, reset password, save device numbers, view info, and open reports or
 * transfers. loadClients posts the search text and the last seen client_id, and replies reach
 * onServerResponse, which branches on the request tag. "getmeclients" rows become string maps for
 * showClients, and action tags show a result dialog. Row buttons carry their parameters in the
 * view tag as "@"-separated fields, which each handler splits. The fields that saveDevice reads
 * are only looked up in device, inside the popup that showWinow builds, so device must run first.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ClientAdapter;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ScrollListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientsActivity extends AppCompatActivity implements ResponseListener {

    private ListView listView;
    /**
     * Backing list shared with the adapter; after the first page, showClients appends each later
     * page into this same list.
     */
    private ArrayList<java.util.LinkedHashMap<String, String>> items;
    private ClientAdapter adapter;
    /**
     * client_id of the last row received, sent as "lastid" so the server returns the rows after
     * it; set to "" when the search text changes or on pull-to-refresh.
     */
    private String lastId = "0";
    private SwipeRefreshLayout swipeRefresh;
    private EditText searchField, childIdField, deviceField;
    /**
     * Latest popup from showWinow; each call replaces this and popupView, so the handlers below
     * always work on the newest popup.
     */
    private PopupWindow popupWindow;
    private LinearLayout listLayout, deviceLayout;
    private View popupView;
    /**
     * Button last tapped in activate; the activate and unactivate replies hide it.
     */
    private Button activateButton;
    /**
     * Counts list requests so that loadClients can tell which reply is the newest.
     */
    private int clientRequests = 0;

    /**
     * Builds the search and paging request, tags it "getmeclients" and runs it on the thread pool,
     * so several requests can be in flight at once.
     */
    public void loadClients() {
        HashMap<String, String> data = new HashMap<>();
        data.put("txtsearch", searchField.getText().toString());
        data.put("lastid", lastId);
        String[] taskData = AppHelper.pairToArray("android/getMeClients", "POST");
        ServerRequestTask task = new ServerRequestTask(this, data, null, null, "getmeclients");
        // Pre-increment, so the first request gets 1. If typing two letters quickly issues
        // requests 1 and 2, the counter is 2 when reply 1 arrives, and reply 1 is dropped.
        final int request = ++clientRequests;
        // only the reply to the latest request fills the list
        task.resultHandler = (result, tag, exParams) -> { if (request == clientRequests) onServerResponse(result, tag, exParams); };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);
    }


    /**
     * Returns false, so the long click is not consumed and the field's own long-press handling can
     * still run after the dialog opens.
     */
    public void bindCopyMenu(final EditText editText) {
        editText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCopyPasteMenu(editText);
                return false;
            }
        });
    }

    @Override
    public void onServerResponse(String response, String tag, String... exParams) {
        String error = "";
        try {
            JSONObject object = new JSONObject(response);
            String success = object.getString("success");
            error = object.getString("error");
            if (!success.equals("") && error.equals("")) {
                if (tag.equals("getmeclients")) {
                    JSONArray array = object.getJSONArray("data");
                    // This local list shadows the field and holds only this page; showClients
                    // decides whether it becomes the backing list or is appended to it.
                    ArrayList<java.util.LinkedHashMap<String, String>> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject client = array.getJSONObject(i);
                        java.util.LinkedHashMap<String, String> map = new java.util.LinkedHashMap<>();
                        Iterator<String> keys = client.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            try {
                                Object value = client.get(key);
                                // Each value is stored as its toString, so nested arrays or
                                // objects are kept as their JSON text.
                                map.put(key, value.toString());
                            } catch (JSONException e) {
                                continue;
                            }
                        }
                        items.add(map);
                    }
                    // Called even for an empty array, which leads to the "no data" toast in
                    // showClients.
                    showClients(items);
                }
                if (tag.equals("setdeviceclnt")) {
                    AppHelper.showMessageDialog(this, "حفظ رقم الجهاز", success);
                }
                if (tag.equals("activate")) {
                    AppHelper.showMessageDialog(this, "تفعيل حساب العميل", success);
                    // The list is not reloaded here, so the row keeps its old state until the next
                    // refresh.
                    activateButton.setVisibility(View.GONE);
                }
                if (tag.equals("unactivate")) {
                    AppHelper.showMessageDialog(this, "الغاء تفعيل حساب العميل", success);
                    activateButton.setVisibility(View.GONE);
                }
                if (tag.equals("rstpass")) {
                    AppHelper.showMessageDialog(this, "انشاء كلمة سر جديدة", success);
                }
            }
        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات" + e + " res:" + response;
        }
        if (!error.equals("")) {
            Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
        }
        swipeRefresh.setRefreshing(false);
    }

    /**
     * While adapter is null, the page becomes the adapter's backing list. Otherwise it is appended
     * to that list. The last row's client_id becomes the paging cursor, and a fresh scroll
     * listener is installed so that reaching the end calls loadClients again.
     */
    public void showClients(ArrayList<java.util.LinkedHashMap<String, String>> items) {
        swipeRefresh.setRefreshing(false);
        if (items != null && items.size() > 0) {
            // For example, a page ending with client_id 57 makes the next request send lastid=57.
            String lastItemId = items.get(items.size() - 1).get("client_id");
            lastId = lastItemId;
            if (adapter == null) {
                this.items = items;
                adapter = new ClientAdapter(this, R.layout.item_gallary_table_data, items, "0");
                listView.setAdapter(adapter);
            } else {
                this.items.addAll(items);
                adapter.notifyDataSetChanged();
            }
            // Installed again on every non-empty page; an empty page leaves the previous listener
            // in place.
            listView.setOnScrollListener(new ScrollListener() {
                @Override
                public void onLoadMore(int firstVisibleItem, int visibleItemCount) {
                    loadClients();
                }
            });
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tag is "childId@active". An active value of "0" picks "activate", and any other value
     * picks "unactivate" with its own title and message. The request is sent only from the
     * positive button and is tagged with the action name, so the reply reaches the matching branch
     * of onServerResponse.
     */
    public void activate(View view) {
        activateButton = (Button) view;
        String tag = view.getTag().toString();
        String[] vals = tag.split("@");
        final String childId = vals[0];
        String active = vals[1];
        String message = "هل أنت متأكد أنك ترغب في تفعيل حساب العميل؟";
        String title = "تفعيل حساب العميل";
        String actionName = "activate";
        if (active.equals("0")) {
            actionName = "activate";
        } else {
            actionName = "unactivate";
            message = "هل أنت متأكد أنك ترغب في  الغاء تفعيل حساب العميل؟";
            title = "الغاء تفعيل حساب العميل";
        }
        final String fActionName = actionName;
        // AlertDialog.Builder keeps only the last setIcon call, so the dialog shows the system
        // alert icon.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.drawable.ic_warning)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("childid", childId);
                        params.put("act", fActionName);
                        String[] taskData = AppHelper.pairToArray("android/mngrClient", "POST");
                        ServerRequestTask task = new ServerRequestTask(ClientsActivity.this, params, null, null, fActionName);
                        task.resultHandler = ClientsActivity.this;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Opens the registration screen with the "new" extra set.
     */
    public void addClient(View view) {
        Intent intent = new Intent();
        intent.setClass(this, registerActivity.class);
        intent.putExtra("new", "new");
        startActivity(intent);
    }

    /**
     * Item 0 pastes and item 1 copies. Paste works only when the primary clip is plain text;
     * otherwise the dialog closes and the field is left unchanged. Copy replaces the clipboard
     * with the field's current text.
     */
    public void showCopyPasteMenu(final EditText editText) {
        String[] editActions = new String[]{"لصق", "نسخ"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("خيارات نصية");
        builder.setItems(editActions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String pasteData = null;
                switch (which) {
                    case 0: {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard.hasPrimaryClip()) {
                            ClipData clip = clipboard.getPrimaryClip();
                            ClipDescription clipDescription = clip.getDescription();
                            if (clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                                // Gets the clipboard as text.
                                pasteData = clip.getItemAt(0).coerceToText(ClientsActivity.this).toString();
                            }
                        }
                        // Returns before the toast, so the paste toast appears only when text was
                        // actually set.
                        if (pasteData == null) {
                            return;
                        }
                        editText.setText(pasteData);
                        Toast.makeText(ClientsActivity.this, "تم اللصق", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 1: {
                        String textCopy = editText.getText().toString();
                        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(null, textCopy);
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(ClientsActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * The tag is "name@childId" with an optional third field holding the current device id. The
     * first field goes into the title. With only two fields, the device box starts empty.
     * showWinow must run first, because the fields are looked up in the popup it creates.
     */
    public void device(View view) {
        String tag = view.getTag().toString();
        String[] vals = tag.split("@");
        showWinow("حفظ ارقام اجهزة العميل " + vals[0]);
        String childId = vals[1];
        String deviceId = (vals.length == 3) ? vals[2] : "";
        deviceField = popupView.findViewById(R.id.dvfield);
        deviceField.setText(deviceId);
        bindCopyMenu(deviceField);
        childIdField = popupView.findViewById(R.id.childId);
        childIdField.setText(childId);
        deviceLayout = popupView.findViewById(R.id.linsavedv);
        deviceLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Adds each "@" field of the tag as its own bordered row in the popup's list container, in tag
     * order.
     */
    public void info(View view) {
        showWinow("حول");
        String tag = view.getTag().toString();
        String[] vals = tag.split("@");
        for (String value : vals) {
            TextView textView = new TextView(this);
            textView.setText(value);
            textView.setBackgroundResource(R.drawable.border_bootom_blue);
            textView.setPadding(10, 25, 10, 25);
            listLayout.addView(textView);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        AppHelper.setupActionBar(this, "النقاط والفروع", "meclients");
        listView = findViewById(R.id.listview);
        swipeRefresh = findViewById(R.id.swiperefresh);
        searchField = findViewById(R.id.fieldsearch);
        searchField.clearFocus();
        // Created here so the search watcher can clear it even before the first page arrives.
        items = new ArrayList<>();
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String searchValue = searchField.getText().toString();
                // Each edit resets the cursor, empties the shared list and asks for the first page
                // of results for the new text. The request counter in loadClients makes sure only
                // the newest reply fills the list.
                lastId = "";
                items.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                loadClients();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastId = "";
                // Clearing the adapter makes the next showClients build a fresh adapter over the
                // new page instead of appending to the old rows.
                adapter = null;
                loadClients();
            }
        });
        loadClients();
    }

    /**
     * The tag is "childId@childName", and both parts are passed on to ReportActivity.
     */
    public void report(View view) {
        String tag = view.getTag().toString();
        String[] vals = tag.split("@");
        Intent intent = new Intent();
        intent.putExtra("childid", vals[0]);
        intent.putExtra("childname", vals[1]);
        intent.setClass(this, ReportActivity.class);
        startActivity(intent);
    }

    /**
     * The tag holds only the child id, and it is read when the user confirms. The reply is tagged
     * "rstpass" so that onServerResponse shows the matching dialog.
     */
    public void rstPass(final View view) {
        new AlertDialog.Builder(this)
                .setTitle("استعادة كلمة السر")
                .setMessage("هل أنت متأكد أنك ترغب في استعادة كلمة السر للعميل؟")
                .setIcon(R.drawable.ic_warning)
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String tag = view.getTag().toString();
                        String childId = tag;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("childid", childId);
                        params.put("act", "rstpass");
                        String[] taskData = AppHelper.pairToArray("android/mngrClient", "POST");
                        ServerRequestTask task = new ServerRequestTask(ClientsActivity.this, params, null, null, "rstpass");
                        task.resultHandler = ClientsActivity.this;
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void saveDevice(View view) {
        String deviceNumber = deviceField.getText().toString();
        String childId = childIdField.getText().toString();
        // Any value shorter than 6 characters is rejected, including an empty one. For example,
        // "12345" shows the prompt and sends nothing.
        if (deviceNumber.equals("") || deviceNumber.length() < 6) {
            AppHelper.showMessageDialog(this, "حفظ رقم الجهاز", "من فضلك اكتب رقم جهاز العميل");
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("childid", childId);
        params.put("childdv", deviceNumber);
        params.put("act", "setdevice");
        String[] taskData = AppHelper.pairToArray("android/mngrClient", "POST");
        // Sent with act "setdevice" but tagged "setdeviceclnt", which is the tag that
        // onServerResponse checks.
        ServerRequestTask task = new ServerRequestTask(this, params, null, null, "setdeviceclnt");
        task.resultHandler = ClientsActivity.this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskData);
    }

    /**
     * Inflates a new full-screen, focusable popup and centers it over the content view. Its close
     * button dismisses it. listLayout is pointed at the new popup's list container, so info adds
     * its rows there.
     */
    public void showWinow(String title) {
        LayoutInflater layoutInflater = this.getLayoutInflater();
        popupView = layoutInflater.inflate(R.layout.layout_pop_window, null);
        listLayout = popupView.findViewById(R.id.linlist);
        TextView titleView = popupView.findViewById(R.id.lintitle);
        titleView.setText(title);
        popupWindow = new PopupWindow(
                popupView,
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                true);
        popupWindow.showAtLocation((View) this.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        Button closeButton = popupView.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.update();
    }

    /**
     * The tag is the destination client id, and TransferActivity receives it as "tocid".
     */
    public void transfer(View view) {
        String tocid = view.getTag().toString();
        Intent intent = new Intent();
        intent.putExtra("tocid", tocid);
        intent.setClass(this, TransferActivity.class);
        startActivity(intent);
    }
}
