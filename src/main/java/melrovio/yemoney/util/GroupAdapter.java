/*
 * Fills one grid cell per name with an icon glyph and the name. The glyph, the text colour and the
 * cell background come from arrays indexed by the same position as the names.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// A grid cell per group or operation: its Font Awesome icon and name in its colours; clicks are the screen's.
public class GroupAdapter extends ArrayAdapter<String> {

    private final int resource;
    /**
     * These arrays are read by position, so each must be at least as long as the names array.
     */
    private final String[] colors, icons, backColors;
    private final Typeface iconFont;

    public GroupAdapter(Context context, int resource, String[] names, String[] colors, String[] icons,
                        String[] backColors, ArrayList<HashMap<String, String>> items) {
        super(context, resource, names);
        this.resource = resource;
        this.colors = colors;
        this.icons = icons;
        this.backColors = backColors;
        // The font asset is loaded once per adapter and reused for every cell.
        iconFont = Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        TextView icon = convertView.findViewById(R.id.txtgroupicon);
        TextView name = convertView.findViewById(R.id.txtgroupname);
        icon.setTypeface(iconFont);
        // A null icon clears the glyph, so a recycled cell does not keep the previous one.
        icon.setText(icons[position] == null ? "" : AppHelper.getIconText(getContext(), icons[position]));
        name.setText(getItem(position));
        // Colours are applied only to values starting with "#"; for any other value the cell keeps
        // the colours it already had, from the layout or from a recycled row.
        if (colors[position] != null && colors[position].startsWith("#")) {
            icon.setTextColor(Color.parseColor(colors[position]));
            name.setTextColor(Color.parseColor(colors[position]));
        }
        if (backColors[position] != null && backColors[position].startsWith("#"))
            convertView.setBackgroundColor(Color.parseColor(backColors[position]));
        return convertView;
    }
}
