/*
 * Abstract base for objects that react to app-wide broadcasts: building one registers a receiver
 * on the given context for a fixed set of action strings. Each received intent is routed by its
 * action to a matching overridable hook. Subclasses add actions by overriding addFilterActions and
 * add handling by overriding onReceiveBroadcast or the hooks, calling super in each. The receiver
 * stays registered until destroy is called.
 */
package com.tordaro.blue.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.CallSuper;

public abstract class MessageListener {
    private Context context;
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private boolean subsystemsStarted;

    /**
     * Registration happens inside the constructor, so any subclass override of addFilterActions
     * runs before the subclass's own field initializers and constructor body.
     */
    public MessageListener(Context context) {
        this.context = context;
        applyBroadcastReceiver();
    }

    /**
     * Undoes the registration made in the constructor; call it when the owner goes away so the
     * context stops holding the receiver.
     */
    public void destroy() {
        TordaroHelper.unregisterReceiverIfRegistered(receiver, context);
    }

    @CallSuper
    protected IntentFilter addFilterActions(IntentFilter filter) {
        filter.addAction("com.tordaro.blue.service.StartupService.action.ACTION_SUBSYSTEMS_STARTED");

        filter.addAction("com.tordaro.blue.ACTION_BT_SERVICE_HELPER_CONNECTED");

        filter.addAction("ACTION_GLOBAL_PREFERENCES_UPDATED");

        filter.addAction("ACTION_USER_SERVICE_UPDATED");

        filter.addAction("com.tordaro.blue.ACTION_UPDATE_BASKET_SUCCESS");

        filter.addAction("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_STARTED");
        filter.addAction("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_SUCCESS");
        filter.addAction("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_FAILED");

        filter.addAction("com.tordaro.blue.ACTION_BLUETOOTH_ERROR");
        filter.addAction("com.tordaro.blue.ACTION_BLUETOOTH_ON");
        filter.addAction("com.tordaro.blue.ACTION_BLUETOOTH_OFF");
        filter.addAction("com.tordaro.blue.ACTION_BLUETOOTH_PERMISSION_REQUIRED");
        filter.addAction("com.tordaro.blue.ACTION_LOCATION_SERVICES_REQUIRED");

        filter.addAction("com.tordaro.blue.ACTION_STARTER_PH_BUFFERS_SUCCESS");
        filter.addAction("com.tordaro.blue.ACTION_STARTER_DO_ENVIRONMENTS_SUCCESS");
        return filter;
    }

    protected abstract void onGlobalPreferencesUpdated();

    protected abstract void onUserServiceUpdated();

    @CallSuper
    protected void onLocationServicesRequired() {

    }

    @CallSuper
    protected void onBluetoothPermissionRequired() {
    }

    @CallSuper
    protected void onBluetoothOn() {

    }

    @CallSuper
    protected void onBluetoothOff() {

    }

    @CallSuper
    protected void onBluetoothError() {

    }

    @CallSuper
    protected void onStarterDOEnvironmentsAdd() {

    }

    @CallSuper
    protected void onStarterBuffersAdd() {

    }

    @CallSuper
    protected void onGetProductsChanged() {

    }

    @CallSuper
    protected void onGetProductsStarted() {

    }

    /**
     * Only hook that gets the intent, so a handler can read extras from the basket update.
     */
    @CallSuper
    protected void onBasketUpdated(Intent intent) {
    }

    @CallSuper
    protected void onBTServiceHelperConnected() {

    }

    @CallSuper
    protected void onReceiveBroadcast(Long capMac, String action, Intent intent) {
        if (action.equals("com.tordaro.blue.service.StartupService.action.ACTION_SUBSYSTEMS_STARTED")) {
            onSubsystemsStarted();
        } else if (action.equals("com.tordaro.blue.ACTION_BT_SERVICE_HELPER_CONNECTED")) {
            onBTServiceHelperConnected();
        } else if (action.equals("ACTION_GLOBAL_PREFERENCES_UPDATED")) {
            onGlobalPreferencesUpdated();
        } else if (action.equals("ACTION_USER_SERVICE_UPDATED")) {
            onUserServiceUpdated();
        } else if (action.equals("com.tordaro.blue.ACTION_UPDATE_BASKET_SUCCESS")) {
            onBasketUpdated(intent);
        } else if (action.equals("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_STARTED")) {
            onGetProductsStarted();
        } else if (action.equals("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_SUCCESS")) {
            // Success and failure both reach the same hook, so it fires when a product fetch ends
            // either way and cannot tell the two apart.
            onGetProductsChanged();
        } else if (action.equals("com.tordaro.blue.ACTION_NETWORK_GET_PRODUCTS_FAILED")) {
            onGetProductsChanged();
        } else if (action.equals("com.tordaro.blue.ACTION_STARTER_PH_BUFFERS_SUCCESS")) {
            onStarterBuffersAdd();
        } else if (action.equals("com.tordaro.blue.ACTION_STARTER_DO_ENVIRONMENTS_SUCCESS")) {
            onStarterDOEnvironmentsAdd();
        } else if (action.equals("com.tordaro.blue.ACTION_BLUETOOTH_ON")) {
            onBluetoothOn();
        } else if (action.equals("com.tordaro.blue.ACTION_BLUETOOTH_OFF")) {
            onBluetoothOff();
        } else if (action.equals("com.tordaro.blue.ACTION_BLUETOOTH_ERROR")) {
            onBluetoothError();
        } else if (action.equals("com.tordaro.blue.ACTION_BLUETOOTH_PERMISSION_REQUIRED")) {
            onBluetoothPermissionRequired();
        } else if (action.equals("com.tordaro.blue.ACTION_LOCATION_SERVICES_REQUIRED")) {
            onLocationServicesRequired();
        }
    }

    @CallSuper
    protected void onSubsystemsStarted() {
        // Records that the startup action has arrived.
        subsystemsStarted = true;
    }

    private void applyBroadcastReceiver() {
        TordaroHelper.unregisterReceiverIfRegistered(receiver, context);

        // The filter is built fresh each time, starting from an empty one, so only the actions
        // added through addFilterActions are matched.
        filter = addFilterActions(new IntentFilter());

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When the intent has no such extra the default -1 is returned, so capMac is -1
                // rather than null for broadcasts that are not tied to a device.
                Long capMac = intent.getLongExtra(".extra_cap_mac", -1L);
                onReceiveBroadcast(capMac, action, intent);
            }
        };
        context.registerReceiver(receiver, filter);
    }
}
