/*
 * Shows each service name next to its commission with a percent sign, so a prcnt of 2.5 shows as
 * "2.5 %".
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

// Rows of android/getMyPrcnts: a service and the client's commission on it
public class PrcntAdapter extends ArrayAdapter<HashMap<String, String>> {
    /**
     * Row layout resource id, inflated only when no recycled view is given.
     */
    private int layout;

    public PrcntAdapter(Context context, int layout, ArrayList<HashMap<String, String>> rows) {
        super(context, layout, rows);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled view is reused, and both texts are set again below.
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(layout, null);
        }
        HashMap<String, String> row = getItem(position);
        ((TextView) v.findViewById(R.id.txtname)).setText(row.get("name"));
        ((TextView) v.findViewById(R.id.txtprcnt)).setText(row.get("prcnt") + " %");
        return v;
    }
}
