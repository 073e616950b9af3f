/*
 * Adds a gap below every RecyclerView item, its size converted from dp to pixels once in the
 * constructor.
 */
package com.tordaro.blue.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int paddingPixels;

    public SpacesItemDecoration(float paddingDp) {
        paddingPixels = TordaroHelper.convertDpToPixels(paddingDp);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set.
        outRect.bottom = paddingPixels;
    }
}
