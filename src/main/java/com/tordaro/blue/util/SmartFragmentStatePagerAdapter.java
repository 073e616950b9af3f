package com.tordaro.blue.util;

import android.app.FragmentManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.tordaro.blue.fragment.BaseCapFragment;

public abstract class SmartFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public interface SmartFragmentPagerAdapterCallback {
        public void onFragmentUpdated(int position);
    }

    private SmartFragmentPagerAdapterCallback mCallback;
    private BaseCapFragment mCurrentFragment;
    /**
     * Keyed by pager position. It holds only fragments that have been instantiated and not yet
     * destroyed.
     */
    private SparseArray<BaseCapFragment> registeredFragments = new SparseArray<>();
    private int mCurrentPosition = 0;

    public SmartFragmentStatePagerAdapter(FragmentManager fm, SmartFragmentPagerAdapterCallback callback) {
        super(fm);
        mCallback = callback;
    }

    // Register the fragment when the item is instantiated
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseCapFragment fragment = (BaseCapFragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    // Unregister when the item is inactive
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * This is where the currently active Fragment is set.
     * This override of setPrimaryItem method checks whether the given fragment is already the current fragment, and
     * if not, stores it, notifies the callback with the new position and remembers that position.
     * @param container
     * @param position
     * @param object
     */

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // This is a reference comparison, so the callback fires only when the primary fragment
        // actually changes. It fires before mCurrentPosition is updated, so getPosition() inside
        // the callback still returns the old position.
        if (getCurrentFragment() != object) {
            mCurrentFragment = ((BaseCapFragment) object);
            mCallback.onFragmentUpdated(position);
            mCurrentPosition = position;
        }
        super.setPrimaryItem(container, position, object);
    }

    /**
     * Get the current fragment
     * @return BaseCapFragment
     */
    public BaseCapFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /**
     * Get the registered Fragment stored at the given index
     * @return BaseCapFragment
     */
    public BaseCapFragment getRegisteredFragment(int position) {
        // valueAt takes an index into the sparse array, not a pager position. Indexes shift as
        // fragments are registered and removed.
        return registeredFragments.valueAt(position);
    }

    public SparseArray<BaseCapFragment> getRegisteredFragments() {
        return registeredFragments;
    }

    /**
     * Get the position of the currently active fragment being viewed
     * @return int
     */
    public int getPosition() {
        return mCurrentPosition;
    }
}
