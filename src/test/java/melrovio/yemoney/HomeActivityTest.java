/*
 * Drives the login-facing screens end to end under Robolectric. Each test builds real activities
 * and follows the intents they start through started and nextStarted. It reads what a web page was
 * told from the last JavaScript evaluated on the WebView, which is the first child of the content
 * view. Web pages are driven by calling their "Android" bridge object directly, and native screens
 * by clicking buttons found by their text. The server's state (balances, SMS, minimum version) is
 * set and read through the inherited server field, and await polls wherever an answer arrives
 * asynchronously.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import melrovio.stub.State;
import melrovio.stub.StartMethods;
import melrovio.yemoney.nagrat.CheckConnectivity;
import melrovio.yemoney.settings.SettingsActivity;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.FingerprintAuthHandler;
import melrovio.yemoney.yrbso.HomeActivity;
import melrovio.yemoney.yrbso.LginActivity;

/** Issue 4: open the app, log in, register, reset the password, confirm the device, log out. */
public class HomeActivityTest extends AppTestBase {

    /**
     * setup creates, starts and resumes the activity. When intent is null a plain explicit intent
     * for cls is made, so an intent captured from another screen can be replayed as the launching
     * intent.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup().get();
    }

    /** Waits until the activity starts a screen of this class; returns its intent. */
    private Intent started(Activity from, Class<?> cls) {
        // A one-slot array lets the lambda hand the match out, because locals a lambda captures
        // must be effectively final.
        Intent[] found = new Intent[1];
        await(() -> {
            // Pulls started intents until none is left or one matches. Intents of other classes
            // pulled before the match are not kept.
            for (Intent i = nextStarted(from); i != null && found[0] == null; i = nextStarted(from)) {
                if (i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Assumes the content view is a ViewGroup whose first child is the WebView. Any other first
     * child throws ClassCastException.
     */
    private static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns an empty string instead of null, so callers can use startsWith before any script has
     * run.
     */
    private static String lastJs(Activity a) {
        String js = shadowOf(web(a)).getLastEvaluatedJavascript();
        return js == null ? "" : js;
    }

    /**
     * The bridge is the object registered as "Android". Calling its methods does what the page's
     * JavaScript would do.
     */
    private static LginActivity.JsBridge page(LginActivity a) {
        return (LginActivity.JsBridge) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    /**
     * Depth-first walk that clicks every Button whose text equals text exactly, not only the
     * first. A label shown on two buttons clicks both.
     */
    private static void click(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Only the newest alert dialog is checked, so an older dialog holding the text does not count.
     * The whole message is returned once it matches.
     */
    private String alertSaying(String part) {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && String.valueOf(shadowOf(d).getMessage()).contains(part);
        });
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The web login, once its slider is shown. */
    private LginActivity openLogin() {
        LginActivity login = open(LginActivity.class, null);
        // Waiting for the first setSlider( script means dologin runs only after the activity has
        // set the page up.
        await(() -> lastJs(login).startsWith("setSlider("));
        return login;
    }

    /** Logs in on the web login page; returns the home the app opens. */
    private HomeActivity loginToHome(String user, String pass) {
        LginActivity login = openLogin();
        // The home is built from the very intent the login started, so any extras the login set
        // reach HomeActivity.
        page(login).dologin(user, pass);
        return open(HomeActivity.class, started(login, HomeActivity.class));
    }

    private String balanceShown(HomeActivity home) {
        // Requests the report and returns the whole setReport(...) script. Balances are then
        // checked as quoted arguments, for example '73500'.
        home.getReport();
        await(() -> lastJs(home).startsWith("setReport("));
        return lastJs(home);
    }

    @Test
    public void openNotLoggedInShowsLogin() {
        // With no saved session the home starts the web login and finishes itself, and the login
        // loads the bundled login.html asset.
        HomeActivity home = open(HomeActivity.class, null);
        LginActivity login = open(LginActivity.class, started(home, LginActivity.class));
        assertTrue(home.isFinishing());
        assertEquals("file:///android_asset/app/login.html", shadowOf(web(login)).getLastLoadedUrl());
    }

    @Test
    public void loginShowsServerBalanceOrServerError() {
        LginActivity login = openLogin();
        // A wrong password passes the server's failure message to the page through setLoginRes,
        // and the login stays open.
        page(login).dologin("demo", "wrong");
        await(() -> lastJs(login).startsWith("setLoginRes("));
        assertTrue(lastJs(login).contains("اسم الدخول او كلمة المرور غير صحيحة"));
        assertFalse(login.isFinishing());
        // Client 101's balance is changed on the server before logging in as demo. Seeing '73500'
        // in the report therefore shows the figure came from the server.
        server.state.clients.get("101").balance = new java.math.BigDecimal("73500");
        HomeActivity home = loginToHome("demo", "1234");
        // A normal login opens the home without the "up" extra.
        assertFalse(home.getIntent().hasExtra("up"));
        assertTrue(balanceShown(home).contains("'73500'"));
    }

    @Test
    public void nativeLoginOpensMainActivity() {
        LoginActivity login = open(LoginActivity.class, null);
        login.loginField.setText("demo");
        login.passwordField.setText("1234");
        Button button = login.findViewById(R.id.btnlogin);
        button.performClick();
        // The native login starts MainActivity with the user name as "un" and stores client 101.
        // The button's text is checked after the request completes.
        Intent main = started(login, MainActivity.class);
        assertEquals("demo", main.getStringExtra("un"));
        assertEquals("101", AppHelper.getClientInfo(app).get("client_id"));
        assertEquals("دخول", button.getText().toString());
    }

    @Test
    public void registerThenLogIn() {
        LginActivity login = openLogin();
        // Registration answers with a wacnf( script. Waiting for it means the account exists
        // before the login that uses it.
        page(login).register("ali", "pw1", "علي", "محل علي", "صنعاء", "777111222");
        await(() -> lastJs(login).startsWith("wacnf("));
        HomeActivity home = loginToHome("ali", "pw1");
        // The stored client name is the one given at registration.
        assertEquals("علي", AppHelper.getClientInfo(home).get("client_name"));
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        ResetPassActivity reset = open(ResetPassActivity.class, null);
        ((EditText) reset.findViewById(R.id.mobilefield)).setText("771234567");
        click(reset.findViewById(android.R.id.content), "استعادة");
        alertSaying("تم ارسال كلمة المرور الجديدة");
        // The new password is read from the SMS the server recorded for that number; \\D strips
        // every non-digit.
        String pass = server.area(StartMethods.class).sms.get("771234567").replaceAll("\\D", "");
        // Logging in with the new password reaches the home, whose report shows '50000' for demo.
        assertTrue(balanceShown(loginToHome("demo", pass)).contains("'50000'"));
    }

    @Test
    public void unconfirmedDeviceOpensNumberDeviceAndConfirmingLetsTheRequestThrough() {
        // Gives the device a fixed ANDROID_ID before the new user registers and logs in on it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-77");
        LginActivity login = openLogin();
        page(login).register("sami", "pw2", "سامي", "محل سامي", "عدن", "777222333");
        await(() -> lastJs(login).startsWith("wacnf("));
        HomeActivity home = loginToHome("sami", "pw2");
        // The home warns that the device is unconfirmed, and accepting the alert starts
        // NumberDevice.
        alertSaying("جهازك غير مؤكد");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        NumberDevice device = open(NumberDevice.class, started(home, NumberDevice.class));
        click(device.findViewById(android.R.id.content), "طلب رمز التأكيد");
        alertSaying("تم ارسال رمز التأكيد");
        // Requesting a code makes the confirmation row visible.
        assertEquals(View.VISIBLE, device.findViewById(R.id.lineconfirm).getVisibility());
        // The code is the digits of the SMS sent to the mobile number given at registration.
        String code = server.area(StartMethods.class).sms.get("777222333").replaceAll("\\D", "");
        ((EditText) device.findViewById(R.id.passcode)).setText(code);
        click(device.findViewById(android.R.id.content), "تأكيد");
        alertSaying("تم تأكيد الجهاز بنجاح");
        // After confirmation, the same home's report goes through and shows the new user's balance
        // of '0'.
        assertTrue(balanceShown(home).contains("'0'"));
    }

    @Test
    public void logoutReturnsToLoginAndTheSessionIsRefused() {
        State.Client c = login("101");
        // The session and token are saved before logout so they can be written back afterwards.
        String session = AppHelper.getClientInfo(app).get("session"), token = AppHelper.getClientInfo(app).get("token");
        logOut();
        assertEquals("", AppHelper.getClientInfo(app).get("client_id"));
        // Writes the old session back into local storage so the home believes it is logged in. The
        // server refusing it must send the app to the web login and clear client_id again.
        AppHelper.saveClientInfo(app, c.id(), c.info.get("name"), "", session, "1", token, "1", "", c.info.get("tel"));
        HomeActivity home = open(HomeActivity.class, null);
        assertNotNull(started(home, LginActivity.class));
        assertEquals("", AppHelper.getClientInfo(app).get("client_id"));
    }

    /** Logs out from the settings, back on the native login. */
    private void logOut() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.tlogout).performClick();
        // Logging out lands on the native LoginActivity, not the web LginActivity.
        assertNotNull(started(settings, LoginActivity.class));
    }

    @Test
    public void thePasscodeSetInSettingsOutlivesALogout() {
        loginToHome("demo", "1234");
        open(SettingsActivity.class, null).findViewById(R.id.passcode).performClick();
        // Clicking the passcode setting shows a dialog, which is the latest dialog at this point.
        Dialog set = ShadowDialog.getLatestDialog();
        ((EditText) set.findViewById(R.id.passcode)).setText("482915");
        set.findViewById(R.id.dialog_ok).performClick();
        logOut();
        loginToHome("demo", "1234");
        // Counts the dialogs already shown, so only those shown by the kiosk are searched.
        int before = ShadowDialog.getShownDialogs().size();
        // With the passcode saved before the logout, opening the kiosk asks for it.
        SadadActivity kiosk = open(SadadActivity.class, new Intent(app, SadadActivity.class).putExtra("activity", "sadad"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog asked = null;
        // Keeps the last newly shown dialog that holds a passcode field.
        for (int i = before; i < shown.size(); i++) if (shown.get(i).findViewById(R.id.passcode) != null) asked = shown.get(i);
        assertTrue(asked != null && asked.isShowing());
        ((EditText) asked.findViewById(R.id.passcode)).setText("482915");
        asked.findViewById(R.id.dialog_ok).performClick();
        // The right code closes the dialog and leaves the kiosk open.
        assertFalse(asked.isShowing());
        assertFalse(kiosk.isFinishing());
    }

    @Test
    public void afterALogoutTheFingerprintLogsInWithTheSavedUser() {
        loginToHome("demo", "1234");
        logOut();
        LginActivity login = openLogin();
        // Before any fingerprint match, dialogfinger returns an empty string.
        assertEquals("", page(login).dialogfinger());
        // Calls the success callback directly with a null result, as a sensor match would. In
        // "lgn" mode it logs in as the saved user, client 101 from the earlier demo login.
        new FingerprintAuthHandler(login, "lgn").onAuthenticationSucceeded(null);
        assertNotNull(started(login, HomeActivity.class));
        assertEquals("101", AppHelper.getClientInfo(app).get("client_id"));
    }

    /** Taps the tile of this page that calls the bridge's handler with this value; returns the screen it opens. */
    private Intent tapTile(HomeActivity home, String page, String handler, String value, Class<?> screen) throws Exception {
        // Reads the bundled page and checks that it really contains the tile's call, so the test
        // fails if the page stops offering that tile.
        String html = new String(app.getAssets().open("app/" + page).readAllBytes(), "UTF-8");
        assertTrue(html.contains("Android." + handler + "('" + value + "')"));
        Object bridge = shadowOf(web(home)).getJavascriptInterface("Android");
        // The bridge's type is unknown here, so the handler is looked up by name with one String
        // parameter and invoked by reflection. A missing method throws NoSuchMethodException.
        bridge.getClass().getMethod(handler, String.class).invoke(bridge, value);
        return started(home, screen);
    }

    @Test
    public void eachHomePageHasTilesForTheScreensTheHomeOpens() throws Exception {
        login("101");
        HomeActivity home = open(HomeActivity.class, null);
        // home.html's fclick('sadidli') opens SadidliActivity, and home1.html's mclick('dvs')
        // opens NumberDevice.
        assertNotNull(tapTile(home, "home.html", "fclick", "sadidli", SadidliActivity.class));
        assertNotNull(tapTile(home, "home1.html", "mclick", "dvs", NumberDevice.class));
    }

    /** A phone whose memory text is in megabytes. */
    public static class SmallPhoneHome extends HomeActivity {
        @Override
        public String getTotalMemory() {
            return "512 MB";
        }
    }

    @Test
    public void aPhoneUnder1GbOpensTheLightScreen() {
        login("101");
        assertNotNull(started(open(SmallPhoneHome.class, null), MainActivity.class));
    }

    @Test
    public void aClosedHomeNoLongerRefreshesNorWatchesTheNetwork() {
        login("101");
        // The home is destroyed right after setup.
        Robolectric.buildActivity(HomeActivity.class).setup().destroy();
        // The last task queued on the main looper must be due within a minute, so no refresh a
        // minute or more ahead survives destroy.
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 60000);
        // No CheckConnectivity receiver may remain registered.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) assertFalse(w.broadcastReceiver instanceof CheckConnectivity);
    }

    @Test
    public void anExpiredVersionOpensTheUpdateScreenFromTheHome() {
        login("101");
        // Raising the server's minimum version to 2 makes the home open UpdateActivity.
        server.minVersion = 2;
        assertNotNull(started(open(HomeActivity.class, null), UpdateActivity.class));
    }
}
