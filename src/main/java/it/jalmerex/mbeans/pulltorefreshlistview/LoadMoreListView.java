package it.jalmerex.mbeans.pulltorefreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import it.jalmerex.mbeans.R;

/**
 * ListView that asks its listener for more rows when it is scrolled to its last row, showing a
 * progress bar in its footer until onLoadMoreComplete.
 */
public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private View footer;
    private View progressBar;
    private boolean loading;
    /** Whether the last row was in sight at the previous scroll: only reaching it asks for more. */
    private boolean atLastRow;

    public LoadMoreListView(Context context) {
        this(context, null);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated against the list for its layout params but not attached. addFooterView attaches
        // it.
        footer = LayoutInflater.from(context).inflate(R.layout.load_more_footer, this, false);
        progressBar = footer.findViewById(R.id.load_more_progressBar);
        // Null data and false: the footer cannot be selected or clicked as a row.
        addFooterView(footer, null, false);
        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A list that fits on the screen has nothing to scroll to and asks for nothing.
                boolean last = visibleItemCount < totalItemCount && firstVisibleItem + visibleItemCount >= totalItemCount;
                if (last && !atLastRow && !loading && onLoadMoreListener != null) {
                    // Set before the call, so scrolls made while the listener runs do not ask
                    // again.
                    loading = true;
                    progressBar.setVisibility(VISIBLE);
                    onLoadMoreListener.onLoadMore();
                }
                // Updated even while loading. A list left resting at the bottom asks again only
                // after it scrolls away and comes back.
                atLastRow = last;
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /**
     * Ends the loading started by onLoadMore; the next arrival at the last row asks again.
     */
    public void onLoadMoreComplete() {
        loading = false;
        // INVISIBLE keeps the footer's height, so the rows do not jump when loading ends.
        progressBar.setVisibility(INVISIBLE);
    }

    public void showFooter() {
        // Checked first so the footer is never added twice.
        if (getFooterViewsCount() == 0)
            addFooterView(footer, null, false);
    }

    /**
     * Removes the footer, as when there is nothing more to load.
     */
    public void hideFooter() {
        removeFooterView(footer);
    }
}
