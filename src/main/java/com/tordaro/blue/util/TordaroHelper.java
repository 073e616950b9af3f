package com.tordaro.blue.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.tordaro.blue.Cap;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.StandardDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.dialog.BaseDialogFragment;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.preferences.Preference;

import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: dialogs, toasts, expiry tests, dates and file names. The
 * plugins also keep an instance, hence the public constructor.
 */
public class TordaroHelper {
    private static final String TAG = "TordaroHelper";
    /**
     * 24 × 60 × 60 × 1000.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    public TordaroHelper() {
    }

    //region dialogs
    /**
     * Shows the dialog under the tag, removing any earlier dialog with the same tag in the same
     * transaction.
     */
    public static void showDialog(Activity activity, DialogFragment dialog, String tag) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment previous = fm.findFragmentByTag(tag);
        // Removed in the same transaction that adds the new dialog, so two dialogs with this tag
        // never show together.
        if (previous != null) {
            ft.remove(previous);
        }
        dialog.show(ft, tag);
    }

    /**
     * Shows the dialog only when no dialog with the same tag is already there.
     */
    public static void showDialogOnce(Activity activity, DialogFragment dialog, String tag) {
        FragmentManager fm = activity.getFragmentManager();
        // Unlike showDialog, this drops the new dialog, not the one already showing.
        if (fm.findFragmentByTag(tag) == null) {
            dialog.show(fm, tag);
        } else {
            ZLog.INFO(TAG, "showDialogOnce(): " + tag + " is already showing");
        }
    }

    /**
     * After a restart, hands the callback to the dialog saved as showing under the tag. A callback
     * of a type the dialog does not take is logged and skipped.
     */
    public static void setListenerOnDialog(Activity activity, Bundle savedInstanceState, String tag, BaseDialogFragment.BaseCallback callback) {
        // Reads the flag saved by saveDialogStatus or saveDialogVisibilityStatus; false or no
        // saved state means nothing to re-bind.
        if (savedInstanceState != null && savedInstanceState.getBoolean(tag)) {
            Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof BaseDialogFragment) {
                try {
                    ((BaseDialogFragment) fragment).setCallback(callback);
                } catch (ClassCastException e) {
                    ZLog.WARNING(TAG, "setListenerOnDialog(): " + callback + " is not a callback for " + tag);
                }
            }
        }
    }

    /**
     * Records whether a dialog with the tag exists, for setListenerOnDialog after a restart.
     */
    public static void saveDialogStatus(Activity activity, Bundle outState, String tag) {
        // Both save methods write the same key, so a screen should use only one of them per tag.
        outState.putBoolean(tag, activity.getFragmentManager().findFragmentByTag(tag) != null);
    }

    /**
     * Records whether a dialog with the tag is added and not hidden.
     */
    public static void saveDialogVisibilityStatus(Activity activity, Bundle outState, String tag) {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
        outState.putBoolean(tag, fragment != null && fragment.isAdded() && !fragment.isHidden());
    }
    //endregion

    public static void showToast(int stringResId, int duration) {
        Toast.makeText(TordaroApplication.getContext(), stringResId, duration).show();
    }

    public static void setFABColour(FloatingActionButton fab, int colourResId) {
        fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(fab.getContext(), colourResId)));
    }

    /**
     * Converts density-independent pixels to whole pixels.
     */
    public static int convertDpToPixels(float dp) {
        float density = TordaroApplication.getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 10 dp at density 1.5 gives 15, and 1 dp gives 2 because 1.5
        // rounds up.
        return Math.round(dp * density);
    }

    public static RoundingMode getRoundingMode() {
        // 2.345 to two places gives 2.35; -2.345 gives -2.35.
        return RoundingMode.HALF_UP;
    }

    public static void unregisterReceiverIfRegistered(BroadcastReceiver receiver, Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // unregisterReceiver throws IllegalArgumentException for an unregistered receiver;
                // that case is only logged.
                ZLog.INFO(TAG, "unregisterReceiverIfRegistered(): receiver was not registered");
            }
        }
    }

    //region expiry
    /**
     * True once the expiry date has passed; an item without one never expires.
     */
    public static boolean isExpired(Date expiry) {
        // Strictly after, so the expiry instant itself still counts as valid.
        return expiry != null && new Date().after(expiry);
    }

    /**
     * True when the cap's latest calibration is older than the calibration expiry days.
     */
    public static boolean isCalibrationExpired(Cap cap) {
        CalibrationDTO calibration = cap.getElectrode().getLatestCalibration();
        // No calibration counts as not expired; only the completion time and the expiry days are
        // checked.
        return calibration != null && isOlderThanExpiryDays(calibration.completionDateTime, GlobalPreferences.PREF_KEY_CALIBRATION_EXPIRY_DAYS);
    }

    /**
     * A calibrant is expired past its expiry date, or once it has been open (birth) longer than
     * its type's expiry days. A dilution is also expired when its standard is.
     */
    public static boolean isCalibrantExpired(DataTransferObject calibrant) {
        if (calibrant instanceof BufferDTO) {
            BufferDTO buffer = (BufferDTO) calibrant;
            return isExpired(buffer.expiry) || isOlderThanExpiryDays(buffer.birth, GlobalPreferences.PREF_KEY_BUFFER_EXPIRY_DAYS);
        } else if (calibrant instanceof StandardDTO) {
            StandardDTO standard = (StandardDTO) calibrant;
            return isExpired(standard.expiry) || isOlderThanExpiryDays(standard.birth, GlobalPreferences.PREF_KEY_STANDARD_EXPIRY_DAYS);
        } else if (calibrant instanceof StandardInstanceDTO) {
            StandardInstanceDTO dilution = (StandardInstanceDTO) calibrant;
            // The standard's test also covers its own birth and expiry days.
            return isExpired(dilution.expiry) || (dilution.standard != null && isCalibrantExpired(dilution.standard));
        } else if (calibrant instanceof ZeroSolutionDTO) {
            return isExpired(((ZeroSolutionDTO) calibrant).expiry);
        }
        // DO environments have no expiry
        return false;
    }

    public static boolean hasExpiredDilutions(List<StandardInstanceDTO> dilutions) {
        return !getExpiredDilutions(dilutions).isEmpty();
    }

    /**
     * The dilutions past their own expiry date, the ones that recreating can renew.
     */
    public static ArrayList<StandardInstanceDTO> getExpiredDilutions(List<StandardInstanceDTO> dilutions) {
        ArrayList<StandardInstanceDTO> expired = new ArrayList<>();
        for (StandardInstanceDTO dilution : dilutions) {
            // Only the dilution's own date counts here, unlike isCalibrantExpired.
            if (isExpired(dilution.expiry)) {
                expired.add(dilution);
            }
        }
        return expired;
    }

    private static boolean isOlderThanExpiryDays(Date start, String preferenceKey) {
        Preference preference = GlobalPreferences.getInstance().getPreference(preferenceKey);
        // A missing start or preference means never too old.
        if (start == null || preference == null) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        // The preference must hold a Long. Calendar keeps the clock time across daylight-saving
        // changes, so 10:00 plus 30 days is 10:00.
        cal.add(Calendar.DAY_OF_MONTH, ((Long) preference.getValue()).intValue());
        return isExpired(cal.getTime());
    }
    //endregion

    //region dates and file names
    /**
     * Whole days from one date to the other, rounded down, so negative once "to" has passed.
     */
    public static int getDaysBetweenDates(Date from, Date to) {
        long difference = to.getTime() - from.getTime();
        long days = difference / MILLISECONDS_PER_DAY;
        // Division truncates toward zero, so this step floors: 36 hours before gives -1, then -2.
        if (difference < 0 && difference % MILLISECONDS_PER_DAY != 0) {
            days--;
        }
        return (int) days;
    }

    public static long getSecondsBetweenDates(Date later, Date earlier) {
        // Truncates toward zero: 1999 ms gives 1 and -1500 ms gives -1.
        return (later.getTime() - earlier.getTime()) / 1000L;
    }

    public static String convertToDateString(Date date) {
        return format(date, isUSDateFormat() ? "MM/dd/yyyy" : "dd/MM/yyyy");
    }

    public static String convertToDateTimeString(Date date) {
        return format(date, isUSDateFormat() ? "MM/dd/yyyy HH:mm" : "dd/MM/yyyy HH:mm");
    }

    public static String convertToDateTimeSecondsString(Date date) {
        return format(date, isUSDateFormat() ? "MM/dd/yyyy HH:mm:ss" : "dd/MM/yyyy HH:mm:ss");
    }

    /**
     * ISO 8601 date and time, in local time, or in UTC with a "Z" suffix.
     */
    public static String getISO8601(Date date, boolean utc) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(utc ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        if (utc) {
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sdf.format(date);
    }

    /**
     * A base file name (no extension) of the name and the date, with characters that file systems
     * reject replaced by "_".
     */
    public static String createFilename(Date date, String name) {
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(date);
        // Backslash, slash, colon, *, ?, quote, <, >, | and whitespace become "_"; "Tank A/B"
        // gives "Tank_A_B_" followed by the stamp.
        return (name + "_" + stamp).replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    private static String format(Date date, String pattern) {
        // A new formatter per call, as SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * The global date-format setting, or the device locale (its default) before it exists.
     */
    private static boolean isUSDateFormat() {
        Preference preference = GlobalPreferences.getInstance().getPreference(GlobalPreferences.PREF_KEY_US_DATE_FORMAT);
        // The display value must be a Boolean.
        return preference != null ? (Boolean) preference.getDisplayValue() : LocaleHelper.getInstance().isUS();
    }
    //endregion

    //region secondary value in primary position (stored per cap)
    public static boolean isSecondaryValueInPrimaryPosition(Cap cap) {
        // Defaults to false for a cap never toggled.
        return TordaroApplication.getPrefs().getBoolean(getSecondaryInPrimaryKey(cap), false);
    }

    public static void setSecondaryInPrimaryPositionStatus(Cap cap, boolean status) {
        // apply() updates the in-memory value at once, so a following read sees it.
        TordaroApplication.getPrefs().edit().putBoolean(getSecondaryInPrimaryKey(cap), status).apply();
    }

    public static void toggleSecondaryInPrimaryPositionStatus(Cap cap) {
        setSecondaryInPrimaryPositionStatus(cap, !isSecondaryValueInPrimaryPosition(cap));
    }

    private static String getSecondaryInPrimaryKey(Cap cap) {
        // Keyed by the cap's database id, so the setting follows the cap across sessions.
        return "shared_preferences_key_millivolt_in_primary_position_" + cap.getDTO().id;
    }
    //endregion
}
