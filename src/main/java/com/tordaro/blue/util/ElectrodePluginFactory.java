/*
 * Picks, for each electrode-dependent screen, the plugin class that supplies its behaviour, so
 * callers make the electrode-type check only once. Every create method works the same way. A null
 * electrode yields the no-electrode plugin. Otherwise electrode.specification.ionType is compared
 * with exact, case-sensitive strings: "pH" or "H+" select the pH plugin, "O2" and "Redox" select
 * dissolved-oxygen and ORP plugins only on screens that branch on them, and any other value falls
 * to the ISE plugin. The nested interfaces are the contracts those plugins and their view-side
 * callbacks implement. No state is kept, and each call constructs a fresh plugin, so a fragment
 * needs to call again if its electrode changes.
 */
package com.tordaro.blue.util;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.fragment.AlarmFragment;
import com.tordaro.blue.fragment.CalibrationFragment;
import com.tordaro.blue.fragment.CalibrationHistoryFragment;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.fragment.LiveMeterFragment;
import com.tordaro.blue.fragment.LogFragment;
import com.tordaro.blue.fragment.QCCheckFragment;
import com.tordaro.blue.fragment.QCCheckHistoryFragment;
import com.tordaro.blue.plugins.DOAlarmsPlugin;
import com.tordaro.blue.plugins.DOCalibrationHistoryPlugin;
import com.tordaro.blue.plugins.DOCalibrationPlugin;
import com.tordaro.blue.plugins.DOCapDetailPagerAdapterPlugin;
import com.tordaro.blue.plugins.DOJobsPlugin;
import com.tordaro.blue.plugins.DOJobsReadingPlugin;
import com.tordaro.blue.plugins.DOLiveMeterPlugin;
import com.tordaro.blue.plugins.DOLoggingPlugin;
import com.tordaro.blue.plugins.ISEAlarmsPlugin;
import com.tordaro.blue.plugins.ISECalibrationHistoryPlugin;
import com.tordaro.blue.plugins.ISECalibrationPlugin;
import com.tordaro.blue.plugins.ISECapDetailPagerAdapterPlugin;
import com.tordaro.blue.plugins.ISEJobsPlugin;
import com.tordaro.blue.plugins.ISEJobsReadingPlugin;
import com.tordaro.blue.plugins.ISELiveMeterPlugin;
import com.tordaro.blue.plugins.ISELoggingPlugin;
import com.tordaro.blue.plugins.ISEQCCheckHistoryPlugin;
import com.tordaro.blue.plugins.ISEQCCheckPlugin;
import com.tordaro.blue.plugins.NoElectrodeAlarmsPlugin;
import com.tordaro.blue.plugins.NoElectrodeCalibrationHistoryPlugin;
import com.tordaro.blue.plugins.NoElectrodeCalibrationPlugin;
import com.tordaro.blue.plugins.NoElectrodeCapDetailPagerAdapterPlugin;
import com.tordaro.blue.plugins.NoElectrodeJobsPlugin;
import com.tordaro.blue.plugins.NoElectrodeJobsReadingPlugin;
import com.tordaro.blue.plugins.NoElectrodeLiveMeterPlugin;
import com.tordaro.blue.plugins.NoElectrodeLoggingPlugin;
import com.tordaro.blue.plugins.NoElectrodeQCCheckHistoryPlugin;
import com.tordaro.blue.plugins.NoElectrodeQCCheckPlugin;
import com.tordaro.blue.plugins.ORPAlarmsPlugin;
import com.tordaro.blue.plugins.ORPCapDetailPagerAdapterPlugin;
import com.tordaro.blue.plugins.ORPJobsPlugin;
import com.tordaro.blue.plugins.ORPJobsReadingPlugin;
import com.tordaro.blue.plugins.ORPLiveMeterPlugin;
import com.tordaro.blue.plugins.ORPLoggingPlugin;
import com.tordaro.blue.plugins.ORPQCCheckPlugin;
import com.tordaro.blue.plugins.PHAlarmsPlugin;
import com.tordaro.blue.plugins.PHCalibrationHistoryPlugin;
import com.tordaro.blue.plugins.PHCalibrationPlugin;
import com.tordaro.blue.plugins.PHCapDetailPagerAdapterPlugin;
import com.tordaro.blue.plugins.PHJobsPlugin;
import com.tordaro.blue.plugins.PHJobsReadingPlugin;
import com.tordaro.blue.plugins.PHLiveMeterPlugin;
import com.tordaro.blue.plugins.PHLoggingPlugin;
import com.tordaro.blue.plugins.PHQCCheckHistoryPlugin;
import com.tordaro.blue.plugins.PHQCCheckPlugin;

