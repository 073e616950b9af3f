// Stand-in for the hudomju swipe-to-dismiss-undo library, which no registry serves; written for this
// project from its callers (only the members the app uses).
package com.hudomju.swipe.adapter;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ListViewAdapter implements ViewAdapter {

    private final ListView mListView;

    public ListViewAdapter(ListView listView) {
        mListView = listView;
    }

    @Override
    public int getChildCount() {
        return mListView.getChildCount();
    }

    @Override
    public View getChildAt(int index) {
        return mListView.getChildAt(index);
    }

    @Override
    public int getChildPosition(View child) {
        return mListView.getPositionForView(child);
    }

    @Override
    public Object makeScrollListener(final ScrollCallback callback) {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                callback.onScrolling(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }
}
