/*
 * Static helpers used by the screens: settings and session storage, request sending, dialogs,
 * notifications, number and JSON handling, and view utilities. Two preference stores are kept
 * apart: the default SharedPreferences holds app settings and is reached through store(), and the
 * private "name_shared" file holds the login session and is reached through session(). Each
 * store() call also reloads a non-empty "base_url" into apiBaseUrl, so settings reads, network
 * checks and loaders all refresh the server root. Server requests go through sendRequest, which
 * hides the loading indicator and routes replies to the calling screen when it implements
 * ResponseListener. Dialog helpers fall back to a toast, or do nothing, when the context is not a
 * live Activity.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.R;
import melrovio.yemoney.myapp.ApiRequest;
import melrovio.yemoney.myapp.ResponseCallback;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's shared helpers: preferences and session, request building, dialogs, formatting. */
public class AppHelper {

    // Website and default server root; the "base_url" preference (pushed by MyFirebaseMessagingService) overrides apiBaseUrl.
    public static String defaultBaseUrl = "https://app.example/";
    public static String apiBaseUrl = defaultBaseUrl;
    public static String secretKey = "ym-android-key";
    public static String appName = "yemoney";
    public static String smsReceiver = "770000000";
    public static String phoneNumber = "770000000";
    /**
     * The account picked in buildClientSpinner's chooser; "" stands for the main account, which is
     * the chooser's first entry.
     */
    public static String clientAccountId = "";
    public static String remainingBalance = "0";
    /**
     * session() reassigns this on each call, so it stays null until the first session read or
     * write.
     */
    public static SharedPreferences prefs;

    /**
     * Keys that saveCustomerInfo writes into the settings store, not into the session file.
     */
    public static final String customerNamePref = "customer_name",
            clientTelPref = "customer_tel",
            clientAddressPref = "customer_address",
            clientNotePref = "customer_note";

    /**
     * Class name of the login screen, which clearSessionAndLogin opens by name.
     */
    private static final String LOGIN_SCREEN = "melrovio.yemoney.yrbso.LginActivity";
    private static final Random random = new Random();

    // ---- the app's settings (default preferences) and the session (file "name_shared", cleared at logout) ----

    private static SharedPreferences store(Context ctx) {
        // Reading settings has a side effect: a non-empty base_url replaces apiBaseUrl.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String url = settings.getString("base_url", "");
        if (!url.isEmpty()) {
            // Adds a trailing slash when one is missing, so request paths can be appended
            // directly; for example, "abc" becomes "abc/" and "abc/" is kept as is.
            apiBaseUrl = url.endsWith("/") ? url : url + "/";
        }
        return settings;
    }

    private static SharedPreferences session(Context ctx) {
        prefs = ctx.getSharedPreferences("name_shared", Context.MODE_PRIVATE);
        return prefs;
    }

    public static String getAppPref(Context ctx, String key) {
        // Missing keys read as "" rather than null, so callers can call isEmpty on the result
        // directly.
        return store(ctx).getString(key, "");
    }

    public static void saveAppPref(Context ctx, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this sees the new value.
        store(ctx).edit().putString(key, value).apply();
    }

    public static String getSharedString(Context ctx, String key) {
        return session(ctx).getString(key, "");
    }

    public static void saveSharedString(Context ctx, String key, String value) {
        session(ctx).edit().putString(key, value).apply();
    }

