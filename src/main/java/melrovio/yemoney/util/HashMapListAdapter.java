/*
 * Shows each row's statement, date and amount, finding each value by key suffix so rows from
 * differently prefixed tables share one layout.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// Rows of the daily entries and the deposits (daily_* / paids_*): statement, date and amount of each row
public class HashMapListAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * Row layout resource id, inflated only when no recycled view is given.
     */
    private int layout;

    public HashMapListAdapter(Context context, int layout, ArrayList<HashMap<String, String>> rows) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(layout, null);
        }
        HashMap<String, String> row = getItem(position);
        String amount = field(row, "_amount");
        // When a toto key exists, toto "1" puts the first Arabic word before the amount and any
        // other value the second. For example, toto "0" with amount 500 gives "عليه 500".
        if (row.containsKey("toto")) {
            amount = (row.get("toto").equals("1") ? "له " : "عليه ") + amount;
        }
        ((TextView) v.findViewById(R.id.txtpayan)).setText(field(row, "_payan"));
        ((TextView) v.findViewById(R.id.txtdate)).setText(field(row, "_date"));
        ((TextView) v.findViewById(R.id.txtamount)).setText(amount);
        return v;
    }

    // the value of the key that ends with suffix (daily_amount, paids_amount, ...)
    public static String field(HashMap<String, String> row, String suffix) {
        for (Map.Entry<String, String> e : row.entrySet()) {
            if (e.getKey().endsWith(suffix)) return e.getValue();
        }
        return "";
    }
}
