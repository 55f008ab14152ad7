/*
 * Shows the cards of one Wi-Fi network, optionally narrowed to a unit and a status, in pages
 * loaded as the user scrolls, and lets each card be deleted. onCreate reads these filters from the
 * intent extras, builds the header and scroll listener in setupViews, then calls loadCards for the
 * first page. loadCards sends lastCardId as the paging cursor and clears hasMore. showCards
 * appends rows, moves lastCardId to the last row's id and sets hasMore again when a page holds at
 * least 100 cards. The scroll listener calls loadCards only while hasMore is true. Deleting stores
 * the row in pendingView and posts "delcard", and onServerResponse removes that row once the
 * server reports success.
 */
package melrovio.yemoney.wifi;

import melrovio.yemoney.R;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class WifiCardsActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout  container;
   
    private DatabaseHelper  helper;
    private String lastid = "0";

    private String[] serverArgs;
    private String networkId = "";
    private String networkName = "";
    private String statusFilter = "";
    private String unitId = "";
    private ScrollView scrollView;
    private View pendingView;
    private String unitName = "";
    /**
     * Id of the last card shown, sent as "lastid". A value of "" or "0" makes the next non-empty
     * result start a fresh list.
     */
    private String lastCardId = "";
    /**
     * Gates scroll-triggered loads: it is false while a request is pending and after a page of
     * fewer than 100 cards.
     */
    private boolean hasMore = false;

    public WifiCardsActivity() {

    }


    public void setupViews() {
        String headertitle = "كروت | "+networkName;
        // The unit segment is added only when a unit name came in through the extras.
        if (!unitName.equals("")) {
            headertitle = headertitle + " | " + unitName;
        }
        AppHelper.setupActionBar(this, headertitle, "cardsmynetwork");
        helper = new DatabaseHelper(this);
        container = findViewById(R.id.linparent);
        scrollView = (ScrollView) findViewById(R.id.scrollview);

        // Fires on every scroll step. canScrollVertically(1) is false only at the bottom, and
        // repeated events there start no new request once loadCards has cleared hasMore.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        // reached the bottom: load the next page if one may follow
                        if (scrollView.canScrollVertically(1) == false) {
                            if (hasMore) {
                                loadCards();
                            }
                        }

                        scrollView.canScrollVertically(-1);
                    }
                });
    }

    @Override
    public void onServerResponse(String result, String action, final String... args) {
        serverArgs = args;
        String error;
        try {
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            error = response.getString("error");

            if (error.equals("")) {
                // Two action tags share this handler: "getdatawifi" for pages and "actionwifi" for
                // deletions, matching the tags given to ServerRequestTask in loadCards and in the
                // delete dialog.
                if (action.equals("getdatawifi")) {

                    ArrayList<HashMap<String, String>> data = AppHelper.parseJsonData(response);
                    showCards(data);
                }
                if (action.equals("actionwifi")) {
                    AppHelper.showMessageDialog(this, "", success);
                    // pendingView holds a single view, so only the row from the latest confirmed
                    // delete is removed. An error leaves the row in place and shows the error in a
                    // dialog and a toast.
                    if (pendingView != null) {
                        try {
                            container.removeView(pendingView);
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                if (action.equals("actionwifi")) {
                    AppHelper.showMessageDialog(this, "", error);
                }

            }

        } catch (Exception e) {
            error = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        if (!error.equals("")) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    public void showCards(ArrayList<HashMap<String, String>> cards) {
        // An empty page returns before any clearing or hasMore update, so the rows already shown
        // stay and hasMore stays false, which ends scroll paging.
        if (cards == null || cards.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات ", Toast.LENGTH_LONG).show();

            return;
        }

        // A first page or a refresh replaces the list; later pages are appended below it.
        if (lastCardId.equals("") || lastCardId.equals("0")) {
            container.removeAllViews();
        }

        LayoutInflater inflater = getLayoutInflater();

        for (int i = 0; i < cards.size(); i++) {

            HashMap<String, String> item = cards.get(i);
            final String cardId = item.get("id");

            final View cardItem = inflater.inflate(R.layout.layout_wifi_card_item, null);

            TextView deleteBtn = cardItem.findViewById(R.id.btndelete);
            TextView tvstatus = cardItem.findViewById(R.id.tvstatus);
            TextView tvunit = cardItem.findViewById(R.id.tvunit);
            TextView tvnumcard = cardItem.findViewById(R.id.tvnumcard);

            String cardnum = item.get("username");
            String password = item.get("password");
            // A card without a username is labelled with its password: username "" and password
            // "7788" shows "الرقم:7788".
            if (cardnum.equals("") && !password.equals("")) {
                cardnum = password;
            }
            tvnumcard.setText("الرقم:"+cardnum);
            tvunit.setText("فئة: "+item.get("unitname"));
            String statusTitle = "لم يبتاع";
            String statusnum = item.get("status");//1 تم البيع
            // Only status "1" gets the sold label; any other value shows the unsold one.
            if (statusnum.equals("1")) {
                statusTitle = "ابتاع";
            }
            tvstatus.setText(statusTitle);
            deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(WifiCardsActivity.this)
                            .setTitle("حذف")
                            .setMessage("هل انت متأكد انك ترغب في حذف الكرت؟")
                            .setIcon(R.drawable.ic_warning)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton("موافق", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Set only when the user confirms, so cancelling leaves
                                    // pendingView at its previous value.
                                    pendingView = cardItem;

                                    HashMap<String, String> data = new HashMap<>();
                                    data.put("isserver", "1");
                                    data.put("networkid", networkId);
                                    data.put("action", "delcard");
                                    data.put("unitid", unitId);
                                    data.put("cardid", cardId);

                                    String[] appurl = AppHelper.pairToArray("android/actionWifi", "POST");


                                    ServerRequestTask serverRequestTask = new ServerRequestTask(WifiCardsActivity.this, data, null, null, "actionwifi");
                                    serverRequestTask.resultHandler = WifiCardsActivity.this;
                                    serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);

                                }
                            })
                            .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });
            // Updated for each row, so after the loop it holds the id of the page's last card,
            // which the next loadCards sends as the cursor.
            lastCardId = item.get("id");
            container.addView(cardItem);
        }
        // a full page means more cards may follow
        if (cards.size() >= 100) {
            // A 100-card page lets reaching the bottom fetch the next page. A 99-card page leaves
            // hasMore false from loadCards, so paging stops.
            hasMore = true;
        }

    }

    public void loadCards() {
        HashMap<String, String> data = new HashMap<>();
        data.put("isserver", "1");
        data.put("networkid", networkId);
        data.put("unitid", unitId);
        // The cursor and status filter are sent as empty strings when unset.
        data.put("lastid", lastCardId);
        data.put("status", statusFilter);

        // Cleared before sending, so further scroll events at the bottom do not start duplicate
        // requests until showCards decides again.
        hasMore = false;

        String[] appurl = AppHelper.pairToArray("android/getDataWifi", "POST");

        ServerRequestTask serverRequestTask = new ServerRequestTask(this, data, null, null, "getdatawifi");
        serverRequestTask.resultHandler = this;
        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appurl);

    }


    /**
     * Resetting the cursor makes the next non-empty result clear the container and start over from
     * the first page.
     */
    public void refreshMyData() {
        lastCardId = "";
        loadCards();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_cards);

        // Extras are read before setupViews, which builds the header from networkName and
        // unitName, and before loadCards, which sends the ids and status.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("netid") != null) {
                networkId = extras.getString("netid");
            }
            if (extras.get("netname") != null) {
                networkName = extras.getString("netname");
            }
            if (extras.get("unitid") != null) {
                unitId = extras.getString("unitid");
            }
            if (extras.get("unitname") != null) {
                unitName = extras.getString("unitname");
            }
            if (extras.get("status") != null) {
                statusFilter = extras.getString("status");
            }

        }
        setupViews();
        loadCards();
    }

}
