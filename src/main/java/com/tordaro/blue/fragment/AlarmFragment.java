/*
 * Shows a cap's alarms in a RecyclerView whose first row adds a new alarm and whose later rows
 * each edit one alarm in place. The adapter reads the alarm list from getCap() on every count and
 * bind, so it keeps no copy of the list. Edits to the switch, checkbox, spinners and text fields
 * write straight into the alarm's DTO and are saved through the cap at once. An electrode-specific
 * plugin decides whether the list is usable, and updateListView shows either the list or the
 * plugin's message. The message listener, made on resume, rebuilds the plugin or refreshes the
 * list when the cap, its alarms or global preferences change, and swiping a row removes its alarm.
 */
package com.tordaro.blue.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.Alarm;
import com.tordaro.blue.R;
import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.database.DataAccessObject;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.CapMessageListener;
import com.tordaro.blue.util.ElectrodePluginFactory;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.SpacesItemDecoration;
import com.tordaro.blue.util.SpinnerInteractionListener;
import com.tordaro.blue.util.TextWatcherEditText;
import com.tordaro.blue.util.ZLog;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.RecyclerViewAdapter;

import org.apache.commons.lang3.NotImplementedException;

import java.util.List;

public class AlarmFragment extends BaseCapFragment implements View.OnClickListener {

    private final String TAG = "AlarmFragment";
    /**
     * The Add row shows its max message when the count is greater than this and takes clicks while
     * the count is below MAX_ALARMS + 1. So with 4 alarms a click adds a fifth, and with 5 the max
     * message shows and clicks are cleared.
     */
    private final int MAX_ALARMS = 4;

    private TextView mTVListMessage;
    private ElectrodePluginFactory.AlarmsPluginInterface mPluginInterface;
    private AlarmListAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Kept as a field so handleDismissUndoClick can undo a pending swipe from a row's undo button.
     */
    private SwipeToDismissTouchListener<RecyclerViewAdapter> mTouchListener;

    private EditText focusedEditText;

    public AlarmFragment() {
        super("AlarmFragment", R.layout.fragment_alarm);
    }

