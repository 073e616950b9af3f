package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.dialog.ExpiredElectrodeDialog;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.BaseCapFragment;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.SmartFragmentStatePagerAdapter;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ZLog;
import com.tordaro.blue.view.SlidingTabLayout;

/**
 * Shows one cap in tabs (meter, calibration or QC, logging, jobs, alarms) chosen by the type of
 * its electrode. Results of the requests its tabs start arrive here and are handed on.
 */
public class CapDetailActivity extends BaseActivity
        implements
        SmartFragmentStatePagerAdapter.SmartFragmentPagerAdapterCallback,
        SlidingTabLayout.CustomCurrentPageListener,
        ExpiredElectrodeDialog.ExpiredElectrodeCallback {

    private final String TAG = "CapDetailActivity";

    private Long mCapId;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private CapDetailPagerAdapter mPagerAdapter;
    // Ion type the tabs were built for; null for no electrode.
    private String mIonType;

    public CapDetailActivity() {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_MAIN, true, null);
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View contentView) {

    }

    @Override
    public void onViewSetup() {
        setContentView(R.layout.activity_cap_detail);

        // The id is a Long, sent under the MAC extra key.
        mCapId = getIntent().getLongExtra(".extra_cap_mac", -1);
        if (mCapId == -1) {
            throw new NullPointerException("onViewSetup(): capId was not supplied with CapDetailActivity intent");
        }

        mViewPager = (ViewPager) findViewById(R.id.screen_cap_pager);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.screen_cap_tabs);
        mSlidingTabLayout.setCustomCurrentPageListener(this);

        // The tabs need the cap; when opened before the service is bound they are built on connect.
        if (mService.isServiceConnected()) {
            setupPager();
        }
    }

    private void setupPager() {
        ElectrodeDTO electrode = getCap().getDTO().electrode;
        mIonType = (electrode != null) ? electrode.specification.ionType : null;

        mPagerAdapter = new CapDetailPagerAdapter(
                ElectrodePluginFactory.createCapDetailPagerAdapterPlugin(electrode, mCapId));
        mViewPager.setAdapter(mPagerAdapter);

        mSlidingTabLayout.setViewPager(mViewPager, ContextCompat.getColor(mContext, R.color.white_off));
        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(mContext, R.color.white_off));
        mSlidingTabLayout.setDividerColors(ContextCompat.getColor(mContext, android.R.color.transparent));
        setToolbarTitle(getToolbarTitle());
    }

    /**
     * The tabs depend on the electrode's ion type, so they are rebuilt when it changes.
     */
    private void updatePagerIfIonTypeChanged() {
        if (mPagerAdapter == null) {
            setupPager();
            return;
        }
        ElectrodeDTO electrode = getCap().getDTO().electrode;
        String ionType = (electrode != null) ? electrode.specification.ionType : null;
        if (ionType == null ? mIonType != null : !ionType.equals(mIonType)) {
            ZLog.INFO(TAG, "updatePagerIfIonTypeChanged(): ion type changed from " + mIonType + " to " + ionType);
            setupPager();
        }
    }

    private Cap getCap() {
        return mService.getCap(mCapId, false);
    }

    /**
     * Switches to the tab at this position.
     */
    public void setCurrentFragment(int position) {
        mViewPager.setCurrentItem(position);
    }

    /**
     * The position of the tab with this title; e.g. Logging is at 2 or 3, by electrode type. The
     * current tab when there is none.
     */
    public int getTabPosition(String title) {
        for (int position = 0; position < mPagerAdapter.getCount(); position++) {
            if (title.equals(mPagerAdapter.getPageTitle(position))) {
                return position;
            }
        }
        return mViewPager.getCurrentItem();
    }

    /**
     * Goes back to a tab once an operation has finished (e.g. to the meter after a calibration).
     */
    public void changeScreen(int position) {
        setCurrentFragment(position);
    }

    @Override
    public void onFragmentUpdated(int position) {
        ZLog.INFO(TAG, "onFragmentUpdated(): tab " + position + " is now shown");
    }

    @Override
    public void pageSelected(int position) {
    }

    //region Results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
            // electrode chosen in InventoryListActivity (from LiveMeterFragment)
            if (resultCode == 1) {
                ElectrodeDTO electrode = (ElectrodeDTO) data.getSerializableExtra("com.tordaro.blue.extra_object");
                if (TordaroHelper.isExpired(electrode.expiry)) {
                    TordaroHelper.showDialog(this, ExpiredElectrodeDialog.newInstance(this, electrode),
                            "com.tordaro.blue.DIALOG_EXPIRED_ELECTRODE");
                } else {
                    addElectrodeToCap(electrode);
                }
            }
        } else if (requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE) {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        } else if (mPagerAdapter != null) {
            // The tabs start their requests from this activity (e.g. a calibrant, 11 and 12); each
            // tab handles its own request code.
            SparseArray<BaseCapFragment> fragments = mPagerAdapter.getRegisteredFragments();
            for (int i = 0; i < fragments.size(); i++) {
                fragments.valueAt(i).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void addElectrodeToCap(ElectrodeDTO selectedElectrode) {
        ZLog.INFO(TAG, "addElectrodeToCap(): " + selectedElectrode.displayName);
        Cap cap = getCap();
        cap.getDTO().electrode = selectedElectrode;
        // The cap objects are rebuilt from the saved cap, which also rebuilds the tabs if the ion
        // type changed (onCapUpdated).
        CapDAO.getInstance().saveAsync(cap.getDTO(), new DataAccessObject.OnAsyncComplete() {
            @Override
            public void onComplete(boolean success, DataTransferObject object) {
                mService.refreshCaps(mCapId);
            }
        });
    }

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        super.setDialogListeners(savedInstanceState);
        TordaroHelper.setListenerOnDialog(this, savedInstanceState, "com.tordaro.blue.DIALOG_EXPIRED_ELECTRODE", this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_EXPIRED_ELECTRODE");
    }

    //endregion

    @Override
    public MessageListener getMessageListener() {
        return new CapMessageListener(this, mCapId) {
            @Override
            protected void onBTServiceHelperConnected() {
                super.onBTServiceHelperConnected();
                if (mPagerAdapter == null) {
                    setupPager();
                }
            }

            @Override
            protected void onCapUpdated(Long capId) {
                if (mCapId.equals(capId)) {
                    updatePagerIfIonTypeChanged();
                    setToolbarTitle(getToolbarTitle());
                }
            }

            @Override
            protected void onCapStateChange(Long capId) {
            }

            @Override
            protected void onReadingReceived(Long capId) {
            }

            @Override
            protected void onCapsPopulated() {
                super.onCapsPopulated();
                updatePagerIfIonTypeChanged();
            }

            @Override
            public void onGlobalPreferencesUpdated() {
            }

            @Override
            public void onUserServiceUpdated() {
            }

            @Override
            protected void onBasketUpdated(Intent intent) {
                super.onBasketUpdated(intent);
                CapDetailActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted() {
                super.onSubsystemsStarted();
                CapDetailActivity.super.onSubsystemsStarted();
            }
        };
    }

    @Override
    protected String getToolbarTitle() {
        Cap cap = getCap();
        return (cap != null && cap.getDTO().displayName != null) ? cap.getDTO().displayName : "";
    }

    /**
     * Hands the pages, their count and titles over to the plugin of the cap's electrode type.
     */
    private class CapDetailPagerAdapter extends SmartFragmentStatePagerAdapter {

        private final ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface mPlugin;

        public CapDetailPagerAdapter(ElectrodePluginFactory.CapDetailPagerAdapterPluginInterface plugin) {
            super(getFragmentManager(), CapDetailActivity.this);
            mPlugin = plugin;
        }

        @Override
        public Fragment getItem(int position) {
            return mPlugin.getItem(position);
        }

        @Override
        public int getCount() {
            return mPlugin.getTabCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mPlugin.getTabTitle(CapDetailActivity.this, position);
        }
    }
}
