/*
 * Reacts to Firebase push messages by looking for marker substrings in the "message" data field: a
 * new-user registration record, a chat command, a base-URL change, or a plain notice shown as a
 * notification. Chat commands carry "key=value" pairs joined by "&&", read by getParam. They
 * either store a chat row in the client's messagesex table or mark stored rows as seen by an
 * employee. onMessageReceived opens the per-client DatabaseHelper into db, and the chat methods
 * then use it. Seen message ids live in the comma-separated "seen_ids" preference.
 * saveMessagesResponse is a static path for storing a JSON server reply.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.myapp.AppDatabase;
import melrovio.yemoney.nagrat.NagratActivity;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements
        ResponseListener {

    /**
     * Set anew by onMessageReceived for each message. saveChatMessage, markMessagesSeen,
     * markAllSeen and saveNewMessages read it without opening it, so a message must have been
     * received on this instance first.
     */
    private DatabaseHelper db;


    /**
     * Rows are stored only when the reply's "success" is non-empty and "error" is empty. Both keys
     * must exist, since getString throws otherwise. Any exception, bad JSON included, is swallowed
     * by the empty catch, so the caller cannot tell whether anything was saved.
     */
    public static void saveMessagesResponse(Context context, String result) {
        try {
            HashMap<String, String> clientInfo = AppHelper.getClientInfo(context);
            String client_id = clientInfo.get("client_id");
            DatabaseHelper db = new DatabaseHelper(context, client_id);
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            String error = response.getString("error");
            if (!success.equals("") && error.equals("")) {
                ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(response);

                // Missing columns are taken from the first row only, so a key present only in
                // later rows gets no column before insertMap runs. Example: if the first row is
                // {id, text} and the table lacks "text", the column is added once and then every
                // row is inserted.
                if (items.size() > 0) {
                    //إضافة الأعمدة الناقصة إلى الجدول
                    HashMap<String, String> firstRow = items.get(0);
                    Iterator it = firstRow.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        String columnName = pair.getKey().toString();
                        Object value = pair.getValue();
                        if (!db.hasColumn("messagesex", columnName)) {
                            db.addColumn("messagesex", columnName);
                        }
                    }
                    //
                    for (int i = 0; i < items.size(); i++) {
                        HashMap<String, String> map = items.get(i);
                        db.insertMap(map, "messagesex");
                    }
                }
            }
        } catch (Exception e) {
        }

    }


    /**
     * Splits the "seen_ids" preference on commas and keeps only the parts AppHelper.isDigits
     * accepts, in their stored order.
     */
    public ArrayList<String> getSeenIds() {
        String ids = AppHelper.getAppPref(this, "seen_ids");
        String parts[] = ids.split(",");
        ArrayList<String> seenIds = new ArrayList<>();
        for (String id : parts) {
            if (AppHelper.isDigits(id)) {
                seenIds.add(id);
            }
        }
        return seenIds;
    }

    /**
     * The whole body sits in a try with an empty catch. A payload without a "message" key makes
     * toString() on null throw, and that or any later failure drops the message with no trace.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            HashMap<String, String> clientInfo = AppHelper.getClientInfo(this);
            String client_id = clientInfo.get("client_id");
            db = new DatabaseHelper(this, client_id);
            String msgText = message.getData().get("message").toString();
            // Branches are tested in this order and only the first match runs, so a text holding
            // both "myappregnewusr@" and "@@@chatx" is treated as a registration.
            if (msgText.contains("myappregnewusr@")) {
                //myappregnewusr@user_id@user_name@user_mobile@user_pass
                String fields[] = msgText.split("@");
                // Fields are positional after splitting on "@": index 0 holds the marker, and 1 to
                // 4 hold the id, name, mobile and password. Extra fields are ignored, and fewer
                // than five skips the branch.
                if (fields.length >= 5) {
                    String user_id = fields[1];
                    String user_name = fields[2];
                    String user_mobile = fields[3];
                    String user_pass = fields[4];
                    // The app database name is the package name with dots turned into underscores,
                    // then "_" and the client id. For example, package a.b and client 7 give
                    // "a_b_7".
                    String pro_id = getPackageName().replace(".", "_");
                    AppDatabase appdb = new AppDatabase(this, pro_id + "_" + client_id);
                    ContentValues values=new ContentValues();
                    values.put("id",user_id);
                    values.put("user_name",user_name);
                    values.put("user_mobile",user_mobile);
                    values.put("user_pass",user_pass);
                    appdb.insertRow(values,"users");
                    // The new user's id doubles as the notification id.
                    AppHelper.showOperationNotification(this, user_id, "تطبيقي", "مستخدم جديد سجل في تطبيقك، " + user_name, "", "notes", new HashMap<>());
                }
            } else if (msgText.contains("@@@chatx")) {
                // The marker is removed first so it does not end up inside a pair's value when
                // getParam splits the text.
                msgText = msgText.replace("@@@chatx", "");
                // Only "getempmsg" and "setmsgsseen" do anything. Any other method value,
                // including "" when the pair is absent, is ignored.
                String method = getParam("method", msgText);
                if (method.equals("getempmsg")) {
                    //رسالة شات جديدة
                    saveChatMessage(msgText);
                } else if (method.equals("setmsgsseen")) {
                    // The pushed ids and the ids of the 30 highest-id rows with emp_id=0 are
                    // merged without duplicates before marking. For example, pushed "5,9" with
                    // stored rows 9 and 8 gives "5,9,8".
                    String msgids = getParam("ids", msgText);
                    String empid = getParam("empid", msgText);
                    ArrayList<LinkedHashMap<String, String>> messages = db.queryLinked("select id from messagesex where  emp_id=0  order by id desc limit 30", new String[]{});
                    ArrayList<String> seen_ids = new ArrayList<>();
                    String ids[] = msgids.split(",");
                    for (String id : ids) {
                        if (AppHelper.isDigits(id)) {
                            seen_ids.add(id);
                        }
                    }
                    //
                    for (int i = 0; i < messages.size(); i++) {
                        if (!seen_ids.contains(messages.get(i).get("id"))) {
                            seen_ids.add(messages.get(i).get("id"));
                        }
                    }
                    //تعليم الرسائل كمقروءة
                    markMessagesSeen(empid, TextUtils.join(",", seen_ids));
                }
            } else if (msgText.contains("@baseurl=http")) {
                String parts[] = msgText.split("=");
                if (parts.length >= 2) {
                    String baseurl = parts[1].trim().replace(" ", "");
                    AppHelper.saveAppPref(this, "base_url", baseurl);
                }
            } else {
                // Four random digits serve as the notification id, so separate notices usually get
                // separate notifications; map stays empty here.
                String id = AppHelper.randomDigits(4);
                HashMap<String, String> map = new HashMap<String, String>();
                // "@ad" is tested first, so a text with both markers counts as an ad. "@slider"
                // alone sets its flag and returns before any widget update or notification.
                if (msgText.contains("@ad")) {
                    msgText = msgText.replace("@ad", "");
                    AppHelper.saveAppPref(this, "isnewad", "1");
                } else if (msgText.contains("@slider")) {//فقط خاص بالسلايدر بدون اشعار
                    AppHelper.saveAppPref(this, "isnewslider", "1");
                    return;
                }
                //تحديد القالب المستخدم
                if (msgText.contains("tmp=")) {
                    String template = "";
                    String parts[] = msgText.split("tmp=");
                    if (parts.length >= 2) {
                        template = parts[1].split(" ")[0].trim();
                        AppHelper.saveAppPref(this, "template", template);
                        msgText = msgText.replace("tmp=" + template, "");
                    }
                }
                //
                AppHelper.updateNoteWidget(this, msgText);//تحديث الملصق
                // Caught on its own so a failing floating notice does not skip the notification
                // below.
                try {
                    AppHelper.startFloatingNotice(this, getResources().getString(R.string.app_name), msgText, "");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Title and body come straight from the payload's data fields rather than from the
                // edited msgText.
                AppHelper.showOperationNotification(this, id, message.getData().get("title"), message.getData().get("message"), "", "notes", map);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every field comes from getParam, so a missing pair is stored as "". The server message id
     * fills both id and server_msg_id, which lets lookups by id, as in markMessagesSeen, use the
     * server's numbering. Needs db to be open.
     */
    public void saveChatMessage(String msgText) {
        String message = getParam("message", msgText);
        String cid = getParam("cid", msgText);
        String empid = getParam("empid", msgText);
        String replayid = getParam("replayid", msgText);
        String dateCreated = getParam("dc", msgText);
        String pathimg = getParam("pathimg", msgText);
        String isreadbycid = getParam("isreadbycid", msgText);
        String isreadbyempid = getParam("isreadbyempid", msgText);
        String isseenbyempid = getParam("isseenbyempid", msgText);
        String srvrmsgid = getParam("srvrmsgid", msgText);
        String prelastmsgid = getParam("prelastmsgid", msgText);

        ContentValues values = new ContentValues();
        values.put("message", message);
        values.put("client_id", cid);
        values.put("emp_id", empid);
        values.put("replay_id", replayid);
        values.put("date_created", dateCreated);
        values.put("path_img", pathimg);
        values.put("isread_bycid", isreadbycid);
        values.put("isread_byempid", isreadbyempid);
        values.put("isseen_byempid", isseenbyempid);
        values.put("server_msg_id", srvrmsgid);
        values.put("id", srvrmsgid);
        db.insertValues(values, "messagesex");
        //قراءة جميع الرسائل الغير مقروءة
        markAllSeen(empid);
        // Runs only when a prelastmsgid other than "" or "0" is sent. If that id is not among the
        // server_msg_id values of the four highest-id rows, fetchNewMessages is called with it.
        // Example: "40" with stored 44, 43, 42 and 41 triggers a fetch.
        if (!prelastmsgid.equals("")&&!prelastmsgid.equals("0")) {
            ArrayList<LinkedHashMap<String, String>> items = db.queryLinked("select server_msg_id from messagesex order by id desc limit 4", new String[]{});
            boolean contains = false;
            for (int i = 0; i < items.size(); i++) {
                String lastid = items.get(i).get("server_msg_id");
                if (lastid != null && lastid.equals(prelastmsgid)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                fetchNewMessages(prelastmsgid);
            }
        }
        // These static flags on NagratActivity decide whether the chat screen counts as open;
        // inChat is set whenever that screen has started.
        if (NagratActivity.isStarted) {
            NagratActivity.inChat = true;
        }
        //
        if (!NagratActivity.isResumed) {
            //الفعالية غير مفتوحة
            String client_name = "";
            String path_img = "";
            // The sender's name and image come from the empsapptbl row whose id equals cid. With
            // no such row both stay "" and the notification still shows, using the server message
            // id as its id.
            ArrayList<LinkedHashMap<String, String>> items = db.queryLinked("select * from empsapptbl where id=?", new String[]{cid});
            if (items.size() > 0) {
                client_name = items.get(0).get("emp_name");
                path_img = items.get(0).get("path_img");
            }
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("path_img", path_img);
            try {
                AppHelper.startFloatingNotice(this, getResources().getString(R.string.app_name), message, "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            AppHelper.showOperationNotification(this, srvrmsgid, client_name, message, "1", "chatx", map);
        }
    }

    /**
     * For each digit-only id in msgids that matches a row, empid is added once to that row's comma
     * list isseen_byempid, and isread_byempid becomes "1". For example, "3,4" with empid 6 becomes
     * "3,4,6", and with empid 4 it stays "3,4". Ids with no row are skipped.
     */
    public void markMessagesSeen(String empid, String msgids) {
        String ids[] = msgids.split(",");
        ArrayList<String> newIds = new ArrayList<>();
        ArrayList<String> seen_ids = getSeenIds();
        for (String key : ids) {
            if (AppHelper.isDigits(key)) {
                ArrayList<LinkedHashMap<String, String>> items = db.queryLinked("select * from messagesex where id=" + key, new String[]{});
                if (items.size() > 0) {
                    String seenIds = items.get(0).get("isseen_byempid");
                    if (seenIds == null) {
                        seenIds = "";
                    }
                    String seenIdList[] = seenIds.split(",");
                    ArrayList<String> seenBy = new ArrayList<>();
                    for (String id : seenIdList) {
                        if (AppHelper.isDigits(id)) {
                            seenBy.add(id);
                        }
                    }
                    //
                    if (!seenBy.contains(empid)) {
                        seenBy.add(empid);
                    }
                    ContentValues values = new ContentValues();
                    values.put("isread_byempid", "1");
                    values.put("isseen_byempid", TextUtils.join(",", seenBy));
                    if (!seen_ids.contains(key)) {
                        seen_ids.add(key);
                    }
                    db.updateWhere("messagesex", values, "id", key);
                }
            }
        }
        //إذا كانت الفعالية مفعلة يتم حفظ القراءات
        if (NagratActivity.isStarted) {
            AppHelper.saveAppPref(this, "seen_ids", TextUtils.join(",", seen_ids));
        }
    }


    /**
     * The reply needs "success" and "error". Rows are stored only for the "getnewmessages" tag
     * with a non-empty success and an empty error. A parse failure replaces error with a
     * read-error text, and any non-empty error is shown in a Toast.
     */
    @Override
    public void onServerResponse(String result, String tag, String... args) {
        String error = "";
        try {
            JSONObject response = new JSONObject(result);
            String success = response.getString("success");
            error = response.getString("error");
            if (!success.equals("") && error.equals("")) {
                //تم تحميل البيانات
                if (tag.equals("getnewmessages")) {
                    ArrayList<HashMap<String, String>> items = AppHelper.parseJsonData(response);
                    saveNewMessages(items);
                }

            }
        } catch (Exception ex) {
            error = "خطأ اثناء قراءة البيانات";
        }
        if (!error.equals("")) {
            Toast.makeText(MyFirebaseMessagingService.this, "" + error, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Copies a fixed set of fields from each row; other keys are ignored and a missing key puts
     * null. Unlike saveChatMessage, no value is given for "id". An empty list does nothing.
     */
    public void saveNewMessages(ArrayList<HashMap<String, String>> items) {
        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                ContentValues values = new ContentValues();
                HashMap<String, String> map = items.get(i);
                values.put("message", map.get("message"));
                values.put("client_id", map.get("client_id"));
                values.put("emp_id", map.get("emp_id"));
                values.put("replay_id", map.get("replay_id"));
                values.put("date_created", map.get("date_created"));
                values.put("path_img", map.get("path_img"));
                values.put("isread_bycid", map.get("isread_bycid"));
                values.put("isread_byempid", map.get("isread_byempid"));
                values.put("isseen_byempid", map.get("isseen_byempid"));
                values.put("server_msg_id", map.get("server_msg_id"));
                db.insertValues(values, "messagesex");
            }
        }
    }

    /**
     * Splits text on "&&", then each piece on "=", and returns the value of the first piece whose
     * key matches exactly, or "" if none does. Keys are not trimmed and a value ends at a second
     * "=". For example, "method=getempmsg&&cid=7" gives "7" for "cid", while " cid=7" would not
     * match.
     */
    public String getParam(String param, String text) {
        //باراميتر يأخذ جزء من النص
        String LINE_SEP = "&&";
        String pairs[] = text.split(LINE_SEP);
        for (String pair : pairs) {
            String[] keyValue = pair.split("=");

            String key = keyValue[0];
            String value = "";
            if (keyValue.length >= 2) {
                value = keyValue[1];
            }
            if (key.equals(param)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Applies the same per-row marking as markMessagesSeen to the 30 highest-id rows with
     * emp_id=0. It then always writes the merged list back to the "seen_ids" preference.
     */
    public void markAllSeen(String empid) {
        ArrayList<LinkedHashMap<String, String>> messages = db.queryLinked("select id,isseen_byempid from messagesex where emp_id=0 order by id desc limit 30", new String[]{});
        ArrayList<String> newIds = new ArrayList<>();
        ArrayList<String> seen_ids = getSeenIds();
        for (int i = 0; i < messages.size(); i++) {
            String key = messages.get(i).get("id");
            String seenIds = messages.get(i).get("isseen_byempid");
            if (seenIds == null) {
                seenIds = "";
            }
            String seenIdList[] = seenIds.split(",");
            ArrayList<String> seenBy = new ArrayList<>();
            for (String id : seenIdList) {
                if (AppHelper.isDigits(id)) {
                    seenBy.add(id);
                }
            }
            //
            if (!seenBy.contains(empid)) {
                seenBy.add(empid);
            }
            ContentValues values = new ContentValues();
            values.put("isread_byempid", "1");
            values.put("isseen_byempid", TextUtils.join(",", seenBy));
            if (!seen_ids.contains(key)) {
                seen_ids.add(key);
            }
            db.updateWhere("messagesex", values, "id", key);
        }
        AppHelper.saveAppPref(MyFirebaseMessagingService.this, "seen_ids", TextUtils.join(",", seen_ids));
    }

    //جلب الرسائل الجديدة من الخادم
    public void fetchNewMessages(String lastmsgid) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("action", "getnewmessages");
        map.put("prelastmsgid", lastmsgid);
        // The request goes to "android/chatx" by POST and runs asynchronously, so this method
        // returns before any reply arrives.
        String[] urls = AppHelper.pairToArray("android/chatx", "POST");
        ServerRequestTask task = new ServerRequestTask(this, map, null, null, "getnewmessagesex");
        task.execute(urls);
    }
}
