package melrovio.yemoney.util;

import android.widget.AbsListView;

// Calls onLoadMore once, when the user has scrolled to the last row; the screens set a new one after each page.
public abstract class ScrollListener implements AbsListView.OnScrollListener {

    private boolean userScrolled = false, loading = false;

    public abstract void onLoadMore(int firstVisibleItem, int totalItemCount);

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) userScrolled = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrolled && !loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loading = true;
            onLoadMore(firstVisibleItem, totalItemCount);
        }
    }
}
