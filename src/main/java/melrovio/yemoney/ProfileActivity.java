/*
 * Builds the profile screen for a logged-in client: read-only rows for account details, percentage
 * values and linked accounts, two rows that open EditProfile, and a picture that can be replaced
 * from the gallery. onCreate checks login first; when logged out it sends the user to
 * LoginActivity and closes. Otherwise setupViews must run before populateProfile, because it
 * creates the typeface, the database helper and the layouts every addMenuItem call uses. Each row
 * comes from addMenuItem, which inflates one item view and routes taps to an optional Callable.
 * The picture comes from a server path, a locally saved path, or a newly picked image that is
 * compressed, saved locally and uploaded.
 */
package melrovio.yemoney;

import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.BitmapUtils;
import melrovio.yemoney.util.DatabaseHelper;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

public class ProfileActivity extends AppCompatActivity {
    
    private TextView nameText;
    private LinearLayout itemsLayout;
    private LinearLayout actionsLayout;
    private ImageView profileImage;
    private TextView editImageText;
    private LinearLayout percentsLayout;
    private LinearLayout myAccountsLayout;
    private DatabaseHelper localDb;
    private Typeface iconTypeface;
    
    
    /**
     * Turns a stored percent into display text and treats an empty value as zero: "" gives "0%"
     * and "2.5" gives "2.5%". A null input throws, since equals is called on it.
     */
    public String formatPercent(String percent) {
        if(percent.equals(""))
            percent = "0";
        percent = percent + "%";
        return percent;
    }
    
