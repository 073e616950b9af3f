/*
 * Shows the QC check history for one cap. On view setup it reads a long id from the launching
 * intent and places a QCCheckHistoryFragment built for that id into the content frame. Its message
 * listener ignores preference and user updates, and passes basket and subsystem-start events to
 * both the listener's own handlers and BaseActivity's. Clicks do nothing.
 */
package com.tordaro.blue.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.QCCheckHistoryFragment;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

public class QCCheckHistoryActivity extends BaseActivity
        implements
        View.OnClickListener {

    private final String TAG = "QCCheckHistoryActivity";

    public QCCheckHistoryActivity() {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_QC_CHECK_HISTORY, true, null);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {

    }

    @Override
    public void onViewSetup() {
        // set the view content
        setContentView(R.layout.activity_history);

        // set context as self
        mContext = this;

        Intent intent = getIntent();
        // getLongExtra returns the -1 default when the extra is absent, so a missing id shows up
        // as -1.
        Long capID = intent.getLongExtra(".extra_cap_mac", -1);

        // A missing extra, or one actually set to -1, ends setup with an exception before any
        // fragment is added.
        if (capID == -1) {
            throw new NullPointerException("onViewSetup(): capId was not supplied with QCCheckHistoryActivity intent");
        } else {
            // add the history fragment
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            // replace removes whatever fragment is in content_frame, so repeating setup leaves
            // exactly one history fragment, found by this tag.
            transaction.replace(
                    R.id.content_frame,
                    QCCheckHistoryFragment.newInstance(capID),
                    "QCCheckHistoryFragment"
            );
            // commit the fragment
            transaction.commit();
        }
    }

    @Override
    public MessageListener getMessageListener() {
        return new MessageListener(this) {
            @Override
            public void onGlobalPreferencesUpdated() {
            }

            @Override
            public void onUserServiceUpdated() {
            }

            @Override
            protected void onBasketUpdated(Intent intent) {
                // The listener's own handling runs first, then the activity's, so both see every
                // basket update.
                super.onBasketUpdated(intent);
                QCCheckHistoryActivity.super.onBasketUpdated(intent);
            }


            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                QCCheckHistoryActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.qc_check_history);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code 5: draw overlay permission request for live chat
        if (requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE) {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        }
    }

    @Override
    public void onClick(View view) {
    }
}
