/*
 * Lets the user view, set or clear the location stored on one job reading. The reading comes back
 * from the fragment arguments in onCreateDialog, which fills the views from it. The action button
 * takes the newest last known GPS or network fix, or else asks for a single GPS update, and the
 * clear button writes nulls. Each change goes through saveLocation, which stamps the time and
 * hands the reading to the callback to save and to refresh its list. A pending single update is
 * cancelled when the view is destroyed.
 */
package com.tordaro.blue.dialog;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordaro.blue.R;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.TordaroHelper;
import com.tordaro.blue.util.ZLog;

import java.util.Date;

/**
 * Shows the location stored with a job reading and sets it from the device's location, or clears
 * it. The caller has already been granted ACCESS_FINE_LOCATION.
 */
public class GPSDialog extends BaseDialogFragment implements View.OnClickListener {

    private static final String TAG = "GPSDialog";

    private Dialog dialog;
    private TextView mTVLocation;
    private TextView mTVStatus;
    private Button mButtonAction;

    /**
     * Stays null when the bound screen is not a GPSCallback. saveLocation then changes only
     * mReadingDTO.
     */
    private GPSCallback mListener;
    private JobReadingDTO mReadingDTO;
    private LocationManager mLocationManager;
    /**
     * Non-null only while a single GPS update is pending, so onDestroyView knows to cancel it.
     */
    private LocationListener mLocationListener;

    public interface GPSCallback extends BaseCallback {
        void saveReading(JobReadingDTO readingDTO);

        void updateListView();
    }

    /**
     * The reading goes into the arguments and is restored with the fragment. The callback is held
     * only in a field, so after a restart it has to be bound again through setCallback.
     */
    public static GPSDialog newInstance(GPSCallback callback, JobReadingDTO readingDTO) {
        GPSDialog frag = new GPSDialog();
        frag.setCallback(callback);
        Bundle args = new Bundle();
        args.putSerializable("readingDTO", readingDTO);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // The same tag is re-bound by screens that are not GPS callbacks (LiveMeterFragment).
        if (callback instanceof GPSCallback) {
            mListener = (GPSCallback) callback;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments here so a recreated dialog gets its reading back.
        mReadingDTO = (JobReadingDTO) getArguments().getSerializable("readingDTO");
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        dialog = super.onCreateDialog(savedInstanceState);
        dialog.setContentView(R.layout.dialog_gps);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(R.string.screen_gps_location);

        mTVLocation = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVStatus = (TextView) dialog.findViewById(R.id.tvDialogText2);
        showStoredLocation();

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setText(R.string.screen_gps_use_current_location);
        mButtonAction.setOnClickListener(this);
        dialog.findViewById(R.id.screen_btn_gps_clear).setOnClickListener(this);
        dialog.findViewById(R.id.btnCancel).setOnClickListener(this);

        dialog.show();
        return dialog;
    }

    private void showStoredLocation() {
        // Both coordinates must be set. gpsLastSet is then shown as the time they were set.
        if (mReadingDTO.gpsLatitude != null && mReadingDTO.gpsLongitude != null) {
            mTVLocation.setText(getString(R.string.screen_gps_latitude_longitude,
                    mReadingDTO.gpsLatitude, mReadingDTO.gpsLongitude));
            mTVStatus.setText(getString(R.string.screen_gps_set_on,
                    TordaroHelper.convertToDateTimeSecondsString(mReadingDTO.gpsLastSet)));
        } else {
            mTVLocation.setText(R.string.screen_gps_no_location);
            // Clears status text left from an earlier state.
            mTVStatus.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAction) {
            requestLocation();
        } else if (v.getId() == R.id.screen_btn_gps_clear) {
            // Passing nulls also nulls gpsLastSet, which saveLocation ties to the latitude.
            saveLocation(null, null);
            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Uses the newest last known fix; without one, waits for a single GPS update.
     */
    private void requestLocation() {
        Location gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location best = gps;
        // Network wins when there is no GPS fix or its fix is newer. GPS at time 1000 and network
        // at 2000 gives network; equal times keep GPS.
        if (best == null || (network != null && network.getTime() > best.getTime())) {
            best = network;
        }

        if (best != null) {
            saveLocation(best.getLatitude(), best.getLongitude());
            dismiss();
        } else {
            ZLog.INFO(TAG, "requestLocation(): no last known location, waiting for a GPS fix");
            // Disabled so a second tap cannot register a second listener while the first one
            // waits.
            mButtonAction.setEnabled(false);
            mTVStatus.setText(R.string.screen_gps_waiting);
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Cleared first so that onDestroyView, after dismiss, skips removeUpdates for
                    // a request that has already delivered.
                    mLocationListener = null;
                    saveLocation(location.getLatitude(), location.getLongitude());
                    dismiss();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // A null looper delivers the callback on the calling thread's looper, here the main
            // thread.
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, null);
        }
    }

    private void saveLocation(Double latitude, Double longitude) {
        mReadingDTO.gpsLatitude = latitude;
        mReadingDTO.gpsLongitude = longitude;
        // A time is stamped only when a location is set; clearing also nulls it. For example,
        // clearing with the clear button leaves all three fields null.
        mReadingDTO.gpsLastSet = (latitude != null) ? new Date() : null;
        // Without a callback, the change is not saved and the list is not refreshed.
        if (mListener != null) {
            mListener.saveReading(mReadingDTO);
            mListener.updateListView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a GPS request still pending when the dialog closes, for example on Cancel while
        // waiting.
        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    @Override
    protected MessageListener getMessageListener() {
        // Both hooks are empty: this dialog does nothing on these broadcasts.
        return new MessageListener(getActivity()) {
            @Override
            protected void onGlobalPreferencesUpdated() {
            }

            @Override
            protected void onUserServiceUpdated() {
            }
        };
    }
}
