/*
 * Lists expired dilutions, each with its parent standard, and lets the user pick one new expiry
 * date for all of them. The DTO list arrives serialized in the arguments and becomes the adapter's
 * backing list. The chosen date starts at the earliest allowed date, tomorrow. It changes only
 * through a CalendarDialog whose range runs from that date to one month later, and which reports
 * back through onDatePicked. Recreate passes the adapter's list and the chosen date to a
 * RecreateDilutionsThread and then closes; results go to the shared callback. Cancel reports
 * onRecreationCancel to the same callback.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.StandardInstanceDTO;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.RecreateDilutionsThread;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

public class RecreateExpiredDilutionsDialog extends BaseDialogFragment implements
        View.OnClickListener,
        CalendarDialog.CalendarCallback{

    private static final String TAG = "RecreateExpiredDilutionsDialog";

    /////////////
    // MEMBERS //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private Dialog dialog;

    private ListView dilutionsList;
    private Button expiryButton;
    private Button actionButton;
    private Button cancelButton;

    private RefreshExpiredDilutionsAdapter adapter;
    /**
     * One callback serves two paths: this dialog calls onRecreationCancel on it, and the thread
     * started by Recreate receives it for its own reporting.
     */
    private RecreateDilutionsThread.RecreateDilutionsCallback callback;

    /**
     * earliestExpiryDate is both the calendar's lower bound and the base for the upper bound.
     * chosenExpiryDate starts equal to it and changes only in onDatePicked.
     */
    private Date earliestExpiryDate;
    private Date chosenExpiryDate;


    //////////////////////////
    // CONSTRUCTION AND SETUP //
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // NO ARGS CONSTRUCTOR. Required for fragment recreation.
    public RecreateExpiredDilutionsDialog() {
        super();
    }

    /**
     * The list is stored whole under "standardInstances" and read back with an unchecked cast in
     * onCreateDialog. The listener is set directly on the instance.
     */
    public static RecreateExpiredDilutionsDialog newInstance(ArrayList<StandardInstanceDTO> standardInstanceDTOs, RecreateDilutionsThread.RecreateDilutionsCallback listener) {

        RecreateExpiredDilutionsDialog dialog = new RecreateExpiredDilutionsDialog();
        dialog.setCallback(listener);
        Bundle args = new Bundle();
        args.putSerializable("standardInstances", standardInstanceDTOs);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // Throws ClassCastException if the callback is not a RecreateDilutionsCallback.
        this.callback = (RecreateDilutionsThread.RecreateDilutionsCallback) callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ArrayList<StandardInstanceDTO> standardInstanceDTOs =
                (ArrayList<StandardInstanceDTO>) getArguments().getSerializable(
                        "standardInstances");

        // Must run before updateExpiryButton and before any calendar opens, since both read these
        // dates.
        earliestExpiryDate = getEarliestExpiryDate(standardInstanceDTOs);
        chosenExpiryDate = earliestExpiryDate;

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_refresh_expired_dilutions);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        title.setText(R.string.expired_dilutions_recreation);

        // setupExpiryButton must come before updateExpiryButton, because it assigns the
        // expiryButton field that the update writes to.
        setupList(standardInstanceDTOs);
        setupExpiryButton();
        updateExpiryButton(earliestExpiryDate);

        actionButton = (Button) dialog.findViewById(R.id.btnAction);
        actionButton.setOnClickListener(this);
        actionButton.setText(R.string.recreate);

        cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);

        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {

        return new MessageListener(getActivity()) {
            @Override
            protected void onGlobalPreferencesUpdated() {

                // Redraws every row and the date label so their text is rebuilt after a global
                // preference change. The label keeps the user's chosen date rather than resetting
                // to the earliest.
                adapter.notifyDataSetChanged();
                updateExpiryButton(chosenExpiryDate);
            }

            @Override
            protected void onUserServiceUpdated() {
                // TODO HANDLE THIS MESSAGE IN THIS DIALOG
            }
        };
    }


    ////////////////////
    // BASEDIALOGFRAGMENT //
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setDialogListeners(Bundle savedInstanceState) {
        throw new NotImplementedException("");
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // The callback is told before the dialog closes. Cancel, through dialog.cancel(), reaches
        // this method, while Recreate uses dismiss() and does not.
        super.onCancel(dialogInterface);
        callback.onRecreationCancel();
        dialogInterface.dismiss();
    }


    /////////////////
    // VIEW.ONCLICKLISTENER //
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {

        // The expiry button's own id doubles as the calendar request code. onDatePicked ignores
        // that code, because this is the only picker the dialog opens.
        if (view.getId() == expiryButton.getId())
            handleExpiryButtonClick(expiryButton.getId());
        else if (view.getId() == R.id.btnAction)
            handleActionButtonClick();
        else if (view.getId() == R.id.btnCancel)
            handleCancelButtonClick();
    }


    //////////////////////////
    // CALENDARDIALOG.CALENDARCALLBACK //
    //////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDatePicked(int requestCode, Date datePicked) {
        // No range check is needed here; the value comes from a calendar bounded by
        // earliestExpiryDate and getMaxExpiryDate.
        chosenExpiryDate = datePicked;
        updateExpiryButton(chosenExpiryDate);
    }


    //////////////////
    // CLASS METHODS //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void setupList(ArrayList<StandardInstanceDTO> standardInstances) {
        dilutionsList = (ListView) dialog.findViewById(R.id.dilutionsList);
        adapter = new RefreshExpiredDilutionsAdapter(standardInstances);
        dilutionsList.setAdapter(adapter);
    }

    private void setupExpiryButton() {
        expiryButton = (Button) dialog.findViewById(R.id.expiryButton);
        expiryButton.setOnClickListener(this);
    }

    private void updateExpiryButton(Date expiry) {
        expiryButton.setText(TordaroHelper.convertToDateString(expiry));
    }

    /**
     * Result is the current moment plus one day, keeping the time of day. For example, 09:30 on 31
     * March becomes 09:30 on 1 April.
     */
    private Date getEarliestExpiryDate(List<StandardInstanceDTO> standardInstanceDTOs) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * Calendar.add clamps to the last valid day of the month. For example, an earliest date of 31
     * January gives 28 February, or 29 in a leap year.
     */
    private Date getMaxExpiryDate() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(earliestExpiryDate);
        calendar.add(Calendar.MONTH, 1);
        return calendar.getTime();
    }


    ////////////////////////
    // VIEW CLICK HANDLERS //
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleExpiryButtonClick(int requestCode) {

        // Each click builds a fresh CalendarDialog with this dialog as its callback, bounded
        // between earliestExpiryDate and getMaxExpiryDate().
        CalendarDialog calendarDialog = CalendarDialog.newInstance(
                this,
                requestCode,
                R.string.set_expiry_date_for_these_dilutions,
                -1,
                earliestExpiryDate,
                earliestExpiryDate,
                getMaxExpiryDate(),
                false);

        TordaroHelper.showDialog(getActivity(), calendarDialog, "com.tordaro.blue.DIALOG_CALENDAR");
    }

    private void handleActionButtonClick() {

        // All three buttons are disabled before the work starts, so a second tap in the brief
        // window before dismiss cannot start a second thread.
        expiryButton.setEnabled(false);
        actionButton.setEnabled(false);
        cancelButton.setEnabled(false);

        // A no-argument Handler binds to the current thread's Looper, here the UI thread. The
        // thread is started before prepareHandler and doTask are called on it.
        RecreateDilutionsThread thread = new RecreateDilutionsThread(new Handler(), callback);
        thread.start();
        thread.prepareHandler();
        // Hands over the adapter's own list, the same instances shown in the rows, plus the chosen
        // date. Outcomes are reported only through the callback, since this dialog is dismissed
        // straight after.
        thread.doTask(adapter.dilutions, chosenExpiryDate);

        dismiss();
    }

    private void handleCancelButtonClick() {
        // cancel() rather than dismiss(), so the dialog's cancel path runs onCancel and the
        // callback learns of it.
        dialog.cancel();
    }


    ////////////////////////////
    // REFRESH DILUTIONS ADAPTER //
    /////////////////////////////////////////////////////////////////////////////////////////////////

    protected class RefreshExpiredDilutionsAdapter extends BaseAdapter {

        /**
         * The list is held by reference, not copied. Counts and items are read live on each call,
         * and the same list is what the Recreate step passes on.
         */
        ArrayList<StandardInstanceDTO> dilutions;

        RefreshExpiredDilutionsAdapter(ArrayList<StandardInstanceDTO> dilutions) {
            this.dilutions = dilutions;
        }

        @Override
        public int getCount() {
            return dilutions.size();
        }

        @Override
        public StandardInstanceDTO getItem(int i) {
            return dilutions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the DTO ids, so the ListView's stable ids follow the stored records, not
            // the row positions.
            return dilutions.get(i).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Context context = parent.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled row is reused as is. Every setup method below therefore rewrites its
            // text, and any style it varies, for each bind, so nothing from a previous item
            // remains.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.row_expired_dilution, parent, false);

            StandardInstanceDTO standardInstanceDTO = getItem(position);

            setupDilutionName(convertView, standardInstanceDTO);
            setupDilutionExpiry(convertView, standardInstanceDTO);
            setupDilutionGroupName(convertView, standardInstanceDTO);
            setupDilutionISAB(convertView, standardInstanceDTO);
            setupDilutionValue(convertView, standardInstanceDTO);
            setupStandardName(convertView, standardInstanceDTO);
            setupStandardExpiry(convertView, standardInstanceDTO);
            setupStandardBatch(convertView, standardInstanceDTO);
            setupStandardIonType(convertView, standardInstanceDTO);
            setupStandardValue(convertView, standardInstanceDTO);

            return convertView;
        }

        public List<StandardInstanceDTO> getDilutions() {
            return dilutions;
        }

        private void setupDilutionName(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;

            textView = (TextView) view.findViewById(R.id.dilutionName);
            textView.setText(standardInstanceDTO.displayName);
        }

        private void setupDilutionExpiry(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String expiry;

            textView = (TextView) view.findViewById(R.id.dilutionExpiry);
            // Every row in this dialog is an expired dilution, so the date always uses the
            // "expired on" wording and the expired colour.
            expiry = getString(R.string.expired_on_date, TordaroHelper.convertToDateString(
                    standardInstanceDTO.expiry));
            textView.setText(expiry);
            textView.setTextColor(getResources().getColor(R.color.expired));
        }

        private void setupDilutionGroupName(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String dilutionGroup;

            textView = (TextView) view.findViewById(R.id.dilutionGroupName);
            // The typeface is set in both branches because rows are recycled. Without the NORMAL
            // reset, a row without a group could keep the bold from a previous row.
            if (standardInstanceDTO.group != null) {
                dilutionGroup = getString(R.string.group_is_group, standardInstanceDTO.group.displayName);
                textView.setText(dilutionGroup);
                // Only rows with a group are bold.
                textView.setTypeface(null, Typeface.BOLD);
            } else {
                dilutionGroup = getString(R.string.group_is_group, getString(R.string.none));
                textView.setText(dilutionGroup);
                textView.setTypeface(null, Typeface.NORMAL);
            }
        }

        private void setupDilutionISAB(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String isab;

            // Pattern "0.0" always prints one decimal and a leading zero; the rounding mode comes
            // from TordaroHelper. For example, 12.25 prints "12.3" under HALF_UP and "12.2" under
            // HALF_EVEN, and 0.5 prints "0.5".
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            decimalFormat.setRoundingMode(TordaroHelper.getRoundingMode());

            textView = (TextView) view.findViewById(R.id.dilutionISAB);
            isab = getString(R.string.isab_is_isab, decimalFormat.format(standardInstanceDTO.isabPer100mlOfStandard));
            textView.setText(isab);
        }

        private void setupDilutionValue(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            Reading reading;
            String dilutionValue;

            textView = (TextView) view.findViewById(R.id.dilutionValue);
            // The dilution's strength is wrapped in a Reading with the parent standard's
            // specification units, so the unit label and value text come from Reading's
            // formatting.
            reading = Reading.createFromValue(standardInstanceDTO.dilutionInUnits,
                    standardInstanceDTO.standard.specification.units);
            dilutionValue = getString(
                    R.string.strength_in_units_is_strength,
                    reading.getUnits(),
                    reading.getValueString());
            textView.setText(dilutionValue);
        }

        private void setupStandardName(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String name;

            textView = (TextView) view.findViewById(R.id.standardName);
            name = getString(R.string.standard_is_standard,
                    standardInstanceDTO.standard.displayName);
            textView.setText(name);
        }

        private void setupStandardExpiry(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String expiry;

            textView = (TextView) view.findViewById(R.id.standardExpiry);
            expiry = getString(
                    R.string.expires_on_date,
                    TordaroHelper.convertToDateString(standardInstanceDTO.standard.expiry));
            textView.setText(expiry);
        }

        private void setupStandardBatch(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String batchNumber;

            textView = (TextView) view.findViewById(R.id.standardBatch);
            // A null batch number prints the "none" string in the same "batch number is" format
            // instead of an empty value.
            if (standardInstanceDTO.standard.batchNumber != null) {
                batchNumber = getString(
                        R.string.batch_number_is,
                        standardInstanceDTO.standard.batchNumber);
                textView.setText(batchNumber);
            } else {
                batchNumber = getString(R.string.batch_number_is, getString(R.string.none));
                textView.setText(batchNumber);
            }
        }

        private void setupStandardIonType(View view, StandardInstanceDTO standardInstanceDTO) {
            TextView textView;
            String ionType;

            textView = (TextView) view.findViewById(R.id.standardIonType);
            ionType = getString(R.string.ion_type_is,
                    standardInstanceDTO.standard.specification.ionType);
            textView.setText(ionType);
        }

        private void setupStandardValue(View view, StandardInstanceDTO
                standardInstanceDTO) {
            TextView textView;
            Reading reading;
            String value;

            textView = (TextView) view.findViewById(R.id.standardValue);
            // The standard's own specified value goes through the same Reading formatting as the
            // dilution value, so the two lines use the same units and style.
            reading = Reading.createFromValue(standardInstanceDTO.standard.specification.value,
                    standardInstanceDTO.standard.specification.units);
            value = getString(
                    R.string.strength_in_units_is_strength,
                    reading.getUnits(),
                    reading.getValueString());
            textView.setText(value);
        }
    }
}
