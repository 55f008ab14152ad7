/*
 * An activity that ties this device's id to the client's account in one of three ways, each sent
 * to the server as a POST. The first saves the id directly (saveDevice). The second asks for a
 * mobile confirmation (requestFrmMobile) and then confirms it with a passcode (confirmReqd). The
 * third sends the id by a chat link, the clipboard or an SMS chooser. All three server calls come
 * back through onServerResponse, which uses the request tag to decide what to do. The requests
 * must run in order: confirmReqd sends the token that a successful reqsd reply stores, and before
 * that reply it sends an empty token.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class NumberDevice extends AppCompatActivity implements ResponseListener {
    private EditText mobileInput;
    public TextView deviceNumberText;
    private EditText deviceNumberInput;
    /**
     * Set only when a reqsd reply succeeds and carries a token; confirmReqd sends it as mtkn.
     */
    private String token="";
    public TextView messageText;
    private EditText passcodeInput;
    private EditText deviceInput;
    /**
     * The confirm panel is hidden in favour of the direct and tip panels until a reqsd reply
     * brings a token.
     */
    private LinearLayout confirmLayout;
    private LinearLayout directLayout;
    private ScrollView scrollView;
    private LinearLayout tipLayout;

    @SuppressWarnings("deprecation")
    public void copyToClipboard(Context context, String text) {
        // Below Honeycomb the older text ClipboardManager is used; otherwise a ClipData is built
        // whose first argument is only its label, while text is the copied content.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("تم النسخ", text);
            clipboard.setPrimaryClip(clip);
        }
    }
    @Override
    public void onServerResponse(String response,String tag,String... params) {
        String error;
        try {
            // The reply must be a JSON object with string fields "success" and "error". If either
            // is missing, getString throws, and the catch sets a generic read error that is then
            // toasted.
            JSONObject res= new JSONObject(response);
            String success= res.getString("success");
            error = res.getString("error");
            // An empty error string means the action succeeded, and the tag picks the UI update.
            if(error.isEmpty()){
                if(tag.equals("setmedevice")){
                    deviceNumberInput.setText("");
                    AppHelper.showMessageDialog(this ,"",success);
                }
                if(tag.equals("reqsd")){
                    // The confirm panel is shown only when the reply has a token. The direct and
                    // tip panels are then hidden, and the view scrolls down and focuses the
                    // passcode field.
                    if(res.has("token") && res.get("token")!=null){
                        confirmLayout.setVisibility(View.VISIBLE);
                        directLayout.setVisibility(View.GONE);
                        tipLayout.setVisibility(View.GONE);
                        token=res.getString("token");
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        passcodeInput.requestFocus();
                        AppHelper.showMessageDialog(this ,"",success);
                    }else{
                        AppHelper.showMessageDialog(this,"","خطا في البيانات المطلوبة");
                    }

                }
                if(tag.equals("reqsdcnfrm")){
                    AppHelper.showMessageDialog(this,"",success);
                    mobileInput.setText("");
                    deviceInput.setText("");
                    passcodeInput.setText("");
                }
            }else {
                // Server errors for setmedevice and reqsd get a dialog, while reqsdcnfrm errors
                // reach the user only through the toast below.
                if(tag.equals("setmedevice")||tag.equals("reqsd")){
                    AppHelper.showMessageDialog(this ,"",error);
                }
            }
        } catch (Exception e) {
            error="خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }
        // Any non-empty error is toasted, so a setmedevice or reqsd error shows both a dialog and
        // a toast.
        if(!error.isEmpty()){
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Checks run in order: mobile is non-empty, mobile is exactly nine characters (only the length
     * is checked, not the digits), passcode is non-empty digits, and the device number is
     * non-empty. For example, "77123456" has eight characters and is rejected before the passcode
     * is looked at.
     */
    public void confirmReqd( View v){
        String mobile= mobileInput.getText().toString();
        String passcode= passcodeInput.getText().toString();
        if(mobile.equals("")){
            AppHelper.showMessageDialog(this ,"من فضلك اكتب رقم الموبايل","");
            ;return;
        }
        if(mobile.length()!=9){
            AppHelper.showMessageDialog(this,"رقم الموبايل يجب ان يكون تسعة ارقام","");
            return;
        }
        if(passcode.equals("") || !AppHelper.isDigits(passcode)){
            AppHelper.showMessageDialog(this,"الرمز السري غير صحيح! يجب ان يكون ارقام","");
            return;
        }
        String deviceNumber= deviceInput.getText().toString();
        if(deviceNumber.equals("")){
            AppHelper.showMessageDialog(this ,"من فضلك اكتب رقم الجهاز","");
            ;return;
        }
        // The request carries act=confirmreqd and the token saved from the earlier reqsd reply.
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("mobile",mobile);
        map.put("act","confirmreqd");
        map.put("mtkn",token);
        map.put("passcode",passcode);
        map.put("dv",deviceNumber);
        // The endpoint path and HTTP method become the task's execute arguments.
        String[] params= AppHelper.pairToArray("android/reqMobileConfirmSV","POST");
        // The tag "reqsdcnfrm" sends the reply to the branch that clears the mobile, device and
        // passcode fields.
        ServerRequestTask requestTask = new ServerRequestTask(NumberDevice.this,map,null,null,"reqsdcnfrm");
        requestTask.resultHandler = this;
        // The thread-pool executor lets this request run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , params);
    }
    public void copyNumberDevice(View v){

        try {
            // Any failure in reading the device id or copying is caught and shown as a short error
            // toast.
            copyToClipboard(this,AppHelper.getDeviceId(this));
            Toast.makeText(this, "تم النسخ", Toast.LENGTH_SHORT).show();

        }catch (Exception e){
            Toast.makeText(this, "خطأ!", Toast.LENGTH_SHORT).show();

        }

    }
    public void dvwats(View v){
        String deviceNumber= deviceInput.getText().toString();
        if(deviceNumber.equals("")){
            AppHelper.showMessageDialog(this ,"من فضلك اكتب رقم الجهاز","");
            ;return;
        }
        String whatsNumbers= AppHelper.getAppPref(this,"whats_nums");
        if(whatsNumbers.equals("")){
            AppHelper.showAlertDialog(this, "الاعدادات غير متوفرة في النظام. واصل الادارة.","no", null);
            return;
        }
        // Only the first entry is used. For "711111111,733333333" that gives "711111111", while
        // ",733333333" gives an empty string, fails the nine-character check and shows the
        // settings alert.
        String whatsNumber= whatsNumbers.split(",")[0];
        if(whatsNumber.length()!=9){
            AppHelper.showAlertDialog(this, "الاعدادات غير متوفرة في النظام. واصل الادارة.","no", null);
            return;
        }
        try{
            String text="@RDV"+deviceNumber;
            String phone = "+967"+whatsNumber;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s&text=%s",phone,text)));
            // If no app can handle the VIEW intent, startActivity throws, and the catch shows a
            // toast.
            startActivity(intent);
        }catch (Exception e){
            Toast.makeText(this, "تطبيق واتس اب ليس مثبت في جهازك!", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The slide animation is set after finish so that it applies to closing this screen.
        overridePendingTransition(R.anim.slide_out_bottom, R.anim.slide_in_bottom);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_number_device);
        setTitle("تأكيد الحساب");
        messageText= (TextView) findViewById(R.id.txttosend);
        String message="لتأكيد الحساب قم بنسخ رقم الجهاز بواسطة النقر على الزر التالي";
        // The stored client telephone preference is added to the instruction text as the numbers
        // to send the device id to.
        message= message +" من ثم قم بارسال رقم الجهاز عن طريق الرسائل النصية من رقم التلفون المسجل لديك في بياناتك الشخصية الى رقم " +
                "من الارقام التالية: "+AppHelper.getAppPref(this,AppHelper.clientTelPref);
        message = message +"\n"+"أو استخدم احدى الطرق التالية";
        messageText.setText(message);
        scrollView= (ScrollView) findViewById(R.id.scroll);
        mobileInput= (EditText) findViewById(R.id.mobile);
        deviceNumberText= (TextView) findViewById(R.id.txtdevicenumber);
        confirmLayout= (LinearLayout) findViewById(R.id.lineconfirm);
        directLayout= (LinearLayout) findViewById(R.id.dirct);
        passcodeInput= (EditText) findViewById(R.id.passcode);
        deviceInput= (EditText) findViewById(R.id.devicenumt);
        // The same device id fills the displayed label, the direct-save field and the
        // confirm-request field.
        deviceNumberText.setText(AppHelper.getDeviceId(this));
        deviceNumberInput= (EditText) findViewById(R.id.devicenum) ;
        deviceNumberInput.setText(AppHelper.getDeviceId(this));
        deviceInput.setText(AppHelper.getDeviceId(this));
        deviceInput.setFocusable(false);
        deviceInput.setFocusableInTouchMode(true);
        tipLayout= (LinearLayout) findViewById(R.id.linttp);
        // The mobile field is prefilled from the stored client info entry "client_tel".
        mobileInput.setText((CharSequence) AppHelper.getClientInfo(this).get("client_tel"));
        mobileInput.setFocusable(false);
        mobileInput.setFocusableInTouchMode(true);
    }

    /**
     * This is the first step of the mobile confirmation. It sends act=reqd with no token, and a
     * successful "reqsd" reply reveals the passcode panel and stores the token. The device number
     * is checked before the mobile number here, the reverse of confirmReqd.
     */
    public void requestFrmMobile(View v){
        String mobile= mobileInput.getText().toString();
        String deviceNumber= deviceInput.getText().toString();
        if(deviceNumber.equals("")){
            AppHelper.showMessageDialog(this ,"من فضلك اكتب رقم الجهاز","");
            ;return;
        }
        if(mobile.equals("")){
            AppHelper.showMessageDialog(this ,"من فضلك اكتب رقم الموبايل","");
            ;return;
        }
        if(mobile.length()!=9){
            AppHelper.showMessageDialog(this,"رقم الموبايل يجب ان يكون تسعة ارقام","");
            return;
        }
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("mobile",mobile);
        map.put("act","reqd");
        map.put("dv",deviceNumber);
        String[] params= AppHelper.pairToArray("android/reqMobileConfirmSV","POST");
       ServerRequestTask requestTask = new ServerRequestTask(NumberDevice.this,map,null,null,"reqsd");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , params);
    }
    /**
     * Sends only the device number to setMeDevice, and a successful reply clears the field.
     */
    public void saveDevice(View v){
        String deviceNumber= deviceNumberInput.getText().toString();
        if(deviceNumber.equals("")){
            AppHelper.showMessageDialog(this ,"من فضلك اكتب رقم الجهاز","");
            ;return;
        }
        HashMap<String,String> map = new HashMap<String,String>();
        map.put("dv",deviceNumber);
        String[] params= AppHelper.pairToArray("android/setMeDevice","POST");
       ServerRequestTask requestTask = new ServerRequestTask(NumberDevice.this,map,null,null,"setmedevice");
        requestTask.resultHandler = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , params);
    }

    /**
     * Opens a chooser for an SMS to AppHelper.phoneNumber with a text built from the app name, the
     * device id, and the client's account id and name from the stored client info.
     */
    public void share(View v)
    {
        String deviceNumber= AppHelper.getDeviceId(this);
        String accountNumber = AppHelper.getClientInfo(this).get("client_id");
        String clientName = AppHelper.getClientInfo(this).get("client_name");

        String body = "رقم حسابي: "+accountNumber +"\n" +"الاسم: "+clientName;

        Uri uri = Uri .parse("smsto:"+ AppHelper.phoneNumber);
        Intent intent = new Intent( android.content. Intent .ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_TEXT, "مرحباً "+getResources().getString(R.string.app_name)
                +", رقم جهازي: "+ deviceNumber+"\n"+body);
        startActivity(Intent.createChooser(intent, "مراسلة الإدارة في "+getResources().getString(R.string.app_name)));
    }
}
