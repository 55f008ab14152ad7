/*
 * Lets the user pick images from the device's external media store and returns their file paths to
 * the calling activity. onCreate queries the path and id of every image, ordered by id, and copies
 * them into the parallel arrays paths and imageIds, with a checked flag for each, all indexed by
 * cursor position. ImageAdapter shows one cell per position, loads a micro thumbnail in the
 * background, and flips the checked flag when the checkbox or the thumbnail is tapped. The select
 * button joins the checked paths into a "|"-separated string and returns it as the "data" extra
 * with RESULT_OK, while back returns RESULT_CANCELED.
 */
package melrovio.yemoney;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class custom_gallery extends AppCompatActivity {
    /**
     * Number of rows the media query returned; it sizes all three arrays and is the adapter's item
     * count.
     */
    private int count;
    /**
     * Parallel arrays: index i in each refers to the same image, which is also grid position i.
     */
    private int[] imageIds;
    private String[] paths;
    private boolean[] checked;

    public GridView gridImages;
    public Button selectButton;

    public ImageAdapter adapter;

    /**
     * Uses the smaller of the two ratios so the longer side becomes maxWidth and the aspect ratio
     * is kept, e.g. 96x64 with maxWidth 300 gives ratios 3.125 and 4.6875, so 3.125 is used and
     * the result is 300x200; small images are enlarged as well as large ones shrunk.
     */
    private Bitmap scaleBitmap(Bitmap bm, float maxWidth, boolean filter) {
        float ratio = Math.min(
                maxWidth / bm.getWidth(),
                maxWidth / bm.getHeight());
        int width = Math.round(ratio * bm.getWidth());
        int height = Math.round(ratio * bm.getHeight());
        return Bitmap.createScaledBitmap(bm, width, height, filter);
    }

    /**
     * Fetches the thumbnail off the UI thread; onPostExecute runs on the UI thread, so the
     * ImageView is only touched there.
     */
    private void loadThumbnail(final ImageView imageView, final int imageId) {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null thumbnail is passed through unscaled, which clears the ImageView.
                if (bitmap != null) bitmap = scaleBitmap(bitmap, 300, true);
                imageView.setImageBitmap(bitmap);
            }
        };
        task.execute();
    }

    @Override
    public void onBackPressed() {
        // The caller only reads the result when it is RESULT_OK, so backing out leaves its
        // selection unchanged.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_gallery);
        this.setTitle("الصور");
        gridImages = findViewById(R.id.grdImages);
        selectButton = findViewById(R.id.btnSelect);

        // Columns to read: file path and image id
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
        // Query all images on external storage, ordered by id
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media._ID);
        int idColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
        this.count = cursor.getCount();
        this.paths = new String[this.count];
        this.imageIds = new int[this.count];
        this.checked = new boolean[this.count];
        int i = 0;
        // Row i fills index i of every array, which keeps the id, the path and the checked flag
        // aligned for each grid position.
        while (i < this.count) {
            cursor.moveToPosition(i);
            this.imageIds[i] = cursor.getInt(idColumnIndex);
            int dataColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            this.paths[i] = cursor.getString(dataColumnIndex);
            i++;
        }
        // The adapter is attached only after the arrays are filled, because getCount and getView
        // read them.
        adapter = new ImageAdapter();
        gridImages.setAdapter(adapter);
        cursor.close();
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checked path is followed by "|", so the string ends with a separator, e.g.
                // picking two images gives "/a.jpg|/b.jpg|".
                int len = checked.length;
                int selectedCount = 0;
                String selectImages = "";
                for (int i = 0; i < len; i++) {
                    if (checked[i]) {
                        selectedCount++;
                        selectImages = selectImages + paths[i] + "|";
                    }
                }
                // With nothing checked the activity stays open and only a toast is shown.
                if (selectedCount == 0) {
                    Toast.makeText(getApplicationContext(),
                            "Please select at least one image",
                            Toast.LENGTH_LONG).show();
                } else {
                    Log.d("SelectedImages", selectImages);
                    Intent result = new Intent();
                    result.putExtra("data", selectImages);
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Items are identified only by position: getItem and getItemId both return the position, and
     * the data lives in the outer arrays.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ImageAdapter() {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(
                            R.layout.custom_gallery_item, parent, false);
                }
                holder = new ViewHolder();
                holder.thumb = convertView.findViewById(R.id.imgThumb);
                holder.checkBox = convertView.findViewById(R.id.chkImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The position is stored as the view id so the click listeners can read it back and
            // index checked.
            holder.checkBox.setId(position);
            holder.thumb.setId(position);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    int id = checkBox.getId();
                    // Toggles from the stored flag rather than from the checkbox's own state, then
                    // sets the checkbox to match, so the array stays the source of truth.
                    if (checked[id]) {
                        checkBox.setChecked(false);
                        checked[id] = false;
                    } else {
                        checkBox.setChecked(true);
                        checked[id] = true;
                    }
                }
            });
            holder.thumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the thumbnail toggles the same entry, found through the checkbox id
                    // set for this row.
                    int id = holder.checkBox.getId();
                    if (checked[id]) {
                        holder.checkBox.setChecked(false);
                        checked[id] = false;
                    } else {
                        holder.checkBox.setChecked(true);
                        checked[id] = true;
                    }
                }
            });
            try {
                loadThumbnail(holder.thumb, imageIds[position]);
            } catch (Throwable e) {
            }

            // Recycled rows keep the previous item's checkbox state, so it is reset from the array
            // for this position.
            holder.checkBox.setChecked(checked[position]);
            holder.position = position;
            return convertView;
        }
    }

    /**
     * Caches the row's thumbnail and checkbox so findViewById runs only when a row is inflated.
     */
    class ViewHolder {
        ImageView thumb;
        CheckBox checkBox;
        int position;
    }
}
