/*
 * Robolectric tests that walk the operations screens end to end against the stub server that
 * AppTestBase provides as server. They cover the group grid, a group's operations, the operation
 * form, the client's list of operations, an operation's detail with delete, and its chat. Each
 * test starts logged in as client 101 and, when it needs an existing operation, seeds
 * server.state.ops under its lock. Each screen is then built from the intent the previous one
 * started, and await polls until the screen's asynchronous load has shown. Assertions check both
 * the views and what the server recorded.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import melrovio.stub.OpsMethods;
import melrovio.stub.StubServer;

/** Issue 5: groups and their operations, the operation form, my operations, detail and delete, chat. Issue 14: a branch's operations. Issue 18: the edit of a package operation keeps its package. */
public class OpsActivityTest extends AppTestBase {

    /**
     * Runs before each test, so every screen opens with client 101's session; the submit test
     * relies on that client's balance dropping by the 300 it enters.
     */
    @Before
    public void logIn() {
        login("101");
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() carries the activity through create, start and resume, so its views exist and
        // its onCreate work has run before the caller uses it.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next screen the activity starts, once it has started one. */
    private Intent started(Activity from) {
        // A one-slot array lets the lambda store what nextStarted returned, since a lambda cannot
        // assign a local variable; await keeps polling until that value is non-null, so the caller
        // gets the intent only once the screen has actually navigated.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextStarted(from)) != null);
        return next[0];
    }

    /** The form of operation 102 (name, tel, amount) as ServiceActivity opens it, once its detail has loaded. */
    private OperationActivity openBillForm() {
        Intent i = new Intent(app, OperationActivity.class);
        i.putExtra("op_id", "102");
        i.putExtra("op_name", "تسديد فاتورة");
        // op_fields names the three inputs, name_c, tel and anothersum, whose views the tests
        // later find by those same ids.
        i.putExtra("op_fields", "name_c,tel,anothersum");
        i.putExtra("op_detail", "تسديد فاتورة");
        OperationActivity form = open(OperationActivity.class, i);
        TextView detail = form.findViewById(R.id.yrbsodetail);
        // Waiting for this phrase in the detail view ties the return to the operation's detail
        // having arrived, so tests don't type into a form that is still loading.
        await(() -> detail.getText().toString().contains("بالمبلغ المطلوب"));
        return form;
    }

    /** An operation of client 101 not done yet, kept by the stand-in. */
    private String addOperation() {
        // LinkedHashMap keeps the keys in insertion order; client_id 101 makes the row belong to
        // the logged-in client and opitem_isDone 0 keeps it pending.
        Map<String, String> op = new LinkedHashMap<>();
        op.put("opitem_id", "5001");
        op.put("client_id", "101");
        op.put("service", "102");
        op.put("opitem_operation_id", "102");
        op.put("operation_name", "تسديد فاتورة");
        op.put("opitem_tel", "771111111");
        op.put("opitem_price", "0");
        op.put("opitem_isDone", "0");
        op.put("opitem_isSeen", "0");
        op.put("opitem_date_posted", "2024-03-01 10:00:00");
        // The add happens under the server.state monitor, the same lock opsCount takes, so it does
        // not interleave with other code holding that lock.
        synchronized (server.state) {
            server.state.ops.add(op);
        }
        // Returns the fixed id put in opitem_id, which later waits and checks compare against.
        return "5001";
    }

    private int opsCount() {
        // Reads the size under the same lock addOperation uses.
        synchronized (server.state) {
            return server.state.ops.size();
        }
    }

    @Test
    public void groupOpensAndShowsItsOperations() {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        GridView groups = main.findViewById(R.id.gridview);
        // The grid fills asynchronously; waiting for all 22 groups avoids clicking before the
        // adapter holds its data.
        await(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 22);
        // A null view and id suffice because performItemClick hands position 0 straight to the
        // grid's item click listener.
        groups.performItemClick(null, 0, 0);
        Intent group = started(main);
        assertEquals(ServiceActivity.class.getName(), group.getComponent().getClassName());
        ServiceActivity service = open(ServiceActivity.class, group);
        GridView ops = service.findViewById(R.id.gridview);
        await(() -> ops.getAdapter() != null);
        // The first group offers two operations, and the name at position 0 is checked by its
        // text.
        assertEquals(2, ops.getAdapter().getCount());
        assertEquals("تفعيل شريحة", ops.getAdapter().getItem(0));
        // Clicking the second operation must start OperationActivity with that operation's id,
        // 103, in the op_id extra.
        ops.performItemClick(null, 1, 0);
        Intent form = started(service);
        assertEquals(OperationActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("103", form.getStringExtra("op_id"));
    }

    @Test
    public void submittedOperationIsListedInMyOperations() {
        OperationActivity form = openBillForm();
        ((EditText) form.findViewById(R.id.name_c)).setText("علي احمد");
        ((EditText) form.findViewById(R.id.tel)).setText("771111111");
        ((EditText) form.findViewById(R.id.anothersum)).setText("300");
        // Clicking add opens a confirmation dialog; pressing its positive button goes on with the
        // submission.
        form.findViewById(R.id.btnaddop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the submit the form starts OpsActivity, which is then built from that same intent
        // so its extras carry over.
        Intent next = started(form);
        assertEquals(OpsActivity.class.getName(), next.getComponent().getClassName());
        OpsActivity ops = open(OpsActivity.class, next);
        ListView list = ops.findViewById(R.id.list_main);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Each list row is a HashMap of the operation's fields, so the name and amount typed on
        // the form are read back by key.
        HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(0);
        assertEquals("علي احمد", row.get("opitem_name"));
        assertEquals("300", row.get("opitem_price"));
        // The 300 entered was taken from client 101's balance, leaving 49700; toPlainString gives
        // the digits without an exponent so the string compare holds.
        assertEquals("49700", server.state.clients.get("101").balance.toPlainString());
    }

    @Test
    public void deletedOperationIsGoneFromMyOperations() {
        String id = addOperation();
        OpsActivity ops = open(OpsActivity.class, new Intent(app, OpsActivity.class));
        ListView list = ops.findViewById(R.id.list_main);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // getView builds the first row's view and performClick fires its click, which starts
        // DetailActivity.
        list.getAdapter().getView(0, null, list).performClick();
        DetailActivity detail = open(DetailActivity.class, started(ops));
        // deleteImage is a static field of DetailActivity; waiting until its tag reads del_5001
        // ties the delete click to this operation.
        await(() -> String.valueOf(DetailActivity.deleteImage.getTag()).equals("del_" + id));
        DetailActivity.deleteImage.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmed delete sends the detail screen back to OpsActivity, and by then the
        // server's list is already empty.
        Intent next = started(detail);
        assertEquals(OpsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, opsCount());
        OpsActivity again = open(OpsActivity.class, next);
        // With nothing left, the reopened list shows the no-data message in the static
        // txtMainError and sets no adapter.
        await(() -> "لا توجد بيانات".equals(OpsActivity.txtMainError.getText().toString()));
        assertNull(((ListView) again.findViewById(R.id.list_main)).getAdapter());
    }

    @Test
    public void chatMessageIsSentAndListed() {
        String id = addOperation();
        Intent i = new Intent(app, ChatActivity.class);
        i.putExtra("opitem_id", id);
        ChatActivity chat = open(ChatActivity.class, i);
        // Waits until the static loading view is no longer visible before typing.
        await(() -> ChatActivity.loadingView.getVisibility() != android.view.View.VISIBLE);
        chat.inputField.setText("متى تجهز العملية؟");
        ChatActivity.sendImage.performClick();
        // Waits for the single message to carry a msg_id, not just to appear, before checking the
        // list and what the server stored.
        await(() -> chat.messages.size() == 1 && chat.messages.get(0).get("msg_id") != null);
        assertEquals(1, chat.messageList.getAdapter().getCount());
        // OpsMethods in the stub server keeps the sent messages, so the first one's msg_text must
        // equal the typed text.
        assertEquals("متى تجهز العملية؟", server.area(OpsMethods.class).msgs.get(0).get("msg_text"));
    }

    @Test
    public void formWithoutRequiredNameShowsItsMessageAndSendsNothing() {
        OperationActivity form = openBillForm();
        ((EditText) form.findViewById(R.id.tel)).setText("771111111");
        ((EditText) form.findViewById(R.id.anothersum)).setText("300");
        // The name field is left empty, so clicking add shows an alert naming the missing field.
        form.findViewById(R.id.btnaddop).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(org.robolectric.Shadows.shadowOf(alert).getMessage()).contains("اسم الزبون"));
        // idle() is called before counting so any work the click queued has had its chance to run.
        idle();
        assertEquals(0, opsCount());
    }

    @Test
    public void editedPackageOperationKeepsItsPackageWhenTheListComesLast() throws Exception {
        String id = addOperation();
        synchronized (server.state) {
            // Turns the seeded row into operation 103 with package 1, keeping id 5001 and number
            // 771111111.
            server.state.ops.get(0).putAll(Map.of("opitem_operation_id", "103", "service", "103",
                    "opitem_tarif_id", "1", "opitem_date_issue", "0000-00-00", "opitem_date_bd", "0000-00-00"));
        }
        // The latch holds back the getTypesTarif reply until the form shows the saved operation,
        // forcing the order the test is named for: operation data first, package list last.
        CountDownLatch formFilled = new CountDownLatch(1);
        server.method("getTypesTarif", c -> {
            // Blocks the server's handler for up to 30 seconds; if the wait times out the list is
            // returned anyway.
            formFilled.await(30, TimeUnit.SECONDS);
            return StubServer.ok("1", server.state.rows("gettypestarif"));
        });
        Intent i = new Intent(app, OperationActivity.class);
        i.putExtra("opitem_id", id);
        i.putExtra("op_id", "103");
        i.putExtra("op_name", "باقة انترنت");
        i.putExtra("op_detail", "");
        OperationActivity form = open(OperationActivity.class, i);
        Spinner packages = form.findViewById(R.id.typetarif);
        EditText tel = form.findViewById(R.id.tel);
        // The tel field showing the saved number means the operation's data has reached the form.
        await(() -> "771111111".equals(tel.getText().toString()));
        // Only now is the package list let through.
        formFilled.countDown();
        // Three spinner rows means the late list has been applied; the saved package must survive
        // it.
        await(() -> packages.getCount() == 3);
        // Changes only the number, so the package sent must come from what the form kept.
        tel.setText("772222222");
        form.findViewById(R.id.btnaddop).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // started waits for the form to navigate after the save, so the server row is updated
        // before the asserts.
        started(form);
        assertEquals("772222222", server.state.ops.get(0).get("opitem_tel"));
        assertEquals("1", server.state.ops.get(0).get("opitem_tarif_id"));
        assertEquals("باقة شهرية", server.state.ops.get(0).get("opitem_typetarif"));
    }

    @Test
    public void branchPickedAfterTheListLoadedShowsItsOperations() {
        addOperation();
        // Copies the first row so the branch operation differs only in id, client and number; the
        // original row stays unchanged.
        Map<String, String> branchOp = new LinkedHashMap<>(server.state.ops.get(0));
        branchOp.putAll(Map.of("opitem_id", "5002", "client_id", "103", "opitem_tel", "773333333"));
        synchronized (server.state) {
            server.state.ops.add(branchOp);
        }
        OpsActivity ops = open(OpsActivity.class, new Intent(app, OpsActivity.class));
        ListView list = ops.findViewById(R.id.list_main);
        // Client 101's own list shows only its own operation.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // showClnts with a null view opens the branch picker, found through the latest popup
        // window's content.
        ops.showClnts(null);
        ViewGroup branches = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.linlist);
        // The picker fills asynchronously; all 5 rows must be present before one is picked.
        await(() -> branches.getChildCount() == 5);
        // Picks a branch after the list has already loaded, which must reload the list with that
        // branch's operations.
        branches.getChildAt(3).performClick();
        // Waits on the first row's id rather than the count, since the count is 1 both before and
        // after the switch.
        await(() -> list.getAdapter() != null && "5002".equals(((HashMap<?, ?>) list.getAdapter().getItem(0)).get("opitem_id")));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("773333333", ((HashMap<?, ?>) list.getAdapter().getItem(0)).get("opitem_tel"));
    }

    @Test
    public void backWithTheMenuOpenOnlyClosesTheMenu() {
        MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation so it is fully open before back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Back closed the drawer instead of finishing the activity.
        assertFalse(main.isFinishing());
    }

    @Test
    public void searchKeepsItsOperationPlaceholderAndDetailOpensWithoutStatus() {
        OpsActivity ops = open(OpsActivity.class, new Intent(app, OpsActivity.class));
        // The search dialog's operation spinner must keep its placeholder as row 0 once the
        // operations load.
        ops.showSearchDialog();
        await(() -> ops.opsSpinner.getAdapter() != null);
        assertEquals("اختر نوع العملية", ops.opsSpinner.getItemAtPosition(0));

        // A row with only id, name and number, with no status fields, passed as listData.
        HashMap<String, String> row = new HashMap<>(Map.of("opitem_id", "5001", "operation_name", "تسديد فاتورة", "opitem_tel", "771111111"));
        open(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("opitem_id", "5001").putExtra("listData", row));
        // With no status in the row, the events text stays empty.
        assertEquals("", DetailActivity.eventsText.getText().toString());
    }
}
