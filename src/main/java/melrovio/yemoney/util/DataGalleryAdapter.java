/*
 * Binds each operation row of the list: it picks the name and number from fallback keys, sets a
 * status icon from the row's flags, and wires three actions. The check button calls
 * OpsActivity.checkStatus with the id in its tag, the delete button asks for confirmation and then
 * sends android/delete by POST as a deleteitem request, and a tap on the row opens DetailActivity
 * for that id. Every text, tag, visibility and listener is set again on each call, since rows are
 * recycled.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.DetailActivity;
import melrovio.yemoney.OpsActivity;
import melrovio.yemoney.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// The rows of android/getData (opitem_* keys): name, number, status; a row opens its detail,
// its buttons check the status (OpsActivity) or delete the operation.
public class DataGalleryAdapter extends ArrayAdapter {

    private final Context context;
    private final int resource;

    public DataGalleryAdapter(Context context, int resource, ArrayList<HashMap<String, String>> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
        final HashMap<String, String> item = (HashMap<String, String>) getItem(position);
        final String id = item.get("opitem_id");
        // operation_name wins when present; otherwise opitem_name_op is used, which may itself be
        // null.
        String name = item.get("operation_name") != null ? item.get("operation_name") : item.get("opitem_name_op");
        // A null or empty opitem_tel falls back to opitem_number_sim; if that is null too, the
        // info line starts with an empty number.
        String number = item.get("opitem_tel") != null && !item.get("opitem_tel").equals("") ? item.get("opitem_tel") : item.get("opitem_number_sim");
        ((TextView) convertView.findViewById(R.id.txtopname)).setText(name);
        ((TextView) convertView.findViewById(R.id.txtopid)).setText("رقم العملية: " + id);
        ((TextView) convertView.findViewById(R.id.txtopinfo)).setText((number == null ? "" : number) + "  " + item.get("opitem_price") + " ريال");
        ((TextView) convertView.findViewById(R.id.txtopdate)).setText(item.get("opitem_date_posted"));

        // Only the exact string "1" counts; null or any other value reads as false.
        boolean done = "1".equals(item.get("opitem_isDone")), cancelled = "1".equals(item.get("opitem_isSeen"));
        TextView statusIcon = convertView.findViewById(R.id.txteventimgm);
        statusIcon.setTag("txteventimgm_" + id);
        // Precedence is isDone first, then isSeen, then runningbyuser "0" for the queue icon;
        // anything else, null included, gets the running icon. A row with both flags "1" shows the
        // done icon.
        statusIcon.setBackgroundResource(done ? R.drawable.ic_true_done : cancelled ? R.drawable.ic_true_ban
                : "0".equals(item.get("opitem_runningbyuser")) ? R.drawable.ic_true_que : R.drawable.ic_true_running);

        View check = convertView.findViewById(R.id.btncheckstatus);
        check.setTag(id);
        // Shown only for operations that are neither done nor flagged by isSeen, and only when the
        // host is OpsActivity, which is what makes the cast in the listener hold.
        check.setVisibility(!done && !cancelled && context instanceof OpsActivity ? View.VISIBLE : View.GONE);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OpsActivity) context).checkStatus(v);
            }
        });
        View delete = convertView.findViewById(R.id.btndeleteop);
        // Only done operations lose the delete button; rows flagged by isSeen keep it.
        delete.setVisibility(done ? View.GONE : View.VISIBLE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setTitle("حذف العملية")
                        .setMessage("هل أنت متأكد أنك ترغب في حذف العملية؟")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HashMap<String, String> data = new HashMap<String, String>();
                                data.put("opitem_id", id);
                                data.put("position_del", String.valueOf(position));
                                // The row's position at bind time is sent as position_del and also
                                // left in the static OpsActivity.deleteItemPosition.
                                OpsActivity.deleteItemPosition = String.valueOf(position);
                                ServerRequestTask task = new ServerRequestTask(context, data, null, null, "deleteitem");
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/delete", "POST"));
                            }
                        }).setNegativeButton("الغاء", null).show();
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("opitem_id", id);
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
