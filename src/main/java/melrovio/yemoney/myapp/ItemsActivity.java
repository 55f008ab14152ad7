/*
 * Shows a paged list of operations for one user, filtered by phone, date range and service.
 * loadItems sends the current filters and the lastId cursor through AppHelper.uploadFiles with
 * this activity as the callback. onResult parses the reply, and showItems appends one row per item
 * and moves lastId to the id of the last row. A scroll listener loads the next page at the bottom
 * of the list, guarded by hasMore and loading. refresh and the search popup clear the list and
 * reset the cursor before reloading, and pending items get a button that sends a "banitem"
 * request.
 */
package melrovio.yemoney.myapp;

import melrovio.yemoney.DetailActivity;
import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ItemsActivity extends AppCompatActivity implements ResponseCallback {
    private LinearLayout itemsLayout;
    private ScrollView scrollView;
    private TextView usernameView;
    /**
     * Paging cursor: "0" asks for the first page, and showItems sets it to the id of each row it
     * appends, so it ends at the last one.
     */
    private String lastId = "0";
    /**
     * Set true only when the last page held at least 40 rows, which is taken to mean more may
     * follow.
     */
    private boolean hasMore = false;
    /**
     * Set in loadItems and cleared in onResult only for "getitems", so the scroll listener cannot
     * start a second page request while one is pending.
     */
    private boolean loading = false;
    private String dateFrom = "";
    private String dateTo = "";
    private String tel = "";
    private String service = "";
    /**
     * Sent as "userid" in every query; stays "0" when the intent carries no extra.
     */
    private String userId = "0";
    private View searchView;
    private PopupWindow searchPopup;
    /**
     * Holds the service keys in spinner order, shifted by one because the spinner's first entry is
     * a placeholder.
     */
    private ArrayList<String> serviceKeys;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_items);
        getSupportActionBar().hide();
        AppHelper.setStatusBarColor(this, getResources().getString(R.color.colorAccent));

        initViews();
        // The first page is requested right after the views are bound, with empty filters and
        // cursor "0".
        loadItems();

    }

    public void initViews(){
        usernameView = (TextView) findViewById(R.id.username);
        itemsLayout = (LinearLayout) findViewById(R.id.linitems);
        scrollView = (ScrollView) findViewById(R.id.scroll);

        // load the next page once the list is scrolled to its bottom
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // The scroll view's single child holds all rows.
                View view = scrollView.getChildAt(0);
                // Example: child bottom 2000, viewport height 800 and scrollY 1200 give diff 0, so
                // the bottom has been reached.
                int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
                        .getScrollY()));

                // Fires repeatedly while the list sits at the bottom; the loading flag keeps this
                // to one request per page.
                if (diff <= 0) {
                    if (hasMore && !loading) {
                        loadItems();
                    }
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.get("userid") != null) {
                userId = bundle.getString("userid");
            }
            if (bundle.get("username") != null) {
                String userName = bundle.get("username").toString();
                // The caller's name is shown after a fixed label.
                usernameView.setText("تحصيلات " + userName);

            }
        }

    }
    @Override
    public void onResult(String result, String method, HashMap<String,String> params) {
        // Cleared before any other check, so an error or unparsable reply still lets paging
        // resume.
        if (method.equals("getitems")) loading = false;
        // A "network" flag of "0" shows an alert and skips parsing.
        if (params.containsKey("network") && params.get("network").equals("0")) {
            AppHelper.showAlertDialog(this, "لا يوجد اتصال بالانترنت", "no",null );
            return;
        }
        try {
            JSONObject responseObj = new JSONObject(result);
            // getString throws JSONException when a key is missing, which lands in the catch below
            // as a toast.
            String code = responseObj.getString("code");
            String desc = responseObj.getString("desc");

            // Code "1010" clears the session and opens login, but the reply is still handled
            // below.
            if (code.equals("1010")) {
                AppHelper.clearSessionAndLogin(ItemsActivity.this);
            }

            String type;
            // Code "0" means success. Rows are shown for "getitems", and "banitem" shows desc in
            // an "ok" alert; other codes show desc only for "banitem", so a failed list load stays
            // silent.
            if (code.equals("0")) {
                if (method.equals("getitems")) {
                    showItems(AppHelper.parseJsonData(responseObj));
                }
                if(method.equals("banitem")){
                    type="ok";
                    AppHelper.showAlertDialog(this,desc,type, null);
                }
            } else {
                if(method.equals("banitem")){
                    type="no";
                    AppHelper.showAlertDialog(this,desc,type, null);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطأ في معالجة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }


    }

    /**
     * Appends to the rows already shown rather than replacing them, which is what lets pages
     * accumulate.
     */
    public void showItems(ArrayList<HashMap<String, String>> listMap) {

        if (listMap != null && listMap.size() > 0) {
            // Example: a page of 40 rows sets hasMore, and a page of 39 rows ends paging.
            if (listMap.size() >= 40) {
                hasMore = true;
            } else {
                hasMore = false;
            }
            for (int i = 0; i < listMap.size(); i++) {
                final HashMap<String, String> item = listMap.get(i);

                // Inflated with no parent; addView below attaches it.
                View view =  getLayoutInflater().inflate(R.layout.item_op, null);
                TextView txtItem = (TextView) view.findViewById(R.id.txtit);
                TextView txtMobile = (TextView) view.findViewById(R.id.txtmobile);
                ImageView imgStatus = (ImageView) view.findViewById(R.id.imgsatus);
                TextView txtDate = (TextView) view.findViewById(R.id.txtdt);
                TextView txtStatus = (TextView) view.findViewById(R.id.txtstatus);
                TextView txtAmount = (TextView) view.findViewById(R.id.txtamount);
                TextView txtHasala = (TextView) view.findViewById(R.id.txthasala);
                TextView txtDesc = (TextView) view.findViewById(R.id.txtdesc);

                TextView btnDtl = (TextView) view.findViewById(R.id.btndtl);

                TextView txtCName = (TextView) view.findViewById(R.id.txtcname);
                TextView banItem = (TextView) view.findViewById(R.id.btnban);
                txtItem.setText(item.get("service_name"));
                txtMobile.setText(item.get("mobile"));
                txtDate.setText(item.get("date_created"));
                txtAmount.setText("المبلغ: " + item.get("amount"));
                txtHasala.setText("ربح: " + item.get("hasala_amount"));
                txtDesc.setText(item.get("item_name"));
                String statusId = item.get("status");
                String cname = item.get("user_name");
                String status = "";

                // Status "1", "0" and "2" each get their own label and icon; any other value
                // leaves the label empty and the layout's default icon.
                if (statusId.equals("1")) {
                    status = "جاهز";
                    imgStatus.setImageResource(R.drawable.ic_true_done);
                }
                if (statusId.equals("0")) {
                    status = "انتظار";
                    imgStatus.setImageResource(R.drawable.ic_true_running);
                    // The ban button is made visible only for status "0", the waiting state; for
                    // other statuses it keeps the layout's default visibility.
                    banItem.setVisibility(View.VISIBLE);
                }
                if (statusId.equals("2")) {
                    status = "ملغي";
                    imgStatus.setImageResource(R.drawable.ic_true_ban);
                }

                txtCName.setText("العميل: " + cname);


                btnDtl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        // The detail screen is opened with the item's ref_id, not its id.
                        intent.putExtra("opitem_id", item.get("ref_id"));
                        intent.setClass(ItemsActivity.this, DetailActivity.class);
                        startActivity(intent);
                    }
                });

                banItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The ban request carries only the row's id, as "id=<id>".
                        String params="id="+item.get("id");
                        AppHelper.uploadFiles(ItemsActivity.this,"banitem",params,ItemsActivity.this,null);
                    }
                });



                txtStatus.setText("الحالة: " + status);
                itemsLayout.addView(view);
                // Updated after every row so that it ends as the last row's id, which is the next
                // page's cursor.
                lastId = item.get("id");

            }
        } else {
            // An empty page stops paging and shows an alert.
            hasMore = false;
            AppHelper.showAlertDialog(ItemsActivity.this, "لم يتم العثور على بيانات", "no", null);
            return;
        }
    }

    public void loadItems(){
        loading = true;

        HashMap<String, String> params = new HashMap<>();

        params.put("lastid", lastId);
        params.put("tel", tel);
        params.put("df", dateFrom);
        params.put("dt", dateTo);
        params.put("ksrvc", service);

        // Fields are joined with "&&&" and not escaped. Example: cursor "0", empty filters and
        // userId "5" give "lastid=0&&&tel=&&&df=&&&dt=&&&ksrvc=&&&userid=5".
        String query = "lastid=" + lastId + "&&&tel=" + tel + "&&&df=" + dateFrom + "&&&dt=" + dateTo+ "&&&ksrvc=" + service+ "&&&userid="+userId;
       AppHelper.uploadFiles(ItemsActivity.this, "getitems", query, ItemsActivity.this, null);


    }


    /**
     * Clears the rows, the filters and the cursor and then reloads page one; userId is kept.
     */
    public void refresh(View view) {
        itemsLayout.removeAllViews();
        dateFrom = "";
        dateTo = "";
        service = "";
        tel = "";
        lastId = "0";
        loadItems();
    }

    public void selectDate(View view){
        // The clicked view must be an EditText, or the cast throws.
        final EditText dateField = (EditText)view;
        Calendar c = Calendar.getInstance();
        int year=c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int selectedyear, int selectedmonth, int selectedday) {
                // The picker's month is zero-based, so one is added and the month and day are
                // padded to two digits. Example: month 2 and day 5 give "YYYY-03-05".
                int selMonth = selectedmonth + 1;
                String dmonth = "" + selMonth;
                if (selMonth < 10) {
                    dmonth = "0" + selMonth;
                }
                String dday = "" + selectedday;
                if (selectedday < 10) {
                    dday = "0" + selectedday;
                }
                dateField.setText(selectedyear + "-" + dmonth + "-" + dday);

            }
        }, year, month, day);
        datePickerDialog.show();
    }

    public void showWinow(View view){
        // The popup view is inflated again on every call, so the fields start empty each time.
        searchView = getLayoutInflater().inflate(R.layout.layout_search_ops, null);
        Spinner spinService = (Spinner) searchView.findViewById(R.id.spinsrvc);

        ArrayList<String> serviceNames = new ArrayList<>();
        // Index 0 is a placeholder that means no service filter.
        serviceNames.add("اختر الخدمة");

        serviceKeys= new ArrayList<>();

        // Only the first category map is used; LinkedHashMap keeps insertion order, so key i lines
        // up with spinner entry i+1.
        LinkedHashMap<String, String> serviceCategories = AppHelper.getServiceCategories().get(0);
        for (Map.Entry<String, String> entry : serviceCategories.entrySet()) {
            String key = entry.getKey();
            serviceKeys.add(key);
            serviceNames.add(entry.getValue());
        }

        ArrayAdapter<String> adapterKeys = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, AppHelper.listToArray(serviceNames));
        spinService.setAdapter(adapterKeys);

         final Button btnSearch = (Button) searchView.findViewById(R.id.btnsearchmain);
         final Button btnCancel = (Button) searchView.findViewById(R.id.btncancelmain);

        // A full-screen, focusable popup is shown over the content root.
        searchPopup = new PopupWindow( searchView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, true);
        searchPopup.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        searchPopup.setFocusable(true);
        searchPopup.update();

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edtTel = (EditText) searchView.findViewById(R.id.tel);
                tel = edtTel.getText().toString();
                EditText edtdateFrom = (EditText) searchView.findViewById(R.id.datefrom);
                dateFrom = edtdateFrom.getText().toString();
                EditText edtdateTo = (EditText) searchView.findViewById(R.id.dateto);
                dateTo = edtdateTo.getText().toString();
                // Position 0 clears the service filter; any other position maps back by one.
                // Example: position 3 picks serviceKeys.get(2).
                int position = spinService.getSelectedItemPosition();
                if (position > 0) {
                    position = position - 1;
                    service = serviceKeys.get(position);
                } else {
                    service = "";
                }


                // A new search starts a fresh list from cursor "0" with the new filters.
                itemsLayout.removeAllViews();
                lastId = "0";
                loadItems();
                searchPopup.dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPopup.dismiss();
            }
        });

    }
}
