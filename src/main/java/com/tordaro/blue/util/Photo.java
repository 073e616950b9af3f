package com.tordaro.blue.util;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.tordaro.blue.TordaroApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Launches the image picker or camera, then loads the chosen image through a PhotoTask and
 * forwards results to a PhotoListener.
 */
public class Photo implements PhotoTask.PhotoTaskListener
{
    private static final String TAG = "Photo";
    public static final int PHOTO_REQUEST_CODE = 1234;

    /** Filename of last successfully loaded photo */
    private String mPhotoFilename;
    private Integer mPhotoHash;

    private PhotoListener mListener;

    private String mNewFileBaseName = null;

    /**
     * The task used to load the photo once the user has selected or taken it
     */
    private PhotoTask mLoadPhotoTask;

    /** Uri used when the user is not using the intent picker but specifying a filename */
    private Uri mProposedNewFileUri;

    private Context mApplicationContext;



    public Photo(Context applicationContext, PhotoListener listener, String newFileBaseName)
    {
        // Only the application context is kept, so this object does not hold on to an activity.
        mApplicationContext = applicationContext.getApplicationContext();
        mListener = listener;
        mNewFileBaseName = newFileBaseName;
    }



    public void openImageFileChooser(AppCompatActivity activity, Fragment fragment) {
        ZLog.INFO(TAG, "openImageFileChooser(): Choosing photo");

        // Step 1: Calculate a suitable file (URI) to put the image into, even if - for example it is taken directly
        //         by the camera activity, rather than being written to by this app.
        final String root = Environment.getExternalStorageDirectory().toString();
        final File photoStorageDir = new File(root + File.separator + "DCIM/Camera" + File.separator);
        photoStorageDir.mkdirs();
        final String filenameForNewPhoto = getUniqueImageFilename(mNewFileBaseName);
        // Stored so handleImagePickerResult can find the camera output, since camera apps may
        // return no data Uri.
        mProposedNewFileUri = Uri.fromFile(new File(photoStorageDir, filenameForNewPhoto));

        // Step 2: Pass the new file URI with a specific filename to each camera activity intent,
        // so that the default names used by the camera intents do not overwrite images taken in the past.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = TordaroApplication.getContext().getPackageManager();
        final List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(captureIntent, 0);
        for (final ResolveInfo resInfo : resInfoList) {
            final String packageName = resInfo.activityInfo.packageName;
            Intent sendTo = new Intent(captureIntent);
            final ComponentName componentName = new ComponentName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
            sendTo.setComponent(componentName);
            // Setting both component and package pins each copy to one camera activity, giving one
            // chooser entry per app.
            sendTo.setPackage(packageName);
            // Set 'output' to Uri.fromFile(<custom value>) (see Step 1), and NOT to null..
            sendTo.putExtra(MediaStore.EXTRA_OUTPUT, mProposedNewFileUri);
            cameraIntents.add(sendTo);
        }

        // Step 3: Create a chooser for picking an existing image.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image Source");

        // Step 4: Put the camera intents into the chooser
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        // Step 5: Launch the chooser
        if (fragment != null) {
            // The fragment is preferred so the result comes back to its onActivityResult rather
            // than the activity's.
            fragment.startActivityForResult(chooserIntent, PHOTO_REQUEST_CODE);
        }
        else if (activity != null)
        {
            activity.startActivityForResult(chooserIntent, PHOTO_REQUEST_CODE);
        }
        else
        {
            ZLog.ERROR(TAG, "openImageFileChooser(): could not determine fragment or activity to open photo chooser");
        }
    }



    public interface PhotoListener {
        public void onPhotoLoadStarted();
        public void onPhotoLoadFinished();

        public void onPhotoResultSuccess(Bitmap photo, final String filename, final Integer hash);
        public void onPhotoResultFailure();
    }



    /**
     * Loads the photo from the given Uri
     *
     * @param photoUri image's Uri
     */
    public void loadPhotoFromUri(Uri photoUri)
    {
        setupLoadPhotoTask();
        mLoadPhotoTask.loadPhotoFromUri(photoUri);
    }



