package com.tordaro.blue.util;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import com.tordaro.blue.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads a photo in the background and reports the result to a listener.
 *
 * There's two workflows we could get here from:
 * a) we just took a photo (either using the camera or local file uri, and we need to decode and attempt to compress the photo.
 *      -- loadPhotoFromUri(Uri) is then called to trigger scaling and compression, and encoding
 *      -- doInBackground scales and compresses the photo, saves it as base64 to internal storage and returns
 *         the bitmap together with the new filename and hash
 * b) we previously took a photo, and we have the photo filename and hash, and we just need to decode the stored b64 so we can show the user
 *      -- loadPhotoFromFilename(fileName, photoHash) is then called
 *      -- doInBackground does the decoding of the stored b64 string to bitmap, and returns as bitmap
 *
 */
public class PhotoTask extends AsyncTask<Void, Void, PhotoObject> {

    private static final String TAG = "PhotoTask";

    interface PhotoTaskListener {
        void onPhotoResultSuccess(PhotoObject photoObject);
        void onPhotoResultFailure();

        void onPhotoLoadStarted();
        void onPhotoLoadFinished();
    }

    private PhotoTaskListener mListener;
    private Context mApplicationContext;

    private int mImageMaxSize;

    private Uri mUri;
    private CursorLoader mLoaderImage;
    private String mNewFileBaseName;

    private String mPhotoFilename;
    private Integer mPhotoHash;

    public PhotoTask(Context context, PhotoTaskListener listener, String newFileBaseName){
        mListener = listener;
        mNewFileBaseName = newFileBaseName;

        mApplicationContext = context.getApplicationContext();

        // mImageMaxSize is an area in pixels, width times height. For example, 800 and 600 give
        // 480000.
        mImageMaxSize = mApplicationContext.getResources().getInteger(R.integer.job_reading_image_width) * mApplicationContext.getResources().getInteger(R.integer.job_reading_image_height);
    }

    /**
     * Call this from the relevant fragment if we have just retrieved a new Uri, like with take or choose photo
     * @param uri
     */
    public void loadPhotoFromUri(Uri uri) {
        mUri = uri;
        mLoaderImage = new CursorLoader(mApplicationContext, uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);

        //guard clause
        if (mUri != null) {
            // Running on the thread pool executor lets this task run alongside other AsyncTasks
            // rather than waiting behind them on the serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        else {
            ZLog.WARNING(TAG, "loadPhotoFromUri(): not starting thread as uri is null");
        }
    }

    /**
     * Call this from the relevant fragment if we have just retrieved the filename and hash of an existing photo from
     * the database, and we need to decode the stored photo and return it to the fragment so we can display it
     *
     * @param filename
     * @param photoHash hash of the stored base64 string
     */
    public void loadPhotoFromFilename(String filename, Integer photoHash) {

        mPhotoFilename = filename;
        mPhotoHash = photoHash;

        //guard clause
        if (mPhotoFilename != null) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        else {
            ZLog.WARNING(TAG, "loadPhotoFromFilename(): not starting thread as filename is null");
        }
    }

    @Override
    protected void onPreExecute() {
        ZLog.INFO(TAG, "Zip: Getting photo..." + mUri);

        mListener.onPhotoLoadStarted();
    }


