// Stand-in for the paging list library's PagingListView (not served): a ListView that asks its
// Pagingable for the next page when the end of the list comes into view, and shows a loading
// footer while more items are to come.
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

public class PagingListView extends ListView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    private Pagingable pagingableListener;
    private PagingBaseAdapter adapter;
    private boolean hasMoreItems;
    private boolean isLoading;
    private ProgressBar loadingView;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        FrameLayout footer = new FrameLayout(getContext());
        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadingView = new ProgressBar(getContext());
        loadingView.setIndeterminate(true);
        footer.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        addFooterView(footer, null, false);
        setHasMoreItems(false);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (hasMoreItems && !isLoading && pagingableListener != null
                        && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter instanceof PagingBaseAdapter ? (PagingBaseAdapter) adapter : null;
        super.setAdapter(adapter);
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /**
     * The loading footer shows while more items are to come.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        loadingView.setVisibility(hasMoreItems ? VISIBLE : GONE);
    }

    /**
     * Ends a page load: appends the page's items to the adapter and allows the next request.
     */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List<?> newItems) {
        setHasMoreItems(hasMoreItems);
        isLoading = false;
        if (newItems != null && adapter != null)
            adapter.addMoreItems(newItems);
    }
}
