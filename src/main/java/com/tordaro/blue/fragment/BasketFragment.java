/*
 * Shows the shopping basket as a swipeable list with a running total and a checkout button. A
 * loader fills mBasket, the adapter reads its rows from that list, and after each load the total
 * is recomputed and any product passed to newInstance is handed once to UpdateBasketService. Row
 * buttons and swipe-to-dismiss send quantity or delete requests to the same service rather than
 * editing mBasket. Basket-update and preference messages restart the loader, so the list is
 * rebuilt. Checkout builds a query string from the loaded items and opens it in WebViewActivity.
 */
package com.tordaro.blue.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.activities.WebViewActivity;
import com.tordaro.blue.database.BasketItemDTO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.loader.LoaderBasket;
import com.tordaro.blue.service.UpdateBasketService;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.ZLog;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

import java.text.DecimalFormat;
import java.util.List;

public class BasketFragment extends BaseFragment implements View.OnClickListener {

	// -----------------------------------------------------------------------------------
	// Static

	public static BasketFragment newInstance(SpecificationCoreDTO core) {
		ZLog.INFO(TAG, "Basket: newInstance BasketFragment");
		// The optional product to add travels in the arguments Bundle, which Android keeps across
		// fragment re-creation; onViewPreSetup reads it back into mCore.
		BasketFragment detailsFragment = new BasketFragment();
		Bundle args = new Bundle();
		args.putSerializable(CORE_BUNDLE_KEY, core);
		detailsFragment.setArguments(args);
		return detailsFragment;
	}

	private final static String CORE_BUNDLE_KEY = "core";

	public final static String AUTHORITY = "com.tordaro.blue";

	/**
	 * Extra key under which the checkout URL is passed to WebViewActivity.
	 */
	public final static String EXTRA_URL = AUTHORITY
			+ ".EXTRA_URL";

	private final static String TAG = "BasketFragment";

	// -----------------------------------------------------------------------------------

	public SpecificationCoreDTO mCore;

	private BasketListAdapter mAdapter;
	/**
	 * Latest list delivered by the loader. It is null until the first load finishes, which is why
	 * getCount and onClick check it.
	 */
	private List<BasketItemDTO> mBasket;
	private Button mBtnAction;
	public ListView mListView;
	private BasketLoaderCallBacks mLoaderBasket;
	private SwipeToDismissTouchListener<ListViewAdapter> mTouchListener;

	// -----------------------------------------------------------------------------------

	public BasketFragment() {
		super(TAG, R.layout.fragment_basket);
	}

	// -----------------------------------------------------------------------------------
	// Creation & destruction

	@Override
	public void onViewPreSetup(final Bundle savedInstanceState, View view) {
		// mCore is null when newInstance was given null, and onLoadFinished then adds nothing.
		mCore = (SpecificationCoreDTO) getArguments().getSerializable(
				CORE_BUNDLE_KEY);
	}

