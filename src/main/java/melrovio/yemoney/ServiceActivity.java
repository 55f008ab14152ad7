/*
 * Shows the operations of one service group as a grid and opens a matching screen when one is
 * tapped. onCreate reads the group name and comma-separated ids from the intent and posts them to
 * the server. The reply is parsed into a list of string maps, and showOperations spreads it into
 * parallel arrays, one entry per operation, for the adapter and the click handler. serverFlag
 * holds a one-shot flag that is sent with the next fetch and then reset. refreshMyData sets that
 * flag before fetching again.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.GroupAdapter;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.myapp.MainMyAppActivity;
import melrovio.yemoney.nagrat.NagratActivity;
import melrovio.yemoney.settings.SettingsActivity;
import melrovio.yemoney.wifi.KabinaWifi;
import melrovio.yemoney.wifi.MyWifiNetsActivity;
import melrovio.yemoney.yrbso.CardBalanceActivity;
import melrovio.yemoney.yrbso.ElectActivity;
import melrovio.yemoney.yrbso.SndfmeActivity;
import melrovio.yemoney.yrbso.WinnersActivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the last parsed operation list and its parallel arrays; grid positions index directly into
 * both.
 */
public class ServiceActivity extends AppCompatActivity implements ResponseListener {

    String serviceName = "";
    String serviceIds = "";
    /**
     * These arrays are rebuilt together in showOperations, so index i in each one describes
     * operations.get(i).
     */
    String[] operationNames;
    String[] backColors;
    String[] operationFields;
    String[] operationIds;
    String[] operationColors;
    String[] operationIcons;
    public GridView gridView;
    public TextView errorText;
    private DatabaseHelper store;
    /**
     * Holds the extra arguments of the latest reply, which showOperations reads to decide between
     * storing the list and checking its size.
     */
    private String[] responseArgs;
    ArrayList<HashMap<String, String>> operations;
    /**
     * Sent as isserver with the next fetch only, because fetchOperations resets it to "0" right
     * after reading it.
     */
    private String serverFlag = "0";

