/*
 * Feeds a ViewPager with one ImageView per banner URL, loading each image through ImageLoader from
 * the API base URL, and falls back to the bundled logo drawables when the URL array is empty. Each
 * page's view object is also its key, so instantiateItem, isViewFromObject and destroyItem all
 * depend on that identity.
 */
package melrovio.yemoney.util;

import melrovio.yemoney.R;
import melrovio.yemoney.image.ImageLoader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

public class BannerPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Fallback pages; this array's length becomes the page count when imageUrls is empty.
     */
    private int[] logoIds = {R.drawable.logo};

    private String[] imageUrls;
    private ImageLoader imageLoader;

    public BannerPagerAdapter(Context context, String[] imageUrls) {
        this.context=context;
        this.imageUrls=imageUrls;
        imageLoader=new ImageLoader(context);
    }

    @Override
    public int getCount() {
        // With an empty URL array the pager shows one logo page instead of nothing.
        if(imageUrls.length<=0)
            return logoIds.length;
        return imageUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself, so an identity comparison matches a page
        // to its view.
        return view==object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ImageView imageView=new ImageView(context);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        imageView.setLayoutParams(params);

        if(imageUrls.length<=0) {
            imageView.setImageResource(logoIds[position]);
            container.addView(imageView,0);
        } else {
            container.addView(imageView,0);
                String imagePath= imageUrls[position];

                // strip path markers from image file names
                if(imagePath.contains(".jpg"))
                    imagePath = imagePath.replace("@", "").replace("..","");

                // The relative path is appended directly to AppHelper.apiBaseUrl with no separator
                // added, so a path "banners/a.jpg" gives apiBaseUrl followed by "banners/a.jpg".
                imageLoader.displayImage(AppHelper.apiBaseUrl + imagePath, imageView);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on instantiateItem always returning an ImageView.
        container.removeView((ImageView)object);
    }

}
