/*
 * Shows each note's title, text and date. Its delete control posts the note id to android/delNote,
 * and the adapter's listener gets the reply under the action deletenote.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.NotesActivity;
import melrovio.yemoney.R;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

// Rows of android/getDataNotes (notes_*); the delete button asks the server and NotesActivity drops the row on "deletenote"
public class NoteAdapter extends ArrayAdapter<HashMap<String, String>> {
    private int layout;
    /**
     * Receives the delete reply, so it must be the screen that handles deletenote.
     */
    private ResponseListener listener;

    public NoteAdapter(Context context, int layout, ArrayList<HashMap<String, String>> rows, ResponseListener listener) {
        super(context, layout, rows);
        this.layout = layout;
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        if (v == null) {
            v = LayoutInflater.from(getContext()).inflate(layout, null);
        }
        final HashMap<String, String> row = getItem(position);
        ((TextView) v.findViewById(R.id.txttitle)).setText(row.get("notes_title"));
        ((TextView) v.findViewById(R.id.txttext)).setText(row.get("notes_text"));
        ((TextView) v.findViewById(R.id.txtdate)).setText(row.get("notes_date"));
        // A new click listener is set on every call, replacing the one from the view's previous
        // row, so a recycled view deletes the note it now shows.
        v.findViewById(R.id.txtdelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is kept in one static field, so only one delete is tracked at a
                // time. A second tap before the reply replaces the first position.
                NotesActivity.selectedId = String.valueOf(position);
                HashMap<String, String> map = new HashMap<>();
                map.put("notes_id", row.get("notes_id"));
                ServerRequestTask task = new ServerRequestTask(getContext(), map, null, null, "deletenote");
                task.resultHandler = listener;
                // THREAD_POOL_EXECUTOR lets this request run alongside other tasks instead of
                // queueing on the serial default executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("android/delNote", "POST"));
            }
        });
        return v;
    }
}
