package com.tordaro.blue.service;

import android.app.IntentService;
import android.content.Intent;

import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.loader.LoaderInventory;
import com.tordaro.blue.util.ZLog;

/**
 * An {@link IntentService} subclass for executing tasks at application startup.
 */
public class StartupService extends IntentService {
    public static final String TAG = "StartupService";

    // Extra Parameters for the Startup intent
    public static final String EXTRA_SUBSYSTEM_PRODUCT_LIST = "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_PRODUCT_LIST";
    public static final String EXTRA_SUBSYSTEM_PRODUCT_LIST_FILE_ONLY = "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_PRODUCT_LIST_FILE_ONLY";
    public static final String EXTRA_SUBSYSTEM_HELP_FILES = "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_HELP_FILES";
    public static final String EXTRA_SUBSYSTEM_BLUETOOTH = "com.tordaro.blue.service.StartupService.extra.SUBSYSTEM_BLUETOOTH";

    // The Startup Intent Event Name
    public static final String ACTION_STARTUP = "com.tordaro.blue.service.StartupService.action.ACTION_STARTUP";

    // Extra for the inventory filter of the product list
    public static final String EXTRA_SUBSYSTEM_PRODUCT_LIST_INVENTORY_FILTER = "com.tordaro.blue.service.StartupService.extra_inventory_filter";

    // The Startup Completed Intent Event Name
    public static final String ACTION_SUBSYSTEMS_STARTED = "com.tordaro.blue.service.StartupService.action.ACTION_SUBSYSTEMS_STARTED";

    // The subsystem services that StartupService calls
    private final GetProductsServiceImplementation mGetProductsServiceImpl;
    private final GetHelpFilesServiceImplementation mGetHelpFilesServiceImpl;

    // Timeout if Bluetooth subsystem startup takes too long.
    private static final long BT_COMMS_SERVICE_STARTUP_TIMEOUT_MILLIS = 1000;

    // Constructor: create the subsystem service implementations with this service as context
    public StartupService() {
        super("StartupService");
        // The helpers keep this service as their context; they only use it once onHandleIntent
        // runs, after the service is attached.
        mGetProductsServiceImpl = new GetProductsServiceImplementation(this);
        mGetHelpFilesServiceImpl = new GetHelpFilesServiceImplementation(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_STARTUP.equals(action)) {
                // Each subsystem runs only when its extra is set to true; a missing extra means
                // skip it.
                final Boolean doProductList = intent.getBooleanExtra(EXTRA_SUBSYSTEM_PRODUCT_LIST, Boolean.valueOf(false));
                final Boolean doProductListFileOnly = intent.getBooleanExtra(EXTRA_SUBSYSTEM_PRODUCT_LIST_FILE_ONLY, Boolean.valueOf(false));
                final Boolean doHelpFiles = intent.getBooleanExtra(EXTRA_SUBSYSTEM_HELP_FILES, Boolean.valueOf(false));
                final Boolean doBluetooth = intent.getBooleanExtra(EXTRA_SUBSYSTEM_BLUETOOTH, Boolean.valueOf(false));
                String[] inventoryFilter = intent.getStringArrayExtra(EXTRA_SUBSYSTEM_PRODUCT_LIST_INVENTORY_FILTER);
                // If no inventory filter is passed, use all selectors
                if (inventoryFilter == null) {
                    inventoryFilter = LoaderInventory.ALL_SELECTORS;
                }
                // Subsystems run one after another on the worker thread in this order, so help
                // files wait for the product list.
                if (doProductList) {
                    mGetProductsServiceImpl.doService(doProductListFileOnly, inventoryFilter);
                }
                if (doHelpFiles) {
                    mGetHelpFilesServiceImpl.doService();
                }
                if (doBluetooth) {
                    // Wait until connected or until the timeout has passed
                    long start = System.currentTimeMillis();
                    // Polls every 100 ms for up to 1000 ms; if Bluetooth has not connected by
                    // then, startup goes on and finishes anyway.
                    while (!BTServiceHelper.getInstance().isServiceConnected()
                            && System.currentTimeMillis() < start + BT_COMMS_SERVICE_STARTUP_TIMEOUT_MILLIS) {
                        // sleep to avoid busywait loop
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                    // The result of this last check is not used; the completion broadcast goes out
                    // either way.
                    BTServiceHelper.getInstance().isServiceConnected();
                }
                ZLog.DEBUG(TAG, "StartupService complete, sending broadcast " + ACTION_SUBSYSTEMS_STARTED);
                // Sent even if a subsystem failed or Bluetooth timed out, so it marks that startup
                // has finished, not that it succeeded.
                sendBroadcast(new Intent(ACTION_SUBSYSTEMS_STARTED));
            }
        }
    }

}
