/*
 * Binds each message row. Its side and bubble background depend on whether the sender matches the
 * stored client id, and then its text, date and pending mark are set.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.R;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// The messages of an operation: the client's own on one side, the staff's on the other; a message not yet
// stored by the server (no msg_id) shows the pending mark.
public class MessageAdapter extends ArrayAdapter<HashMap<String, String>> {

    private final int resource;

    public MessageAdapter(Context context, int resource, ArrayList<HashMap<String, String>> messages) {
        super(context, resource, messages);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        HashMap<String, String> msg = getItem(position);
        // String.valueOf turns a missing msg_from into the text "null" instead of throwing; the
        // client info is read again for every row.
        boolean own = String.valueOf(msg.get("msg_from")).equals(AppHelper.getClientInfo(getContext()).get("client_id"));
        ((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
        convertView.findViewById(R.id.linmsg).setBackgroundResource(own ? R.drawable.out_message_bg : R.drawable.in_message_bg);
        ((TextView) convertView.findViewById(R.id.txtmsg)).setText(msg.get("msg_text"));
        ((TextView) convertView.findViewById(R.id.txtmsgdate)).setText(msg.get("msg_date_posted"));
        ImageView pending = convertView.findViewById(R.id.imgmsgpending);
        // Both states are set on each bind, so a recycled row never keeps a stale mark.
        pending.setVisibility(msg.get("msg_id") == null ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
