// Stand-in for the hudomju swipe-to-dismiss-undo library, which no registry serves; written for this
// project from its callers (only the members the app uses).
package com.hudomju.swipe;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.hudomju.swipe.adapter.ViewAdapter;

/**
 * Set on a list or recycler view: a row swiped sideways past half its width (or flung) is held
 * pending with its undo view showing. Each row is a ViewGroup whose child 0 is the content and
 * child 1 the undo container. undoPendingDismiss brings the row back; processPendingDismisses,
 * or a touch on another row, calls DismissCallbacks.onDismiss.
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends ViewAdapter> implements View.OnTouchListener {

    public interface DismissCallbacks<SomeCollectionView extends ViewAdapter> {
        boolean canDismiss(int position);

        void onDismiss(SomeCollectionView view, int position);
    }

    private final SomeCollectionView mCollection;
    private final DismissCallbacks<SomeCollectionView> mCallbacks;
    private int mSlop, mMinFlingVelocity, mMaxFlingVelocity;
    private boolean mEnabled = true;
    private boolean mScrolling;
    private ViewGroup mDownRow;
    private int mDownPosition;
    private float mDownX, mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private ViewGroup mPendingRow;
    private int mPendingPosition;

    public SwipeToDismissTouchListener(SomeCollectionView collection, DismissCallbacks<SomeCollectionView> callbacks) {
        mCollection = collection;
        mCallbacks = callbacks;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /** A scroll listener for the same collection view; swipes are not started while it scrolls. */
    public Object makeScrollListener() {
        return mCollection.makeScrollListener(new ViewAdapter.ScrollCallback() {
            @Override
            public void onScrolling(boolean scrolling) {
                mScrolling = scrolling;
            }
        });
    }

    public boolean existPendingDismisses() {
        return mPendingRow != null;
    }

    public void undoPendingDismiss() {
        if (mPendingRow != null) {
            restore(mPendingRow);
            mPendingRow = null;
        }
    }

    public void processPendingDismisses() {
        if (mPendingRow != null) {
            ViewGroup row = mPendingRow;
            mPendingRow = null;
            mCallbacks.onDismiss(mCollection, mPendingPosition);
            restore(row);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mSlop == 0) {
            ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
            mSlop = configuration.getScaledTouchSlop();
            mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
            mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (!mEnabled || mScrolling) {
                    return false;
                }
                ViewGroup row = findRow(event.getX(), event.getY());
                if (row == null || row == mPendingRow) {
                    return false;
                }
                if (mPendingRow != null) {
                    // Touching another row commits the pending one; this gesture starts no swipe.
                    processPendingDismisses();
                    return false;
                }
                int position = mCollection.getChildPosition(row);
                if (mCallbacks.canDismiss(position)) {
                    mDownRow = row;
                    mDownPosition = position;
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mDownRow == null) {
                    return false;
                }
                if (mScrolling && !mSwiping) {
                    endGesture();
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    View content = mDownRow.getChildAt(0);
                    content.setTranslationX(deltaX);
                    content.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / view.getWidth()));
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_UP: {
                if (mDownRow == null) {
                    return false;
                }
                boolean swiped = mSwiping;
                if (mSwiping) {
                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();
                    float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                    float deltaX = event.getRawX() - mDownX;
                    boolean dismiss = Math.abs(deltaX) > view.getWidth() / 2
                            || (Math.abs(velocityX) >= mMinFlingVelocity && Math.abs(velocityX) <= mMaxFlingVelocity
                            && absVelocityY < Math.abs(velocityX) && (velocityX < 0) == (deltaX < 0));
                    if (dismiss) {
                        hold(mDownRow, mDownPosition, deltaX < 0 ? -view.getWidth() : view.getWidth());
                    } else {
                        mDownRow.getChildAt(0).animate().translationX(0).alpha(1);
                    }
                }
                endGesture();
                return swiped;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mDownRow != null && mSwiping) {
                    mDownRow.getChildAt(0).animate().translationX(0).alpha(1);
                }
                endGesture();
                return false;
            }
            default:
                return false;
        }
    }

    private ViewGroup findRow(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < mCollection.getChildCount(); i++) {
            View child = mCollection.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) x, (int) y) && child instanceof ViewGroup) {
                return (ViewGroup) child;
            }
        }
        return null;
    }

    /** Slides the row's content out, then shows its undo container while the dismiss is pending. */
    private void hold(final ViewGroup row, int position, float toX) {
        mPendingRow = row;
        mPendingPosition = position;
        final View content = row.getChildAt(0);
        content.animate().translationX(toX).alpha(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (mPendingRow == row) {
                    content.setVisibility(View.INVISIBLE);
                    row.getChildAt(1).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void restore(ViewGroup row) {
        View content = row.getChildAt(0);
        content.animate().cancel();
        content.setTranslationX(0);
        content.setAlpha(1);
        content.setVisibility(View.VISIBLE);
        row.getChildAt(1).setVisibility(View.GONE);
    }

    private void endGesture() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDownRow = null;
        mSwiping = false;
    }
}