import java.util.Comparator;
import java.util.List;

/**
 * Factory class to prevent the need to use large numbers of switch statements throughout code,
 * repeatedly making the same check on the types of electrode in hand, by passing that singular
 * check off to this factory and returning an object of the applicable type to facilitate
 * electrode-specific behaviour.
 */
public class ElectrodePluginFactory {

    private static final String TAG = "ElectrodePluginFactory";


    /* LiveMeter Views */

    public static LiveMeterPluginInterface createLiveMeterPlugin(ElectrodeDTO electrode,
                                                                 LiveMeterFragment fragment,
                                                                 View rootView,
                                                                 Long capId) {
        LiveMeterPluginInterface plugin;
        // A null electrode is the only route to the no-electrode plugin; an electrode with an
        // unrecognised type still gets a real (ISE) plugin.
        if (electrode != null) {
            // A non-null electrode must have a non-null specification and ionType, since both are
            // dereferenced here. Example: "H+" reaches the pH branch, "Redox" the ORP branch, and
            // "ph" in lower case fails every equals check and ends with the ISE plugin.
            String ionType = electrode.specification.ionType;
            // pH and H+ are treated as the same type here and in every other create method in this
            // class.
            if (ionType.equals("pH") || ionType.equals("H+")) {
                plugin = new PHLiveMeterPlugin(fragment);
            } else if (ionType.equals("O2")) {
                // Only the dissolved-oxygen live meter plugin receives rootView and capId;
                // the other live meter plugins are built from the fragment alone.
                plugin = new DOLiveMeterPlugin(fragment, rootView, capId);
            } else if (ionType.equals("Redox")) {
                plugin = new ORPLiveMeterPlugin(fragment);
            } else {
                // Catch-all: any ionType other than pH, H+, O2 or Redox, including unexpected
                // spellings, gets the ISE live meter.
                plugin = new ISELiveMeterPlugin(fragment);
            }
        } else {
            plugin = new NoElectrodeLiveMeterPlugin(fragment);
        }
        return plugin;
    }

    /**
     * Defines interface for electrode specific behaviour in the LiveMeter.
     */
    public interface LiveMeterPluginInterface {

        /**
         * Receives the fragment's saved-state Bundle, which Android passes as null when the
         * fragment is first created.
         */
        void setDialogListeners(Bundle savedInstanceState);

        void onSaveInstanceState(Bundle outState);

        void onViewSetup(Cap cap);

        /**
         * Returns a drawable resource ID rather than a Drawable, chosen from the given cap.
         */
        int getGenericFABIconResource(Cap cap);

        /**
         * This method and handleGenericFABClick take the cap as an argument rather than holding
         * one, so the caller supplies the current Cap on every call.
         */
        void updateKeyOperationStatusButton(Cap cap);

        /**
         * Return true if the generic FloatingActionButton should be enabled.
         */
        boolean isGenericFABEnabled(Cap cap);

        void handleGenericFABClick(Cap cap);

        /**
         * Return true if the live meter pane is ready to save a job reading according to whatever
         * rules apply.
         */
        boolean isReadyToSaveJobReading(Electrode electrode);

        /**
         * Returns a resource integer ID for a string resource to be displayed to indicate what remains
         * before a reading is ready to save.
         */
        int getNotJobReadingReadyStringResource();

    }


    /**
     * Provide an interface for updating abstract view elements with string resources such that
     * the affected classes do not need to hold views.
     */
    public interface LiveMeterViewInterface {

        void setKeyOperationText(String text);

