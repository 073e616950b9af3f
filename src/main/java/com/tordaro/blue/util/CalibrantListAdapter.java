/*
 * Shows a cap's calibrants as list rows, plus one trailing row for adding another calibrant. Each
 * row is filled from its calibrant's type-specific fields and from the latest electrode, speed and
 * temperature readings of the cap, which is fetched through BTServiceHelper. Subclasses supply the
 * operation-specific parts: which readings show, the value and unit strings, accuracy targets, the
 * maximum count, intent extras, and finding or selecting rows in the list. updateData loads the
 * list, then findNextUnprocessedCalibrant sets the current calibrant and its position mCount.
 * getView uses mCount to expand and highlight that row, and getProcessingRowView and
 * updateProcessingRow use it to refresh the row with new readings. A temperature-warning toast,
 * once created, is kept in mToast until resetInterCalibrantData clears it, so one session shows at
 * most one.
 */
package com.tordaro.blue.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.CalibrantsResult;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.activities.InventoryListActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.BufferDTO;
import com.tordaro.blue.database.DOEnvironmentDTO;
import com.tordaro.blue.database.DataTransferObject;
import com.tordaro.blue.database.ORPSolutionDTO;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.database.ZeroSolutionDTO;
import com.tordaro.blue.fragment.InventoryItemFragment;
import com.tordaro.blue.readings.ElectrodeReadings;
import com.tordaro.blue.readings.ElectrodeSpeedReading;
import com.tordaro.blue.readings.TemperatureReading;

import java.util.Date;

public abstract class CalibrantListAdapter extends BaseAdapter {
    
    /**
     * Allowed gap in degrees Celsius between the measured temperature and the calibrant's guide
     * temperature before the row is warned; the toast text shows it cast to int.
     */
    private final double TEMPERATURE_WARNING_THRESHOLD = 5.0d;//Deg Celsius
    
    public static final double NULL_READING_DEFAULT_VALUE = -54321;
    
    /**
     * Position in mCalibrants of the calibrant being processed, or -1 when there is none; only
     * findNextUnprocessedCalibrant sets it, and setupRow compares each row position against it.
     */
    private int mCount = -1;
    
    /**
     * Calibrant returned by the subclass's doFindNextUnprocessedCalibrant; its type decides the
     * guide temperature, and it is the argument passed to getAccuracyTargetValue.
     */
    private DataTransferObject mCurrentCalibrant;
    
    /**
     * Non-null once a temperature-warning toast has been made, which stops further toasts until
     * resetInterCalibrantData sets it back to null.
     */
    private Toast mToast = null;
    
    private String TAG;
    
    private Activity mActivity;

    private Fragment mFragment;

    /**
     * Used by getCap to look the cap up in BTServiceHelper on every call, so the adapter never
     * holds a cap reference itself.
     */
    private Long capId;

    /**
     * Null until updateData runs; getCount, getCalibrantsCount and the add row treat null as zero
     * calibrants.
     */
    private CalibrantsResult mCalibrants;
    
    /**
     * The fragment's activity starts the add-calibrant screen; the activity supplies colours and
     * strings.
     */
    public CalibrantListAdapter(Fragment fragment, Activity activity, String tag, Long capId) {
        super();
        this.mFragment = fragment;
        this.mActivity = activity;
        this.capId = capId;
        this.TAG = tag;
    }
    
    /**
     * Add one to the list size because we need an extra row to add another Calibrant.
     */
    @Override
    public int getCount() {
        // With a null or empty list the count is 1, so only the add row exists, at position 0;
        // with 3 calibrants the count is 4 and the add row is position 3.
        int size = mCalibrants != null ? mCalibrants.size() : 0;
        size++;
        return size;
    }
    
    /**
     * Returns the boxed Integer -1 as the placeholder for the add row, both when there are no
     * calibrants and when mCalibrants gives null for the position.
     */
    @Override
    public Object getItem(int position) {
        //Only the "Add Calibrant" view is shown
        if (mCalibrants == null || mCalibrants.isEmpty()) {
            ZLog.INFO(TAG, "getItem(): returning integer for AddCalibrant row");
            return -1;
        } else {
            ZLog.INFO(TAG, "getItem(): returning mCalibrants.getItem(position) = " + mCalibrants.getItem(position));
            if (mCalibrants.getItem(position) != null) {
                return mCalibrants.getItem(position);
            } else {
                return -1;
            }
        }
    }

    /**
     * The id is the item's hashCode, so the -1 placeholder gets id -1 and two equal items share an
     * id.
     */
    @Override
    public long getItemId(int position) {
        Object item = getItem(position);

        if (item != null) {
            return item.hashCode();
        } else
            return 0;
    }
    
    public CalibrantsResult getCalibrants() {
        return mCalibrants;
    }
    
    public int getCalibrantsCount() {
        return (mCalibrants != null) ? mCalibrants.size() : 0;
    }
    
