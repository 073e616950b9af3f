package com.tordaro.blue.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

/**
 * Hosts the logging fragment in historic mode for the cap and logging session supplied in the launching intent.
 */
public class LogHistoryActivity extends BaseActivity {

    private final String TAG = "LogHistoryActivity";

    public LogHistoryActivity() {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_MAIN, true, null);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {

    }

    @Override
    public void onViewSetup() {
        setContentView(R.layout.activity_screen_fragment);

        Intent intent = getIntent();
        Long capID = intent.getLongExtra(".extra_cap_mac", -1);
        // A session id switches LogFragment from live mode to the past session.
        Long logSessionID = intent.getLongExtra("com.tordaro.blue.EXTRA_LOG_SESSION_ID", -1);
        if (capID == -1) {
            throw new NullPointerException("onViewSetup(): capId was not supplied with LogHistoryActivity intent");
        } else {
            // replace rather than add, so re-running setup never stacks two fragments.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.screen_fragment_frame, LogFragment.newInstance(capID, logSessionID), "LogFragment");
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
                super.onBasketUpdated(intent);
                LogHistoryActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                LogHistoryActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.screen_title_log_session);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 5: draw overlay permission request for live chat
        if (requestCode == 5) {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        }
    }
}