        /**
         * Takes a resource ID, in the same int-resource style as getGenericFABIconResource, not a
         * Drawable.
         */
        void setKeyOperationIcon(int resource);

        void setKeyOperationTextColour(int colour);

        void updateReadings();

    }


    /* Calibrating */

    public static CalibrationPluginInterface createCalibrationPlugin(ElectrodeDTO electrode,
                                                                    CalibrationFragment fragment,
                                                                    Long capId) {
        // Calibration has no Redox branch; only O2 is split out from the non-pH types, so an
        // ionType of "Redox" gets the ISE calibration plugin. Trace: "O2" is not pH or H+, then
        // equals "O2", giving DOCalibrationPlugin.
        CalibrationPluginInterface plugin;
        if (electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOCalibrationPlugin(fragment, capId);
                } else {
                    plugin = new ISECalibrationPlugin(fragment, capId);
                }
            } else {
                plugin = new PHCalibrationPlugin(fragment, capId);
            }
        } else {
            // The no-electrode calibration plugin is built without capId, so it cannot refer
            // to a discovered device.
            plugin = new NoElectrodeCalibrationPlugin(fragment);
        }
        return plugin;
    }

    public interface CalibrationPluginInterface {

        /**
         * QCCheckPluginInterface declares the same method, so calibration and QC can answer this
         * separately for each electrode type.
         */
        boolean warnAgainstExpiry();

        int getInstructionDrawableResourceID(DataTransferObject calibrant);

        /**
         * Takes the measured value with its temperature in Celsius, plus the calibration in
         * progress and the calibrant, so a plugin can judge one point against both.
         */
        boolean doCalibrationPointChecksPass(double value, double temperatureCelsius,
                                             CalibrationDTO calibration,
                                             DataTransferObject calibrant);

        boolean doesCalibrantPassPreCalibrationChecks(DataTransferObject calibrant);

        boolean doPreCalibrationChecksPass(CalibrationDTO calibration);

        /**
         * Receives the current CalibrantsResult, unlike the QC version, which takes no arguments,
         * so calibration selectors can depend on that result.
         */
        String[] getSelectorsForAddCalibrant(CalibrantsResult calibrants);

        String getInstructions(Context context, DataTransferObject calibrant);

        /**
         * Temperature is a boxed Double here but a primitive double in the QC version, so a null
         * temperature can reach only this method.
         */
        Double getAccuracyTargetValue(DataTransferObject calibrant, Double temperatureCelsius);

        boolean showValueReading();

        String getTitleForInventory();

        void showDialogSaveCalibration(CalibrationDTO calibrationDTO, Cap cap);

        /** Needs to return the minimum number of calibrants needed to calibrate THIS ELECTRODE */
        int getMinUsableCalibrants();

        /** Needs to return the maximum number of calibrants you should add. */
        int getMaxUsableCalibrants();

        /**
         * Returns the Intent, so callers can use the result directly; the CalibrantsResult is
         * supplied so the extras can depend on it.
         */
        Intent setAddCalibrantIntentExtras(Intent intent, CalibrantsResult result);

    }


    /* History */

    public static CalibrationHistoryPluginInterface createCalibrationHistoryPlugin(ElectrodeDTO electrode,
                                                                                   CalibrationHistoryFragment fragment,
                                                                                   Long capId) {
        // Same selection as createCalibrationPlugin: pH or H+ gets pH, O2 gets DO, and everything
        // else, including Redox, gets ISE.
        CalibrationHistoryPluginInterface plugin;
        if (electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOCalibrationHistoryPlugin(fragment, capId);
                } else {
                    plugin = new ISECalibrationHistoryPlugin(fragment, capId);
                }
            } else {
                plugin = new PHCalibrationHistoryPlugin(fragment, capId);
            }
        } else {
            // Built without capId, as the no-electrode calibration plugin is.
            plugin = new NoElectrodeCalibrationHistoryPlugin(fragment);
        }
        return plugin;
    }

    /**
     * Supplies per-type values for the calibration-history chart: axis titles, label counts and
     * ranges, comparators for ordering points, and flags for which data to show.
     */
    public interface CalibrationHistoryPluginInterface {

        boolean showDilutionData();

        boolean showValueTargets();

        boolean showValueData();

        String getCalibrantName(CalibrationPointDTO calibrant);

        Double getYAxisValue(CalibrationPointDTO calibrant);

        String getYTitle(CalibrationDTO calibration);

        int getNumberOfYLabels();

        /**
         * The comparators let each electrode type decide how points are ordered for the fitted
         * line and for finding the axis extremes.
         */
        Comparator<CalibrationPointDTO> getFittedLineComparator();

        /**
         * The line-of-best-fit bounds take the calibration for X but a list of line points for Y,
         * so the two axes are bounded from different inputs.
         */
        Double getMinXValueLOBF(CalibrationDTO calibration);

        Double getMinYValueLOBF(List<CalibrationPointDTO> line);

        Double getMaxXValueLOBF(CalibrationDTO calibration);

        Double getMaxYValueLOBF(List<CalibrationPointDTO> line);

        Double getMinXValue(CalibrationDTO calibration);

        Double getMinYValue(List<CalibrationPointDTO> calibrants);

        Double getMaxXValue(CalibrationDTO calibration);

        Double getMaxYValue(List<CalibrationPointDTO> calibrants);

        Comparator<CalibrationPointDTO> getCalibrationCurveXAxisExtremesComparator();

        Comparator<CalibrationPointDTO> getCalibrationCurveYAxisExtremesComparator();

        /**
         * The axis buffers are primitive doubles, unlike the nullable Double bounds, so they can
         * never be null.
         */
        double getXAxisBuffer();

        Double getMinYTemperature(CalibrationDTO calibration);

        double getYAxisBuffer();

        Double getMaxYTemperature(CalibrationDTO calibration);
    }


    /* QC */

    public static QCCheckPluginInterface createQCCheckPlugin(ElectrodeDTO electrode,
                                                             QCCheckFragment fragment,
                                                             Long capId) {
        // QC splits on Redox but not on O2: "O2" is neither pH, H+ nor Redox, so a
        // dissolved-oxygen electrode gets ISEQCCheckPlugin.
        QCCheckPluginInterface plugin;
        if (electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("Redox")) {
                    plugin = new ORPQCCheckPlugin(fragment, capId);
                } else {
                    // The ISE QC plugin is the only non-empty QC plugin built without capId.
                    plugin = new ISEQCCheckPlugin(fragment);
                }
            } else {
                plugin = new PHQCCheckPlugin(fragment, capId);
            }
        } else {
            plugin = new NoElectrodeQCCheckPlugin(fragment);
        }
        return plugin;
     }

     public interface QCCheckPluginInterface {

         boolean showMillivoltReading();

         /** Return false to prevent calibrant from inventory being added to Quality Control Check */
         boolean isCalibrantOkayForQCCheck(DataTransferObject calibrant, Electrode electrode);

         String getInstructions(Context context, DataTransferObject calibrant);

         Double getAccuracyTargetValue(DataTransferObject calibrant, double temperatureCelsius);

         /**
          * Takes no arguments, unlike the calibration selectors, so QC selectors can depend only
          * on the plugin's electrode type and its constructor arguments.
          */
         String[] getSelectorsForAddCalibrant();

         String getTitleForInventory(Cap cap);

         /**
          * Returns whether this Cap is ready to be used for a QualityControl Check.
          */
         boolean isReady(Cap cap);

         int getMaxUsableCalibrants();

         Intent setAddCalibrantIntentExtras(Intent intent);

         boolean warnAgainstExpiry();

     }

     public interface QCCheckViewInterface {

         /**
          * Allows the given inventory item to be 'added' to the fragment's calibrants.
          */
         void addToCalibrants(DataTransferObject item);

     }

     public static QCCheckHistoryPluginInterface createQCCheckHistoryPlugin(ElectrodeDTO electrode,
                                                                            QCCheckHistoryFragment fragment,
                                                                            Long capId) {
         // QC history has only two outcomes: pH or H+ gets the pH plugin, and every other type,
         // including O2 and Redox, gets the ISE plugin.
         QCCheckHistoryPluginInterface plugin;
         if (electrode != null) {
             String ionType = electrode.specification.ionType;
             if (!ionType.equals("pH") && !ionType.equals("H+")) {
                 plugin = new ISEQCCheckHistoryPlugin(fragment, capId);
             } else {
                 plugin = new PHQCCheckHistoryPlugin(fragment, capId);
             }
         } else {
             plugin = new NoElectrodeQCCheckHistoryPlugin(fragment);
         }
         return plugin;
     }

     public interface QCCheckHistoryPluginInterface {

         boolean showValueData();

     }


    /* Logging */

    public static LoggingPluginInterface createLoggingPlugin(ElectrodeDTO electrode,
                                                             LogFragment fragment,
                                                             Long capId) {
        // Logging uses the full four-way split: pH or H+ gets pH, O2 gets DO, Redox gets ORP, and
        // anything else gets ISE. Only the no-electrode branch drops capId.
        LoggingPluginInterface plugin;
        if (electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOLoggingPlugin(fragment, capId);
                } else if (ionType.equals("Redox")){
                    plugin = new ORPLoggingPlugin(fragment, capId);
                } else {
                    plugin = new ISELoggingPlugin(fragment, capId);
                }
            } else {
                plugin = new PHLoggingPlugin(fragment, capId);
            }
        } else {
            plugin = new NoElectrodeLoggingPlugin(fragment);
        }
        return plugin;
    }

    public interface LoggingPluginInterface {

        String getYTitle(LogSessionDTO logSession);

        String getPrimaryUnitsForTable(LogSessionDTO logSession);

        /**
         * Takes the electrode together with the value, so the plotted value can depend on which
         * electrode produced it.
         */
        Double getYAxisValue(Electrode electrode, Double value);

        /**
         * The Y-axis limits come from the referenced electrode and a calibration, not from the
         * logged values themselves.
         */
        Double getMinYValue(ElectrodeDTO referencedElectrode, CalibrationDTO calibration);

        Double getMaxYValue(ElectrodeDTO referencedElectrode, CalibrationDTO calibration);

        int getNumberOfYLabels();

        /**
         * Takes no arguments, so the answer can rest only on what the plugin received at
         * construction, such as the fragment and capId.
         */
        boolean doesPassPreLoggingChecks();

        /**
         * Returns a resource integer ID for a string resource to be displayed to indicate what remains
         * before a reading is ready to be logged.
         */
        int getNotReadyStringResource();

    }

    /* Jobs */

    public static JobsPluginInterface createJobsPlugin(ElectrodeDTO electrode,
                                                       JobFragment fragment,
                                                       Long capId) {
        // Same four-way split as logging; unlike the calibration and QC factories, O2 and Redox
        // each get their own plugin here.
        JobsPluginInterface plugin;
        if (electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOJobsPlugin(fragment, capId);
                } else if (ionType.equals("Redox")) {
                    plugin = new ORPJobsPlugin(fragment, capId);
                } else {
                    plugin = new ISEJobsPlugin(fragment, capId);
                }
            } else {
                    plugin = new PHJobsPlugin(fragment, capId);
            }
        } else {
            // Unlike most no-electrode plugins here, the no-electrode jobs plugin still receives
            // capId.
            plugin = new NoElectrodeJobsPlugin(fragment, capId);
        }
        return plugin;
    }

    public interface JobsPluginInterface {

        /**
         * Determines whether the supplied electrode is ready to be used to record a Job reading or not.
         *
         * @return boolean ready
         */
        boolean isReady(Electrode electrode);

        /**
         * Returns a resource integer ID for a string resource to be displayed to indicate what remains
         * before a reading is ready to be used as a Job reading.
         */
        int getNotReadyStringResource();

    }

    /**
     * Each method is handed the View to update, so the implementation does not need to hold any
     * particular view.
     */
    public interface JobsViewInterface {

        void hideMillivolts(View view);

        void showMillivolts(View view);

        void updateCalibrationDate(View view, JobReadingDTO jobReadingDTO);

        /**
         * colour is a boxed Integer, so a caller can pass null for it.
         */
        void updateRowWithString(View view, int rowId, String text, Integer colour);

    }


    /**
     * capId is accepted but never passed on: the reading plugins get only the JobFragment, and the
     * no-electrode one gets no arguments.
     */
    public static JobsReadingPluginInterface createJobsReadingPlugin(ElectrodeDTO electrode,
                                                                     JobFragment jobFragment,
                                                                     Long capId){
        // Starts as null, but every branch assigns a plugin, so the method never returns null.
        JobsReadingPluginInterface plugin = null;
        if(electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOJobsReadingPlugin(jobFragment);
                } else if(ionType.equals("Redox")){
                    plugin = new ORPJobsReadingPlugin(jobFragment);
                }  else {
                    plugin = new ISEJobsReadingPlugin(jobFragment);
                }
            } else {
                plugin = new PHJobsReadingPlugin(jobFragment);
            }

        } else {
            plugin = new NoElectrodeJobsReadingPlugin();
        }
        return plugin;
    }

    public interface JobsReadingPluginInterface{

        /**
         * The electrode is passed on each call, because the reading plugins are constructed
         * without one.
         */
        boolean hasSecondaryValue(Electrode electrode);

        // Used for updating Electrode specific views specific to this context.
        void updateElectrodeSpecificViews(View jobReadingRootView, JobReadingDTO jobReadingDTO, Cap cap);

    }

    public static AlarmsPluginInterface createAlarmsPlugin(ElectrodeDTO electrode,
                                                           AlarmFragment fragment,
                                                           Long capId) {
        // Alarm plugins take no constructor arguments; fragment and capId are accepted here
        // but not passed on.
        AlarmsPluginInterface plugin;
        // Redox gets its own alarms plugin here, matching the split used by logging and jobs.
        if (electrode != null) {
            String ionType = electrode.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOAlarmsPlugin();
                } else if (ionType.equals("Redox")) {
                    plugin = new ORPAlarmsPlugin();
                } else {
                    plugin = new ISEAlarmsPlugin();
                }
            } else {
                plugin = new PHAlarmsPlugin();
            }
        } else {
            plugin = new NoElectrodeAlarmsPlugin();
        }

        return plugin;
    }

    public interface AlarmsPluginInterface {

        /**
         * Determines whether the supplied cap is ready for the creation of alarms.
         *
         * @return boolean ready
         */
        boolean isReady(Cap cap);

        /**
         * Returns a resource integer ID for a string resource to be displayed to indicate what remains
         * before a reading is ready to create alarms.
         */
        int getNotReadyStringResource();

    }


    public static CapDetailPagerAdapterPluginInterface createCapDetailPagerAdapterPlugin(ElectrodeDTO electrodeDTO,
                                                                                         Long capId) {
        // Every branch, including the no-electrode one, receives capId and nothing else, and O2
        // and Redox each get their own plugin.
        CapDetailPagerAdapterPluginInterface plugin;
        if (electrodeDTO != null) {
            String ionType = electrodeDTO.specification.ionType;
            if (!ionType.equals("pH") && !ionType.equals("H+")) {
                if (ionType.equals("O2")) {
                    plugin = new DOCapDetailPagerAdapterPlugin(capId);
                } else if (ionType.equals("Redox")) {
                    plugin = new ORPCapDetailPagerAdapterPlugin(capId);
                } else {
                    plugin = new ISECapDetailPagerAdapterPlugin(capId);
                }
            } else {
                plugin = new PHCapDetailPagerAdapterPlugin(capId);
            }
        } else {
            plugin = new NoElectrodeCapDetailPagerAdapterPlugin(capId);
        }
        return plugin;
    }

    /**
     * getItem and getTabTitle are indexed by the same tab position, and getTabTitle takes a
     * Context so titles can be resolved from resources.
     */
    public interface CapDetailPagerAdapterPluginInterface {

        int getTabCount();

        Fragment getItem(int position);

        String getTabTitle(Context context, int position);

    }

}