    /**
     * Removes by list position and refreshes the list; updateData must have run first, since
     * mCalibrants is used here without a null check.
     */
    public void remove(int position) {
        mCalibrants.remove(position);
        notifyDataSetChanged();
    }
    
    public DataTransferObject getCurrentCalibrant() {
        return mCurrentCalibrant;
    }
    
    /**
     * Subclass hook that picks the next calibrant still to be processed, or returns null when none
     * remain; only findNextUnprocessedCalibrant calls it.
     */
    protected abstract DataTransferObject doFindNextUnprocessedCalibrant();

    /**
     * The last position is always the add row because getCount adds one; every other position is a
     * calibrant row. convertView is not reused, so each call inflates a fresh row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // check if we need to create the "Add Calibrant" button row
        if (position == (getCount() - 1)) {
            return createViewButtonAddCalibrant(inflater, parent);
        } else {
            return createCalibrantView(inflater, parent, position, (DataTransferObject) getItem(position));
        }

    }

    /**
     * The add row is tagged -1, which keeps it apart from calibrant rows, whose tags are their
     * positions from 0 upwards.
     */
    private View createViewButtonAddCalibrant(LayoutInflater inflater, ViewGroup parent) {
        View calibrantRow = inflater.inflate(R.layout.row_calibrant_add, parent, false);
        calibrantRow.setTag(Integer.valueOf(-1));
        
        int calibrantsCount = mCalibrants != null ? mCalibrants.size() : 0;
        
        // Asks whether adding one more calibrant would pass the limit; with a maximum of 5 and 5
        // calibrants, 5+1 > 5, so the max-reached text replaces the add icon.
        if (hasExceededMaxCalibrants(calibrantsCount, 1)) {
            calibrantRow.findViewById(R.id.tvMaxCalibrants).setVisibility(View.VISIBLE);
            calibrantRow.findViewById(R.id.ivAddCalibrants).setVisibility(View.GONE);
        } else {
            calibrantRow.findViewById(R.id.tvMaxCalibrants).setVisibility(View.GONE);
            calibrantRow.findViewById(R.id.ivAddCalibrants).setVisibility(View.VISIBLE);
        }

        // During an operation the add row is hidden. Otherwise it can only be clicked when another
        // calibrant still fits, and it gets the alternative background when the list is full.
        if (!isInOperation()) {
            calibrantRow.setVisibility(View.VISIBLE);
            if (!hasExceededMaxCalibrants(calibrantsCount, 1)) {
                calibrantRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      
                        // dismiss any pending swipe-remove-undos if user now wants to add calibrant
                        processPendingSwipeToDeleteDismisses();
                        // The result comes back to the fragment's activity under
                        // getCalibrantResultCode as the request code.
                        mFragment.getActivity().startActivityForResult(createAddCalibrantIntent(), getCalibrantResultCode());
                    }
                });
            } else {
                calibrantRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.background_alternative));
            }
        } else {
            calibrantRow.setVisibility(View.GONE);
        }
        return calibrantRow;
    }

    /**
     * Takes the display text, description and expiry by concrete DTO type. DO environments and
     * zero solutions set no expiry, so updateExpiryDate leaves that text unchanged; an unhandled
     * type leaves all three null, and the description shows "-".
     */
    private View createCalibrantView(LayoutInflater inflater, ViewGroup parent, int position, DataTransferObject dto) {
        View calibrantRow = inflater.inflate(R.layout.row_calibrant, parent, false);
        String mainInfo = null;
        String description = null;
        Date expiryDate = null;
        if (dto instanceof BufferDTO) {
            BufferDTO bufferDTO = (BufferDTO) dto;
            mainInfo = bufferDTO.displayName;
            description = bufferDTO.specification.core.description;
            expiryDate = bufferDTO.expiry;
        } else if (dto instanceof StandardInstanceDTO) {
            StandardInstanceDTO standardInstanceDTO = (StandardInstanceDTO) dto;
            mainInfo = createMainInfoForISE(standardInstanceDTO);
            description = standardInstanceDTO.description;
            expiryDate = standardInstanceDTO.expiry;
            Double referenceTemperatureCelsius = standardInstanceDTO.standard.specification.temperature;
        } else if (dto instanceof DOEnvironmentDTO) {
            DOEnvironmentDTO environmentDTO = (DOEnvironmentDTO) dto;
            mainInfo = createMainInfoForDOEnvironment(environmentDTO);
            description = environmentDTO.specification.core.description;
            Double referenceTemperatureCelsius = environmentDTO.specification.temperature;
        } else if (dto instanceof ZeroSolutionDTO) {
            ZeroSolutionDTO zeroDTO = (ZeroSolutionDTO) dto;
            mainInfo = createMainInfoForZeroSolution(zeroDTO);
            description = zeroDTO.specification.core.description;
            Double referenceTemperatureCelsius = zeroDTO.specification.temperature;
        } else if (dto instanceof ORPSolutionDTO) {
            ORPSolutionDTO orpDTO = (ORPSolutionDTO) dto;
            mainInfo = createMainInfoForORPSolution(orpDTO);
            description = orpDTO.specification.core.description;
            expiryDate = orpDTO.expiry;
        } else {
            ZLog.ERROR(TAG, "createCalibrantView(): unhandled calibrant type!");
        }
        
        // The setup steps set visibility, colours and listeners, and the update steps then fill in
        // the text; getCap() must return a cap with an electrode here, because the last step reads
        // its readings.
        setupRow(calibrantRow, position);
        setupMainInfo(calibrantRow, dto);
        setupDescription(calibrantRow);
        setupExpiryDate(calibrantRow, expiryDate);
        setupValue(calibrantRow);
        setupValueLabel(calibrantRow);
        setupMillivolts(calibrantRow);
        setupTemperature(calibrantRow);
        setupElectrodeSpeed(calibrantRow);
        setupSwipeDeleteUndoButton(calibrantRow);
        
        updateMainInfo(calibrantRow, mainInfo);
        updateDescription(calibrantRow, description);
        updateExpiryDate(calibrantRow, expiryDate);
        // Every row, not just the processing one, shows the cap's most recent electrode, speed and
        // temperature readings.
        updateProcessingRow(calibrantRow, getCap().getElectrode().getLastReadings(), getCap().getElectrode().getLastElectrodeSpeed(), getCap().getLastTemperature());

        return calibrantRow;
    }
    
    /**
     * The tag is the list position that findViewInListViewWithTag looks up later. Only during an
     * operation is the row at mCount expanded, after the other rows found are collapsed, and given
     * the focused background; other rows get the unfocused colour. Outside an operation the layout
     * defaults stay.
     */
    private void setupRow(View calibrantRow, int position) {
        calibrantRow.setTag(Integer.valueOf(position));
        if (isInOperation()) {
            if (position == mCount) {
                expandRowAndCollapseOthers(calibrantRow);
                calibrantRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.calibrant_row_focused_background));
            } else {
                calibrantRow.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.calibrant_row_unfocused_background));
            }
        }
    }
    
    /**
     * Only buffers get a colour, which the electrode chooses for that buffer; other types keep the
     * layout's text colour, and so do buffers when the cap has no electrode.
     */
    private void setupMainInfo(View calibrantRow, DataTransferObject dto) {
        TextView tvMainInfo = ((TextView) calibrantRow.findViewById(R.id.mainInfoTextView));
        if (tvMainInfo != null) {
            //Calibrant intrinsic colours
            if (getCap().hasElectrode()) {
                if (dto instanceof BufferDTO) {
                    int colourRes = getCap().getElectrode().getBufferSolutionColour((BufferDTO)dto);
                    tvMainInfo.setTextColor(ContextCompat.getColor(mActivity, colourRes));
                } else {
                    ZLog.INFO(TAG, "setupMainInfo(): cannot set calibrant colour because this calibrantDTO is an instance of something we do not handle");
                }
            } else {
                ZLog.INFO(TAG, "setupMainInfo(): electrode is not found");
            }
        } else
            ZLog.ERROR(TAG, "setupMainInfo(): Could not find view in row: displayName");
    }
    
    private void setupDescription(View calibrantRow) {
        TextView tvDescription = (TextView) calibrantRow.findViewById(R.id.tvDescription);
        if (tvDescription == null) {
            ZLog.ERROR(TAG, "Could not find view in row: description");
        }
    }
    
    /**
     * A past expiry gets the expired colour. An expiry T gets the expiring colour when now is
     * later than T minus EXPIRY_WARNING_PERIOD_MILLISECONDS; with a one-week period, an expiry
     * five days away qualifies and one ten days away does not.
     */
    private void setupExpiryDate(View listRow, Date expiryDate) {

        TextView tvExpiry = (TextView) listRow.findViewById(R.id.tvExpiry);
        if (tvExpiry != null) {
            if (expiryDate != null) {
                if (System.currentTimeMillis() > expiryDate.getTime()) {
                    tvExpiry.setTextColor(ContextCompat.getColor(mActivity, R.color.expired));
                } else if (System.currentTimeMillis() > expiryDate.getTime() - InventoryItemFragment.EXPIRY_WARNING_PERIOD_MILLISECONDS) { // expires within one week
                    tvExpiry.setTextColor(ContextCompat.getColor(mActivity, R.color.expiring));
                }
            }
        } else
            ZLog.ERROR(TAG, "Could not find view in row: expiry");
    }
    
    /**
     * The first visibility follows the subclass flag; updateValue sets it again later, using
     * INVISIBLE rather than GONE when the value is hidden.
     */
    private void setupValue(View calibrantRow) {
        TextView tvValue = ((TextView) calibrantRow.findViewById(R.id.valueTextView));
        if (tvValue != null) {
            if (showValueReading()) {
                tvValue.setVisibility(View.VISIBLE);
            } else {
                tvValue.setVisibility(View.GONE);
            }
        } else
            ZLog.ERROR(TAG, "Could not find view in row: value");
    }
    
    /**
     * Same flag as setupValue, so the value and its units are shown or hidden together.
     */
    private void setupValueLabel(View calibrantRow) {
        TextView tvValueUnits = ((TextView) calibrantRow.findViewById(R.id.valueUnitsTextView));
        if (tvValueUnits != null) {
            if (showValueReading()) {
                tvValueUnits.setVisibility(View.VISIBLE);
            } else {
                tvValueUnits.setVisibility(View.GONE);
            }
        } else
            ZLog.ERROR(TAG, "Could not find view in row: value label");
    }
    
    /**
     * showMillivoltReading controls the millivolt view separately from the value view, so a row
     * can show either reading, both or neither.
     */
    private void setupMillivolts(View calibrantRow) {
        TextView tvMillivolts = ((TextView) calibrantRow.findViewById(R.id.millivoltTextView));
        if (tvMillivolts != null) {
            if (showMillivoltReading()) {
                tvMillivolts.setVisibility(View.VISIBLE);
            } else {
                tvMillivolts.setVisibility(View.GONE);
            }
        } else {
            ZLog.ERROR(TAG, "Could not find view in row: millivolt");
        }
    }
    
    private void setupElectrodeSpeed(View calibrantRow) {
        TextView tvElectrodeSpeed = ((TextView) calibrantRow.findViewById(R.id.electrodeSpeedView));
        if (tvElectrodeSpeed == null) {
            ZLog.ERROR(TAG, "Could not find view in row: electrode speed");
        }
    }
    
    /**
     * The temperature text colour shows whether the cap's temperature was entered by hand or not.
     */
    private void setupTemperature(View calibrantRow) {
        TextView tv = ((TextView) calibrantRow.findViewById(R.id.temperatureTextView));
        if (tv != null) {
            if (getCap().hasManualTemperature())
                tv.setTextColor(ContextCompat.getColor(mActivity, R.color.manual_temperature));
            else
                tv.setTextColor(ContextCompat.getColor(mActivity, R.color.grey_dark));            
        } else
            ZLog.ERROR(TAG, "Could not find view in row: temperatureCelsius");
    }


    /**
     * The undo button on any row hands pending swipe deletions back to the subclass to restore;
     * the id check makes the listener act only for this button.
     */
    private void setupSwipeDeleteUndoButton(View calibrantRow) {
        final Button btnUndo = (Button) calibrantRow.findViewById(R.id.swipeUndoButton);
        if (btnUndo != null) {
            btnUndo.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == btnUndo.getId()) {
                        undoPendingSwipeToDeleteDismisses();
                    }
                }
           });
        } else {
            ZLog.ERROR(TAG, "Could not find view in row: undo button");
        }
    }

    /**
     * If no processing row is known yet, it first tries to find one. If that fails, mCount stays
     * -1 and the tag lookup still runs with -1.
     */
    public View getProcessingRowView() {
        if (mCount == -1 && !findNextUnprocessedCalibrant()) {
            ZLog.ERROR(TAG, "getProcessingRowView(): Cannot find current row!");
        }
        return findViewInListViewWithTag(mCount);
    }
    
    /**
     * Pushes new readings into a row, usually the one from getProcessingRowView; the guide
     * temperature comes from the current calibrant, not from the row given. The temperature and
     * speed readings must be non-null, since their values and units are read without checks.
     */
    public void updateProcessingRow(View view, ElectrodeReadings electrodeReadings, ElectrodeSpeedReading electrodeSpeedReading, TemperatureReading temperatureReading) {
        if (view != null) {
            updateValue(view, electrodeReadings, temperatureReading);
            updateValueUnits(view, electrodeReadings, temperatureReading);
            updateMillivolts(view, electrodeReadings);
            updateMillivoltUnits(view, electrodeReadings);
            updateTemperature(view, getGuideTemperatureForCalibrant(), temperatureReading);
            updateTemperatureUnits(view, temperatureReading);
            updateElectrodeSpeed(view, electrodeSpeedReading);
            updateElectrodeSpeedUnits(view, electrodeSpeedReading);
        } else {
            ZLog.WARNING(TAG, "Cal: Row is null");
        }
    }
    
    
    /**
     * Returns mCount, so -1 means no calibrant is being processed.
     */
    public int getProcessingRowPosition() {
        return mCount;
    }
    
    /**
     * Plain concatenation with no space between the amount and units: dilution "10", units "ppm",
     * ion type "NO3" and name "Std A" give "10ppm NO3: Std A".
     */
    private String createMainInfoForISE(StandardInstanceDTO standardInstanceDTO) {
        return standardInstanceDTO.dilutionInUnits.toString() + standardInstanceDTO.standard.specification.units + " " + standardInstanceDTO.standard.specification.ionType + ": " + standardInstanceDTO.displayName;
    }
    
    /**
     * The specification value is followed directly by its units, then ": " and the display name.
     */
    private String createMainInfoForDOEnvironment(DOEnvironmentDTO doEnvironmentDTO) {
        return doEnvironmentDTO.specification.value.toString() + doEnvironmentDTO.specification.units + ": " + doEnvironmentDTO.displayName;
    }
    
    private String createMainInfoForZeroSolution(ZeroSolutionDTO zeroDTO) {
        return zeroDTO.specification.value.toString() + zeroDTO.specification.units + ": " + zeroDTO.displayName;
    }
    
    private String createMainInfoForORPSolution(ORPSolutionDTO orpDTO) {
        return orpDTO.displayName;
    }
    
    /**
     * Only standards, DO environments and zero solutions carry a reference temperature. A buffer,
     * an ORP solution, no current calibrant or a null temperature field all yield null, and a null
     * here skips the hot/cold check.
     */
    private TemperatureReading getGuideTemperatureForCalibrant() {
        Double referenceValue = null;
        DataTransferObject calDto = getCurrentCalibrant();
        if (calDto != null) {
            if (calDto instanceof StandardInstanceDTO) {
                StandardInstanceDTO standardInstanceDTO = (StandardInstanceDTO) calDto;
                referenceValue = standardInstanceDTO.standard.specification.temperature;
            } else if (calDto instanceof DOEnvironmentDTO) {
                DOEnvironmentDTO doEnvDTO = (DOEnvironmentDTO) calDto;
                referenceValue = doEnvDTO.specification.temperature;
            } else if (calDto instanceof ZeroSolutionDTO) {
                ZeroSolutionDTO zeroDTO = (ZeroSolutionDTO) calDto;
                referenceValue = zeroDTO.specification.temperature;
            } else {
                ZLog.INFO(TAG, "getGuideTemperatureForCalibrant(): calibrantDTO type is not Dilution. It is " + calDto);
            }
        } else {
            ZLog.ERROR(TAG, "getGuideTemperatureForCalibrant(): could not find calibrantDTO");
        }
        
        if (referenceValue != null)
            return new TemperatureReading(referenceValue);
        else
            return null;
    }
    
    private void updateMainInfo(View tableRow, String mainInfo) {
        TextView tvMainInfo = ((TextView) tableRow.findViewById(R.id.mainInfoTextView));
        if (tvMainInfo != null) {
            tvMainInfo.setText(mainInfo);
        }
    }
    
    /**
     * A null or empty description shows "-", so the row never shows a blank description line.
     */
    private void updateDescription(View tableRow, String description) {
        TextView tvDescription = ((TextView) tableRow.findViewById(R.id.tvDescription));
        if (tvDescription != null) {
            if (description == null || description.equals(""))
                tvDescription.setText("-");
            else
                tvDescription.setText(description);
        }
    }

    /**
     * A past date reads as "expired on", any other date as "expires on"; a null expiry leaves the
     * view's text unchanged and logs a warning.
     */
    private void updateExpiryDate(View listRow, Date expiryDate) {
        TextView tvExpiry = (TextView) listRow.findViewById(R.id.tvExpiry);
        if (tvExpiry != null && expiryDate != null) {
            if (System.currentTimeMillis() > expiryDate.getTime()) {
                tvExpiry.setText(mActivity.getString(R.string.expired_on_date, TordaroHelper.convertToDateString(expiryDate)));
            } else {
                tvExpiry.setText(mActivity.getString(R.string.expires_on_date, TordaroHelper.convertToDateString(expiryDate)));
            }
        } else
            ZLog.WARNING(TAG, "updateExpiryDate(): not showing expiry date");
    }
    
    /**
     * During an operation the value is coloured by the electrode, which compares the reading with
     * the subclass target for the measured temperature, so temperatureReading must be non-null
     * then. The text shown is the subclass string, not the Double.
     */
    private void updateValue(View tableRow, ElectrodeReadings electrodeReadings, TemperatureReading temperatureReading) {
        
        TextView tvValue = ((TextView) tableRow.findViewById(R.id.valueTextView));
        if (tvValue != null) {
            
            if (showValueReading()) {
                Double values = getValueForOperation(electrodeReadings);
                if (isInOperation()) {
                    Double targetReferenceValue = getAccuracyTargetValue(mCurrentCalibrant, temperatureReading.getValue());

                    int colourRes = getCap().getElectrode().getAccuracyColourForCurrentValue(values, targetReferenceValue);
                    
                    tvValue.setTextColor(ContextCompat.getColor(mActivity, colourRes));
                }
                tvValue.setVisibility(View.VISIBLE);
                tvValue.setText(getValueStringForOperation(electrodeReadings));
            } else {
                tvValue.setVisibility(View.INVISIBLE);
            }
        } else {
            ZLog.WARNING(TAG, "Could not find view in row: value");
        }
        
    }

    /**
     * Uses the same colour rule as updateValue, so the number and its units always match in
     * colour.
     */
    private void updateValueUnits(View tableRow, ElectrodeReadings electrodeReadings, TemperatureReading temperatureReading) {
        TextView tvValueUnits = (TextView) tableRow.findViewById(R.id.valueUnitsTextView);
        if (tvValueUnits != null) {
            if (showValueReading()) {
                Double values = getValueForOperation(electrodeReadings);
                if (isInOperation()) {
                    Double targetReferenceValue = getAccuracyTargetValue(mCurrentCalibrant, temperatureReading.getValue());

                    int colourRes = getCap().getElectrode().getAccuracyColourForCurrentValue(values, targetReferenceValue);
                    tvValueUnits.setTextColor(ContextCompat.getColor(mActivity, colourRes));
                }
                tvValueUnits.setVisibility(View.VISIBLE);
                tvValueUnits.setText(getUnitsForOperation(electrodeReadings));
            } else {
                tvValueUnits.setVisibility(View.INVISIBLE);
                tvValueUnits.setText("");
            }
        }
    }
    
    /**
     * @param cdto
     * @param temperature
     * @return Returns the value to be checked against Accuracy Range
     */
    protected abstract Double getAccuracyTargetValue(DataTransferObject cdto, Double temperature);

    /**
     * Decides whether rows get focus and expansion, accuracy colours and temperature warnings, and
     * whether the add row is hidden.
     */
    protected abstract boolean isInOperation();
    
    protected abstract void processPendingSwipeToDeleteDismisses();
    
    protected abstract void undoPendingSwipeToDeleteDismisses();
    
    /**
     * showValueReading controls both the value and its units; showMillivoltReading controls both
     * millivolt views.
     */
    protected abstract boolean showValueReading();

    protected abstract boolean showMillivoltReading();

    /**
     * The common extras are added to the intent this returns, so a subclass may return the intent
     * it was given or a new one.
     */
    protected abstract Intent setAddCalibrantIntentExtras(Intent intent, CalibrantsResult calibrants);
    
    /**
     * When millivolts are shown, electrodeReadings must be non-null and carry a millivolt reading.
     */
    private void updateMillivolts(View tableRow, ElectrodeReadings electrodeReadings) {

        TextView tvMillivolts = ((TextView) tableRow.findViewById(R.id.millivoltTextView));
        if (tvMillivolts != null) {
            if (showMillivoltReading()) {
                tvMillivolts.setVisibility(View.VISIBLE);
                tvMillivolts.setText(electrodeReadings.getMillivolts().getValueString());
            } else {
                tvMillivolts.setVisibility(View.INVISIBLE);
                tvMillivolts.setText("");
            }
        }  else {
            ZLog.WARNING(TAG, "Could not find view in row: value");
        }
    }
    
    private void updateMillivoltUnits(View tableRow, ElectrodeReadings electrodeReadings) {
        TextView tvMillivoltUnits = (TextView) tableRow.findViewById(R.id.millivoltUnitsTextView);
        if (tvMillivoltUnits != null) {
            if (showMillivoltReading()) {
                tvMillivoltUnits.setVisibility(View.VISIBLE);
                tvMillivoltUnits.setText(electrodeReadings.getMillivolts().getUnits());
            } else {
                tvMillivoltUnits.setVisibility(View.INVISIBLE);
            }
        } else {
            ZLog.WARNING(TAG, "Could not find view in row: value");
        }
    }
        
    /**
     * The text is always set; the hot/cold check runs only during an operation, and it compares
     * against the guide temperature passed in.
     */
    private void updateTemperature(View tableRow, TemperatureReading referenceTemperature, TemperatureReading temperature) {
        TextView tvTemperatureCelsius = ((TextView) tableRow.findViewById(R.id.temperatureTextView));
        if (tvTemperatureCelsius != null) {
            //Update the view
            String temperatureString = temperature.getValueString();
            tvTemperatureCelsius.setText(temperatureString);
            if (isInOperation()) {
                showTemperatureWarningIfApplicable(tvTemperatureCelsius, referenceTemperature, temperature.getValue());
            }
        } else
            ZLog.WARNING(TAG, "Could not find view in row: temperatureCelsius");
    }
    
    /**
     * The units come from the same reading as the value, so the two always agree.
     */
    private void updateTemperatureUnits(View tableRow, TemperatureReading temperature) {
        TextView tvTemperatureUnits = (TextView) tableRow.findViewById(R.id.temperatureUnitsTextView);
        if (tvTemperatureUnits != null) {
            String temperatureUnits = temperature.getUnits();
            tvTemperatureUnits.setText(temperatureUnits);
        } else {
            ZLog.WARNING(TAG, "Could not find view in row: temperatureCelsius label");
        }
    }
    
    /**
     * electrodeSpeed must be non-null; its value string is shown as it is.
     */
    private void updateElectrodeSpeed(View tableRow, ElectrodeSpeedReading electrodeSpeed) {
        TextView tvSpeed = ((TextView) tableRow.findViewById(R.id.electrodeSpeedView));
        if (tvSpeed != null) {
            tvSpeed.setText(electrodeSpeed.getValueString());
        } else
            ZLog.WARNING(TAG, "Could not find view in row: electrode speed");
    }
    
    private void updateElectrodeSpeedUnits(View tableRow, ElectrodeSpeedReading electrodeSpeed) {
        TextView tvSpeedUnits = ((TextView) tableRow.findViewById(R.id.electrodeSpeedUnitsView));
        if (tvSpeedUnits != null) {
            tvSpeedUnits.setText(electrodeSpeed.getUnits());
        } else
            ZLog.WARNING(TAG, "Could not find view in row: electrode speed units");
    }
    
    protected abstract String getUnitsForOperation(ElectrodeReadings readings);
    
    protected abstract String getValueStringForOperation(ElectrodeReadings readings);
    
    protected abstract Double getValueForOperation(ElectrodeReadings readings);
    
    protected abstract Float getConcentrationOfRow(int row);
    
    /**
     * Replaces the whole list with a new CalibrantsResult built from the DTO; mCount and
     * mCurrentCalibrant keep their values until findNextUnprocessedCalibrant recomputes them.
     */
    public void updateData(DataTransferObject dto) {
        mCalibrants = new CalibrantsResult(dto);
        ZLog.DEBUG(TAG, "Issue: updateData - mCalibrants.size() = " + mCalibrants.size());
        notifyDataSetChanged();
    }
    
    /**
     * mCalibrants must be set before calling this method.
     * @return true if a calibrant found
     * @postconditions: mCurrentCalibrant is set to the current target, or set to null
     *                  mCount is set to the current target, or set to -1
     */
    public boolean findNextUnprocessedCalibrant() {
        boolean foundCalibrant = false;
        mCurrentCalibrant = doFindNextUnprocessedCalibrant();
        
        if (mCurrentCalibrant == null) {
            ZLog.INFO(TAG, "findNextUnprocessedCalibrant(): no more calibrants found - reset counter");
            mCount = -1;
        } else {
            if (mCalibrants != null) {
                foundCalibrant = true;
                // The found calibrant must be in mCalibrants; a position of -1 means the subclass
                // returned an object that is not in the list, and this is reported by throwing.
                mCount = mCalibrants.getPosition(mCurrentCalibrant);
                if (mCount == -1) throw new NullPointerException("findNextUnprocessedCalibrant(): an unprocessed calibrant was found but its position could not. This should not happen");
            } else {
                ZLog.ERROR(TAG, "findNextUnprocessedCalibrant(): mCalibrants is null");
                mCount = -1;
            }
        }
        
        // Refreshing makes getView run again, so setupRow expands and highlights the new position;
        // the subclass selection hook then gets mCount even when it is -1.
        notifyDataSetChanged();
        
        setListViewSelection(mCount);
        return foundCalibrant;
    }
    
    protected abstract void setListViewSelection(int mCount);
    
    protected abstract View findViewInListViewWithTag(int position);

    /**
     * Warns when the reading is at least the threshold away from the guide: with a guide of 25 °C
     * and a threshold of 5, readings of 30 or more are hot, 20 or less are cold, and 21 to 29
     * raise no warning. The toast is made only once per session, but the warning colour is applied
     * on every call.
     */
    private void showTemperatureWarningIfApplicable(TextView tv, TemperatureReading guideTemperatureCelsius, Double temperatureCelsius) {
        Integer colorFlag = null;
        int displayWarning = 0; //false
        String text = "";
        
        if (guideTemperatureCelsius != null) {
            if (temperatureCelsius >= guideTemperatureCelsius.getValue() + TEMPERATURE_WARNING_THRESHOLD) {
                colorFlag = R.color.warning;
                text = TordaroApplication.getContext().getString(R.string.hot_lowercase);
                displayWarning = 1;
            } else if (temperatureCelsius <= guideTemperatureCelsius.getValue() - TEMPERATURE_WARNING_THRESHOLD ) {
                colorFlag = R.color.warning;
                text = TordaroApplication.getContext().getString(R.string.cold_lowercase);
                displayWarning = 1;
            }
            
            if (displayWarning == 1) {
                if (mToast == null) {
                    mToast = Toast.makeText(TordaroApplication.getContext(), 
                            TordaroApplication.getContext().getString(R.string.temperature_too_heat_close_to_temperature_with_units, 
                                    text, 
                                    (int) TEMPERATURE_WARNING_THRESHOLD, 
                                    guideTemperatureCelsius.getValueString(),
                                    guideTemperatureCelsius.getUnits()), 
                            Toast.LENGTH_LONG);
                    mToast.show();
                }
                tv.setTextColor(ContextCompat.getColor(mActivity, colorFlag));
            }
            
        } else {
            // A missing guide temperature is logged as an error only for standards; other types
            // log it as info.
            if (getCurrentCalibrant() instanceof StandardInstanceDTO) {
                ZLog.ERROR(TAG, "showTemperatureWarningIfApplicable(): guideTemperatureCelsius is null");
            } else {
                ZLog.INFO(TAG, "showTemperatureWarningIfApplicable(): no need to show warning");
            }
        }
    }
    
    //Only show ONE per session. Call this method at the beginning of a new session
    public void resetInterCalibrantData() {
        // Dropping the reference lets the next warning make and show a new toast; a toast already
        // on screen is not cancelled.
        mToast = null;
    }

    /**
     * @param noOfCalibrants the current number of calibrants
     * @param increment the number of calibrants to be added
     * @return true if there will be too many calibrants
     */
    public boolean hasExceededMaxCalibrants(int noOfCalibrants, int increment) {
        // With a maximum of 6, (5, 1) gives 6 > 6, which is false, so a sixth calibrant may be
        // added; (6, 1) gives true.
        return ((noOfCalibrants + increment) > getMaxUsableCalibrants());
    }
    
    protected abstract int getMaxUsableCalibrants();
    
    protected abstract int getCalibrantResultCode();
    
    public void collapseAllRows() {
        // Tries every position, including the add row; any position the lookup returns no view for
        // is skipped.
        for (int i = 0; i < getCount(); i++) {
            View row = findViewInListViewWithTag(i);
            if (row != null) {
                doCollapseRow(row);
            }
        }
    }

    /**
     * Called from setupRow on a freshly inflated row, so the tag-based collapse reaches rows
     * already in the list, and then this new row is expanded.
     */
    private void expandRowAndCollapseOthers(View row) {
        if (row != null) {
            collapseAllRows();
            doExpandRow(row);
        }
    }

    private void doExpandRow(View row) {
        // The row layout must contain layoutExpanded; otherwise the view lookup here returns null.
        ConstraintLayout clLayoutExpanded = (ConstraintLayout) row.findViewById(R.id.layoutExpanded);
        clLayoutExpanded.setVisibility(View.VISIBLE);
    }
    
    private void doCollapseRow(View row) {
        ConstraintLayout clLayoutExpanded = (ConstraintLayout) row.findViewById(R.id.layoutExpanded);
        clLayoutExpanded.setVisibility(View.GONE);
    }

    /**
     * Looked up again on every call rather than cached, so rows always read the cap's current
     * state.
     */
    public Cap getCap() {
        return BTServiceHelper.getInstance().getCap(capId, false);
    }

    /**
     * Opens the inventory list with the subclass's filter selectors, the electrode's ion type, a
     * title, the request code and a flag to finish once an item is picked; the cap's electrode and
     * its DTO must be present.
     */
    private Intent createAddCalibrantIntent() {
        Intent intent = new Intent(mActivity, InventoryListActivity.class);
        String targetIonType = getCap().getElectrode().getDTO().specification.ionType;
        String[] filter = getSelectorsForAddCalibrant(mCalibrants);
        
        Intent addCalibrantIntent = setAddCalibrantIntentExtras(intent, mCalibrants);
        // These extra keys and the action string are the names the inventory screen reads, so
        // changing them on one side alone would break the hand-off.
        addCalibrantIntent.putExtra("com.tordaro.blue.service.StartupService.extra_inventory_filter", filter);
        addCalibrantIntent.putExtra("EXTRA_ION_TYPE", targetIonType);
        addCalibrantIntent.putExtra(".EXTRA_TITLE", getTitleForInventory());
        addCalibrantIntent.putExtra("com.tordaro.blue.EXTRA_FLAG_FINISH_ACTIVITY_ON_ITEM_SELECTED", true);
        addCalibrantIntent.putExtra(".EXTRA_REQUEST_CODE", getCalibrantResultCode());
        addCalibrantIntent.setAction("com.tordaro.blue.ACTION_GET_CALIBRANT");
        return addCalibrantIntent;
    }
    
    /**
     * Subclass hooks that supply the inventory filter built from the current calibrants and the
     * title of the inventory screen.
     */
    protected abstract String[] getSelectorsForAddCalibrant(CalibrantsResult calibrants);
    
    protected abstract String getTitleForInventory();
    

}
