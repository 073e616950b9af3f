/*
 * Runs a camera barcode scanner and returns what it reads to the calling activity. The camera
 * starts from onResume once CAMERA permission is held. Otherwise permission is requested with
 * request code 2, and onRequestPermissionsResult either starts the camera or swaps the scanner for
 * a permission panel. The scanner view is looked up and configured once, started on a camera index
 * picked by determineCamera, and stopped in onPause. Each decoded result goes through handleResult
 * to processQR, which sets the result Intent and finishes, so one launch yields at most one scan;
 * an intent extra decides whether the text is returned raw or parsed as a product code.
 */
package com.tordaro.blue.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.bluetooth.BTServiceHelper;
import com.tordaro.blue.dialog.HelpDialog;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.ZLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRActivity extends BaseActivity implements ZXingScannerView.ResultHandler, View.OnClickListener
{
    private final String TAG = "QRActivity";

    private ZXingScannerView mScannerView;
    /**
     * Read once from the launching intent; when true, processQR parses the scan into product
     * fields instead of returning the raw text.
     */
    private boolean mIsExpectingProductCode;
    /**
     * Set when the user denies the camera permission, so onResume does not ask again on its own.
     */
    private boolean mIsPermissionDenied;

//*********************
//* Initialisation methods
//*

    public QRActivity()
    {
        super(BTServiceHelper.getInstance(), HelpDialog.HELP_QR, true, null);
    }

    @Override
    public void onViewSetup()
    {
        setContentView(R.layout.activity_qr_scan);
        mIsExpectingProductCode = getIntent().getBooleanExtra("com.tordaro.blue.EXTRA_QR_EXPECTING_PRODUCT_CODE", false);
    }

    @Override
    public void onViewPreSetup(Bundle bundle, View rootView)
    {
    }

    @Override
    protected String getToolbarTitle()
    {
        return getString(R.string.title_activity_qr);
    }


//*********************
//* Lifecycle methods
//*

    @Override
    public void onResume()
    {
        super.onResume();

        // With permission held, the camera restarts on every resume, pairing with stopCamera in
        // onPause.
        if (hasCameraPermission())
        {
            startCamera();
        }
        else if (!mIsPermissionDenied)
        {
            requestCameraPermission();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        stopCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // 2 matches the request code passed in requestCameraPermission; an empty grantResults
        // array is treated the same as a denial.
        if (requestCode == 2)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                ZLog.INFO(TAG, "PERMISSION: Camera permission granted successfully");
                startCamera();
            }
            else
            {
                ZLog.WARNING(TAG, "PERMISSION: Camera permission denied");
                mIsPermissionDenied = true;
                showPermissionError();
            }
        }
    }


//*********************
//* QR specific
//*

    @Override
    public void handleResult(Result rawResult)
    {
        // The scanner calls this for each decoded barcode, and processQR finishes the activity
        // after every result it handles.
        processQR(rawResult.getText());
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnCancel:
                finish();
                break;

            // Retry path from the permission panel: the scanner is shown again before asking, and
            // a second denial hides it again through showPermissionError. mIsPermissionDenied is
            // not cleared here, so it only ever stops automatic requests from onResume.
            case R.id.btnAskPermission:
                showCamera();
                requestCameraPermission();
                break;

            default:
                ZLog.ERROR(TAG, "Unhandled onClick id=" + view.getId() + " (" + view.getClass().getSimpleName() + ")");
        }
    }


//*********************
//* Helper methods
//*

    @Override
    public MessageListener getMessageListener()
    {
        // Forwards basket-updated and subsystems-started events both to MessageListener's own
        // handling and to the BaseActivity implementation; user-service and global-preference
        // updates are ignored on this screen.
        return new MessageListener(this)
        {
            @Override
            protected void onBasketUpdated(Intent intent)
            {
                super.onBasketUpdated(intent);
                QRActivity.super.onBasketUpdated(intent);
            }

            @Override
            protected void onSubsystemsStarted()
            {
                super.onSubsystemsStarted();
                QRActivity.super.onSubsystemsStarted();
            }

            @Override public void onUserServiceUpdated() {}
            @Override public void onGlobalPreferencesUpdated() {}
        };
    }

//*********************
//* Permission methods
//*

    private boolean hasCameraPermission()
    {
        boolean permitted = false;
        boolean needsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

        if (!needsPermission)
        {
            permitted = true;
            ZLog.INFO(TAG, "QRScaner feature has permissions for CAMERA use");
        }

        return permitted;
    }

    private void requestCameraPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
    }


