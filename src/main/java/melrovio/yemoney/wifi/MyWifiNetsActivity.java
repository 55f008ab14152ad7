/*
 * Lists the user's Wi-Fi networks fetched from the server and lets the user open screens for each
 * one. onCreate sets up the action bar and container, then loadNetworks posts a request tagged
 * "getmywifinets". The reply arrives in onServerResponse, which parses the rows through
 * AppHelper.parseJsonData and hands them to showNetworks. showNetworks rebuilds the container with
 * one inflated row per network, and each row's three buttons start WifiCardsActivity,
 * WifiGallaryActivity or WifiUnitsActivity with that network's "netid" and "netname" extras. An
 * empty list, a server error or an unreadable reply ends in a dialog, a toast or both instead of
 * rows.
 */
package melrovio.yemoney.wifi;

import melrovio.yemoney.R;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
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

public class MyWifiNetsActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout  container;
   
    private DatabaseHelper  helper;
    private String lastid = "0";

    private String[] serverArgs;

    public MyWifiNetsActivity() {

    }

    public void setupViews() {
        AppHelper.setupActionBar(this, "معرض شبكاتي", "mywifinets");
        helper = new DatabaseHelper(this);
        container = (LinearLayout) findViewById(R.id.linparent);

    }

    /**
     * The action must equal the tag given to ServerRequestTask in loadNetworks, or the reply is
     * not acted on. A non-empty "error" shows the empty-gallery dialog and then also toasts that
     * error text. A body that is not JSON, or lacks "success" or "error", throws into the catch,
     * which toasts the reading-error message instead.
     */
    @Override
    public void onServerResponse(String result, String action, final String... args) {
        serverArgs = args;
        String error;
        try {
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            error = response.getString("error");

            if (error.equals("")) {
                if (action.equals("getmywifinets")) {

                    ArrayList<HashMap<String, String>> data = AppHelper.parseJsonData(response);
                    showNetworks(data);
                }   } else {
                if (action.equals("getmywifinets")) {
                    AppHelper.showMessageDialog(this, "", "في معرضك لا يوجد بعد شبكات واي فاي! تواصل مع الادارة اذا كنت ترغب في اضافة شبكة الواي فاي الخاصة بك الى حسابك\nمن خلال هذا القسم ستتمكن من التحكم وإدارة شبكات الواي فاي الخاصة بك بشكل كامل. مثل تحديد الفئات والاسعار لكل شبكة، اضافة كروت الشبكات، ومعرفة تقارير كل شبكة!");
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
        // A null or empty list returns before removeAllViews, so any rows already on screen stay
        // in place alongside the dialog and toast.
        if (networks == null || networks.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();
            AppHelper.showMessageDialog(this, "", "في معرضك لا يوجد بعد شبكات واي فاي! تواصل مع الادارة اذا كنت ترغب في اضافة شبكة الواي فاي الخاصة بك الى حسابك\nمن خلال هذا القسم ستتمكن من التحكم وإدارة شبكات الواي فاي الخاصة بك بشكل كامل. مثل تحديد الفئات والاسعار لكل شبكة، اضافة كروت الشبكات، ومعرفة تقارير كل شبكة!");

            return;
        }

        // Clearing first makes every load a full rebuild rather than appending duplicate rows.
        container.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < networks.size(); i++) {

            HashMap<String, String> item = networks.get(i);
            // These are copied into final locals so each row's listeners keep that row's values;
            // the third row's buttons always send the third network's id.
            final String id = item.get("id");
            final String name = item.get("name");

            View netitem = inflater.inflate(R.layout.layout_item_wifif_network, null);

            TextView title = (TextView) netitem.findViewById(R.id.title);
            TextView idnet = (TextView) netitem.findViewById(R.id.idnet);
            title.setText(item.get("name"));
            idnet.setText("رقم الشبكة: "+item.get("id"));

            Button reportbtn = (Button) netitem.findViewById(R.id.btnreport);
            Button cardsbtn = (Button) netitem.findViewById(R.id.btncards);
            Button unitsbtn = (Button) netitem.findViewById(R.id.btnunits);
            // All three buttons send the same two extras, so each target screen reads "netid" and
            // "netname" to know which network it serves.
            cardsbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("netid", id);
                    intent.putExtra("netname", name);

                    intent.setClass(MyWifiNetsActivity.this, WifiCardsActivity.class);

                    startActivity(intent);
                }
            });
            reportbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("netid", id);
                    intent.putExtra("netname", name);
                    intent.setClass(MyWifiNetsActivity.this, WifiGallaryActivity.class);

                    startActivity(intent);

                }
            });
            unitsbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.putExtra("netid", id);
                    intent.putExtra("netname", name);

                    intent.setClass(MyWifiNetsActivity.this, WifiUnitsActivity.class);

                    startActivity(intent);
                }
            });

            container.addView(netitem);
        }

    }

    public void loadNetworks() {
        HashMap<String, String> data = new HashMap<>();
        data.put("isserver", "1");

        lastid = "0";
        // The path and method pair becomes the task's execute argument; the only form field is
        // "isserver"="1", and no network id is sent from here.
        String[] appurl = AppHelper.pairToArray("android/getDataMyWifiNets", "POST");

        ServerRequestTask serverRequestTask = new ServerRequestTask(this, data, null, null, "getmywifinets");
        serverRequestTask.resultHandler = this;
        // Running on the shared thread pool means this request does not queue behind other
        // AsyncTasks.
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);

    }



    public void gotokabina(View v) {
        Intent intent = new Intent();
        intent.setClass(this, KabinaWifi.class);

        startActivity(intent);
    }

    /**
     * Reloads the whole list; showNetworks replaces the old rows when the result is non-empty.
     */
    public void refreshMyData() {
        loadNetworks();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews so findViewById finds linparent. setupViews
        // must run before loadNetworks so container is set when the reply arrives.
        setContentView(R.layout.activity_my_wifi_nets);

        setupViews();
        loadNetworks();
    }

}