    @Override
    protected PhotoObject doInBackground(Void... v) {

        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        // CASE 1: photo is a new one, i.e. freshly retrieved Uri from local camera or gallery
        if (isLoadingFromUri()) {

            options.inJustDecodeBounds = true;
            getBitmapFromUri(mUri, options);
            options.inJustDecodeBounds = false;

            // Before loading, we check whether the image can even feasibly be loaded into memory. Images can be large and cause out of memory issues
            int scale = 1;
            // The area is divided by scale squared because inSampleSize divides each side by the
            // sample size. A 4000x3000 image (12000000 px) against 480000 stops at scale 5, since
            // 12000000 / 25 = 480000 is not greater.
            while ((options.outWidth * options.outHeight * (1 / Math.pow(scale, 2))) > mImageMaxSize) {
                scale++;
            }

            if (scale > 1) {
                // Use the last sample size that still kept the image above the target size
                scale--;

                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                o.inJustDecodeBounds = false;

                bitmap = getBitmapFromUri(mUri, o);

                // Further scale down so that the area matches the target size while keeping the aspect ratio
                int height = bitmap.getHeight();
                int width = bitmap.getWidth();
                double ratio = (double) width / height;
                // newHeight is the height at which height times width equals the target area. For a
                // 1000x750 bitmap and 480000: ratio 1.333, newHeight = sqrt(360000) = 600, newWidth
                // = 800.
                double newHeight = Math.sqrt(mImageMaxSize / ratio);
                double newWidth = (newHeight / height) * width;

                // The int casts truncate, so the final area can fall slightly below mImageMaxSize.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);

            }
            else {
                bitmap = getBitmapFromUri(mUri, options);
            }

            // Then compress the photo, encode it, save the file and pass base64 etc back to fragment
            if (bitmap != null) {
                bitmap = compressBitmap(bitmap);

                if (bitmap != null) {

                    ZLog.DEBUG(TAG, "doInBackground(): ISSUE_PHOTO now encoding bitmap. Filename = " + mPhotoFilename + ", mPhotoHash = " + mPhotoHash);

                    String base64 = encodeB64(bitmap);
                    // The file is written before the hash is taken. String.hashCode of the same
                    // base64 text always gives the same hash.
                    mPhotoFilename = createBase64File(base64);
                    if (mPhotoFilename == null) {
                        bitmap = null;
                    }
                    mPhotoHash = base64.hashCode();

                }
                else {
                    ZLog.ERROR(TAG, "doInBackground(): ISSUE_PHOTO could not compress bitmap");
                }
            }
            else {
                ZLog.ERROR(TAG, "doInBackground(): ISSUE_PHOTO could not scale bitmap or get bitmap from uri");
            }
        }

        // CASE 2: photo exists already, we've loaded some strings from the db record
        else {

            try {
                // Any exception while reading or decoding leaves the bitmap null, which
                // onPostExecute reports as a failure.
                bitmap = getBitmapFromBase64(mPhotoFilename);
                ZLog.INFO(TAG, "PhotoTask doInBackground(): ISSUE_PHOTO: This now NOT a new photo. Bitmap = " + bitmap);

            } catch (Exception e) {
                bitmap = null;
                ZLog.ERROR(TAG, "ISSUE_PHOTO Could not process already-scaled and compressed photo for this reason: " + e);
            }
        }

        // In case 2, the filename and hash go back unchanged. In case 1, they change only if
        // encoding succeeded.
        return new PhotoObject(bitmap,mPhotoFilename, mPhotoHash);
    }

    @Override
    protected void onPostExecute(PhotoObject photoObject) {

        // Finished is reported before success or failure, so the listener can end its loading
        // state first.
        mListener.onPhotoLoadFinished();

        if(photoObject.bitmap != null) {
            mListener.onPhotoResultSuccess(photoObject);
        }
        else {
            ZLog.ERROR(TAG, "onPostExecute(): ISSUE_PHOTO Photo processing did not work. Bitmap from doInBackground returned null");
            mListener.onPhotoResultFailure();
        }

        // Clears mUri, so isLoadingFromUri() decides the branch only from what the next load call
        // sets.
        reset();

    }

