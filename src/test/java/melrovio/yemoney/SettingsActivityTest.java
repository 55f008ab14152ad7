/*
 * Exercises the settings features end to end under Robolectric. It covers home-screen widget
 * shortcuts and the passcode guard on them, ending all sessions, managing linked devices, logging
 * out when the task is removed, and confirming web access by a scanned code. Where a test needs
 * the server, it reads or changes the server's state directly to set up or verify what the app
 * did.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import melrovio.stub.SettingsMethods;
import melrovio.stub.StartMethods;
import melrovio.stub.State;
import melrovio.yemoney.settings.MyDevicesActvity;
import melrovio.yemoney.settings.OnClearFromRecentService;
import melrovio.yemoney.settings.SettingsActivity;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.yrbso.NoteAppWidget;

/** Issue 9: widget shortcuts and the passcode, log out everywhere, devices, auto-logout, web access by QR. */
public class SettingsActivityTest extends AppTestBase {

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // With no intent given, an explicit one for the class is built; setup takes the screen
        // through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup().get();
    }

    /** Pins the widget and taps one of its shortcuts; returns the screen it starts. */
    private Intent tapWidget(int button) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Robolectric's widget manager shadow places a NoteAppWidget with the balance layout and
        // inflates it, so its buttons can be clicked like real views.
        View widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(NoteAppWidget.class, R.layout.balance_app_widget));
        widget.findViewById(button).performClick();
        // Takes the intent off the application's queue of started activities, so each call returns
        // the intent of its own tap.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachWidgetShortcutOpensItsScreen() {
        assertEquals(SadadActivity.class.getName(), tapWidget(R.id.btnkabina).getComponent().getClassName());
        assertEquals(TransferActivity.class.getName(), tapWidget(R.id.btntranf).getComponent().getClassName());
        assertEquals(MsendActivity.class.getName(), tapWidget(R.id.btnmsnd).getComponent().getClassName());
    }

    @Test
    public void withThePasscodeOnAShortcutAsksItAndAWrongCodeKeepsTheScreenClosed() {
        login("101");
        AppHelper.saveAppPref(app, "pass_code", "123456");
        AppHelper.saveAppPref(app, "ispass_code", "1");
        // The screen is opened with the intent the shortcut produced, with the passcode turned on
        // and set to 123456.
        TransferActivity screen = open(TransferActivity.class, tapWidget(R.id.btntranf));
        Dialog asked = ShadowDialog.getLatestDialog();
        ((EditText) asked.findViewById(R.id.passcode)).setText("654321");
        asked.findViewById(R.id.dialog_ok).performClick();
        // A wrong code leaves the dialog open and shows the wrong-code message instead of letting
        // the screen through.
        assertTrue(asked.isShowing());
        assertEquals("الرمز السري غير صحيح!", ((TextView) asked.findViewById(R.id.txtlblres)).getText().toString());
        asked.findViewById(R.id.dialog_cancel).performClick();
        // Cancelling the passcode dialog finishes the screen, so it stays closed.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void logOutEverywhereEndsEverySession() {
        State.Client c = login("101");
        // The extra session is added, and later checked, while holding server.state's monitor, so
        // these accesses do not interleave with other code that locks it.
        synchronized (server.state) {
            c.sessions.put("otherdevice", "othertoken");
        }
        SettingsActivity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.tlogoutall).performClick();
        // The logout completes asynchronously, so the test waits until the app no longer counts
        // the client as logged in.
        await(() -> !AppHelper.isClientLoggedIn(app));
        synchronized (server.state) {
            assertTrue(c.sessions.isEmpty());
        }
        assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    @Test
    public void aDeviceAddedIsListedAndDeleted() {
        State.Client c = login("101");
        MyDevicesActvity screen = open(MyDevicesActvity.class, null);
        LinearLayout list = screen.findViewById(R.id.linparent);
        // The screen starts with one row; adding a device should bring it to two.
        await(() -> list.getChildCount() == 1);
        ((EditText) screen.findViewById(R.id.dvnum)).setText("99887766");
        // Calls the add handler directly with a null view, in place of a button click.
        screen.addDevice(null);
        await(() -> list.getChildCount() == 2);
        // The server keeps devices by client id. This same list is checked again after the delete,
        // so it must be the object the server changes.
        List<String> devices = server.area(StartMethods.class).devices.get(c.id());
        assertTrue(devices.contains("99887766"));
        // Deleting row 0 removes 99887766, so the new device is listed first; the delete asks for
        // confirmation, which is accepted with the positive button.
        list.getChildAt(0).findViewById(R.id.btndelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getChildCount() == 1);
        assertFalse(devices.contains("99887766"));
    }

    @Test
    public void autoLogoutLogsOutWhenTheTaskIsRemoved() {
        login("101");
        open(SettingsActivity.class, null).findViewById(R.id.autologoutb).performClick();
        assertEquals("1", AppHelper.getAppPref(app, "isauto_logout"));
        // Builds and creates the service, then calls onTaskRemoved as the system would when the
        // task is removed from recents.
        Robolectric.buildService(OnClearFromRecentService.class).create().get().onTaskRemoved(new Intent());
        assertFalse(AppHelper.isClientLoggedIn(app));
    }

    @Test
    public void aScannedCodeIsSentAndAcceptedOnce() {
        login("101");
        WebAccessActivity screen = open(WebAccessActivity.class, null);
        TextView result = screen.findViewById(R.id.txtresult);
        for (String answer : new String[]{"تم تأكيد الدخول عبر الويب", "الرمز غير صالح او مستخدم من قبل"}) {
            // Each pass starts the scanner for a result and returns the same scanned code as its
            // result.
            screen.scanBarCode(null);
            ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "WEB-7F3A"));
            // Waiting for this reply before the next pass keeps the two requests in order. The
            // first use is confirmed, and the second is refused as invalid or already used.
            await(() -> result.getText().toString().equals(answer));
        }
        // The server must have recorded the accepted code.
        assertTrue(server.area(SettingsMethods.class).webCodes.contains("WEB-7F3A"));
    }
}
