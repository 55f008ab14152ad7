/*
 * Shows the units of one WiFi network as rows fetched from the server, and sends taps on each row
 * to card screens. onCreate reads the network id and name from the launching intent. setupViews
 * then builds the action bar and finds the list container, and fetchGalleryData posts the network
 * id in the background. The reply reaches onServerResponse, which passes the parsed rows to
 * populateList. Each row has four click targets that open PutCardsWifiActivity or
 * WifiCardsActivity with that row's ids, and refreshMyData repeats the fetch.
 */
package melrovio.yemoney.wifi;

import melrovio.yemoney.R;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WifiGallaryActivity extends AppCompatActivity implements ResponseListener {
   private LinearLayout listContainer;
   private String networkId;
   private String networkName;
   private String page;
   private DatabaseHelper sessionHelper;
   private String[] serverArgs;

   /**
    * The network id and name default to empty strings, so the title and the request still build
    * when the intent lacks them.
    */
   public WifiGallaryActivity() {
      this.networkId = "";
      this.networkName = "";
      this.page = "0";
   }

   public void setupViews() {
      AppHelper.setupActionBar(this, this.networkName + " | " + this.networkId, "wifigallarary");
      this.sessionHelper = new DatabaseHelper(this);
      this.listContainer = this.findViewById(R.id.linparent);
   }

   /**
    * Only a reply tagged getdatawifigallaray with an empty error field fills the list and returns.
    * A non-empty server error is toasted as sent. A reply that is not JSON, or lacks the success
    * or error key, throws from getString and is replaced by a fixed read-error message before the
    * toast.
    */
   @Override
   public void onServerResponse(String result, String action, String... parameters) {
      this.serverArgs = parameters;
      String error = "";
      try {
         JSONObject res = new JSONObject(result);
         String success = res.getString("success");
         error = res.getString("error");
         if(error.equals("")) {
            if(action.equals("getdatawifigallaray")) {
               this.populateList(AppHelper.parseJsonData(res));
               return;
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
      // Clearing first means a refresh replaces the rows rather than adding to them, and a null or
      // empty result leaves the container empty with a no-data toast.
      this.listContainer.removeAllViews();
      if(itemslist == null || itemslist.size() <= 0) {
         Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
      }
      else {
         LayoutInflater inflater = this.getLayoutInflater();
         int i;
         for(i = 0; i < itemslist.size(); ++i) {
            HashMap<String, String> map = itemslist.get(i);
            // Each row's values are copied into locals that its own click listeners capture, so
            // every row opens screens for its own unit and not the last one in the loop.
            String unitid = map.get("unit_id");
            final String netId = map.get("network_id");
            // Inflating with a null parent gives a new row view for each item, which is attached
            // to listContainer at the end of the iteration.
            View mainrow = inflater.inflate(R.layout.layout_wifi_galarry_item, null);
            Button button = mainrow.findViewById(R.id.btnadd);
            TextView rem = mainrow.findViewById(R.id.txtrem);
            TextView unit = mainrow.findViewById(R.id.txtunit);
            TextView paid = mainrow.findViewById(R.id.txtpaid);
            rem.setText(map.get("avail_qty") + " الباقي في");
            unit.setText("فئة " + map.get("unit_name"));
            paid.setText("تم بيع " + map.get("paid_qty"));
            final String unitname = map.get("unit_name");
            final String status = map.get("status");
            // The add button opens PutCardsWifiActivity, and the three text views below open
            // WifiCardsActivity, all with the same netid, unitid, netname and unitname extras.
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent i = new Intent();
                  i.putExtra("netid", netId);
                  i.putExtra("unitid", unitid);
                  i.putExtra("netname", WifiGallaryActivity.this.networkName);
                  i.putExtra("unitname", unitname);
                  i.setClass(WifiGallaryActivity.this, PutCardsWifiActivity.class);
                  WifiGallaryActivity.this.startActivity(i);
               }
            });
            unit.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent i = new Intent();
                  i.putExtra("netid", netId);
                  i.putExtra("unitid", unitid);
                  i.putExtra("netname", WifiGallaryActivity.this.networkName);
                  i.putExtra("unitname", unitname);
                  i.setClass(WifiGallaryActivity.this, WifiCardsActivity.class);
                  WifiGallaryActivity.this.startActivity(i);
               }
            });
            // Tapping the sold count passes status "1" and tapping the remaining count passes
            // status "0", while tapping the unit name passes no status.
            paid.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent i = new Intent();
                  i.putExtra("netid", netId);
                  i.putExtra("unitid", unitid);
                  i.putExtra("netname", WifiGallaryActivity.this.networkName);
                  i.putExtra("unitname", unitname);
                  i.putExtra("status", "1");
                  i.setClass(WifiGallaryActivity.this, WifiCardsActivity.class);
                  WifiGallaryActivity.this.startActivity(i);
               }
            });
            rem.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent i = new Intent();
                  i.putExtra("netid", netId);
                  i.putExtra("unitid", unitid);
                  i.putExtra("netname", WifiGallaryActivity.this.networkName);
                  i.putExtra("unitname", unitname);
                  i.putExtra("status", "0");
                  i.setClass(WifiGallaryActivity.this, WifiCardsActivity.class);
                  WifiGallaryActivity.this.startActivity(i);
               }
            });
            this.listContainer.addView(mainrow);
         }
      }
   }

   /**
    * Posts isserver and networkid to android/getDataWifiGallary on the thread pool executor. The
    * tag getdatawifigallaray is what onServerResponse matches, so the two strings must change
    * together, and setting resultHandler to this routes the reply back here.
    */
   public void fetchGalleryData() {
      HashMap map = new HashMap();
      map.put("isserver", "1");
      map.put("networkid", this.networkId);
      this.page = "0";
      String[] urls = AppHelper.pairToArray("android/getDataWifiGallary", "POST");
      ServerRequestTask serverRequestTask = new ServerRequestTask(this, map, null, null, "getdatawifigallaray");
      serverRequestTask.resultHandler = this;
      serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      this.finish();
   }

   /**
    * Extras are read before setupViews because the action bar title uses networkName. setupViews
    * runs before fetchGalleryData because the reply writes into listContainer, which setupViews
    * assigns.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_wifi_gallary);
      Bundle extras = this.getIntent().getExtras();
      if(extras != null) {
         // Each extra replaces the default only when present, so a missing netid or netname keeps
         // the empty string.
         if(extras.get("netid") != null) {
            this.networkId = extras.getString("netid");
         }

         if(extras.get("netname") != null) {
            this.networkName = extras.getString("netname");
         }
      }

      this.setupViews();
      this.fetchGalleryData();
   }

   /**
    * Repeats the full fetch, so the list is rebuilt from the server.
    */
   public void refreshMyData() {
      this.fetchGalleryData();
   }
}