    /**
     * Loads a photo given its filename and hash
     * @param photoFilename file system filename to load from (without preceding directory path)
     */
    public void loadPhotoFromFilename(String photoFilename, Integer photoHash)
    {
        // Update saved photo information
        setCurrentFilename(photoFilename);
        setCurrentHash(photoHash);
        setupLoadPhotoTask();
        mLoadPhotoTask.loadPhotoFromFilename(photoFilename, photoHash);
    }



    private void setupLoadPhotoTask() {
        // A new task is made for each load because an AsyncTask-style task can be run only once.
        mLoadPhotoTask = new PhotoTask(mApplicationContext, this, mNewFileBaseName);
    }



    /**
     * Stores the current photo filename
     */
    private void setCurrentFilename(String photoFilename)
    {
        mPhotoFilename = photoFilename;
    }



    /**
     * Stores the current photo hash
     */
    private void setCurrentHash(Integer photoHash)
    {
        mPhotoHash = photoHash;
    }



    /**
     * Returns the filename of the current photo
     */
    public String getFilename()
    {
        return mPhotoFilename;
    }

    /**
     * Returns the hash of the current photo
     *
     */
    public Integer getHash()
    {
        return mPhotoHash;
    }



    public static String getUniqueImageFilename(String baseFileName)
    {
        // The date in the name keeps new camera files from overwriting earlier photos.
        return TordaroHelper.createFilename(new Date(), "truescience-" + baseFileName);
    }



    public void handleImagePickerResult(Intent data)
    {
        Uri photoUri;

        // A null intent is treated as a camera capture, since camera apps writing to EXTRA_OUTPUT
        // may return no data.
        boolean isCameraCaptureIntent = (data == null ? true : (data.getAction() == null ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));

        if (isCameraCaptureIntent) {
            // Null here if reset() ran after the chooser opened, which leads to the error branch
            // below.
            photoUri = mProposedNewFileUri;  // must not be null if this intent was invoked
        }
        else {
            photoUri = (data == null ? null : data.getData());
        }
        ZLog.INFO(TAG, "PhotoTask handleImagePickerResult(): ISSUE_PHOTO photo uri = "+ photoUri);

        // Load photo with new info
        if (photoUri != null)
        {
            loadPhotoFromUri(photoUri);
        }
        else
        {
            ZLog.ERROR(TAG, "");
        }
    }



    public void reset()
    {
        ZLog.INFO(TAG, "reset(): ISSUE_PHOTO Removing photo");

        // Update photo info
        mPhotoFilename = null;
        mPhotoHash = null;
        mProposedNewFileUri = null;

        cancelLoadPhotoTask();
    }

    /**
     * Cancels the ongoing photo load task if possible
     */
    private void cancelLoadPhotoTask()
    {
        if (mLoadPhotoTask != null) {
            // Passing true interrupts the worker thread if the load is already running.
            boolean wasCancelledSuccessfully = mLoadPhotoTask.cancel(true);

            if (wasCancelledSuccessfully) {
                ZLog.INFO(TAG, "cancelLoadPhotoTask(): PhotoTask was cancelled successfully");
            }
            else
            {
                ZLog.INFO(TAG, "cancelLoadPhotoTask(): PhotoTask was not cancelled, though it might be because it is not running");
            }
        }
        else
        {
            ZLog.INFO(TAG, "cancelLoadPhotoTask(): PhotoTask has not yet been initialised, so it cannot currently be cancelled.");
        }
    }



    @Override
    public void onPhotoLoadStarted()
    {
        mListener.onPhotoLoadStarted();
    }



    @Override
    public void onPhotoLoadFinished()
    {
        // Remove reference to completed task
        mLoadPhotoTask = null;

        mListener.onPhotoLoadFinished();
    }



    @Override
    public void onPhotoResultSuccess(PhotoObject photoObject)
    {
        // Update saved photo information
        setCurrentFilename(photoObject.filename);
        setCurrentHash(photoObject.hash);

        mListener.onPhotoResultSuccess(photoObject.bitmap, photoObject.filename, photoObject.hash);
    }



    @Override
    public void onPhotoResultFailure() {
        mListener.onPhotoResultFailure();

        // A failed load clears the stored filename, hash and pending camera Uri.
        reset();
    }
}
