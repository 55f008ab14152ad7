/*
 * Started service that does nothing on start. When the app's task is removed from recents and the
 * isauto_logout preference is 1, it clears the name_shared preferences, points AppHelper.prefs at
 * them, shows a toast and calls AppHelper.logoutUser. It then stops itself.
 */
package melrovio.yemoney.settings;

import melrovio.yemoney.util.AppHelper;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        boolean isAutoLogout = AppHelper.getAppPref(this, "isauto_logout").equals("1");
        if (isAutoLogout) {


            AppHelper.prefs = getSharedPreferences("name_shared", MODE_PRIVATE);
            SharedPreferences.Editor editor = AppHelper.prefs.edit();
            editor.clear();
            editor.apply();
            Toast.makeText(this, "تم الخروج!", Toast.LENGTH_SHORT).show();
            AppHelper.logoutUser(this);
        }
        stopSelf();
    }
}
