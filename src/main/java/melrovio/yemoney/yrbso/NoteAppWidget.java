/*
 * Widget provider that, for each widget instance being updated, builds the balance_app_widget
 * layout and attaches three buttons that open SadadActivity, TransferActivity and MsendActivity,
 * each with an "activity" extra naming the screen. The other lifecycle callbacks add nothing
 * beyond the base provider.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.MsendActivity;
import melrovio.yemoney.R;
import melrovio.yemoney.SadadActivity;
import melrovio.yemoney.TransferActivity;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class NoteAppWidget extends AppWidgetProvider {

    public static String actionButtons = "Action_btns";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each instance id gets its own freshly built views; an empty array updates nothing.
        for(int appWidgetId: appWidgetIds){
            updateWidgetViews(context, appWidgetManager, appWidgetId);
        }
    }

    public void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId){
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.balance_app_widget);

        //Buttons of act

        Intent sad = new Intent(context, SadadActivity.class);
        sad.putExtra("activity","sadad");
        // All three PendingIntents use request code 0 but target different activity classes, so
        // they stay distinct. FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent.
        PendingIntent pendingIntentSad = PendingIntent.getActivity(context, 0, sad, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnkabina, pendingIntentSad);

        Intent trnsf = new Intent(context, TransferActivity.class);
        trnsf.putExtra("activity","transf");
        PendingIntent pendingIntenttrnsf = PendingIntent.getActivity(context, 0, trnsf, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btntranf, pendingIntenttrnsf);

        Intent msnd = new Intent(context, MsendActivity.class);
        msnd.putExtra("activity","msend");
        PendingIntent pendingIntentmsnd = PendingIntent.getActivity(context, 0, msnd, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btnmsnd, pendingIntentmsnd);

        // Pushes the built views to this one instance; the click bindings take effect only after
        // this call.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
    }
}
