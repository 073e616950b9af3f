/*
 * Holds app-wide state in static fields that onCreate fills: the context, a private preferences
 * store and the power wake locks. The static getters and wake-lock methods must not be called
 * before onCreate runs. Lifecycle callbacks track which activity is resumed, and static flags hold
 * the alarm screen and notification visibility. wakeDevice turns the screen on with a full wake
 * lock, which stays held until a later onSystemTick finds the screen on and releases it.
 */
package com.tordaro.blue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatDelegate;

import com.tordaro.blue.accounts.UserManager;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.List;

public class TordaroApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static final String TAG = TordaroApplication.class.getSimpleName();
	private static SharedPreferences mPrefs;
	private static Context mContext;
	private static boolean mAlarmActivityVisible;
	/**
	 * Ids of alarm notifications marked visible; duplicates are kept, and remove drops only one
	 * occurrence.
	 */
	private static List<Integer> mVisibleAlarmNotificationIds = new ArrayList<>();

	/**
	 * Set on resume and cleared on pause, so it is null while no activity is in the foreground.
	 */
	private static Activity mActivity;

	public static Context getContext() {
		return mContext;
	}

	public static Activity getForegroundActivity() {
		return mActivity;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		ZLog.INFO(TAG, "TEST: Creating Tordaro Application");
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// Opened in private mode; getPrefs returns null until this line has run.
		mPrefs = getSharedPreferences("shared_preferences_name_tordaro", MODE_PRIVATE);
		// Registering itself makes the resume and pause callbacks below maintain mActivity.
		TordaroApplication.this.registerActivityLifecycleCallbacks(this);

		// Calls getInstance on both singletons during startup; the results are not kept.
		GlobalPreferences.getInstance();
		UserManager.getInstance();
		createWakeLocks();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// attachBaseContext runs before onCreate, so classes in extra dex files can be loaded by
		// the time onCreate runs.
		MultiDex.install(this);
	}

	public static SharedPreferences getPrefs() {
		return mPrefs;
	}

	public static boolean isAlarmActivityVisible() {
		return mAlarmActivityVisible;
	}

	public static void setAlarmActivityAsVisible() {
		mAlarmActivityVisible = true;
	}

	public static void setAlarmActivityAsGone() {
		mAlarmActivityVisible = false;
	}

	public static void addVisibleNotification(Integer notificationId) {
		mVisibleAlarmNotificationIds.add(notificationId);
	}

	public static void removeVisibleNotification(Integer notificationId) {
		// The Integer argument selects List.remove(Object), so the id is removed by value and not
		// treated as an index.
		mVisibleAlarmNotificationIds.remove(notificationId);
	}

	public static boolean isAlarmNotificationVisible(Integer notificationId) {
		return mVisibleAlarmNotificationIds.contains(notificationId);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		mActivity = null;
	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	private static PowerManager mPowerManager;
	private static PowerManager.WakeLock mFullWakeLock;
	private static PowerManager.WakeLock mPartialWakeLock;

	public static boolean isScreenOn() {
		// Reads mPowerManager, which createWakeLocks sets during onCreate.
		return mPowerManager.isScreenOn();
	}

	public static void onSystemTick() {
		checkDeviceIsAwake();
	}

	private void createWakeLocks() {
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP makes acquiring this lock turn the screen on, not just keep it on.
		mFullWakeLock = mPowerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK |
				PowerManager.ACQUIRE_CAUSES_WAKEUP), "Loneworker - FULL WAKE LOCK");
		mPartialWakeLock = mPowerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "Loneworker - PARTIAL WAKE LOCK");
		// Not reference-counted: one release frees a lock however often it was acquired.
		mFullWakeLock.setReferenceCounted(false);
		mPartialWakeLock.setReferenceCounted(false);
	}

	public static void wakeDevice() {
		// Held until checkDeviceIsAwake sees the screen on and releases it.
		mFullWakeLock.acquire();
	}

	// Releases the wake locks once the screen is on, otherwise keeps the CPU running.
	private static void checkDeviceIsAwake() {
		if (mPowerManager.isScreenOn()) {
			if (mFullWakeLock.isHeld()) {
				mFullWakeLock.release();
			}
			if (mPartialWakeLock.isHeld()) {
				mPartialWakeLock.release();
			}
		} else {
			// Acquired on every tick while the screen is off, and released once the screen is on.
			mPartialWakeLock.acquire();
		}
	}
}
