/*
 * Broadcast receiver that, for each broadcast it gets, passes the context to
 * AppHelper.isNetworkAvailable and does nothing else.
 */
package melrovio.yemoney.nagrat;

import melrovio.yemoney.util.AppHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckConnectivity extends BroadcastReceiver {
    // check network connection
    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.isNetworkAvailable(context);
    }
}
