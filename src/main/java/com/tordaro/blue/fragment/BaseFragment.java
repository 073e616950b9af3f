/*
 * Base fragment that inflates a layout given to its constructor and drives the subclass's setup.
 * onCreateView stores the host activity and input manager, inflates mView, then calls
 * onViewPreSetup and onViewSetup in that order, and calls setDialogListeners only when restoring
 * saved state. A message listener is obtained in onResume and destroyed in onPause, so subclasses
 * receive its callbacks only between those calls.
 */
package com.tordaro.blue.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.tordaro.blue.activities.BaseActivity;
import com.tordaro.blue.util.BaseSetupInterface;
import com.tordaro.blue.util.MessageListener;

public abstract class BaseFragment extends Fragment implements BaseSetupInterface {

    protected final String TAG = "BaseFragment";

    protected String mTag;
    protected BaseActivity mContext;
    protected View mView;

    private int mLayoutResource;

    protected InputMethodManager mInputManager;

    private MessageListener messageListener;

    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mBroadcastReceiverFilter;


    public BaseFragment(String tag, int layoutResource) {
        mTag = tag;
        mLayoutResource = layoutResource;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        mContext = (BaseActivity) getActivity();
        mInputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        mView = inflater.inflate(mLayoutResource, container, false);

        onViewPreSetup(savedInstanceState, mView);
        onViewSetup();

        if(savedInstanceState != null) {
            setDialogListeners(savedInstanceState);
        }

        return mView;
    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // A new listener is created on every resume, replacing the one destroyed in the previous
        // onPause.
        messageListener = getMessageListener();
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        // Uses mView's window token, so it relies on onCreateView having run.
        hideKeyboard();
        messageListener.destroy();
    }

    protected void hideKeyboard() {
        mInputManager.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    @CallSuper
    @Override
    public void setDialogListeners(Bundle savedInstanceState) {

    }
}
