/*
 * Runs the login screen as a local HTML page inside a web view, with a JavaScript bridge named
 * Android through which the page asks for login, registration, slider images, fingerprint login
 * and navigation. Slider, login and registration requests run as ServerRequestTask jobs whose
 * result handler is this activity, so every reply arrives in onServerResponse, which dispatches on
 * the action tag given to each task and pushes results back into the page by evaluating
 * JavaScript. A successful login stores the client details, marks fingerprint login as enabled and
 * opens HomeActivity. Fingerprint login generates an AES key in the Android keystore, initialises
 * a cipher with it and hands the resulting crypto object to FingerprintAuthHandler.
 */
package melrovio.yemoney.yrbso;

import melrovio.yemoney.AbountActivity;
import melrovio.yemoney.MainActivity;
import melrovio.yemoney.R;
import melrovio.yemoney.ResetPassActivity;
import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.image.BitmapCache;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ResponseListener;
import melrovio.yemoney.util.ServerRequestTask;
import melrovio.yemoney.util.Crypto;
import melrovio.yemoney.util.DatabaseHelper;
import melrovio.yemoney.util.FingerprintAuthHandler;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LginActivity extends AppCompatActivity implements ResponseListener, im.delight.android.webview.AdvancedWebView.Listener {

    /**
     * Created only in setupWebView, so it is null before that; the lifecycle methods check for
     * null before forwarding to it.
     */
    private im.delight.android.webview.AdvancedWebView webView;
    /**
     * Created in onCreate before loadSlider runs, because a slider reply may write to it.
     */
    private DatabaseHelper storage;
    /**
     * Set by startLogin before the request is sent and read by handleLoginData after the reply, so
     * both fields hold the credentials of the most recent attempt.
     */
    private String userName = "";
    private String password = "";


    // Alias of the key in the Android Keystore container
    private static final String KEY_NAME = "testkey";
    /**
     * Set by initCipher and wrapped into cryptoObject for the fingerprint scan.
     */
    private Cipher cipher;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;

    /**
     * Generates an AES key under KEY_NAME for CBC mode with PKCS7 padding; because user
     * authentication is required, the key can only be used after the user authenticates. Any
     * checked failure is printed and rethrown as KeystoreException, and startFingerprintAuth
     * catches it and still goes on to initCipher.
     */
    private void initKeyStore() throws KeystoreException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            // An AndroidKeyStore instance must be loaded before it can be used; it takes no input
            // stream, so null is passed.
            keyStore.load(null);

            // KeyGenerator to generate a symmetric key, The Key Generator will reference the keystore to store new keys.

            KeyGenParameterSpec.Builder builder =new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            // push created keys into the Android Keystore.
            keyGenerator.init(builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
            throw new KeystoreException(exc);
        }

    }


    // Starts fingerprint login if it was enabled, otherwise returns an error message
    public String checkFingerprintLogin(View view) {

        // Stays empty when authentication was started, so the page only gets text back when
        // fingerprint login is not yet enabled.
        String message = "";
        String fingerEnabled = AppHelper.getAppPref(this,"isfinger");
        // The isfinger preference is set to "1" only by handleLoginData after a successful login.
        if (fingerEnabled.equals("1")) {
            startFingerprintAuth();
        }
        else{
            message =  "لم تسجل دخول للتطبيق من قبل! يجب تسجيل الدخول اولا باستخدام اسم الدخول وكلمة السر";
        }
        return message;
    }



    /**
     * Parses the main colour string from resources with Color.parseColor, so the resource must
     * hold a colour such as "#RRGGBB". The check passes on API 21 and above, where
     * setStatusBarColor exists.
     */
    public void applyStatusBarColor() {
        String newColor = getResources().getString(R.string.newcolormain);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor(newColor));
        }
    }


    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    /**
     * Sends isserver to the slider endpoint; onCreate calls this with "1". The reply comes back to
     * onServerResponse under the "getslider" tag.
     */
    public void loadSlider(String isserver){

        HashMap<String, String> data = new HashMap<>();
        data.put("isserver", isserver);

        String[] parts = AppHelper.pairToArray("android/getSlide", "POST");
        ServerRequestTask apiTask = new ServerRequestTask(this, data, null, null, "getslider");

        apiTask.resultHandler = this;
        // Runs on the thread pool rather than the default serial executor, so the slider request
        // does not queue behind login or registration tasks started with execute().
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parts);

    }

    @Override
    public void onPageStarted(String url, Bitmap bitmap) {

    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    // API Callback
    @Override
    public void onServerResponse(String result, String actionState, String... itemData){

        String dataError;
        try {
            // Both "success" and "error" are required; if either is missing or the result is not
            // JSON, the catch block reports a fixed read error instead. An empty "error" value
            // means the request succeeded.
            JSONObject jsonObject = new JSONObject(result);
            String dataStatus = jsonObject.getString("success");
            dataError = jsonObject.getString("error");

            if (dataError.equals("")) {

                // Do slider links
                if(actionState.equals("getslider")) {
                    // Only when the first item value is "0" are the slider rows written to the
                    // slider table; the slider is shown in both cases.
                    if (itemData[0].equals("0")) {
                        storage.saveTable(storage.sliderAction, AppHelper.parseJsonData(jsonObject));
                        storage.close();
                    }

                    showSlider(AppHelper.parseJsonData(jsonObject));
                }


                if (actionState.equals("login")) {
                    handleLoginData(jsonObject);
                }

                if(actionState.equals("register")){
                    // JSONObject.quote turns each server value into an escaped, double-quoted
                    // JavaScript string literal, so quotes in the text do not break the call. The
                    // second argument 'ok' marks success for setRegRes.
                    AppHelper.evaluateJs(webView, "setRegRes(" + JSONObject.quote(dataStatus) + ",'ok')");
                    // The presence of a "whatsapp" key is what triggers this; the values come from
                    // the separate keys "whatsappnum" and "whatsappmsg".
                    if(jsonObject.has("whatsapp")){
                        String whatnum = jsonObject.getString("whatsappnum");
                        String whatmsg = jsonObject.getString("whatsappmsg");
                        AppHelper.evaluateJs(webView, "wacnf(" + JSONObject.quote(dataStatus) + "," + JSONObject.quote(whatmsg) + "," + JSONObject.quote(whatnum) + ")");
                    }
                }

            } else {
                // A non-empty server error goes back to the page's login or registration result
                // function with the error text.
                if (actionState.equals("login")) {
                    AppHelper.evaluateJs(webView, "setLoginRes(" + JSONObject.quote(dataError) + ")");
                }
                if(actionState.equals("register")) {
                    AppHelper.evaluateJs(webView, "setRegRes(" + JSONObject.quote(dataError) + ",'no')");
                }
            }
        } catch (Exception ex) {
                // Setting a fixed message here means the toast below is always shown after any
                // exception, including one thrown while handling a successful reply.
                dataError = "خطأ اثناء قراءة البيانات";
                ex.printStackTrace();
                if(actionState.equals("register"))
                    AppHelper.evaluateJs(webView, "setRegRes('" + dataError + "','no')");
                if (actionState.equals("login"))
                    AppHelper.evaluateJs(webView, "setLoginRes('" + dataError + "')");

        }
        // Shown for server errors and read failures alike; successful replies leave dataError
        // empty and show nothing.
        if (!dataError.equals(""))
            Toast.makeText(LginActivity.this, dataError + " ", Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the image list for the page's setSlider: the bundled logo always comes first, then
     * one entry per row. A row whose image is already cached in memory or in BitmapCache is
     * inlined as a data URI. Otherwise the full URL is used and a load into a throwaway ImageView
     * is started, so that the image is cached for the next call. Null data yields the logo alone.
     */
    public void showSlider(ArrayList<HashMap<String, String>> data){

        ArrayList slides = new ArrayList();
        slides.add("file:///android_res/drawable/logo.jpg");
        if(data != null) {
            ImageLoader imgLoader = new ImageLoader(this);
            for (int i = 0; i < data.size(); i++) {
                String path = data.get(i).get("path");
                String badgeName = data.get(i).get("title");

                // For .jpg paths, every "@" and ".." is removed before the base URL is prepended;
                // for example "..@/img/a.jpg" becomes "../img/a.jpg" and then "/img/a.jpg".
                if (path.contains(".jpg")){
                    path = path.replace("@","").replace("..","");
                }

                String fullPath = AppHelper.apiBaseUrl + path;
                android.graphics.Bitmap myBitmap = imgLoader.memoryCache.get(fullPath);
                if(myBitmap==null){
                    myBitmap = BitmapCache.getInstance().get(fullPath);
                }
                if(myBitmap!=null){
                    slides.add(AppHelper.bitmapToDataUri(this, myBitmap));
                } else {
                    slides.add(fullPath);
                    //To cache
                    ImageView ig = new ImageView(this);
                    imgLoader.displayImage(fullPath, ig);
                }
            }
        }

        JSONArray jsonArray = new JSONArray(slides);
        AppHelper.evaluateJs(webView, "setSlider("+jsonArray+")");
    }



        /**
         * The fields client_id (read as an int), name, path_img, ismngr, name_f, tel and
         * uploaded_key must all be present; any missing one throws and is reported to the page and
         * in a toast as a read error. The isbagat, session and token fields are optional,
         * defaulting to "0", "" and "".
         */
        public void handleLoginData(JSONObject jsonObject) {
        try {

            JSONObject jsonData = jsonObject.getJSONObject("data");
            String client_id = String.valueOf(jsonData.getInt("client_id"));
            String name = jsonData.getString("name");
            String path_img = jsonData.getString("path_img");
            String ismngr = jsonData.getString("ismngr");
            String name_f = jsonData.getString("name_f");
            String tel = jsonData.get("tel").toString();
            //Save encrypted key
            AppHelper.saveAppPref(this,"uploaded_key", new Crypto().encode(jsonData.getString("uploaded_key")));
            String isbagat = "0";
            if (jsonData.has("isbagat")) {
                isbagat = jsonData.getString("isbagat");
            }
            String session_name = "";
            if (jsonData.has("session")){
                session_name= jsonData.getString("session").toString();
            }

            String token = "";
            if (jsonData.has("token")){
                token= jsonData.getString("token");
            }

            AppHelper.saveClientInfo(this, client_id, name, path_img,session_name,isbagat,token,ismngr,name_f,tel);


            // Additionally stores every field of the data object as a shared string under its JSON
            // key name; a field that fails to read is skipped without stopping the loop.
            Iterator<String> keys = jsonData.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                try {
                    Object value = jsonData.get(key);
                    if (value != null) {
                        AppHelper.saveSharedString(this, key, value.toString());
                    }
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }

                // Enables fingerprint login for later launches, checked in onCreate and
                // checkFingerprintLogin.
                AppHelper.saveAppPref(this,"isfinger","1");
                //Done save info

                Intent myIntent = new Intent();
                myIntent.setClass(LginActivity.this, HomeActivity.class);
                //Add info name; the password is kept for the fingerprint login only
                myIntent.putExtra("un",userName);
                // Uses the credentials that startLogin kept in the fields, which are the ones this
                // reply answers.
                AppHelper.saveAppPref(this,"un",userName);
                AppHelper.saveAppPref(this,"up",password);

                startActivity(myIntent);
                // Finishing removes the login screen from the back stack, so Back on the home
                // screen does not return here.
                finish();

                return;
            } catch (Exception e) {
                AppHelper.evaluateJs(webView, "setLoginRes('خطأ اثناء قراءة البيانات')");
                Toast.makeText(LginActivity.this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_LONG).show();
            }
    }

    // Checking the login data
    public String[] startLogin(String userName, String password) {
        // Credentials are stored before validation, so they are kept even when the method returns
        // early.
        this.userName = userName;
        this.password = password;
        // Returns a code and message pair to the page: "1" means a field is empty, and "-1" means
        // the request was sent, with the real outcome arriving later through onServerResponse
        // under "login".
        if(userName.equals("")){
            return new String[]{"1", "من فضلك قم بكتابة اسم الدخول"};
        }

        if(password.equals("")){
            return new String[]{"1", "من فضلك قم بكتابة كلمة المرور"};
        }

        HashMap<String, String> data = new HashMap<>();
        data.put("clientlogin", userName);
        data.put("clientpass", password);
        // The app's secret key is sent along with the credentials in the same POST body.
        data.put("key", AppHelper.secretKey);

        String[] parts = AppHelper.pairToArray("android/login", "POST");
        ServerRequestTask apiTask = new ServerRequestTask(this, data, null, null, "login");

        apiTask.resultHandler = this;
        apiTask.execute(parts);
        return new String[]{"-1", "حاري الدخول..."};
    }


    @Override
    public void onPageFinished(String url) {

    }

    @Override
    public void onExternalPageRequest(String url) {

    }


    /**
     * Replaces the layout set in onCreate with the web view. The cache is cleared so the bundled
     * page and its assets load fresh, and the listener routes page events to this activity's empty
     * overrides.
     */
    public void setupWebView(){

        webView = new im.delight.android.webview.AdvancedWebView(this);
        webView.clearCache(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The page reaches JsBridge as the global object Android; only its @JavascriptInterface
        // methods are callable from script.
        webView.addJavascriptInterface(new JsBridge(this), "Android");
        webView.setListener(this, this);
        webView.loadUrl("file:///android_asset/app/login.html");

        setContentView(webView);
    }

    // Class used for handling JavaScript calls
    public class JsBridge {
        private LginActivity activity;

        public JsBridge(LginActivity lginActivity) {
            this.activity = lginActivity;
        }

        @JavascriptInterface
        public String dialogfinger(){
            String th= "";

            th = activity.checkFingerprintLogin(null);
            return th;
        }

        @JavascriptInterface
        public String getDevName(){
            String th = getResources().getString(R.string.nameDev);
            return th;


        }

        @JavascriptInterface
        public String getTelApp(){
            String th = getResources().getString(R.string.agent_contact);
            return th;
        }

        @JavascriptInterface
        public String dologin(String login, String pass) {
            String th = "";
            String[] loginResult = LginActivity.this.startLogin(login, pass);
            // Wraps startLogin's pair as JSON text by concatenation, for example {"code":"-1",
            // "desc":"<message>"}.
            th = "{\"code\":\"" + loginResult[0] + "\", \"desc\":\"" + loginResult[1] + "\"}";

            return th;
        }

        @JavascriptInterface
        public void register( String email, String password,  String name_u,  String name_f,  String address,  String mobile) {
            activity.sendRegister(email,password,name_u,name_f,address,mobile);
        }

        @JavascriptInterface
        public String getMainColor() {
            String th= "";
            th = activity.getResources().getString(R.string.newcolormain);
            return th;
        }

        @JavascriptInterface
        public void gotosite() {
            activity.gotosite(null);

        }

        @JavascriptInterface
        public void getSlider() {

            // Passing null shows only the bundled logo; server slides are added through
            // loadSlider's reply.
            activity.showSlider(null);

        }

        @JavascriptInterface
        public void toast(String text) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public String getAppName() {
            String th = LginActivity.this.getResources().getString(R.string.app_name);


            return th;
        }

        @JavascriptInterface
        public void gotoabout() {
            activity.openAbout();
        }

        @JavascriptInterface
        public void activww(String msg, String num) {
            activity.sendWhatsApp(msg,num);
        }

        @JavascriptInterface
        public void gotorstpass() {
            activity.gotoresetpass(null);
        }
    }

    /**
     * Maps form fields to the server's parameter names: the mobile number is sent as tel and the
     * address as txt_notes, and yrnewreg is fixed at "1". The reply is handled in onServerResponse
     * under "register".
     */
    private void sendRegister(String email, String password, String name_u, String name_f, String address, String mobile) {

        String[] parts = AppHelper.pairToArray("android/register.php", "POST");
        HashMap<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("pass", password);
        data.put("name_u", name_u);
        data.put("name_f", name_f);
        data.put("tel", mobile);
        data.put("txt_notes", address);
        data.put("yrnewreg", "1");

        ServerRequestTask apiTask = new ServerRequestTask(this, data, null, null, "register");

        apiTask.resultHandler = this;
        apiTask.execute(parts);
    }

    private class KeystoreException extends Exception {

        public KeystoreException(Exception exc) {
            super(exc);
        }
    }

    /**
     * Does nothing below API 23. Otherwise it checks, in order, for fingerprint hardware, the
     * USE_FINGERPRINT permission, enrolled fingerprints and a secure lock screen; the first failed
     * check sets the message that is toasted at the end. When all checks pass, it generates the
     * key, initialises the cipher and starts FingerprintAuthHandler with the tag "lgn".
     */
    public void startFingerprintAuth() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        String message = "";
        keyguardManager = (KeyguardManager) this.getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);

        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
            message = "الجهاز لا يدعم البصمة";
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                message = "من فضلك امنح التطبيق صلاحية استخدام البصمة";
            }
            else{
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    message = "لا يوجد اعدادات للبصمة في الجهاز! الرجاء تسجيل البصمة في الجهاز وضبط الاعدادات";
                }
                else
                {
                    if (!keyguardManager.isKeyguardSecure()) {
                        message = "من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات";
                    } else{
                        try {
                            initKeyStore();
                        } catch (KeystoreException exc) {
                            exc.printStackTrace();
                        }
                        try {
                            if (initCipher()) {
                                cryptoObject = new FingerprintManager.CryptoObject(cipher);

                                FingerprintAuthHandler helper = new FingerprintAuthHandler(this,"lgn");
                                helper.startAuth(fingerprintManager, cryptoObject);
                            }
                        } catch (Exception exc) {
                            // fingerprint authentication could not be started
                        }
                    }
                }}}
            if(!message.equals(""))
                Toast.makeText(LginActivity.this, message, Toast.LENGTH_SHORT).show();

        }


    /**
     * The transformation matches the block mode and padding the key was generated with; otherwise
     * the cipher would reject the key. It requires initKeyStore to have set keyStore first, and it
     * either returns true or throws a RuntimeException.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException exc) {
            throw new RuntimeException("Failed to get Cipher", exc);
        }

        try {
            keyStore.load(null);
            // The key is fetched from the keystore by its alias, so it must be the one generated
            // under KEY_NAME.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            return true;
        } catch (KeyStoreException | CertificateException
                 | UnrecoverableKeyException | IOException
                 | NoSuchAlgorithmException | InvalidKeyException exc) {
            throw new RuntimeException("Failed to init Cipher", exc);
        }
    }

    public  void gotoresetpass(View v){
        Intent myIntent = new Intent();
        myIntent.setClass(this, ResetPassActivity.class);
        startActivity(myIntent);
    }

    //Go to external site
    public  void gotosite(View v){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse(AppHelper.defaultBaseUrl));
        startActivity(browserIntent);
    }

    //Method for loading whatsapp intent
 public void sendWhatsApp( String msg, String number) {
         try {
        // The +967 prefix is prepended to the digits the page supplies, for example "771234567"
        // becomes "+967771234567". The message text is placed into the URL exactly as given.
        String toNumber = "+967"+number;
             startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s&text=%s", toNumber, msg))));
    }
    catch (Exception e)
    {
        // Reached when starting the view intent fails, such as when no installed app can open the
        // link.
        Toast.makeText(this, "تطبيق واتس اب ليس مثبت في جهازك!", Toast.LENGTH_SHORT).show();
    }
    }

    public void openAbout(){
        Intent myIntent = new Intent();
        myIntent.setClass(this, AbountActivity.class);
        startActivity(myIntent);
    }

    @Override
    public void onBackPressed() {

        // After the default Back handling, opens MainActivity with CLEAR_TOP and the extra isclose
        // set to "okis", then finishes this screen.
        super.onBackPressed();
        Intent myIntent = new Intent();
        myIntent.setClass(LginActivity.this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("isclose", "okis");

        startActivity(myIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // This layout is shown only until setupWebView replaces the content with the web view.
        setContentView(R.layout.activity_login_yrbso);

        if (AppHelper.isClientLoggedIn(this)) {
             finish();
        }
        // Must exist before loadSlider, since a slider reply may save into it.
        storage = new DatabaseHelper(this);

        setupWebView();
        loadSlider("1");

        String fingerEnabled = AppHelper.getAppPref(this,"isfinger");
        // Starts a fingerprint scan straight away when a previous login enabled it.
        if (fingerEnabled.equals("1")) {
            startFingerprintAuth();
        }
        applyStatusBarColor();
    }



    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    @SuppressLint("NewApi")
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    @SuppressLint("NewApi")
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }
}
