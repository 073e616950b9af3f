/*
 * Fills the oxygen-specific rows of a job reading view: salinity and atmospheric pressure first,
 * then the calibration date and the millivolt display. Each row prefers the value stored on the
 * job reading and falls back to the cap's electrode setting. All view writes go through the
 * fragment, used as a JobsViewInterface.
 */
package com.tordaro.blue.plugins;

import android.view.View;
import android.widget.TextView;

import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.fragment.JobFragment;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.ZLog;

public class DOJobsReadingPlugin implements ElectrodePluginFactory.JobsReadingPluginInterface {

    private static final String TAG = "DOJobsReadingPlugin";

    private JobFragment mFragment;

    /**
     * Holds the same object as mFragment, accessed through the interface used for row updates.
     */
    private ElectrodePluginFactory.JobsViewInterface viewInterface;

    public DOJobsReadingPlugin(JobFragment fragment) {
        ZLog.INFO(TAG, "DOJobsReadingPlugin constructor");
        this.mFragment = fragment;
        viewInterface = fragment;
    }

    public void updateElectrodeSpecificViews(View view, JobReadingDTO jobReading, Cap cap) {

        updateSalinity(view, jobReading, cap);
        updateAtmosphericPressure(view, jobReading, cap);

        viewInterface.updateCalibrationDate(view, jobReading);
        viewInterface.showMillivolts(view);
    }


    private void updateSalinity(View view, JobReadingDTO jobReading, Cap cap) {
        Reading salinity = null;
        Integer color = null;

        // A stored reading is used only when it has both a value and units, and then its row gets
        // the good colour. Otherwise the electrode's current salinity is shown and the colour is
        // passed as null.
        if (jobReading.salinity != null && jobReading.salinityUnits != null) {
            salinity = Reading.createFromValue(jobReading.salinity, jobReading.salinityUnits);
            color = R.color.good;
        } else {
            salinity = Reading.createFromValue(cap.getDTO().electrode.salinity, cap.getDTO().electrode.salinityUnits);
        }

        TextView salinityLabel = (TextView) view.findViewById(R.id.salinityTextView);
        // The row is made visible before its text is set, so the salinity row appears whenever
        // this method runs.
        salinityLabel.setVisibility(View.VISIBLE);
        String salinityText = TordaroApplication.getContext().getString(R.string.salinity_in_units_is_value, salinity.getUnits(), salinity.getValueString());
        viewInterface.updateRowWithString(view, R.id.salinityTextView, salinityText, color);

    }

    private void updateAtmosphericPressure(View view, JobReadingDTO jobReading, Cap cap) {
        Reading atmosphericPressure = null;
        Integer color = null;

        // Follows the same rule as salinity: job values that have units get the good colour, and
        // otherwise the electrode's pressure setting is shown with a null colour.
        if (jobReading.atmosphericPressure != null && jobReading.atmosphericPressureUnits != null) {
            atmosphericPressure = Reading.createFromValue(jobReading.atmosphericPressure, jobReading.atmosphericPressureUnits);
            color = R.color.good;
        } else {
            atmosphericPressure = Reading.createFromValue(cap.getDTO().electrode.atmosphericPressure, cap.getDTO().electrode.atmosphericPressureUnits);
        }

        TextView atmosphericPressureLabel = (TextView) view.findViewById(R.id.atmosphericPressureTextView);
        atmosphericPressureLabel.setVisibility(View.VISIBLE);
        String atmosphericPressureText = TordaroApplication.getContext().getString(R.string.atmospheric_pressure_in_units_is_value, atmosphericPressure.getUnits(), atmosphericPressure.getValueString());
        viewInterface.updateRowWithString(view, R.id.atmosphericPressureTextView, atmosphericPressureText, color);

    }

    /**
     * Always true for this electrode type.
     */
    public boolean hasSecondaryValue(Electrode electrode) {
        return true;
    }

}