    public static HashMap<String, String> getClientInfo(Context ctx) {
        HashMap<String, String> info = new HashMap<>();
        // Every expected key starts at "", so callers get "" instead of null for a field that was
        // never saved; stored values then overwrite these.
        for (String key : new String[]{"client_id", "client_name", "path_img", "session", "isbagat", "token",
                "ismngr", "name_f", "client_tel", "trade_name"}) {
            info.put(key, "");
        }
        for (Map.Entry<String, ?> entry : session(ctx).getAll().entrySet()) {
            // String.valueOf turns any non-string session value into text, so a boolean reads as
            // "true"; keys not in the default list are kept as well.
            info.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return info;
    }

    public static void saveClientInfo(Context ctx, String clientId, String name, String pathImg, String session,
                                      String isbagat, String token, String ismngr, String nameF, String tel) {
        // Writes all nine session fields in one editor, so they change together; trade_name,
        // defaulted in getClientInfo, is not written here.
        session(ctx).edit().putString("client_id", clientId).putString("client_name", name)
                .putString("path_img", pathImg).putString("session", session).putString("isbagat", isbagat)
                .putString("token", token).putString("ismngr", ismngr).putString("name_f", nameF)
                .putString("client_tel", tel).apply();
    }

    public static void saveCustomerInfo(Context ctx, String customerId, String label, String name, String tel,
                                        String address, String note, String ename, String info, String terms,
                                        String bank) {
        // Unlike saveClientInfo, this writes to the settings store, so these values outlive the
        // session wipe in clearSessionAndLogin.
        store(ctx).edit().putString("customer_id", customerId).putString("customer_infotitle", label)
                .putString(customerNamePref, name).putString(clientTelPref, tel)
                .putString(clientAddressPref, address).putString(clientNotePref, note)
                .putString("customer_ename", ename).putString("customer_info", info)
                .putString("customer_terms", terms).putString("customer_bankcids", bank).apply();
    }

    public static String getTermsText(Context ctx) {
        return getAppPref(ctx, "customer_terms");
    }

    public static boolean isClientLoggedIn(Context ctx) {
        // Logged in means the session file holds a non-empty client_id; the clear in
        // clearSessionAndLogin makes this false.
        return !getSharedString(ctx, "client_id").isEmpty();
    }

    public static String readConfig(String value, Context ctx) {
        return value;
    }

    /** Ends the session on the server; ServerRequestTask's "logout" reply then wipes the preferences and opens the login. */
    public static void logoutUser(Context ctx) {
        // A non-Activity context skips the server call and only wipes the session, and
        // clearSessionAndLogin then opens no screen.
        if (!(ctx instanceof Activity)) {
            clearSessionAndLogin(ctx);
            return;
        }
        sendRequest(ctx, new HashMap<String, String>(), "logout", "android/logout");
    }

    /** The server no longer knows the session: wipe it here and go to the login screen. */
    public static void clearSessionAndLogin(Context ctx) {
        // Clears only the session file; settings such as base_url and the customer fields stay in
        // the default store.
        session(ctx).edit().clear().apply();
        // Starting a screen and finishing need an Activity, so other contexts stop after the wipe.
        if (!(ctx instanceof Activity)) return;
        Intent i = new Intent();
        i.setClassName(ctx, LOGIN_SCREEN);
        // With CLEAR_TOP, if the login screen is already in the task, the activities above it are
        // closed instead of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(i);
        ((Activity) ctx).finish();
    }

    /** Settings sent at the top level of getAds / getSettings replies are kept as preferences of the same name. */
    public static void applyServerSettings(JSONObject response, Context ctx) {
        SharedPreferences.Editor editor = store(ctx).edit();
        Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = response.opt(key);
            // Skips the status keys and any nested array or object, so only scalar values are
            // stored. For example, {"success":1,"k":5,"list":[1]} stores only k as "5", and a JSON
            // null would be stored as "null".
            if (!key.equals("success") && !key.equals("error") && !key.equals("data")
                    && !(value instanceof JSONArray) && !(value instanceof JSONObject)) {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.apply();
    }

    public static void setupApp(Activity activity) {
        // Only touches the settings store, so apiBaseUrl picks up any saved base_url before the
        // first request.
        store(activity);
    }

    // ---- request building and identity ----

    public static String[] pairToArray(String methodPath, String httpMethod) {
        // The order matters: the path comes first and the HTTP method second, as the execute calls
        // in this code pass them.
        return new String[]{methodPath, httpMethod};
    }

    public static String getAndroidId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure may return null, so callers always get a string.
        return id == null ? "" : id;
    }

    /** The device number the admin confirms: the IMEI where Android still gives it (before 10), else ANDROID_ID. */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getDeviceId(Context ctx) {
        String id = null;
        // Any failure is caught (a missing permission throws SecurityException), and a null or
        // empty id falls through to ANDROID_ID.
        if (Build.VERSION.SDK_INT < 29) {
            try {
                id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception ignored) {
            }
        }
        return id == null || id.isEmpty() ? getAndroidId(ctx) : id;
    }

    public static String getAppVersionCode(Context ctx) {
        try {
            // Gives the int versionCode as text, or "0" when the package lookup throws.
            return String.valueOf(ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            return "0";
        }
    }

    /** The push (FCM) token, sent as "dta" at login and registration; "" when Firebase is not set up. */
    public static String getPushToken(Context ctx) {
        try {
            // Tasks.await throws when called on the main thread, and the catch turns that into ""
            // as well; off the main thread the call waits at most 5 seconds.
            return Tasks.await(FirebaseMessaging.getInstance().getToken(), 5, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "";
        }
    }

    public static String md5Hex(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            // Signum 1 keeps the BigInteger positive, and %032x pads leading zeros, so the hex
            // always has 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return "";
        }
    }

    public static String randomAlphanumeric(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        // Each character is drawn on its own from the 62 symbols; a length of 0 gives "".
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        // The result may start with 0, as in "0471", which is why it stays a string.
        for (int i = 0; i < length; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        // Also refreshes apiBaseUrl from base_url, because store() reloads it on each call.
        store(ctx);
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // isConnected reports that a network link exists, not that the server can be reached.
        return info != null && info.isConnected();
    }

    /** Sends the fields "k=v&&&k=v" (and picked images) to the myapp backend through ApiRequest. */
    public static void uploadFiles(Context ctx, String action, String fields, ResponseCallback listener,
                                   HashMap<String, String> images) {
        // When offline, the listener gets an empty result and a status map holding network = "0"
        // instead of a request being sent.
        if (!isNetworkAvailable(ctx)) {
            HashMap<String, String> status = new HashMap<>();
            status.put("network", "0");
            listener.onResult("", action, status);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // Fields are split on "&&&" and then at the first "=", so a value may itself contain "=".
        // A field with no "=" or starting with "=" is dropped: "a=1&&&b=x=y&&&=z" gives a=1 and
        // b=x=y.
        for (String field : fields.split("&&&")) {
            int eq = field.indexOf('=');
            if (eq > 0) params.put(field.substring(0, eq), field.substring(eq + 1));
        }
        if (images != null) {
            int n = 0;
            // Images are renamed image0, image1 and so on in the map's iteration order, and their
            // own keys are not sent.
            for (String image : images.values()) params.put("image" + (n++), image);
        }
        ApiRequest request = new ApiRequest(ctx);
        request.listener = listener;
        request.post(params, action);
    }

    /** Asks the server for an ad to show when there is no new one; the reply goes to showAdDialog. */
    public static void fetchRobotAds(Context ctx) {
        HashMap<String, String> params = new HashMap<>();
        params.put("isserver", "1");
        sendRequest(ctx, params, "getrad", "android/getRad");
    }

    private static void sendRequest(Context ctx, HashMap<String, String> params, String action, String path) {
        ServerRequestTask task = new ServerRequestTask(ctx, params, null, null, action);
        // Replies reach the calling screen only when it implements ResponseListener.
        if (ctx instanceof ResponseListener) task.resultHandler = (ResponseListener) ctx;
        task.showLoading = false;
        // The (Object[]) cast passes the String[] as the varargs array itself rather than as a
        // single element.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) pairToArray(path, "POST"));
    }

    // ---- dialogs, loaders, notices ----

    private static boolean canShowDialog(Context ctx) {
        // A finishing activity can no longer show a window, so it is treated like a context that
        // is not an activity.
        return ctx instanceof Activity && !((Activity) ctx).isFinishing();
    }

    private static void toast(final Context ctx, final String text) {
        // Posting to the main looper lets this be called from background threads, where a Toast
        // cannot be shown directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Accepts null; an exception from the callback is printed and not passed out of the click that
     * ran it.
     */
    private static void call(Callable callback) {
        if (callback == null) return;
        try {
            callback.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMessageDialog(Context ctx, String title, String message) {
        if (!canShowDialog(ctx)) {
            // Without a live activity, title and message are joined into one long toast.
            toast(ctx, title + " " + message);
            return;
        }
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setPositiveButton("موافق", null).show();
    }

    /** A message with a success ("ok") or error ("no") look; onOk runs when the user presses OK. */
    public static void showAlertDialog(Context ctx, String message, String type, final Callable<Void> onOk) {
        if (!canShowDialog(ctx)) {
            toast(ctx, message);
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(type.equals("ok") ? "تمت العملية بنجاح" : "تنبيه")
                .setIcon(type.equals("ok") ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setCancelable(onOk == null)
                .setPositiveButton("موافق", (d, w) -> call(onOk))
                .show();
    }

    /** Asks the passcode (pref "pass_code") and runs onSuccess only when it matches; cancel closes the screen. */
    public static void showPasscodeDialog(final Activity activity, LinkedHashMap<String, String> extras,
                                          final Callable<Void> onSuccess) {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_layout_passcode);
        dialog.setTitle("الرمز السري");
        // Not cancelable: the only ways out are a matching code or the cancel button, and cancel
        // also closes the calling activity.
        dialog.setCancelable(false);
        final TextView resultText = dialog.findViewById(R.id.txtlblres);
        final EditText passcodeInput = dialog.findViewById(R.id.passcode);
        Button okButton = dialog.findViewById(R.id.dialog_ok);
        Button cancelButton = dialog.findViewById(R.id.dialog_cancel);
        okButton.setText("دخول");
        cancelButton.setText("إلغاء");
        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            activity.finish();
        });
        okButton.setOnClickListener(v -> {
            // The input is compared as plain text against the "pass_code" setting, read again on
            // each tap; a mismatch keeps the dialog open and shows an error line.
            if (!passcodeInput.getText().toString().equals(getAppPref(activity, "pass_code"))) {
                resultText.setText("الرمز السري غير صحيح!");
                return;
            }
            dialog.dismiss();
            call(onSuccess);
        });
        dialog.show();
    }

    private static void showConfirmDialog(Context ctx, String title, String details, final Callable onConfirm) {
        // Does nothing without a live activity, unlike showMessageDialog, which falls back to a
        // toast.
        if (!canShowDialog(ctx)) return;
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(details + "\nهل توافق؟")
                .setPositiveButton("تأكيد", (d, w) -> call(onConfirm))
                .setNegativeButton("إلغاء", null)
                .show();
    }

    public static void showSadadConfirmDialog(Context ctx, String serviceKey, String title, String detail,
                                              String amount, String numberLine, Callable<Void> onConfirm) {
        // Appends an amount line and a number line to the detail text, so the dialog shows three
        // lines before the question.
        showConfirmDialog(ctx, title, detail + "\nالمبلغ: " + amount + "\nالرقم: " + numberLine, onConfirm);
    }

    public static void showConfirmBillDialog(Context ctx, String type, String title, String detail, String amount,
                                             String numberLine, String extra, String id, Callable<Void> onConfirm) {
        String details = detail + "\nالمبلغ: " + amount + "\n" + numberLine;
        // The extra line is added only when it is non-empty; extra must not be null.
        if (!extra.isEmpty()) details += "\n" + extra;
        showConfirmDialog(ctx, title, details, onConfirm);
    }

    public static void showConfirmTransferDialog(Context ctx, String type, String title, String receiverName,
                                                 String amount, String numberLine, HashMap<String, String> note,
                                                 Callable<Void> onConfirm) {
        String details = "المستلم: " + receiverName + "\n" + numberLine + "\nالمبلغ: " + amount;
        // Currency and commission are optional, and absent keys leave them out; note itself must
        // not be null.
        if (note.get("curr_name") != null) details += " " + note.get("curr_name");
        if (note.get("percent") != null) details += "\nالعمولة: " + note.get("percent");
        showConfirmDialog(ctx, title, details, onConfirm);
    }

    /** Shows the ad of a getrad reply (rows like getads: ad_text, ad_id, ad_action, ad_link). */
    public static void showAdDialog(final Context ctx, JSONObject response) {
        ArrayList<HashMap<String, String>> ads = parseJsonData(response);
        // Only the first row is shown; an empty or missing data array shows nothing.
        if (ads.isEmpty() || !canShowDialog(ctx)) return;
        final HashMap<String, String> ad = ads.get(0);
        new AlertDialog.Builder(ctx).setMessage(ad.get("ad_text"))
                .setPositiveButton("إغلاق", (d, w) -> {
                    // Marks the ad as seen under "adid" plus its id, so ad 42 becomes key adid42,
                    // before following its link.
                    saveAppPref(ctx, "adid" + ad.get("ad_id"), "seen");
                    // String.valueOf turns a missing field into "null", which openAdAction then
                    // ignores because it does not start with http.
                    openAdAction(ctx, String.valueOf(ad.get("ad_action")), String.valueOf(ad.get("ad_link")));
                })
                .show();
    }

    public static void openAdAction(Context ctx, String action, String link) {
        // link wins when it contains "http" anywhere; otherwise action is tried, and a value not
        // starting with http opens nothing.
        String url = link.contains("http") ? link : action;
        if (!url.startsWith("http")) return;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public static PopupWindow showCenteredPopup(Activity activity, View content) {
        // Full-screen and focusable (the final true), so touches and the back key go to the popup.
        PopupWindow popup = new PopupWindow(content, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        popup.showAtLocation((View) activity.findViewById(android.R.id.content), Gravity.CENTER, 0, 0);
        return popup;
    }

    /** The "loading" indicator; null (nothing shown) for services or off the main thread. */
    public static Dialog showLoader(Context ctx) {
        store(ctx);
        // Dialogs need the main thread and a live activity. Callers must accept null and may pass
        // it on to removeLoader, which ignores null.
        if (!canShowDialog(ctx) || Looper.myLooper() != Looper.getMainLooper()) return null;
        Dialog dialog = new Dialog(ctx);
        // Not cancelable, so it stays on screen until removeLoader dismisses it.
        dialog.setContentView(new ProgressBar(ctx));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void removeLoader(Context ctx, Dialog loader) {
        try {
            // Dismissing after the activity is gone can throw, and that exception is swallowed.
            if (loader != null && loader.isShowing()) loader.dismiss();
        } catch (Exception ignored) {
        }
    }

    /** A status-bar notice from a push message; a tap opens the notes ("notes") or the chat ("chatx"). */
    public static void showOperationNotification(Context ctx, String id, String title, String message, String flag,
                                                 String target, HashMap<String, String> extras) {
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from API 26; creating an id that already exists makes no second
        // channel, so repeating this for each notice is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("yemoney", appName,
                    NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(ctx, "yemoney");
        } else {
            builder = new Notification.Builder(ctx);
        }
        Intent intent = new Intent();
        // A target of "chatx" opens the chat activity; any other value opens the notes screen.
        intent.setClassName(ctx, target.equals("chatx") ? "melrovio.yemoney.nagrat.NagratActivity"
                : "melrovio.yemoney.NotesActivity");
        for (Map.Entry<String, String> entry : extras.entrySet()) intent.putExtra(entry.getKey(), entry.getValue());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Short all-digit ids are used as numbers and others by hashCode; the limit of under 10
        // characters keeps parseInt within int range. For example, "123" gives 123, and a repeated
        // id replaces the earlier notice.
        int notificationId = isDigits(id) && id.length() < 10 ? Integer.parseInt(id) : id.hashCode();
        // The id is also the request code, so with FLAG_UPDATE_CURRENT each notice keeps its own
        // PendingIntent extras instead of sharing one.
        PendingIntent pending = PendingIntent.getActivity(ctx, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.logo).setContentTitle(title).setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setAutoCancel(true).setContentIntent(pending);
        manager.notify(notificationId, builder.build());
    }

    public static void startFloatingNotice(Context ctx, String title, String message, String extra) {
        // Shown only as a long toast of title and message.
        toast(ctx, title + "\n" + message);
    }

    public static void updateNoteWidget(Context ctx, String text) {
        // The widget class is named as a string and resolved at runtime; the broadcast carries all
        // of its instance ids, so the update reaches every placed widget.
        ComponentName widget = new ComponentName(ctx, "melrovio.yemoney.yrbso.NoteAppWidget");
        Intent i = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        i.setComponent(widget);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(ctx).getAppWidgetIds(widget));
        ctx.sendBroadcast(i);
    }

    public static void playSound(Context ctx, String content) {
        MediaPlayer player = new MediaPlayer();
        try {
            // content is a path or URL. prepareAsync loads it without blocking, start runs once it
            // is ready, and the player releases itself on completion or error.
            player.setDataSource(content);
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(MediaPlayer::release);
            // Returning true marks the error as handled, so the completion listener is not also
            // called and release runs once.
            player.setOnErrorListener((mp, what, extra) -> { mp.release(); return true; });
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource throws for a bad source, and the player is released so it does not
            // stay open.
            player.release();
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(Activity activity) {
        // Needs the focused view's window token; with nothing focused, the keyboard is left as it
        // is.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    // ---- balance, numbers, formatting, JSON ----

    /** Shows a new balance and keeps it in the cached getbalance reply, which screens show first. */
    public static void updateBalanceDisplay(Context ctx, String balance, TextView view) {
        // view may be null when only the cache needs updating.
        if (view != null) view.setText(balance);
        try {
            // Only an existing, valid JSON cache is updated; a missing or malformed one throws and
            // is skipped.
            JSONObject cached = new JSONObject(getAppPref(ctx, "getbalance"));
            // Overwrites only "success", and the other fields of the cached reply stay.
            cached.put("success", balance);
            saveAppPref(ctx, "getbalance", cached.toString());
        } catch (Exception ignored) {
        }
    }

    public static String formatAmount(BigDecimal amount) {
        // English symbols keep ASCII digits and commas in any locale, with up to two decimals and
        // trailing zeros dropped: 1234567.5 gives 1,234,567.5 and 1000 gives 1,000.
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(amount);
    }

    /** Non-empty and only the digits 0-9. */
    public static boolean isDigits(String s) {
        // null gives false instead of throwing.
        return s != null && s.matches("[0-9]+");
    }

    public static boolean isValidAmount(String s) {
        // Digits with at least one non-zero: "0050" is valid but "000" is not.
        return isDigits(s) && !s.matches("0+");
    }

    /** Arabic-Indic and Persian digits to 0-9. */
    public static String normalizeNumber(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Each range maps by its offset from the range's zero, so Arabic-Indic three (U+0663)
            // becomes '3'; all other characters pass through unchanged.
            if (c >= '\u0660' && c <= '\u0669') c = (char) ('0' + c - '\u0660');
            else if (c >= '\u06F0' && c <= '\u06F9') c = (char) ('0' + c - '\u06F0');
            sb.append(c);
        }
        return sb.toString();
    }

    public static String formatDateOffset(String pattern, int dayOffset) {
        Calendar cal = Calendar.getInstance();
        // Negative offsets go back in time, so -1 gives yesterday in the given pattern; the
        // English locale keeps ASCII digits and month names.
        cal.add(Calendar.DAY_OF_YEAR, dayOffset);
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(cal.getTime());
    }

    /** The rows of response[key], each object as a map of strings; empty when key is missing or not an array. */
    public static ArrayList<HashMap<String, String>> parseJsonArray(JSONObject response, String key) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // A null response is treated like a missing key.
        JSONArray array = response == null ? null : response.optJSONArray(key);
        if (array == null) return rows;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not objects, such as plain numbers, are skipped.
            if (item == null) continue;
            HashMap<String, String> row = new HashMap<>();
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                // Values become text through String.valueOf, so a JSON null reads as "null" and a
                // nested object as its JSON text.
                row.put(k, String.valueOf(item.opt(k)));
            }
            rows.add(row);
        }
        return rows;
    }

    public static ArrayList<HashMap<String, String>> parseJsonData(JSONObject response) {
        return parseJsonArray(response, "data");
    }

    public static String[] listToArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** values[i] for labels[i] equal to label; "no" when there is none. */
    public static String findValueForLabel(String label, String[] labels, String[] values) {
        // Stops at the shorter of the two arrays, so unequal lengths cannot overrun.
        for (int i = 0; i < labels.length && i < values.length; i++) {
            if (labels[i].equals(label)) return values[i];
        }
        return "no";
    }

    public static int findSpinnerPosition(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Items are compared as text; no match gives 0, the same result as a match on the
            // first item.
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) return i;
        }
        return 0;
    }

    /** Tariff type ids as stored in operations, and their names (same order). */
    public static String[] getTariffTypeIds() {
        return new String[]{"1", "2"};
    }

    public static String[] getTariffTypeNames() {
        return new String[]{"دفع مسبق", "فوترة"};
    }

    /** Service key to name, for the myapp items filter. */
    public static ArrayList<LinkedHashMap<String, String>> getServiceCategories() {
        LinkedHashMap<String, String> services = new LinkedHashMap<>();
        String[] keys = {"yem", "mtn", "saba", "sbay", "why", "adenet", "line", "adsl", "rial"};
        String[] names = {"يمن موبايل", "ام تي ان", "سبافون", "سبافون جنوب", "واي", "عدن نت", "الهاتف الثابت",
                "الانترنت الارضي", "ريال موبايل"};
        for (int i = 0; i < keys.length; i++) services.put(keys[i], names[i]);
        // Returns a list holding a single map with all nine services in insertion order.
        return new ArrayList<>(Arrays.asList(services));
    }

    // ---- screens and views ----

    /** Screen title; where the screen has refreshMyData(), a refresh button in the bar calls it. */
    public static void setupActionBar(final Activity activity, String title, String screenTag) {
        activity.setTitle(title);
        if (!(activity instanceof AppCompatActivity)) return;
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        try {
            // getMethod finds public methods only, inherited ones included, so any screen with a
            // public no-argument refreshMyData gets the button; otherwise NoSuchMethodException
            // skips it.
            final java.lang.reflect.Method refresh = activity.getClass().getMethod("refreshMyData");
            if (bar == null) return;
            TextView button = new TextView(activity);
            button.setText("تحديث");
            button.setTextColor(Color.WHITE);
            button.setPadding(24, 0, 24, 0);
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(v -> {
                try {
                    // Calls the method on this activity; errors thrown inside refreshMyData are
                    // printed, not rethrown.
                    refresh.invoke(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            bar.setDisplayShowCustomEnabled(true);
            // END with CENTER_VERTICAL puts the button at the bar's trailing edge, which is the
            // left side in right-to-left layouts.
            bar.setCustomView(button, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        } catch (NoSuchMethodException ignored) {
        }
    }

    /** Every descendant view of root, nested ones included. */
    public static ArrayList<View> flattenViews(View root) {
        ArrayList<View> views = new ArrayList<>();
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth-first: each child is followed by its own descendants. For root with
                // children A (child A1) and B, this gives A, A1, B, and root itself is not
                // included.
                views.add(group.getChildAt(i));
                views.addAll(flattenViews(group.getChildAt(i)));
            }
        }
        return views;
    }

    public static void evaluateJs(final WebView webView, final String js) {
        // Posted to the view's thread because evaluateJavascript must run on the WebView's UI
        // thread; the script's result is discarded.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /** A FontAwesome glyph from the fa_* string resources; "" when there is none. */
    public static String getIconText(Context ctx, String resName) {
        // Looks the resource up by name at runtime; an id of 0 means there is no such string.
        int id = ctx.getResources().getIdentifier(resName, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }

    /** The account chooser: the user's accounts from table getmycids; the choice is sent as "maincid". */
    public static LinearLayout buildClientSpinner(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        DatabaseHelper db = new DatabaseHelper(activity);
        ArrayList<HashMap<String, String>> accounts = db.query("select * from getmycids", new String[]{});
        db.close();
        // An empty table gives an empty layout with no chooser in it.
        if (accounts.isEmpty()) return layout;
        // One more slot than there are accounts: index 0 is the main account with id "", so two
        // accounts give three choices.
        final String[] ids = new String[accounts.size() + 1];
        String[] names = new String[accounts.size() + 1];
        ids[0] = "";
        names[0] = "الحساب الرئيسي";
        for (int i = 0; i < accounts.size(); i++) {
            ids[i + 1] = accounts.get(i).get("client_id");
            names[i + 1] = ids[i + 1] + " | " + accounts.get(i).get("curr_name");
        }
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
        // indexOf returns -1 when the saved id is not listed, and max turns that into 0, the main
        // account.
        spinner.setSelection(Math.max(0, Arrays.asList(ids).indexOf(clientAccountId)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner also fires this once for its initial selection, so a saved id not
                // found in the table becomes "" here.
                clientAccountId = ids[position];
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        layout.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** Sizes a GridView (inside a ScrollView) to show all its rows. */
    public static void setGridHeight(GridView grid, int columns) {
        ListAdapter adapter = grid.getAdapter();
        if (adapter == null || adapter.getCount() == 0) return;
        // Measures only the first item and treats every row as being that tall.
        View item = adapter.getView(0, null, grid);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Ceiling division: 7 items in 3 columns give (7+2)/3 = 3 rows; columns must be above 0.
        int rows = (adapter.getCount() + columns - 1) / columns;
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        params.height = item.getMeasuredHeight() * rows;
        grid.setLayoutParams(params);
    }

    public static void setStatusBarColor(Activity activity, String color) {
        try {
            // Color.parseColor throws for a malformed string, and the status bar color is then
            // left unchanged.
            activity.getWindow().setStatusBarColor(Color.parseColor(color));
        } catch (Exception ignored) {
        }
    }

    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static String bitmapToDataUri(Context ctx, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG ignores the quality value, and Base64.DEFAULT inserts line breaks into the encoded
        // text.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** A copy of the image at most 1024 px wide/high as JPEG in the temp folder; the input path if that fails. */
    public static String compressImageToFile(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the image size, and no pixels are loaded.
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > 1024) sample *= 2;
            // Fresh options, so inJustDecodeBounds is off for the real decode.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            // A file that cannot be decoded returns the original path unchanged.
            if (bitmap == null) return path;
            File out = File.createTempFile("img", ".jpeg"); // not ".jpg": NagratActivity tells local files from uploaded urls by it
            FileOutputStream stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.close();
            return out.getAbsolutePath();
        } catch (Exception e) {
            return path;
        }
    }

    /** The contact name for phone from the device's contacts, else fallbackName (or ""). */
    public static String lookupContactName(String phone, String fallbackName, Context ctx) {
        String fallback = fallbackName == null ? "" : fallbackName;
        // With an empty phone or without READ_CONTACTS, no query is made.
        if (phone.isEmpty() || ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) return fallback;
        try (Cursor c = ctx.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Only the first match's display name is used; try-with-resources closes the cursor.
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        }
        return fallback;
    }

    private static boolean askPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        // Returns false at once, and the user's answer arrives later in the activity's permission
        // callback with request code 1.
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
        return false;
    }

    public static boolean hasContactsPermission(Activity activity) {
        // Requests the permission when it is missing, so false means a prompt was started, not
        // that access was denied.
        return askPermission(activity, Manifest.permission.READ_CONTACTS);
    }

    public static boolean requestCameraPermission(Activity activity) {
        return askPermission(activity, Manifest.permission.CAMERA);
    }

    public static List<ScanResult> getWifiScanResults(Context ctx) {
        try {
            WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Returns the results of the last scan without starting a new one; null or any failure
            // gives an empty list.
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) return results;
        } catch (Exception ignored) {
        }
        return new ArrayList<>();
    }

    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void exitApp(Activity activity) {
        // Finishes this activity and those below it with the same affinity; the process itself
        // keeps running.
        activity.finishAffinity();
    }
}
