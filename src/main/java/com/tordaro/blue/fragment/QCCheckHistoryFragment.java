/*
 * Shows the quality-control check history of one cap as a list of expandable rows. The cap id goes
 * into the arguments under "capId", and onViewSetup builds the electrode plugin before it starts
 * loader 8. That loader yields the cap's QCCheckDTO list, and each non-null result gets a new list
 * adapter. The message listener rebuilds the plugin and restarts the loader when the cap changes,
 * and redraws the rows when global preferences change. Each row is filled from one check, and the
 * value and target section appears only when the plugin's showValueData returns true.
 */
package com.tordaro.blue.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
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
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ElectrodeDTO;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.QCCheckDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.UserDTO;
import com.tordaro.blue.loader.LoaderQCCheck;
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
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

public class QCCheckHistoryFragment extends BaseCapFragment implements View.OnClickListener {

    //debugging
    private final String TAG = "QCCheckQCHistoryFragment";

    //global variables
    public ListView mListView;
    /**
     * Stays null until the first non-null load result arrives, and each later result replaces it
     * with a new adapter instead of updating the old one.
     */
    private QCCheckHistoryListAdapter mAdapter;
    private QCCheckHistoryFragment.QCCheckHistoryLoaderCallBacks mLoaderQCCheckHistory;
    /**
     * Read by getView for every row, so it has to exist before any adapter is set. onViewSetup
     * ensures this by creating it before the loader starts.
     */
    private ElectrodePluginFactory.QCCheckHistoryPluginInterface mPluginInterface;

    public QCCheckHistoryFragment() {
        super("QCCheckHistoryFragment", R.layout.fragment_qc_check_history);
    }

    /**
     * The Long is unboxed by putLong, so a null capId throws NullPointerException here.
     */
    public static QCCheckHistoryFragment newInstance(Long capId) {
        QCCheckHistoryFragment result = new QCCheckHistoryFragment();
        Bundle args = new Bundle();
        args.putLong("capId", capId);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View layout) {
        // onViewSetup calls initLoader on this object, so it must be created first.
        mLoaderQCCheckHistory = new QCCheckHistoryFragment.QCCheckHistoryLoaderCallBacks();
    }

    @Override
    public void onViewSetup() {
        mListView = (ListView) mView.findViewById(R.id.list_objects);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setEmptyView(mView.findViewById(R.id.tvListMessage));
        // Built before initLoader on the next line because rows call
        // mPluginInterface.showValueData() as soon as the first adapter is set.
        mPluginInterface = ElectrodePluginFactory.createQCCheckHistoryPlugin(getCap().getDTO().electrode, this, getCapId());
        mLoaderQCCheckHistory.initLoader();
    }

