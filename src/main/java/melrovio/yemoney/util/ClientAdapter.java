/*
 * Fills one list row per sub-client. The label joins id, shop name and name, and the six buttons
 * get tags that pack that client's fields into strings separated by @, which the click handlers
 * split.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

// Rows of android/getMeClients: a manager's sub-client; the row buttons call ClientsActivity's onClick handlers,
// which read the client from the button tags
public class ClientAdapter extends ArrayAdapter<LinkedHashMap<String, String>> {
    /**
     * Row layout resource id, inflated only when no recycled view is given.
     */
    private int layout;

    public ClientAdapter(Context context, int layout, ArrayList<LinkedHashMap<String, String>> rows, String type) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view keeps its old content, but every text and tag below is set again, so
        // nothing from the previous client stays.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(layout, null);
        }
        LinkedHashMap<String, String> row = getItem(position);
        // Rows must carry isactive, since active.equals is called on it below.
        String id = row.get("client_id"), name = row.get("name"), active = row.get("isactive");
        ((TextView) v.findViewById(R.id.txtname)).setText(id + " / " + row.get("name_f") + " / " + name);
        Button activate = v.findViewById(R.id.btnactivate);
        activate.setVisibility(View.VISIBLE);
        // The value "1" means the client is active, so the button offers to deactivate. Any other
        // value offers activation.
        activate.setText(active.equals("1") ? "الغاء التفعيل" : "تفعيل");
        // Client id and current state, for example "42@1" for active client 42.
        activate.setTag(id + "@" + active);
        // Name, id and device number in that order, for example "<name>@42@<devicenum>".
        v.findViewById(R.id.btndevice).setTag(name + "@" + id + "@" + row.get("devicenum"));
        // Five labelled lines (account number, name, shop, phone, balance) separated by @.
        v.findViewById(R.id.btninfo).setTag("رقم الحساب: " + id + "@الاسم: " + name + "@المحل: " + row.get("name_f")
                + "@الهاتف: " + row.get("tel") + "@الرصيد: " + row.get("balance"));
        v.findViewById(R.id.btnreport).setTag(id + "@" + name);
        // The reset-password and transfer buttons carry only the client id.
        v.findViewById(R.id.btnrstpass).setTag(id);
        v.findViewById(R.id.btntransfer).setTag(id);
        return v;
    }
}
