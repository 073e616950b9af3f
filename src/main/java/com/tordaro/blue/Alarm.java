/*
 * Wraps one stored alarm record for a cap. It decides from readings whether the alarm has tripped,
 * then persists that state and alerts the user by broadcast, a full-screen ringer activity, a
 * notification, the alarm ringtone and an email. The caller evaluates isTriggered against each
 * reading, and setAsTriggered records the first trigger and marks an email as pending. Periodic
 * onSystemTick calls then hand the pending email to a background task on AsyncTask's serial
 * executor. Failed sends raise a retry counter; at three, sending pauses until a two-minute
 * cool-off has passed and a tick resets the counter. dismiss deactivates the alarm and, once the
 * save succeeds, cancels its notification and ringtone.
 */
package com.tordaro.blue;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.tordaro.blue.activities.AlarmRingerActivity;
import com.tordaro.blue.activities.CapDetailActivity;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.AlarmDAO;
import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.database.CapDTO;
import com.tordaro.blue.database.LogSessionDTO;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.readings.TemperatureReading;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.ZLog;
import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.NotImplementedException;

public class Alarm implements Serializable {

    private static final String			TAG					= "Alarm";
    /**
     * The _OLD values are the mixed-case spellings that upgradeDTO rewrites to the upper-case
     * forms; isTriggered, getTriggerReading and getAlarmType compare only against the upper-case
     * ones.
     */
    public static final String			TYPE_TEMPERATURE_OLD	= "Temperature";
    public static final String			TYPE_TEMPERATURE	= "TEMPERATURE";
    public static final String			TYPE_VALUE_OLD			= "Value";
    public static final String			TYPE_VALUE			= "VALUE";
    public static final String			OPERATOR_GREATER_OLD	= "GREATER than";
    public static final String			OPERATOR_GREATER	= "GREATER THAN";
    public static final String			OPERATOR_LESS_OLD		= "LESS than";
    public static final String			OPERATOR_LESS		= "LESS THAN";
    /**
     * Margin, in the same units as the threshold, by which isTriggered widens the threshold while
     * the stored record is already triggered.
     */
    public final static double			HYSTERISIS_BUFFER	= 0.2;
    /**
     * Static, so every Alarm shares these lists; getTypes clears and refills mTypes on each call,
     * while getOperators fills mOperators only once.
     */
    protected static ArrayList<String>	mTypes				= new ArrayList<String>();
    protected static ArrayList<String>	mOperators			= new ArrayList<String>();
    private AlarmDTO					mDTO;
    private Context						mContext;
    private CapDTO						mCapDTO;
    private Ringtone					mRingtone;
    /**
     * Set once by setTimestamp and used as the trigger date in the email and the notification;
     * cleared after a successful email, or on dismiss when email is off.
     */
    private Date							triggeredTimestamp	= null;

    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes.
     */
    private final int					ALARM_EMAIL_RETRY_COOLOFF_PERIOD_MS	= 2 * (60 * 1000);
    /**
     * True from just before the send task starts until onPostExecute, so ticks in between do not
     * launch a second send.
     */
    private boolean						mSendingEmail									= false;
    /**
     * Wall-clock milliseconds after which a maxed-out retry counter may be reset; each failure
     * sets it to now + 120000.
     */
    private long						mAlarmRetryCooloffTimestamp						= 0;
    private int							mAlarmRetryCount								= 0;
    private static final int				MAX_ALARM_EMAIL_RETRIES							= 3;

    /**
     * Upgrades legacy strings in the record before storing it, which may start an async save. The
     * ringtone is resolved once, from the default alarm sound.
     */
    public Alarm(Context context, CapDTO capDTO, AlarmDTO alarmDTO) {
        // Only the application context is kept, so a long-lived Alarm does not hold on to a caller
        // such as an Activity.
        mContext = context.getApplicationContext();
        mCapDTO = capDTO;
        setDTO(upgradeDTO(alarmDTO));
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mRingtone = RingtoneManager.getRingtone(context, notification);
    }

