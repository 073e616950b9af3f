/*
 * Base for fragments bound to one cap. onCreate reads the cap id from the arguments (-1 if
 * absent), and getCap looks the cap up through BTServiceHelper on every call.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;

import com.tordaro.blue.Cap;
import com.tordaro.blue.bluetooth.BTServiceHelper;

public abstract class BaseCapFragment extends BaseFragment {

    protected static final String CAP_ID_KEY = "capId";

    protected Long mCapId;

    public BaseCapFragment(String tag, int layoutResource) {
        super(tag, layoutResource);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCapId = getArguments().getLong(CAP_ID_KEY, -1);
    }

    protected Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    protected Long getCapId() {
        return mCapId;
    }
}
