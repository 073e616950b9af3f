/*
 * Shows a dialog where the user picks, previews, removes and saves one photo for a job reading,
 * which arrives serialized in the fragment arguments. The photo's filename and hash live in a
 * Photo object that loads images and reports progress back through the PhotoListener methods,
 * which toggle the views. Views must be bound before the first load starts, because loading calls
 * back into those views at once. Save hands the current filename and hash to the
 * PhotoDialogCallback and then closes. The filename and hash are also written to saved state, so a
 * choice not yet saved survives fragment recreation.
 */
package com.tordaro.blue.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tordaro.blue.R;
import com.tordaro.blue.database.JobReadingDTO;
import com.tordaro.blue.util.MessageListener;
import com.tordaro.blue.util.NetworkUtilities;
import com.tordaro.blue.util.Photo;

import static com.tordaro.blue.util.ZLog.DEBUG;
import static com.tordaro.blue.util.ZLog.ERROR;
import static com.tordaro.blue.util.ZLog.INFO;

public class PhotoDialog extends BaseDialogFragment implements
        View.OnClickListener,
        Photo.PhotoListener {

    private final static String TAG = "PhotoDialog";

    /**
     * Bundle keys under which the chosen photo's filename and hash are kept across recreation;
     * setPhoto reads them back in preference to the DTO.
     */
    private static final String PHOTO_FILENAME_KEY = "photo_filename_key";
    private static final String PHOTO_HASH_KEY = "photo_hash_key";

    private Dialog dialog;

    private TextView mTVDialog;
    private Button mButtonAction;
    private Button mButtonCancel;

    private AppCompatImageView mIVPhoto;
    private RelativeLayout mProgressBar;
    private RelativeLayout mRLAttachmentBar;
    private RelativeLayout mRLPhoto;
    private ImageButton mButtonPhotoRemove;

    private TextWatcher mTextWatcher;
    private Drawable mDrawableEditText;

    private PhotoDialogCallback mListener;
    private JobReadingDTO mReadingDTO;
    private Photo mPhoto;

    // NO ARGS CONSTRUCTOR. Required for fragment recreation.
    public PhotoDialog() {
        super();
    }

    /**
     * The listener is set on the instance, not put in the arguments, so only the DTO travels in
     * the Bundle. setPhoto reads it back under the same "readingDTO" key.
     */
    public static PhotoDialog newInstance(PhotoDialogCallback listener, JobReadingDTO readingDTO) {

        PhotoDialog dialog = new PhotoDialog();
        dialog.setCallback(listener);
        Bundle args = new Bundle();
        args.putSerializable("readingDTO", readingDTO);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void setCallback(BaseCallback callback) {
        // Throws ClassCastException if the callback is not a PhotoDialogCallback.
        mListener = (PhotoDialogCallback) callback;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Relies on mPhoto having been built by setPhoto during onCreateDialog. A null filename or
        // hash is simply not written, and setPhoto then reads the missing key as null.
        String photoFilename = mPhoto.getFilename();
        if (photoFilename != null) {
            outState.putString(PHOTO_FILENAME_KEY, photoFilename);
            DEBUG(TAG, "onSaveInstanceState(): ISSUE_PHOTO saving filename temporarily - " + photoFilename);
        } else {
            DEBUG(TAG, "onSaveInstanceState(): ISSUE_PHOTO not saving filename to savedInstanceState because mPhoto.getPhotoFilename() returned null");
        }

        Integer photoHash = mPhoto.getHash();
        if (photoHash != null) {
            outState.putInt(PHOTO_HASH_KEY, photoHash);
            DEBUG(TAG, "onSaveInstanceState(): saving hash temporarily - " + photoHash);
        } else {
            DEBUG(TAG, "onSaveInstanceState(): ISSUE_PHOTO not saving hash to savedInstanceState because mPhoto.getPhotoHash() returned null");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Order matters here. The layout must be set before any findViewById, and mButtonAction
        // plus the photo views must be bound before setPhoto, because the load it starts calls
        // onPhotoLoadStarted, which disables those views.
        dialog = super.onCreateDialog(savedInstanceState);

        // HIDE THE LAYOUT'S TITLE VIEW
        dialog.setContentView(R.layout.dialog_photo);
        dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // SET UP UI
        mTVDialog = (TextView) dialog.findViewById(R.id.tvDialogText1);
        mTVDialog.setText(getString(R.string.choose_photo));

        mButtonAction = (Button) dialog.findViewById(R.id.btnAction);
        mButtonAction.setOnClickListener(this);
        mButtonAction.setText(getString(R.string.save));

        mButtonCancel = (Button) dialog.findViewById(R.id.btnCancel);
        mButtonCancel.setOnClickListener(this);

        setupPhotoView();
        setPhoto(savedInstanceState);

        dialog.show();
        return dialog;
    }

    @Override
    protected MessageListener getMessageListener() {

        // Neither broadcast affects this dialog, so both handlers are empty.
        return new MessageListener(getActivity()) {
            @Override
            protected void onGlobalPreferencesUpdated() {
                // DO NOTHING
            }

            @Override
            protected void onUserServiceUpdated() {
                // DO NOTHING
            }
        };
    }

    private void setupPhotoView() {
        mIVPhoto = (AppCompatImageView) dialog.findViewById(R.id.ivPhoto);
        mProgressBar = (RelativeLayout) dialog.findViewById(R.id.progPhoto);
        mRLPhoto = (RelativeLayout) dialog.findViewById(R.id.rlPhoto);
        mRLPhoto.setOnClickListener(this);
        mRLAttachmentBar = (RelativeLayout) dialog.findViewById(R.id.rlAttachmentBar);
        mButtonPhotoRemove = (ImageButton) dialog.findViewById(R.id.btnPhotoRemove);
        mButtonPhotoRemove.setOnClickListener(this);
    }

    /**
     * Uses saved state when present, so a photo picked but not yet saved is restored after
     * recreation. Otherwise it uses the values stored on the reading.
     */
    private void setPhoto(Bundle savedInstanceState) {

        String photoFilename;
        Integer photoHash;

        // Retrieve DTO
        mReadingDTO = (JobReadingDTO) getArguments().getSerializable("readingDTO");

        if (savedInstanceState != null) {
            DEBUG(TAG, "onCreateDialog(): ISSUE_PHOTO getting from savedInstanceState");
            photoFilename = savedInstanceState.getString(PHOTO_FILENAME_KEY);
            // Bundle.getInt returns 0 for a missing key, so 0 is treated as no hash. For example,
            // if onSaveInstanceState skipped a null hash, this reads 0 and becomes null.
            photoHash = savedInstanceState.getInt(PHOTO_HASH_KEY);
            if (photoHash == 0)
                photoHash = null;
        } else {
            DEBUG(TAG, "onCreateDialog(): ISSUE_PHOTO getting from mReadingDTO");
            photoFilename = mReadingDTO.photoFilename;
            photoHash = mReadingDTO.photoHash;
        }
        DEBUG(TAG, "onCreateDialog(): ISSUE_PHOTO photoFilename = " + photoFilename);
        DEBUG(TAG, "onCreateDialog(): ISSUE_PHOTO photoHash = " + photoHash);
        // The dialog registers itself as the PhotoListener, so the load started on the next line
        // drives the load and result callbacks below.
        mPhoto = new Photo(getActivity(), this, mReadingDTO.name);
        mPhoto.loadPhotoFromFilename(photoFilename, photoHash);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAction:
                handleSaveButtonClick();
                break;
            case R.id.btnCancel:
                handleCancelButtonClick();
                break;
            case R.id.btnPhotoRemove:
                handleRemovePhotoButtonClick();
                break;
            // Tapping the photo area opens the image chooser.
            case R.id.rlPhoto:
                handleChoosePhotoButtonClick();
                break;
        }
    }

    private void handleSaveButtonClick() {
        // Passes whatever mPhoto holds at this moment. After a remove, or a load that never
        // succeeded, that may not be a loaded image.
        mListener.savePhoto(mReadingDTO, mPhoto.getFilename(), mPhoto.getHash());
        dismiss();
    }

    private void handleCancelButtonClick() {
        dismiss();
    }

    private void handleRemovePhotoButtonClick() {
        // Only the in-memory photo and the preview are cleared. Nothing reaches the callback until
        // Save is pressed.
        mPhoto.reset();
        mIVPhoto.setImageDrawable(null);
        mRLAttachmentBar.setVisibility(View.INVISIBLE);
    }

    private void handleChoosePhotoButtonClick() {
        // The picker's result comes back to this fragment through onActivityResult.
        mPhoto.openImageFileChooser(null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // IF THE USER WAS CHOOSING A PHOTO
        if (requestCode == Photo.PHOTO_REQUEST_CODE) {
            // Results for other request codes are ignored. A non-OK result, such as the user
            // backing out, only logs and keeps the current photo.
            if (resultCode == Activity.RESULT_OK)
                mPhoto.handleImagePickerResult(data);
            else
                ERROR(TAG, "onActivityResult(): result code for Image Picker was not okay!");
        }
    }

    @Override
    public void onPhotoLoadStarted() {
        // Save, remove and choose are all disabled while a load runs, so Save cannot send a
        // filename or hash that is still changing.
        mButtonAction.setEnabled(false);
        mButtonPhotoRemove.setEnabled(false);
        mRLPhoto.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        mRLAttachmentBar.setVisibility(View.INVISIBLE);
        mIVPhoto.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPhotoLoadFinished() {
        // The attachment bar is not re-shown here. Only onPhotoResultSuccess makes it visible, so
        // after a failure the remove control stays hidden.
        mButtonAction.setEnabled(true);
        mButtonPhotoRemove.setEnabled(true);
        mRLPhoto.setEnabled(true);
        mProgressBar.setVisibility(View.INVISIBLE);
        mIVPhoto.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPhotoResultSuccess(Bitmap bitmap, String filename, Integer hash) {
        mRLAttachmentBar.setVisibility(View.VISIBLE);
        mIVPhoto.setImageBitmap(bitmap);
        INFO(TAG, "onPhotoResultSuccess(): Photo processing finished. Filename = " + filename + ", hash = " + hash);
    }

    @Override
    public void onPhotoResultFailure() {
        mIVPhoto.setImageDrawable(null);
        mRLAttachmentBar.setVisibility(View.INVISIBLE);

        // With no network, the message points to a missing connection for a cloud download;
        // otherwise it reports that the photo could not be processed.
        if (!NetworkUtilities.netCheckin())
            Toast.makeText(getActivity(), getString(R.string.no_connection_to_download_from_cloud), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getActivity(), getString(R.string.could_not_process_photo), Toast.LENGTH_LONG).show();
    }

    public interface PhotoDialogCallback extends BaseCallback {
        void updateListView();
        void savePhoto(JobReadingDTO jobReading, String photoFilename, Integer photoHash);
    }
}
