// Stand-in for the hudomju swipe-to-dismiss-undo library, which no registry serves; written for this
// project from its callers (only the members the app uses).
package com.hudomju.swipe.adapter;

import android.view.View;

/** The collection view (list or recycler) under a SwipeToDismissTouchListener, as the listener needs it. */
public interface ViewAdapter {

    /** Told when the user starts (true) and stops (false) scrolling the collection. */
    interface ScrollCallback {
        void onScrolling(boolean scrolling);
    }

    int getChildCount();

    /** The child view at a visible index (0 is the first row on screen), as ViewGroup.getChildAt. */
    View getChildAt(int index);

    /** The adapter position of a child row. */
    int getChildPosition(View child);

    /** A scroll listener of the collection's own type, reporting to the callback. */
    Object makeScrollListener(ScrollCallback callback);
}
