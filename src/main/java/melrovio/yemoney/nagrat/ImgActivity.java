/*
 * Full-screen viewer for one image. onCreate hides the action bar and hands the path extra to
 * ImageLoader, which shows it in the ImageView. The save handler takes the bitmap back out of that
 * loader's memory cache under the same path, so saving works only once loading has cached it. It
 * then writes the bitmap as a PNG under the shared Pictures directory and asks the media scanner
 * to index it.
 */
package melrovio.yemoney.nagrat;

import melrovio.yemoney.R;
import melrovio.yemoney.image.ImageLoader;

import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgActivity extends AppCompatActivity {
    public ImageView imageView;
    private ImageLoader imageLoader;
    private String imagePath = "";

    /**
     * The folder name is the package name with dots turned into underscores, so a.b gives
     * Pictures/a_b_images, and mkdirs creates it when needed. PNG is lossless, so quality 100 has
     * no effect. Failures while writing or scanning are rethrown as a plain IOException, and the
     * toast appears only after the scanner reports the path.
     */
    public void saveBitmap(String name, Bitmap imageBitmap) throws IOException {
        String newPkg = getPackageName().replace(".", "_") + "_images";
        File dirPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES + File.separator + newPkg);
        dirPath.mkdirs();
        File imageFile = new File(dirPath, name + ".png");
        FileOutputStream out = new FileOutputStream(imageFile);
        try {
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            MediaScannerConnection.scanFile(this, new String[]{imageFile.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Toast.makeText(ImgActivity.this, "تم حفظ الصورة في المسار/ " + path, Toast.LENGTH_SHORT).show();
                        }
                    });

        } catch (Exception e) {
            throw new IOException();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img);
        getSupportActionBar().hide();
        imageView = findViewById(R.id.img);
        imageLoader = new ImageLoader(ImgActivity.this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.get("path") != null) {
                imagePath = extras.getString("path");
                imageLoader.displayImage(imagePath, imageView);
            }
        }
    }

    /**
     * Each press writes a new file named from the current time in milliseconds plus _img, so
     * earlier saves are not replaced.
     */
    public void save(View v) {
        Bitmap bm = imageLoader.memoryCache.get(imagePath);
        if (bm == null) {
            Toast.makeText(this, "لم يتم تحميل الصورة بعد", Toast.LENGTH_SHORT).show();
            return;
        }
        String filename = System.currentTimeMillis() + "_img";
        try {
            saveBitmap(filename, bm);
        } catch (Exception e) {
        }
    }


}