    public AlarmDTO getDTO() {
        return mDTO;
    }

    public void setDTO(AlarmDTO dto) {
        mDTO = dto;
    }

    /**
     * Meant to be called periodically. If the counter has reached three and the cool-off has
     * passed, it is zeroed first so that the send attempt below can go ahead. Example: a third
     * failure at time t blocks ticks until t + 120000; the first tick after that resets the
     * counter and sends.
     */
    public void onSystemTick() {
        if (hasExceededAlarmEmailRetries() && hasAlarmEmailRetryCooledOff())
            resetAlarmEmailRetryCounter();

        sendEmailIfUnsent();
    }

    // Once the alarm has triggered, a hysteresis buffer keeps it triggered until the reading moves back past the threshold by that margin.
    public boolean isTriggered(Reading reading) {
        AlarmDTO dto = getDTO();

        if (!dto.active)
            return false;

        // Comparisons are strict, so a reading equal to the threshold does not trigger; an
        // inactive alarm or an unknown operator yields false. Example, GREATER with threshold 30:
        // an untriggered alarm needs more than 30, while a triggered one stays on at 29.9 (above
        // 29.8) and clears at 29.8.
        boolean currentlyTriggered = false;
        if (dto.operator.equals(OPERATOR_GREATER)) {
            if (dto.triggered)
                currentlyTriggered = reading.getValue() > dto.threshold - HYSTERISIS_BUFFER;
            else
                currentlyTriggered = reading.getValue() > dto.threshold;
            ZLog.DEBUG(TAG, "Alarm: operator = greater. threshold = " + dto.threshold + ", reading = " + reading);
        }
        else if (dto.operator.equals(OPERATOR_LESS)) {
            if (dto.triggered)
                currentlyTriggered = reading.getValue() < dto.threshold + HYSTERISIS_BUFFER;
            else
                currentlyTriggered = reading.getValue() < dto.threshold;
            ZLog.DEBUG(TAG, "Alarm: operator = less. threshold = " + dto.threshold + ", reading = " + reading + ". dto.triggeredReading is currently set to " + dto.triggeredReading);
        }
        else
            ZLog.ERROR(TAG, "isTriggered(): unknown operator type " + dto.operator);

        ZLog.DEBUG(TAG, "DEBUG ALARM currentlyTriggered = " + currentlyTriggered);
        return currentlyTriggered;
    }

    /**
     * Only the first call while untriggered persists anything; later calls just keep the existing
     * timestamp and rebroadcast. With a null reading on that first call nothing is saved, but the
     * timestamp and broadcast still happen.
     */
    public void setAsTriggered(Reading reading) {
        if (!getDTO().triggered) {
            if (reading != null) {
                getDTO().triggered = true;
                getDTO().triggeredReading = reading.getValue();
                // awaitingSendEmail is the flag that sendEmailIfUnsent checks on each tick; it
                // stays set until a send succeeds.
                if (getDTO().sendEmail)
                    getDTO().awaitingSendEmail = true;
                getCap().saveAlarm(getDTO(), true);
            }
            else {
                ZLog.ERROR(TAG, "setAsTriggered(): cannot updateAsRequired triggeredReading because reading is null");
            }
        }

        // The alarm might be triggered, or the e-mail might still need to be sent. 
        setTimestamp();

        // Broadcasts for the UI
        sendTriggeredBroadcast(reading);
    }

    /**
     * Clears active and triggered, then saves. The notification and ringtone are stopped only when
     * the save succeeds. The timestamp is kept while email is enabled, so a still-pending email
     * reports the original trigger time.
     */
    public boolean dismiss() {
        getDTO().active = false;
        getDTO().triggered = false;
        boolean success = getCap().saveAlarm(getDTO(), true);
        if (success)
            dismissNotification(getDTO().id.intValue());

        if (!getDTO().sendEmail)
            clearTimestamp();

        return success;
    }

