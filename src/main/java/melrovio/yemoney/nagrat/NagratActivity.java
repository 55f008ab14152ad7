/*
 * Runs a chat screen between one client and a list of employees. Messages live in the local
 * messagesex table through DatabaseHelper and are drawn as inflated rows inside messagesLayout,
 * where each row's view id is set to its table row id. Outgoing messages are inserted locally with
 * a pending icon and posted through ServerRequestTask; replies arrive in onServerResponse, and
 * handleSendResult then rewrites the local id to the server id. onCreate renders cached employees
 * and the newest 30 messages, then starts a 2-second poll that draws rows newer than lastMessageId
 * and applies seen marks kept in the "seen_ids" preference. Scrolling to the top loads older
 * pages, and picked or captured images are uploaded before their message is sent.
 */
package melrovio.yemoney.nagrat;

import melrovio.yemoney.R;
import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.BitmapUtils;
import melrovio.yemoney.util.Crypto;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class NagratActivity extends AppCompatActivity implements ResponseListener {
    /**
     * These static flags are set in onStart and onResume and cleared in onStop and onBackPressed.
     * Because they are static, they hold the lifecycle state of the most recently active instance
     * for the whole process.
     */
    public static boolean isResumed = false;
    public static boolean isStarted = false;
    public static boolean inChat = false;
    /**
     * Replaced in initViews from the stored client info. It scopes the DatabaseHelper, is
     * concatenated into SQL filters, and is sent as the "cid" request parameter.
     */
    private String clientId = "0";
    /**
     * Holds the id of the oldest row drawn by a paged load. "0" means no page has been loaded yet;
     * loadMessages then queries without a lower bound and scrolls to the bottom.
     */
    private String oldestMessageId = "0";
    /**
     * Holds the row count of the last paged load. The scroll listener only asks for another page
     * when this reaches 30, the page size, so a shorter page ends paging.
     */
    private long loadedCount = 0;
    private DatabaseHelper database;
    private EditText messageBox;
    private LinearLayout messagesLayout;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private LinearLayout cutsLayout;
    private ScrollView scrollView;
    private LinearLayout replyLayout;
    private TextView replyText;
    private Typeface iconFont;
    private LinearLayout employeesLayout;
    private ArrayList<HashMap<String, String>> employees;
    private TextView sendButton;
    /**
     * Holds the row id of the message being replied to, or "0" for none. sendMsg stores it as
     * replay_id and resets it after every send.
     */
    private String replyId = "0";
    /**
     * Holds the highest message id known to this screen. The poll selects rows with a larger id,
     * so it must rise whenever a row is drawn or renamed.
     */
    private String lastMessageId = "0";
    /**
     * Maps a local message id to the request parameters that were posted for that message, so a
     * failed send can be retried. For a local image, the same map object is also stored under its
     * file path, so the upload callback can find it.
     */
    private HashMap<String, HashMap<String, String>> pendingMessages = new HashMap<>();
    private TextView trashReplyButton;
    private TextView moreButton;
    private String pendingId = "0";
    /**
     * Points to the MediaStore row created before the camera is launched. The camera writes the
     * photo there, and cameraLauncher reads the file path back from this row.
     */
    private Uri cameraImageUri;
    /**
     * Holds the popup shown by showMessageActions. Each action callback dismisses the popup
     * through this field, so it must be assigned before any action can be tapped.
     */
    private PopupWindow actionPopup;

    /**
     * Set to true at the end of onCreate. It is cleared by loadMessages and by the scroll
     * listener, and the listener skips loading a page while it is set.
     */
    boolean isLoadingMore = false;

    /**
     * Handles a picked gallery image. It resolves the content URI to a file path through the
     * MediaStore DATA column, compresses the file, starts the upload, and then sends a message
     * carrying that path. It returns silently if the query yields no row or no DATA column.
     */
    ActivityResultLauncher<Intent> galleryLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        Uri selectedImageUri = data.getData();
                        String filePath = null;

                        String[] projection = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null,
                                null);

                        if (cursor == null || cursor.getCount() < 1) {
                            return;
                        }

                        cursor.moveToFirst();
                        int column_index = cursor.getColumnIndex(projection[0]);
                        if (column_index < 0) {
                            //no column index
                            return;
                        }

                        filePath = cursor.getString(column_index);
                        // The path returned by compressImageToFile replaces the picked one, so the
                        // upload and the stored message both use the compressed file.
                        filePath = AppHelper.compressImageToFile(filePath);
                        uploadImage(filePath);

                        // sendMsg reads the image path from the tag of the View it receives, so a
                        // bare View built here carries the path into the normal send flow.
                        View view = new View(NagratActivity.this);
                        view.setTag(filePath);
                        sendMsg(view);
                    }
                }
            }
    );

    /**
     * Handles a camera result. The photo was written to cameraImageUri, so its file path is read
     * from that MediaStore row. Any failure while reading it returns before anything is uploaded
     * or sent.
     */
    ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    String filePath="";
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        try {
                            // Decoding the bitmap makes a missing or unreadable capture throw
                            // here, which ends the handler through the catch below.
                            Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraImageUri);
                            filePath = getPathFromUri(cameraImageUri);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return;
                        }
                        // The path goes through compressImageToFile twice in a row, and each call
                        // works on the result of the previous one.
                        filePath = AppHelper.compressImageToFile(filePath);
                        filePath = AppHelper.compressImageToFile(filePath);
                        uploadImage(filePath);
                        View view = new View(NagratActivity.this);
                        view.setTag(filePath);
                        sendMsg(view);
                    }
                }
            }
    );

    /**
     * Inflates a tile with a Font Awesome glyph on a rounded primary background and a black label
     * underneath. A tap runs the callable, and any exception it throws is printed and swallowed.
     * showMoreOptions uses these tiles for its gallery, camera and voice choices.
     */
    public View createIconView(String txt, String iconName, Callable<Void> doit) {
        View view = getLayoutInflater().inflate(R.layout.item_icon_main, null);
        TextView txticon = view.findViewById(R.id.txticon);
        txticon.setTypeface(iconFont);

        // View.setBackground only exists from API 16 (JELLY_BEAN), so older devices fall back to
        // the deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            txticon.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.rounded_colored_primary));
        }else{
            txticon.setBackground(ContextCompat.getDrawable(this, R.drawable.rounded_colored_primary));
        }
        txticon.setTextColor(Color.parseColor("#ffffff"));
        String iconText = AppHelper.getIconText(this, iconName);
        txticon.setText(iconText);
        txticon.setTextSize(20);
        TextView label = view.findViewById(R.id.txt);
        label.setText(txt);
        label.setTextColor(Color.parseColor("#000000"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (doit != null) {
                    try {
                        doit.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Returns the DATA column (the file path) of the first row this URI resolves to. It assumes
     * the query returns a cursor with at least one row.
     */
    public String getPathFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
    }

    /**
     * Draws the employees cached in empsapptbl, so names and statuses appear before the reply to
     * requestEmployees arrives. An empty table leaves the layout unchanged.
     */
    public void loadEmployees() {
        String sql = "select * from empsapptbl";
        ArrayList<HashMap<String, String>> emps = database.query(sql, new String[0]);
        if (emps.size() > 0) {
            renderEmployees(emps);
        }
    }

    /**
     * Builds the action popup for a long-pressed row. bindLongClick passes the server message id
     * as contact_msg_id, and it is looked up as a row id. That matches once handleSendResult has
     * set the row id to the server id. An unsent message, whose server id is null or "0", finds no
     * row, so only delete by localId is offered.
     */
    public void showMessageActions(View view, String contact_msg_id, String localId) {
        View dialogView = inflater.inflate(R.layout.layout_item_chatx_actions, null);
        LinearLayout actionsLayout = dialogView.findViewById(R.id.linactions);
        String sql = "select * from messagesex where id=" + contact_msg_id;
        ArrayList<LinkedHashMap<String, String>> dataList = database.queryLinked(sql, new String[0]);
        if (dataList.size() > 0) {
            String server_msg_id = dataList.get(0).get("server_msg_id");
            actionsLayout.addView(createActionItem("رد", "fa_reply", new Callable() {
                @Override
                public Void call() throws Exception {
                    //add reply
                    if (server_msg_id != null && !server_msg_id.equals("0")) {
                        String replyTxt = ((TextView) view.findViewById(R.id.msg)).getText().toString();
                        replyText.setText(replyTxt);
                        replyId = contact_msg_id;
                        messageBox.requestFocus();
                        replyLayout.setVisibility(View.VISIBLE);
                        actionPopup.dismiss();
                    } else {
                        Toast.makeText(NagratActivity.this, "لا يمكن الرد على هذه الرسالة، حتى يتم ارسالها اولاً", Toast.LENGTH_SHORT).show();
                    }
                    return null;
                }
            }));
            actionsLayout.addView(createActionItem("حذف", "fa_trash", new Callable() {
                @Override
                public Void call() throws Exception {
                    // Removing the view only after a successful delete keeps the screen in step
                    // with the table. The view is found through the row id, which doubles as its
                    // view id.
                    if (database.deleteWhere("messagesex", "id", contact_msg_id)) {
                        messagesLayout.removeView(messagesLayout.findViewById(Integer.parseInt(contact_msg_id)));
                    }
                    actionPopup.dismiss();
                    return null;
                }
            }));
            actionsLayout.addView(createActionItem("نسخ", "fa_copy", new Callable() {
                @Override
                public Void call() throws Exception {
                    String txt = "";
                    // dataList was already checked to be non-empty before this popup was built, so
                    // the stored message text is always copied.
                    if (dataList.size() > 0) {
                        txt = dataList.get(0).get("message");
                    }
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("تم النسخ", txt);
                    clipboard.setPrimaryClip(clip);
                    actionPopup.dismiss();
                    return null;
                }
            }));

            // A row with no image path shares its text as text/plain. Otherwise the bitmap is
            // taken from the ImageLoader memory cache under the same path and inserted into
            // MediaStore, so a content URI can be shared.
            String pathImg = dataList.get(0).get("path_img");
            actionsLayout.addView(createActionItem("مشاركة", "fa_share", new Callable() {
                @Override
                public Void call() throws Exception {


                    if (pathImg == null || pathImg.equals("")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_TEXT, dataList.get(0).get("message"));
                        intent.setType("text/plain");
                        startActivity(intent);
                        actionPopup.dismiss();
                    } else {
                        try {
                            Bitmap icon = imageLoader.memoryCache.get(pathImg);
                            String path = MediaStore.Images.Media.insertImage(
                                    getContentResolver(), icon, "مشاركة الصورة", null);
                            Uri screenshotUri = Uri.parse(path);
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("image/jpg");
                            intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);

                            startActivity(Intent.createChooser(intent, "مشاركة الصورة"));
                            actionPopup.dismiss();
                        } catch (Exception e) {

                        }

                    }
                    return null;
                }
            }));

            // The save entry is only offered for paths containing "jpg", and its callback only
            // closes the popup.
            if (pathImg != null && !pathImg.equals("") && pathImg.contains("jpg")) {
                actionsLayout.addView(createActionItem("حفظ الصورة", "fa_save", new Callable() {
                    @Override
                    public Void call() throws Exception {
                        actionPopup.dismiss();
                        return null;
                    }
                }));
            }
        } else {
            // With no row found for the server id, the popup offers only deletion, using the local
            // id that was bound when the row was drawn.
            actionsLayout.addView(createActionItem("حذف", "fa_trash", new Callable() {
                @Override
                public Void call() throws Exception {
                    if (database.deleteWhere("messagesex", "id", localId)) {
                        messagesLayout.removeView(messagesLayout.findViewById(Integer.parseInt(localId)));
                    }
                    actionPopup.dismiss();
                    return null;
                }
            }));

        }

        // The popup is made focusable after it is shown, and update() then applies that change to
        // the visible window.
        actionPopup = AppHelper.showCenteredPopup(this, dialogView);
        actionPopup.setFocusable(true);
        actionPopup.update();
        final TextView close = dialogView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionPopup.dismiss();
            }
        });
    }


    /**
     * Paths containing ".jpg" go through ImageLoader; any other path is decoded directly as a
     * local file. Exceptions are ignored, which leaves the ImageView unchanged.
     */
    public void loadImageInto(ImageView imgView, String path) {
        Bitmap bitmap = null;
        try {
            if (path.contains(".jpg")) {
                imageLoader.displayImage(path, imgView);
            } else {
                bitmap = BitmapFactory.decodeFile(path);
                imgView.setImageBitmap(bitmap);
                imgView.setAdjustViewBounds(true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the "seen_ids" preference with every copy of id removed. getSeenIds drops non-digit
     * tokens, so the saved list is also normalised. For example, "4,x,9,4" with id "4" is saved as
     * "9".
     */
    public void removeSeenId(String id) {
        try {
            ArrayList<String> ids = getSeenIds();
            Iterator<String> it = ids.iterator();
            while (it.hasNext()) {
                if (id.equals(it.next())) {
                    it.remove();
                }
            }
            AppHelper.saveAppPref(this, "seen_ids", TextUtils.join(",", ids));
        } catch (Exception e) {

        }
    }

    /**
     * Turns a comma-separated list of employee ids into names, skipping non-digit tokens and
     * repeated names. For example, "3,5,3" shows the names of employees 3 and 5 once each. An id
     * with no matching employee adds an empty name once.
     */
    public void showSeenBy(String seenByIds, TextView seenby) {
        if (seenByIds == null) {
            return;
        }
        String[] ids = seenByIds.split(",");
        ArrayList<String> items = new ArrayList<String>();
        for (String id : ids) {
            if (AppHelper.isDigits(id)) {
                String emp = getEmployeeName(id);
                if (!items.contains(emp)) {
                    items.add(emp);
                }
            }
        }
        seenby.setText(TextUtils.join(",", items));
    }

    /**
     * Shows a red exclamation icon on the row whose view id equals localId, and does nothing if
     * that row is not in the layout. A tap hides the icon and retries: images are uploaded again
     * from the stored path, and text is posted again through resendMessage.
     */
    public void showResendButton(String localId, String type) {
        View view = messagesLayout.findViewById(Integer.parseInt(localId));
        if (view != null) {
            TextView txtresend = view.findViewById(R.id.txtresend);
            if (type.equals("img")) {
            } else {
            }
            String iconText = AppHelper.getIconText(this, "fa_exclamation_circle");
            txtresend.setText(iconText);
            txtresend.setTypeface(iconFont);
            txtresend.setVisibility(View.VISIBLE);
            txtresend.setTextColor(Color.parseColor("#FFF50C0C"));
            txtresend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (type.equals("img")) {
                        // Retries rely on pendingMessages, which only holds messages sent by this
                        // activity instance. For other messages, the tap just hides the icon.
                        HashMap<String, String> msg = pendingMessages.get(localId);
                        if (msg != null) {
                            uploadImage(msg.get("path_img"));
                        }
                    } else {
                        resendMessage(localId);
                    }
                    txtresend.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Handles every ServerRequestTask reply. A reply counts as success when "success" is non-empty
     * and "error" is empty. sendmsg, delmsg and getemps results are then applied to the screen. On
     * a failed sendmsg with at least two args, args[1] is treated as the local id that gets a
     * resend button. Every reply re-enables the send button and toasts any non-empty error.
     */
    @Override
    public void onServerResponse(String response, String req, String... args) {
        String msg = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            String success = jsonObject.getString("success");
            msg = jsonObject.getString("error");
            if (!success.equals("") && msg.equals("")) {
                if (req.equals("sendmsg")) {
                    handleSendResult(jsonObject);

                }
                if (req.equals("delmsg")) {
                    String deletedId = jsonObject.get("id").toString();
                    messagesLayout.removeView(messagesLayout.findViewById(Integer.parseInt(deletedId)));
                }
                if (req.equals("getemps")) {
                    renderEmployees(AppHelper.parseJsonData(jsonObject));
                }
            } else {
                if (req.equals("sendmsg") && args.length >= 2) {
                    showResendButton(args[1], "msg");
                }
                if (req.equals("delmsg")) {
                    String deletedId = jsonObject.get("id").toString();
                    messagesLayout.removeView(messagesLayout.findViewById(Integer.parseInt(deletedId)));
                }


            }
        } catch (Exception ex) {
            // A body that is not JSON, or that lacks one of the keys, ends up here. It shows a
            // fixed error toast instead of the server's message.
            msg = "خطأ اثناء قراءة البيانات";
        }
        if (!msg.equals("")) {
            Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
        }
        sendButton.setEnabled(true);
    }

    /**
     * Keeps the list for getEmployeeName and updates each employee in empsapptbl. Only keys that
     * are columns of that table are stored, and an existing row is deleted before the new one is
     * inserted. It then draws a block per employee with name, status and avatar. It is fed both
     * cached rows and server JSON; an empty list changes the field but leaves the drawn blocks in
     * place.
     */
    public void renderEmployees(ArrayList<HashMap<String, String>> emps) {
        this.employees = emps;
        if (emps.size() <= 0) {
            return;
        }
        this.employeesLayout.removeAllViews();
        String today = AppHelper.formatDateOffset("yyyy-MM-dd", 0);
        for (int ix = 0; ix < emps.size(); ix++) {
            HashMap<String, String> emp = emps.get(ix);
            Iterator<Map.Entry<String, String>> it = emp.entrySet().iterator();
            HashMap<String, String> employeeRow = new HashMap<>();
            while (it.hasNext()) {
                Map.Entry<String, String> pair = it.next();
                String k = pair.getKey();
                String v = pair.getValue();
                if (database.hasColumn("empsapptbl", k)) {
                    employeeRow.put(k, v);
                }
            }
            if (database.rowExists(emp.get("id"), "empsapptbl")) {
                database.deleteWhere("empsapptbl", "id", emp.get("id"));
            }
            database.insertMap(employeeRow, "empsapptbl");
            View container = inflater.inflate(R.layout.item_chatx_emp_block, null);
            TextView txtName = container.findViewById(R.id.empname);
            TextView txtStatus = container.findViewById(R.id.empstatus);
            ImageView imgStatus = container.findViewById(R.id.img);

            String active = emp.get("active");
            String lastConnectTime = emp.get("last_connect");
            String lastConnect = "غير متصل";
            // Offline employees show their last connection time. If its first ten characters equal
            // today's yyyy-MM-dd, characters 11 to 15 are shown (HH:mm in a "yyyy-MM-dd HH:mm:ss"
            // value). Otherwise the value is shown without its last three characters, which drops
            // ":ss" in that format.
            if (!lastConnectTime.equals("") && lastConnectTime.length() >= 10) {
                String date = lastConnectTime.substring(0, 10).trim();
                if (date.equals(today)) {
                    lastConnect = lastConnectTime.substring(11, 16);
                } else {
                    lastConnect = (lastConnectTime.substring(0, lastConnectTime.length() - 3));
                }
            }
            String name = emp.get("emp_name");
            String imgPath = emp.get("path_img");
            txtName.setText(name);
            txtStatus.setText("غير متصل");
            txtStatus.setTextColor(Color.parseColor("#ffffff"));
            txtStatus.setBackgroundColor(Color.parseColor("#c8c9cc"));
            if (active.equals("1")) {
                txtStatus.setText("متصل");
                txtStatus.setTextColor(Color.parseColor("#FFEB3B"));
                txtStatus.setBackgroundColor(Color.parseColor("#00a6e7"));
            } else {
                txtStatus.setText(lastConnect);
            }

            // A ".jpg" path is relative to apiBaseUrl and is loaded with corner radius 20.
            // Otherwise the bundled placeholder is scaled to 60x60 and rounded with the same
            // radius.
            if (imgPath.contains(".jpg")) {
                imageLoader.displayImage(AppHelper.apiBaseUrl + imgPath, imgStatus, 20);
            } else {
                Bitmap imgBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.noimgn);
                imgBitmap = Bitmap.createScaledBitmap(imgBitmap, 60, 60, true);
                imgBitmap = BitmapUtils.roundCorners(imgBitmap, 20);
                imgStatus.setImageBitmap(imgBitmap);
                imgStatus.setAdjustViewBounds(true);
            }
            employeesLayout.addView(container);
        }
    }

    /**
     * Works in two modes. With newMessages null, it loads the next page: up to 30 rows older than
     * oldestMessageId, newest first, each inserted at the top. With a list from the poll, each row
     * is appended at the bottom with a scroll. For example, the first call reads rows 100 down to
     * 71; inserting each at index 0 leaves 71 on top, and oldestMessageId becomes 71, so the next
     * page asks for id<71.
     */
    public void loadMessages(ArrayList<LinkedHashMap<String, String>> newMessages, int scrollToFirst) {
        String select = "select * from messagesex ";
        String selectA = "";
        if (!oldestMessageId.equals("0")) {
            selectA += " where id<" + oldestMessageId;
            select += selectA;
        }
        select += " order by id desc limit 30 ";
        ArrayList<LinkedHashMap<String, String>> data = newMessages != null ? newMessages : database.queryLinked(select, new String[0]);
        if (newMessages == null) loadedCount = data.size();
        if (data.size() <= 0) {
            if (oldestMessageId.equals("0")) {
                Toast.makeText(this, "لا يوجد رسائل بعد!", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Taking the larger of the first and last id covers both orders: a page is newest-first,
        // while the poll query has no ORDER BY.
        long newestId = Math.max(Long.parseLong(data.get(0).get("id")), Long.parseLong(data.get(data.size() - 1).get("id")));
        if (newestId > Long.parseLong(lastMessageId)) lastMessageId = String.valueOf(newestId);
        // Marks employee messages as read in the table before drawing them.
        markIncomingRead(data);
        for (int ix = 0; ix < data.size(); ix++) {
            LinkedHashMap<String, String> msg = data.get(ix);
            String id = msg.get("id");

            // Skipping any id that already has a view means overlapping poll and page results, or
            // a row already drawn by sendMsg, are never drawn twice.
            if (messagesLayout.findViewById(Integer.parseInt(id)) != null) {
                continue;
            }
            String txt = msg.get("message");
            String clientId = msg.get("client_id");
            String empId = msg.get("emp_id");
            String replayId = msg.get("replay_id");
            String dt = msg.get("date_created");
            String imgPath = msg.get("path_img");
            String readByc = msg.get("isread_bycid");
            String readByemp = msg.get("isread_byempid");
            String seenByemp = msg.get("isseen_byempid");
            String server_msg_id = msg.get("server_msg_id");

            View container = inflater.inflate(R.layout.item_chatx, null);
            TextView txtmessage = container.findViewById(R.id.msg);
            TextView seenby = container.findViewById(R.id.seenby);

            LinearLayout linstatus = container.findViewById(R.id.linstatus);
            TextView status = container.findViewById(R.id.status);
            TextView dateCreated = container.findViewById(R.id.dt);
            LinearLayout linmain = container.findViewById(R.id.linmain);
            TextView txtstatusd = container.findViewById(R.id.statusd);
            ImageView imgView = container.findViewById(R.id.img);
            TextView txtdisreplay = container.findViewById(R.id.txtdisreplay);
            TextView sendbyicn = container.findViewById(R.id.sendbyicon);
            TextView sendbyname = container.findViewById(R.id.sendbyname);

            txtmessage.setText(txt);
            dateCreated.setText(dt);
            LinearLayout.LayoutParams lnlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A null or "0" emp_id marks the client's own message. It is drawn on the right with
            // delivery ticks, and it shows as pending with a resend path until it has a
            // server_msg_id.
            if (empId == null || empId.equals("0")) { //IN
                lnlayoutParam.gravity = Gravity.RIGHT;
                lnlayoutParam.leftMargin = 100;
                linmain.setBackgroundResource(R.drawable.in_message_bg);
                status.setBackgroundResource(R.drawable.ic_true);
                if (server_msg_id != null && !server_msg_id.equals("0")) {
                    txtstatusd.setBackgroundResource(R.drawable.ic_true);
                } else {
                    status.setBackgroundResource(R.drawable.ic_send_pinding);
                    showResendButton(id, imgPath != null && imgPath.contains("jpg") ? "img" : "msg");
                }
                // Once the employee side has read the message (isread_byempid "1"), both ticks
                // take the coloured icon, whatever their delivery state.
                if (readByemp != null && readByemp.equals("1")) {
                    status.setBackgroundResource(R.drawable.ic_true_colored);
                    txtstatusd.setBackgroundResource(R.drawable.ic_true_colored);
                }
                TextView seenbyicon = container.findViewById(R.id.seenbyicon);
                seenbyicon.setTypeface(iconFont);
                seenbyicon.setText(AppHelper.getIconText(this, "fa_eye"));
                showSeenBy(seenByemp, seenby);

            } else {
                // Employee messages are drawn on the left with a send icon and the sender's name,
                // which is resolved from the employees list by user_id.
                lnlayoutParam.gravity = Gravity.LEFT;
                lnlayoutParam.rightMargin = 100;
                linmain.setBackgroundResource(R.drawable.out_message_bg);
                sendbyicn.setText(AppHelper.getIconText(this, "fa_send_o"));
                sendbyicn.setTypeface(iconFont);
                sendbyicn.setVisibility(View.VISIBLE);
                sendbyname.setText(getEmployeeName(empId));
            }
            if (imgPath != null && !imgPath.equals("")) {
                imageLoader.displayImage(imgPath, imgView);
                imgView.setVisibility(View.VISIBLE);
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.putExtra("path", imgPath);
                        intent.setClass(NagratActivity.this, ImgActivity.class);
                        startActivity(intent);
                    }
                });
            }
            linmain.setLayoutParams(lnlayoutParam);
            // Reply previews are resolved in two ways. The client's replies store a row id and use
            // getRowById. Employee replies reference a server id and use getMessagesByServerId.
            if (empId == null || empId.equals("0")) {
                if (replayId != null && !replayId.equals("0")) {
                    ArrayList<HashMap<String, String>> replyMsg = database.getRowById(replayId, "messagesex");
                    if (replyMsg.size() > 0) {
                        String replyTxt = replyMsg.get(0).get("message");
                        txtdisreplay.setText(replyTxt);
                        txtdisreplay.setVisibility(View.VISIBLE);
                        txtdisreplay.setTag(replayId);
                    }
                }
            } else {
                if (replayId != null && !replayId.equals("0")) {
                    ArrayList<HashMap<String, String>> replyMsg = database.getMessagesByServerId(replayId);
                    if (replyMsg.size() > 0) {
                        String replyTxt = replyMsg.get(0).get("message");
                        txtdisreplay.setText(replyTxt);
                        txtdisreplay.setVisibility(View.VISIBLE);
                        txtdisreplay.setTag(replayId);

                    }
                }
            }
            // The view id is set to the row id, and every findViewById lookup of a message in this
            // class depends on that match.
            container.setId(Integer.parseInt(id));
            if (newMessages != null) {
                messagesLayout.addView(container);
                scrollToBottom();
            } else {
                messagesLayout.addView(container, 0);
            }

            bindLongClick(container, id, server_msg_id);

        }
        // The first page scrolls to the bottom. A paging call from the scroll listener, with
        // scrollToFirst 1, jumps to the newest row of the page just loaded, which sits right above
        // the previous top.
        if (oldestMessageId.equals("0")) {
            scrollToBottom();
        }
        if (scrollToFirst == 1) {
            View viewscroll = messagesLayout.findViewById(Integer.parseInt(data.get(0).get("id")));
            if (viewscroll != null) {
                gotoviewt(viewscroll);
            }
        }
        // Only paging moves oldestMessageId, so poll batches do not change where the next older
        // page starts.
        if (newMessages == null) oldestMessageId = data.get(data.size() - 1).get("id");
        isLoadingMore = false;
    }

    /**
     * Applies a successful send. It reads inserted_id and local_id from the reply and sets both
     * the row's id and server_msg_id to the server id. It then renames the row's view, sets both
     * ticks to delivered, and rebinds the long press with the new ids. For example, local row 7
     * answered with 120 becomes row 120 and view 120.
     */
    public void handleSendResult(JSONObject json) {
        try {
            String inserted_id = json.getString("inserted_id");
            String local_id = json.getString("local_id");
            ContentValues cv = new ContentValues();
            cv.put("server_msg_id", inserted_id);
            cv.put("id", inserted_id);
            database.updateWhere("messagesex", cv, "id", local_id);
            // Raising lastMessageId to the server id keeps the next poll from returning the
            // renamed row as new.
            lastMessageId = inserted_id;
            View view = messagesLayout.findViewById(Integer.parseInt(local_id));
            if (view != null) {
                view.setId(Integer.parseInt(inserted_id));
                TextView status = view.findViewById(R.id.status);
                TextView statusd = view.findViewById(R.id.statusd);
                status.setBackgroundResource(R.drawable.ic_true);
                statusd.setBackgroundResource(R.drawable.ic_true);
                // The long press is rebound because the old binding still holds the pre-send
                // server id, which would find no row in showMessageActions.
                bindLongClick(view, local_id, inserted_id);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates one row of the message action popup, with an icon glyph and a label. A tap runs the
     * callable, and exceptions are printed and swallowed.
     */
    public View createActionItem(String txt, String iconName, Callable<Void> doit) {
        View view = inflater.inflate(R.layout.item_more_chatx_action, null);
        TextView txticon = view.findViewById(R.id.txticon);
        TextView txtname = view.findViewById(R.id.txt);
        txtname.setText(txt);
        txticon.setTypeface(iconFont);
        String iconText = AppHelper.getIconText(this, iconName);
        txticon.setText(iconText);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (doit != null) {
                    try {
                        doit.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Every 2000 ms while the activity is not destroyed, it applies stored seen marks, then reads
     * rows newer than lastMessageId. If there are any, it colours the client's delivery ticks,
     * draws the rows and reports their ids as seen. The Handler is created here on the calling
     * thread's looper, and rescheduling stops once the activity is destroyed.
     */
    public void startPolling() {
        Handler pollHandler = new Handler();
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    applySeenStatuses();

                    String sql = "select * from messagesex where id>" + lastMessageId;
                    ArrayList<LinkedHashMap<String, String>> data = database.queryLinked(sql, new String[0]);
                    if (data.size() > 0) {
                        markClientMessagesDelivered();
                        loadMessages(data, 0);
                        ArrayList<String> ids = new ArrayList<>();
                        for (int ix = 0; ix < data.size(); ix++) {
                            LinkedHashMap<String, String> msg = data.get(ix);
                            ids.add(msg.get("id"));
                        }
                        // All ids in the batch, including the client's own, are reported in one
                        // comma-separated request.
                        markAsSeen(TextUtils.join(",", ids));
                    }
                }
                if (!isDestroyed()) pollHandler.postDelayed(this, 2000);
            }
        }, 2000);
    }

    /**
     * Opens the action popup with the server id and local id captured when the long press is
     * bound. Returning false leaves the long press unconsumed.
     */
    public void bindLongClick(View view, String localId, String server_msg_id) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showMessageActions(view, server_msg_id, localId);
                return false;
            }
        });
    }

    /**
     * Posts the setmsgexseen action with a comma-separated id list and the client id. The reply
     * goes to onServerResponse, where it can only toast an error and re-enable the send button.
     */
    public void markAsSeen(String ids) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "setmsgexseen");
        params.put("ids", ids);
        params.put("cid", clientId);
        String[] vs = AppHelper.pairToArray("android/chatx", "POST");
        ServerRequestTask requester = new ServerRequestTask(this, params, null, null, "setmsgexseen");
        requester.resultHandler = this;
        requester.showLoading = false;
        requester.execute(vs);
    }

    /**
     * Sets isread_bycid to 1 for every employee message in the batch; the client's own rows are
     * left unchanged.
     */
    public void markIncomingRead(ArrayList<LinkedHashMap<String, String>> msgs) {
        for (int ix = 0; ix < msgs.size(); ix++) {
            LinkedHashMap<String, String> msg = msgs.get(ix);
            String id = msg.get("id");
            String empId = msg.get("emp_id");
            if (empId != null && !empId.equals("0")) {
                ContentValues cv = new ContentValues();
                cv.put("isread_bycid", "1");
                database.updateWhere("messagesex", cv, "id", id);
            }
        }
    }

    /**
     * Finds the employee name by scanning the employees list for a matching user_id. It returns ""
     * for an empty id, when the list is not loaded yet, or when nothing matches.
     */
    public String getEmployeeName(String empId) {
        if (empId.equals("")) {
            return "";
        }
        if (this.employees == null) {
            return "";
        }
        for (int ix = 0; ix < this.employees.size(); ix++) {
            HashMap<String, String> emp = this.employees.get(ix);
            if (emp.get("user_id").equals(empId)) {
                return emp.get("emp_name");
            }
        }
        return "";
    }

    /**
     * Reads the seen ids from the "seen_ids" preference and removes each one whether or not its
     * row is drawn. For each digit id whose row is drawn and is the client's own message, or has
     * no table row, it colours both ticks and shows the seen-by names. Employee messages are
     * skipped.
     */
    public void applySeenStatuses() {
        String seenids = AppHelper.getAppPref(this, "seen_ids");
        String[] ids = seenids.split(",");
        for (String id : ids) {
            removeSeenId(id);
            if (AppHelper.isDigits(id)) {
                View view = messagesLayout.findViewById(Integer.parseInt(id));
                if (view != null) {
                    String sql = "select * from messagesex where id=" + id;
                    ArrayList<LinkedHashMap<String, String>> msgs = database.queryLinked(sql, new String[0]);
                    if (msgs.size() > 0) {
                        String empId = msgs.get(0).get("emp_id");
                        if (empId == null || empId.equals("0")) {
                        } else {
                            continue;
                        }
                    }
                    TextView status = view.findViewById(R.id.status);
                    TextView statusd = view.findViewById(R.id.statusd);
                    status.setBackgroundResource(R.drawable.ic_true_colored);
                    statusd.setBackgroundResource(R.drawable.ic_true_colored);
                    TextView seenby = view.findViewById(R.id.seenby);
                    TextView seenbyicon = view.findViewById(R.id.seenbyicon);
                    seenbyicon.setTypeface(iconFont);
                    seenbyicon.setText(AppHelper.getIconText(this, "fa_eye"));
                    if (msgs.size() > 0) {
                        String seenByIds = msgs.get(0).get("isseen_byempid");
                        showSeenBy(seenByIds, seenby);
                    }
                }
            }

        }
    }

    /**
     * Splits the "seen_ids" preference on commas and keeps only the all-digit tokens, in their
     * original order.
     */
    public ArrayList<String> getSeenIds() {
        String seenids = AppHelper.getAppPref(this, "seen_ids");
        String[] ids = seenids.split(",");
        ArrayList<String> seenIds = new ArrayList<>();
        for (String id : ids) {
            if (AppHelper.isDigits(id)) {
                seenIds.add(id);
            }
        }
        return seenIds;

    }

    /**
     * Re-encodes the file as a quality-100 JPEG, Base64-encodes it, and posts it as form fields
     * "key" and "image". The host comes from the "upload_url" preference, with a default when that
     * is empty. A reply with data.url stores that URL in both the pending parameters and the table
     * row, then sends the message. An error shows the resend icon on the message registered under
     * this path.
     */
    public void uploadImage(final String path) {
        String url = AppHelper.getAppPref(this, "upload_url"); // the image host; set for runs and tests
        if (url.isEmpty()) url = "https://api.imgbb.com/1/upload";
        Bitmap bm = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        final String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        // Each upload creates its own Volley RequestQueue.
        RequestQueue rq = Volley.newRequestQueue(this);
        Request stringPostRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.has("data")) {
                                String url = json.getJSONObject("data").getString("url");
                                // The entry stored under the path is the same map object stored
                                // under the local id. Setting path_img here therefore also changes
                                // what a later resendMessage posts.
                                HashMap<String, String> pendingMessage = pendingMessages.get(path);
                                pendingMessage.put("path_img", url);
                                String localId = pendingMessage.get("local_id");
                                ContentValues cv = new ContentValues();
                                cv.put("path_img", url);
                                database.updateWhere("messagesex", cv, "id", localId);
                                String[] vs = AppHelper.pairToArray("android/chatx", "POST");
                                sendButton.setEnabled(false);
                                ServerRequestTask requester = new ServerRequestTask(NagratActivity.this, pendingMessage, null, null, "sendmsg");
                                requester.resultHandler = NagratActivity.this;
                                requester.showLoading = false;
                                requester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vs);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        HashMap<String, String> pendingMessage = pendingMessages.get(path);
                        if (pendingMessage != null) {
                            String localId = pendingMessage.get("local_id");
                            showResendButton(localId, "img");
                        }
                        Log.w("mdata", "responseerror:" + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The key is read from the "uploaded_key" preference, passed through
                // Crypto.decode, and stripped of surrounding and inner spaces.
                params.put("key", new Crypto().decode(AppHelper.getAppPref(NagratActivity.this, "uploaded_key")).trim().replace(" ", ""));
                params.put("image", encodedImage);
                return params;
            }


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // The form-encoding header matches the field map that getParams returns as the
                // body.
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

        };
        rq.add(stringPostRequest);
    }

    /**
     * Colours both ticks on up to 30 of the client's newest messages that are currently drawn. The
     * poll calls this whenever it finds new rows.
     */
    public void markClientMessagesDelivered() {
        String sql = "select id from messagesex where client_id=" + clientId + " and emp_id=0 order by id desc limit 30";
        ArrayList<LinkedHashMap<String, String>> data = database.queryLinked(sql, new String[0]);
        for (int ix = 0; ix < data.size(); ix++) {
            String id = data.get(ix).get("id");
            View view = messagesLayout.findViewById(Integer.parseInt(id));
            if (view != null) {
                TextView status = view.findViewById(R.id.status);
                TextView statusd = view.findViewById(R.id.statusd);
                status.setBackgroundResource(R.drawable.ic_true_colored);
                statusd.setBackgroundResource(R.drawable.ic_true_colored);
            }

        }
    }

    /**
     * Posts the stored parameters again with the sendmsg tag and disables the send button until
     * onServerResponse re-enables it. It does nothing for ids that are not pending.
     */
    public void resendMessage(String localId) {
        HashMap<String, String> pendingMessage = pendingMessages.get(localId);
        if (pendingMessage == null) {
            return;
        }
        String[] vs = AppHelper.pairToArray("android/chatx", "POST");
        sendButton.setEnabled(false);
        ServerRequestTask requester = new ServerRequestTask(NagratActivity.this, pendingMessage, null, null, "sendmsg");
        requester.resultHandler = NagratActivity.this;
        requester.showLoading = false;
        requester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vs);
    }

    /**
     * Reports the ids of up to 30 of the newest employee messages as seen when the screen opens.
     * With none stored, an empty list is still sent.
     */
    public void markEmployeeMessagesSeen() {
        String sql = "select id from messagesex where client_id=" + clientId + " and emp_id!=0  order by id desc limit 30";
        ArrayList<LinkedHashMap<String, String>> data = database.queryLinked(sql, new String[0]);
        ArrayList<String> ids = new ArrayList<>();
        for (int ix = 0; ix < data.size(); ix++) {
            LinkedHashMap<String, String> msg = data.get(ix);
            ids.add(msg.get("id"));
        }
        markAsSeen(TextUtils.join(",", ids));
    }

    /**
     * Binds views and creates the shared helpers. clientId must be read before DatabaseHelper is
     * built, and iconFont must be loaded before any glyph is set. Every other method depends on
     * this running first.
     */
    public void initViews() {
        getSupportActionBar().hide();
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        this.messagesLayout = this.findViewById(R.id.linmsgs);
        this.messageBox = this.findViewById(R.id.msgbox);
        HashMap<String, String> clientInfo = AppHelper.getClientInfo(this);
        clientId = clientInfo.get("client_id");
        database = new DatabaseHelper(this, clientId);
        this.inflater = this.getLayoutInflater();
        this.sendButton = this.findViewById(R.id.btnsend);
        imageLoader = new ImageLoader(this);
        cutsLayout = this.findViewById(R.id.lincuts);
        scrollView = this.findViewById(R.id.scroll);
        replyLayout = this.findViewById(R.id.replaymsg);
        replyText = this.findViewById(R.id.txtreplay);
        trashReplyButton = this.findViewById(R.id.trashreplmsg);
        trashReplyButton.setTypeface(iconFont);
        String trashIcon = AppHelper.getIconText(this, "fa_trash");
        trashReplyButton.setText(trashIcon);
        messageBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });
        messageBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToBottom();
                }
            }
        });

        this.employeesLayout = this.findViewById(R.id.linemps);
        this.moreButton = this.findViewById(R.id.iconmsgboxmore);
        moreButton.setTypeface(iconFont);
        String iconText = AppHelper.getIconText(this, "fa_link");
        this.moreButton.setText(iconText);
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreOptions();
            }
        });


    }

    /**
     * Reads a message id from the tag of the given view (the reply preview carries its replied-to
     * id this way) and scrolls to that row. The 100 ms delay lets layout settle before getY is
     * read.
     */
    public void gotoview(View view) {
        String idview = view.getTag().toString();
        View viewscroll = messagesLayout.findViewById(Integer.parseInt(idview));
        if (viewscroll != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, (int) viewscroll.getY());
                }
            }, 100);

        }
    }

    /**
     * Scrolls to the given row after 100 ms, so its position is read after layout.
     */
    public void gotoviewt(View viewscroll) {
        if (viewscroll != null) {
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, (int) viewscroll.getY());
                }
            }, 100);

        }
    }

    /**
     * Shows the attachment popup with gallery, camera and voice tiles; the voice tile has no
     * action.
     */
    public void showMoreOptions() {
        View dialogView = inflater.inflate(R.layout.layout_more_chat_box, null);
        final PopupWindow popup = AppHelper.showCenteredPopup(this, dialogView);
        final TextView close = dialogView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        LinearLayout iconsLayout = dialogView.findViewById(R.id.linicons1);
        iconsLayout.addView(createIconView("الاستديو", "fa_image", new Callable() {
            @Override
            public Void call() throws Exception {
                Intent photoPickerIntent =
                        new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                galleryLauncher.launch(photoPickerIntent);
                popup.dismiss();
                return null;
            }
        }));
        // The camera tile stops if permission is not yet granted. Otherwise it creates a
        // MediaStore row for the camera to write into and keeps its URI for cameraLauncher.
        iconsLayout.addView(createIconView("الكاميرا", "fa_camera_retro", new Callable() {
            @Override
            public Void call() throws Exception {
                if (!AppHelper.requestCameraPermission(NagratActivity.this)) {
                    return null;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                cameraImageUri = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                cameraLauncher.launch(intent);
                popup.dismiss();
                return null;
            }
        }));

        iconsLayout.addView(createIconView("صوت", "fa_microphone", new Callable() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        }));

    }

    /**
     * Asks the server for the employee list with the getemps tag; the reply reaches
     * renderEmployees through onServerResponse.
     */
    public void requestEmployees() {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "getemps");
        params.put("cid", clientId);
        String[] vs = AppHelper.pairToArray("android/chatx", "POST");
        ServerRequestTask requester = new ServerRequestTask(this, params, null, null, "getemps");
        requester.resultHandler = this;
        requester.showLoading = false;
        requester.execute(vs);
    }

    /**
     * The 100 ms delay lets newly added rows be measured, so the height of messagesLayout includes
     * them when the scroll runs.
     */
    public void scrollToBottom() {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, messagesLayout.getHeight());
            }
        }, 100);
    }
    /**
     * Loads an older page when the scroll view reaches the top. That requires a page already
     * loaded, a last page that was full (30 rows) and no load in progress. When isLoadingMore is
     * set, reaching the top only clears it, so the next top event loads.
     */
    public void setupScrollListener() {
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView != null) {
                    if (scrollView.getScrollY() == 0) { // Scrolled to the top
                        if (!oldestMessageId.equals("0")) {
                            if (loadedCount >= 30 && !isLoadingMore) {
                                loadMessages(null, 1);
                            }

                        }
                        if (isLoadingMore) {
                            isLoadingMore = false;
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets the static flags and closes the screen with the slide-out animation pair.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        isStarted = false;
        isResumed = false;
        super.finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }

    /**
     * The order matters. Views and the database come first, then cached employees and the first
     * page, so names are known when rows are drawn. After that it reports seen messages, refreshes
     * employees, and starts polling and scrolling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nagrat);
        initViews();
        loadEmployees();

        loadMessages(null, 0);
        markEmployeeMessagesSeen();
        requestEmployees();

        startPolling();
        scrollToBottom();
        // Setting the flag after the first page means the first top event, fired before the
        // delayed scroll to the bottom moves the view, clears it instead of loading an older page.
        isLoadingMore = true;
        setupScrollListener();
    }

    /**
     * Marks the screen as resumed and started, and scrolls to the newest message.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        isStarted = true;
        scrollToBottom();
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
        isResumed = true;
        scrollToBottom();
    }

    /**
     * Only isResumed is cleared when the screen stops; isStarted stays true until back is pressed.
     */
    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
    }

    /**
     * Sends the composer text, plus an image path carried in the view's tag. It ignores a send
     * with no text and no image. The row is drawn and inserted right away with a pending icon, and
     * its parameters are kept in pendingMessages under the new row id. Text and ".jpg" paths are
     * posted at once, while other local image paths wait for uploadImage to return a URL.
     */
    public void sendMsg(View view) {
        String imagePath = "";
        if (view.getTag() != null) {
            imagePath = view.getTag().toString();
        }
        String messageTxt = this.messageBox.getText().toString();
        if (messageTxt.equals("") && imagePath.equals("")) {
            return;
        }
        View container = inflater.inflate(R.layout.item_chatx, null);
        TextView txtmessage = container.findViewById(R.id.msg);
        TextView seenby = container.findViewById(R.id.seenby);
        LinearLayout linstatus = container.findViewById(R.id.linstatus);
        TextView status = container.findViewById(R.id.status);
        TextView dateCreated = container.findViewById(R.id.dt);
        LinearLayout linmain = container.findViewById(R.id.linmain);
        TextView txtdisreplay = container.findViewById(R.id.txtdisreplay);
        ImageView imgView = container.findViewById(R.id.img);
        txtmessage.setText(messageTxt);
        LinearLayout.LayoutParams lnlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lnlayoutParam.gravity = Gravity.RIGHT;
        lnlayoutParam.leftMargin = 100;
        linmain.setLayoutParams(lnlayoutParam);
        messagesLayout.addView(container);
        String date = AppHelper.formatDateOffset("yyyy-MM-dd HH:mm", 0);
        dateCreated.setText(date);
        seenby.setText("");
        linmain.setBackgroundResource(R.drawable.in_message_bg);
        status.setBackgroundResource(R.drawable.ic_send_pinding);
        HashMap<String, String> dt = new HashMap<>();
        dt.put("message", messageTxt);
        dt.put("client_id", clientId);
        dt.put("date_created", date);
        dt.put("isread_bycid", "1");
        dt.put("path_img", imagePath);
        dt.put("replay_id", this.replyId);
        // insertMap returns the new row id, which becomes the view id and the local_id that
        // handleSendResult later uses to find this row. The composer and reply bar are cleared
        // only when that id is positive.
        long id = database.insertMap(dt, "messagesex");
        if (id > 0) {
            status.setBackgroundResource(R.drawable.ic_send_pinding);
            messageBox.setText("");
            replyText.setText("");
            replyLayout.setVisibility(View.GONE);
        }
        if (!imagePath.equals("")) {
            loadImageInto(imgView, imagePath);
            imgView.setVisibility(View.VISIBLE);
        }
        if (replyId != null && !replyId.equals("0")) {
            ArrayList<HashMap<String, String>> replyMsg = database.getRowById(replyId, "messagesex");
            if (replyMsg.size() > 0) {
                String replyTxt = replyMsg.get(0).get("message");
                txtdisreplay.setText(replyTxt);
                txtdisreplay.setVisibility(View.VISIBLE);
                txtdisreplay.setTag(replyId);
            }
        }
        // The local id becomes lastMessageId, so the poll does not draw this row a second time.
        lastMessageId = String.valueOf(id);
        container.setId(Integer.parseInt(String.valueOf(id)));
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "sendmsg");
        params.put("message", messageTxt);
        params.put("local_id", String.valueOf(id));
        params.put("dc", date);
        params.put("replay_id", replyId);
        params.put("path_img", imagePath);
        boolean shouldSend = true;
        pendingMessages.put(String.valueOf(id), params);
        // a local image is sent once its upload returns a URL
        if (!imagePath.equals("")) {
            // A path without ".jpg" is taken to be a local file still being uploaded. Its
            // parameters are also stored under the path for the upload callback, and the post is
            // deferred.
            if (!imagePath.contains(".jpg")) {
                pendingMessages.put(imagePath, params);
                shouldSend = false;
            }
        }
        if (shouldSend) {
            String[] vs = AppHelper.pairToArray("android/chatx", "POST");
            sendButton.setEnabled(false);
            ServerRequestTask requester = new ServerRequestTask(NagratActivity.this, params, null, null, "sendmsg");
            requester.resultHandler = NagratActivity.this;
            requester.showLoading = false;
            requester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vs);
        }
        scrollToBottom();
        // The reply target is cleared after every send, including one that is still waiting for
        // its image upload.
        replyId = "0";
    }

    /**
     * Cancels the pending reply by clearing replyId and hiding the reply bar.
     */
    public void trashRepMsg(View view) {
        replyId = "0";
        replyText.setText("");
        replyLayout.setVisibility(View.GONE);
    }
}
