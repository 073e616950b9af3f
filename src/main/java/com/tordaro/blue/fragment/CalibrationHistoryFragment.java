/*
 * Shows the calibration history of one cap as a list, where each row header gives the user,
 * completion time, electrode name and battery level, and an expand button reveals a table of
 * calibrant points and a chart. An async loader fills the shared mCalibrations list, and the
 * adapter reads that list whenever the list view redraws. A plugin chosen from the cap's electrode
 * decides the calibrant names, units, which optional fields appear and all axis values.
 * onViewPreSetup must run before onViewSetup, because the loader callbacks and the list must exist
 * before the adapter and loader use them.
 */
package com.tordaro.blue.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.Electrode;
import com.tordaro.blue.R;
import com.tordaro.blue.database.CalibrationDTO;
import com.tordaro.blue.database.CalibrationPointDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.loader.LoaderCalibration;
import com.tordaro.blue.preferences.GlobalPreferences;
import com.tordaro.blue.readings.ElectrodeSpeedReading;
import com.tordaro.blue.readings.MillivoltReading;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.chart.CombinedXYChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class CalibrationHistoryFragment extends BaseCapFragment implements View.OnClickListener {

    private final String TAG = "CalibrationHistoryFragment";

    /**
     * Static, so it holds the list view of whichever instance last ran setupListView, and every
     * instance shares it.
     */
    public static ListView mListView;
    /**
     * Replaced, not merged, by each non-null loader result, and read by the adapter on every
     * getCount and getItem call.
     */
    private List<CalibrationDTO> mCalibrations;
    private CalibrationHistoryListAdapter mAdapter;
    private CalibrationHistoryLoaderCallBacks mLoaderCalibrationHistory;

    //variables specific to the inheriting object
    private ElectrodePluginFactory.CalibrationHistoryPluginInterface mPluginInterface;

    public CalibrationHistoryFragment() {
        super("CalibrationHistoryFragment", R.layout.fragment_calibration_history);
    }

    /**
     * The cap id travels in the arguments bundle under "capId". putLong takes a primitive, so a
     * null capId throws NullPointerException when it is unboxed.
     */
    public static CalibrationHistoryFragment newInstance(Long capId) {
        CalibrationHistoryFragment calibrationHistoryFragment = new CalibrationHistoryFragment();
        Bundle b = new Bundle();
        b.putLong("capId", capId);
        calibrationHistoryFragment.setArguments(b);
        return calibrationHistoryFragment;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View rootView) {
        // Both objects are created here so they exist before onViewSetup sets the adapter and
        // starts the loader.
        mLoaderCalibrationHistory = new CalibrationHistoryLoaderCallBacks();
        mCalibrations = new ArrayList<>();
    }

    @Override
    public void onViewSetup() {
        // The adapter must exist before the loader restarts, because onLoadFinished calls
        // mAdapter.notifyDataSetChanged.
        setupListView();
        mPluginInterface = ElectrodePluginFactory.createCalibrationHistoryPlugin(getCap().getDTO().electrode, this, getCapId());
        mLoaderCalibrationHistory.restartLoader();
    }

    @Override
    public MessageListener getMessageListener() {
        // Only cap updates and global preference changes trigger work. State changes, readings and
        // user service updates are ignored.
        return new CapMessageListener(mContext, mCapId) {

            @Override
            protected void onCapStateChange(Long capId) {
                //No action required
            }

            @Override
            protected void onCapUpdated(Long capId) {
                // Starts a fresh load of the history. The notify call that follows redraws at once
                // with the current list, and onLoadFinished redraws again when the new list
                // arrives.
                mLoaderCalibrationHistory.restartLoader();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onReadingReceived(Long capId) {
                //No action required
            }

            @Override
            public void onGlobalPreferencesUpdated() {
                // Rows are redrawn so the date text can switch from the placeholder to a formatted
                // time once GlobalPreferences reports ready.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onUserServiceUpdated() {

            }
        };
    }

    private void setupListView() {
        mListView = (ListView) mView.findViewById(R.id.list_objects);
        // With no choice mode, rows are not selectable, and interaction happens only through each
        // row's expand button.
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // When the adapter count is zero, the list view shows the message view in its place.
        mListView.setEmptyView(mView.findViewById(R.id.tvListMessage));
        mAdapter = new CalibrationHistoryListAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * LISTVIEW
     */
    private class CalibrationHistoryListAdapter extends BaseAdapter {
        public CalibrationHistoryListAdapter() {
            super();
        }
        @Override
        public int getCount() {
            return mCalibrations.size();
        }
        @Override
        public DataTransferObject getItem(int i) {
            return mCalibrations.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The row id comes from the DTO's hashCode, so ids follow CalibrationDTO's own
            // hashCode rules.
            return getItem(i).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and only its header fields are filled. The
            // expanded table and chart are built only when the expand button is tapped.
            final CalibrationDTO calibrationDTO = (CalibrationDTO) getItem(position);
            final LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.row_calibration_history, parent, false);

            // True only when the cap has an electrode and that electrode's id equals the
            // calibration's electrode id. For example, the cap's electrode id 12 against a
            // calibration electrode id 9 gives false, and that row is drawn in the non-current
            // colours.
            boolean isCurrentElectrode =
                    getCap().hasElectrode() &&
                    getCap().getElectrode().getDTO().id.equals(calibrationDTO.electrode.id);

            updateUser(rowView, calibrationDTO, isCurrentElectrode);
            updateDate(rowView, calibrationDTO, isCurrentElectrode);
            updateElectrodeName(rowView, calibrationDTO, isCurrentElectrode);
            updateBattery(rowView, calibrationDTO);
            updateExpandButton(rowView, calibrationDTO);
            return rowView;
        }

        private void updateExpandButton(final View rowView, final CalibrationDTO calibrationDTO) {
            AppCompatImageButton expandButton = (AppCompatImageButton) rowView.findViewById(R.id.expandRowButton);
            expandButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false makes the call a toggle: a visible expanded area is hidden,
                    // and a hidden one is shown.
                    expandOrCollapseRow(rowView, false);
                    // The calibrant rows and chart are built anew on every tap.
                    showGraphAndTable(rowView, calibrationDTO);
                }
            });
        }

        private void showGraphAndTable(View rowView, CalibrationDTO calibrationDTO) {
            // CALIBRANT TABLE (i.e. list of each calibrant)
            LinearLayout llCalibrants = (LinearLayout) rowView.findViewById(R.id.llCalibrants);
            LinearLayout chartContainer = (LinearLayout) rowView.findViewById(R.id.chart);
            // Both containers are cleared first, so repeated taps replace the table rows and chart
            // instead of stacking new ones under the old.
            llCalibrants.removeAllViews();
            chartContainer.removeAllViews();

            for(CalibrationPointDTO calibrationPoint : calibrationDTO.calibrationPoints) {
                // The table rows are built before generateDataset runs. A fitted line sorts
                // calibrationPoints in place, so the next tap lists the calibrants in the
                // comparator's order.
                llCalibrants.addView(createCalibrantRow(llCalibrants, calibrationPoint));
            }

            // GRAPH: scatter for series 0, line for series 1
            CombinedXYChart.XYCombinedChartDef[] types = new CombinedXYChart.XYCombinedChartDef[] {
                    new CombinedXYChart.XYCombinedChartDef("Scatter", 0),
                    new CombinedXYChart.XYCombinedChartDef("Line", 1)
            };

            XYMultipleSeriesDataset dataset = generateDataset(calibrationDTO);
            XYMultipleSeriesRenderer renderer = generateRenderer(calibrationDTO);
            View barChart = ChartFactory.getCombinedXYChartView(getActivity(), dataset, renderer, types);
            barChart.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.black));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            chartContainer.addView(barChart);
        }

        /**
         * With bExpand true, the expanded area is forced visible with the collapse icon. With
         * false, the current visibility is flipped and the icon swapped to match.
         */
        public void expandOrCollapseRow(View rowView, boolean bExpand) {
            AppCompatImageButton expandButton = (AppCompatImageButton) rowView.findViewById(R.id.expandRowButton);

            LinearLayout expandedRow = (LinearLayout) rowView.findViewById(R.id.layoutExpanded);
            if (bExpand) {
                expandedRow.setVisibility(View.VISIBLE);
                expandButton.setImageResource(R.drawable.ic_action_collapse);
            } else {
                if (expandedRow.getVisibility() == View.VISIBLE) {
                    expandedRow.setVisibility(View.GONE);
                    expandButton.setImageResource(R.drawable.ic_action_expand);
                } else {
                    expandedRow.setVisibility(View.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_action_collapse);
                }
            }
        }

        private View createCalibrantRow(LinearLayout buttonLayout, CalibrationPointDTO calibrationPoint) {

            View rowView = null;
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_calibration_history_point, buttonLayout, false);

            // Each raw number is wrapped in a Reading subclass so the views get a formatted string
            // with units.
            MillivoltReading millivoltReading = new MillivoltReading(calibrationPoint.millivolt);
            TemperatureReading temperatureReading = new TemperatureReading(calibrationPoint.temperatureCelsius);
            ElectrodeSpeedReading electrodeSpeedReading = new ElectrodeSpeedReading(calibrationPoint.electrodeSpeed);

            updateCalibrantName(rowView, calibrationPoint); //setting name directly on textview
            updateMillivolts(rowView, millivoltReading);
            updateTemperature(rowView, temperatureReading);
            updateElectrodeSpeed(rowView, electrodeSpeedReading);

            // The plugin flags decide which optional groups become visible. A group whose flag is
            // false keeps the visibility set in the row layout.
            if(mPluginInterface.showValueData()) {
                Reading valueReading = Reading.createFromValue(calibrationPoint.value, mPluginInterface.getYTitle(calibrationPoint.calibration));
                updateValue(rowView, valueReading);
                updateValueUnits(rowView, valueReading);
            }

            if(mPluginInterface.showValueTargets()) {

                // Precedence is standardInstance, then buffer, then doEnvironment, then
                // zeroSolution. The lookup runs only when the calibration has an electrode, so
                // otherwise calibrantForTable stays null for the calls below.
                DataTransferObject calibrantForTable = null;
                if (calibrationPoint.calibration.electrode != null) {
                    if (calibrationPoint.standardInstance != null)
                        calibrantForTable = calibrationPoint.standardInstance;
                    else if (calibrationPoint.buffer != null)
                        calibrantForTable = calibrationPoint.buffer;
                    else if (calibrationPoint.doEnvironment != null)
                        calibrantForTable = calibrationPoint.doEnvironment;
                    else if (calibrationPoint.zeroSolution != null)
                        calibrantForTable = calibrationPoint.zeroSolution;
                    else
                        ZLog.ERROR(TAG, "Temperature Compensation table is null!");
                }

                // The target value at the temperature measured for this point. For a point taken
                // at 21.3 °C, the units line reads as the target at 21.3 °C.
                Reading valueReadingUsingTemperature = Reading.createFromValue(Electrode.getValueForCalibrantUsingTemperature(calibrantForTable, temperatureReading.getCelsius()), mPluginInterface.getYTitle(calibrationPoint.calibration));
                updateTargetValue(rowView, R.id.targetValueView, valueReadingUsingTemperature);
                updateTargetValueUnits(rowView, R.id.targetValueUnitsView, valueReadingUsingTemperature, temperatureReading);

                // The same calibrant is evaluated again at the fixed 25 °C reference, so both
                // targets can be compared side by side.
                Reading valueReading25 = Reading.createFromValue(Electrode.getValueForCalibrantUsingTemperature(calibrantForTable, 25.0), mPluginInterface.getYTitle(calibrationPoint.calibration));
                TemperatureReading temperatureReading25 = new TemperatureReading(25d);

                updateTargetValue(rowView, R.id.targetValue25View, valueReading25);
                updateTargetValueUnits(rowView, R.id.targetValue25UnitsView, valueReading25, temperatureReading25);
            }
            if(mPluginInterface.showDilutionData()) {
                // This reads standardInstance directly, so it relies on every point having a
                // standard whenever the plugin shows dilution data.
                Reading dilutionReading = Reading.createFromValue(calibrationPoint.standardInstance.dilutionInUnits, mPluginInterface.getYTitle(calibrationPoint.calibration));
                updateDilution(rowView, dilutionReading);
                updateDilutionUnits(rowView, dilutionReading);
            }
            updateBatch(rowView, calibrationPoint);
            updatePartNumber(rowView, calibrationPoint);

            return rowView;
        }

        private void updateCalibrantName(View rowView, CalibrationPointDTO calibrationPoint) {
            TextView calibrantName = (TextView) rowView.findViewById(R.id.tvName);
            calibrantName.setText(mPluginInterface.getCalibrantName(calibrationPoint));
        }

        private void updateMillivolts(View rowView, Reading millivoltReading) {
            TextView tvMillis = (TextView) rowView.findViewById(R.id.millivoltTextView);
            tvMillis.setText(millivoltReading.getValueStringWithUnits());
        }

        private void updateTemperature(View rowView, Reading temperatureReading) {
            TextView tvTemperature = (TextView) rowView.findViewById(R.id.temperatureTextView);
            tvTemperature.setText(temperatureReading.getValueStringWithUnits());
        }

        private void updateElectrodeSpeed(View rowView, Reading electrodeSpeedReading) {
            TextView tvElectrodeSpeed = (TextView) rowView.findViewById(R.id.electrodeSpeedView);
            tvElectrodeSpeed.setText(electrodeSpeedReading.getValueStringWithUnits());
        }
        private void updateValue(View rowView, Reading valueReading) {
            TextView valueTextView = (TextView)rowView.findViewById(R.id.valueTextView);
            valueTextView.setVisibility(View.VISIBLE);
            // Only the number is written here, and updateValueUnits writes the units into a
            // separate label.
            valueTextView.setText(valueReading.getValueString());
        }

        private void updateValueUnits(View rowView, Reading valueReading) {
            TextView valueUnitsTextView = (TextView)rowView.findViewById(R.id.valueUnitsTextView);
            valueUnitsTextView.setVisibility(View.VISIBLE);
            valueUnitsTextView.setText(getString(R.string.result_value_is, valueReading.getUnits()));
        }

        private void updateTargetValue(View rowView, int targetValueViewResId, Reading reading) {
            TextView targetValueTextView = (TextView) rowView.findViewById(targetValueViewResId);
            targetValueTextView.setVisibility(View.VISIBLE);
            targetValueTextView.setText(reading.getValueString());
        }

        private void updateTargetValueUnits(View rowView, int targetValueUnitsViewResId, Reading reading, TemperatureReading temperatureReading) {
            TextView targetValueUnitsTextView = (TextView) rowView.findViewById(targetValueUnitsViewResId);
            targetValueUnitsTextView.setVisibility(View.VISIBLE);
            // The format string receives the units plus the temperature's value and units, so each
            // target is labelled with the temperature it applies to.
            targetValueUnitsTextView.setText(getString(R.string.target_value_units_at_temperature, reading.getUnits(), temperatureReading.getValueString(), temperatureReading.getUnits()));
        }

        private void updateDilution(View rowView, Reading dilutionReading) {
            TextView dilutionTextView = (TextView)rowView.findViewById(R.id.dilutionTextView);
            dilutionTextView.setVisibility(View.VISIBLE);
            dilutionTextView.setText(dilutionReading.getValueString());
        }

        private void updateDilutionUnits(View rowView, Reading dilutionReading) {
            TextView dilutionUnitsTextView = (TextView)rowView.findViewById(R.id.dilutionLabel);
            dilutionUnitsTextView.setVisibility(View.VISIBLE);
            dilutionUnitsTextView.setText(getString(R.string.dilution_in_units_is, dilutionReading.getUnits()));
        }
        private void updateBatch(View rowView, CalibrationPointDTO calibrationPoint) {
            TextView batchTextView = (TextView) rowView.findViewById(R.id.batchTextView);
            TextView batchLabelTextView = (TextView) rowView.findViewById(R.id.batchLabelTextView);
            String batchNumber = null;
            // Precedence here is buffer, then standardInstance (through its standard), then
            // zeroSolution. A point with only doEnvironment gets no batch.
            if (calibrationPoint.buffer != null) {
                batchNumber = calibrationPoint.buffer.batchNumber;
            } else if (calibrationPoint.standardInstance != null) {
                batchNumber = calibrationPoint.standardInstance.standard.batchNumber;
            } else if (calibrationPoint.zeroSolution != null) {
                batchNumber = calibrationPoint.zeroSolution.batchNumber;
            }
            // A null or empty batch hides both the value and its label, so no blank row is shown.
            if(batchNumber != null && !batchNumber.isEmpty()) {
                batchTextView.setVisibility(View.VISIBLE);
                batchTextView.setText(batchNumber);
                batchLabelTextView.setVisibility(View.VISIBLE);
            } else {
                batchTextView.setVisibility(View.GONE);
                batchLabelTextView.setVisibility(View.GONE);
            }
        }

        private void updatePartNumber(View rowView, CalibrationPointDTO calibrationPoint) {
            TextView partNumberTextView = (TextView) rowView.findViewById(R.id.partNumberTextView);
            TextView partNumberLabelTextView = (TextView) rowView.findViewById(R.id.partNumberLabelTextView);
            String partNumber = null;
            if (calibrationPoint.buffer != null) {
                // The part number is taken from the same source order as the batch, always through
                // specification.core.
                partNumber = calibrationPoint.buffer.specification.core.partNumber;
            } else if (calibrationPoint.standardInstance != null) {
                partNumber = calibrationPoint.standardInstance.standard.specification.core.partNumber;
            } else if (calibrationPoint.zeroSolution != null) {
                partNumber = calibrationPoint.zeroSolution.specification.core.partNumber;
            }
            if(partNumber != null && !partNumber.isEmpty()) {
                partNumberTextView.setVisibility(View.VISIBLE);
                partNumberTextView.setText(partNumber);
                partNumberLabelTextView.setVisibility(View.VISIBLE);
            } else {
                partNumberTextView.setVisibility(View.GONE);
                partNumberLabelTextView.setVisibility(View.GONE);
            }
        }

        private void updateUser(View rowView, CalibrationDTO calibrationDTO, boolean isCurrentElectrode) {
            TextView userTextView = (TextView) rowView.findViewById(R.id.userTextView);
            // A calibration with no user shows the "unknown" string, giving text such as "by"
            // followed by a space and that word.
            String userName = (calibrationDTO.user != null) ?
                    calibrationDTO.user.name : getResources().getString(R.string.unknown);
            final String text = getString(R.string.by) + " " + userName;
            userTextView.setText(text);
            // Rows for the cap's current electrode use the normal text colour. Rows for other
            // electrodes are dimmed with the disabled colour.
            if(isCurrentElectrode) {
                userTextView.setTextColor(ContextCompat.getColor(mContext, R.color.text));
            } else {
                userTextView.setTextColor(ContextCompat.getColor(mContext, R.color.disabled));
            }
        }

        private void updateDate(View rowView, CalibrationDTO calibrationDTO, boolean isCurrentElectrode) {
            TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);
            // Until GlobalPreferences is ready, the placeholder is shown instead of a formatted
            // completion time. A later preferences update redraws the list.
            String text = GlobalPreferences.getInstance().isReady() ?
                    TordaroHelper.convertToDateTimeSecondsString((calibrationDTO.completionDateTime)) : Reading.EMPTY_VALUE_STRING;
            tvDate.setText(text);

            if(isCurrentElectrode) {
                tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.text));
            } else {
                tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.disabled));
            }
        }

        private void updateElectrodeName(View rowView, CalibrationDTO calibrationDTO, boolean isCurrentElectrode) {
            TextView electrodeNameTextView = (TextView) rowView.findViewById(R.id.electrodeNameTextView);

            // Current and non-current electrodes use different format strings and colours, so past
            // electrodes stand out in the list.
            if(isCurrentElectrode) {
                electrodeNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.text));
                electrodeNameTextView.setText(getString(R.string.electrode_name_is, calibrationDTO.electrode.displayName));
            } else {
                electrodeNameTextView.setTextColor(ContextCompat.getColor(mContext, R.color.electrode_name));
                electrodeNameTextView.setText(getString(R.string.electrode_name_not_current_is, calibrationDTO.electrode.displayName));
            }
        }

        private void updateBattery(View rowView, CalibrationDTO calibrationDTO) {
            TextView batteryTextView = (TextView) rowView.findViewById(R.id.tvBattery);
            // A null battery level shows the placeholder. A level of 87 gives "Battery: 87%".
            String batteryLevel = calibrationDTO.batteryLevel != null ? calibrationDTO.batteryLevel.toString() : Reading.EMPTY_VALUE_STRING;
            String text = "Battery: " + batteryLevel + "%";
            batteryTextView.setText(text);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * CHART
     */

    private XYMultipleSeriesDataset generateDataset(CalibrationDTO calibrationDTO) {
        // Each addSeries call uses the counter and then increments it, so the scatter lands at
        // position 0 and the line at position 1, matching the chart types.
        int multipleSeriesIndex = 0;
        int scatterIndex = 0;
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

        // The second constructor argument is the scale number. The scatter uses scale 0, whose
        // axis ranges generateRenderer sets.
        XYSeries scatterSeries = new XYSeries("Calibration points", scatterIndex);
        // With no points, the scatter series stays empty but is still added, so the line series
        // keeps position 1.
        if(!(calibrationDTO.calibrationPoints.isEmpty())) {
            for (final CalibrationPointDTO point : calibrationDTO.calibrationPoints) {
                // The y value comes from the plugin, and the x value is always the point's
                // millivolt reading.
                Double y = mPluginInterface.getYAxisValue(point);
                Double x = point.millivolt;
                scatterSeries.add(x, y);
            }
        } else {
            ZLog.ERROR(TAG, "generateDataset(): calibration points are empty.");
        }

        dataset.addSeries(multipleSeriesIndex++, scatterSeries);

        XYSeries lineOfBestFit;
        // A null flag is treated as true, so calibrations without the flag get the two-point line
        // of best fit.
        if((calibrationDTO.isLineOfBestFit == null) || calibrationDTO.isLineOfBestFit) {
            lineOfBestFit = createLineOfBestFit(calibrationDTO);
        } else {
            lineOfBestFit = createFittedLine(calibrationDTO);
        }

        dataset.addSeries(multipleSeriesIndex++, lineOfBestFit);
        return dataset;
    }

    /**
     * Draws a straight segment from (min x, max y) to (max x, min y), so the line always slopes
     * downward. For x limits -100 and 100 with y limits 4 and 10, the series holds (-100, 10) and
     * (100, 4).
     */
    private XYSeries createLineOfBestFit(CalibrationDTO calibrationDTO) {
        // set up the LOBF
        ZLog.DEBUG(TAG, "generateDataset(): calibration at " + calibrationDTO.completionDateTime + " is using a line of best fit");
        // Scale 1 ties this series to the renderer's second set of axis ranges, which
        // generateRenderer sets to match scale 0.
        int lineOfBestFitIndex = 1;
        XYSeries lineOfBestFit = new XYSeries("Best Fit", lineOfBestFitIndex);

        double minimumMillivolts = mPluginInterface.getMinXValueLOBF(calibrationDTO);
        double maximumMillivolts = mPluginInterface.getMaxXValueLOBF(calibrationDTO);
        double maxYValue, minYValue;

        minYValue =
                mPluginInterface.getMinYValueLOBF(calibrationDTO.calibrationPoints);
        maxYValue =
                mPluginInterface.getMaxYValueLOBF(calibrationDTO.calibrationPoints);

        lineOfBestFit.add(minimumMillivolts, maxYValue);
        lineOfBestFit.add(maximumMillivolts, minYValue);
        return lineOfBestFit;
    }

    /**
     * Connects the actual calibration points in the comparator's order rather than drawing a
     * straight segment. The sort changes the DTO's own list.
     */
    private XYSeries createFittedLine(CalibrationDTO calibrationDTO) {
        ZLog.DEBUG(TAG, "generateDataset(): calibration at " + calibrationDTO.completionDateTime + " is using a fitted line");
        Comparator<CalibrationPointDTO> comparator = mPluginInterface.getFittedLineComparator();
        Collections.sort(calibrationDTO.calibrationPoints, comparator);
        XYSeries lineOfBestFit;
        int lineOfBestFitIndex;
        lineOfBestFitIndex = 1;
        lineOfBestFit = new XYSeries("Fitted curve", lineOfBestFitIndex);
        for (final CalibrationPointDTO point : calibrationDTO.calibrationPoints) {
            Double y = mPluginInterface.getYAxisValue(point);
            Double x = point.millivolt;
            lineOfBestFit.add(x, y);
        }
        return lineOfBestFit;
    }

    private XYMultipleSeriesRenderer generateRenderer(CalibrationDTO calibrationDTO) {
        // Two scales are created so the scatter and line series each have axis ranges, which are
        // set to the same values further down.
        XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
        float chartTextSize = 18;

        renderer.setAxisTitleTextSize(chartTextSize);
        renderer.setChartTitleTextSize(chartTextSize);
        renderer.setLabelsTextSize(chartTextSize);
        renderer.setLegendTextSize(chartTextSize);
        renderer.setApplyBackgroundColor(true);
        renderer.setBackgroundColor(ContextCompat.getColor(mContext, R.color.card));
        renderer.setMarginsColor(ContextCompat.getColor(mContext, R.color.card));

        renderer.setPointSize(5f);
        // The scatter renderer draws filled squares. The line renderer below uses the same colour
        // with POINT style.
        XYSeriesRenderer r = new XYSeriesRenderer();
        r.setColor(ContextCompat.getColor(mContext, R.color.chart_line_of_best_fit));
        r.setPointStyle(PointStyle.SQUARE);
        r.setFillPoints(true);

        XYSeriesRenderer renderer2 = new XYSeriesRenderer();
        renderer2.setColor(ContextCompat.getColor(mContext, R.color.chart_line_of_best_fit));
        renderer2.setPointStyle(PointStyle.POINT);
        renderer2.setFillPoints(false);
        renderer2.setLineWidth(0);

        // Renderer positions 0 and 1 must match the dataset series positions, or the scatter and
        // line styles would swap.
        renderer.addSeriesRenderer(0, r);
        renderer.addSeriesRenderer(1, renderer2);
        renderer.setAxesColor(ContextCompat.getColor(mContext, R.color.grey));

        renderer.setYLabels(mPluginInterface.getNumberOfYLabels());
        renderer.setXLabels(10);

        renderer.setXLabelsColor(ContextCompat.getColor(mContext, R.color.grey));
        renderer.setYLabelsColor(0, ContextCompat.getColor(mContext, R.color.grey));
        renderer.setLabelsColor(ContextCompat.getColor(mContext, R.color.grey));

        // Pan and zoom are both disabled, so the chart stays fixed on the ranges the plugin
        // supplies.
        renderer.setPanEnabled(false, false);

        renderer.setPanLimits(new double[]{0.0, 30.0, 0.0, 14.0});
        renderer.setShowGrid(true);
        renderer.setXTitle("mV");

        final String yTitle = mPluginInterface.getYTitle(calibrationDTO);
        renderer.setYTitle(yTitle);

        // The display ranges come from the plugin's general min and max methods, which are
        // separate from the LOBF methods that give the line's endpoints.
        double minX = mPluginInterface.getMinXValue(calibrationDTO);
        double maxX = mPluginInterface.getMaxXValue(calibrationDTO);
        double minY = mPluginInterface.getMinYValue(calibrationDTO.calibrationPoints);
        double maxY = mPluginInterface.getMaxYValue(calibrationDTO.calibrationPoints);

        final int scatterChartIndex = 0;
        renderer.setXAxisMin(minX, scatterChartIndex);
        renderer.setXAxisMax(maxX, scatterChartIndex);
        renderer.setYAxisMin(minY, scatterChartIndex);
        renderer.setYAxisMax(maxY, scatterChartIndex);

        final int lineChartIndex = 1;
        // Scale 1 gets the same ranges as scale 0, so both series are plotted in one coordinate
        // frame.
        renderer.setXAxisMin(minX, lineChartIndex);
        renderer.setXAxisMax(maxX, lineChartIndex);
        renderer.setYAxisMin(minY, lineChartIndex);
        renderer.setYAxisMax(maxY, lineChartIndex);

        // The second scale's y labels are made transparent, so only one set of y labels shows.
        renderer.setYLabelsColor(lineChartIndex, ContextCompat.getColor(mContext, android.R.color.transparent));
        renderer.setZoomEnabled(false, false);
        renderer.setYLabelsAlign(Paint.Align.CENTER);
        renderer.setShowLegend(false);

        return renderer;
    }

    /**
     * LOADERS
     */
    private class CalibrationHistoryLoaderCallBacks implements LoaderManager.LoaderCallbacks<List<CalibrationDTO>> {

        /**
         * Loader id 7 is destroyed and then restarted with forceLoad, so every call runs a new
         * query instead of returning a cached result.
         */
        public void restartLoader() {

            if(getLoaderManager() != null) {
                getLoaderManager().destroyLoader(7);
            }
            getLoaderManager().restartLoader(7, null, this).forceLoad();
        }

        @Override
        public LoaderCalibration onCreateLoader(int loaderId, Bundle bundle) {

            // The loader is built from the cap's DTO and the electrode that DTO holds.
            return new LoaderCalibration(mContext, getCap().getDTO(), getCap().getDTO().electrode, false, true);
        }

        @Override
        public void onLoadFinished(Loader<List<CalibrationDTO>> loader, List<CalibrationDTO> calibrations) {
            // A null result keeps the previous list, and only a warning is logged.
            if (calibrations != null) {
                mCalibrations = calibrations;
                mAdapter.notifyDataSetChanged();
            } else {
                ZLog.WARNING(TAG, "onLoadFinished(): result is null");
            }
        }

        @Override
        public void onLoaderReset(Loader<List<CalibrationDTO>> loader) {
            
        }
    }
}
