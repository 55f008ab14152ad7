/*
 * Shows the signed-in client's profile for editing and sends edits and password changes to the
 * server. onCreate binds the layout's fields into static references and then starts a
 * "getdataclient" request. The static fillProfile and showResult let code outside the activity
 * write fetched data and server messages into those same views, so they work only after onCreate
 * has run. updateProfile and updatePass are View-argument click handlers that read the fields and
 * post them under their own command names.
 */
package melrovio.yemoney;

import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

public class EditProfile extends AppCompatActivity {

    /**
     * Static so code outside the activity can reach them through the class; each onCreate repoints
     * them at the newest instance's views.
     */
    public static TextView resultLabel, updatePassLabel;
    public static EditText emailField, nameField, familyNameField, notesField, phoneField;
    /**
     * Sent as "idget" by updateProfile; it stays "" unless something assigns it.
     */
    public static String clientId = "";
    public EditText oldPassField, newPassField;
    public Button passButton;

    public static void showResult(String result) {
        resultLabel.setText(result);
    }

    public static void fillProfile(Context context, HashMap<String, String> data) {
        // Reads the same keys that updateProfile sends back, so a fetched profile can be saved
        // again without renaming anything.
        emailField.setText(data.get("email"));
        nameField.setText(data.get("name_u"));
        familyNameField.setText(data.get("name_f"));
        phoneField.setText(data.get("tel"));
        notesField.setText(data.get("txt_notes"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setTitle("البيانات الشخصية");
        emailField = findViewById(R.id.email);
        nameField = findViewById(R.id.name_u);
        familyNameField = findViewById(R.id.name_f);
        notesField = findViewById(R.id.txt_notes);
        phoneField = findViewById(R.id.tel);
        resultLabel = findViewById(R.id.lblresultRegister);
        oldPassField = findViewById(R.id.oldpass);
        newPassField = findViewById(R.id.newpass);
        passButton = findViewById(R.id.btnupdatepass);
        updatePassLabel = findViewById(R.id.lblresultpass);
        // Loading starts only after every field is bound, because fillProfile writes into these
        // static views.
        new ServerRequestTask(this, new HashMap<String, String>(), null, null, "getdataclient")
                .execute(AppHelper.pairToArray("android/getDataClient", "POST"));
    }

    /**
     * Click handler with the View signature; sends all five fields plus clientId to the register
     * endpoint as "updateregister".
     */
    public void updateProfile(View v) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("email", emailField.getText().toString());
        data.put("name_u", nameField.getText().toString());
        data.put("name_f", familyNameField.getText().toString());
        data.put("tel", phoneField.getText().toString());
        data.put("txt_notes", notesField.getText().toString());
        data.put("idget", clientId);
        new ServerRequestTask(this, data, null, null, "updateregister")
                .execute(AppHelper.pairToArray("android/register.php", "POST"));
    }

    public void updatePass(View v) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("oldpass", oldPassField.getText().toString());
        data.put("newpass", newPassField.getText().toString());
        // Only this request hands a button to the task; the other two calls in this class pass
        // null in that place.
        new ServerRequestTask(this, data, null, passButton, "updatepass")
                .execute(AppHelper.pairToArray("android/updatePass", "POST"));
    }
}
