/*
 * Registration form that also edits an existing client's data. onCreate binds the views into
 * static fields and wires the listeners; when a client is logged in and no "new" extra is given,
 * it switches to update mode and hides the terms checkbox. The images button opens custom_gallery
 * for a result, and the returned "|"-separated paths are appended to selectedPaths and shown
 * through PathAdapter. submit checks the required fields in order, shows a dialog and focuses the
 * first empty one, or else posts the form fields and the selected files through ServerRequestTask.
 */
package melrovio.yemoney;

import melrovio.yemoney.image.ImageLoader;
import melrovio.yemoney.util.AppHelper;
import melrovio.yemoney.util.ServerRequestTask;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class registerActivity extends AppCompatActivity {

    /**
     * Static fields hold the views of the most recently created instance; the static showResult
     * writes through resultLabel, so it needs onCreate to have run first.
     */
    public static Button registerButton;
    public static TextView resultLabel;
    public static EditText emailField, passField, nameField, familyNameField, notesField, phoneField;
    /**
     * Sent with the form as "idget"; it starts as an empty string.
     */
    public static String userId = "";
    public static ImageLoader imageLoader;
    public static TextView loaderLabel;
    public static ScrollView scrollView;
    public static CheckBox termsCheckBox;
    public TextView termsLink;
    private LinearLayout imagesLayout;
    private Button imagesButton;
    /**
     * Accumulates across gallery results: each OK result appends, nothing here removes entries.
     */
    private ArrayList<String> selectedPaths;
    private GridView imageGrid;
    /**
     * Request code matched in onActivityResult to recognise the gallery's answer.
     */
    private final int selectImagesRequest = 1;

    private void bindViews() {
        emailField = (EditText) findViewById(R.id.email);
        passField = (EditText) findViewById(R.id.pass);
        nameField = (EditText) findViewById(R.id.name_u);
        familyNameField = (EditText) findViewById(R.id.name_f);
        notesField = (EditText) findViewById(R.id.txt_notes);
        phoneField = (EditText) findViewById(R.id.tel);
        loaderLabel = (TextView) findViewById(R.id.loadergifr);
        scrollView = (ScrollView) findViewById(R.id.scrollr);
    }

    public static void showResult(String result) {
        resultLabel.setText(result);
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submit();
        }
    };

    /**
     * Checks run in a fixed order (email, password, name, shop name, phone, then terms); only the
     * first failure is reported, and notes may be empty.
     */
    private void submit() {
        String email = emailField.getText().toString();
        String pass = passField.getText().toString();
        String name_u = nameField.getText().toString();
        String name_f = familyNameField.getText().toString();
        String notes = notesField.getText().toString();
        String tel = phoneField.getText().toString();
        View focusView;
        if (email.equals("")) {
            AppHelper.showMessageDialog(registerActivity.this, "", "من فضلك اكتب اسم الدخول");
            focusView = emailField;
        } else if (pass.equals("")) {
            AppHelper.showMessageDialog(registerActivity.this, "", "من فضلك اكتب كلمة المرور");
            focusView = passField;
        } else if (name_u.equals("")) {
            AppHelper.showMessageDialog(registerActivity.this, "", "من فضلك اكتب الاسم الثلاثي للعميل");
            focusView = nameField;
        } else if (name_f.equals("")) {
            AppHelper.showMessageDialog(registerActivity.this, "", "من فضلك اكتب اسم المحل");
            focusView = familyNameField;
        } else if (tel.equals("")) {
            AppHelper.showMessageDialog(registerActivity.this, "", "من فضلك اكتب رقم التلفون");
            focusView = phoneField;
        } else if (!AppHelper.isClientLoggedIn(this) && !termsCheckBox.isChecked()) {
            AppHelper.showMessageDialog(registerActivity.this, "", "من فضلك يجب الموافقة على الشروط والتعليمات لاستخدام النظام");
            focusView = termsCheckBox;
        } else {
            // The endpoint path and method are handed to the task as its execute parameters, while
            // the form fields travel in the map.
            String[] params = AppHelper.pairToArray("android/register.php", "POST");
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("email", email);
            data.put("pass", pass);
            data.put("name_u", name_u);
            data.put("name_f", name_f);
            data.put("tel", tel);
            data.put("txt_notes", notes);
            data.put("idget", userId);
            data.put("key", AppHelper.secretKey);
            data.put("dir", "../uploads/clients/");
            // Every image selected so far is uploaded; with no selection this is a zero-length
            // array.
            File[] files = toFiles(selectedPaths);
            // Returning here skips requestFocus, because focusView is only assigned on the failure
            // branches.
            new ServerRequestTask(registerActivity.this, data, files, registerButton, "register").execute(params);
            return;
        }
        focusView.requestFocus();
    }

    /**
     * Builds one File per path in list order, without checking that the files exist.
     */
    public File[] toFiles(ArrayList<String> paths) {
        File[] files = new File[paths.size()];
        for (int i = 0; i < paths.size(); i++) {
            files[i] = new File(paths.get(i));
        }
        return files;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the gallery is handled; a cancelled pick keeps the current
        // selection.
        if (resultCode == RESULT_OK && requestCode == selectImagesRequest) {
            String pathsData = data.getStringExtra("data");
            // The "|" is escaped because split takes a regex; String.split drops trailing empty
            // strings, so "/a.jpg|/b.jpg|" yields two paths.
            String[] paths = pathsData.split("\\|");
            try {
                imageGrid.removeAllViews();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            for (int i = 0; i < paths.length; i++) {
                // Appends to the earlier selection, so picking the same image twice lists it
                // twice.
                this.selectedPaths.add(paths[i]);
            }
            PathAdapter adapter = new PathAdapter(this, this.selectedPaths);
            imageGrid.setAdapter(adapter);
            AppHelper.setGridHeight(imageGrid, 3);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        try {
            // Offline while logged in: the dialog's button closes the screen, but setup below
            // still runs while the dialog is shown.
            if (!AppHelper.isNetworkAvailable(this) && AppHelper.isClientLoggedIn(this)) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("يجب الاتصال باالنترنت")
                        .setMessage("جب الاتصال بالانترنت لكي تتمكن من تحديث بياناتك الشخصية")
                        .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }

                        })

                        .show();
            }

            bindViews();
            this.setTitle("التسجيل");
            bindViews();
            imageLoader = new ImageLoader(this);
            registerButton = (Button) findViewById(R.id.btnreg);
            registerButton.setOnClickListener(submitListener);

            resultLabel = (TextView) findViewById(R.id.lblresultRegister);

            imagesButton = (Button) findViewById(R.id.btnselectimages);
            imagesButton.setOnClickListener(selectImagesListener);

            imagesLayout = (LinearLayout) findViewById(R.id.lnrImages);
            imageGrid = (GridView) findViewById(R.id.grddisplayimgs);
            termsCheckBox = (CheckBox) findViewById(R.id.chboxagreeterms);

            termsLink = (TextView) findViewById(R.id.txtterms);
            termsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(registerActivity.this, AbountActivity.class);
                    startActivity(intent);
                }
            });


            selectedPaths = new ArrayList<String>();

            // Any non-empty "new" extra keeps registration mode even when a client is logged in.
            Bundle extras = getIntent().getExtras();
            String newClient = extras != null ? extras.getString("new") : null;
            if (newClient == null) newClient = "";
            if (AppHelper.isClientLoggedIn(this) && newClient.equals("")) {
                //Modify client data
                this.setTitle("البيانات الشخصية");
                registerButton.setText("تحديث");
                termsCheckBox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception during setup is shown to the user in a dialog along with the exception
            // text.
            AppHelper.showMessageDialog(this, "خطأ تقني!", "الرجاء عرض الرسالة التالية للمدير الفني والتقني. الخطأ:" + e);
        }
    }

    private View.OnClickListener selectImagesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(registerActivity.this, custom_gallery.class);
            startActivityForResult(intent, selectImagesRequest);
        }
    };

    /**
     * Shows the selected file paths as images, decoding each file from disk every time a row is
     * bound.
     */
    public class PathAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private ArrayList<String> paths;

        public PathAdapter(Context context, ArrayList<String> paths) {
            this.context = context;
            this.paths = paths;
            this.inflater = (LayoutInflater) getSystemService(registerActivity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.paths.size();
        }

        @Override
        public Object getItem(int position) {
            return this.paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            ImageHolder holder;
            if (v == null) {
                holder = new ImageHolder();
                v = this.inflater.inflate(R.layout.img_item_gallery, null);
                holder.image = (ImageView) v.findViewById(R.id.imgItem);
                v.setTag(holder);
            } else {
                holder = (ImageHolder) v.getTag();
            }
            holder.image.setId(position);
            // If a file can't be decoded, decodeFile returns null and the next call throws; the
            // catch then clears the image instead of failing the row.
            try {

                Bitmap bitmap = BitmapFactory.decodeFile(this.paths.get(position));
                bitmap.getHeight();
                bitmap.getWidth();
                // Scales to a fixed 300x300 whatever the source proportions, so non-square images
                // are stretched.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
                holder.image.setImageBitmap(bitmap);
                holder.image.setAdjustViewBounds(true);
            } catch (Throwable e) {
                holder.image.setImageBitmap(null);
            }
            holder.position = position;
            return v;
        }

        /**
         * Caches the row's ImageView so findViewById runs only when a row is inflated.
         */
        class ImageHolder {
            ImageView image;
            int position;
        }
    }
}
