package com.tordaro.blue;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for press-and-hold buttons: clicks once on press, then again after
 * initialInterval ms and every normalInterval ms until the press ends. The touched view is passed
 * to the click listener, so one listener can serve several buttons.
 */
public class RepeatListener implements View.OnTouchListener {
    private final Handler mHandler = new Handler();
    private final int mInitialInterval;
    private final int mNormalInterval;
    private final View.OnClickListener mClickListener;
    private View mTouchedView;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            // A button disabled while held (e.g. panned to the end) stops repeating.
            if (mTouchedView != null && mTouchedView.isEnabled()) {
                mHandler.postDelayed(this, mNormalInterval);
                mClickListener.onClick(mTouchedView);
            }
        }
    };

    public RepeatListener(int initialInterval, int normalInterval, View.OnClickListener clickListener) {
        mInitialInterval = initialInterval;
        mNormalInterval = normalInterval;
        mClickListener = clickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacks(mRepeat);
                mTouchedView = view;
                mTouchedView.setPressed(true);
                mHandler.postDelayed(mRepeat, mInitialInterval);
                mClickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mRepeat);
                if (mTouchedView != null) {
                    mTouchedView.setPressed(false);
                }
                mTouchedView = null;
                return true;
        }
        return false;
    }
}
