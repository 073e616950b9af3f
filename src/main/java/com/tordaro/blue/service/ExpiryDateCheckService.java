/*
 * Warns by system notification about inventory items that have expired or will expire within seven
 * days. Each run of onHandleIntent, on the IntentService worker thread, broadcasts a start intent,
 * checks every non-deleted item of six kinds against one shared current date, then broadcasts
 * success. Each item in range gets a builder whose message is chosen from the day count.
 * showNotification attaches a tap target that opens the item's detail screen and, for all kinds
 * except dilutions, a re-order action that opens the shopping basket.
 */
package com.tordaro.blue.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.tordaro.blue.R;
import com.tordaro.blue.activities.InventoryItemActivity;
import com.tordaro.blue.activities.ShoppingBasketActivity;
import com.tordaro.blue.database.BufferDAO;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDAO;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ElectrodeSolutionDAO;
import com.tordaro.blue.database.ElectrodeSolutionDTO;
import com.tordaro.blue.database.SpecificationCoreDTO;
import com.tordaro.blue.database.StandardDAO;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardInstanceDAO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDAO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.util.TordaroHelper;

import java.util.Date;

public class ExpiryDateCheckService extends IntentService {
    /**
     * Broadcast actions that listeners can register for to follow a run; onHandleIntent sends the
     * started and success ones.
     */
    public static final String ACTION_EXPIRY_DATE_CHECK_STARTED = "com.tordaro.blue.ACTION_EXPIRY_DATE_CHECK_STARTED";
    public static final String ACTION_EXPIRY_DATE_CHECK_SUCCESS = "com.tordaro.blue.ACTION_EXPIRY_DATE_CHECK_SUCCESS";
    public static final String ACTION_EXPIRY_DATE_CHECK_FAILED = "com.tordaro.blue.ACTION_EXPIRY_DATE_CHECK_FAILED";
    public static final String AUTHORITY = "com.tordaro.blue";
    private static final String TAG = "ExpiryDateCheckService";
    // Warning for expiry dates this number of days before expiry:
    private static final int EXPIRY_WARNING_DAYS = 7;

    public ExpiryDateCheckService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendBroadcast(new Intent(ACTION_EXPIRY_DATE_CHECK_STARTED));
        // The one Date taken here is passed to all six checks, so every item is measured against
        // the same moment even if the run crosses midnight.
        Date today = new Date();

        alertExpiredElectrodes(today);
        alertExpiredBuffers(today);
        alertExpiredStandards(today);
        alertExpiredDilutions(today);
        alertExpiredElectrodeSolutions(today);
        alertExpiredZeroSolutions(today);

