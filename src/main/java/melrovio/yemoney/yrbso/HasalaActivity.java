/*
 * Shows a report for a chosen date range and can ask the server to reset data up to that range.
 * Every server call posts `df`, `dt` and an `act` value to "android/getreportcuts` through a
 * `ServerRequestTask`, with this activity set as `resultHandler`. Each call is tagged "report" or
 * "reset", and `onServerResponse` uses that tag to decide how to show the reply. The date fields,
 * total view and row container are looked up in `onCreate`, so the other methods rely on it having
 * run first.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.DetailActivity;
import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class HasalaActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Both date fields hold yyyy-MM-dd text, which is read back unchanged as the `df` and `dt`
     * request parameters.
     */
    private TextView dateFrom;
    private TextView dateTo;
    private TextView sumView;
    private LinearLayout detailLayout;

    @Override
    public void onServerResponse(String res, String name, String... inputData) {
        // A reply fails when `success` is empty or `error` is non-empty, and any non-empty `msg`
        // ends as a toast. So a failed "reset" shows a dialog and a toast, while a failed "report"
        // shows only the toast.
        String msg = "";
        try {
            JSONObject jObj = new JSONObject(res);
            String success = jObj.getString("success");
            msg = jObj.getString("error");
            if (success.equals("") || !msg.equals("")) {
                if (name.equals("reset")) AppHelper.showAlertDialog(HasalaActivity.this, msg, "no", null);
            } else {
                if (name.equals("report")) {
                    // The total is optional; if the reply has no "sum" key, `sumView` keeps
                    // whatever text it showed before.
                    if (jObj.has("sum")) sumView.setText("الاجمالي: " + jObj.get("sum").toString());
                    ArrayList<HashMap<String, String>> list = AppHelper.parseJsonData(jObj);
                    showReport(list);
                }
                if (name.equals("reset")) AppHelper.showAlertDialog(HasalaActivity.this, success, "ok", null);
            }
        } catch (Exception ex) {
            msg = "خطأ اثناء قراءة البيانات";
        }
        if (!msg.equals("")) Toast.makeText(HasalaActivity.this, "" + msg, Toast.LENGTH_SHORT).show();
    }

    public void showReport(ArrayList<HashMap<String, String>> rows) {
        // Old rows are removed first so a new report replaces the list instead of appending to it;
        // an empty or null result leaves the list blank and shows a not-found toast.
        detailLayout.removeAllViews();
        if (rows != null && rows.size() > 0) {
            for (int i = 0; i < rows.size(); i++) {
                // Declared final so each row's click listener keeps its own map, not the last one
                // in the loop.
                final HashMap<String, String> item = rows.get(i);
                View rowView = getLayoutInflater().inflate(R.layout.row_hasla_report,null);

                TextView itemid = rowView.findViewById(R.id.itemid);
                TextView amt = rowView.findViewById(R.id.amt);

                itemid.setText("رقم العملية: " + item.get("item_id"));

                amt.setText("المبلغ: " + item.get("amount"));

                // Only the item-id text is clickable, and it opens `DetailActivity` with that
                // row's `item_id` as the "opitem_id" extra.
                itemid.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent();
                        intent.setClass(HasalaActivity.this,DetailActivity.class);
                        intent.putExtra("opitem_id", item.get("item_id"));
                        startActivity(intent);
                    }
                });
                detailLayout.addView(rowView);
            }
        } else {
            Toast.makeText(HasalaActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void clear(View view) {
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.layout_option_hasala, null);
        TextView optionW = dialogView.findViewById(R.id.txtw);
        TextView optionN = dialogView.findViewById(R.id.txtn);
        TextView optionC = dialogView.findViewById(R.id.txtc);
        TextView notetxt = dialogView.findViewById(R.id.txtnot);
        // The note shows only the end date, although both reset requests also send the start date.
        notetxt.setText("سيتم تصفية البيانات حتى تأريخ: " + dateTo.getText().toString() + " ");
        builder.setView(dialogView);
        final android.app.AlertDialog dialog = builder.create();
        // `create()` has already built the window, so the animation and transparent background can
        // be set before `show()`.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        optionC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The two reset options differ only in `act` ("resethw" vs "resethn"); both use the tag
        // "reset" and show a loading indicator. The dialog closes as soon as the request starts,
        // without waiting for the reply.
        optionW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> request = new HashMap<>();
                request.put("df", dateFrom.getText().toString());
                request.put("dt", dateTo.getText().toString());
                request.put("act", "resethw");
                String[] arr = AppHelper.pairToArray("android/getreportcuts", "POST");
                final ServerRequestTask apiTask = new ServerRequestTask(HasalaActivity.this, request, null, null, "reset");
                apiTask.resultHandler = HasalaActivity.this;
                apiTask.showLoading = true;
                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
                dialog.dismiss();
            }
        });
        optionN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> request = new HashMap<>();
                request.put("df", dateFrom.getText().toString());
                request.put("dt", dateTo.getText().toString());
                request.put("act", "resethn");
                String[] arr = AppHelper.pairToArray("android/getreportcuts", "POST");
                final ServerRequestTask apiTask = new ServerRequestTask(HasalaActivity.this, request, null, null, "reset");
                apiTask.resultHandler = HasalaActivity.this;
                apiTask.showLoading = true;
                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_hasala);
        dateFrom = findViewById(R.id.datefrom);
        dateTo = findViewById(R.id.dateto);
        // Defaults are today for the end and an offset of -3 from `AppHelper.formatDateOffset` for
        // the start, both in the same format `selectDate` writes.
        dateTo.setText(AppHelper.formatDateOffset("yyyy-MM-dd", 0));
        dateFrom.setText(AppHelper.formatDateOffset("yyyy-MM-dd", -3));
        sumView = findViewById(R.id.txtsum);
        detailLayout = findViewById(R.id.lindtl);
    }

    /**
     * Uses act "hasala" and the tag "report"; no loading indicator is shown, so the list just
     * refreshes when the reply arrives.
     */
    public void report(View view) {
        HashMap<String, String> request = new HashMap<>();
        request.put("df", dateFrom.getText().toString());
        request.put("dt", dateTo.getText().toString());
        request.put("act", "hasala");
        String[] arr = AppHelper.pairToArray("android/getreportcuts", "POST");
        final ServerRequestTask apiTask = new ServerRequestTask(HasalaActivity.this, request, null, null, "report");
        apiTask.resultHandler = HasalaActivity.this;
        apiTask.showLoading = false;
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, arr);
    }

    /**
     * The clicked view must be a `TextView`, because it is cast and then overwritten with the
     * picked date. The picker opens on the current date, not on the date already shown in the
     * field.
     */
    public void selectDate(View view) {
        final TextView textView = (TextView) view;
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(HasalaActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                // `DatePicker` months are zero-based, so one is added, and month and day are
                // zero-padded. For example, month index 2 and day 5 become "-03-05".
                String monthText = "" + (selectedMonth + 1);
                if ((selectedMonth + 1) < 10) monthText = "0" + monthText;
                String dayText = "" + (selectedDay);
                if (selectedDay < 10) dayText = "0" + dayText;
                textView.setText(selectedYear + "-" + monthText + "-" + dayText);
            }
        }, year, month, day).show();
    }
}
