/*
 * Wraps a ready view in an AlertDialog whose positive button calls the given Callable and whose
 * negative button only dismisses. The constructor sets up the builder once, and show() displays a
 * dialog made from it.
 */
package melrovio.yemoney.yrbso;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.concurrent.Callable;

// A dialog around a ready view: "موافق" runs onOk, "الغاء" closes it.
public class CustomViewDialog {

    private final AlertDialog.Builder builder;

    public CustomViewDialog(Context context, View view, final Callable<Void> onOk) {
        builder = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            onOk.call();
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton("الغاء", null);
    }

    /**
     * Each call creates and shows a new dialog from the stored builder.
     */
    public void show() {
        builder.show();
    }
}