	@Override
	public void onViewSetup() {

		mListView = (ListView) mView.findViewById(R.id.list_basket);

		mListView.setEmptyView(mView.findViewById(R.id.list_empty_basket));

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter = new BasketListAdapter();
		mListView.setAdapter(mAdapter);
		// onDismiss uses this wrapper to look up row views; the touch listener gets its own
		// wrapper over the same ListView.
		final ListViewAdapter swipeListAdapter = new com.hudomju.swipe.adapter.ListViewAdapter(mListView);

		mTouchListener = new SwipeToDismissTouchListener<ListViewAdapter>(
				new ListViewAdapter(mListView),
				new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
					@Override
					public boolean canDismiss(int position) {
						// Every row may be swiped away.
						return true;
					}

					@Override
					public void onDismiss(ListViewAdapter view, int position) {
						// ListView children cover only the visible rows, so the adapter position
						// is shifted by the first visible position; for example, position 12 with
						// first visible 10 is child 2. The tag is the item id set in getView.
						final String tagValue = swipeListAdapter.getChildAt(
								position - mListView.getFirstVisiblePosition()).getTag().toString();
						if (tagValue != null) {
							final Long itemID = Long.parseLong(tagValue);
							if (itemID != null) {
								// Looks the item up by database id, not by position, through the
								// long overload of getItem.
								final BasketItemDTO item = mAdapter.getItem(itemID.longValue());
								if (item != null) {
									// Removal goes through UpdateBasketService with the delete
									// flag. mBasket is not touched here and only changes when the
									// loader runs again.
									Intent intent = new Intent(
											BasketFragment.this.getActivity(),
											UpdateBasketService.class);

									intent.putExtra(
											"com.tordaro.blue.EXTRA_ITEM_SPECIFICATION_CORE",
											item.core);
									intent.putExtra(
											"com.tordaro.blue.EXTRA_ITEM_DELETE",
											true);
									intent.putExtra(
											"com.tordaro.blue.EXTRA_ITEM_QUANTITY_ADD",
											true);

									BasketFragment.this.getActivity()
											.startService(intent);

								} else {
									ZLog.WARNING(TAG, "Could not find basket item dto");
								}
							} else {
								ZLog.WARNING(TAG, "Could not parse ID from view tag");
							}
						} else {
							ZLog.WARNING(TAG, "View has no tag");
						}
					}
				}
		);

		mListView.setOnTouchListener(mTouchListener);
		// The swipe listener also needs scroll events, so it supplies the list's scroll listener.
		mListView.setOnScrollListener((AbsListView.OnScrollListener) mTouchListener.makeScrollListener());

		mBtnAction = (Button) mView.findViewById(R.id.btnAction);
		mBtnAction.setOnClickListener(this);
		mBtnAction.setText(getString(R.string.proceed_to_checkout));

		mLoaderBasket = new BasketLoaderCallBacks();

