package sk.obvatra.zonecode;

import android.widget.AbsListView;

/**
 * Calls loadMore when the list is scrolled to within visibleThreshold rows of its end. It is
 * called once for each item count: the next call comes only after the list has grown (or been
 * emptied and refilled). totalItemsCount includes header and footer rows.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    // how many rows before the end start the next load
    private int visibleThreshold = 1;
    // page already loaded
    private int currentPage = 0;
    // item count after the last load
    private int previousTotalItemCount = 0;
    // waiting for the list to grow after a loadMore call
    private boolean loading = false;

    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // the list got shorter (cleared or reloaded): start over
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        // the list grew, so the previous load has finished
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        if (!loading && totalItemCount > 0 && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            // the load counts as finished once the list is longer than now
            previousTotalItemCount = totalItemCount;
            loading = true;
            loadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do
    }

    /**
     * Loads the next page. page counts from 1 for the first page after the initial content.
     */
    public abstract void loadMore(int page, int totalItemsCount);
}
