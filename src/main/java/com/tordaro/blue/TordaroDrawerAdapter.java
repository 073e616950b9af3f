/*
 * Backs the navigation drawer list with a fixed run of menu rows (login panel, Home, Inventory,
 * Shop, Help, Settings, divider), then any extra ids the activity passes plus another divider,
 * then one row per cap. getView dispatches on item type: Integer entries become divider, login or
 * plain menu rows, and CapDTO entries become cap rows with open and hide controls. The host
 * activity must call onResume, which fetches the BTServiceHelper, registers the broadcast receiver
 * and loads caps, and must call onPause to unregister the receiver. Incoming cap broadcasts reload
 * the caps, and user broadcasts only redraw the rows. The login and add-user dialogs report back
 * through the two dialog callbacks, and setDialogListeners reattaches them after the activity is
 * recreated.
 */
package com.tordaro.blue;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.activities.BaseActivity;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.activities.MainActivity;
import com.tordaro.blue.activities.PreferencesActivity;
import com.tordaro.blue.activities.ShoppingBasketActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.CapDAO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.dialog.AddUserDialog;
import com.tordaro.blue.dialog.AuthenticateDialog;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * =================================================================================================
 * TordaroDrawerAdapter
 * Adapts the navigation drawer menu items and caps w/ custom row views
 * =================================================================================================
 */
