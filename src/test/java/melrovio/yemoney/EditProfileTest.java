/*
 * Checks three server round trips from EditProfile as client 101: saving the profile and reloading
 * it, refusing a password change whose old password is wrong, and handing off to UpdateActivity
 * when the server's minimum version is raised. The screen's fields are read through static
 * members, so each check reads them after that screen has been built.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import melrovio.stub.State;

/** Issue 9: edit the profile, change the password, the server's version check. */
public class EditProfileTest extends AppTestBase {

    /**
     * Loading is finished once the server's profile reply has filled the email field with demo.
     */
    private EditProfile openEditProfile() {
        EditProfile screen = Robolectric.buildActivity(EditProfile.class).setup().get();
        await(() -> EditProfile.emailField.getText().toString().equals("demo"));
        return screen;
    }

    @Test
    public void theProfileIsEditedAndShownAgain() {
        login("101");
        EditProfile screen = openEditProfile();
        EditProfile.familyNameField.setText("محل النور");
        screen.findViewById(R.id.btnreg).performClick();
        await(() -> EditProfile.resultLabel.getText().toString().equals("تم تحديث البيانات بنجاح"));
        // A second screen reloads from the server, so the saved name must come back.
        openEditProfile();
        assertEquals("محل النور", EditProfile.familyNameField.getText().toString());
    }

    @Test
    public void aPasswordChangeWithAWrongOldPasswordIsRefused() {
        State.Client c = login("101");
        EditProfile screen = openEditProfile();
        ((EditText) screen.findViewById(R.id.oldpass)).setText("9999");
        ((EditText) screen.findViewById(R.id.newpass)).setText("5555");
        screen.findViewById(R.id.btnupdatepass).performClick();
        await(() -> EditProfile.updatePassLabel.getText().toString().equals("كلمة المرور الحالية غير صحيحة"));
        // The stored password stays unchanged.
        assertEquals("1234", c.pass);
    }

    @Test
    public void theExpiredVersionAnswerOpensUpdateActivity() {
        login("101");
        // Raising the minimum version makes EditProfile start UpdateActivity as soon as it opens.
        server.minVersion = 2;
        EditProfile screen = Robolectric.buildActivity(EditProfile.class).setup().get();
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the started intent for the checks below.
        await(() -> (next[0] = nextStarted(screen)) != null);
        assertEquals(UpdateActivity.class.getName(), next[0].getComponent().getClassName());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next[0]).setup().get();
        update.findViewById(R.id.btnupdateapp).performClick();
        // The update button opens the app's store page.
        assertEquals("https://play.google.com/store/apps/details?id=melrovio.yemoney",
                String.valueOf(shadowOf(update).getNextStartedActivity().getData()));
    }
}
