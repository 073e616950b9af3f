package com.tordaro.blue.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

/**
 * Hosts one fragment for the cap ID supplied in the launching intent, as QCCheckHistoryActivity
 * does for the QC history; the history and job list screens differ only in their fragment and
 * title.
 */
public abstract class CapFragmentHostActivity extends BaseActivity {

    private final String TAG = getClass().getSimpleName();

    /**
     * Subclasses choose only the help screen; the service helper singleton and the other base
     * arguments are the same for every host.
     */
    public CapFragmentHostActivity(int helpId) {
        super(BTServiceHelper.getInstance(), helpId, true, null);
    }

    /** The fragment for the cap; its simple class name is its tag. */
    protected abstract Fragment createFragment(Long capId, Intent intent);

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {

    }

    @Override
    public void onViewSetup() {
        setContentView(R.layout.activity_screen_fragment);

        Intent intent = getIntent();
        // -1 is the default for a missing extra. The Long is unboxed for the comparison below, so
        // an ID of -1 counts as absent.
        Long capID = intent.getLongExtra(".extra_cap_mac", -1);

        // There is nothing to show without a cap, so setup stops here and no fragment is created.
        if (capID == -1) {
            throw new NullPointerException("onViewSetup(): capId was not supplied with " + TAG + " intent");
        } else {
            Fragment fragment = createFragment(capID, intent);
            // replace rather than add, so re-running setup never stacks two fragments.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.screen_fragment_frame, fragment, fragment.getClass().getSimpleName());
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
                // The listener's own handling runs first, then the activity's base handling, so
                // both react to a basket update.
                CapFragmentHostActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                CapFragmentHostActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request code 5: draw overlay permission request for live chat
        if (requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE) {
            // The result is only logged; the user has to press the Live Chat button again.
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        }
    }
}