    /**
     * Shows the message in the error text view and makes the view visible.
     */
    public void showError(String error) {
        errorText.setText(error);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Only a getops reply with a non-empty success and an empty error is parsed. A failure
     * reported by the server, and any parse exception, ends in showError instead.
     */
    @Override
    public void onServerResponse(String response, String Tag, String...args) {
         String strError ="";
         responseArgs = args;
         try {
              JSONObject responseJson = new JSONObject(response);
              String success = responseJson.getString("success");
              strError =  responseJson.getString("error");
              if(!success.equals("") && strError.equals("") && Tag.equals("getops")){
                  JSONArray operations = responseJson.getJSONArray("data");
                  ArrayList<HashMap<String, String>> operationsAr = new ArrayList<HashMap<String, String>>();
                  for (int i = 0; i < operations.length(); i++) {
                    JSONObject item = operations.getJSONObject(i);
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Copies every key of the record into a map, turning each value into its
                    // string form, so nested or numeric values arrive as text.
                    Iterator<String> keys = item.keys();
                    while (keys.hasNext()) {
                       String key = keys.next();
                       try {
                           map.put(key, item.get(key).toString());
                       } catch(JSONException e) { }
                    }
                    operationsAr.add(map);
                  }
                  showOperations(operationsAr);
              }
         } catch (Exception e) {
              // Covers bad JSON and missing success, error or data keys alike with one generic
              // message.
              strError ="خطأ اثناء قراءة البيانات";
         }
        if(! strError.equals("")){
            showError(strError);
        }
    }

    /**
     * Does nothing when the list is empty. Otherwise it either stores the list or compares its
     * size with the requested ids, then rebuilds the arrays and the grid adapter.
     */
    public void showOperations(ArrayList<HashMap<String, String>> operations) {
        this.operations = operations;
        if(operations.size() > 0){
            // When the first reply argument is "0", the list is saved to the local table through
            // the helper, and no size check is made.
            if(this.responseArgs!=null && this.responseArgs[0].equals("0")){
                store.saveTable(store.opsAction, operations);
                store.close();
            } else {
                // Compares the number of operations returned with the number of requested ids; for
                // ids "3,7,9" and two operations, it fetches again with isserver set to 1.
                String[] ids = serviceIds.split(",");
                if(operations.size()!= ids.length){
                    this.serverFlag= "1";
                    fetchOperations(serviceIds);
                }
            }
            getResources().getString(R.color.colorBasemain2);
            getResources().getString(R.color.backs);
            // All arrays share the list's size, so the loop below fills every slot in list order.
            operationNames = new String[operations.size()];
            operationFields = new String[operations.size()];
            operationIds = new String[operations.size()];
            operationColors = new String[operations.size()];
            operationIcons = new String[operations.size()];
            backColors = new String[operations.size()];
            int i = 0;
            for (HashMap<String, String> item : operations) {
                 operationNames[i] = item.get("operation_name");
                 operationFields[i] = item.get("operation_fields");
                 operationIds[i] = item.get("operation_id");
                 operationColors[i] = item.get("operation_color");
                 operationIcons[i] = item.get("operation_icon");
                 backColors[i] = item.get("back_color");
                 i++;
            }

            GroupAdapter adapter = new GroupAdapter(this, R.layout.item_group_new,
                    operationNames,operationColors,operationIcons,backColors, operations);
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Posts the ids and the current serverFlag, then resets the flag, so a forced server fetch
     * applies to this one request only.
     */
    public void fetchOperations(String ids) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ids", ids);
        params.put("isservices", "1");
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";
        String[] urls = AppHelper.pairToArray("android/getOps", "POST");
        ServerRequestTask rTask = new ServerRequestTask(this,params,null,null,"getops");
        rTask.resultHandler = this;
        rTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        Bundle extras = getIntent().getExtras();
        if (extras != null)  {
            serviceName = (String) extras.get("name");
            serviceIds = (String) extras.get("ids");
            setTitle(serviceName);
        }
        store = new DatabaseHelper(ServiceActivity.this);
        errorText = findViewById(R.id.txt_error_notes);
        gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
            @Override
            public void onItemClick(AdapterView<?> ad, View view, int index, long id) {
                  Intent intent = new Intent();
                  intent.putExtra("op_id", operationIds[index]);
                  intent.putExtra("op_name", operationNames[index]);
                  intent.putExtra("op_fields", operationFields[index]);
                  intent.putExtra("op_detail", operations.get(index).get("detail"));
                  intent.putExtra("servtype", operations.get(index).get("servtype"));
                  Class c = null;
                  // Picks the target screen from the servtype value. Fixed names are tested in
                  // order, and khazna and bankargam both open the same screen.
                  String serv_type= operations.get(index).get("servtype");
                  if (serv_type!= null && serv_type.equals("yem")) {
                      c = PaidActivity.class;
                  } else if (serv_type!= null && serv_type.equals("adslwline")) {
                      c = AdslActivity.class;
                  } else if (serv_type!= null && serv_type.equals("transferin")) {
                      c = TransferActivity.class;
                  } else if (serv_type!= null && serv_type.equals("kabinawifi")) {
                      c = KabinaWifi.class;
                  } else if (serv_type!= null && serv_type.equals("mywifinets")) {
                      c = MyWifiNetsActivity.class;
                  } else if (serv_type!= null && serv_type.equals("khazna")) {
                      c = BankArgamActivity.class;
                  } else if (serv_type!= null && !serv_type.equals("") && serv_type.equals(AppHelper.getAppPref(ServiceActivity.this, "op_send_money"))) {
                      c = MsendActivity.class;
                  } else if (serv_type!= null && serv_type.equals("bankargam")) {
                      c = BankArgamActivity.class;
                  } else if (serv_type!= null && serv_type.equals("cardbalance")) {
                      c = CardBalanceActivity.class;
                  } else if (serv_type!= null && serv_type.equals("electkabina")) {
                      c = ElectActivity.class;
                  } else if (serv_type!= null && serv_type.equals("winner")) {
                      c = WinnersActivity.class;
                  } else if (serv_type!= null && serv_type.equals("chat")) {
                      c = NagratActivity.class;
                  } else if (serv_type!= null && serv_type.equals("setting")) {
                      c = SettingsActivity.class;
                  } else if (serv_type!= null && serv_type.equals("sadidli")) {
                       c = SadidliActivity.class;
                  } else if (serv_type!= null && serv_type.equals("report")) {
                       c = ReportActivity.class;
                  } else if (serv_type!= null && serv_type.equals("offers")) {
                       c = AdsActivity.class;
                  } else if (serv_type!= null && serv_type.equals("myaccount")) {
                      c = ProfileActivity.class;
                  } else if (serv_type!= null && serv_type.equals("sndfme")) {
                      c = SndfmeActivity.class;
                  }else if (serv_type!= null && serv_type.equals("myapp")) {
                      c = MainMyAppActivity.class;
                  }else {
                      c = OperationActivity.class;
                  }
                  intent.setClass(ServiceActivity.this,c);
                  startActivity(intent);
             }
        });
        AppHelper.setupActionBar(this, serviceName, "ops");
        fetchOperations(serviceIds);
    }

   /**
    * Forces the next fetch to send isserver as 1 for the same service ids.
    */
   public void refreshMyData() {
         this.serverFlag= "1";
         fetchOperations(serviceIds);
   }
}
