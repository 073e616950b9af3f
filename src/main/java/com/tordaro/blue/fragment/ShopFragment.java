/*
 * Lists shop products grouped by category in an expandable list and sends a chosen product to the
 * basket service. The selectors from the arguments, or a default set when they are absent, are
 * passed to loader 3. That loader returns a TreeMap from group name to products, which replaces
 * mResult, and the adapter is then notified. The adapter reads mResult directly on every call, so
 * groups appear in the map's sorted key order. The loader restarts on view setup, on global
 * preference changes and when products change.
 */
package com.tordaro.blue.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.loader.LoaderShopCoreSpecifications;
import com.tordaro.blue.service.UpdateBasketService;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ShopFragment extends BaseFragment implements View.OnClickListener {

    //debugging
    private static final String TAG = "ShopFragment";

    //global variables
    private ShopListAdapter mAdapterShop;
    public ExpandableListView mListViewShop;
    /**
     * Passed unchanged to the loader. When the arguments carry no selectors, onViewPreSetup fills
     * in a six-entry default.
     */
    private String[] mSelectors;
    private ShopFragment.SpecificationLoaderCallBacks mLoaderSpecification;
    /**
     * Starts empty so the adapter reports zero groups before the first load. Being a TreeMap, its
     * keys come out in String order, and getGroup depends on that order to turn positions into
     * group names.
     */
    private TreeMap<String, List<SpecificationCoreDTO>> mResult = new TreeMap<>();

    private DecimalFormat mDecimalFormatValue = new DecimalFormat("0.00");


    public ShopFragment() {
        super("ShopFragment", R.layout.fragment_shop);
    }

    public static ShopFragment newInstance(String[] selectors) {
        ZLog.INFO(TAG, "Basket: newInstance ShopFragment");
        ShopFragment result = new ShopFragment();
        Bundle args = new Bundle();
        args.putStringArray("selectors", selectors);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View layout) {
        // getArguments() is null when the fragment was not created through newInstance, so the
        // next line would throw.
        final Bundle args = getArguments();

        mSelectors = args.getStringArray("selectors");

        if (mSelectors == null) {
            ZLog.WARNING(TAG, "FIXME: No filters set in extra com.tordaro.blue.service.StartupService.extra_inventory_filter, returning everything");
            mSelectors = new String[]{"Caps", "Electrodes", "Buffers", "Standards", "Electrode Solutions", "Other"};
        }

        mLoaderSpecification = new ShopFragment.SpecificationLoaderCallBacks();
    }

    @Override
    public void onViewSetup() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        mListViewShop = (ExpandableListView) mView.findViewById(R.id.list_shop);
        mListViewShop.setEmptyView(mView.findViewById(R.id.prog));
        mListViewShop.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        mAdapterShop = new ShopFragment.ShopListAdapter();
        mListViewShop.setAdapter(mAdapterShop);
        // Places the group indicator 65 raw pixels, not dp, in from the screen's right edge. For
        // example, a width of 1080 gives a start bound of 1015.
        mListViewShop.setIndicatorBoundsRelative(width - 65, 0);
        // restartLoader, not initLoader, so every view setup queries the products again.
        mLoaderSpecification.restartLoader();
    }

    @Override
    public MessageListener getMessageListener() {
        return new MessageListener(mContext) {
            @Override
            public void onUserServiceUpdated() {
                //nothing to do here
            }

            @Override
            public void onGlobalPreferencesUpdated() {
                mLoaderSpecification.restartLoader();
            }

            @Override
            protected void onGetProductsChanged(){
                super.onGetProductsChanged();
                mLoaderSpecification.restartLoader();
            }
        };
    }

    private void refreshAdapterShop() {
        mAdapterShop.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

    }

    private class SpecificationLoaderCallBacks implements LoaderManager.LoaderCallbacks<TreeMap<String, List<SpecificationCoreDTO>>> {

        public SpecificationLoaderCallBacks() {
        }

        public void restartLoader(){
            if (getLoaderManager() != null){
                // Destroying loader 3 before restartLoader guarantees that onCreateLoader runs
                // again with the current mSelectors.
                getLoaderManager().destroyLoader(3);
            }
            getLoaderManager().restartLoader(3, null, this).forceLoad();
        }

        @Override
        public LoaderShopCoreSpecifications onCreateLoader(int id, Bundle args) {
            // Depends on mSelectors, which onViewPreSetup sets before this loader is first
            // started.
            return new LoaderShopCoreSpecifications(getActivity(), mSelectors, false);
        }

        public void onLoadFinished(Loader<TreeMap<String, List<SpecificationCoreDTO>>> loader, TreeMap<String, List<SpecificationCoreDTO>> result) {
            // mResult is replaced by whatever the loader returns, but the adapter is told to
            // redraw only when that result is non-null.
            mResult = result;
            if (mResult != null) {
                refreshAdapterShop();
            }
        }

        @Override
        public void onLoaderReset(Loader<TreeMap<String, List<SpecificationCoreDTO>>> loader) {
            //Nothing to do here
        }
    }

    private class ShopListAdapter extends BaseExpandableListAdapter {

        public ShopListAdapter() {
            super();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            final String groupStringPosition = (String) getGroup(groupPosition);
            // The group name found by position is used to look up its product list, and
            // childPosition then indexes into that list.
            return mResult.get(groupStringPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            if (getChild(groupPosition, childPosition) != null) {
                SpecificationCoreDTO specificationCoreDTO = (SpecificationCoreDTO) getChild(groupPosition, childPosition);
                return specificationCoreDTO.hashCode();
            } else {
                // A null child gets the id -1. Otherwise the id is the DTO's hashCode, which is
                // why hasStableIds returns false.
                return -1;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Only five key names report children. Any other key, including "Caps" from the
            // default selectors, still shows a header but reports zero children.
            final String groupStringPosition = (String) getGroup(groupPosition);
            if (groupStringPosition.equals("Electrodes")) {
                return mResult.get("Electrodes").size();
            } else if (groupStringPosition.equals("Buffers")) {
                return mResult.get("Buffers").size();
            } else if (groupStringPosition.equals("Standards")) {
                return mResult.get("Standards").size();
            } else if (groupStringPosition.equals("Electrode Solutions")) {
                return mResult.get("Electrode Solutions").size();
            } else if (groupStringPosition.equals("Other")) {
                return mResult.get("Other").size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The keys are copied in sorted order on every call. For example, the keys {Buffers,
            // Electrodes, Other} put "Electrodes" at position 1.
            List<String> listStrings = new ArrayList<>(mResult.keySet());
            ZLog.DEBUG(TAG, "NOW keys = " + listStrings);
            return listStrings.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mResult.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            TextView tvHeader;
            final String groupStringPosition = (String) getGroup(groupPosition);

            final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new header is inflated on every call, convertView is ignored, and the header view
            // is tagged with its group name.
            final View rowView = inflater.inflate(R.layout.row_header, null);
            rowView.setTag(groupStringPosition);
            convertView = rowView;

            tvHeader = (TextView) convertView.findViewById(R.id.tvHeader);
            tvHeader.setText(groupStringPosition);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final SpecificationCoreDTO coreDTO = (SpecificationCoreDTO) getChild(groupPosition, childPosition);

            final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.row_shop_item, parent, false);

            TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
            TextView tvDescription = (TextView) rowView.findViewById(R.id.tvDescription);
            TextView tvCategory = (TextView) rowView.findViewById(R.id.tvCategory);
            TextView tvSubCategory = (TextView) rowView.findViewById(R.id.tvSubCategory);
            TextView tvPackSize = (TextView) rowView.findViewById(R.id.tvPackSize);
            TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
            TextView tvPartNumber = (TextView) rowView.findViewById(R.id.tvPartNumber);
            Button btnAdd = (Button) rowView.findViewById(R.id.btnShopAddToBasket);

            // Each row's listener captures that row's coreDTO, so a tap adds exactly the product
            // shown.
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.btnShopAddToBasket) {
                        addToBasket(coreDTO);
                    }
                }
            });

            tvName.setText(coreDTO.defaultDisplayName);
            tvDescription.setText(coreDTO.description);
            tvCategory.setText(coreDTO.category);
            tvSubCategory.setText(coreDTO.subCategory);
            tvPackSize.setText(coreDTO.packSize);
            // Prints the price with two decimal places in the default locale, for example 12.5 as
            // "(inc. VAT) £12.50". The %f conversion requires currentListPrice to be a
            // floating-point value.
            tvPrice.setText(String.format("(inc. VAT) £%01.2f", coreDTO.currentListPrice));
            tvPartNumber.setText(getString(R.string.part_number_is_value, coreDTO.partNumber));

            return rowView;
        }

        private void addToBasket(SpecificationCoreDTO coreDTO) {
            // Hands the chosen product to UpdateBasketService through an Intent, together with a
            // flag asking it to show a toast.
            Intent intent = new Intent(getActivity(), UpdateBasketService.class);
            intent.putExtra("com.tordaro.blue.EXTRA_ITEM_SPECIFICATION_CORE", coreDTO);
            intent.putExtra("com.tordaro.blue.EXTRA_SHOW_TOAST", true);
            getActivity().startService(intent);
        }

    }
}