        sendBroadcast(new Intent(ACTION_EXPIRY_DATE_CHECK_SUCCESS));
    }

    //region expiry notification checks
    private void alertExpiredElectrodes(Date today) {
        for (ElectrodeDTO dto : ElectrodeDAO.getInstance().getAllNotDeleted()) {
            int days = TordaroHelper.getDaysBetweenDates(today, dto.expiry);
            // Negative day counts also pass this test, so items that have already expired are
            // notified again on every run. For example, 8 days gives no notification, while 7, 0
            // and -3 all do.
            if (days <= EXPIRY_WARNING_DAYS) {
                defineNotificationElectrode(dto, days);
            }
        }
    }

    private void alertExpiredBuffers(Date today) {
        for (BufferDTO dto : BufferDAO.getInstance().getAllNotDeleted()) {
            int days = TordaroHelper.getDaysBetweenDates(today, dto.expiry);
            if (days <= EXPIRY_WARNING_DAYS) {
                defineNotificationBuffer(dto, days);
            }
        }
    }

    private void alertExpiredStandards(Date today) {
        for (StandardDTO dto : StandardDAO.getInstance().getAllNotDeleted()) {
            int days = TordaroHelper.getDaysBetweenDates(today, dto.expiry);
            if (days <= EXPIRY_WARNING_DAYS) {
                defineNotificationStandard(dto, days);
            }
        }
    }

    private void alertExpiredDilutions(Date today) {
        for (StandardInstanceDTO dto : StandardInstanceDAO.getInstance().getAllNotDeleted()) {
            int days = TordaroHelper.getDaysBetweenDates(today, dto.expiry);
            if (days <= EXPIRY_WARNING_DAYS) {
                defineNotificationDilution(dto, days);
            }
        }
    }

    private void alertExpiredZeroSolutions(Date today) {
        for (ZeroSolutionDTO dto : ZeroSolutionDAO.getInstance().getAllNotDeleted()) {
            int days = TordaroHelper.getDaysBetweenDates(today, dto.expiry);
            if (days <= EXPIRY_WARNING_DAYS) {
                defineNotificationZeroSolution(dto, days);
            }
        }
    }

    private void alertExpiredElectrodeSolutions(Date today) {
        for (ElectrodeSolutionDTO dto : ElectrodeSolutionDAO.getInstance().getAllNotDeleted()) {
            int days = TordaroHelper.getDaysBetweenDates(today, dto.expiry);
            if (days <= EXPIRY_WARNING_DAYS) {
                defineNotificationElectrodeSolution(dto, days);
            }
        }
    }
    //endregion

    private String getExpiryNotificationString(int days, String itemName) {
        String message = null;
        // Picks one of three strings by range: days = -2 reads as expired, days = 0 as expiring
        // after today, and days = 5 passes both the name and 5 into the counted message.
        if (days < 0) {
            message = getString(R.string.item_name_has_expired, itemName);
        } else if (days < 1) {
            message = getString(R.string.item_name_expires_after_today, itemName);
        } else {
            message = getString(R.string.item_name_expires_in_x_days, itemName, days);
        }

        return message;
    }

    //region define notification information
    private void defineNotificationElectrode(ElectrodeDTO obj, int days) {
        NotificationCompat.Builder builder = createBuilder(obj.displayName, days);
        showNotification(builder, obj, obj.specification.core, true);
    }

    private void defineNotificationBuffer(BufferDTO obj, int days) {
        NotificationCompat.Builder builder = createBuilder(obj.displayName, days);
        showNotification(builder, obj, obj.specification.core, true);
    }

    private void defineNotificationStandard(StandardDTO obj, int days) {
        NotificationCompat.Builder builder = createBuilder(obj.displayName, days);
        showNotification(builder, obj, obj.specification.core, true);
    }

    /**
     * allowReorder is false here, so dilution notifications get no re-order action.
     */
    private void defineNotificationDilution(StandardInstanceDTO obj, int days) {
        NotificationCompat.Builder builder = createBuilder(obj.displayName, days);
        // Pass the core, not dilution specification
        showNotification(builder, obj, obj.standard.specification.core, false);
    }

    private void defineNotificationElectrodeSolution(ElectrodeSolutionDTO obj, int days) {
        NotificationCompat.Builder builder = createBuilder(obj.displayName, days);
        showNotification(builder, obj, obj.specification.core, true);
    }

    private void defineNotificationZeroSolution(ZeroSolutionDTO obj, int days) {
        NotificationCompat.Builder builder = createBuilder(obj.displayName, days);
        showNotification(builder, obj, obj.specification.core, true);
    }
    //endregion

    //region creating and showing the notification
    private NotificationCompat.Builder createBuilder(String name, int days) {
        // Every expiry notification uses the app icon and the app name as its title; only the text
        // differs per item.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getExpiryNotificationString(days, name));
    }

    private void showNotification(NotificationCompat.Builder builder, DataTransferObject dto, SpecificationCoreDTO specificationCore, boolean allowReorder) {
        // The notification id comes from the item's class and id, so a later check for the same
        // item replaces its notification, and no other item's.
        int notificationId = (dto.getClass().getName() + dto.id).hashCode();
        // Tapping the notification opens the item detail activity, with the item itself passed as
        // the extra.
        Intent detailIntent = new Intent(this, InventoryItemActivity.class);
        detailIntent.putExtra("com.tordaro.blue.extra_object", dto);
        // Puts the detail activity's declared parent activities beneath it, so Back from the
        // opened screen goes into the app rather than out of it.
        TaskStackBuilder stackBuilderDetail = TaskStackBuilder.create(this);
        stackBuilderDetail.addParentStack(InventoryItemActivity.class);
        stackBuilderDetail.addNextIntent(detailIntent);
        // Using the notification id as the request code keeps each item's PendingIntent separate.
        // With one shared code, intents for the same activity would match, and FLAG_UPDATE_CURRENT
        // would overwrite earlier items' extras with the latest.
        PendingIntent detailPendingIntent = stackBuilderDetail.getPendingIntent(notificationId,PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(detailPendingIntent);

        // Add the re-order action, if item can be re-ordered:
        if (allowReorder) {
            Intent reorderIntent = new Intent(this, ShoppingBasketActivity.class);
            // The re-order screen gets the specification core, not the item, and opens on the
            // basket page of its view pager.
            reorderIntent.putExtra("com.tordaro.blue.extra_object", specificationCore);
            reorderIntent.putExtra("com.tordaro.blue.extra_view_pager_page_id", ShoppingBasketActivity.VIEW_PAGER_ID_BASKET);
            TaskStackBuilder stackBuilderReorder = TaskStackBuilder.create(this);
            stackBuilderReorder.addParentStack(ShoppingBasketActivity.class);
            stackBuilderReorder.addNextIntent(reorderIntent);
            // Sharing the detail intent's request code works here because the target activity
            // differs, so the two PendingIntents do not match.
            PendingIntent reorderPendingIntent = stackBuilderReorder.getPendingIntent(notificationId,PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_shopping_basket_white_24px, "Re-order", reorderPendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }
    //endregion
}