    /**
     * Reads the base64 text stored in the given file in internal storage.
     */
    public String getBase64FromFile(Context context, String filename){


        ZLog.VERBOSE(TAG, "Zip: getBase64FromFile() context = " + context + ", path = '" + context.getFilesDir() + "/" + filename + "'");

        StringBuilder text = new StringBuilder();
        FileInputStream fin = null;
        BufferedReader br = null;

        try {

            // Reads from the app's internal files directory, the same place createBase64File
            // writes to via openFileOutput. A missing file yields an empty string.
            fin = new FileInputStream(context.getFilesDir()+ "/" +filename);
            br = new BufferedReader(new InputStreamReader(fin));

            String line;
            // readLine drops line breaks. The wrapped base64 lines are joined back together, and
            // Base64.decode accepts the joined text.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }

        } catch (FileNotFoundException fe){
            fe.printStackTrace();
        } catch (IOException ie){
            ie.printStackTrace();
        }
        finally {
            try {
                if (br != null){
                    br.close();
                }
                if (fin != null){
                    fin.close();
                }
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        return text.toString();
    }


    private String encodeB64 (Bitmap bitmap){
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 is used here because the size reduction was already done by compressBitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // Flag 0 is Base64.DEFAULT, which wraps the output into lines separated by newlines.
        return Base64.encodeToString(byteArray, 0);
    }


    /**
     * Saves the base64 string to a new uniquely named file in internal storage.
     * @param base64
     * @return the name of the created file
     */

    public String createBase64File (String base64) {
        // Null is returned if the write below fails.
        String finalFileName = Photo.getUniqueImageFilename(mNewFileBaseName);

        ZLog.DEBUG(TAG, "createBase64File: compilingPath to get filename: " + finalFileName);
        try {
            // MODE_PRIVATE creates or overwrites the file, readable only by this app.
            FileOutputStream out = mApplicationContext.openFileOutput(finalFileName, Context.MODE_PRIVATE);
            out.write(base64.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return finalFileName;
    }

    private Bitmap getBitmapFromUri(Uri uri, BitmapFactory.Options options){

        ZLog.INFO(TAG, "getBitmapFromUri(): uri = " + uri);

        Bitmap bitmap = null;

        // CASE 1: file is a remote file from Google Photos
        if (isImageRemote()) {
            ZLog.INFO(TAG, "getBitmapFromUri(): image is 'remote' - decoding remote file");
            try {
                InputStream is = mApplicationContext.getContentResolver().openInputStream(uri);
                bitmap = BitmapFactory.decodeStream(is, null, options);
                is.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // CASE 2: file is local, either from camera or local pictures -- worth confirming whether this is a safe assumption
        else {

            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                parcelFileDescriptor = mApplicationContext.getContentResolver().openFileDescriptor(uri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // decodeFileDescriptor returns null for data it cannot decode.
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

            } catch (FileNotFoundException f) {
                ZLog.ERROR(TAG, "getBitmapFromUri(): file not found - " + f);

            } catch (NullPointerException n) {
                ZLog.ERROR(TAG, "getBitmapFromUri(): null pointer exceptio - " + n);

            } finally {
                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    } catch (IOException e) {
                        // ignore close error
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Remote images are the result of selecting file from Google Photos or Google Drive.
     * This method detects whether the file being imported is from one of these providers. In this case, the file
     * has to be streamed in rather than opened through a file descriptor.
     *
     * @return
     */
    private boolean isImageRemote(){


        String uriText = mUri.toString();

        // Matching is by substring of the whole uri text, not by authority.
        if (uriText.contains("com.google.android.gallery3d.provider/picasa")){
            return true;
        }

        else if (uriText.contains("content://com.google.android.apps.docs.storage")) {
            return true;

        }
        else {
            return false;
        }
    }

    /**
     * Returns the local file path for the uri: file uris are stripped of their scheme, other uris are
     * resolved through the media store data column.
     *
     * @param uri
     * @return
     */
    private String getRealPathFromUri(Uri uri){

        //guard clause
        //Most local files actually start with file:/// but just graph file://
        if (uri.toString().contains("file://")){
            return uri.toString().replaceAll("file://", "");
        }

        // Uses the loader built in loadPhotoFromUri to query the DATA column, synchronously on the
        // calling thread.
        Cursor cursor = mLoaderImage.loadInBackground();
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

        ZLog.DEBUG(TAG,"getRealPathFromUri(): columnIndex = " + columnIndex + ". Cursor count = " + cursor.getCount());
        cursor.moveToFirst();

        ZLog.DEBUG(TAG,"getRealPathFromUri(): getType of column with index 0 = " + cursor.getType(columnIndex));
        String realPath = cursor.getString(columnIndex);

        if (realPath == null){
            ZLog.ERROR(TAG, "getRealPathFromUri(): could not real path for local file at uri " + mUri);

        }

        return realPath;

    }

    public Bitmap getBitmapFromBase64 (String filename){

        String base64string = getBase64FromFile(mApplicationContext, filename);
        // Flag 0 is Base64.DEFAULT, matching the flag used by encodeB64.
        byte[] decodedString = Base64.decode(base64string.getBytes(), 0);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, null);
    }

    /**
     * Compresses the photo as JPEG to the configured quality and decodes it back into a bitmap.
     */
    private Bitmap compressBitmap(Bitmap bitmap) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, mApplicationContext.getResources().getInteger(R.integer.job_reading_image_quality), bos);
        byte[] bitmapdata = bos.toByteArray();

        // Round-trips through JPEG bytes, so the returned bitmap carries the compression. The
        // result is null if decoding fails.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(bitmapdata));
    }

    private boolean isLoadingFromUri(){
        return mUri != null;
    }

    /**
     * Reset parameters so we can do a new photo.
     */

    private void reset() {
        mUri = null;
        mPhotoFilename = null;
        mPhotoHash = null;
    }
}
