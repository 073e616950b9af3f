package com.tordaro.blue.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.tordaro.blue.Alarm;
import com.tordaro.blue.Cap;
import com.tordaro.blue.R;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.database.AlarmDTO;
import com.tordaro.blue.readings.Reading;
import com.tordaro.blue.util.ZLog;

/**
 * The ringing alarm, shown over the lock screen (started by Alarm.playAlarm). Dismiss silences
 * and deactivates the alarm; leaving without it keeps the alarm and its notification.
 */
public class AlarmRingerActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "AlarmRingerActivity";

    private Long mCapId;
    private AlarmDTO mAlarmDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm_ringer);

        mAlarmDTO = (AlarmDTO) getIntent().getSerializableExtra("com.tordaro.blue.extra_object");
        mCapId = getIntent().getLongExtra(".extra_cap_mac", -1);

        Cap cap = getCap();
        Alarm alarm = cap.getAlarm(mAlarmDTO.id);
        Reading reading = alarm.getTriggerReading();

        String alarmType = Alarm.TYPE_TEMPERATURE.equals(mAlarmDTO.type)
                ? getString(R.string.temperature)
                : cap.getDTO().electrode.specification.ionType;

        ((TextView) findViewById(R.id.screen_alarm_cap_name)).setText(cap.getDTO().displayName);
        ((TextView) findViewById(R.id.screen_alarm_rule)).setText(getString(R.string.screen_alarm_rule,
                alarmType, reading.getUnits(), mAlarmDTO.operator, Alarm.getDisplayThreshold(mAlarmDTO)));
        ((TextView) findViewById(R.id.screen_alarm_reading)).setText(getString(R.string.screen_alarm_reading,
                reading.getValueStringWithUnits()));

        findViewById(R.id.screen_btn_alarm_dismiss).setOnClickListener(this);
        findViewById(R.id.screen_btn_alarm_view_cap).setOnClickListener(this);
    }

    private Cap getCap() {
        return BTServiceHelper.getInstance().getCap(mCapId, false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.screen_btn_alarm_dismiss) {
            // Stops the ringtone, cancels the notification and saves the alarm as inactive.
            Alarm alarm = getCap().getAlarm(mAlarmDTO.id);
            if (alarm != null && !alarm.dismiss()) {
                ZLog.ERROR(TAG, "onClick(): the alarm could not be saved as dismissed");
            }
        } else if (view.getId() == R.id.screen_btn_alarm_view_cap) {
            Intent intent = new Intent(this, CapDetailActivity.class);
            intent.putExtra(".extra_cap_mac", mCapId);
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets Alarm.playAlarm show the ringer again for the next alarm (not on a rotation).
        if (isFinishing()) {
            TordaroApplication.setAlarmActivityAsGone();
        }
    }
}
