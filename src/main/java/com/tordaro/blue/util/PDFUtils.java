/*
 * Finds, downloads and opens PDFs. retrievePDF, and the CofA and MSDS wrappers that build its URL
 * and cache path, start a DownloadTask on the shared thread pool and hold it in a static list
 * until it finishes. In the background the task picks the cache file, asks the server for the PDF
 * with an ETag taken from that file, and keeps whichever file results. onPostExecute then runs on
 * the UI thread, drops the task from the list and reports either the file or the error to the
 * callback. canDisplayPdf can be checked before startPDFViewActivity, with the Play Store page as
 * the fallback.
 */
package com.tordaro.blue.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class PDFUtils {

    public static final String TAG = "PDFUtils";
    public static final String MIME_TYPE_PDF = "application/pdf";



    public static boolean canDisplayPdf(Context context)
    {
        PackageManager packageManager =  context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(MIME_TYPE_PDF);
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity could actually launch.
        List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            ZLog.DEBUG(TAG,"Device has PDF display capability");
            return true;
        }
        else
        {
            ZLog.WARNING(TAG, "Device HAS NO PDF display capability");
            return false;
        }
    }



    public static void startPlayStoreActivityToInstallPDFReader(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the Play Store page of one fixed reader app; no check is made that the store is
        // installed.
        intent.setData(Uri.parse("market://details?id=com.adobe.reader"));
        context.startActivity(intent);
    }



    public static void startPDFViewActivity(Context context, File msdsPDFFile)
    {
        ZLog.DEBUG(TAG, "NOW MSDS file = "+ msdsPDFFile + ", url = " + Uri.fromFile(msdsPDFFile));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(msdsPDFFile), MIME_TYPE_PDF);
        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(intent);
    }



    public static void retrievePDF(Context context, String cachedPath, String remotePath, final FileDownloadCallback callback)
    {
        DownloadTask downloadTask = new DownloadTask(context, callback, cachedPath, remotePath);
        // Every task is added to this list and removed when it finishes, so the list keeps each
        // task, its context and its callback only while it runs.
        mPDFRetrievalTasks.add(downloadTask);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    public static void retrieveCofAPDF(Context context, String partNumber, String batchNumber, final FileDownloadCallback callback)
    {
        final Uri cofAUrl = NetworkUtilities.getCofAURL(partNumber, batchNumber);
        ZLog.INFO(TAG, "Expanded cofa URL as '"+ cofAUrl + "'");

        // The cache path comes from the URL path only, so repeated requests for the same part and
        // batch share one cache file.
        retrievePDF(context, FileUtilities.getPathForRemotePathAndFilename(cofAUrl.getPath()), cofAUrl.toString(), callback);
    }



    public static void retrieveMSDSPDF(Context context, String msdsPath, final FileDownloadCallback callback)
    {
        // Escaped characters are replaced before the URL is built, and the cache path comes from
        // the resulting URL's path.
        final Uri msdsUrl = NetworkUtilities.getMSDSURL(NetworkUtilities.replaceEscapedCharacters(msdsPath));
        ZLog.INFO(TAG, "Expanded msds URL as '"+ msdsUrl + "'");

        retrievePDF(context, FileUtilities.getPathForRemotePathAndFilename(msdsUrl.getPath()), msdsUrl.toString(), callback);
    }



    /**
     * onPostExecute and onProgressUpdate make these calls on the UI thread. onDownloadError may
     * get null for both arguments when the failure was not an HTTP error response.
     */
    public interface FileDownloadCallback
    {
        public void onFileDownloaded(File downloadedPDFFile);
        public void onDownloadError(Integer httpStatusCode, String errorMsg);
        public void onFileDownloading(int percentageComplete);
    }



    /**
     * Touched only from retrievePDF and onPostExecute with no locking, so it must be used from a single thread.
     */
    private static List<DownloadTask> mPDFRetrievalTasks = new ArrayList<DownloadTask>();



    /**
     * Takes no input and reports Integer progress. The result goes to onPostExecute, where a null
     * downloadedFile is the only thing that marks failure.
     */
    private static class DownloadTask extends AsyncTask<Void, Integer, DownloadTaskResult>
    {
        private final Context mContext;
        private FileDownloadCallback mCallback;
        private final String mFilename;
        private final String mUrl;

        public DownloadTask(Context context, FileDownloadCallback fileDownloadCallback, final String cachedPath, final String remotePath)
        {
            super();
            mContext = context;
            mCallback = fileDownloadCallback;
            mFilename = cachedPath;
            mUrl = remotePath;
        }



        @Override
        protected DownloadTaskResult doInBackground(Void... voids)
        {
            final DownloadTaskResult downloadTaskResult = new DownloadTaskResult();
            final File cacheFile = FileUtilities.getCacheFile(mContext, mFilename);

            if (cacheFile != null)
            {
                // This early assignment means any later failure still returns the old cached copy.
                // A 304, an HTTP error or an IOException with an existing cache file all end in
                // onFileDownloaded, not onDownloadError.
                if (cacheFile.exists()) {
                    // The cached filename exists in internal storage, so assume this is what we are looking for already.
                    downloadTaskResult.downloadedFile = cacheFile;
                }

                try
                {
                    // Returns a new ETag when a body was written to cacheFile, and null when it
                    // was not.
                    final String ETag = NetworkUtilities.getFile(mContext, mUrl, cacheFile, MIME_TYPE_PDF, FileUtilities.getETagFromFile(cacheFile));

                    ZLog.DEBUG(TAG, "PDFUtils doInBackground, ETag = "+ ETag + ", cachefile = "+ cacheFile);

                    if (ETag != null) {
                        // We downloaded the file from the internet, using the filename value passed in for caching it.
                        // We assign the ETag to the filename before returning.
                        downloadTaskResult.downloadedFile = FileUtilities.renameFileWithETag(cacheFile, ETag);
                    }
                    else
                    {
                        downloadTaskResult.downloadedFile = cacheFile;
                    }
                }
                catch (NotModifiedException notModifiedException) {
                    // Server side the file is same as the cached version of the file, so we can just use the cached filename.
                    ZLog.INFO(TAG, mFilename + " is already the latest version");
                }
                catch (HttpResponseException httpResponseException) {
                    // HttpResponseException extends IOException, so this catch must come before
                    // the IOException one.
                    downloadTaskResult.statusCode = httpResponseException.getStatusCode();
                    downloadTaskResult.reason = httpResponseException.getStatusMessage();
                    ZLog.ERROR(TAG, "HTTP error response "+ downloadTaskResult.statusCode + " '"+ downloadTaskResult.reason + "'");
                }
                catch (IOException except) {
                    ZLog.ERROR(TAG, "Exception whilst retrieving " + mFilename, except);
                    except.printStackTrace();
                }
            }
            // If getCacheFile returned null, nothing is tried and the empty result ends as
            // onDownloadError(null, null).
            return downloadTaskResult;
        }



        protected void onProgressUpdate(Integer... progress)
        {
            // progress[0] is taken as the percentage.
            if (mCallback != null) {
                // Called from UI thread
                mCallback.onFileDownloading(progress[0]);
            }
        }



        protected void onPostExecute(DownloadTaskResult downloadTaskResult)
        {
            // Called from UI thread
            mPDFRetrievalTasks.remove(this);
            ZLog.DEBUG(TAG, "mCallback = " + mCallback + ", result = "+ downloadTaskResult);
            if (mCallback != null) {
                // The file check comes first, so a set statusCode is ignored whenever a cached
                // file was kept.
                if (downloadTaskResult.downloadedFile != null) {
                    ZLog.DEBUG(TAG, "mCallback downloadedFile = " + downloadTaskResult.downloadedFile.toString());
                    mCallback.onFileDownloaded(downloadTaskResult.downloadedFile);
                }
                else {
                    mCallback.onDownloadError(downloadTaskResult.statusCode, downloadTaskResult.reason);
                }
            }
        }
    }



    /**
     * A plain holder passed from the background thread to the UI thread. statusCode and reason are
     * set only by the HTTP error branch.
     */
    private static class DownloadTaskResult
    {
        File downloadedFile;
        String reason;
        Integer statusCode;
    }
}
