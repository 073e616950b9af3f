package com.tordaro.blue.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.TordaroDrawerAdapter;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.service.ExpiryDateCheckService;
import com.tordaro.blue.service.UpdateBasketService;
import com.tordaro.blue.util.BaseSetupInterface;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ZLog;

/**
 * Base of every screen: owns the toolbar (logo, title, basket item), the navigation drawer and
 * the help topic. Subclasses set their layout in onViewSetup; it is placed under the toolbar.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements
        BaseSetupInterface,
        TordaroDrawerAdapter.TordaroDrawerListener {

    private final String TAG = "BaseActivity";

    protected BTServiceHelper mService;
    protected Context mContext;

    private final int mHelpId;
    private final boolean mIsChildActivity;
    private final int[] mExtraDrawerItems;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private TordaroDrawerAdapter mDrawerAdapter;
    private TextView mToolbarTitle;
    private MessageListener mMessageListener;
    private int mBasketSize = 0;

    /**
     * @param service          the Bluetooth service helper
     * @param helpId           one of the HelpDialog.HELP_* topics
     * @param isChildActivity  true shows the Up arrow in the toolbar, false the drawer toggle
     * @param extraDrawerItems extra drawer items, e.g. TordaroDrawerAdapter.CHANGE_VIEW, or null
     */
    public BaseActivity(BTServiceHelper service, int helpId, boolean isChildActivity, int[] extraDrawerItems) {
        mService = service;
        mHelpId = helpId;
        mIsChildActivity = isChildActivity;
        mExtraDrawerItems = extraDrawerItems;
    }

    protected abstract String getToolbarTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the subclass setup, which may read it without assigning it.
        mContext = this;

        super.setContentView(R.layout.activity_base);
        setupToolbar();
        setupDrawer();

        onViewPreSetup(savedInstanceState, findViewById(R.id.screen_drawer_layout));
        onViewSetup();
        setToolbarTitle(getToolbarTitle());

        if (savedInstanceState != null) {
            setDialogListeners(savedInstanceState);
        }
    }

    /**
     * The subclass layout goes into the content frame below the toolbar, inside the drawer.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup content = (ViewGroup) findViewById(R.id.screen_content);
        content.removeAllViews();
        getLayoutInflater().inflate(layoutResID, content, true);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.screen_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbarTitle = (TextView) findViewById(R.id.screen_toolbar_title);

        // Screens that handle clicks get the logo click (e.g. the shop goes home from it).
        View logo = findViewById(R.id.toolbar_logo);
        if (this instanceof View.OnClickListener) {
            logo.setOnClickListener((View.OnClickListener) this);
        }
    }

    private void setupDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.screen_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.screen_drawer_list);
        mDrawerAdapter = new TordaroDrawerAdapter(this, mExtraDrawerItems);
        mDrawerList.setAdapter(mDrawerAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.screen_toolbar);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.screen_drawer_open, R.string.screen_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        if (mIsChildActivity) {
            // Child screens show Up, which goes back; the drawer still opens with a swipe.
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    protected void setToolbarTitle(String title) {
        mToolbarTitle.setText(title);
    }

    //region Lifecycle

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        // Listens only while resumed, the same way as BaseFragment.
        mMessageListener = getMessageListener();
        mDrawerAdapter.onResume();

        // Set after a user is added from the drawer, so the drawer shows the new user.
        if (TordaroApplication.getPrefs().getBoolean("shared_preferences_key_drawer_open", false)) {
            TordaroApplication.getPrefs().edit().putBoolean("shared_preferences_key_drawer_open", false).apply();
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @CallSuper
    @Override
    public void onPause() {
        super.onPause();
        mMessageListener.destroy();
        mDrawerAdapter.onPause();
    }

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDrawerAdapter.onDestroy();
    }

    @CallSuper
    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        setNavDrawerDialogListeners(savedInstanceState);
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The drawer adapter reads these two flags back in setDialogListeners.
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_ADD_USER");
        TordaroHelper.saveDialogVisibilityStatus(this, outState, "com.tordaro.blue.DIALOG_USER_AUTHENTICATION");
    }

    //endregion

    //region Toolbar menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.screen_toolbar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem basket = menu.findItem(R.id.menu_basket);
        basket.setTitle(getString(R.string.screen_basket_with_size, mBasketSize));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.menu_basket) {
            Intent intent = new Intent(this, ShoppingBasketActivity.class);
            intent.putExtra("com.tordaro.blue.extra_view_pager_page_id", ShoppingBasketActivity.VIEW_PAGER_ID_BASKET);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //endregion

    //region Messages

    /**
     * Basket broadcast (UpdateBasketService): the size is shown on the basket item.
     */
    protected void onBasketUpdated(Intent intent) {
        mBasketSize = intent.getIntExtra("com.tordaro.blue.EXTRA_BASKET_SIZE", 0);
        ZLog.INFO(TAG, "onBasketUpdated(): basket size = " + mBasketSize);
        invalidateOptionsMenu();
    }

    /**
     * StartupService has finished: check the inventory for expiry and count the basket.
     */
    protected void onSubsystemsStarted() {
        startService(new Intent(this, ExpiryDateCheckService.class));
        startService(new Intent(this, UpdateBasketService.class));
    }

    //endregion

    //region TordaroDrawerListener

    @Override
    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void setNavDrawerDialogListeners(Bundle savedInstanceState) {
        mDrawerAdapter.setDialogListeners(savedInstanceState);
    }

    @Override
    public void showHelpDialog() {
        closeDrawer();
        TordaroHelper.showDialog(this, HelpDialog.newInstance(mHelpId), "com.tordaro.blue.DIALOG_HELP");
    }

    //endregion
}
