/*
 * Screen for managing the device numbers registered on the server. onCreate binds the views and
 * sends a getmydevices request. Adding a number sends setmedevice and confirming a delete sends
 * delmydevice, each through a ServerRequestTask whose resultHandler is this activity. Every reply
 * comes back to onServerResponse, which chooses what to do from the action string. Two pieces of
 * state link a request to its reply: pendingDeleteView holds the row to remove after a delete, and
 * the add reply reads the input field again, so the field's text at reply time is what gets
 * listed.
 */
package melrovio.yemoney.settings;

import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class MyDevicesActvity extends AppCompatActivity implements ResponseListener {
    private DatabaseHelper deviceManager;
    private LinearLayout devicesContainer;
    /**
     * Row whose delete was confirmed most recently; the delmydevice reply removes it from the
     * list.
     */
    private View pendingDeleteView;
    /**
     * Input for a new number, read both when setmedevice is sent and again when its reply arrives.
     */
    private EditText deviceNumberInput;
    private String[] serverArgs;
    private String statusCode = "0";

    // Initialize all views and components
    public void initViews() {
        // Must run before loadDevices, since the reply handlers use devicesContainer and
        // deviceNumberInput.
        AppHelper.setupActionBar(this, "الاجهزة المؤكدة", "mydevicesallow");
        deviceManager = new DatabaseHelper(this);
        devicesContainer = findViewById(R.id.linparent);
        deviceNumberInput = findViewById(R.id.dvnum);
    }

    // Handle response from server
    @Override
    public void onServerResponse(String jsonResponse, String action, String... args) {
        serverArgs = args;
        String errorMessage;
        try {
            // The reply must be JSON with string fields success and error. An empty error means
            // the action succeeded, and success then holds the text to show. A missing field or
            // malformed JSON goes to the catch.
            JSONObject json = new JSONObject(jsonResponse);
            String success = json.getString("success");
            errorMessage = json.getString("error");
            if (errorMessage.equals("")) {

                // getmydevices rebuilds the whole list from the parsed rows.
                if (action.equals("getmydevices")) {
                    ArrayList<HashMap<String, String>> list = AppHelper.parseJsonData(json);
                    this.showDevices(list);
                }
                if (action.equals("delmydevice")) {
                    AppHelper.showMessageDialog(this, "", success);
                    // Removes only the row remembered at the last confirmation; with none held,
                    // the list stays as it is.
                    if (pendingDeleteView != null)
                        try {
                            devicesContainer.removeView(pendingDeleteView);
                        } catch (Exception e) {
                        }
                }
                // The reply carries no row, so the new entry is built locally from the input text
                // under the key num and added at the top, and then the field is cleared.
                if (action.equals("setmedevice")) {
                    ArrayList<HashMap<String, String>> list = new ArrayList<>();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("num", deviceNumberInput.getText().toString());
                    list.add(map);
                    this.appendDevices(list);
                    deviceNumberInput.setText("");
                    AppHelper.showMessageDialog(this, "", success);
                }
            } else {
                // Failed add and delete actions also get a dialog; a failed getmydevices is shown
                // only in the toast below.
                if (action.equals("delmydevice") || action.equals("setmedevice")) {
                    AppHelper.showMessageDialog(this, "", errorMessage);
                }
            }
        } catch (Exception e) {
            // A parse failure replaces the message with a local one, so the toast below still
            // appears.
            errorMessage = "خطأ اثناء قراءة البيانات";
        }
        // Runs for server errors and parse failures alike, so a failed add or delete shows both a
        // dialog and a toast.
        if (!errorMessage.equals(""))
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    // Display all registered devices
    public void showDevices(ArrayList<HashMap<String, String>> deviceList) {
        // A null or empty list only shows a toast and leaves any rows already on screen.
        if (deviceList == null || deviceList.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        // Clearing first makes this a full refresh, so a repeated getmydevices reply does not
        // duplicate rows.
        devicesContainer.removeAllViews();
        for (int i = 0; i < deviceList.size(); i++) {
            HashMap<String, String> deviceMap = deviceList.get(i);
            // Every map must hold num, because its length is read below.
            String deviceNumber = deviceMap.get("num");
            View deviceView = inflater.inflate(R.layout.item_my_device, null);
            TextView deleteButton = deviceView.findViewById(R.id.btndelete);
            TextView deviceInfo = deviceView.findViewById(R.id.tvnumcard);
            String deviceType = "تطبيق";
            // Only a number of exactly 32 characters is labelled web and any other length is
            // labelled app, so a 16-character number shows as app.
            if (deviceNumber.length() == 32)
                deviceType = "ويب";
            deviceInfo.setText("الرقم: " + deviceNumber + " النوع: " + deviceType);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(MyDevicesActvity.this)
                            .setTitle("حذف")
                            .setMessage("هل انت متأكد انك ترغب في حذف رقم الجهاز؟")// Specifying a listener allows you to take an action before
                            // dismissing the dialog.
                            // The dialog is automatically dismissed when a button is clicked.
                            .setIcon(R.drawable.ic_warning)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // Remembering the row before sending lets the delmydevice
                                    // reply remove it; a later confirmation replaces it.
                                    pendingDeleteView = deviceView;
                                    HashMap<String, String> reqData = new HashMap<>();
                                    reqData.put("isserver", "1");
                                    reqData.put("dv", deviceNumber);
                                    String[] requestInfo = AppHelper.pairToArray("android/delmydevice", "POST");
                                    ServerRequestTask requestTask = new ServerRequestTask(MyDevicesActvity.this, reqData, null, null, "delmydevice");
                                    requestTask.resultHandler = MyDevicesActvity.this;
                                    // THREAD_POOL_EXECUTOR runs this request alongside other tasks
                                    // instead of queueing it behind them on the serial executor.
                                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);

                                }
                            })
                            .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
            });
            devicesContainer.addView(deviceView);
        }

    }

    // Add new device to the system
    public void addDevice(View view) {
        String deviceNumber = deviceNumberInput.getText().toString();
        // Rejects input shorter than five characters, so 1234 is refused with a dialog and no
        // request is sent.
        if (deviceNumber.equals("") || deviceNumber.length() < 5) {
            AppHelper.showMessageDialog(this, "",
                    "اكتب رقم الجهاز من فضلك");
            return;
        }

        HashMap<String, String> reqData = new HashMap<>();
        reqData.put("isserver", "1");
        reqData.put("dv", deviceNumber);
        statusCode = "0";
        // The endpoint is spelled setMeDevice, while the action given to the task is setmedevice,
        // the key onServerResponse matches.
        String[] requestInfo = AppHelper.pairToArray("android/setMeDevice", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(this, reqData, null, null, "setmedevice");
        requestTask.resultHandler = MyDevicesActvity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);

    }

    // Load all devices from server
    public void loadDevices() {
        // Sends only isserver; the reply, tagged getmydevices, replaces the list through
        // showDevices.
        HashMap<String, String> reqData = new HashMap<>();
        reqData.put("isserver", "1");
        statusCode = "0";
        String[] requestInfo = AppHelper.pairToArray("android/getMyDevices", "POST");
        ServerRequestTask requestTask = new ServerRequestTask(this, reqData, null, null, "getmydevices");
        requestTask.resultHandler = MyDevicesActvity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);
    }

    /**
     * Like showDevices, but adds rows without clearing, each at index 0 so the newest is on top,
     * and labels only the number without a type.
     */
    public void appendDevices(ArrayList<HashMap<String, String>> deviceList) {
        if (deviceList == null || deviceList.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
            return;
        }

        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < deviceList.size(); i++) {
            HashMap<String, String> deviceMap = deviceList.get(i);
            String deviceNumber = deviceMap.get("num");
            View deviceView = inflater.inflate(R.layout.item_my_device, null);
            TextView deleteButton = deviceView.findViewById(R.id.btndelete);
            TextView deviceInfo = deviceView.findViewById(R.id.tvnumcard);
            deviceInfo.setText("الرقم: " + deviceNumber);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new AlertDialog.Builder(MyDevicesActvity.this)
                            .setTitle("حذف")
                            .setMessage("هل انت متأكد انك ترغب في حذف رقم الجهاز؟")// Specifying a listener allows you to take an action before
                            // dismissing the dialog.
                            // The dialog is automatically dismissed when a button is clicked.
                            .setIcon(R.drawable.ic_warning)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    pendingDeleteView = deviceView;
                                    HashMap<String, String> reqData = new HashMap<>();
                                    reqData.put("isserver", "1");
                                    reqData.put("dv", deviceNumber);
                                    String[] requestInfo = AppHelper.pairToArray("android/delmydevice", "POST");
                                    ServerRequestTask requestTask = new ServerRequestTask(MyDevicesActvity.this, reqData, null, null, "delmydevice");
                                    requestTask.resultHandler = MyDevicesActvity.this;
                                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);

                                }
                            })
                            .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialog, int which) {

                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }
            });
            devicesContainer.addView(deviceView, 0);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    // Lifecycle method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_devices_actvity);
        initViews();
        this.loadDevices();
    }


}