    @Override
    public MessageListener getMessageListener() {
        return new CapMessageListener(mContext, getCapId()) {
            @Override
            protected void onCapUpdated(Long capId) {
                // Rebuilt from the updated cap's electrode, so the choice to show value data
                // follows the new electrode before the reload redraws the rows.
                mPluginInterface = ElectrodePluginFactory.createQCCheckHistoryPlugin(QCCheckHistoryFragment.this.getCap().getDTO().electrode, QCCheckHistoryFragment.this, QCCheckHistoryFragment.this.getCapId());
                // restartLoader replaces loader 8 so the new loader is built from the updated cap
                // and electrode.
                mLoaderQCCheckHistory.restartLoader();
            }

            @Override
            protected void onCapStateChange(Long capId) {
                //Nothing to do here
            }

            @Override
            protected void onReadingReceived(Long capId) {
                //Nothing to do here
            }

            @Override
            public void onGlobalPreferencesUpdated() {
                // the adapter only exists once the first load has finished
                if (mAdapter != null) {
                    // Redraws existing rows so that values built through Reading are formatted
                    // again. The list itself is not reloaded.
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onUserServiceUpdated() {

            }

        };
    }

    //required by View.OnClickListener
    @Override
    public void onClick(View v) {

    }

    private class QCCheckHistoryLoaderCallBacks implements LoaderManager.LoaderCallbacks<List<QCCheckDTO>> {
        public QCCheckHistoryLoaderCallBacks() {
        }

        public void initLoader(){
            // If the LoaderManager already holds loader 8, initLoader returns that loader and
            // attaches these callbacks instead of creating a new one. forceLoad then runs the
            // query again in either case.
            getLoaderManager().initLoader(8, null, this).forceLoad();
        }

        @Override
        public LoaderQCCheck onCreateLoader(int id, Bundle args) {
            // Stays null when the cap has no electrode, and the loader receives that null as is.
            ElectrodeDTO electrodeDTO = null;
            if (getCap().hasElectrode()){
                electrodeDTO = getCap().getDTO().electrode;
            }

            return new com.tordaro.blue.loader.LoaderQCCheck(mContext, getCap().getDTO(), electrodeDTO, false, true);
        }
        /**
         * Unlike initLoader, this throws away any existing loader 8, so onCreateLoader runs again
         * and reads the current cap and electrode.
         */
        public void restartLoader(){
            getLoaderManager().restartLoader(8, null, this).forceLoad();
        }

        @Override
        public void onLoadFinished(Loader<List<QCCheckDTO>> loader, List<QCCheckDTO> result) {
            ZLog.DEBUG(TAG, "NOW completed = " + result);
            // A null result leaves the previous adapter in place. An empty list gives a zero
            // count, so the list falls back to the tvListMessage empty view.
            if (result != null) {
                mAdapter = new QCCheckHistoryFragment.QCCheckHistoryListAdapter(result);
                mListView.setAdapter(mAdapter);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<QCCheckDTO>> loader) {
            //Nothing to do here
        }
    }

    private class QCCheckHistoryListAdapter extends BaseAdapter {

        /**
         * The constructor overwrites this empty list with the loader's own list reference, and the
         * list is not copied.
         */
        private List<QCCheckDTO> mChecks = new ArrayList<>();

        public QCCheckHistoryListAdapter(List<QCCheckDTO> checks) {
            super();
            mChecks = checks;
        }

        @Override
        public int getCount() {
            return mChecks.size();
        }

        @Override
        public DataTransferObject getItem(int position) {
            return mChecks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the DTO's hashCode, so two checks can share an id. BaseAdapter's
            // default hasStableIds of false means the list does not rely on them.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a fresh row is inflated on every call. The expanded or
            // collapsed state exists only in that view, so a row drawn again after scrolling
            // starts from the layout's default visibility.
            final QCCheckDTO qccDTO = (QCCheckDTO) getItem(position);
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.row_qc_check_history, parent, false);
            // The calibrant is the first non-null of standardInstance, buffer and orpSolution,
            // checked in that order. A check with none of them logs an error and throws
            // NotImplementedException out of getView, which stops the list from drawing.
            DataTransferObject calibrant = null;
            if (qccDTO.standardInstance != null){
                calibrant = qccDTO.standardInstance;
            } else if (qccDTO.buffer != null) {
                calibrant = qccDTO.buffer;
            } else if (qccDTO.orpSolution != null) {
                calibrant = qccDTO.orpSolution;
            } else {
                ZLog.ERROR(TAG, "getView(): no calibrant found");
                throw new NotImplementedException("");
            }

            updateUser(rowView, qccDTO.user);
            updateExpandButton(rowView);
            updateDate(rowView, qccDTO.completionDateTime, qccDTO.result);

            updateCalibrantName(rowView, calibrant);
            updateElectrodeName(rowView, qccDTO.electrode);
            updateProbeBattery(rowView, qccDTO.batteryLevel);

            // The raw numeric fields are wrapped in Reading subclasses so that each one supplies
            // its own value string and units.
            MillivoltReading millivolts = new MillivoltReading(qccDTO.millivolt);
            TemperatureReading temperature = new TemperatureReading(qccDTO.temperatureCelsius);
            ElectrodeSpeedReading electrodeSpeed = new ElectrodeSpeedReading(qccDTO.electrodeSpeed);

            updateMillivolts(rowView, millivolts);
            updateTemperature(rowView, temperature);
            updateElectrodeSpeed(rowView, electrodeSpeed);

            // The unit comes from the check's own calibration when it has one. Otherwise it comes
            // from the cap's current electrode status, so an older check without a calibration is
            // shown in the units of the electrode as it is now.
            if (mPluginInterface.showValueData()){
                String units;
                if (qccDTO.calibration != null){
                    units = Electrode.getUnitsFromCalibration(qccDTO.calibration);
                } else {
                    units = getCap().getElectrode().getUnitsForCurrentStatus();
                 }
                Reading value = Reading.createFromValue(qccDTO.value, units);
                updateValue(rowView, value);

                // The target is computed for the temperature measured during the check. For
                // example, a check at 20.0 °C shows the calibrant's expected value at 20.0 °C
                // here, and the 25.0 °C reference value on the next row.
                Reading targetValue = Reading.createFromValue(Electrode.getValueForCalibrantUsingTemperature(calibrant, temperature.getCelsius()), units);
                updateTargetValue(rowView, R.id.targetValueView, targetValue);
                updateTargetValueUnits(rowView, R.id.targetValueUnitsView, targetValue, temperature);
                
                // A second target at a fixed 25.0 °C, paired with a TemperatureReading of 25.0 so
                // its units line names that temperature.
                Reading target25Value = Reading.createFromValue(Electrode.getValueForCalibrantUsingTemperature(calibrant, 25.0), units);
                TemperatureReading temperatureAt25 = new TemperatureReading(25.0);
                updateTargetValue(rowView, R.id.targetValue25View, target25Value);
                updateTargetValueUnits(rowView, R.id.targetValue25UnitsView, target25Value, temperatureAt25);
            }

            return rowView;
        }

        private void updateUser(View rowView, UserDTO user) {
            TextView tvUserName = (TextView) rowView.findViewById(R.id.userTextView);
            // A missing user falls back to the R.string.unknown text, and either name is then
            // placed into the R.string.by_user format.
            String userName = (user != null) ? user.name : getResources().getString(R.string.unknown);
            tvUserName.setText(getString(R.string.by_user, userName));
        }

        private void updateExpandButton(View rowView){
            AppCompatImageButton expandButton = (AppCompatImageButton) rowView.findViewById(R.id.expandRowButton);
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing false makes the click toggle the row rather than force it open.
                    expandOrCollapseRow(rowView, false);
                }
            });
        }

