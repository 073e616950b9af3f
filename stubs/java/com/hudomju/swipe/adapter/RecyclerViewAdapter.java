// Stand-in for the hudomju swipe-to-dismiss-undo library, which no registry serves; written for this
// project from its callers (only the members the app uses).
package com.hudomju.swipe.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewAdapter implements ViewAdapter {

    private final RecyclerView mRecyclerView;

    public RecyclerViewAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    @Override
    public int getChildCount() {
        return mRecyclerView.getChildCount();
    }

    @Override
    public View getChildAt(int index) {
        return mRecyclerView.getChildAt(index);
    }

    @Override
    public int getChildPosition(View child) {
        return mRecyclerView.getChildAdapterPosition(child);
    }

    @Override
    public Object makeScrollListener(final ScrollCallback callback) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                callback.onScrolling(newState == RecyclerView.SCROLL_STATE_DRAGGING);
            }
        };
    }
}
