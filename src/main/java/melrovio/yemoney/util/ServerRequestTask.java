/*
 * Runs one request to the app's server "App/action" endpoint, or answers it from the local
 * database cache, and then hands the reply to the screen that started it. onPreExecute prepares
 * that screen's widgets. doInBackground calls loadData, which picks between the cache and
 * fetchFromServer; fetchFromServer adds the shared fields from addCommonParams and posts
 * everything as one multipart text field. onPostExecute passes the reply to handleResult, which
 * routes it by the context's simple class name and by the action string, either to resultHandler
 * or to static fields and methods of the screens. The instance fields response, errorMessage,
 * fromLocal, deletePosition and a temporarily rewritten action carry state from the background
 * step to the result step, so one instance serves one execution.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.ChatActivity;
import melrovio.yemoney.DetailActivity;
import melrovio.yemoney.EditProfile;
import melrovio.yemoney.LoginActivity;
import melrovio.yemoney.yrbso.HomeActivity;
import melrovio.yemoney.MainActivity;
import melrovio.yemoney.MyFirebaseMessagingService;
import melrovio.yemoney.NotificationsHelper;
import melrovio.yemoney.NumberDevice;
import melrovio.yemoney.OperationActivity;
import melrovio.yemoney.OpsActivity;
import melrovio.yemoney.registerActivity;
import melrovio.yemoney.yrbso.LginActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raw AsyncTask: the background arguments arrive as Object[] and are cast to String[], and the
 * result travels as Object and is cast back to String in onPostExecute.
 */
public class ServerRequestTask extends AsyncTask {
  
    /**
     * Created in onPreExecute only when a loader is wanted. handleResult removes it, and sendAsync
     * hands it to the HttpRequestTask it creates.
     */
    public android.app.Dialog loadingIndicator;
	private Context context;
	private ProgressBar progressBar;
	/**
	 * Stored by reference. addCommonParams puts its entries into this same map, so the caller's
	 * map gains them too. Keys such as baseUrl, isserver, section, id, isopsdata, dorefresh,
	 * ispercent and local_id steer branches in this class.
	 */
	private HashMap<String, String> params;
	/**
	 * errorMessage must stay empty until a step finds an error, because handleResult parses the
	 * JSON only while it is empty and runs its error block only when it is not.
	 */
	private String message = "", response = "", errorMessage = "",
                   successMessage = "";
	private File[] uploadFiles = null;
	private Button button = null;
	private String action = "";
    /**
     * Called directly at many points in handleResult with no null check, so it must be set before
     * execute for any context or action that is routed to it.
     */
    public ResponseListener resultHandler = null;
	/**
	 * Filled in fetchFromServer from the position_del param when an OpsActivity deleteitem is
	 * sent. handleResult later passes it to OpsActivity.removeItem.
	 */
	public String deletePosition = "";
    /**
     * handleResult compares it with "nointernet" and, for getmsgs and getmoremsgs, reports that
     * status through resultHandler.onConnectionStatus.
     */
    public String connectionStatus = "";
    /**
     * fromLocal becomes true when loadData answers from the cache. The reply then skips decoding,
     * and addition[0] becomes "1" so handlers do not write cached data back into the database.
     */
    private boolean fromLocal = false, retried = false;
	/**
	 * When cancelled is true, handleResult returns at once. showLoading set to false keeps
	 * onPreExecute from creating loadingIndicator.
	 */
	public boolean cancelled = false, showLoading = true;
	/**
	 * Decodes server replies in handleResult and encodes the synthetic error JSON that loadData
	 * and fetchFromServer return.
	 */
	public Crypto responseDecoder;
    /**
     * Cache used by loadData for lookups and by the getads and load handlers for saving network
     * results. Those handlers close it after each save.
     */
    public DatabaseHelper localDb;
 
    /**
     * button may be null, in which case disableButton and enableButton change nothing; uploadFiles
     * may be null or empty when there is nothing to attach.
     */
    public ServerRequestTask(Context context, HashMap<String, String> params, File[] uploadFiles, Button button, String action) {
        this.context = context;
        this.params = params;
		this.uploadFiles = uploadFiles;
        this.button = button;
		this.action = action;
        responseDecoder = new Crypto();
        localDb = new DatabaseHelper(this.context);
    }
	
	/**
	 * Builds the request token as the MD5 hex of a digit-substituted copy of the nonce, the stored
	 * API token, the raw nonce and the stored session, in that order. Example: nonce "1641"
	 * becomes "AASSLVAA", so the hashed text is "AASSLVAA" + token + "1641" + session.
	 * addCommonParams sends the same nonce as the time field.
	 */
	private String buildToken(String nonce) {
		String apiKey = AppHelper.getClientInfo(context).get("token");
		String passHash = AppHelper.getClientInfo(context).get("session");
		// The replacements run in sequence on digits only, so letters added by one replacement are
		// never rewritten by a later one.
		String userStr = nonce.replace("1", "AA").replace("6",
				"SS").replace("4", "LV");
		String payload = userStr + apiKey + nonce + passHash;
		String digest = AppHelper.md5Hex(payload);
		return digest;
	}
	