        /**
         * The completion date is coloured by the pass/fail result: R.color.good when result is
         * true, R.color.error otherwise.
         */
        private void updateDate(View rowView, Date date, boolean result){
            TextView tvDate = (TextView) rowView.findViewById(R.id.tvDate);
            tvDate.setText(TordaroHelper.convertToDateTimeString(date));

            if (result) {
                tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.good));
            } else {
                tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.error));
            }
        }

        private void updateCalibrantName(View rowView, DataTransferObject calibrant){
            TextView tvCalibrant = (TextView) rowView.findViewById(R.id.tvCalibrantName);
            // This text is used when the calibrant is none of the three DTO types handled below.
            String calibrantName = "UNKNOWN CALIBRANT";
            if (calibrant instanceof BufferDTO) {
                BufferDTO buffer = (BufferDTO) calibrant;
                calibrantName = buffer.displayName;
            } else if (calibrant instanceof StandardInstanceDTO) {
                StandardInstanceDTO ssdto = (StandardInstanceDTO) calibrant;
                calibrantName = ssdto.displayName;
            } else if (calibrant instanceof ORPSolutionDTO) {
                ORPSolutionDTO orp = (ORPSolutionDTO) calibrant;
                calibrantName = orp.displayName;
            }

            tvCalibrant.setText(calibrantName);
        }

        private void updateElectrodeName(View rowView, ElectrodeDTO electrodeDTO){
            TextView electrodeTV = (TextView) rowView.findViewById(R.id.electrodeNameTextView);
            // Dereferenced without a check, so every check must carry an electrode or getView
            // throws.
            electrodeTV.setText(electrodeDTO.displayName);
        }

        private void updateProbeBattery(View rowView, int batteryPercentage){
            TextView batteryTV = (TextView) rowView.findViewById(R.id.tvBattery);
            // The integer percentage is converted to text and placed into the
            // R.string.battery_level_percentage format.
            batteryTV.setText(getString(R.string.battery_level_percentage, String.valueOf(batteryPercentage)));
        }

        private void updateMillivolts(View rowView, Reading millivolts){
            TextView millivoltTV = (TextView) rowView.findViewById(R.id.millivoltTextView);
            millivoltTV.setText(millivolts.getValueStringWithUnits());
        }

        private void updateTemperature(View rowView, Reading temperature){
            TextView temperatureTV = (TextView) rowView.findViewById(R.id.temperatureTextView);
            temperatureTV.setText(temperature.getValueStringWithUnits());
        }

        private void updateElectrodeSpeed(View rowView, Reading electrodeSpeed){
            TextView electrodeSpeedTV = (TextView) rowView.findViewById(R.id.electrodeSpeedView);
            electrodeSpeedTV.setText(electrodeSpeed.getValueStringWithUnits());
        }

        private void updateValue(View rowView, Reading value){
            TextView valueTV = (TextView) rowView.findViewById(R.id.valueTextView);
            valueTV.setVisibility(View.VISIBLE);
            valueTV.setText(value.getValueString());
        }

        private void updateValueUnits(View rowView, Reading value){
            TextView valueUnitsTV = (TextView) rowView.findViewById(R.id.valueUnitsTextView);
            valueUnitsTV.setVisibility(View.VISIBLE);
            valueUnitsTV.setText(getString(R.string.result_value_is, value.getUnits()));
        }

        /**
         * Serves both target rows, and the view id selects which TextView is filled.
         */
        private void updateTargetValue(View rowView, int viewId, Reading targetValue){
            TextView targetValueTV = (TextView) rowView.findViewById(viewId);
            targetValueTV.setVisibility(View.VISIBLE);
            targetValueTV.setText(targetValue.getValueString());
        }

        /**
         * The units line combines the target's units with the temperature value and its units, for
         * example the 25.0 reading for the reference row.
         */
        private void updateTargetValueUnits(View rowView, int viewId, Reading targetValue, TemperatureReading temperature){
            TextView targetValueUnitsTV = (TextView) rowView.findViewById(viewId);
            targetValueUnitsTV.setVisibility(View.VISIBLE);
            targetValueUnitsTV.setText(getString(R.string.target_value_units_at_temperature, targetValue.getUnits(), temperature.getValueString(), temperature.getUnits()));
        }

        /**
         * expand true always opens the row. false toggles it: a visible section becomes GONE with
         * the expand icon, and anything else becomes VISIBLE with the collapse icon.
         */
        public void expandOrCollapseRow(View rowView, boolean expand){
            final AppCompatImageButton expandButton = (AppCompatImageButton) rowView.findViewById(R.id.expandRowButton);
            final LinearLayout expandedLayout = (LinearLayout) rowView.findViewById(R.id.layoutExpanded);

            if (expand){
                expandedLayout.setVisibility(LinearLayout.VISIBLE);
                expandButton.setImageResource(R.drawable.ic_action_collapse);

            } else {
                // toggle the current state
                if (expandedLayout.getVisibility() == ListView.VISIBLE) {
                    expandedLayout.setVisibility(ListView.GONE);
                    expandButton.setImageResource(R.drawable.ic_action_expand);
                } else {
                    expandedLayout.setVisibility(LinearLayout.VISIBLE);
                    expandButton.setImageResource(R.drawable.ic_action_collapse);
                }
            }
        }

    }

}