    /**
     * The id goes into the arguments bundle, which BaseCapFragment.onCreate reads back. A null
     * capId throws NullPointerException when it is unboxed for putLong.
     */
    public static AlarmFragment newInstance(Long capId) {
        AlarmFragment fragment = new AlarmFragment();
        Bundle args = new Bundle();
        args.putLong(CAP_ID_KEY, capId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * BaseFragment.onResume calls this and onPause destroys the result, so these callbacks run
     * only while the fragment is resumed.
     */
    @Override
    public MessageListener getMessageListener() {

        return new CapMessageListener(mContext, getCapId()) {

            @Override
            protected void onCapUpdated(Long capId) {
                // The plugin is rebuilt from the cap's current electrode before the refresh,
                // because updateListView asks this plugin whether the list is ready.
                mPluginInterface = ElectrodePluginFactory.createAlarmsPlugin(AlarmFragment.this.getCap().getDTO().electrode, AlarmFragment.this, AlarmFragment.this.getCapId());
                updateListView();
            }

            @Override
            protected void onAlarmModified(Long capId) {
                // Runs the base handling first, then rebinds the rows so they re-read the cap's
                // alarms.
                super.onAlarmModified(capId);
                updateListView();
            }

            // State changes, readings and user service updates need no redraw here, so these
            // callbacks are left empty.
            @Override
            protected void onCapStateChange(Long capId) {
            }

            @Override
            protected void onReadingReceived(Long capId) {
            }

            @Override
            public void onUserServiceUpdated() {
            }

            @Override
            public void onGlobalPreferencesUpdated() {
                // The threshold and unit texts are recomputed on each bind, so a refresh rebuilds
                // them.
                updateListView();
            }
        };
    }

    /**
     * Order matters. setupListView creates recyclerView and mAdapter, and mTVListMessage and
     * mPluginInterface are set next, because updateListView uses all four.
     */
    @Override
    public void onViewSetup() {

        setupListView();

        mTVListMessage = (TextView) mView.findViewById(R.id.tvListMessage);
        mPluginInterface = ElectrodePluginFactory.createAlarmsPlugin(getCap().getDTO().electrode, AlarmFragment.this, getCapId());

        updateListView();
    }

    @Override
    public void onViewPreSetup(Bundle savedInstanceState, View view) {
    }

    /**
     * Only logs. The alarm rows use their own click listener, built in AlarmViewHolder.bind.
     */
    @Override
    public void onClick(View view) {
        ZLog.INFO(TAG, "onClick()");
    }

    //region Accessors

    private EditText getFocusedEditText() {
        return focusedEditText;
    }

    private void setFocusedEditText(EditText etNewFocusedEditText) {
        focusedEditText = etNewFocusedEditText;
    }

    //endregion

    //region Private methods

    private void setupListView() {

        // Set up the recycler view
        recyclerView = (RecyclerView) mView.findViewById(R.id.list_objects);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(layoutManager);

        mAdapter = new AlarmListAdapter();
        recyclerView.setAdapter(mAdapter);

        // Swipe-to-dismiss wraps the RecyclerView, and canDismiss blocks every swipe while the cap
        // is calibrating.
        mTouchListener =
                new SwipeToDismissTouchListener<>(
                        new RecyclerViewAdapter(recyclerView),
                        new SwipeToDismissTouchListener.DismissCallbacks<RecyclerViewAdapter>() {
                            @Override
                            public boolean canDismiss(int position) {
                                return !getCap().isCalibrating();
                            }

                            @Override
                            public void onDismiss(RecyclerViewAdapter view, int position) {
                                // The alarm is found through the swiped row's tag.
                                // AlarmViewHolder.bind sets it to the DTO id, and the Add row's
                                // tag is -1L. If the cap returns no alarm for the tag, only an
                                // error is logged before the refresh.
                                View dismissedView = recyclerView.getLayoutManager().findViewByPosition(position);
                                Alarm alarm = getCap().getAlarm((Long) dismissedView.getTag());
                                if (alarm != null) {
                                    getCap().removeAlarm(alarm);
                                } else {
                                    ZLog.ERROR(TAG, "onDismiss(): cannot remove alarm");
                                }
                                updateListView();
                            }
                        });

        recyclerView.setOnTouchListener(mTouchListener);
        // The touch listener's own scroll listener is installed, so it is told about scrolls of
        // the same list it handles swipes for.
        recyclerView.setOnScrollListener((RecyclerView.OnScrollListener) mTouchListener.makeScrollListener());
        // The gap between cards comes from a dimension resource and is applied by
        // SpacesItemDecoration.
        float verticalSpaceHeight = getResources().getDimension(R.dimen.list_view_card_divider_height);
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(verticalSpaceHeight);
        recyclerView.addItemDecoration(itemDecoration);
    }

    /**
     * Needs onViewSetup to have run, since it dereferences mPluginInterface, recyclerView,
     * mAdapter and mTVListMessage.
     */
    private void updateListView() {

        // When the plugin is not ready, the list is hidden and disabled and the plugin's string
        // resource is shown instead. setDisabled also makes the Add row hide itself on its next
        // bind.
        if (mPluginInterface.isReady(getCap())) {
            recyclerView.setEnabled(true);
            mAdapter.setEnabled();
            recyclerView.setVisibility(View.VISIBLE);
            mTVListMessage.setVisibility(View.GONE);
        } else {
            recyclerView.setEnabled(false);
            mAdapter.setDisabled();
            recyclerView.setVisibility(View.GONE);
            mTVListMessage.setVisibility(View.VISIBLE);
            mTVListMessage.setText(mPluginInterface.getNotReadyStringResource());
        }
        // Rebinds every row in either branch, so counts and contents are re-read from the cap.
        mAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Custom class(es)

    private class AlarmListAdapter extends RecyclerView.Adapter {

        private TextWatcher mThresholdTextChangedListener;
        /**
         * Read only by AddAlarmViewHolder.bind to show or hide the Add row; alarm rows bind the
         * same either way.
         */
        private boolean mEnabled = true;

        public AlarmListAdapter() {
        }

        @Override
        public int getItemCount() {
            List<Alarm> alarms;
            int extra = 1; // always add one extra for the Add Alarm item
            // The list is fetched from the cap on each call, so with 3 alarms this returns 4.
            alarms = getCap().getAlarms();
            return alarms.size() + extra;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder holder;

            // View type -1 (RecyclerView.NO_POSITION) is the Add row and 0 an alarm row, matching
            // getItemViewType. Any other value throws.
            if (viewType == RecyclerView.NO_POSITION) {
                final View add_view = LayoutInflater.from(mContext).inflate(R.layout.row_calibrant_add, parent, false);
                holder = new AddAlarmViewHolder(add_view);
            } else if (viewType == 0) {
                final View view = LayoutInflater.from(mContext).inflate(R.layout.row_alarm, parent, false);
                holder = new AlarmViewHolder(view);
            } else {
                throw new NotImplementedException("onCreateViewHolder(): unsupported ViewHolder type '" + viewType + "'");
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == RecyclerView.NO_POSITION) {
                ((AddAlarmViewHolder) holder).bind();
            } else if (holder.getItemViewType() == 0) {
                // Position 0 is the Add row, so position 1 maps to alarm index 0 and position 3 to
                // index 2.
                int entryPosition = position - 1;
                Alarm alarm = getCap().getAlarms().get(entryPosition);
                ((AlarmViewHolder) holder).bind(alarm);
            } else {
                throw new NotImplementedException("onBindViewHolder(): unsupported item view type '" + holder.getItemViewType() + "'");
            }
        }

        /**
         * The listener is replaced on every bind, so a recycled row reports clicks for the alarm
         * now bound to it.
         */
        private void updateToggleSwitch(View view, View.OnClickListener listener, boolean active) {
            Switch toggle = (Switch)view.findViewById(R.id.btnEnabled);
            toggle.setChecked(active);
            toggle.setOnClickListener(listener);
        }

        private void updateEmailAlertCheckbox(View view, View.OnClickListener listener, boolean sendEmail) {
            CheckBox chkEmail = (CheckBox)view.findViewById(R.id.chkEmail);
            chkEmail.setChecked(sendEmail);
            chkEmail.setOnClickListener(listener);
        }

        private void updateSwipeDeleteUndoButton(View view, View.OnClickListener listener) {
            Button button = (Button)view.findViewById(R.id.swipeUndoButton);
            button.setOnClickListener(listener);
        }

        private void updateTypeSpinner(View rowView, Alarm alarm) {

            AppCompatSpinner spinnerType = (AppCompatSpinner) rowView.findViewById(R.id.spinnerType);
            populateTypeSpinner(alarm, spinnerType);

            // Selecting "TEMPERATURE" stores that type, and any other entry stores "VALUE". The
            // unit label is then updated to match and the alarm is saved.
            SpinnerInteractionListener spinnerInteractionListener = new SpinnerInteractionListener() {
                @Override
                public void doOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppCompatSpinner spinner = (AppCompatSpinner) parent;
                    String selectedType = (String) spinner.getSelectedItem();
                    if (selectedType.equals("TEMPERATURE")) {
                        alarm.getDTO().type = "TEMPERATURE";
                    } else {
                        alarm.getDTO().type = "VALUE";
                    }
                    updateTemperatureUnits(rowView, alarm.getDTO());
                    getCap().saveAlarm(alarm.getDTO(), false);
                }
            };

            // The saved type is matched to an entry ignoring case, and the match is selected
            // before the listener is attached. If the type is null or matches no entry, the
            // adapter's default selection stays.
            String savedType = alarm.getDTO().type;
            if (savedType != null) {
                for (int i = 0; i < spinnerType.getCount(); i++) {
                    String itemText = spinnerType.getItemAtPosition(i).toString();
                    if (alarm.getDTO().type.equalsIgnoreCase(itemText)) {
                        spinnerType.setSelection(i, false);
                        break;
                    }
                }
            }

            // The same object is used both as the item-selected listener and as the touch
            // listener.
            spinnerType.setOnItemSelectedListener(spinnerInteractionListener);
            spinnerType.setOnTouchListener(spinnerInteractionListener);
        }

        private void updateOperatorSpinner(View view, Alarm alarm) {

            AppCompatSpinner spinnerOperator = (AppCompatSpinner) view.findViewById(R.id.spinnerOperator);
            populateOperatorSpinner(alarm, spinnerOperator);

            SpinnerInteractionListener spinnerInteractionListener = new SpinnerInteractionListener() {
                @Override
                public void doOnItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    AppCompatSpinner spinner = (AppCompatSpinner) parent;
                    String selectedOperator = (String) spinner.getSelectedItem();
                        // The operator is stored exactly as the selected entry's text, then saved.
                        alarm.getDTO().operator = selectedOperator;
                    getCap().saveAlarm(alarm.getDTO(), false);
                }
            };

            // As with the type spinner, the saved operator is matched ignoring case, and a null
            // operator leaves the default selection.
            String savedOperator = alarm.getDTO().operator;
            if (savedOperator != null) {
                for (int i = 0; i < spinnerOperator.getCount(); i++) {
                    String itemText = spinnerOperator.getItemAtPosition(i).toString();
                    if (alarm.getDTO().operator.equalsIgnoreCase(itemText)) {
                        spinnerOperator.setSelection(i, false);
                        break;
                    }
                }
            }

            spinnerOperator.setOnItemSelectedListener(spinnerInteractionListener);
            spinnerOperator.setOnTouchListener(spinnerInteractionListener);
        }

        private void updateEmail(View view, AlarmDTO alarm) {
            TextWatcherEditText etEmail = (TextWatcherEditText)view.findViewById(R.id.etEmail);
            // Runs before setText, and the new watcher is added only after it, so the text set
            // here is not handled by this bind's watcher.
            etEmail.clearTextChangedListeners();
            etEmail.setText(alarm.emailAddress);
            etEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Every keystroke overwrites the DTO's address and saves the alarm.
                    handleEmailAddressTextChanged(alarm, charSequence);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        private void updateThreshold(View view, Double threshold, AlarmDTO alarm) {

            TextWatcherEditText etThreshold = (TextWatcherEditText)view.findViewById(R.id.etThreshold);
            etThreshold.clearTextChangedListeners();

            // Temperature thresholds pass through getLocalisedTemperature for display, while
            // handleThresholdTextChanged passes typed values through getCelsius before storing.
            // The type must be non-null, since equals is called on it.
            if (alarm.type.equals("TEMPERATURE")) {
                threshold = TemperatureReading.getLocalisedTemperature(threshold);
            }

            if (threshold != null) {
                // Double.toString yields text such as "0.0" for the default threshold of a new
                // alarm.
                etThreshold.setText(Double.toString(threshold));
            } else {
                ZLog.ERROR(TAG, "updateThreshold(): threshold is null");
            }

            etThreshold.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    handleThresholdTextChanged(charSequence, alarm);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        private void updateTemperatureUnits(View view, AlarmDTO alarmDTO) {
            TextView tvUnits = (TextView)view.findViewById(R.id.temperatureUnitsTextView);
            // The unit text comes from a TemperatureReading built with null, and it is set even
            // when the label ends up hidden.
            String units = new TemperatureReading(null).getUnits();
            tvUnits.setText(units);

            // If a temperature type is selected, we should show the temperature units label (otherwise we shouldn't)
            if (alarmDTO.type.equals("TEMPERATURE")) {
                tvUnits.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the label's space in the layout, so the row
                // does not reflow when the type changes.
                tvUnits.setVisibility(View.INVISIBLE);
            }
        }

        //region Private Alarm-specific interaction methods

        private void handleEmailAlertCheckboxClick(CheckBox checkbox, Alarm alarm) {
            if (checkbox.isChecked()) {
                alarm.getDTO().sendEmail = true;
                // The flag stays set even without a data connection; the toast only warns the
                // user.
                if (!NetworkUtilities.isDataConnectionEnabled()) {
                    Toast.makeText(mContext, getResources().getString(R.string.alarm_alert_email_needs_connection), Toast.LENGTH_LONG).show();
                }
            } else {
                alarm.getDTO().sendEmail = false;
            }
            // Saves in both branches, so unchecking is stored too.
            getCap().saveAlarm(alarm.getDTO(), false);
        }

        private void handleToggle(Switch toggle, Alarm alarm) {
            // The new active flag is saved first. Switching the alarm off then also calls dismiss
            // on it.
            alarm.getDTO().active = toggle.isChecked();
            getCap().saveAlarm(alarm.getDTO(), false);
            if (!toggle.isChecked()) {
                alarm.dismiss();
            }
        }

        private void handleDismissUndoClick() {
            // Undo acts only while the swipe listener still holds a pending dismiss, so a tap
            // after the dismiss has completed does nothing.
            boolean hasPendingDismiss = mTouchListener.existPendingDismisses();
            if (hasPendingDismiss) {
                mTouchListener.undoPendingDismiss();
            }
        }

        private void handleThresholdTextChanged(CharSequence charSeq, AlarmDTO alarm) {

            String toConvert = charSeq.toString();
            Double thresholdValue = null;

            // Empty or unparseable text keeps the previous threshold.
            if (!toConvert.equals("")) {
                try {
                    // For example, "12.5" parses to 12.5 and "12." to 12.0. A lone "-" throws
                    // NumberFormatException, which is logged and leaves thresholdValue null.
                    thresholdValue = Double.parseDouble(toConvert);
                } catch (NumberFormatException e) {
                    ZLog.ERROR(TAG, "handleThresholdTextChanged(): could not convert edittext value to Double - e");
                }
                if (thresholdValue != null) {
                    if (alarm.type.equals("TEMPERATURE")) {
                        // For temperature alarms, the typed value goes through getCelsius, which
                        // is given the current Fahrenheit setting, before it is stored.
                        thresholdValue = TemperatureReading.getCelsius(thresholdValue, TemperatureReading.isFahrenheitSelected());
                    }
                } else {
                    ZLog.ERROR(TAG, "handleThresholdTextChanged(): threshold is null");
                }
            } else {
                ZLog.ERROR(TAG, "handleThresholdTextChanged(): could not convert charsequence to string");
            }

            if (thresholdValue != null) alarm.threshold = thresholdValue;
            // Saves on every text change, even when the previous threshold was kept.
            getCap().saveAlarm(alarm, false);
        }

        private void handleEmailAddressTextChanged(AlarmDTO alarm, CharSequence charSeq) {

            // Clearing the field stores an empty string rather than null.
            alarm.emailAddress = charSeq.toString();
            getCap().saveAlarm(alarm, false);
        }
        //endregion

        //region private methods
        private void populateOperatorSpinner(Alarm alarm, Spinner spinnerOperator) {
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(mContext, R.layout.spinner_item, Alarm.getOperators());
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerOperator.setAdapter(adapter);

        }

        /**
         * The types come from this alarm instance, while populateOperatorSpinner takes its
         * operators from the static Alarm.getOperators().
         */
        private void populateTypeSpinner(Alarm alarm, Spinner spinnerType) {
            // Create an ArrayAdapter using the string array and a default spinner layout
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter(mContext, R.layout.spinner_item, alarm.getTypes());
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            // Apply the adapter to the spinner
            spinnerType.setAdapter(adapter);
        }
        //endregion

        public void setEnabled() {
            mEnabled = true;
            notifyDataSetChanged();
        }

        public void setDisabled() {
            mEnabled = false;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 returns NO_POSITION (-1), marking the Add row. Every other position
            // is an alarm row of type 0.
            if (position == 0) {
                return RecyclerView.NO_POSITION;
            }
            return 0;
        }

        private class AlarmViewHolder extends RecyclerView.ViewHolder {

            public AlarmViewHolder(View itemView) {
                super(itemView);
            }

            public void bind(Alarm alarm) {
                View view = this.itemView;
                // With the DTO id as the tag, onDismiss can look up which alarm a swiped row
                // holds.
                view.setTag(alarm.getDTO().id);

                // One listener serves the switch, the checkbox and the undo button, dispatching on
                // the clicked view's id. Clicks from any other id are ignored.
                View.OnClickListener onItemClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int id = view.getId();
                        if(id == R.id.chkEmail) {
                            handleEmailAlertCheckboxClick((CheckBox) view, alarm);
                        } else if(id == R.id.btnEnabled) {
                            handleToggle((Switch) view, alarm);
                        } else if(id == R.id.swipeUndoButton) {
                            handleDismissUndoClick();
                        }
                    }
                };

                updateToggleSwitch(view, onItemClickListener, alarm.getDTO().active);
                updateEmailAlertCheckbox(view, onItemClickListener, alarm.getDTO().sendEmail);
                updateSwipeDeleteUndoButton(view, onItemClickListener);

                updateEmail(view, alarm.getDTO());
                updateTypeSpinner(view, alarm);
                updateOperatorSpinner(view, alarm);
                updateThreshold(view, alarm.getDTO().threshold, alarm.getDTO());
                updateTemperatureUnits(view, alarm.getDTO());
            }
        }

        private class AddAlarmViewHolder extends RecyclerView.ViewHolder {

            public AddAlarmViewHolder(View itemView) {
                super(itemView);
            }

             /**
              * The count is read twice, once for the max message and once for the click rule, and
              * both reads come from the cap's current list.
              */
             public void bind() {

                View view = this.itemView;

                // set the tag for the row to be '-1' so that we can distinguish the 'Add Alarm' row from the alarm rows
                view.setTag(-1L);

                // Handle showing 'max' message or + image depending on the number of existing alarms
                int alarmCount = getCap().getAlarms().size();
                if (alarmCount > MAX_ALARMS) {
                    view.findViewById(R.id.tvMaxCalibrants).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.ivAddCalibrants).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.tvMaxCalibrants).setVisibility(View.GONE);
                    view.findViewById(R.id.ivAddCalibrants).setVisibility(View.VISIBLE);
                }


                // A disabled adapter hides the whole Add row, whatever the alarm count.
                if (mEnabled) {
                    view.setVisibility(View.VISIBLE);
                    if (getCap().getAlarms().size() < MAX_ALARMS + 1) {
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A new alarm starts inactive, with no email, as a "VALUE" / "LESS
                                // THAN" alarm with threshold 0.0. It is tied to the cap, its
                                // electrode and the electrode's latest calibration.
                                AlarmDTO alarmDTO = new AlarmDTO();
                                alarmDTO.type = "VALUE";
                                alarmDTO.operator = "LESS THAN";
                                alarmDTO.cap = getCap().getDTO();
                                alarmDTO.active = false;
                                alarmDTO.sendEmail = false;
                                alarmDTO.triggered = false;
                                alarmDTO.triggeredReading = null;
                                alarmDTO.awaitingSendEmail = false;
                                alarmDTO.threshold = 0.0;
                                alarmDTO.calibration = getCap().getElectrode().getLatestCalibration();
                                alarmDTO.electrode = getCap().getDTO().electrode;
                                // The list refreshes when the asynchronous add completes, whether
                                // or not it succeeded.
                                getCap().addAlarm(alarmDTO, new DataAccessObject.OnAsyncComplete() {
                                    @Override
                                    public void onComplete(boolean success, DataTransferObject transferObject) {
                                        updateListView();
                                    }
                                });
                            }
                        });
                    } else {
                        // At the limit the row takes no clicks, and is recoloured.
                        view.setOnClickListener(null);
                        int color = ContextCompat.getColor(mContext, R.color.background_alternative);
                        view.setBackgroundColor(color);
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    //endregion
}