	/**
	 * Returns {progress text, idle label} for the button. The checks run in order, and a later
	 * match overwrites an earlier one; for example an updatepass action takes the update texts
	 * whatever the context. When nothing matches, both entries are null.
	 */
	private String[] getProgressMessages(){
		String msg = null;
		String btnMsg = null;
		// On the register screen the texts depend on whether a client is already logged in,
		// because that screen then updates a profile instead of registering one.
		if(context.getClass().getSimpleName().equals("registerActivity")){
			if(AppHelper.isClientLoggedIn(context)){
				msg = "جاري التحديث... ";
                btnMsg = "تحديث";
			}
			else{
				msg = "جاري التسجيل... ";
                btnMsg = "تسجيل";
			}
		}
		if(context.getClass().getSimpleName().equals("LoginActivity")){
			msg = "جاري الدخول...";
            btnMsg = "دخول";
		}
		if(action.equals("addeditop")){
			msg = "جاري التقديم";
            btnMsg = "تقديم";
		}
		if(action.equals("updatepass")){
			msg = "جاري التحديث";
            btnMsg = "تحديث";
		}
		return new String[]{msg, btnMsg};
	}

    /**
     * Every routing decision in this class compares this simple class name with fixed strings, so
     * renaming a screen class silently changes how its replies are routed.
     */
    private String getContextName() {
        return context.getClass().getSimpleName();
    }

