/*
 * Exercises a manager's screens as client 101: deactivating a sub-client, registering a client
 * with a photo, adding and deleting SIM numbers, the branch picker, and replies that arrive late.
 * Small helpers open activities, click buttons by their text, and wait for and dismiss alerts.
 * holdSearch replaces the server's getMeClients handler so that one search's reply is held back
 * while later ones are served. release then lets that reply go and waits for the AsyncTask pool to
 * go idle.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import melrovio.stub.ManageMethods;
import melrovio.stub.State;
import melrovio.stub.StubServer;

/** Issue 8: a manager's sub-clients, adding a client with a photo, SIM stock, and what a non-manager does not see. */
public class ClientsActivityTest extends AppTestBase {

    /**
     * A null intent opens the activity plainly. A given intent, such as one the previous screen
     * started, is passed on so its extras arrive.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent).setup().get();
    }

    /**
     * Walks the view tree depth-first and clicks every Button whose text matches, not just the
     * first.
     */
    static void click(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Waits for the latest alert to be showing with a message containing part, then dismisses it.
     * Once dismissed, that alert no longer counts as showing, so a later call cannot match it
     * again.
     */
    void alertSaying(String part) {
        await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(part);
        });
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    /** The manager's sub-clients, once listed. */
    private ListView subClients(ClientsActivity clients) {
        ListView list = clients.findViewById(R.id.listview);
        // Waits for exactly two rows, the sub-clients of 101 that the later steps rely on.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    @Test
    public void managerDeactivatesASubClientWhoThenCannotLogIn() {
        login("101");
        ListView list = subClients(open(ClientsActivity.class, null));
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.txtname)).getText().toString().contains("نقطة الروضة"));
        // The activate button asks for confirmation first; pressing the positive button sends the
        // deactivation.
        row.findViewById(R.id.btnactivate).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        alertSaying("تم الغاء تفعيل حساب العميل");
        // The row hides its activate button once the account is inactive.
        assertEquals(View.GONE, row.findViewById(R.id.btnactivate).getVisibility());

        // Logging in as that sub-client with branch1 and 1234 must now end with the refusal text
        // awaited below.
        LoginActivity loginScreen = open(LoginActivity.class, null);
        loginScreen.loginField.setText("branch1");
        loginScreen.passwordField.setText("1234");
        loginScreen.findViewById(R.id.btnlogin).performClick();
        TextView result = loginScreen.findViewById(R.id.txtresult);
        await(() -> result.getText().toString().contains("حسابك موقوف"));
    }

    @Test
    public void managerRegistersANewClientWithAPhotoWhoIsListed() throws Exception {
        login("101");
        ClientsActivity clients = open(ClientsActivity.class, null);
        ListView list = subClients(clients);
        // The add button starts registerActivity, and that started intent is used to open it.
        click(clients.findViewById(android.R.id.content), "اضافة عميل");
        registerActivity reg = open(registerActivity.class, nextStarted(clients));
        ((EditText) reg.findViewById(R.id.email)).setText("branch3");
        ((EditText) reg.findViewById(R.id.pass)).setText("pw3");
        ((EditText) reg.findViewById(R.id.name_u)).setText("سعيد احمد");
        ((EditText) reg.findViewById(R.id.name_f)).setText("بقالة سعيد");
        ((EditText) reg.findViewById(R.id.tel)).setText("771112225");
        // Choosing images starts an activity for a result. The test answers it with RESULT_OK and
        // a data extra holding the path of a four-byte file.
        reg.findViewById(R.id.btnselectimages).performClick();
        File photo = new File(app.getCacheDir(), "idcard.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", photo.getPath()));
        reg.findViewById(R.id.btnreg).performClick();
        TextView regResult = reg.findViewById(R.id.lblresultRegister);
        await(() -> regResult.getText().toString().contains("تم التسجيل بنجاح"));
        // The new client records 101 as its parent, since the manager registered it.
        State.Client added = server.state.byLogin("branch3");
        assertEquals("101", added.info.get("parent_id"));
        // The four bytes written above reach the server as the new client's first photo.
        assertEquals(4, server.area(ManageMethods.class).photos.get(added.id()).get(0).bytes.length);

        ((EditText) clients.findViewById(R.id.fieldsearch)).setText("سعيد");
        // Typing in the search field filters the same list down to the one new client.
        await(() -> list.getAdapter().getCount() == 1);
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.txtname);
        assertTrue(name.getText().toString().contains("بقالة سعيد"));
    }

    @Test
    public void simNumbersAddedAreListedAndDeleted() {
        login("101");
        SimActivity sim = open(SimActivity.class, null);
        // Three numbers, separated by a newline and a comma, are added for client 103 at price
        // 500. The alert must count 3.
        sim.findViewById(R.id.btnadd).performClick();
        ((EditText) sim.findViewById(R.id.childid)).setText("103");
        ((EditText) sim.findViewById(R.id.txtsim)).setText("733000001\n733000002,733000003");
        ((EditText) sim.findViewById(R.id.simprice)).setText("500");
        click(sim.findViewById(android.R.id.content), "اضافة الشرائح");
        alertSaying("تم اضافة 3 شريحة");
        sim.findViewById(R.id.btnargam).performClick();
        ViewGroup numbers = sim.findViewById(R.id.linargamlist);
        // One table, with one row per number.
        await(() -> numbers.getChildCount() == 1 && ((TableLayout) numbers.getChildAt(0)).getChildCount() == 3);
        // In each row, child 0 is the checkbox and child 2 is the number.
        ViewGroup first = (ViewGroup) ((TableLayout) numbers.getChildAt(0)).getChildAt(0);
        assertEquals("733000001", ((TextView) first.getChildAt(2)).getText().toString());
        ((CheckBox) first.getChildAt(0)).setChecked(true);
        click(sim.findViewById(android.R.id.content), "حذف المحدد");
        alertSaying("تم حذف 1 رقم");
        // Deleting the checked number leaves two rows.
        await(() -> numbers.getChildCount() == 1 && ((TableLayout) numbers.getChildAt(0)).getChildCount() == 2);
    }

    @Test
    public void nonManagerDoesNotSeeTheBranchPicker() {
        // Each login replaces the saved client before the activity opens. The picker row is gone
        // for 103 and visible for 101.
        login("103");
        assertEquals(View.GONE, open(OpsActivity.class, null).findViewById(R.id.linmngr).getVisibility());
        login("101");
        assertEquals(View.VISIBLE, open(OpsActivity.class, null).findViewById(R.id.linmngr).getVisibility());
    }

    @Test
    public void theBranchPickerListsTheBranchesUnderItsCloseButtonAndSearchField() {
        login("101");
        open(SimActivity.class, null).findViewById(R.id.fieldclnts).performClick();
        // The picker opens as a popup window, and its content holds the list.
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        ViewGroup list = popup.findViewById(R.id.linlist);
        // Five children once loaded: child 1 is the close button, child 2 is the search field, and
        // later children are the listed entries.
        await(() -> list.getChildCount() == 5);
        assertEquals(popup.findViewById(R.id.btnclose), list.getChildAt(1));
        assertTrue(list.getChildAt(2) instanceof EditText);
    }

    /** Holds the reply to a search for text until the latch opens; every reply lists one client named as its search. */
    private CountDownLatch holdSearch(String text) {
        // The latch stays closed until release counts it down.
        CountDownLatch late = new CountDownLatch(1);
        server.method("getMeClients", c -> {
            while (c.p("txtsearch").equals(text) && late.getCount() > 0) server.state.wait(50); // lets the others be served
            // Each reply names its one client after the search text, so the shown name tells which
            // search it answered.
            return StubServer.ok("1", List.of(Map.of("client_id", "103", "name", c.p("txtsearch"), "name_f", "", "tel", "",
                    "isactive", "1", "ismngr", "0", "devicenum", "", "balance", "0")));
        });
        return late;
    }

    /** Lets the held reply come back and waits until the app's requests are all answered. */
    private void release(CountDownLatch late) {
        late.countDown();
        // Waits until no AsyncTask thread is active, so the held reply has been handled. idle then
        // runs any UI work it posted.
        await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        idle();
    }

    @Test
    public void aLateReplyToAnEarlierSearchTextIsNotListed() {
        login("101");
        CountDownLatch late = holdSearch("ن");
        ClientsActivity clients = open(ClientsActivity.class, null);
        ListView list = clients.findViewById(R.id.listview);
        await(() -> list.getAdapter() != null);
        EditText search = clients.findViewById(R.id.fieldsearch);
        search.setText("ن");
        // The reply for ن is held, so the reply for نق comes back first.
        search.setText("نق");
        await(() -> list.getAdapter().getCount() == 1);
        release(late);
        // After the late reply for ن is handled, the list still shows only the later search's
        // result.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("نق", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));

        // The same check runs in SimActivity's branch picker. With the handler replaced, every
        // load lists one client, so four children means loaded.
        late = holdSearch("ن");
        open(SimActivity.class, null).findViewById(R.id.fieldclnts).performClick();
        ViewGroup picker = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linlist);
        await(() -> picker.getChildCount() == 4);
        ((EditText) picker.getChildAt(2)).setText("ن");
        ((EditText) picker.getChildAt(2)).setText("نق");
        await(() -> picker.getChildCount() == 4);
        release(late);
        assertEquals(4, picker.getChildCount());
        // The entry's text ends with the search text it answered.
        assertTrue(((TextView) picker.getChildAt(3)).getText().toString().endsWith("/نق"));
    }

    @Test
    public void packagesTabShowsTheBranchPickedAfterItLoaded() {
        login("101");
        // A SIM batch for client 103 makes the packages tab first list one entry.
        server.area(ManageMethods.class).simBatches.add(new LinkedHashMap<>(Map.of("simtbl_id", "1", "client_id", "103", "price", "500")));
        SimActivity sim = open(SimActivity.class, null);
        ViewGroup packages = sim.findViewById(R.id.linbagat);
        await(() -> packages.getChildCount() == 1);
        sim.findViewById(R.id.btnargam).performClick();
        sim.findViewById(R.id.fieldclnts).performClick();
        ViewGroup picker = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linlist);
        await(() -> picker.getChildCount() == 5);
        // Picks the branch at child 4, which has no batch. The packages tab must then reload for
        // it and show none.
        picker.getChildAt(4).performClick();
        sim.findViewById(R.id.btnbagat).performClick();
        await(() -> packages.getChildCount() == 0);
    }
}