    public void setAsCleared() // Called when the cap detects that the alarm trigger is no longer valid
    {
        // Broadcasts for the UI
        sendClearedBroadcast();
    }

    /**
     * The first entry is the electrode's current units when the cap has an electrode, otherwise
     * TYPE_VALUE; TEMPERATURE is always second.
     */
    public ArrayList<String> getTypes() {
        mTypes.clear();
        if (getCap().hasElectrode())
            mTypes.add(getCap().getElectrode().getUnitsForCurrentStatus());
        else
            mTypes.add(TYPE_VALUE);
        mTypes.add(TYPE_TEMPERATURE);

        return mTypes;
    }

    /**
     * Filled lazily on the first call, in the order GREATER then LESS.
     */
    public static ArrayList<String> getOperators() {
        if (mOperators.isEmpty()) {
            mOperators.add(OPERATOR_GREATER);
            mOperators.add(OPERATOR_LESS);
        }

        return mOperators;
    }

    /**
     * Each step is guarded, so repeated calls do not restart the ringtone, relaunch the ringer or
     * repost the notification. The same intent is reused as the notification's target.
     */
    public void playAlarm() {
        Intent intent = new Intent(mContext, AlarmRingerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.tordaro.blue.extra_object", getDTO());
        intent.putExtra(".extra_cap_mac", getDTO().cap.id);

        if (!mRingtone.isPlaying())
            soundAlarm();

        if (!TordaroApplication.isScreenOn())
            TordaroApplication.wakeDevice();

        // The activity is marked visible before it is started, so a call arriving during the
        // launch sees it as already showing.
        if (!TordaroApplication.isAlarmActivityVisible()) {
            TordaroApplication.setAlarmActivityAsVisible();
            mContext.startActivity(intent);
        }
        else
            ZLog.INFO(TAG, "Alarm already showing");

        if (!TordaroApplication.isAlarmNotificationVisible(getDTO().id.intValue()))
            showAlarmNotification(intent);

    }

    /**
     * Rebuilds a Reading from the stored triggeredReading. VALUE alarms use the electrode's
     * current units; any type other than TEMPERATURE or VALUE throws NotImplementedException. Both
     * the notification and the email go through this.
     */
    public Reading getTriggerReading() {
        AlarmDTO dto = getDTO();

        Reading reading = null;
        if (dto.type.equals(TYPE_TEMPERATURE))
            reading = new TemperatureReading(dto.triggeredReading);
        else if (dto.type.equals(TYPE_VALUE))
            reading = Reading.createFromValue(dto.triggeredReading, getCap().getElectrode().getUnitsForCurrentStatus());
        else
            throw new NotImplementedException("getTriggerReading(): alarm type '" + dto.type + "' is unsupported");

        return reading;
    }

    /**
     * Keeps the first time; later triggers and send attempts do not move it.
     */
    private void setTimestamp() {
        if (triggeredTimestamp == null)
            triggeredTimestamp = new Date();
    }

    private void clearTimestamp() {
        triggeredTimestamp = null;
    }

    /**
     * A send needs a pending email, email enabled and no send in flight. It is then held back,
     * with a warning, while the counter is at three or more, or while the address is null, empty
     * or lacks "@".
     */
    private void sendEmailIfUnsent() {
        boolean shouldResend = getDTO().awaitingSendEmail && getDTO().sendEmail && isNotCurrentlySendingEmail();

        if (shouldResend) {
            if (hasExceededAlarmEmailRetries() || !isAlarmEmailAddressValid(getDTO())) {
                long timeLeftMS = mAlarmRetryCooloffTimestamp - System.currentTimeMillis();
                ZLog.WARNING(TAG, "doSendEmail(): not sending alarm email because we have already retried " + (mAlarmRetryCount + 1) + " times before, and we have " + timeLeftMS + "ms of cooloff period left");
            }
            else
                doSendEmail();
        }
    }

    /**
     * The in-flight flag and the timestamp are set on the calling thread before the task is
     * queued, so the next tick already skips. The serial executor runs queued AsyncTasks one at a
     * time.
     */
    private void doSendEmail() {
        setAsCurrentlySendingEmail();
        setTimestamp();

        new AsyncTask<Void, Void, HttpResponse>() {
            @Override
            protected HttpResponse doInBackground(Void... ids) {
                // Retrieve the DTO in case the user's edited it after we first initiated this e-mail alert
                final AlarmDTO dto = AlarmDAO.getInstance().refresh(getDTO());
                HttpResponse response = null;

                String alarmTypeDescription = getAlarmType(dto);
                String dateStr = TordaroHelper.convertToDateTimeSecondsString(triggeredTimestamp);
                Reading reading = getTriggerReading();

                String subject = compileEmailSubject(alarmTypeDescription, dateStr, reading);
                String body = compileEmailBody(alarmTypeDescription, dateStr, reading);

                // Checked on the refreshed copy. If email has since been turned off, nothing is
                // sent and null is returned, which onPostExecute treats like a failed send.
                if (dto.sendEmail) {
                    ZLog.INFO(TAG, "Sending alarm to " + dto.emailAddress + "\n\tSubject: " + subject + "\n\tBody: " + body + "\n\t:");
                    // The CSV of the cap's log session is attached only while that session is
                    // running; its path is LOCAL_PATH_BASE + "logging/" + csvName + ".csv".
                    String logFileName = (LogSession.instance().isRunning(getCap().getLogSession()))
                                                             ? getCap().getLogSession().csvName + ".csv"
                                                             : null;
                    File file = null;
                    if (logFileName != null)
                        file = new File(NetworkUtilities.LOCAL_PATH_BASE + "logging/", logFileName);

                    try {
                        response = NetworkUtilities.sendEmail(dto.emailAddress, subject, body, file);
                    } catch (IOException e) {
                        ZLog.WARNING(TAG, "IOException whilst trying to send email", e);
                        response = null;
                    }
                }
                return response;
            }

            @Override
            protected void onPostExecute(HttpResponse response) {
                setAsFinishedSendingEmail();

                if (response != null) {
                    if (response.isSuccessStatusCode()) {
                        setAsEmailSentSuccessful();
                        resetAlarmEmailRetryCounter();
                        clearTimestamp();
                        ZLog.INFO(TAG, "E-mail should have been sent, disabling further e-mails for this alarm");
                    }
                    else {
                        ZLog.WARNING(TAG, "E-mail alarm failed to send: Code " + response.getStatusCode() + " '" + response.getStatusMessage() + "'");
                        addToAlarmEmailRetryCounter(); //This is now retried on the next system tick
                    }
                }
                else {
                    ZLog.WARNING(TAG, "E-mail alarm failed to send: IOException occurred - is data connection off?'");
                    addToAlarmEmailRetryCounter(); // This is now retried on the next system tick
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * The alarm id serves as the notification id, the PendingIntent request code and the extra, so
     * dismissNotification can cancel it. The back stack places CapDetailActivity under the ringer.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code.
     */
    private void showAlarmNotification(Intent intent) {
        AlarmDTO dto = getDTO();

        int notificationId = dto.id.intValue();
        intent.putExtra(BTServiceHelper.NOTIFICATION_ID, notificationId);
        NotificationCompat.Builder builder = getNotificationBuilder(dto);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(CapDetailActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(CapDetailActivity.class);

        NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(notificationId, builder.build());

        // Records the id so that playAlarm does not post this notification again.
        TordaroApplication.addVisibleNotification(notificationId);
    }

    /**
     * The title reads "app name - type (units) ALARM"; the text adds the operator, the display
     * threshold and the trigger date.
     */
    private NotificationCompat.Builder getNotificationBuilder(AlarmDTO dto) {
        Reading reading = getTriggerReading();

        String alarmTypeDescription = getAlarmType(dto);
        String dateStr = TordaroHelper.convertToDateTimeSecondsString(triggeredTimestamp);

        return new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(
                        mContext.getString(R.string.app_name) + " - " + alarmTypeDescription + " (" + reading.getUnits() + ") ALARM"
                )
                .setContentText(
                        alarmTypeDescription + " (" + reading.getUnits() + ") is " + dto.operator + " " + getDisplayThreshold(dto) + ". Triggered on " + dateStr + "."
                );
    }

    private void setAsEmailSentSuccessful() {
        getDTO().awaitingSendEmail = false;
        getCap().saveAlarm(getDTO(), true);
    }

    private void setAsCurrentlySendingEmail() {
        mSendingEmail = true;
    }

    private void setAsFinishedSendingEmail() {
        mSendingEmail = false;
    }

    private boolean isNotCurrentlySendingEmail() {
        return !mSendingEmail;
    }

    /**
     * Uses the same extras keys as the ringer intent, so receivers can read the DTO and the cap
     * id.
     */
    private void sendTriggeredBroadcast(Reading reading) {
        Intent intent = new Intent("com.tordaro.blueACTION_ALARM_TRIGGERED");
        intent.putExtra("com.tordaro.blue.extra_object", getDTO());
        intent.putExtra(".extra_cap_mac", getDTO().cap.id);
        mContext.sendBroadcast(intent);
    }

    private void sendClearedBroadcast() {
        Intent intent = new Intent("com.tordaro.blueACTION_ALARM_CLEAR");
        intent.putExtra("com.tordaro.blue.extra_object", getDTO());
        intent.putExtra(".extra_cap_mac", getDTO().cap.id);
        mContext.sendBroadcast(intent);
    }

    /**
     * Looks up the live Cap by id on each call instead of holding a reference.
     */
    private Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapDTO.id, false);
    }

    /**
     * Removing the id from the visible set lets a later playAlarm post the notification again.
     */
    private void dismissNotification(Integer notificationId) {
        NotificationManager notifyMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(notificationId);
        TordaroApplication.removeVisibleNotification(notificationId);

        if (mRingtone.isPlaying())
            mRingtone.stop();
    }

    /**
     * The threshold in the reading's display unit: a TEMPERATURE threshold is stored in Celsius
     * and shown as temperatures are, with one decimal.
     */
    public static String getDisplayThreshold(AlarmDTO dto) {
        return dto.type.equals(TYPE_TEMPERATURE) ? new TemperatureReading(dto.threshold).getValueString() : String.valueOf(dto.threshold);
    }

    /**
     * Fills the subject resource with four arguments: the type, the units, the cap's display name
     * and the date.
     */
    private String compileEmailSubject(String alarmTypeDescription, String dateStr, Reading reading) {
        return mContext.getString(R.string.alarm_type_units_triggered_by_cap_name_on_date,
                alarmTypeDescription,
                reading.getUnits(),
                getCap().getDTO().displayName,
                dateStr);
    }

    /**
     * Builds an HTML body; 4096 characters are reserved up front.
     */
    private String compileEmailBody(String alarmTypeDescription, String dateStr, Reading reading) {
        StringBuilder sb = new StringBuilder(1024 * 4 /* Typical string length */);
        sb.append("A <strong>" + alarmTypeDescription + " (units '" + reading.getUnits() + "')</strong> alarm was triggered by cap '");
        sb.append(getCap().getDTO().displayName);
        sb.append("'. <br/><br/>");

        sb.append("<u>Details</u><br/>");
        sb.append("Alarm: 'If ");
        sb.append("<strong>" + alarmTypeDescription + " (units '" + reading.getUnits() + "')</strong>");
        sb.append(" is ");
        sb.append("<strong>" + getDTO().operator + "</strong>");
        sb.append(" ");
        sb.append("<strong>" + getDisplayThreshold(getDTO()) + "</strong>");
        sb.append("'<br/>");
        sb.append("When: " + dateStr + "<br/>");
        sb.append("Readings that triggered alarm =  ");
        sb.append("<strong>" + reading.getValueStringWithUnits() + "</strong><br/><br/>");

        LogSessionDTO logSession = getCap().getLogSession();
        if (LogSession.instance().isRunning(logSession))
            sb.append("As logging was enabled when the alarm triggered, the current logs have been attached to this email as a CSV file for further information.<br/><br/>");

        sb.append("No more e-mail alerts will be sent for this alarm. Please re-enable e-mail alerts if you wish to receive more.<br/><br/>");
        sb.append("True Science Android app");

        return sb.toString();
    }

    private void resetAlarmEmailRetryCounter() {
        mAlarmRetryCount = 0;
    }

    /**
     * Each failure also pushes the cool-off to now plus two minutes.
     */
    private void addToAlarmEmailRetryCounter() {
        mAlarmRetryCount++;
        mAlarmRetryCooloffTimestamp = System.currentTimeMillis() + ALARM_EMAIL_RETRY_COOLOFF_PERIOD_MS;
    }

    /**
     * True once three failures have been counted.
     */
    private boolean hasExceededAlarmEmailRetries() {
        return mAlarmRetryCount >= MAX_ALARM_EMAIL_RETRIES;
    }

    private boolean hasAlarmEmailRetryCooledOff() {
        return System.currentTimeMillis() > mAlarmRetryCooloffTimestamp;
    }

    private boolean isAlarmEmailAddressValid(AlarmDTO dto) {
        return dto.sendEmail
                && (dto.emailAddress != null
                && !dto.emailAddress.isEmpty()
                && dto.emailAddress.contains("@"));

    }

    /**
     * TEMPERATURE uses a string resource; VALUE uses the ion type from the cap's electrode
     * specification.
     */
    private String getAlarmType(AlarmDTO dto) {
        String alarmTypeDescription;
        if (dto.type.equals(TYPE_TEMPERATURE))
            alarmTypeDescription = mContext.getString(R.string.temperature);
        else if (dto.type.equals(TYPE_VALUE))
            alarmTypeDescription = getCap().getDTO().electrode.specification.ionType;
        else
            alarmTypeDescription = mContext.getString(R.string.unknown);
        return alarmTypeDescription;
    }

    /**
     * Raises the alarm stream to its maximum volume with no flags, so no volume panel is
     * requested, then plays the ringtone.
     */
    private void soundAlarm() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0
        );

        mRingtone.play();
    }

    /**
     * Rewrites legacy type and operator spellings in place and saves asynchronously only if
     * something changed. A null record is logged and returned as null.
     */
    private AlarmDTO upgradeDTO(AlarmDTO alarmDTO) {
        if (alarmDTO != null) {
            boolean changed = false;
            if (alarmDTO.type.equals(TYPE_TEMPERATURE_OLD)) {
                alarmDTO.type = TYPE_TEMPERATURE;
                changed = true;
            }

            if (alarmDTO.type.equals(TYPE_VALUE_OLD)) {
                alarmDTO.type = TYPE_VALUE;
                changed = true;
            }

            if (alarmDTO.operator.equals(OPERATOR_GREATER_OLD)) {
                alarmDTO.operator = OPERATOR_GREATER;
                changed = true;
            }

            if (alarmDTO.operator.equals(OPERATOR_LESS_OLD)) {
                alarmDTO.operator = OPERATOR_LESS;
                changed = true;
            }

            if (changed)
                AlarmDAO.getInstance().saveAsync(alarmDTO);
        }
        else
            ZLog.ERROR(TAG, "upgradeDTO(): alarmDTO is null");

        return alarmDTO;
    }
}
