/*
 * Shows and edits the user's automatic top-up requests and lists past top-up operations, each in
 * its own tab of one scrolling screen. onCreate puts a blank entry row on the requests tab and
 * sends two POST requests, one for saved requests and one for past operations. Every server reply
 * comes back through onServerResponse, which picks a handler by the request tag. Those handlers
 * build one inflated row per record. The add and delete flows remember the row they act on in a
 * field, so the reply handler can clear or remove it.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers itself as the ResponseListener of every request it starts, so all server replies for
 * this screen arrive in one method.
 */
public class SadidliActivity extends AppCompatActivity implements ResponseListener {
 
    private TextView requestsTab, opsTab;
    private LinearLayout requestsLayout, opsLayout;
    /**
     * pendingRow is set only when the add row's save button passes validation, and deletingRow
     * only when a delete is tapped; each holds just the most recent row, which the matching reply
     * handler then clears or removes.
     */
    private View pendingRow, deletingRow;
    private ScrollView scrollView;
    /**
     * Keeps the last list passed to showRequests, including an empty one.
     */
    private ArrayList<HashMap<String, String>> requestList;

    /**
     * Must run after setContentView, because every lookup here searches the inflated activity
     * layout.
     */
    public void initViews() {
        scrollView = (ScrollView) findViewById(R.id.scroll);
        requestsTab = (TextView) findViewById(R.id.requests);
        opsTab = (TextView) findViewById(R.id.ops);
        requestsLayout = (LinearLayout) findViewById(R.id.linrequests);
        opsLayout = (LinearLayout) findViewById(R.id.linops);
        // Starts with the requests tab highlighted, using the same colour that switchbtns gives
        // the active tab.
        requestsTab.setBackgroundColor(Color.parseColor("#c1bfbf"));
    }

