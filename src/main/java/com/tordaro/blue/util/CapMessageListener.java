/*
 * Turns the broadcasts a screen listens for into typed callbacks. addFilterActions adds every cap
 * action to the MessageListener filter. After calling the superclass handler, onReceiveBroadcast
 * compares the action against each constant and calls the matching hook with the broadcast's cap
 * id. Subclasses must implement the update, state and reading hooks. The other hooks are empty
 * and, like both overrides, marked @CallSuper, so overriders must call up.
 */
package com.tordaro.blue.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;

/**
 * A MessageListener that also receives the cap broadcasts (updates, state, readings, alarms,
 * logging, battery) for one cap, or for every cap when capId is null.
 */
public abstract class CapMessageListener extends MessageListener {
    private static final String ACTION_CAP_UPDATED = "com.tordaro.blue.ACTION_CAP_UPDATED";
    private static final String ACTION_READING_RECEIVED = "com.tordaro.blueACTION_READING_RECEIVED";
    private static final String ACTION_READING_BATTERY = "com.tordaro.blueACTION_READING_BATTERY";
    private static final String ACTION_CAPS_POPULATED = "com.tordaro.blue.ACTION_CAPS_POPULATED";
    private static final String ACTION_ALARMS_POPULATED = "com.tordaro.blue.ACTION_ALARMS_POPULATED";
    private static final String ACTION_LOG_ROW_RECEIVED = "com.tordaro.blue.ACTION_LOG_ROW_RECEIVED";
    private static final String ACTION_LOGGING_ENDED = "com.tordaro.blue.ACTION_LOGGING_ENDED";

    /**
     * Every entry both joins the filter and routes to onCapStateChange, so a new state action only
     * needs an entry here.
     */
    private static final String[] CAP_STATE_ACTIONS = {
            ".ACTION_CAP_OPERATION_STATE_CHANGED",
            ".ACTION_CAP_RANGE_STATE_CHANGED",
            "com.tordaro.blue.ACTION_GATT_CONNECTING",
            "com.tordaro.blue.ACTION_GATT_CONNECTED",
            "com.tordaro.blue.ACTION_GATT_DISCONNECTED",
            "com.tordaro.blue.ACTION_GATT_DISCONNECTED_WITH_ERROR",
            "com.tordaro.blue.ACTION_CAP_POWER_ON",
            "com.tordaro.blue.ACTION_CAP_POWER_OFF",
            "com.tordaro.blue.ACTION_CAP_IN_RANGE",
            "com.tordaro.blue.ACTION_CAP_OUT_OF_RANGE"};

    /**
     * Every entry routes to onAlarmModified, as ACTION_ALARMS_POPULATED does, but only for the
     * matching cap.
     */
    private static final String[] ALARM_ACTIONS = {
            "com.tordaro.blue.ACTION_ALARM_ADDED",
            "com.tordaro.blue.ACTION_ALARM_MODIFIED",
            "com.tordaro.blueACTION_ALARM_TRIGGERED",
            "com.tordaro.blueACTION_ALARM_CLEAR"};

    /**
     * Null means every cap. Otherwise only broadcasts whose cap id equals this one reach the cap
     * hooks.
     */
    private final Long capId;

    public CapMessageListener(Context context, Long capId) {
        super(context);
        this.capId = capId;
    }

    protected abstract void onCapUpdated(Long capId);

    protected abstract void onCapStateChange(Long capId);

    protected abstract void onReadingReceived(Long capId);

    @CallSuper
    protected void onCapsPopulated() {
    }

    @CallSuper
    protected void onAlarmModified(Long capId) {
    }

    @CallSuper
    protected void onLogReadingReceived(Intent intent) {
    }

    @CallSuper
    protected void onLogEnd(Long capId) {
    }

    @CallSuper
    protected void onBatteryReadingReceived(Long capId) {
    }

    /**
     * Runs inside the MessageListener constructor, before capId is set, so it must not read it.
     */
    @CallSuper
    @Override
    protected IntentFilter addFilterActions(IntentFilter filter) {
        // Keeps the superclass actions so its own broadcasts still arrive.
        super.addFilterActions(filter);
        filter.addAction(ACTION_CAP_UPDATED);
        filter.addAction(ACTION_READING_RECEIVED);
        filter.addAction(ACTION_READING_BATTERY);
        filter.addAction(ACTION_CAPS_POPULATED);
        filter.addAction(ACTION_ALARMS_POPULATED);
        filter.addAction(ACTION_LOG_ROW_RECEIVED);
        filter.addAction(ACTION_LOGGING_ENDED);
        for (String action : CAP_STATE_ACTIONS) {
            filter.addAction(action);
        }
        for (String action : ALARM_ACTIONS) {
            filter.addAction(action);
        }
        return filter;
    }

    /**
     * The two "populated" broadcasts carry no cap id and reach every listener; the others reach
     * only the listener for their cap (or the one for all caps).
     */
    @CallSuper
    @Override
    protected void onReceiveBroadcast(Long capMac, String action, Intent intent) {
        // Called first so the superclass sees every action, including the cap ones.
        super.onReceiveBroadcast(capMac, action, intent);

        // The two populated actions are tested before the cap test, so they reach listeners for
        // any cap.
        if (action.equals(ACTION_CAPS_POPULATED)) {
            onCapsPopulated();
        } else if (action.equals(ACTION_ALARMS_POPULATED)) {
            onAlarmModified(capMac);
        } else if (capId == null || capId.equals(capMac)) {
            if (action.equals(ACTION_CAP_UPDATED)) {
                onCapUpdated(capMac);
            } else if (action.equals(ACTION_READING_RECEIVED)) {
                onReadingReceived(capMac);
            } else if (action.equals(ACTION_READING_BATTERY)) {
                onBatteryReadingReceived(capMac);
            } else if (action.equals(ACTION_LOG_ROW_RECEIVED)) {
                // Passes the whole intent, not the cap id, so the hook gets everything the
                // broadcast carries.
                onLogReadingReceived(intent);
            } else if (action.equals(ACTION_LOGGING_ENDED)) {
                onLogEnd(capMac);
            } else if (contains(CAP_STATE_ACTIONS, action)) {
                onCapStateChange(capMac);
            } else if (contains(ALARM_ACTIONS, action)) {
                onAlarmModified(capMac);
            }
        }
    }

    /**
     * Exact, case-sensitive match against each entry; returns false for an empty array.
     */
    private static boolean contains(String[] actions, String action) {
        for (String a : actions) {
            if (a.equals(action)) {
                return true;
            }
        }
        return false;
    }
}
