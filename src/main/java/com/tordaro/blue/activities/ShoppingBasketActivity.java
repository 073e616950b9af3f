/*
 * Hosts a two-page swipeable screen, a shop page and a basket page, under a sliding tab strip.
 * onViewSetup reads an inventory filter array and a serialized SpecificationCoreDTO from the
 * launching intent, and the inner adapter hands them to ShopFragment and BasketFragment when each
 * page is built. The starting page also comes from an intent extra, and the toolbar basket item
 * jumps straight to the basket page. Tapping the toolbar logo returns to MainActivity.
 */
package com.tordaro.blue.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.fragment.BasketFragment;
import com.tordaro.blue.fragment.ShopFragment;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;
import com.tordaro.blue.view.SlidingTabLayout;

public class ShoppingBasketActivity extends BaseActivity implements View.OnClickListener, SlidingTabLayout.CustomCurrentPageListener
{
    /**
     * Page positions shared by the adapter, the toolbar menu and the starting-page extra; they
     * must stay in step with getCount, which returns 2.
     */
    public static final int VIEW_PAGER_ID_SHOP = 0;
    public static final int VIEW_PAGER_ID_BASKET = 1;

    private final String TAG = "ShoppingBasketActivity";

    /**
     * Taken from the launching intent and passed to BasketFragment; null if the extra is absent.
     */
    public SpecificationCoreDTO mCore;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Inventory filter handed to ShopFragment; null when the intent carries no such extra.
     */
    private String[] mSelectors;


//*********************
//* Initialisation methods
//*

    public ShoppingBasketActivity()
    {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_SHOP, true, null);

    }

    @Override
    public void onViewSetup()
    {
        setContentView(R.layout.activity_shopping_basket);

        mSelectors = getIntent().getStringArrayExtra("com.tordaro.blue.service.StartupService.extra_inventory_filter");

        // retrieve the SpecificationCore object
        mCore = (SpecificationCoreDTO)getIntent().getSerializableExtra("com.tordaro.blue.extra_object");

        // Instantiate a ViewPager
        mViewPager = (ViewPager)findViewById(R.id.viewpager);

        // Create an adapter that creates fragments to display the pages
        ShoppingBasketPagerAdapter pagerAdapter = new ShoppingBasketPagerAdapter();

        // Set the pager adapter onto the ViewPager
        mViewPager.setAdapter(pagerAdapter);

        // Find the sliding tab strip
        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);

        // Listen for page changes through the sliding tab strip
        mSlidingTabLayout.setCustomCurrentPageListener(this);

        // Attach the view pager to the tab strip and set the colours of the tab titles, the selected tab indicator and the dividers.
        mSlidingTabLayout.setViewPager(mViewPager, ContextCompat.getColor(mContext, R.color.white_off));
        mSlidingTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(mContext, R.color.white_off));
        mSlidingTabLayout.setDividerColors(ContextCompat.getColor(mContext, android.R.color.transparent)); // no dividers between titles

        // select the requested tab. Default is 0.
        int tab = getIntent().getIntExtra("com.tordaro.blue.extra_view_pager_page_id", VIEW_PAGER_ID_SHOP);
        // The extra is expected to hold one of the two page constants; without it the shop page
        // opens.
        mViewPager.setCurrentItem(tab);
    }

    @Override
    public void onViewPreSetup(Bundle bundle, View rootView)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        ZLog.INFO(TAG, "onOptionsItemSelected()");

        // Handle item selection
        switch (item.getItemId())
        {
            // Other menu items fall through to BaseActivity's handling.
            case R.id.menu_basket:
                // show the basket page if the user selects the basket in the toolbar
                mViewPager.setCurrentItem(VIEW_PAGER_ID_BASKET);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.toolbar_logo)
        {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            // If MainActivity is already in the back stack, CLEAR_TOP finishes the activities
            // above it, this one included, rather than stacking a new copy on top.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public MessageListener getMessageListener()
    {
        // Forwards basket-updated and subsystems-started events both to MessageListener's own
        // handling and to the BaseActivity implementation; the other two callbacks do nothing
        // here.
        return new MessageListener(this)
        {
            @Override
            protected void onBasketUpdated(Intent intent)
            {
                super.onBasketUpdated(intent);
                ShoppingBasketActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted()
            {
                super.onSubsystemsStarted();
                ShoppingBasketActivity.super.onSubsystemsStarted();
            }

            @Override public void onUserServiceUpdated() {}
            @Override public void onGlobalPreferencesUpdated() {}
        };
    }


//*********************
//* ViewPager methods
//*

    @Override
    public void pageSelected(int position)
    {
    }

    private class ShoppingBasketPagerAdapter extends FragmentPagerAdapter
    {
        public ShoppingBasketPagerAdapter()
        {
            // Uses the framework FragmentManager to match the android.app.Fragment pages.
            // FragmentPagerAdapter keeps the pages it has built, so getItem runs only when a
            // position has no fragment yet.
            super(getFragmentManager());
        }

        @Override
        public Fragment getItem(int position)
        {
            Fragment fragment;
            switch (position)
            {
                case VIEW_PAGER_ID_SHOP:
                    fragment = ShopFragment.newInstance(mSelectors);
                    break;
                // The default label sits on the basket case, so any position other than 0 builds a
                // BasketFragment.
                default:
                case VIEW_PAGER_ID_BASKET:
                    fragment = BasketFragment.newInstance(mCore);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            String title;
            switch (position)
            {
                case VIEW_PAGER_ID_SHOP:
                    title = "Shop";
                    break;
                // As in getItem, any position other than 0 is titled Basket; the titles are fixed
                // strings, not resources.
                default:
                case VIEW_PAGER_ID_BASKET:
                    title = "Basket";
                    break;
            }
            return title;
        }
    }

//*********************
//* Activity result methods
//*

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the overlay-permission request code is recognised, and it is only logged; any other
        // result is dropped.
        if(requestCode == BTServiceHelper.DRAW_OVERLAY_PERMISSION_REQUEST_CODE)
        {
            ZLog.INFO(TAG, "Draw Overlay permission came back. Need to try Live Chat button again");
        }

    }

    @Override
    protected String getToolbarTitle()
    {
        return getString(R.string.shop_and_basket);
    }


}
