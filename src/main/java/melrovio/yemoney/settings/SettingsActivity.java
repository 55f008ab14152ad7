/*
 * Runs the settings screen. It loads stored preference flags into toggle buttons and saves them
 * back when the user flips them. It also lets the user set or change a six-character passcode
 * through dialogs, pick an app template, request a home-screen widget, open the device screens,
 * log out, and register a device from a scanned barcode. Preferences go through AppHelper under
 * string keys such as "isfinger", "ispass_code", "isauto_logout", "pass_code" and "template", with
 * "1" meaning on. Logout and device registration run as a ServerRequestTask whose reply reaches
 * onServerResponse with an action tag that decides how the reply is handled. A scan started by
 * scanBarCode comes back through onActivityResult, which hands the scanned text to registerDevice.
 */
package melrovio.yemoney.settings;

import melrovio.yemoney.LoginActivity;
import melrovio.yemoney.NumberDevice;
import melrovio.yemoney.R;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.yrbso.NoteAppWidget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as the ResponseListener for every request it starts, by assigning itself to each task's
 * resultHandler before execution.
 */
public class SettingsActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Loaded once in initViews and shared by every icon label, so the glyph text from
     * AppHelper.getIconText renders as icons.
     */
    private Typeface iconTypeface;

    private TextView changePasscodeText;

    private TextView passcodeText;

    private TextView fingerprintText;

    private ToggleButton passcodeToggle;

    private ToggleButton fingerToggle;

    private TextView autoLogoutText;

    private ToggleButton autoLogoutToggle;

    /**
     * Rebuilt on every openDialog call; its click listeners read this field, so they always act on
     * the dialog most recently built.
     */
    private Dialog passcodeDialog;

    /**
     * Points at the message label of whichever dialog, openDialog or openDialogt, was built last,
     * and the OK listeners write their results into it.
     */
    private TextView dialogResultText;

    /**
     * Passcode state the user asked for ("1" on, "0" off), captured before openDialog reverts the
     * toggle; while it is still empty, openDialog treats it like "0".
     */
    private String passcodeState = "";

    private TextView logoutText;

    private TextView logoutAllText;

    private Dialog changePasscodeDialog;

    private TextView devicesText;

    private TextView barcodeText;

    private TextView confirmDevicesText;

    private TextView enableWidgetText;

    private TextView changeTemplateText;

    /**
     * Must run after setContentView, because every findViewById here looks up the activity layout.
     * Hiding the action bar is wrapped in a try because getSupportActionBar can return null, and a
     * failure there must not stop the rest of the setup.
     */
    public void initViews() {
        try {
            getSupportActionBar().hide();
        } catch (Exception ex) {

        }
        iconTypeface = Typeface.createFromAsset(getAssets(),"fontawesome-webfont.ttf");
        fingerprintText = (TextView)findViewById(R.id.fingprint);
        fingerprintText.setTypeface(iconTypeface);
        // Each label gets its glyph text from a named icon, drawn with the icon font assigned on
        // the line before.
        fingerprintText.setText(AppHelper.getIconText(this,"fa_check_circle"));

        changePasscodeText = (TextView)findViewById(R.id.chngpasscode);
        changePasscodeText.setTypeface(iconTypeface);
        changePasscodeText.setText(AppHelper.getIconText(this,"fa_unlock")) ;

        passcodeText = (TextView)findViewById(R.id.tpasscode);
        passcodeText.setTypeface(iconTypeface);
        passcodeText.setText(AppHelper.getIconText(this,"fa_lock")) ;

        passcodeToggle = (ToggleButton)findViewById(R.id.passcode);

        autoLogoutText = (TextView)findViewById(R.id.tautologout);
        autoLogoutText.setTypeface(iconTypeface);
        autoLogoutText.setText(AppHelper.getIconText(this,"fa_share_square_o"));

        autoLogoutToggle = (ToggleButton)findViewById(R.id.autologoutb);

        logoutText = (TextView)findViewById(R.id.tlogout);
        logoutText.setTypeface(iconTypeface);
        logoutText.setText(AppHelper.getIconText(this,"fa_mail_reply"));

        logoutAllText = (TextView)findViewById(R.id.tlogoutall);
        logoutAllText.setTypeface(iconTypeface);
        logoutAllText.setText(AppHelper.getIconText(this,"fa_reply_all"));

        devicesText = (TextView)findViewById(R.id.tdevices);
        devicesText.setTypeface(iconTypeface);
        devicesText.setText(AppHelper.getIconText(this,"fa_mobile"));

        barcodeText = (TextView)findViewById(R.id.treadbarcde);
        barcodeText.setTypeface(iconTypeface);
        barcodeText.setText(AppHelper.getIconText(this,"fa_barcode"));

        confirmDevicesText = (TextView)findViewById(R.id.tcnfrmdvs);
        confirmDevicesText.setTypeface(iconTypeface);
        confirmDevicesText.setText(AppHelper.getIconText(this,"fa_tablet"));

        enableWidgetText = (TextView)findViewById(R.id.enablewidget);
        enableWidgetText.setTypeface(iconTypeface);
        enableWidgetText.setText(AppHelper.getIconText(this,"fa_hospital_o"));

        changeTemplateText = (TextView)findViewById(R.id.changetemp);
        changeTemplateText.setTypeface(iconTypeface);
        changeTemplateText.setText(AppHelper.getIconText(this,"fa_mobile"));

        fingerToggle = (ToggleButton)findViewById(R.id.finger);

        // Each toggle mirrors its stored flag, and only the exact value "1" counts as on. Any
        // other stored value leaves the toggle unchecked.
        if(AppHelper.getAppPref(this,"isfinger").equals("1"))
            fingerToggle.setChecked(true);
        else
            fingerToggle.setChecked(false);

        if(AppHelper.getAppPref(this,"ispass_code").equals("1"))
            passcodeToggle.setChecked(true);
        else
            passcodeToggle.setChecked(false);

        if(AppHelper.getAppPref(this,"isauto_logout").equals("1"))
            autoLogoutToggle.setChecked(true);
        else
            autoLogoutToggle.setChecked(false);
    }

    /**
     * Sends the scanned device number to the server as field "dv" in a POST to
     * android/setMeDevice. The reply comes back to onServerResponse under action "setmedevice" and
     * is shown in a message dialog.
     */
    public void registerDevice(String deviceNumber) {
        HashMap<String, String> dataToSend = new HashMap<String, String>();
        dataToSend.put("dv", deviceNumber);

        // The endpoint path and HTTP method reach the task as its execute arguments, built by
        // AppHelper.pairToArray.
        String[] taskparams = AppHelper.pairToArray("android/setMeDevice","POST");
        ServerRequestTask asyncTask = new ServerRequestTask(this,dataToSend, null, null, "setmedevice");
        asyncTask.resultHandler = this;
        // Uses the thread pool executor so this request does not queue behind other AsyncTasks on
        // the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskparams);
    }

    /**
     * Parses the reply as JSON with string fields "success" and "error". The error text starts as
     * a generic failure message, so if parsing throws, the empty catch leaves it set and
     * non-logout actions show it. Example: {"success":"ok","error":""} empties error, so the
     * dialog shows "ok" plus a note about the web link; a reply without "error" keeps the generic
     * text.
     */
    @Override
    public void onServerResponse(String result, String action, String... args) {
        String error = "خطأ اثنا محاولة الحصول على البيانات!";
        String msg= "";
        try {
            JSONObject jsonObj = new JSONObject(result);
            msg = jsonObj.getString("success");
            error = jsonObj.getString("error");
            // A non-empty success value means the request worked, but only the logout action acts
            // on it inside this block.
            if(!msg.equals("")){
                if(action.equals("logout")){
                    Toast.makeText(this,msg + " ",
                            Toast.LENGTH_LONG).show();
                    // On a successful logout, AppHelper.prefs is pointed at the "name_shared" file
                    // and every entry in it is removed, which includes the passcode and toggle
                    // flags. The user is then sent to LoginActivity.
                    AppHelper.prefs = getSharedPreferences(
                            "name_shared", Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefEditor = AppHelper.prefs.edit();
                    prefEditor.clear();
                    prefEditor.apply();
                    Intent intent = new Intent();
                    intent.setClass(this,
                            LoginActivity.class);
                    // REORDER_TO_FRONT brings an existing LoginActivity in this task to the front
                    // instead of stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
            }else
            if(action.equals("logout")){
                Toast.makeText(this, error + " ",
                        Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex){
        }
        // Logout replies are handled only by the toasts above. Every other action ends in a
        // message dialog showing the server error if one is set, otherwise the success text.
        if(!action.equals("logout")){
            if(!error.equals(""))
                AppHelper.showMessageDialog(this,"",error);
            else
                AppHelper.showMessageDialog(this,"",msg + " يمكنك الان الدخول لحسابك عبر رابط الويب المؤكد");
        }
    }

    /**
     * Maps the chosen list position to a stored template value: position 0 saves "-1", 1 saves
     * "0", and 2 saves "1". The value is only saved here, and the toast asks the user to restart
     * the app so it takes effect.
     */
    public void changetemp(View v){
        final String items[] = { "التصميم السابق", "تصميم 2021 - 1", "تصميم 2021 - 2" };
        // create an alert builder
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setTitle("اختر تصميم التطبيق");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String template = "-1";
                if (which == 1) {
                    template = "0";
                }else if (which == 2) {
                    template = "1";
                }
                AppHelper.saveAppPref(SettingsActivity.this,"template", template);
                Toast.makeText(SettingsActivity.this,
                        "تم ضبط التصميم. اغلق التطبيق وافتح من جديد لكي يتفعل التصميم الجديد",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
        builder.show();
    }

    /**
     * On Android O and later, explains the widget in a dialog and asks the launcher to pin the
     * NoteAppWidget provider, passing a broadcast PendingIntent to NoteAppWidget as the success
     * callback. Older versions only get a dialog pointing to the phone's widget section.
     */
    public void enablewidget(View v){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            AppHelper.showMessageDialog(this,"","قم باضافة تطبيق مصغر  الى شاشة الهاتف الخاصة بك، يظهر رصيدك المتبقي وازرار مختصرة للتنقل السريع!");
            AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
            ComponentName myProvider = new ComponentName(this, NoteAppWidget.class);
                     Bundle bundle =new Bundle();
            Intent intent = new Intent(this, NoteAppWidget.class);
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(this, 0, intent, 0);
             appWidgetManager.requestPinAppWidget(myProvider, bundle, pendingIntent);
        }else{
            AppHelper.showMessageDialog(this,"","قم باضافة تطبيق مصغر من قسم التطبيقات المصغرة في شاشة الهاتف الخاصة بك، يظهر رصيدك المتبقي وازرار مختصرة للتنقل السريع!");
        }
    }

    public void gotocnfrmdvs(View v){
        Intent intent = new Intent();
        intent.setClass(this,
                NumberDevice.class);
        startActivity(intent);
    }

    public void gotodevices(View v){
        Intent intent = new Intent();
        intent.setClass(this ,
                MyDevicesActvity.class);
        startActivity(intent);
    }

    /**
     * Sends an empty POST to android/logout tagged "logout". On success, onServerResponse clears
     * local preferences and opens LoginActivity.
     */
    public void logout(View v){
        HashMap<String, String> dataToSend = new HashMap<>();
        String[] taskparams = AppHelper.pairToArray("android/logout","POST");
        ServerRequestTask asyncTask = new ServerRequestTask(this,dataToSend, null, null, "logout");
        asyncTask.resultHandler = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskparams);
    }

    /**
     * Same request as logout with "all"=1 added. It keeps the "logout" tag, so the reply is
     * handled locally exactly the same way.
     */
    public void logoutall(View v){
        HashMap<String, String> dataToSend = new HashMap<>();
        dataToSend.put("all", "1");
        String[] taskparams = AppHelper.pairToArray("android/logout","POST");
        ServerRequestTask asyncTask = new ServerRequestTask(this,dataToSend, null, null, "logout");
        asyncTask.resultHandler = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskparams);
    }

    /**
     * Only RESULT_OK results are parsed. IntentIntegrator.parseActivityResult returns null for a
     * request code that is not the scanner's, which filters out other results. The scanned
     * contents go straight to registerDevice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null)
                registerDevice(scanResult.getContents());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The layout must be set before initViews. An extra "chngpasscode" whose string form is "1"
     * opens the change-passcode dialog immediately, so a caller can launch this screen with that
     * dialog already open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("chngpasscode") != null) {
                if (extras.get("chngpasscode").toString().equals("1")) {
                    openDialogt(null);
                }
            }
        }
    }

    /**
     * Saved the moment the toggle changes, with no confirmation step.
     */
    public void onToggleFingerClicked(View view) {
        AppHelper.saveAppPref(this,"isfinger",((ToggleButton) view).isChecked() ? "1" : "0");
    }

    /**
     * Records the requested state before openDialog reverts the toggle; the toggle only takes the
     * new state once the passcode is confirmed.
     */
    public void onToggleOnOffPasscodeClicked(View view) {
        passcodeState = ((ToggleButton) view).isChecked() ? "1" : "0";
        openDialog();
    }

    /**
     * The toggle is first set to the opposite of passcodeState, which is its state before the
     * click, so cancelling or failing leaves it unchanged. Only a confirmed passcode applies the
     * requested state and saves "ispass_code".
     */
    public void openDialog() {
        if (passcodeState.equals("1")) {
            this.passcodeToggle.setChecked(false);
        } else {
            this.passcodeToggle.setChecked(true);
        }
        passcodeDialog = new Dialog(this);
        passcodeDialog.setContentView(R.layout.dialog_layout_passcode);
        passcodeDialog.setTitle("تأكيد الرمز السري");
        Button dialogButtonOK = (Button) passcodeDialog.findViewById(R.id.dialog_ok);
        this.dialogResultText = (TextView) passcodeDialog.findViewById(R.id.txtlblres);
        // if button is clicked, close the custom dialog
        Button dialogCancel = (Button) passcodeDialog.findViewById(R.id.dialog_cancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passcodeDialog.cancel();
            }
        });
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String savedPasscode = AppHelper.getAppPref(SettingsActivity.this,"pass_code");
                String passcode = ((EditText) passcodeDialog.findViewById(R.id.passcode)).getText().toString();
                // Only the length is checked, and an empty entry fails it too; any input that is
                // not exactly six characters keeps the dialog open with a message.
                if (passcode.equals("") || passcode.length() != 6) {
                    AppHelper.showMessageDialog(SettingsActivity.this,"","الرمز السري يجب ان يكون ستة ارقام!");
                    return;
                }
                // With no stored passcode, the ternary compares the input with itself, so any
                // six-character entry is accepted and saved as the passcode. Otherwise it must
                // match the stored one. Example: nothing stored, entry "123456" with passcodeState
                // "1" saves pass_code "123456" and ispass_code "1". Turning the passcode off saves
                // "" rather than "0", which initViews still reads as off.
                if (passcode.equals(savedPasscode.equals("") ? passcode : savedPasscode)) {
                    AppHelper.saveAppPref(SettingsActivity.this,"pass_code", passcode);
                    if (passcodeState.equals("1")) {
                        passcodeToggle.setChecked(true);
                        AppHelper.saveAppPref(SettingsActivity.this,"ispass_code", "1");
                    } else {
                        passcodeToggle.setChecked(false);
                        AppHelper.saveAppPref(SettingsActivity.this,"ispass_code", "");
                    }
                    passcodeDialog.cancel();
                } else {
                    // A wrong passcode leaves the dialog open with this message and changes no
                    // preference.
                    dialogResultText.setText("الرمز السري غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق وتثبيته من جديد! أو مسح بيانات التطبيق");
                }
            }
        });
        passcodeDialog.show();
    }

    /**
     * When no passcode is stored, the set-passcode dialog from openDialog is opened first. The
     * change dialog is then built and shown in either case.
     */
    public void openDialogt(View view) {
        if (AppHelper.getAppPref(this,"pass_code").equals("")) {
            openDialog();
        }
        changePasscodeDialog = new Dialog(this);
        changePasscodeDialog.setContentView(R.layout.layou_change_passcode);
        Button dialogButtonOK = (Button) changePasscodeDialog.findViewById(R.id.dialog_ok);
        this.dialogResultText = (TextView) changePasscodeDialog.findViewById(R.id.txtlblres);
        final EditText currentPasscodeInput =  changePasscodeDialog.findViewById(R.id.passcode);
                final EditText newPasscodeInput =  changePasscodeDialog.findViewById(R.id.npasscode);
        final EditText confirmPasscodeInput =  changePasscodeDialog.findViewById(R.id.cnpasscode);

        // Checks run in order and the first failure decides the message: any empty field, then any
        // length other than six, then new and confirmation differing, then current not matching
        // the stored passcode. Example: current "111111" equal to the stored value, new "222222",
        // confirm "222223" stops at the mismatch step. The dialog stays open in every case.
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentpasscode = currentPasscodeInput.getText().toString();
                String newpasscode = newPasscodeInput.getText().toString();
                String confirmpasscode = confirmPasscodeInput.getText().toString();
                String msg="جميع الحقول مطلوبة!";
                if (currentpasscode.equals("") || newpasscode.equals("") || confirmpasscode.equals("")) {
                    msg="جميع الحقول مطلوبة!";
                }else{
                    if (currentpasscode.length() != 6 || newpasscode.length() != 6 || confirmpasscode.length() != 6) {
                        msg="الرمز السري يجب ان يكون ستة ارقام!";
                    }else{
                        if (!newpasscode.equals(confirmpasscode)) {
                            msg="تأكيد الرمز السري غير مطابق!";
                        }else{
                            if (!currentpasscode.equals(AppHelper.getAppPref(SettingsActivity.this,"pass_code"))) {
                                msg="الرمز السري الحالي غير صحيح! اذا نسيت الرمز السري قم بمسح التطبيق واعادة تثبيته من جديد! أو مسح بيانات التطبيق";
                            }else{
                                // Only the stored passcode is replaced; the "ispass_code" flag
                                // keeps its value.
                                AppHelper.saveAppPref(SettingsActivity.this,"pass_code", newpasscode);
                                msg="تم تغيير الرمز السري بنجاح!";
                            }
                        }
                    }
                }
                dialogResultText.setText(msg);
            }
        });
        changePasscodeDialog.show();
    }

    /**
     * Starts the ZXing scan only when AppHelper.requestCameraPermission returns true; otherwise it
     * returns without scanning and nothing here retries. The scan result arrives in
     * onActivityResult.
     */
    public void scanBarCode(View v) {
        if (!AppHelper.requestCameraPermission(this))
            return;
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();
    }

    /**
     * Saved the moment the toggle changes, as "1" or "0", which initViews reads back on the next
     * launch.
     */
    public void setAutoLogout(View view) {
        AppHelper.saveAppPref(this,"isauto_logout",((ToggleButton) view).isChecked() ? "1" : "0");
    }
}