		// Starts the first load; its results arrive in onLoadFinished.
		mLoaderBasket.restartLoader();
	}

	// -----------------------------------------------------------------------------------
	// Events

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAction:
			// Checkout needs both a data connection and a non-empty loaded basket; otherwise a
			// toast says which one is missing.
			if (NetworkUtilities.isDataConnectionEnabled()) {
				if (mBasket != null && !mBasket.isEmpty()) {
					final Intent intent = new Intent(this.getActivity(),
							WebViewActivity.class);
					intent.putExtra(EXTRA_URL, generateURL());
					startActivity(intent);
				} else {
					Toast.makeText(
							getActivity(),
							getResources().getString(R.string.basket_empty),
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.no_connection),
						Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	// -----------------------------------------------------------------------------------
	// MessageListener

	@Override
	public MessageListener getMessageListener() {
		// This reloads the basket list whenever the basket or the global preferences change.
		return new MessageListener(mContext) {

			@Override
			protected void onBasketUpdated(Intent intent) {
				super.onBasketUpdated(intent);

				// Any basket change reloads the list, and the reload then refreshes the rows and
				// the total.
				mLoaderBasket.restartLoader();

			}

			@Override
			public void onUserServiceUpdated() {
				// Do Nothing.
			}

			@Override
			public void onGlobalPreferencesUpdated() {
				mLoaderBasket.restartLoader();

			}

		};
	}

	// -----------------------------------------------------------------------------------
	// Private

	private class BasketLoaderCallBacks implements
			LoaderManager.LoaderCallbacks<List<BasketItemDTO>> {
		/**
		 * Destroys loader 6, then restarts it and forces a load. Each call therefore fetches fresh
		 * data even if a loader with that id already holds results.
		 */
		public void restartLoader() {
			if (getLoaderManager() != null)
				getLoaderManager().destroyLoader(6);
			getLoaderManager().restartLoader(6, null, this).forceLoad();
		}

		@Override
		public LoaderBasket onCreateLoader(int id, Bundle selection) {
			ZLog.INFO(TAG, "Basket: creating loader");
			return new LoaderBasket(getActivity());
		}

		@Override
		public void onLoadFinished(Loader<List<BasketItemDTO>> loader,
				List<BasketItemDTO> completed) {
			// Stored first so the adapter and calculateTotal read the new list.
			mBasket = completed;
			ZLog.INFO(TAG, "Basket: Loader finished - completed = " + completed
					+ ", mCore = " + mCore);

			// Now the loader has finished, if there's a core to add then add it
			if (mCore != null)
				addToBasket(mCore);

			// Notify changes to loaded data
			if (completed != null) {
				mAdapter.notifyDataSetChanged();

				// Update the total
				calculateTotal();

			}
		}

		@Override
		public void onLoaderReset(Loader<List<BasketItemDTO>> loader) {
			// Do nothing
		}

	}

	/**
	 * Sums price times quantity over mBasket and skips items with no list price; for example, 2.50
	 * × 3 plus 1.00 × 2 shows "Total (inc. VAT) = £9.50". It is only called after a non-null load,
	 * so mBasket is set.
	 */
	private void calculateTotal() {
		final TextView tvTotal = (TextView) mView.findViewById(R.id.tvTotal);
		double total = 0;
		for (BasketItemDTO basketItemDTO : mBasket) {
			if(basketItemDTO.core.currentListPrice != null) {
				total += basketItemDTO.core.currentListPrice * basketItemDTO.quantity;
			}
		}
		DecimalFormat df = new DecimalFormat("0.00");
		tvTotal.setText(String.format("Total (inc. VAT) = £%01.2f", total));
	}

	private void addToBasket(SpecificationCoreDTO core) {

		// Create the intent to start the update basket service
		Intent intent = new Intent(BasketFragment.this.getActivity(),
				UpdateBasketService.class);

		// Only the product is sent, with no delete or quantity flag.
		intent.putExtra("com.tordaro.blue.EXTRA_ITEM_SPECIFICATION_CORE", core);
		BasketFragment.this.getActivity().startService(intent);

		// Clear core - we only want to add it once and not re-trigger on a later load
		mCore = null;
	}

	/**
	 * Appends partNumber=quantity for each loaded item, joined with & and with no trailing
	 * separator; for example, items A1 ×2 and B7 ×1 give the base URL followed by A1=2&B7=1.
	 * onClick calls it only when the basket is non-empty.
	 */
	private String generateURL() {
		String url = "http://www.shop.example/checkout.aspx?";
		for (int i = 0; i < mBasket.size(); i++) {
			String tmp = mBasket.get(i).core.partNumber + "="
					+ mBasket.get(i).quantity;
			if (i != mBasket.size() - 1) {
				tmp += "&";
			}
			url += tmp;
		}
		return url;
	}

	/**
	 * Adapter over mBasket that holds no list of its own, so the notifyDataSetChanged call after
	 * each load is what makes the rows follow mBasket.
	 */
	private class BasketListAdapter extends BaseAdapter {

		public BasketListAdapter() {

		}

		@Override
		public int getCount() {
			// Zero rows until the first load sets mBasket.
			if (mBasket != null)
				return mBasket.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return mBasket.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id comes from the item's hashCode, not from its database id.
			return this.getItem(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			DecimalFormat df = new DecimalFormat("0.00");
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Set up the view for the current basket item
			final BasketItemDTO item = (BasketItemDTO) this.getItem(position);

			// Reuses a recycled row when one is given. Every field, tag and listener below is set
			// again each time, so nothing from the previous item remains.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.row_basket_item, parent, false);
			}

			// onDismiss parses this tag, the item's id, to find the item again.
			convertView.setTag(item.id);

			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			TextView tvDescription = (TextView) convertView
					.findViewById(R.id.tvDescription);
			TextView tvCategory = (TextView) convertView
					.findViewById(R.id.tvCategory);
			TextView tvSubCategory = (TextView) convertView
					.findViewById(R.id.tvSubCategory);
			TextView tvPackSize = (TextView) convertView
					.findViewById(R.id.tvPackSize);
			TextView tvPrice = (TextView) convertView
					.findViewById(R.id.tvPrice);
			TextView tvPriceItemTotal = (TextView) convertView
					.findViewById(R.id.tvPriceItemTotal);
			TextView tvQuantity = (TextView) convertView
					.findViewById(R.id.tvQuantity);
			TextView tvPartNumber = (TextView) convertView
					.findViewById(R.id.tvPartNumber);

			Button btnQuantityAdd = (Button) convertView
					.findViewById(R.id.btnQuantityAdd);
			Button btnQuantityRemove = (Button) convertView
					.findViewById(R.id.btnQuantityRemove);

			Button swipeUndoButton = (Button) convertView.findViewById(R.id.swipeUndoButton);

			// Each row gets its own listener, which captures this row's item and position.
			View.OnClickListener clickListener = new View.OnClickListener() {
				public void onClick(View v) {
					if (v.getId() == R.id.swipeUndoButton) {
						// The undo button reverts a pending swipe dismissal if there is one;
						// otherwise it only toasts the row position.
						if (mTouchListener.existPendingDismisses()) {
							mTouchListener.undoPendingDismiss();
						} else {
							Toast.makeText(
									BasketFragment.this.getActivity(),
									"Position " + position,
									Toast.LENGTH_SHORT
							).show();
						}
					} else {
						Intent intent = new Intent(
								BasketFragment.this.getActivity(),
								UpdateBasketService.class);

						intent.putExtra(
								"com.tordaro.blue.EXTRA_ITEM_SPECIFICATION_CORE",
								item.core);

						// Defaults to adding. The delete case keeps true and adds the delete flag,
						// as the swipe dismissal does.
						boolean quantityAdd = true;
						switch (v.getId()) {
							case R.id.btnQuantityAdd:
								quantityAdd = true;
								break;
							case R.id.btnQuantityRemove:
								quantityAdd = false;
								break;
							case R.id.btnItemDelete:
								intent.putExtra(
										"com.tordaro.blue.EXTRA_ITEM_DELETE", true);
								break;
						}
						intent.putExtra(
								"com.tordaro.blue.EXTRA_ITEM_QUANTITY_ADD",
								quantityAdd);

						BasketFragment.this.getActivity().startService(intent);
					}
				}

			};

			btnQuantityAdd.setOnClickListener(clickListener);
			btnQuantityRemove.setOnClickListener(clickListener);

			swipeUndoButton.setOnClickListener(clickListener);

            // The row subtotal stays zero when the product has no list price; for example, 4.00 ×
            // 2 shows "(total = £8.00)".
            float priceItemTotal = 0;
            if (item.core.currentListPrice != null) {
                priceItemTotal += item.core.currentListPrice * item.quantity;
            }

			tvName.setText(item.core.defaultDisplayName);
			tvDescription.setText(item.core.description);
			tvCategory.setText(item.core.category);
			tvSubCategory.setText(item.core.subCategory);
			tvPackSize.setText(item.core.packSize);
			tvPrice.setText(String.format("£%01.2f (inc. VAT)",
                    item.core.currentListPrice
            ));
			tvPriceItemTotal.setText(String.format("(total = £%01.2f)",
                    priceItemTotal
            ));
			tvQuantity.setText(String.valueOf(item.quantity));
			tvPartNumber.setText(getString(R.string.part_number_is_value,
					item.core.partNumber));

			return convertView;
		}

		/**
		 * Linear search by database id that returns null when no item matches; onDismiss logs that
		 * case.
		 */
		public BasketItemDTO getItem(long itemId) {
			for (BasketItemDTO basketItemDTO : mBasket) {
				if (basketItemDTO.id.equals(itemId)) {
					return basketItemDTO;
				}
			}
			return null;
		}

	}

}