    // Upload Files
	private String fetchFromServer(String... urls) {
        // The synchronous path runs when there are files to upload or the task is not cancelled.
        // Otherwise the request goes through sendAsync, and the current response is returned
        // unchanged.
        if ((uploadFiles != null && uploadFiles.length > 0) || !cancelled) {
            String url = urls[0];
            try {
                if (!params.containsKey("baseUrl")) {
                    MultipartBuilder builder = new MultipartBuilder(
                        AppHelper.apiBaseUrl + "App/action",
                        "UTF-8");

                    // Must run before the fields are joined so that the session, device, time and
                    // token entries are part of the text.
                    addCommonParams();

                    // After addCommonParams the map always holds entries, so this check always
                    // passes here.
                    if (params.size() > 0) {
                        String allFields = "method=" + url;
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            allFields += "&&&" + entry.getKey() + "=" + entry.getValue();
                        }
                        builder.addField("text", allFields);
                        // The position is saved now because handleResult needs it after the reply
                        // arrives to remove the row from the OpsActivity list.
                        if (action.equals("deleteitem") && getContextName()
                            .equals("OpsActivity")) {
                            if (params.containsKey("position_del")) {
                                deletePosition = params.get("position_del");
                            }
                        }
                    }
                    // Each file is added under the same array-style part name, "uploaded_file[]",
                    // so several files can go in one request.
                    if (uploadFiles != null && uploadFiles.length > 0) {
                        for (int i = 0; i < uploadFiles.length; i++) {
                            builder.addFile("uploaded_file[]", uploadFiles[i]);
                        }
                    }
                    String result = "";
                    // The lines returned by the builder are joined with no separator, so line
                    // breaks in the body are dropped.
                    for (String line : builder.build()) {
                        result = result + line;
                    }

                    response = result;
                }
            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
                String newResponse = "لخطأ! اثناء محاولة الحصول على البيانات";
                response = newResponse;
                // The error uses the same shape as a server reply (empty success, error text,
                // data), and it is encoded with the same Crypto object used on responses.
                String errorResp = "{\"success\":\"\", \"error\":\"خطأ! اثناء محاولة الحصول على البيانات\", " +
                    "\"data\":\"[]\"}";
                return responseDecoder.encode(errorResp);
            }
            return response;
        } else {
            // The request is handed off asynchronously. This method does not wait for it and
            // returns whatever response already held.
            sendAsync(urls);
            return response;
        }
	}
	
	/**
	 * Disables the button and shows the progress text from getProgressMessages. onPreExecute calls
	 * it only for actions whose idle label enableButton later restores.
	 */
	private void disableButton(){
		if(button != null){
			button.setEnabled(false);
			String[] messages = getProgressMessages();
			button.setText(messages[0]);
		}
		if (action.equals("loadmore")) {
		}
	}
	/**
	 * Re-enables the button and puts back the idle label. handleResult calls it after every reply
	 * of the form actions.
	 */
	private void enableButton(){
		if(button != null){
			button.setEnabled(true);
			String[] messages = getProgressMessages();
			button.setText(messages[1]);
		}
	}
	
	/**
	 * Writes the fields sent with every request into params, replacing any entries already present
	 * under the same keys. It runs once per send, from fetchFromServer or sendAsync, and each run
	 * draws a new time and token.
	 */
	public void addCommonParams(){
		params.put("customer_id", "44");
		params.put("devicenumber", AppHelper.md5Hex(AppHelper.getDeviceId(context)));
		params.put("session", AppHelper.getClientInfo(context).get("session"));
		params.put("client_id", AppHelper.getClientInfo(context).get("client_id"));
		params.put("yemenmobile", "2");
		params.put("key", AppHelper.secretKey);
		if(action.equals("login") || action.equals("register") || action.equals("getData") ||
			action.equals("getgroups")) {
			// The push token is attached only to login, register, getData and getgroups requests.
			params.put("dta", AppHelper.getPushToken(context));
		}
		params.put("chatx", "1");
		params.put("app", "android");
		params.put("device_number", AppHelper.getDeviceId(context));
		params.put("version_code", AppHelper.getAppVersionCode(context));
		params.put("stepspeed", "1");
		params.put("maincid", AppHelper.clientAccountId);
		
		// time and token are computed together and last, so the token always matches the time
		// value sent with it.
		String time = String.valueOf(System.currentTimeMillis());
		String token = buildToken(time);
		params.put("token", token);
		params.put("time", time);
	}
	
	/**
	 * Handles the reply on the UI thread. The order is: stop if cancelled, remove the loader,
	 * decode, check for the unconfirmed-device text, check for "nologin", then route. Most screen
	 * branches forward the raw text to resultHandler and return. Some do not return (NumberDevice,
	 * getsimnumbers, NotesActivity, PlaceActivity, BagatActivity), so their replies also go on to
	 * the generic JSON handling and error handling below.
	 */
	protected void handleResult(String result) {
		super.onPostExecute(result);
		// A cancelled task does no UI work here at all, and that includes removing the loader
		// dialog.
		if(cancelled) return;

        AppHelper.removeLoader(context, loadingIndicator);
		// The decode step runs only for a non-empty reply fetched from the server (not from the
		// cache), with no baseUrl param and no stepspeed param.
		if(!params.containsKey("baseUrl") && !result.isEmpty() &&
			!fromLocal && !params.containsKey("stepspeed")) result = this.responseDecoder.decode(result);
		// When the server's unconfirmed-account text appears, an alert is shown and routing stops.
		// The callback below then opens NumberDevice.
		if(result.contains("لم تقم بتأكيد الحساب الخاص بك")){
			// The anonymous Callable's call method delegates to launchNumberDevice, which starts
			// the NumberDevice screen from this context and returns null.
			AppHelper.showAlertDialog(context, "جهازك غير مؤكد. سيتم نقلك لنافذة تاكيد الجهاز، قم بتأكيد جهازك!", "no", new Callable() {
				public Void launchNumberDevice() {
					Intent i = new Intent();
					i.setClass(context, NumberDevice.class);
					context.startActivity(i);
					return null;
				}

				@Override
				public Object call() {
					return launchNumberDevice();
				}
			});
			return;
		}
		
		// addition is passed to every listener call. Index 0 is "1" for a cached reply and "0" for
		// a network reply. Index 1 is empty unless the NagratActivity branch sets it.
		String isLocal = "0";
		if(fromLocal) isLocal = "1";
		String addr = "";
		String[] addition = new String[]{isLocal, addr};
		
		if(progressBar != null)
			progressBar.setVisibility(View.GONE);
		
		// A "nologin" marker anywhere in the text clears the session and sends the user to login
		// before any screen sees the reply.
		if (result.contains("nologin")) {
			AppHelper.clearSessionAndLogin(context);
			return;
		}
		
		// Listeners that ask for dorefresh get the reply at this point. The home group below
		// checks the same key so that it does not call its listener a second time.
		if(params.containsKey("dorefresh")){
			resultHandler.onServerResponse(result, action, addition);
		}
		
		// For these screens the listener gets the reply once, an "expiredversion" marker also
		// opens the update screen, and handling ends.
		if(getContextName().equals("HomeActivity") || getContextName().equals("LginActivity") || getContextName().equals("WinnersActivity")
			|| getContextName().equals("HasalaActivity") || getContextName().equals("SndfmeActivity") || getContextName().equals("CardBalanceActivity")
			|| getContextName().equals("ElectActivity") || getContextName().equals("WinnnerDoActivity")){
			if(!params.containsKey("dorefresh")) resultHandler.onServerResponse(result, action, addition);
			if(result.contains("expiredversion")) MainActivity.openUpdateScreen(context);
			return;
		}

		if(action.equals("updateprofileimg")) {
			return;
		}

		// Passes the request's local_id back in addition[1] so the NagratActivity listener can
		// match the reply to its local record.
		if(getContextName().equals("NagratActivity")){
			addition[1] = params.get("local_id");
			resultHandler.onServerResponse(result, action, addition);
			return;
		}

		// For the messaging service every action except getnewmessagesex goes to the listener.
		// getnewmessagesex is stored through saveMessagesResponse a few steps below instead.
		if(getContextName().equals("MyFirebaseMessagingService") && !action.equals("getnewmessagesex")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		
		// Hides the detail spinner before parsing, so it is cleared whether the reply later
		// succeeds or fails.
		if(action.equals("loaddetail")) {
			DetailActivity.runBackView.setVisibility(View.GONE);
		}

        if(action.equals("getnewmessagesex")) {
            MyFirebaseMessagingService.saveMessagesResponse(context, result);
            return;
        }

		// The three notification actions are passed to NotificationsHelper without returning, so
		// the same reply goes on to the later branches.
		if(action.equals("notemsg")){
			NotificationsHelper.handleNoteMessages(result, action);
		}
        if(action.equals("notisops")){
            NotificationsHelper.handleOpsNotifications(result, action);
        }
		if(getContextName().equals("ReportActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
        if(action.equals("checknotify")){
            NotificationsHelper.handleCheckNotify(result, action);
        }
        if(getContextName().equals("NumberDevice")){
            resultHandler.onServerResponse(result, action, addition);
        }
		if(action.equals("getsimnumbers")){
			resultHandler.onServerResponse(result, action, addition);
		}
		if(getContextName().equals("MsendActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("NotesActivity")){
			resultHandler.onServerResponse(result, action, addition);
		}
		if(getContextName().equals("BankArgamActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("KhaznaActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("PlaceActivity") && ! action.equals("logout")){
			resultHandler.onServerResponse(result, action, addition);
		}
		if(getContextName().equals("PaidsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(action.equals("getslider") && getContextName().equals("LginActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("AdsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("SimActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("SadidliActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("SadadActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("ResetPassActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		

		if(getContextName().equals("BagatActivity")){
			resultHandler.onServerResponse(result, action, addition);
		}

		if(getContextName().equals("WifiUnitsActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("WifiCardsActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}

		if(getContextName().equals("MyWifiNetsActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("WifiGallaryActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("WifiGallaryActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("PutCardsWifiActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("KabinaWifi")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("MyPrcntsActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("PaidActivity")) {
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		
		if(getContextName().equals("MapsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("WebAccessActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("GroupsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("SettingsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("MyDevicesActvity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		// logout and getrad from Main2Activity are not forwarded here. They reach the generic
		// block, which clears preferences for logout and shows the ad dialog for getrad.
		if(getContextName().equals("Main2Activity") && !action.equals("logout") && !action.equals("getrad")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("ClientsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("ResetPassActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("ServiceActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("AdslActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("TransferActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("DailyActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		// deleteitem from OpsActivity is not forwarded here. It goes to the generic block, which
		// shows the message and removes the row at deletePosition.
		if(getContextName().equals("OpsActivity") && !action.equals("deleteitem")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
		// From MainActivity only getgroups and getplaces go to the listener. Its load, loadmore
		// and getads replies are handled by the generic block.
		if(getContextName().equals("MainActivity") && (action.equals("getgroups") || 
			action.equals("getplaces"))){
		    resultHandler.onServerResponse(result, action, addition);
			return;
		}
		if(getContextName().equals("ContactsActivity")){
			resultHandler.onServerResponse(result, action, addition);
			return;
		}
        // The generic JSON handling runs only when no earlier step has recorded an error.
        // OperationActivity is left out because it gets the raw reply at the very end, and
        // NotesActivity is left out because its listener was already called.
        if (errorMessage.equals("") && !getContextName().equals(
            "OperationActivity") && !getContextName().equals("NotesActivity")) {
            JSONArray jsonArray = null;
            JSONObject jsonObject = null;
            String successMsg = "";
            try {
                // The reply must be an object with string fields "success" and "error". A missing
                // field throws, and the catch below turns that into a read error.
                jsonObject = new JSONObject(result);
                successMsg = jsonObject.getString("success");
                String errorMsg = jsonObject.getString("error");
                successMessage = successMsg;
                errorMessage = errorMsg;

                // A reply counts as a success only when "success" is non-empty and "error" is
                // empty. Any other mix goes to the error branch.
                if (!successMessage.equals("") && errorMessage.equals("")) {
                    // SUCCESS
                    if (action.equals("delmsg")) {
                        Toast t = Toast.makeText(context, successMessage + " ",
                            Toast.LENGTH_LONG);
                        t.show();
                    }
                    if (action.equals("getopsmain")) {
                        resultHandler.onServerResponse(result, action, addition);
                    }
                    if (action.equals("sendmsg")) {
                        resultHandler.onServerResponse(result, action, addition);
                    }
                    if (action.equals("getmsgs") || action.equals("getmoremsgs") ||
                        action.equals("getmsgst") || action.equals(
                            "getmoremsgst")) {
                        resultHandler.onServerResponse(result, action, addition);
                    }
                    if (action.equals("addeditop")) {
                        OperationActivity.submitStatusLabel.setText(
                            successMessage);
                    }
                    if (action.equals("register")) {
                        registerActivity.showResult(successMessage);
                    }
                    if (action.equals("updateregister")) {
                        EditProfile.showResult(successMessage);
                    }
                    if (action.equals("updatepass")) {
                        EditProfile.updatePassLabel.setText(successMessage);
                    }
                    if (action.equals("logout")) {
                        Toast t = Toast.makeText(context,
                            successMessage + " ", Toast.LENGTH_LONG);
                        t.show();

                        // Logout clears every entry in the "name_shared" preferences and brings
                        // the login screen forward with REORDER_TO_FRONT.
                        AppHelper.prefs = context.getSharedPreferences(
                            "name_shared", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = AppHelper.prefs.edit();
                        editor.clear();
                        editor.apply();
                        Intent i = new Intent();
                        i.setClass(context, LginActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(i);
                    }
                    // Login success expects "data" to be an object with a numeric client_id and
                    // the name, path_img, ismngr, name_f, tel and uploaded_key fields. The context
                    // must be a LoginActivity; otherwise the cast throws and the catch records a
                    // read error.
                    if (action.equals("login")) {
                        LoginActivity.showResult(successMessage);
                        JSONObject clientData = jsonObject.getJSONObject("data");

                        String clientId = String.valueOf(clientData.getInt("client_id"));
                        String clientName = clientData.getString("name");
                        String clientImage = clientData.getString("path_img");
                        String clientAdmin = clientData.getString("ismngr");
                        String clientNameF = clientData.getString("name_f");
                        String clientTel = clientData.get("tel").toString();

                        String uploadedKey = clientData.getString("uploaded_key");
                        Crypto crypto = new Crypto();
                        // uploaded_key is saved in encoded form, so anything that reads the
                        // "uploaded_key" preference gets the Crypto-encoded value.
                        uploadedKey = crypto.encode(uploadedKey);
                        AppHelper.saveAppPref(context, "uploaded_key",
                            uploadedKey);

                        String clientIsBagat = "0";
                        // isbagat, session and token are optional and default to "0", "" and ""
                        // when they are absent.
                        if (clientData.has("isbagat")) {
                            clientIsBagat = clientData.getString("isbagat");
                        }
                        String clientSession = "";
                        if (clientData.has("session")) {
                            clientSession = clientData.getString("session");
                        }
                        String clientToken = "";
                        if (clientData.has("token")) {
                            clientToken = clientData.getString("token");
                        }
                        // Saving User Data
                        AppHelper.saveClientInfo(context, clientId, clientName,
                            clientImage, clientSession, clientIsBagat,
                            clientToken, clientAdmin, clientNameF, clientTel);
 
                        // Save every data value
                        Iterator<String> iter = clientData.keys();
                        // Every field of "data" is also saved as its own shared string under its
                        // JSON key, replacing earlier values stored under the same names.
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = clientData.get(key);
                                if (value != null) {
                                    String strValue = value.toString();
                                    AppHelper.saveSharedString(context, key, strValue);
                                }
                            } catch (JSONException ignored) {}
                        }

                        AppHelper.saveAppPref(context, "isfinger", "1");

                        Intent i = new Intent();
                        i.setClass(context, MainActivity.class);
                        // The typed username and password are passed to MainActivity as the extras
                        // "un" and "up" and are also saved under the same preference keys before
                        // the login screen is finished.
                        LoginActivity loginContext = (LoginActivity) context;
                        i.putExtra("un",
                            loginContext.loginField.getText().toString());
                        AppHelper.saveAppPref(context, "un",
                            loginContext.loginField.getText().toString());
                        i.putExtra("up",
                            loginContext.passwordField.getText().toString());
                        AppHelper.saveAppPref(context, "up",
                            loginContext.passwordField.getText().toString());
                        context.startActivity(i);
                        ((Activity) context).finish();
                    }

                    // An empty "data" field or a "no" value means the session is gone, so the user
                    // is logged out and handling stops.
                    if (action.equals("getsession")) {
                        String dataVal = jsonObject.getString("data");
                        if (dataVal.equals("no") || dataVal.equals("")) {
                            Toast t = Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ",
                                Toast.LENGTH_LONG);
                            t.show();
                            AppHelper.logoutUser(context);
                            return;
                        }
                    }

                    // The ad texts are joined, each followed by "@ ". For example, two ads "A" and
                    // "B" give "A@ B@ ". Only the last ad is checked for a popup, and only when no
                    // "adid"+id preference exists yet; otherwise fetchRobotAds runs.
                    if (action.equals("getads")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        String ads = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataObj = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            String adText = dataObj.getString("ad_text");
                            ads += (adText + "@ ");
                            if (i == jsonArray.length() - 1) {
                                String adId = dataObj.get("ad_id").toString();
                                String adImg = dataObj.get("path_img").toString();
                                String adAction = dataObj.get("ad_action").toString();
                                String adLink = dataObj.get("ad_link").toString();
                                if (AppHelper.getAppPref(context, "adid" + adId).equals("")) {
                                    if (getContextName().equals("MainActivity")) {
                                        MainActivity.showNoteDialog(context, adText, adId);
                                    } else if (getContextName().equals("")) {
                                        HomeActivity.showAdPopup(context, adText, adId, adImg, adAction, adLink);
                                    }
                                } else {
                                    AppHelper.fetchRobotAds(context);
                                }
                            }
                        }
                        if (getContextName().equals("MainActivity")) {
                            MainActivity.adsWidget.setText(ads);
                            MainActivity.adsWidget.setSelected(true);
                        } else if (getContextName().equals("")) {
                        }

                        // Only network replies are written to the ads cache, so a cached reply is
                        // never saved again.
                        if (addition[0].equals("0")) {
                            localDb.saveTable(localDb.adsAction, AppHelper.parseJsonData(jsonObject));
                            localDb.close();
                        }

                        // An empty ad list also triggers fetchRobotAds. Server settings are then
                        // applied on every successful getads.
                        if (jsonArray.length() <= 0) {
                            AppHelper.fetchRobotAds(context);
                        }

                        // ServerConfigs
                        AppHelper.applyServerSettings(jsonObject, context);
                    }

                    if (action.equals("getrad")) {
                        AppHelper.showAdDialog(context, jsonObject);
                    }

                    // Each customer is saved with a combined text of name, address, English name
                    // and phone, joined by spaces, together with its separate fields.
                    if (action.equals("getplaces")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataObj = jsonArray.getJSONObject(i);
                            String cid = dataObj.getString("customer_id");
                            String cname = dataObj.getString("customer_name");
                            String cename = dataObj.getString("customer_ename");
                            String caddress = dataObj.getString("customer_address");
                            String ctel = dataObj.getString("customer_tel");
                            String cnote = dataObj.getString("customer_note");
                            String cinfo = dataObj.getString("customer_info");
                            String cterms = dataObj.getString("customer_terms");
                            String cbank = dataObj.getString("customer_bank");

                            String value = cname + " " + caddress + " " + cename + " " + ctel;
                            AppHelper.saveCustomerInfo(context, cid, value, cname, ctel, caddress, cnote, cename, cinfo, cterms, cbank);
                        }
                    }

                    // Each item is flattened into a map of string values. lastIdVal ends up as the
                    // opitem_id of the final item. An item without opitem_id throws, and the whole
                    // reply becomes a read error.
                    if (action.equals("load") || action.equals("loadmore")) {
                        jsonArray = jsonObject.getJSONArray("data");
                        ArrayList<HashMap<String, String>> formList = new ArrayList<>();

                        String lastIdVal = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject dataObj = jsonArray.getJSONObject(i);
                            HashMap<String, String> map = new HashMap<String, String>();
                            String item_id = dataObj.getString("opitem_id");
                            Iterator<String> iter = dataObj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = dataObj.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException ignored) {

                                }
                            }
                            formList.add(map);

                            if (i == jsonArray.length() - 1) {
                                lastIdVal = item_id;
                            }

                            // The save runs on each pass of the loop with the list built so far,
                            // and only for network replies.
                            if (formList.size() > 0 && addition[0].equals("0")) {
                                localDb.saveTable(localDb.tableDataOpsAction, formList);
                                localDb.close();
                            }
                        }
                        // An empty MainActivity.lastId marks a first page, which replaces the
                        // list; otherwise the items are appended. The new lastId is stored
                        // afterwards for the next loadmore.
                        if (MainActivity.lastId.equals("")) {
                            MainActivity.showGalleryData(context, formList);
                        } else {
                            MainActivity.appendGalleryData(context, formList);
                        }
                        MainActivity.lastId = lastIdVal;
                    }
                    // Only the first element of "data" is used. An empty array leaves formList
                    // empty and records a no-match error for the error block.
                    if (action.equals("loaddetail") || action.equals(
                        "getDataItem")) {
                        jsonArray = jsonObject.getJSONArray("data");

                        ArrayList<HashMap<String, String>> formList = new ArrayList<>();
                        if (jsonArray.length() > 0) {
                            JSONObject dataObj = jsonArray.getJSONObject(0);
                            HashMap<String, String> map = new HashMap<String, String>();
                            String item_id = dataObj.getString("opitem_id").toString();
                            Iterator<String> iter = dataObj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    Object value = dataObj.get(key);
                                    map.put(key, value.toString());
                                } catch (JSONException ignored) {

                                }
                            }
                            formList.add(map);
                        }
                        if (formList.size() > 0) {
                            if (action.equals("loaddetail")) {
                                DetailActivity.showDetails(context, formList.get(0));
                                DetailActivity.actionsLayout.setVisibility(View.VISIBLE);
                            }
                            if (action.equals("getDataItem")) {
                                OperationActivity.lastItemData = formList.get(0);
                                OperationActivity op = new OperationActivity();
                                op.fillItemForm(formList.get(0));
                            }
                        } else {
                            errorMessage = "لا توجد بيانات مطابقة";
                        }
                    }

                    // After a delete from DetailActivity the screen finishes. Then either
                    // OpsActivity.lastId is cleared when reloadAfterDelete is set, or OpsActivity
                    // is started again.
                    if (action.equals("deleteitem")) {
                        Toast t = Toast.makeText(context,
                            successMessage + " ", Toast.LENGTH_LONG);
                        t.show();

                        if (getContextName().equals("DetailActivity")) {
                            ((Activity) context).finish();
                            if (OpsActivity.reloadAfterDelete) OpsActivity.lastId = "";
                            else {
                                Intent i = new Intent();
                                i.setClass(context, OpsActivity.class);
                                context.startActivity(i);
                            }
                        }

                        if (getContextName().equals("OpsActivity")) {
                            OpsActivity.removeItem(context, deletePosition);
                        }

                        if (params.containsKey("opitem_id") && !params.get("opitem_id").equals("") && params.get("opitem_id") != null) {
                            String opitemId = params.get("opitem_id").toString();
                        }
                    }
                    // The profile object is flattened into strings. A missing client_id makes
                    // toString throw, which the catch turns into a read error.
                    if (action.equals("getdataclient")) {
                        JSONObject clientData = jsonObject.getJSONObject("data");
                        HashMap<String, String> map = new HashMap<String, String>();
                        Iterator<String> iter = clientData.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = clientData.get(key);
                                map.put(key, value.toString());
                            } catch (JSONException ignored) {

                            }
                        }
                        if (map.size() > 0) {
                            EditProfile.clientId = map.get("client_id")
                                .toString();
                            EditProfile.fillProfile(context, map);
                        } else {
                            errorMessage = "لا توجد بيانات مطابقة";
                        }
                    }
                } else {
                    // Errors
                    if (action.equals("getsession")) {
                        String dataVal = jsonObject.getString("data");
                        if (dataVal.equals("no") || dataVal.equals("")) {
                            Toast t = Toast.makeText(context, " يتوجب عليك الدخول مرة اخرى!  ",
                                Toast.LENGTH_LONG);
                            t.show();
                            AppHelper.logoutUser(context);
                            return;
                        }
                    }
                    if (action.equals("updatepass")) {
                        EditProfile.updatePassLabel.setText(errorMessage);
                    }
                }
            } catch (Exception e) {
                errorMessage = "خطأ! اثناء قراءة البيانات";
            }
        }

        // Shows the recorded error for each action. Actions handled by listeners receive the raw
        // reply text and read the error from it themselves.
        if(!errorMessage.equals("")) {
			if(action.equals("register")){
				registerActivity.showResult(errorMessage);
			}
			if(action.equals("updateregister")){
				EditProfile.showResult(errorMessage);
			}
			if(action.equals("login")){
				LoginActivity.showResult(errorMessage);
			}
			// Both MainActivity list actions show the error text. Only a first-page load also
			// clears the adapter and stops the refresh indicator.
			if(getContextName().equals("MainActivity") && (action.equals("load") || action.equals("loadmore"))){
					Toast.makeText(context, "" + errorMessage, Toast.LENGTH_SHORT).show();
					MainActivity.mainErrorText.setVisibility(View.VISIBLE);
					MainActivity.mainErrorText.setText(errorMessage);
					
				if (action.equals("load")) {
					MainActivity.listView.setAdapter(null);
					MainActivity.refreshLayout.setRefreshing(false);
				}
			}
			if(action.equals("loaddetail")){
				DetailActivity.errorView.setText(errorMessage);
				DetailActivity.errorView.setVisibility(View.VISIBLE);
			}
			if(action.equals("getfieldsop")){
				Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
			}
			if(action.equals("addeditop")){
				OperationActivity.submitStatusLabel.setText(errorMessage);
			}
			if(action.equals("deleteitem")){
				Toast.makeText(context,
					errorMessage + " ", Toast.LENGTH_LONG).show();
			}
			if(action.equals("getdataclient")){
				Toast.makeText(context,
					errorMessage + " ", Toast.LENGTH_LONG).show();
			}
			if(action.equals("getopsmain")){
				resultHandler.onServerResponse(result, action, addition);
			}
			if(action.equals("getmsgs") || action.equals("getmoremsgs") ||
				action.equals("getmsgst") || action.equals("getmoremsgst")){
				resultHandler.onServerResponse(result, action, addition);
			}
			if(action.equals("sendmsg")){
				resultHandler.onServerResponse(result, action, addition);
			}
			if(action.equals("delmsg")){
				Toast.makeText(context,
					errorMessage + " ", Toast.LENGTH_LONG).show();
			}
            if(connectionStatus.equals("nointernet") && (action.equals("getmsgs") ||
            action.equals("getmoremsgs"))){
                resultHandler.onConnectionStatus("nointernet", action);
            }
			// Matches only when the server's error string is exactly "expiredversion".
			if(errorMessage.equals("expiredversion")){
				MainActivity.openUpdateScreen(context);
			}
			if(action.equals("updatepass")){
				EditProfile.updatePassLabel.setText(errorMessage);
			}
			// A failed logout still shows the message, clears the preferences and returns to the
			// login screen.
			if (action.equals("logout")) {
				Toast t = Toast.makeText(context,
					errorMessage + " ", Toast.LENGTH_LONG);
				t.show();
				
					AppHelper.prefs = context.getSharedPreferences(
                                        "name_shared", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = AppHelper.prefs
                                                            .edit();
					editor.clear();
					editor.apply();
					Intent i = new Intent();
					i.setClass(context, LginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					context.startActivity(i);
			}
		}
		
		// Restores the buttons of the form actions, whose labels come from getProgressMessages. A
		// null button makes this do nothing.
		if (action.equals("register") || action.equals("login") ||
            action.equals("addeditop") ||
            action.equals("updatepass") || action.equals("updateregister")) {
			enableButton();
		}
		if(action.equals("addeditop") || action.equals(
			"getDataItem") || action.equals("getoperations") || action.equals(
			"getfieldsop")){			             
			OperationActivity.loaderView.setVisibility(View.GONE);
		}
		// OperationActivity always gets the raw reply last, after its loader has been hidden.
		if(getContextName().equals("OperationActivity")){
			resultHandler.onServerResponse(result, action, addition);
		}
	}

	/**
	 * Asynchronous path: builds the same field string as fetchFromServer and gives it, with this
	 * task's listener and loader, to an HttpRequestTask. This task's handleResult plays no part in
	 * that request. A baseUrl param makes it return before anything is built.
	 */
	public void sendAsync(String... urls) {
		if(params.containsKey("baseUrl")) return;
		addCommonParams();
		
		String url = urls[0];
		String actionUrl = AppHelper.apiBaseUrl + "App/action";
		String allFields = "method=" + url;
		for (Map.Entry<String, String> entry : params.entrySet()) {
			allFields += "&&&" + entry.getKey() + "=" + entry.getValue();
		}
		HttpRequestTask task = new HttpRequestTask(context, actionUrl, allFields,
			action, loadingIndicator);
		task.resultHandler = this.resultHandler;
		task.sendRequest();
	}

    /**
     * Chooses the reply source. isserver=1 forces the network, or returns an encoded no-internet
     * error. getbalance always uses the network. Offline requests use the cache if the table
     * exists and get an encoded error otherwise. Online requests use the cache for a stored
     * numeric id, or for a table with non-empty data, and use the network in every other case.
     */
    protected String loadData(String... urls) {
        try {
            if (params.containsKey("isserver") && params.get("isserver") != null && params.get("isserver").equals("1")) {
                if (AppHelper.isNetworkAvailable(context)) {
                    response = fetchFromServer(urls);
                    return response;
                }
                String onlineError = "لا يوجد اتصال بالانترنت!";
                response = onlineError;
                String onlineErrorResp = "{\"success\":\"\", \"error\":\"لا يوجد اتصال بالانترنت!\", \"data\":\"[]\"}";
                return responseDecoder.encode(onlineErrorResp);
            }
            String localResponse = "";
            String originalAction = action;
            // The network list variants share one cache and request action
            if (action.equals("getnetworksfav") || action.equals("getnetworkssearch") ||
                action.equals("getnetworksnear")) {
                action = "getnetworks";
            }
            // The cache table name is the action plus a non-empty section. For example,
            // getnetworksnear with section "3" reads table "getnetworks3".
            String cacheAction = action;
            if (params.containsKey("section") && !params.get("section").equals("")) {
                cacheAction += params.get("section");
            }
            if (action.equals("getbalance")) {
                response = fetchFromServer(urls);
                action = originalAction;
                return response;
            }
            // isopsdata makes every such request share the operations table, whatever the action
            // or section.
            if (params.containsKey("isopsdata")) {
                cacheAction = localDb.tableDataOpsAction;
            }
            if (!AppHelper.isNetworkAvailable(context)) {
                if (localDb.tableExists(cacheAction)) {
                    localResponse = localDb.getTableJson(cacheAction, params);
                    response = localResponse;
                    fromLocal = true;
                    action = originalAction;
                    return response;
                }
                localResponse = "لا يوجد اتصال بالانترنت!";
                String noInternetResp = "{\"success\":\"\", \"error\":\"لا يوجد اتصال بالانترنت!\", \"data\":\"[]\"}";
                response = localResponse;
                action = originalAction;
                return responseDecoder.encode(noInternetResp);
            }
            if (localDb.tableExists(cacheAction)) {
                // A positive numeric id is answered from the cache only if that row exists. Ids
                // such as "0", empty or non-digit values fall to the table-wide check instead.
                if (params.containsKey("id") && !params.get("id").equals("") && !params.get("id")
                    .equals("0") && AppHelper.isDigits(params.get("id"))) {
                    String itemId = params.get("id");
                    if (localDb.rowExists(itemId, cacheAction)) {
                        localResponse = localDb.getTableJson(cacheAction, params);
                        response = localResponse;
                        fromLocal = true;
                        action = originalAction;
                        return response;
                    }
                } else if (localDb.countRows(cacheAction) > 0L) {
                    localResponse = localDb.getTableJson(cacheAction, params);
                    response = localResponse;
                    try {
                        JSONObject jsonObject = new JSONObject(localResponse);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            fromLocal = true;
                            action = originalAction;
                            return response;
                        }
                    } catch (Exception e) {
                        errorMessage = "";
                    }
                }
            }
            // action is put back before the network fetch so that handleResult routes by the
            // action the caller set.
            action = originalAction;
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = "خطأ! اثناء محاولة الحصول على البيانات";
            String defaultError = "لا يوجد اتصال بالانترنت!";
            response = defaultError;
            String defaultErrorResp = "{\"success\":\"\", \"error\":\"لا يوجد اتصال بالانترنت!\", \"data\":\"[]\"}";
            return responseDecoder.encode(defaultErrorResp);
        }
        response = fetchFromServer(urls);
        return response;
    }

    /**
     * Runs on the background thread. The first argument is the method name that fetchFromServer or
     * sendAsync sends as "method".
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        return loadData((String[]) objects);
    }

    /**
     * Runs on the UI thread with the text returned by loadData.
     */
    @Override
    protected void onPostExecute(Object result) {
        handleResult((String) result);
    }

		// display progress screen
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(!params.containsKey("baseUrl") && !params.containsKey(
			"ispercent") && showLoading) {
			// Showing progress dialog
			loadingIndicator = AppHelper.showLoader(context);
		}
		
		if((action.equals("getDataItem") || action.equals(
			"getoperations") || action.equals(
			"getfieldsop")) && getContextName().equals("OperationActivity")){            
			OperationActivity.loaderView.setVisibility(View.VISIBLE);
		}
		
		if(action.equals("addeditop") && getContextName().equals("OperationActivity")){
			OperationActivity.addButton.setVisibility(View.GONE);
		}
		
		// The buttons disabled here are the ones enableButton turns back on in handleResult. For
		// addeditop that happens only when the context is OperationActivity.
		if (action.equals("register") || action.equals("login") ||
            action.equals("updatepass") || action.equals("updateregister")) {
			disableButton();
		}
		if(action.equals("addeditop") && getContextName().equals("OperationActivity")){
			disableButton();
		}
		// Any previous list error is cleared before a MainActivity load or loadmore. A first-page
		// load shows the run-back text and a next page shows the load-more text.
		if(getContextName().equals("MainActivity") && (action.equals("load") || action.equals("loadmore"))){
			MainActivity.mainErrorText.setVisibility(View.GONE);
			MainActivity.mainErrorText.setText("");
		}
		if(getContextName().equals("MainActivity") && action.equals("load")){
			MainActivity.runBackText.setVisibility(View.VISIBLE);
		}
		if(getContextName().equals("MainActivity") && action.equals("loadmore")){
			MainActivity.loadMoreText.setVisibility(View.VISIBLE);
		}
		if(action.equals("loaddetail")) {
			DetailActivity.runBackView.setVisibility(View.VISIBLE);
		}

        if(action.equals("getopsmain")) {
        }
        if(action.equals("getmsgs")){
			ChatActivity.loadingView.setVisibility(View.VISIBLE);
			ChatActivity.errorView.setVisibility(View.GONE);
        }
        if(action.equals("getmoremsgs")){
			ChatActivity.loadingMoreView.setVisibility(View.VISIBLE);
			ChatActivity.errorView.setVisibility(View.GONE);
        }
        // The chat send control stays unclickable until the listener handles the sendmsg reply.
        if(action.equals("sendmsg")  && getContextName().equals("ChatActivity")){
			ChatActivity.sendImage.setClickable(false);
			ChatActivity.sendImage.setEnabled(false);
        }
	}
}
