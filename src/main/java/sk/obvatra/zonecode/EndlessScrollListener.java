package sk.obvatra.zonecode;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled to within visibleThreshold rows of its end.
 * totalItemsCount is the adapter's count as the list sees it, so with an adapter that adds a
 * loading row at the end (PodnikyAdapter) totalItemsCount - 1 is the number of items shown.
 * onLoadMore returns true if it started a load; the next call then waits until the list grows.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    // how many rows before the end start the next load
    private int visibleThreshold = 5;
    // page already loaded
    private int currentPage = 0;
    // item count after the last load
    private int previousTotalItemCount = 0;
    // true while waiting for the data of the last onLoadMore
    private boolean loading = false;
    // index of the first page
    private int startingPageIndex = 0;

    public EndlessScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // the list got shorter (e.g. pull to refresh cleared it): start over from the first page
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex;
            previousTotalItemCount = totalItemCount;
            loading = false;
        }

        // the list grew, so the previous load has finished
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // near the end and nothing loading: ask for the next page
        if (!loading && totalItemCount > 0 && (firstVisibleItem + visibleItemCount + visibleThreshold) >= totalItemCount) {
            // the load counts as finished once the list is longer than now
            previousTotalItemCount = totalItemCount;
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nothing to do
    }

    /**
     * Loads the next page. Returns true if more data is being loaded, false otherwise.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
