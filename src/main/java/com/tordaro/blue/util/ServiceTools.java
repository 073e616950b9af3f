package com.tordaro.blue.util;

import android.app.ActivityManager;
import android.content.Context;

import com.tordaro.blue.TordaroApplication;

import java.util.List;

/**
 * Allows classes access to helper methods such as isServiceRunning()
 */
public class ServiceTools {
    private static String LOG_TAG = ServiceTools.class.getName();

    /**
     * Check if the service is Running
     * @param serviceName class name of the service intended to check.
     * @return Returns <b>true</b> if the service is running or <b>false</b> if not.
     */
    public static boolean isServiceRunning(String serviceName) {
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) TordaroApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for all running services rather than a capped list.
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            // Compares the full class name exactly. The loop continues after a match, but the
            // result is the same.
            if (service.service.getClassName().equals(serviceName)) {
                serviceRunning = true;
            }
        }
        return serviceRunning;
    }
}
