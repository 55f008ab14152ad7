/*
 * Builds the spinner rows for offer lists, using the same binding for the closed spinner and its
 * dropdown. Each row's title and price are read from keys chosen by type. The kind label is
 * derived from words in the name, and rows of the excluded kind have their texts hidden.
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

// The offers spinner of SadadActivity (row 0 is the prompt). type: "mobileoffer" (baga_arname/baga_price),
// "sabaoffer" (offer_name/offer_price), "adenet" (unit/price). With paidType "0" (prepaid line) the billed
// offers are hidden, with "1" the prepaid ones, as SadadActivity does for its offer buttons.
public class InputHelper extends ArrayAdapter<HashMap<String, String>> {

    private final int resource;
    private final String type, paidType;

    public InputHelper(Context context, int resource, ArrayList<HashMap<String, String>> items, String type) {
        this(context, resource, items, type, null);
    }

    public InputHelper(Context context, int resource, ArrayList<HashMap<String, String>> items, String type, String paidType) {
        super(context, resource, items);
        this.resource = resource;
        this.type = type;
        this.paidType = paidType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent);
    }

    private View bind(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView title = convertView.findViewById(R.id.title);
        TextView price = convertView.findViewById(R.id.price);
        TextView kind = convertView.findViewById(R.id.type);
        HashMap<String, String> row = getItem(position);
        // Any type other than "mobileoffer" or "adenet" reads the offer_name and offer_price keys.
        String name = type.equals("mobileoffer") ? row.get("baga_arname") : type.equals("adenet") ? row.get("unit") : row.get("offer_name");
        String amount = type.equals("mobileoffer") ? row.get("baga_price") : type.equals("adenet") ? row.get("price") : row.get("offer_price");
        // Either spelling of the billed word in the name marks the offer as billed; billed is
        // tested first, so a name containing both words is labelled billed.
        boolean billed = name != null && (name.contains("فوترة") || name.contains("فوتره"));
        boolean prepaid = name != null && name.contains("دفع مسبق");
        // A null paidType, as passed by the four-argument constructor, hides nothing. With
        // paidType "1", a prepaid offer is hidden.
        boolean hidden = ("0".equals(paidType) && billed) || ("1".equals(paidType) && prepaid);
        // A row without a name, such as the prompt row, shows the prompt text.
        title.setText(name == null ? "اختر الباقة" : name);
        price.setText(amount == null ? "" : amount + " ريال");
        kind.setText(billed ? "فوترة" : prepaid ? "دفع مسبق" : "");
        title.setVisibility(hidden ? View.GONE : View.VISIBLE);
        price.setVisibility(hidden ? View.GONE : View.VISIBLE);
        // kind.length() reads the label set just above, so a row that is neither kind hides it.
        kind.setVisibility(hidden || kind.length() == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