public class TordaroDrawerAdapter extends BaseAdapter implements
		AddUserDialog.AddUserDialogCallback,
		AuthenticateDialog.AuthenticationDialogCallback {

	private final String TAG = "TordaroDrawerAdapter";

	// Types of items for menu
	public static final int DIVIDER = 0;
	/**
	 * These values are what mMenuItems holds and what getViewMenuItem compares against. DIVIDER
	 * and AUTH get their own layouts, and every other id shares the plain menu row layout.
	 */
	public static final int AUTH = 1;
	public static final int HOME = 2;
	public static final int INVENTORY = 3;
	public static final int SHOP = 4;
	public static final int SETTINGS = 5;
	public static final int HELP = 6;
	public static final int CHANGE_VIEW = 21;

	/**
	 * Holds this same instance, set in the constructor.
	 */
	private TordaroDrawerAdapter mAdapter;

	private BaseActivity mActivity;
	private TordaroDrawerListener mListener;
	/**
	 * Stays null unless the activity implements MainActivityNavDrawerListener. It is only used by
	 * the CHANGE_VIEW click, so only such activities should pass CHANGE_VIEW.
	 */
	private MainActivityNavDrawerListener mMainActivityListener;

	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Assigned in onResume. refreshCaps dereferences it, so no cap refresh can run before the
	 * first onResume.
	 */
	protected BTServiceHelper mService;

	// Menu item list
	private ArrayList<Integer> mMenuItems = new ArrayList<>();
	/**
	 * Replaced as a whole list on each successful refreshCaps. It starts empty, so until the
	 * service connects the drawer shows only menu rows.
	 */
	private List<CapDTO> mCapDTOs = new ArrayList<>();
	/**
	 * Set by authenticationSucceeded and cleared by getViewAuth after its toast, so the "logged in
	 * as" toast appears once per login rather than on every redraw.
	 */
	private boolean mJustLoggedIn = false;

	// -----------------
	// Interface
	// -----------------
	public interface TordaroDrawerListener {
		/** Hides nav drawer */
		void closeDrawer();

		/** Close activity */
		void closeActivity();

		/** Reattaches dialog listeners */
		void setNavDrawerDialogListeners(Bundle savedInstanceState);

		/** Shows user the in-app help using a custom dialog */
		void showHelpDialog();
	}

	public interface MainActivityNavDrawerListener {
		void changeLayout();
	}

	// -----------------
	// Constructor
	// -----------------
	/**
	 * Constructor
	 * 
	 * @param activity parent activity
	 * @param menuItemIds Array of extra drawer menu item IDs, e.g. TordaroDrawerAdapter.CHANGE_VIEW
	 */
	public TordaroDrawerAdapter(BaseActivity activity, int[] menuItemIds) {

		// Save listener for communicating events
		mActivity = activity;
		// The anonymous click listeners use mAdapter to call notifyDataSetChanged on this adapter,
		// because "this" inside them is the listener.
		mAdapter = this;
		// The activity must implement TordaroDrawerListener. BaseActivity is assigned directly, so
		// it is relied on to be one.
		mListener = activity;
		// The cast is guarded so that activities without a layout toggle can still use the
		// adapter.
		if (activity instanceof MainActivityNavDrawerListener) {
			mMainActivityListener = (MainActivityNavDrawerListener) activity;
		}

		// Build home
		mMenuItems.add(AUTH);
		mMenuItems.add(HOME);
		mMenuItems.add(INVENTORY);
		mMenuItems.add(SHOP);
		mMenuItems.add(HELP);
		mMenuItems.add(SETTINGS);
		// The list is fixed from here on. getCount and getItem rely on these seven base entries
		// plus any extras coming before all caps.
		mMenuItems.add(DIVIDER);

		// Build extra menu items
		if (menuItemIds != null && menuItemIds.length > 0) {
			for (int menuItem : menuItemIds) {
				mMenuItems.add(menuItem);
			}

			// The closing divider is added only when extras exist, so an empty or null array gives
			// exactly seven menu entries.
			mMenuItems.add(DIVIDER);
		}

		/** Broadcast listeners */
		mBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				/** Service connected */
				if (action.equals("com.tordaro.blue.ACTION_BT_SERVICE_HELPER_CONNECTED")) {
					ZLog.INFO(TAG, "Broadcast received: BTServiceHelper is now connected to "
							+ "BTCommsService");

					// The service can only be queried once connected, so the first cap load
					// usually happens here if onResume ran too early.
					refreshCaps();

					/** Auth changed */
				} else if (action.equals("ACTION_USER_SERVICE_UPDATED")) {
					// A user change needs no data reload, because getViewAuth reads UserManager
					// each time the row is rebuilt.
					notifyDataSetChanged();

					/** Cap changed */
				} else if (action.equals("com.tordaro.blue.ACTION_CAP_UPDATED")
						|| action.equals("com.tordaro.blue.ACTION_CAPS_POPULATED")) {
					refreshCaps();
				}
			}
		};

	}

	public void onDestroy() {

	}

	// ==================
	// Activity Lifecycle
	// ==================
	public void onPause() {
		// The receiver is registered on the application context rather than the activity.
		// Unregistering here stops it from outliving the paused screen and keeping this adapter
		// reachable.
		unregisterReceiver();
	}

	public void onResume() {

		// The receiver is registered before mService is set. Both steps run on the main thread, so
		// onReceive cannot run in between.
		registerReceiver();

		mService = BTServiceHelper.getInstance();

		refreshCaps();
	}

	// ==================
	// Dialogs
	// ==================
	/**
	 * Handles callback from {@link com.tordaro.blue.dialog.AddUserDialog}
	 * 
	 * @param username input username
	 * @param pin input pin
	 */
	@Override
	public void onSuccessfulUserAdd(String username, String pin) {

		// getViewAuth fetches getAllUsers on every rebuild, so the notify below is enough for the
		// spinner to list the new user.
		ZLog.INFO(TAG, "onSuccessfulUserAdd() - username = " + username);

		TordaroApplication.getPrefs().edit()
				.putBoolean("shared_preferences_key_drawer_open", true)
				.apply();
		notifyDataSetChanged();
	}

	/**
	 * Handles callback from {@link com.tordaro.blue.dialog.AddUserDialog}
	 */
	@Override
	public void onCancelledUserAdd() {
	}

	/** OnAuthenticate callback */
	@Override
	public void authenticationSucceeded() {
		mJustLoggedIn = true;
		// The redraw rebuilds the login row, which switches it to the logged-in state and shows
		// the one-time toast.
		notifyDataSetChanged();
	}

	@Override
	public void setDialogListeners(Bundle savedInstanceState) {

		// savedInstanceState must be non-null, because both helpers call getBoolean on it
		// directly.
		setListenerOnAddUserDialog(savedInstanceState);

		setListenerOnUserAuthenticationDialog(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		ZLog.WARNING(TAG, "onSaveInstanceState(): Do nothing?");
	}

	// ======================
	// Private Listener Setup
	// ======================
	private void setListenerOnAddUserDialog(Bundle savedInstanceState) {

		String tag = "com.tordaro.blue.DIALOG_ADD_USER";
		// Bundle.getBoolean returns false for a missing key. The lookup therefore runs only when a
		// true flag was saved under this tag, which is the same tag showDialogAddUser uses.
		if (savedInstanceState.getBoolean(tag)) {

			AddUserDialog dialog = (AddUserDialog) mActivity.getFragmentManager()
					.findFragmentByTag(tag);

			// The restored dialog is given this adapter again so that its result still reaches
			// onSuccessfulUserAdd.
			dialog.setCallback(this);
		}
	}

	private void setListenerOnUserAuthenticationDialog(Bundle savedInstanceState) {

		String tag = "com.tordaro.blue.DIALOG_USER_AUTHENTICATION";
		// The tag must match the one passed to show in showAuthenticationDialog, or the restored
		// dialog is not found.
		if (savedInstanceState.getBoolean(tag)) {

			AuthenticateDialog dialog = (AuthenticateDialog) mActivity.getFragmentManager()
					.findFragmentByTag(tag);

			dialog.setCallback(this);
		}
	}

	// ================
	// Broadcast Update
	// ================
	/**
	 * Registers the {@link BroadcastReceiver} with an {@link IntentFilter} for service, user and
	 * cap updates
	 */
	private void registerReceiver() {

		// The four actions here must stay in step with the branches in onReceive. An action left
		// out here never arrives, and an action left out of onReceive is received but ignored.
		IntentFilter intentFilter = new IntentFilter();

		// Services
		intentFilter
				.addAction("com.tordaro.blue.ACTION_BT_SERVICE_HELPER_CONNECTED");

		// Devices
		intentFilter.addAction("ACTION_USER_SERVICE_UPDATED");
		intentFilter.addAction("com.tordaro.blue.ACTION_CAP_UPDATED");
		intentFilter.addAction("com.tordaro.blue.ACTION_CAPS_POPULATED");

		ZLog.DEBUG(TAG, "createFilter(): this.mActivity instance = " + this.mActivity
				+ ", mBroadcastReceiver instance = " + this.mBroadcastReceiver);

		TordaroApplication.getContext().registerReceiver(this.mBroadcastReceiver, intentFilter);
	}

	/**
	 * Unregisters the receiver registered by {@link #registerReceiver()}; called in
	 * {@link #onPause()}
	 */
	private void unregisterReceiver() {

		ZLog.DEBUG(TAG, "unregisterReceiver(): this.mActivity instance = " + this.mActivity
				+ ", mBroadcastReceiver instance = " + this.mBroadcastReceiver);

		// Unregistering a receiver that is not registered throws IllegalArgumentException, for
		// example when onPause runs twice without an onResume between them. Catching it keeps that
		// case from crashing.
		try {
			TordaroApplication.getContext().unregisterReceiver(this.mBroadcastReceiver);
		} catch (IllegalArgumentException ex) {
			ZLog.INFO(TAG, "unregisterReceiver(): broadcast receiver already unregistered?");
		}
	}

	/** Reloads and sorts the caps from the service, then refreshes the list */
	private void refreshCaps() {
		// If the service is not connected, the old list is kept, and the
		// ACTION_BT_SERVICE_HELPER_CONNECTED broadcast triggers a reload later.
		if (mService.isServiceConnected()) {
			mCapDTOs = mService.getCapDTOs(true);
			Collections.sort(mCapDTOs, new DrawerCapComparator());
			notifyDataSetChanged();

		} else {
			ZLog.WARNING(TAG, "Cannot onSoftRefresh caps - BTServiceHelper is not yet connected");
		}
	}

	// ==================
	// Adapter Base
	// ==================
	@Override
	public int getCount() {
		// Menu entries come first, then caps. With extras {CHANGE_VIEW} there are 7 + 1 + 1 = 9
		// menu entries, so 3 caps give 12 rows.
		return mMenuItems.size() + mCapDTOs.size();
	}

	@Override
	public Object getItem(int position) {
		// Continuing that example, position 10 is not below 9, so it maps to cap index 10 - 9 = 1.
		if (position < mMenuItems.size()) {
			return mMenuItems.get(position);
		} else {
			return mCapDTOs.get(position - mMenuItems.size());
		}
	}

	@Override
	public long getItemId(int position) {
		// An Integer's hashCode is its value, so menu ids become row ids. Both DIVIDER rows get id
		// 0, and cap rows use CapDTO.hashCode.
		return getItem(position).hashCode();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		Object item = getItem(position);

		// The two lists hold only Integer and CapDTO objects, so the null branch is reached only
		// if some other type is added to them.
		if (item instanceof Integer) {
			return getViewMenuItem((Integer) item, position, convertView, parent);
		} else if (item instanceof CapDTO) {
			return getViewCap((CapDTO) item, position, convertView, parent);
		} else {
			return null;
		}
	}

	// ==================
	// Views
	// ==================
	private View getViewMenuItem(final Integer id, int position, View convertView, ViewGroup parent) {

		// convertView is never reused, so each call inflates a new row. This keeps the click
		// listeners and state bound to the right item.
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View view;

		if (id.equals(DIVIDER)) {

			/** Divider row */
			view = inflater.inflate(R.layout.row_drawer_divider, parent, false);

		} else if (id.equals(AUTH)) {

			/** Authentication/login row */
			view = getViewAuth(inflater, position, convertView, parent);

		} else {

			/** Menu item row */
			view = inflater.inflate(R.layout.row_drawer_menu_item, parent, false);
			TextView tvName = (TextView) view.findViewById(R.id.tvName);

			/** Set title */
			String title = "";

			// Every id is checked in turn, and an id that matches none of these leaves the title
			// empty.
			if (id.equals(SETTINGS)) {
				tvName.setEnabled(true);
				title = mActivity.getString(R.string.nav_drawer_settings);
			}

			if (id.equals(CHANGE_VIEW)) {
				// isGridView defaults to true, so with no saved preference the row offers "show as
				// list".
				title = (isGridView()
						? mActivity.getString(R.string.nav_drawer_show_as_list)
						: mActivity.getString(R.string.nav_drawer_show_as_grid));
			}

			if (id.equals(HELP)) {
				title = mActivity.getString(R.string.nav_drawer_help);
			}

			if (id.equals(INVENTORY)) {
				title = mActivity.getString(R.string.nav_drawer_inventory);
			}

			if (id.equals(HOME)) {
				title = mActivity.getString(R.string.nav_drawer_home);
			}
			if (id.equals(SHOP)) {
				title = mActivity.getString(R.string.nav_drawer_shop);
			}

			tvName.setText(title);

			/** Clicks */
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Each navigation branch first checks whether the drawer already sits in the
					// target activity. If it does, the drawer is only closed, so the same screen
					// is not started again.
					Context context = mActivity;

					// Set click function and start activity
					if (id.equals(HOME)) {
						if (context instanceof MainActivity) {
							mListener.closeDrawer();

						} else {
							Intent intent = new Intent(context, MainActivity.class);
							// CLEAR_TOP brings an existing instance of the target to the front and
							// finishes the activities above it in the task, which stops the back
							// stack from growing on repeated navigation.
							intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
						}
					} else if (id.equals(INVENTORY)) {
						if (context instanceof InventoryListActivity) {
							mListener.closeDrawer();

						} else {
							Intent intent = new Intent(context, InventoryListActivity.class);
							intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
						}
					} else if (id.equals(SHOP)) {
						if (context instanceof ShoppingBasketActivity) {
							mListener.closeDrawer();

						} else {
							Intent intent = new Intent(context, ShoppingBasketActivity.class);
							intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// The extra opens ShoppingBasketActivity on its basket page.
							intent.putExtra("com.tordaro.blue.extra_view_pager_page_id",
									ShoppingBasketActivity.VIEW_PAGER_ID_BASKET);
							context.startActivity(intent);
						}

					} else if (id.equals(HELP)) {
						mListener.showHelpDialog();

					} else if (id.equals(SETTINGS)) {
						if (context instanceof PreferencesActivity) {
							mListener.closeDrawer();

						} else {
							Intent intent = new Intent(context, PreferencesActivity.class);
							intent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// NO_HISTORY keeps the preferences screen out of the back stack once
							// the user leaves it.
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							context.startActivity(intent);
						}
					} else if (id.equals(CHANGE_VIEW)) {
						mMainActivityListener.changeLayout();
						// The redraw re-reads isGridView, so the row title flips to match the new
						// layout.
						notifyDataSetChanged();
					}
				}
			});
		}

		return view;
	}

	// ==================
	// Views
	// ==================
	private View getViewAuth(LayoutInflater inflater, int position, View convertView,
			ViewGroup parent) {

		// The login row reads UserManager fresh on each call, so logging in or out only needs
		// notifyDataSetChanged to update it.
		View view = inflater.inflate(R.layout.row_drawer_auth, parent, false);

		final Button btnAuthenticate = (Button) view.findViewById(R.id.btnAuthenticate);
		final Button btnLogout = (Button) view.findViewById(R.id.btnLogout);
		final Button btnCreate = (Button) view.findViewById(R.id.btnCreate);
		final Spinner spinnerUser = (Spinner) view.findViewById(R.id.spinnerUsers);
		final TextView tvUser = (TextView) view.findViewById(R.id.tvUserLabel);

		/** Username spinner */
		ArrayAdapter<UserDTO> spinnerArrayAdapter = new ArrayAdapter<>(mActivity, R.layout.spinner_item,
				UserManager.getInstance().getAllUsers());
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinnerUser.setAdapter(spinnerArrayAdapter);

		/** Update UI based on state */
		UserDTO authUser = UserManager.getInstance().getAuthenticatedUser();
		if (authUser != null) { // Someone is logged in

			ZLog.DEBUG(TAG, "updateAuthViews(): User " + authUser + " is logged in");

			// The spinner entries are matched to the logged-in user with equals. If none matches,
			// the spinner keeps its default selection.
			for (int i = 0; i < spinnerArrayAdapter.getCount(); i++) {
				UserDTO user = spinnerArrayAdapter.getItem(i);

				if (user.equals(authUser)) {
					spinnerUser.setSelection(i);
					break;
				}
			}
			// The spinner is locked while someone is logged in, so the shown user cannot change
			// until logout.
			spinnerUser.setEnabled(false);
			btnAuthenticate.setVisibility(View.GONE);
			btnLogout.setVisibility(View.VISIBLE);
			tvUser.setText(R.string.label_logged_in_as);
			view.setBackgroundColor(ContextCompat.getColor(this.mActivity, R.color.user_logged_in));
			if (mJustLoggedIn) {
				Toast.makeText(mActivity, mActivity.getString(R.string.label_logged_in_as) + " " + authUser.name, Toast.LENGTH_LONG)
						.show();
				mJustLoggedIn = false;
			}

		} else { // Noone is logged in

			ZLog.DEBUG(TAG, "updateAuthViews(): No users logged in");

			spinnerUser.setEnabled(true);
			btnAuthenticate.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.GONE);
			// With no users in the list, getSelectedItem returns null, so the login button stays
			// disabled until a user is added with btnCreate.
			btnAuthenticate.setEnabled(spinnerUser.getSelectedItem() != null);
			tvUser.setText(R.string.label_login_as);
			view.setBackgroundColor(ContextCompat.getColor(this.mActivity, R.color.grey_light));

			ZLog.DEBUG(TAG, "updateAuthViews(): Number of users in Spinner adapter = "
					+ spinnerArrayAdapter.getCount());
		}

		// Listeners
		final View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int viewId = v.getId();

				// A single listener serves all three buttons and branches on the id of the clicked
				// view.
				if (viewId == R.id.btnAuthenticate) {
					UserDTO user = (UserDTO) spinnerUser.getSelectedItem();

					// The user is checked for null again because the spinner selection can be
					// empty when the button is clicked.
					if (user != null) {
						showAuthenticationDialog(user);
					}

				} else if (viewId == R.id.btnLogout) {
					UserManager.getInstance().logout();
					// Logout takes effect here, while login takes effect in
					// authenticationSucceeded after the dialog reports success.
					notifyDataSetChanged();

				} else if (viewId == R.id.btnCreate) {
					showDialogAddUser();

				} else {
					ZLog.ERROR(TAG, "Unhandled click event from view [id=" + viewId + "]: "
							+ v.toString());
				}
			}
		};

		btnAuthenticate.setOnClickListener(onClickListener);
		btnLogout.setOnClickListener(onClickListener);
		btnCreate.setOnClickListener(onClickListener);

		return view;
	}

	// ==================
	// Views - Cap
	// ==================
	private View getViewCap(final CapDTO capDTO, int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.row_drawer_cap, parent, false);

		final ImageButton imgHide = (ImageButton) view.findViewById(R.id.ibVisible);

		/** Set title */
		if (capDTO.displayName != null) {
			// A null displayName means the name is not known yet. The row then shows an
			// indeterminate progress bar in place of the text until a cap update refreshes the
			// list.
			showCapName(view, capDTO);
		} else {
			showWaitingImageForCapName(view);
		}

		// Cap click
		LinearLayout llcap = (LinearLayout) view.findViewById(R.id.llCapName);
		llcap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Show cap
				Context context = mActivity;
				Intent intent = new Intent(context, CapDetailActivity.class);
				// The cap's id is sent under the ".extra_cap_mac" key, which CapDetailActivity
				// must read with that same key.
				intent.putExtra(".extra_cap_mac", capDTO.id);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		// Show/hide
		if (capDTO.hidden) {
			// The icon shows the current hidden state and is set again on every redraw.
			imgHide.setImageDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.ic_hidden));
		} else {
			imgHide.setImageDrawable(ContextCompat.getDrawable(this.mActivity, R.drawable.ic_visible));
		}

		// Hide/show
		imgHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flip boolean and save
				BaseActivity context = mActivity;
				// The flag is flipped on the shared CapDTO object before the save, so the redraw
				// below shows the new icon even while the save is still running.
				capDTO.hidden = !capDTO.hidden;
				CapDAO.getInstance().saveAsync(capDTO);

				// Toast for user
				String message = "'" + capDTO.displayName + "' is now "
						+ (capDTO.hidden ? "hidden" : "visible") + " on the home page";

				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

				// On-screen refresh
				mAdapter.notifyDataSetChanged();
			}
		});

		return view;
	}

	// ==================
	// Views - Cap Name
	// ==================
	private void showCapName(View v, CapDTO capDTO) {
		ZLog.INFO(TAG, "showCapName()");

		// This and showWaitingImageForCapName set the same three views to opposite states, so a
		// row shows either the name or the spinner, never both.
		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		tvName.setText(capDTO.displayName);
		tvName.setVisibility(View.VISIBLE);

		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rlCapName);
		rl.setVisibility(View.GONE);
		ProgressBar progressBar = (ProgressBar) rl.findViewById(R.id.progAwaitingCapName);
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.GONE);
	}

	private void showWaitingImageForCapName(View v) {
		ZLog.INFO(TAG, "showWaitingImageForCapName()");

		TextView tvName = (TextView) v.findViewById(R.id.tvName);
		tvName.setVisibility(View.GONE);

		RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.rlCapName);
		rl.setVisibility(View.VISIBLE);
		// Making the bar indeterminate animates it with no progress value, since no measure of how
		// long the name will take is available.
		ProgressBar progressBar = (ProgressBar) rl.findViewById(R.id.progAwaitingCapName);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
	}

	// ==================
	// Dialogs
	// ==================

	/**
	 * Shows the {@link AuthenticateDialog} with a user preselected
	 * 
	 * @param preselectedUser pre-selected user
	 */
	private void showAuthenticationDialog(UserDTO preselectedUser) {
		// Any previous dialog under the same tag is removed in the same transaction that shows the
		// new one, so only one authentication dialog exists at a time.
		FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();

		Fragment prev = this.mActivity.getFragmentManager()
				.findFragmentByTag("com.tordaro.blue.DIALOG_USER_AUTHENTICATION");

		if (prev != null) {
			ft.remove(prev);
		}

		// This adapter is passed as the callback, so the result arrives in
		// authenticationSucceeded.
		DialogFragment dialogFragment = AuthenticateDialog.newInstance(preselectedUser, this);

		dialogFragment.show(ft, "com.tordaro.blue.DIALOG_USER_AUTHENTICATION");
	}

	/**
	 * Shows the add user dialog, replacing any previous instance
	 */
	public void showDialogAddUser() {
		// This follows the same remove-then-show steps as showAuthenticationDialog, under the
		// add-user tag that setListenerOnAddUserDialog looks up.
		FragmentTransaction ft = this.mActivity.getFragmentManager()
				.beginTransaction();

		Fragment prev = this.mActivity.getFragmentManager()
				.findFragmentByTag("com.tordaro.blue.DIALOG_ADD_USER");

		if (prev != null) {
			ft.remove(prev);
		}

		DialogFragment fragment = AddUserDialog.newInstance(this);

		fragment.show(ft, "com.tordaro.blue.DIALOG_ADD_USER");
	}

	private boolean isGridView() {
		// A missing preference counts as grid view.
		return TordaroApplication.getPrefs().getBoolean("shared_preferences_key_view_grid", true);
	}

}
