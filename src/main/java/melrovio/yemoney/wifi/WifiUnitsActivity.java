/*
 * Lists the price units of one WiFi network and lets the user add, edit or delete them through the
 * server. onCreate reads netid and netname from the intent, setupViews wires the add form, and
 * fetchUnits loads rows into listContainer. Add, per-row save and per-row delete all post to
 * android/actionWifi under the same tag, actionwifi. The shared pendingAction field therefore
 * records which of them was sent last, and tells onServerResponse what to do next: fetch again
 * after add, remove the remembered row after delete, and nothing more after save.
 */
package melrovio.yemoney.wifi;

import melrovio.yemoney.R;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class WifiUnitsActivity extends AppCompatActivity implements ResponseListener {
   private LinearLayout listContainer;
   private String networkId;
   private String networkName;
   private String page;
   /**
    * Set just before each actionwifi request to add, save or delete. onServerResponse reads it to
    * choose the follow-up, because the reply itself carries only the tag actionwifi.
    */
   private String pendingAction;
   /**
    * Holds the row confirmed for deletion. It stays set after the row is removed and is replaced
    * only by the next delete.
    */
   private View pendingDeleteView;
   private EditText priceInput;
   private EditText nameInput;
   private Button saveButton;
   private DatabaseHelper sessionHelper;
   private String[] serverArgs;

   /**
    * An empty pendingAction makes an actionwifi reply show its message and stop, with no re-fetch
    * and no removal.
    */
   public WifiUnitsActivity() {
      this.networkId = "";
      this.networkName = "";
      this.page = "0";
      this.pendingAction = "";
   }

   public void setupViews() {
      AppHelper.setupActionBar(this, "فئات " + this.networkName + " | " + this.networkId, "wifiunits");
      this.sessionHelper = new DatabaseHelper(this);
      this.listContainer = this.findViewById(R.id.linparent);
      this.priceInput = this.findViewById(R.id.price);
      this.nameInput = this.findViewById(R.id.unit);
      this.saveButton = this.findViewById(R.id.btnsave);
      // The form's save button goes through addUnit, which checks both fields before sending
      // anything.
      this.saveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            WifiUnitsActivity.this.addUnit();
         }
      });
   }

   /**
    * For actionwifi, server errors are shown in a dialog. Every non-empty error is also toasted at
    * the end, including the fixed read-error message used when the reply is not valid JSON or
    * lacks success or error. With no error, getdatawifiunits rebuilds the list and actionwifi
    * shows the success text as a message.
    */
   @Override
   public void onServerResponse(String result, String action, String... parameters) {
      this.serverArgs = parameters;
      String error = "";
      try {
         JSONObject res = new JSONObject(result);
         String success = res.getString("success");
         error = res.getString("error");
         if(!error.equals("")) {
            if(action.equals("actionwifi")) {
               AppHelper.showMessageDialog(this, "", error);
            }
         }
         else {
            if(action.equals("getdatawifiunits")) {
               this.populateList(AppHelper.parseJsonData(res));
            }

            if(action.equals("actionwifi")) {
               AppHelper.showMessageDialog(this, "", success);
               // After add, the form is cleared and the whole list fetched again. This makes the
               // new unit appear with its server id, which that row's save and delete send as
               // unitid.
               if(this.pendingAction.equals("add")) {
                  this.nameInput.setText("");
                  this.priceInput.setText("");
                  this.fetchUnits();
               }

               // Add and save both end here; only delete goes on, removing the remembered row
               // locally without another fetch.
               if(!this.pendingAction.equals("delete")) {
                  return;
               }

               if(this.pendingDeleteView != null) {
                  try {
                     // Removing the stored view updates the list without a new request, and any
                     // exception from the removal is ignored.
                     this.listContainer.removeView(this.pendingDeleteView);
                  }
                  catch(Exception ignored) {
                  }
               }
            }
         }
      }
      catch(Exception e) {
         error = "خطأ اثناء قراءة البيانات";
      }

      if(!error.equals("")) {
         Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
      }
   }

   public void populateList(ArrayList<HashMap<String, String>> itemslist) {
      // An empty or null result leaves the existing rows in place and only shows a no-data toast.
      if(itemslist == null || itemslist.size() <= 0) {
         Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
      }
      else {

         // Clearing before adding means the fetch after an add replaces the list instead of
         // duplicating its rows.
         this.listContainer.removeAllViews();
         LayoutInflater inflater = this.getLayoutInflater();
         int i = 0;
         while(i < itemslist.size()) {
            HashMap map = (HashMap)itemslist.get(i);
            // unitId, row and the two text views are final so that this row's listeners capture
            // them. The save handler reads the text views when clicked, so whatever the user
            // edited in the row is what gets sent.
            final String unitId = (String)map.get("id");
            final View row = inflater.inflate(R.layout.layout_wifi_unit, null);
            Button save = row.findViewById(R.id.btnsave);
            Button delete = row.findViewById(R.id.btndelete);
            final TextView nameView = row.findViewById(R.id.unit);
            final TextView priceView = row.findViewById(R.id.price);
            nameView.setText((CharSequence)map.get("name"));
            priceView.setText((CharSequence)map.get("price"));
            save.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // pendingAction is set before the request starts, so it is already in place when
                  // the reply arrives.
                  WifiUnitsActivity.this.pendingAction = "save";
                  HashMap request = new HashMap();
                  request.put("isserver", "1");
                  request.put("networkid", WifiUnitsActivity.this.networkId);
                  request.put("action", "save");
                  request.put("unitid", unitId);
                  request.put("name", nameView.getText().toString());
                  request.put("price", priceView.getText().toString());
                  String[] urls = AppHelper.pairToArray("android/actionWifi", "POST");
                  ServerRequestTask serverRequestTask = new ServerRequestTask(WifiUnitsActivity.this, request, null, null, "actionwifi");
                  serverRequestTask.resultHandler = WifiUnitsActivity.this;
                  serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
               }
            });
            delete.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Deletion asks for confirmation first. Only the positive button sends the
                  // request, and the negative button just closes the dialog.
                  new AlertDialog.Builder(WifiUnitsActivity.this).setTitle("حذف").setMessage("هل انت متأكد انك ترغب في حذف الفئة؟").setIcon(R.drawable.ic_warning).setIcon(R.drawable.ic_warning).setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        // remember the whole row so it can be removed once the server confirms
                        WifiUnitsActivity.this.pendingDeleteView = row;
                        WifiUnitsActivity.this.pendingAction = "delete";
                        HashMap request = new HashMap();
                        request.put("isserver", "1");
                        request.put("networkid", WifiUnitsActivity.this.networkId);
                        request.put("action", "delete");
                        request.put("unitid", unitId);
                        String[] urls = AppHelper.pairToArray("android/actionWifi", "POST");
                        ServerRequestTask serverRequestTask = new ServerRequestTask(WifiUnitsActivity.this, request, null, null, "actionwifi");
                        serverRequestTask.resultHandler = WifiUnitsActivity.this;
                        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                     }
                  }).setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                     }
                  }).setIcon(android.R.drawable.ic_dialog_alert).show();
               }
            });
            this.listContainer.addView(row);
            ++i;
         }

      }
   }

   /**
    * The name is checked before the price, so with both empty only the name prompt appears, and
    * neither value is trimmed. Only when both are filled is pendingAction set to add and the
    * request sent; unlike save, it sends no unitid.
    */
   public void addUnit() {
      String unitName = this.nameInput.getText().toString();
      String price = this.priceInput.getText().toString();
      if(unitName.equals("")) {
         AppHelper.showMessageDialog(this, "", "من فضلك اكتب الفئة");
      }
      else if(price.equals("")) {
         AppHelper.showMessageDialog(this, "", "من فضلك اكتب سعر الفئة");
      }
      else {
         this.pendingAction = "add";
         HashMap map = new HashMap();
         map.put("isserver", "1");
         map.put("networkid", this.networkId);
         map.put("action", "add");
         map.put("name", unitName);
         map.put("price", price);
         String[] urls = AppHelper.pairToArray("android/actionWifi", "POST");
         ServerRequestTask serverRequestTask = new ServerRequestTask(this, map, null, null, "actionwifi");
         serverRequestTask.resultHandler = this;
         serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
      }
   }

   /**
    * The tag getdatawifiunits is what onServerResponse matches to rebuild the list, and page is
    * reset to "0" on each fetch.
    */
   public void fetchUnits() {
      HashMap map = new HashMap();
      map.put("isserver", "1");
      map.put("networkid", this.networkId);
      this.page = "0";
      String[] urls = AppHelper.pairToArray("android/getDataWifiUnits", "POST");
      ServerRequestTask serverRequestTask = new ServerRequestTask(this, map, null, null, "getdatawifiunits");
      serverRequestTask.resultHandler = this;
      serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      this.finish();
   }

   /**
    * Extras are read before setupViews because the title uses networkName. setupViews runs before
    * fetchUnits because the reply fills listContainer and the form fields must exist.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_wifi_units);
      Bundle extras = this.getIntent().getExtras();
      if(extras != null) {
         if(extras.get("netid") != null) {
            this.networkId = extras.getString("netid");
         }

         if(extras.get("netname") != null) {
            this.networkName = extras.getString("netname");
         }
      }

      this.setupViews();
      this.fetchUnits();
   }

   /**
    * Repeats the full fetch; rows are replaced only when the server returns at least one unit.
    */
   public void refreshMyData() {
      this.fetchUnits();
   }
}