    /**
     * Sends one mutation of a request row to the server; the action name is also used as the task
     * tag, so onServerResponse can tell add, update and delete replies apart. Unused fields are
     * sent as empty strings; for example, delete sends only action and id.
     */
    public void sendAction(String actionType, String mobile, String minBalance, String rowId, String amount) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", actionType);
        params.put("mobile", mobile);
        params.put("balance", minBalance);
        params.put("id", rowId);
        params.put("amount", amount);
        String[] urls = AppHelper.pairToArray("android/getDataSadidli", "POST");
        ServerRequestTask rTask = new ServerRequestTask(this, params,null, null, actionType);
        rTask.resultHandler = this;
        rTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Routes a reply by tag. A reply fails when its success field is empty or its error field is
     * not; the add, update and delete tags then show the server error in a dialog. Whatever is
     * left in error at the end, from the server, a parse failure or no network, is also shown as a
     * toast.
     */
    @Override
    public void onServerResponse(String response, String Tag, String...args) {
        String error="";
        // Checks connectivity only when the reply arrives, so with no network the content of the
        // response is ignored and only the connection message is shown.
        if (AppHelper.isNetworkAvailable(this)) {
            try {
                JSONObject jsonObj=new JSONObject(response);
                String success = jsonObj.getString("success");
                error=jsonObj.getString("error");
                if(success.equals("") || !error.equals("")){
                    if(Tag.equals("addreq")) {
                        AppHelper.showMessageDialog(this, "", error);
                    }
                    if(Tag.equals("updatereq")) {
                        AppHelper.showMessageDialog(this, "", error);
                    }
                    if(Tag.equals("delreq")){
                        AppHelper.showMessageDialog(this, "", error);
                    }
                } else {
                    if(Tag.equals("getsadidli")){
                        showRequests(AppHelper.parseJsonData(jsonObj));
                    }
                    if(Tag.equals("addreq")) {
                        AppHelper.showMessageDialog(this, "", success);
                        // Clears the add row's inputs so the blank row can take another request,
                        // then redraws the request list from the same reply.
                        EditText tel = (EditText) pendingRow.findViewById(R.id.tel);
                        EditText balance = (EditText) pendingRow.findViewById(R.id.balance);
                        EditText amount = (EditText) pendingRow.findViewById(R.id.amount);
                        balance.setText("");
                        tel.setText("");
                        amount.setText("");
                        showRequests(AppHelper.parseJsonData(jsonObj));
                    }
                    if(Tag.equals("updatereq")) {
                        AppHelper.showMessageDialog(this, "", success);
                    }
                    if(Tag.equals("delreq")){
                        AppHelper.showMessageDialog(this, "", success);
                        // Removes the row recorded at tap time; a view that is no longer in the
                        // layout is simply left alone by removeView.
                        requestsLayout.removeView(deletingRow);
                    }
                    if(Tag.equals("getopsadidli")){
                        showOperations(AppHelper.parseJsonData(jsonObj));
                    }
                }
                
            } catch (Exception e) {
                // Reached on invalid JSON or when success or error is missing, so a malformed
                // reply always ends in the generic read-error toast.
                error = "خطأ اثناء قراءة البيانات" ;
                e.printStackTrace();
            }
        } else {
             error = "خطأ: يجب الاتصال بالانترنت" ;
        }
        if(! error.equals("")) {
            Toast.makeText(this, "" + error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds one row per operation to the operations tab without clearing it first. An empty list
     * shows a dialog and adds nothing.
     */
    public void showOperations(ArrayList<HashMap<String, String>> operations) {
        if(operations.size()<= 0){
             AppHelper.showMessageDialog(this, "", "لا يوجد لديك عمليات سدديلي بعد!");
             return;
        }
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < operations.size(); i++) {
            final HashMap<String, String> item = operations.get(i);
            // Inflated with no parent, so the row takes its final layout parameters from opsLayout
            // when it is added.
            View row = inflater.inflate(R.layout.item_ops_sadidli, null);
            EditText opid = (EditText) row.findViewById(R.id.opid);
            EditText reqid = (EditText) row.findViewById(R.id.reqid);
            EditText datetime = (EditText) row.findViewById(R.id.datetime);
            EditText balance = (EditText) row.findViewById(R.id.balance);
            // Shows the balance before and after the top-up joined by an arrow; before 500 and
            // after 1500 give "500=>1500".
            String balanceText = item.get("before_balance") + "=>" + item.get("after_balance");
            balance.setText(balanceText);
            // Keeps the first 16 characters of the timestamp; a value shorter than that throws,
            // and so does a missing one.
            datetime.setText(item.get("date_created")
                    .substring(0, 16));
            reqid.setText(item.get("req_id"));
            opid.setText(item.get("item_id"));
            LinearLayout linopid = (LinearLayout) row.findViewById(R.id.linopid);
            // Copied into a final local so the click listener below can still reach it after the
            // loop moves on.
            final String reqId = item.get("req_id");
            linopid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Opens the detail screen for this operation, keyed by the operation's
                    // item_id.
                    intent.putExtra("opitem_id", item.get("item_id"));
                    intent.setClass(SadidliActivity.this, DetailActivity.class);
                    startActivity(intent);
                    return;
                }
            });
            LinearLayout linreqid = (LinearLayout) row.findViewById(R.id.linreqid);
            linreqid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches to the requests tab first, then finds the request row whose view id
                    // equals this operation's request id (showRequests sets that id), so request
                    // 42 jumps to the row with id 42.
                    requestsTab.performClick();
                    Integer id = Integer.parseInt(reqId);
                    final View targetView = findViewById(id);
                    if (targetView != null) {
                        // The scroll is delayed briefly so the tab switch can lay out before the
                        // target's Y position is read; when no row has that id, nothing scrolls.
                        scrollView.postDelayed(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, (int)(targetView.getY()));
                            }
                        }, 100);
                    }
                    return;
                }
            });
            opsLayout.addView(row);
        }
    }

    /**
     * Asks for all saved requests; the reply is handled under the getsadidli tag.
     */
    public void loadRequests() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "getdatareq");
        String[] urls = AppHelper.pairToArray("android/getDataSadidli", "POST");
        ServerRequestTask rTask = new ServerRequestTask(this, params,null,null, "getsadidli");
        rTask.resultHandler = this;
        rTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Adds one editable row per saved request after whatever rows are already in requestsLayout,
     * then makes the tab visible. An empty list shows a dialog and returns before the tab is made
     * visible.
     */
    public void showRequests(ArrayList<HashMap<String, String>> requests) {
         requestList= requests;
         if(requests.size()<= 0){
             AppHelper.showMessageDialog(this, "", "لا يوجد لديك طلبات سدديلي بعد!");
             return;
         }
         LayoutInflater inflater = getLayoutInflater();
         for (int i = 0; i < requests.size(); i++) {
              HashMap<String, String> item = requests.get(i);
              // Final so the save and delete listeners can read this row's fields when they are
              // tapped.
              final View row = inflater.inflate(R.layout.item_sadidli, null);
              EditText tel = (EditText) row.findViewById(R.id.tel);
              EditText minbalance = (EditText) row.findViewById(R.id.balance);
              EditText amount = (EditText) row.findViewById(R.id.amount);
              tel.setText(item.get("mobile"));
              minbalance.setText(item.get("balance"));
              amount.setText(item.get("amount"));

              TextView save = (TextView) row.findViewById(R.id.save);
              TextView del = (TextView) row.findViewById(R.id.del);
              final String id = item.get("id");

              save.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View view) {
                      // Reads the fields when the save button is tapped, not when the row is
                      // built, so any edits the user made are sent.
                      EditText telNo = (EditText) row.findViewById(R.id.tel);
                      EditText minbalance = (EditText) row.findViewById(R.id.balance);
                      String tel = telNo.getText().toString();
                      String balance = minbalance.getText().toString();
                      String amount = ((EditText) row.findViewById(R.id.amount)).getText().toString();
                      // Checks run in order: phone present, phone at least 8 characters, then
                      // minimum balance present. Amount is not checked on update.
                      if(tel.equals("")){
                           AppHelper.showMessageDialog(SadidliActivity.this, "", "اكتب رقم الهاتف");
                           return;
                      }
                      if(tel.length()<8){
                           AppHelper.showMessageDialog(SadidliActivity.this, "", "رقم الهاتف غير صحيح");
                           return;
                      }
                      if(balance.equals("")){
                           AppHelper.showMessageDialog(SadidliActivity.this, "", "اكتب الحد الادنى للرصيد المتبقي");
                           return;
                      }
                      sendAction("updatereq", tel, balance, id, amount);
                      return;
                 }
              });
              // the request id becomes the view id so the operations tab can scroll to it
              row.setId( Integer.parseInt(id));
              del.setOnClickListener(new View.OnClickListener()
              {
                   @Override
                   public void onClick(View view) {
                        // Records the row before sending, because the reply handler removes
                        // deletingRow and has no other link to this row.
                        deletingRow= row;
                        sendAction("delreq", "", "", id,"");
                        return;
                   }
              });
              requestsLayout.addView(row);
        }
        requestsLayout.setVisibility(View.VISIBLE);  
    }

    public void loadOperations() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("action", "getopsadidli");
        String[] urls = AppHelper.pairToArray("android/getDataSadidli", "POST");
        ServerRequestTask rTask = new ServerRequestTask(this, params,null, null, "getopsadidli");
        rTask.resultHandler = this;
        rTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Builds the blank row for adding a request from the same layout as saved rows, with the save
     * label changed and delete hidden, because there is nothing to delete yet.
     */
    public void addNewRequestRow() {
        LayoutInflater inflater = getLayoutInflater();
        final View row = inflater.inflate(R.layout.item_sadidli, null);
        final EditText tel = (EditText) row.findViewById(R.id.tel);
        final EditText minbalance = (EditText) row.findViewById(R.id.balance);
        TextView save = (TextView) row.findViewById(R.id.save);
        save.setText("اضافة");
        TextView del = (TextView) row.findViewById(R.id.del);
        del.setVisibility(View.GONE);
        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void  onClick(View view) {
                 EditText tel = (EditText) row.findViewById(R.id.tel);
                 EditText minbalance = (EditText) row.findViewById(R.id.balance);
                 EditText amountField = row.findViewById(R.id.amount);
                 String phone = tel.getText().toString();
                 String balance = minbalance.getText().toString();
                 String amount = amountField.getText().toString();
                 // The add flow checks phone, amount, phone length and minimum balance in that
                 // order, stopping at the first failure with a dialog.
                 if(phone.equals("")){
                     AppHelper.showMessageDialog(SadidliActivity.this, "", "اكتب رقم الهاتف");
                     return;
                 }
                 if (amount.equals("")) {
                     AppHelper.showMessageDialog(SadidliActivity.this, "", "اكتب المبلغ المطلوب لتسديد الرقم");
                     return;
                 }
                 if(phone.length()<8){
                     AppHelper.showMessageDialog(SadidliActivity.this, "", "رقم الهاتف غير صحيح");
                     return;
                 }
                 if(balance.equals("")){
                     AppHelper.showMessageDialog(SadidliActivity.this, "", "اكتب الحد الادنى للرصيد المتبقي");
                     return;
                 }
                 // Recorded only after validation passes, so the addreq reply always clears the
                 // row that actually sent it.
                 pendingRow= row;
                 sendAction("addreq", phone,balance,"", amount);
           }
        });
        requestsLayout.addView(row);
    }

     @Override
     public void onBackPressed() {
         super.onBackPressed();
         this.finish();
         // Plays the slide animations as the activity closes.
         overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
     }

     @Override
     protected void onCreate(Bundle savedInstanceState)  {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_sadidli);
         AppHelper.setupActionBar(this, "سدديلي" , "");
         initViews();
         // Added before the load calls, and the load replies arrive later from a background task,
         // so the blank entry row stays first in the requests layout.
         addNewRequestRow();
         // Both loads run at once on the thread pool, so either reply may arrive first.
         loadRequests();
         loadOperations();
      }

      /**
       * Shows a help dialog picked by the tapped view's tag: minbalance, amt or bafb. Any other
       * tag shows nothing.
       */
      public void showInfo(View v)  {
          String tag = v.getTag().toString();
          String msg = "";
          if(tag.equals("minbalance")) {
              msg = "يجب كتابة الحد الادنى للرصيد المتبقي للرقم،" +
                      " عند تجاوز هذا الحد يعمل النظام على تسديد الرقم بالمبلغ المحدد بشكل آلي." +
                      " الحد الادنى بالنسبة للانترنت الارضي هو عدد القيقا مثل 1 قيقا.";
          } else if(tag.equals("amt")) {
              msg = "المبلغ المطلوب لتسديد الرقم عند تجاوز الحد الادنى للرصيد المتبقي";
          } else if(tag.equals("bafb")) {
             msg = "يتم عرض الرصيد المتبقي قبل تنفيذ عملية التسديد => الرصيد بعد عملية التسديد";
          } else {
             return;
          }
          AppHelper.showMessageDialog(this, "تعليمات", msg);
      }

      /**
       * Shows one tab's layout and hides the other, based on the tapped view's tag. Any tag other
       * than req selects operations. The active tab gets the grey colour and the other goes back
       * to the primary colour.
       */
      public void switchbtns(View v) {
        TextView otherTab=null;
        String tag = v.getTag().toString();
        if(tag.equals("req")) {
            requestsLayout.setVisibility(View.VISIBLE);
            opsLayout.setVisibility(View.GONE);
            requestsTab.setBackgroundColor(Color.parseColor("#c1bfbf"));
            otherTab= opsTab;
        } else {
             requestsLayout.setVisibility(View.GONE);
             opsLayout.setVisibility(View.VISIBLE);
             opsTab.setBackgroundColor(Color.parseColor("#c1bfbf"));
             otherTab= requestsTab;
        }
        otherTab.setBackgroundColor(ContextCompat.getColor(this,R.color.colorPrimary));
    }
}
