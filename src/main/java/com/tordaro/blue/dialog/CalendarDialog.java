/*
 * Shows a date picker, optionally followed by a time picker, bounded by a minimum and maximum
 * date, and reports the chosen moment to a CalendarCallback. newInstance packs the button id, two
 * string resources, three dates and the time flag into the arguments and sets the callback
 * directly. onCreateDialog reads these back, builds the views through the setup methods and shows
 * the dialog. The action button drives a two-step flow through isTimePickable: when it is true,
 * the first press swaps the date picker for the time picker. The next press combines both pickers
 * into a Date via compileDatetime and hands it to the callback with the button id.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tordaro.blue.R;
import com.tordaro.blue.util.MessageListener;

import java.util.Calendar;
import java.util.Date;

/**
 * intent: Dialog that allows user to select a date and a time in a calendar.
 * The date and time will display a minimum and maximum date / time.
 */

public class CalendarDialog extends BaseDialogFragment implements
		View.OnClickListener {

	private static final String TAG = "CalendarDialog";
	/**
	 * Receiver of the picked Date. It is assigned in setCallback, which newInstance calls, and it
	 * is not kept in the arguments.
	 */
	private CalendarCallback mListener;

	// Views
	private Dialog dialog;
	private TextView descriptionView;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button actionButton;
	private Button cancelButton;

	public static final int VALIDATION_MAX_CHARS = 3;

	/**
	 * Echoed back in onDatePicked so that one callback can tell apart several buttons that open
	 * this dialog.
	 */
	private int buttonId;
	private int datePickStrResource;
	private int timePickStrResource;
	/**
	 * Starts from the argument and is cleared after the first action press, so it also means
	 * "still on the date step".
	 */
	private boolean isTimePickable = false;
	
	/**
	 * All three dates must be non-null, because the setters called from onCreateDialog throw
	 * NullPointerException on null. The callback must implement CalendarCallback, since
	 * setCallback casts it.
	 */
	public static CalendarDialog newInstance(CalendarCallback callback, int idButton, int datePickStrResource, 
			int timePickStrResource, Date currentDisplayDate, Date minDate, Date maxDate, boolean isTime) {

		CalendarDialog dialog = new CalendarDialog();
		dialog.setCallback(callback);
		Bundle args = new Bundle();
		args.putInt("buttonId", idButton);
		args.putInt("datePickStrResource", datePickStrResource);
		args.putInt("timePickStrResource", timePickStrResource);
		args.putSerializable("displayDate", currentDisplayDate);
		args.putSerializable("minDate", minDate);
		args.putSerializable("maxDate", maxDate);
		args.putBoolean("isTimePickable", isTime);
		dialog.setArguments(args);
		return dialog;
	}

	public interface CalendarCallback extends BaseDialogFragment.BaseCallback {

		void onDatePicked(int idButton, Date date);
	}

	@Override
	public void setCallback(BaseDialogFragment.BaseCallback callback) {

		// Throws ClassCastException if the callback passed is a plain BaseCallback.
		mListener = (CalendarCallback) callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	
		buttonId = getArguments().getInt("buttonId");
		datePickStrResource = getArguments().getInt("datePickStrResource");
		timePickStrResource = getArguments().getInt("timePickStrResource");
		isTimePickable = getArguments().getBoolean("isTimePickable");
		Date displayDate = (Date) getArguments().getSerializable("displayDate");
		Date minDate = (Date) getArguments().getSerializable("minDate");
		Date maxDate = (Date) getArguments().getSerializable("maxDate");
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.setContentView(R.layout.dialog_calendar);
		dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);

		// Starts on the date prompt; onClick calls this again with true to switch to the time
		// prompt.
		setupDescription(datePickStrResource, timePickStrResource, false);
		setupDatePicker(displayDate, minDate, maxDate);
		// The time picker is seeded from the same display date. If isTimePickable is false, that
		// date's hour and minute still end up in the result.
		setupTimePicker(displayDate);
		setupActionButton();
		setupCancelButton();

		// Keep the soft keyboard hidden while this dialog is shown
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		dialog.show();
		return dialog;
	}
	
	@Override
	protected MessageListener getMessageListener() {

		// Both update hooks are empty, so this dialog ignores user service and global preference
		// updates.
		return new MessageListener(getActivity()) {

			@Override
			protected void onUserServiceUpdated() {

			}

			@Override
			protected void onGlobalPreferencesUpdated() {

			}
		};
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btnAction:
				// On the first press with a time step, the prompt text, picker visibility and flag
				// change together. Clearing the flag sends the next press to the else branch.
				if (isTimePickable) {
					setupDescription(datePickStrResource, timePickStrResource, true);
					hideDatePicker();
					showTimePicker();
					isTimePickable = false;
					break;
				} else {
					// Get the date and time selected, convert to Date object, and 
					// send to active with the callback function.
					mListener.onDatePicked(buttonId, compileDatetime(getYear(), getMonth(), getDayInMonth(), getHour(), getMinutes()));
					dismiss();
					break;
				}
			// Cancel dismisses without calling the callback.
			case R.id.btnCancel:
				dismiss();
		}
	}

	/**
	 * The isTimePickable parameter shadows the field and only chooses which of the two string
	 * resources is shown.
	 */
	private void setupDescription(int datePickStr, int timePickStr, boolean isTimePickable) {

		descriptionView = (TextView) dialog.findViewById(R.id.tvDialogText1);
		if (isTimePickable) {
			descriptionView.setText(getString(timePickStr));
		} else {
			descriptionView.setText(getString(datePickStr));
		}
	}

	private void setupDatePicker(Date currentDisplayDate, Date minDate, Date maxDate) {

		datePicker = (DatePicker) dialog.findViewById(R.id.datePicker);
		// The bounds are set before updateDate, so the display date is applied against the final
		// range.
		setMinDate(minDate);
		setMaxDate(maxDate);
		setCurrentDate(currentDisplayDate);		
	}

	private void setupTimePicker(Date currentDisplayDate) {

		timePicker = (TimePicker) dialog.findViewById(R.id.timePicker);
		// The 24-hour view matches HOUR_OF_DAY, which setCurrentTime reads as 0 to 23.
		timePicker.setIs24HourView(true);
		setCurrentTime(currentDisplayDate);
	}

	private void setupActionButton() {

		actionButton = (Button) dialog.findViewById(R.id.btnAction);
		actionButton.setOnClickListener(this);
		actionButton.setText(getString(R.string.set));
	}

	private void setupCancelButton() {

		cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
	}

	private void showTimePicker() {

		timePicker.setVisibility(View.VISIBLE);
	}

	private void hideDatePicker() {

		datePicker.setVisibility(View.GONE);
	}

	private int getYear() {

		return datePicker.getYear();
	}

	private int getMonth() {

		return datePicker.getMonth();
	}

	private int getDayInMonth() {

		return datePicker.getDayOfMonth();
	}

	private int getHour() {

		// getHour exists from API 23. Older devices use the deprecated getCurrentHour, whose
		// Integer is unboxed here; minutes below work the same way.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour();
	}

	private int getMinutes() {

		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute();
	}

	/**
	 * Calendar.getInstance starts at the current time in the default zone, and set does not touch
	 * seconds or milliseconds. Those therefore carry over from the moment of the press.
	 */
	private Date compileDatetime(int year, int month, int day, Integer hour, Integer minutes) {

		Calendar calendar = Calendar.getInstance();
		if ((hour == null) || (minutes == null)) {
			calendar.set(year, month, day);
		} else {
			calendar.set(year, month, day, hour, minutes);
		}
		return calendar.getTime();
	}

	// Set the currently displayed date
	@SuppressWarnings("deprecation")
	private void setCurrentDate(Date currentDisplayDate) {

		// The Date is converted in the default time zone, so the picker shows the local calendar
		// day.
		Calendar cal = Calendar.getInstance();
		if (currentDisplayDate == null) {
			throw new NullPointerException("setCurrentDate(): date must be supplied.");
		}
		cal.setTime(currentDisplayDate);
		datePicker.updateDate(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
	}

	@SuppressWarnings("deprecation")
	private void setMinDate(Date minDate) {

		Calendar cal = Calendar.getInstance();
		if (minDate == null) {
			throw new NullPointerException("setMinDate(): date must be supplied.");
		}
		cal.setTime(minDate);
		// setMinDate takes epoch milliseconds, and the Calendar round trip yields the same instant
		// as the given Date.
		datePicker.setMinDate(cal.getTimeInMillis());
	}

	@SuppressWarnings("deprecation")
	private void setMaxDate(Date maxDate) {

		Calendar cal = Calendar.getInstance();
		if (maxDate == null) {
			throw new NullPointerException("setMaxDate(): date must be supplied.");
		}
		cal.setTime(maxDate);
		datePicker.setMaxDate(cal.getTimeInMillis());
	}

	private void setCurrentTime(Date currentDisplayTime) {

		Calendar cal = Calendar.getInstance();
		if (currentDisplayTime == null) {
			throw new NullPointerException("setCurrentTime(): date must be supplied.");
		}
		cal.setTime(currentDisplayTime);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// HOUR_OF_DAY gives 0 to 23, so 3 pm becomes 15, which fits the 24-hour view set in
			// setupTimePicker.
			timePicker.setHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setMinute(cal.get(Calendar.MINUTE));
		} else {
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		}
	}
}