    /**
     * Values are read from AppHelper.getClientInfo or the shared strings. Each of the flag fields
     * ismngr, isapi and istrader shows one label when equal to "1" and the other label for any
     * other value, including an empty one.
     */
    public void populateProfile() {
        String clientId = AppHelper.getClientInfo(this).get("client_id");
        String myPhone = AppHelper.getClientInfo(this).get("client_tel");
        String clientName = AppHelper.getClientInfo(this).get("trade_name");
        // getClientInfo must supply ismngr here, because equals is called on it with no null
        // check.
        String isManager = AppHelper.getClientInfo(this).get("ismngr");
        isManager = isManager.equals("1") ? "متاح" : "غير متاح";
        String agent = AppHelper.getSharedString(this, "parent_name");
        String address = AppHelper.getSharedString(this, "notes");
        String datereg = AppHelper.getSharedString(this, "date_register");
        String isApi = AppHelper.getSharedString(this, "isapi");
        String isTrader = AppHelper.getSharedString(this, "istrader");
        isApi = isApi.equals("1") ? "متاح" : "غير متاح";
        isTrader = isTrader.equals("1") ? "متاح" : "غير متاح";
        addMenuItem("رقم الحساب", clientId, "fa_chevron_circle_down", "#2196f3", itemsLayout, null);
        addMenuItem("رقم الهاتف", myPhone, "fa_mobile_phone", "#00bcd4", itemsLayout, null);
        addMenuItem("الاسم التجاري", clientName, "fa_bank", "#ff9800", itemsLayout, null);
        addMenuItem("تأريخ التسجيل", datereg, "fa_clock_o", "#ff9800", itemsLayout, null);
        addMenuItem("العنوان", address, "fa_location_arrow", "#4caf50", itemsLayout, null);
        addMenuItem("صلاحية الوكيل", isManager, "fa_check_circle_o", "#9d77e1", itemsLayout, null);
        addMenuItem("صلاحية Api", isApi, "fa_check_circle_o", "#cddc39", itemsLayout, null);
        addMenuItem("صلاحية التاجر", isTrader, "fa_check_circle_o", "#ec734d", itemsLayout, null);
        // The agent row is added only when parent_name is non-empty.
        if(!agent.equals("")) {
            addMenuItem("الوكيل", agent, "fa_male", "#5caae7", itemsLayout, null);
        }
        // Both action rows launch EditProfile and go into actionsLayout, while the detail rows
        // above go into itemsLayout.
        addMenuItem("كلمة المرور", "تحديث كلمة السر", "fa_unlock", "#ff9800", actionsLayout, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Intent intent = new Intent();
                intent.setClass(ProfileActivity.this, EditProfile.class);
                startActivity(intent);
                return null;
            }
        });
        addMenuItem("البيانات", "تحديث البيانات الشخصية", "fa_file_text_o", "#ffc107", actionsLayout, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Intent intent = new Intent();
                intent.setClass(ProfileActivity.this, EditProfile.class);
                startActivity(intent);
                return null;
            }
        });
        // Percent rows read app preferences rather than client info. formatPercent shows an empty
        // value as "0%".
        String pryemPct = AppHelper.getAppPref(this, "prcnt_yem");
        String mtnPct = AppHelper.getAppPref(this, "prcnt_mtn");
        String sabafonPct = AppHelper.getAppPref(this, "prcnt_saba");
        String whyPct = AppHelper.getAppPref(this, "prcnt_why");
        String adslPct = AppHelper.getAppPref(this, "prcnt_adsl");
        String linePct = AppHelper.getAppPref(this, "prcnt_line");
        addMenuItem("يمن موبايل", formatPercent(pryemPct), "fa_yahoo", "#b60040", percentsLayout, null);
        addMenuItem("MTN", formatPercent(mtnPct), "fa_maxcdn", "#f8c500", percentsLayout, null);
        addMenuItem("سبأفون", formatPercent(sabafonPct), "fa_strikethrough", "#004d99", percentsLayout, null);
        addMenuItem("واي", formatPercent(whyPct), "fa_code_fork", "#6d35a1", percentsLayout, null);
        addMenuItem("الانترنت الأرضي", formatPercent(adslPct), "fa_wifi", "#003c77", percentsLayout, null);
        addMenuItem("الهاتف الثابت", formatPercent(linePct), "fa_phone_square", "#009491", percentsLayout, null);
        
        // Each row of the local getmycids query becomes one row, with client_id as the key and
        // curr_name as the text. An empty result adds nothing.
        ArrayList<LinkedHashMap<String, String>> accounts = localDb.queryLinked("select * from getmycids", new String[]{});
        if(accounts.size() > 0) {
            for(int i = 0; i < accounts.size(); i++) {
                String accountNo = accounts.get(i).get("client_id");
                String accountName = accounts.get(i).get("curr_name");
                addMenuItem(accountNo, accountName, "fa_suitcase", "#2196f3", myAccountsLayout, null);
            }
        }
        
    }
    
    /**
     * Inflates one item_menu_profile view, fills in the key, the text and an icon glyph drawn with
     * iconTypeface on the given colour, then appends the item to layout. color must be a string
     * Color.parseColor accepts, such as "#2196f3", or the call throws. When callback is non-null,
     * tapping the icon, text or key, or long-pressing the item, runs it, and any exception it
     * throws is swallowed. A null callback leaves the row inert.
     */
    public void addMenuItem(String key, String text, String icon, String color, LinearLayout layout, final Callable<Void> callback) {
        // Inflating with a null parent ignores the root's layout_ attributes from XML, so the item
        // takes default params from addView.
        View item = this.getLayoutInflater().inflate(R.layout.item_menu_profile, null);
        TextView iconView = item.findViewById(R.id.icon);
        TextView textView = item.findViewById(R.id.txt);
        TextView keyView = item.findViewById(R.id.keytxt);
        keyView.setText(key);
        textView.setText(text);
        iconView.setText(AppHelper.getIconText(this, icon));
        iconView.setTypeface(iconTypeface);
        iconView.setBackgroundColor(Color.parseColor(color));
        iconView.setTextColor(Color.parseColor("#ffffff"));
        iconView.setTextSize(25);
        item.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(callback != null) {
                    try {
                        callback.call();
                    } catch(Exception ex) {
                    }
                }
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    try {
                        callback.call();
                    } catch(Exception ex) {
                    }
                }
            }
        });

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    try {
                        callback.call();
                    } catch(Exception ex) {
                    }
                }
            }
        });
        keyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null) {
                    try {
                        callback.call();
                    } catch(Exception ex) {
                    }
                }
            }
        });
        layout.addView(item);
    }

    /**
     * Wraps each path in a File in the same order. An empty list gives an empty array.
     */
    public File[] toFiles(ArrayList<String> paths) {
        File[] files = new File[paths.size()];
        for(int i = 0; i < paths.size(); i++) {
            File file = new File(paths.get(i));
            files[i] = file;
        }
        return files;
    }
    
    /**
     * Must run before populateProfile: it sets iconTypeface, localDb and the layout fields that
     * addMenuItem and the database query use. Hiding the action bar assumes the theme provides
     * one, since getSupportActionBar would otherwise return null.
     */
    public void setupViews() {
        getSupportActionBar().hide();
        iconTypeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        localDb = new DatabaseHelper(this);
        nameText = (TextView) findViewById(R.id.pr_txtcntname);
        nameText.setText((CharSequence) AppHelper.getClientInfo(this).get("client_name"));
        itemsLayout = (LinearLayout) findViewById(R.id.linitems);
        actionsLayout = (LinearLayout) findViewById(R.id.linactions);
        profileImage = (ImageView) findViewById(R.id.imgprofile);
        editImageText = (TextView) findViewById(R.id.txteditimg);
        percentsLayout = (LinearLayout) findViewById(R.id.linprcnts);
        myAccountsLayout = (LinearLayout) findViewById(R.id.linmyaccounts);
        editImageText.setTypeface(iconTypeface);
        editImageText.setText(AppHelper.getIconText(ProfileActivity.this, "fa_pencil_square") + " تعديل الصورة ");
        // Both the edit label and the picture open the gallery picker with request code 1100,
        // which onActivityResult matches.
        editImageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1100);
            }
        });
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1100);
            }
        });
        loadProfileImage();
    }
    
    public void loadProfileImage() {
        String path = (String) AppHelper.getClientInfo(this).get("path_img");
        String[] paths = path.split("@");
        
        String firstPath = "";
        for(String part : paths) {
            if(!part.equals("")) {
                firstPath = part;
                break;
            }
        }
        path = firstPath;
        // A path without ".jpg" counts as no server image, and the locally saved picture, if any,
        // is shown instead. Otherwise the path is appended to AppHelper.apiBaseUrl and loaded by
        // ImageLoader.
        if(path.equals("") || !path.contains(".jpg")) { //no icon
            // check local sd
            String localPath = AppHelper.getAppPref(this, "client_path_img_local");
            if(!localPath.equals("")) {
                try {
                    // decodeFile returns null for a missing or unreadable file, so the next call
                    // throws and the catch leaves the view unchanged. A decoded bitmap is scaled
                    // to 300 by 300 and passed to BitmapUtils.roundCorners.
                    Bitmap bmp = BitmapFactory.decodeFile(localPath);
                    bmp.getHeight();
                    bmp.getWidth();
                    bmp = Bitmap.createScaledBitmap(bmp, 300, 300, true);
                    bmp = BitmapUtils.roundCorners(bmp, 100);
                    profileImage.setImageBitmap(bmp);
                    profileImage.setAdjustViewBounds(true);
                } catch(Throwable e) {
                }
            }
        } else {
            // get path_img from server
            path = AppHelper.apiBaseUrl + path;
            new ImageLoader(this).displayImage(path, profileImage);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the 1100 picker is handled. A cancelled pick or any other
        // request code is ignored.
        if(resultCode == RESULT_OK && requestCode == 1100) {
            // The picked content URI is resolved to a file path through the DATA column. With no
            // row or no such column the method closes the cursor and returns, and a null cursor
            // does nothing.
            Uri pickedUri = data.getData();
            //User had pick an image.
            Cursor cursor = getContentResolver().query(pickedUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() < 1) {
                    cursor.close();
                    return;
                }
                cursor.moveToFirst();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if(columnIndex < 0) {
                    cursor.close();
                    return;
                }
                String picturePath = cursor.getString(columnIndex); //DATA is full image path
                cursor.close();
                // The path returned by AppHelper.compressImageToFile replaces the picked path.
                // That path is saved under client_path_img_local, shown now and uploaded, and
                // loadProfileImage reads the same preference later when the server path has no
                // ".jpg".
                picturePath = AppHelper.compressImageToFile(picturePath);
                AppHelper.saveAppPref(this, "client_path_img_local", picturePath);
                try {
                    // Unlike loadProfileImage, this shows the bitmap unscaled. Errors while
                    // decoding are caught so the upload below still runs.
                    Bitmap bmp = BitmapFactory.decodeFile(picturePath);
                    profileImage.setImageBitmap(bmp);
                    profileImage.setAdjustViewBounds(true);
                } catch(Throwable e) {
                }
                ArrayList<String> paths = new ArrayList<>();
                paths.add(picturePath);
                File[] files = toFiles(paths);
                String[] cmds = AppHelper.pairToArray("android/chatx", "POST");
                HashMap<String, String> params = new HashMap<>();
                params.put("action", "updateprofileimg");
                // The single file is sent to android/chatx with action updateprofileimg.
                // resultHandler is not assigned on this task, unlike the requests in the other
                // screens.
                new ServerRequestTask(this, params, files, null, "updateprofileimg").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cmds);
            }
        }
    }


    /**
     * Closes the screen with the slide_out_bottom and slide_in_bottom animation pair.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Views are built only for a logged-in client. Otherwise LoginActivity is brought to the
        // front if it is already in the task, or started if not, and this screen closes.
        if(AppHelper.isClientLoggedIn(this)) {
            setupViews();
            populateProfile();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        
    }
}