//*********************
//* Camera setup methods
//*

    private void showPermissionError()
    {
        // mScannerView is still null if the camera was never started, so in that case only the
        // panel is switched.
        if (mScannerView != null)
        {
            mScannerView.setVisibility(View.GONE);
        }
        findViewById(R.id.rlPermission).setVisibility(View.VISIBLE);
    }

    private void showCamera()
    {
        findViewById(R.id.rlPermission).setVisibility(View.GONE);
        if (mScannerView != null)
        {
            mScannerView.setVisibility(View.VISIBLE);
        }
    }

    private void setQRScannerView()
    {
        // The null check limits lookup and configuration to the first start; later resumes reuse
        // the same view and handler.
        if (mScannerView == null)
        {
            // Find the ZXing View
            mScannerView = (ZXingScannerView)findViewById(R.id.qr_scanner);

            // Enable autofocus
            mScannerView.setAutoFocus(true);

            // Configure supported formats
            List<BarcodeFormat> formats = new ArrayList<>();
            // Decoding is limited to QR codes, EAN-13 and Code 128; other symbologies never reach
            // handleResult.
            formats.add(BarcodeFormat.QR_CODE);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.CODE_128);
            mScannerView.setFormats(formats);

            // Register result handler
            mScannerView.setResultHandler(this); // Register this class as the scan result handler
        }
    }

    private void startCamera()
    {
        setQRScannerView();
        // determineCamera returns a position in the camera id list, or -1 when the list is empty,
        // in which case the user is told and the activity closes without setting a result.
        int cameraId = determineCamera();
        if (cameraId != -1)
        {
            mScannerView.startCamera(cameraId); // Start with the detected camera
        }
        else
        {
            Toast.makeText(this, getResources().getString(R.string.camera_not_found), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void stopCamera()
    {
        if (mScannerView != null)
        {
            mScannerView.stopCamera();
        }
        else
        {
            ZLog.WARNING(TAG, "Cannot stop camera because ScannerView is currently null. This is probably because user has not yet accepted permission");
        }
    }

    private int determineCamera()
    {
        int rearCamera = -1;

        CameraManager cameraManager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);

        // Stays empty if getCameraIdList throws, so the loop is skipped and -1 is returned.
        String[] cameraIds = {};
        try
        {
            cameraIds = cameraManager.getCameraIdList();
        }
        catch (CameraAccessException e)
        {
            e.printStackTrace();
        }

        // Example: a list of front, back and external cameras gives 1; three cameras with none
        // facing back give 2 through the fallback below. A camera whose characteristics cannot be
        // read is still taken as the fallback.
        for (int i=0; i < cameraIds.length; i++)
        {
            ZLog.DEBUG(TAG, "Camera: current camera we're looking at has an id of '" + i + "'");

            // LENS_FACING_BACK marks a rear camera
            CameraCharacteristics cameraDetails = null;
            try
            {
                cameraDetails = cameraManager.getCameraCharacteristics(cameraIds[i]);
                Integer facing = cameraDetails.get(CameraCharacteristics.LENS_FACING);
                if ((facing != null) && facing.equals(CameraMetadata.LENS_FACING_BACK))
                {
                    rearCamera = i;
                    ZLog.DEBUG(TAG, "Camera: rear camera found!");
                    return i;
                }
            }
            catch (CameraAccessException e)
            {
                e.printStackTrace();
            }
            rearCamera = i; // without a rear camera, fall back to the last camera checked
        }

        return rearCamera;
    }


//*********************
//* QR processing methods
//*

    private void processQR(String qr)
    {
        ZLog.VERBOSE(TAG, "QR data = " + qr + ". Expecting product code? " + mIsExpectingProductCode);
        Intent data = new Intent();

        // Outcomes: raw text under result code 1 when no product code is expected; parsed product
        // fields under result code 1 when parsing succeeds; RESULT_OK with an empty Intent when
        // the scan is not a product code. A product code that fails to parse leaves the result
        // unset.
        if (mIsExpectingProductCode)
        {
            if (isTordaroProduct(qr))  // only do this if it's actually a product code!
            {
                //CAMxAxxxxx.xxxx.xx.x ((x) = varies)
                String[] all = qr.split(" ");
                // Picks the first space-separated token containing CAM and no dot; if none
                // matches, the whole scanned string is parsed below.
                for (String fullString : all)
                {
                    if (fullString.contains("CAM") && !fullString.contains(".")) // sometimes it contains the label on the phone so just get what we need
                    {
                        qr = fullString;
                        break;
                    }
                }
                // Index 3 must be 'A'. Otherwise, or if the code is malformed, no result is set and
                // the activity only finishes.
                try
                {
                    // Layout: index 3 'A', index 4 the product type, index 5 a single digit n
                    // giving the part-number length, then n characters of part number and the rest
                    // as the product-specific part. Example: CAMAT3P01REST gives type T, end index
                    // 6+3=9, part number P01 and specific part REST. A non-digit at index 5 or a
                    // string too short for the parts throws and is caught below.
                    if (qr.substring(3, 4).equals("A")) // this is the 3rd position
                    {
                        String type = qr.substring(4, 5);
                        int endOfPartNo = 6+Integer.parseInt(qr.substring(5, 6));
                        String fPartNo = qr.substring(6, endOfPartNo);

                        data.putExtra("com.tordaro.blue.EXTRA_QR_PRODUCT_TYPE", type);
                        data.putExtra("com.tordaro.blue.EXTRA_QR_PART_NUMBER", fPartNo);
                        data.putExtra("com.tordaro.blue.EXTRA_QR_PRODUCT_SPECIFIC_PART", qr.substring(endOfPartNo));
                        setResult(1, data);
                    }
                }
                catch (NumberFormatException | StringIndexOutOfBoundsException e)
                {
                    ZLog.WARNING(TAG, "QR product code could not be parsed: " + qr);
                }
            }
            else
            {
                setResult(Activity.RESULT_OK, data);
            }
        }
        else
        {
            data.putExtra("com.tordaro.blue.EXTRA_QR_DATA", qr);
            setResult(1, data);
        }

        finish();
    }


    private boolean isTordaroProduct(String qr)
    {
        boolean isProduct = false;

        // A product code needs at least one space-separated token of six or more characters
        // starting with CAM; six only guarantees the index-5 length digit exists, not the whole
        // part number.
        String[] all = qr.split(" ");
        for (String fullString : all) {
            ZLog.VERBOSE(TAG, "QR part = " + fullString);

            if (fullString.length() >= 6) {//if it's a valid qr code
                if (fullString.startsWith("CAM"))
                {
                    ZLog.VERBOSE(TAG, "QR length = " + fullString.length());
                    isProduct = true;
                    break;
                }
            }
        }
        return isProduct;
    }
}
