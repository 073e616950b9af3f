package com.tordaro.blue.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Data;
import com.google.api.client.util.IOUtils;
import com.tordaro.blue.R;
import com.tordaro.blue.TordaroApplication;
import com.tordaro.blue.service.json.ProductListJson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Network access: connectivity checks and the HTTP calls (products, help files, CofA and MSDS
 * PDFs, the alarm e-mail relay). Every address is built from the network_base_url string resource.
 */
public class NetworkUtilities {
    private static final String TAG = "NetworkUtilities";
    private static final String SHARED_PREFERENCES_KEY_PRODUCTS_ETAG = "shared_preferences_key_products_etag";

    /** Local folder that logs and jobs are exported to. */
    public static final String LOCAL_PATH_BASE = Environment.getExternalStorageDirectory() + "/Tordaro/";

    private static final HttpRequestFactory REQUEST_FACTORY = new NetHttpTransport().createRequestFactory();

    /**
     * Paths added with "+" need this resource to end in "/"; the Uri builder paths do not.
     */
    private static String getBaseUrl() {
        return TordaroApplication.getContext().getString(R.string.network_base_url);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) TordaroApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /** True while a data network is connected or connecting. */
    public static boolean isDataConnectionEnabled() {
        NetworkInfo info = getActiveNetworkInfo();
        // Counts a network that is still connecting, unlike netCheckin.
        return info != null && info.isConnectedOrConnecting();
    }

    /** True only while a data network is connected and can carry traffic. */
    public static boolean netCheckin() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads the product catalogue. The ETag of the last catalogue is sent as If-None-Match,
     * and a 304 answer throws NotModifiedException.
     */
    public static ProductListJson getProducts(Context context) throws NotModifiedException, HttpResponseException, IOException {
        SharedPreferences prefs = TordaroApplication.getPrefs();
        HttpRequest request = REQUEST_FACTORY.buildGetRequest(new GenericUrl(getBaseUrl() + "products/products.json"));
        // Without a stored ETag this is null, so the whole catalogue is downloaded.
        request.getHeaders().setIfNoneMatch(prefs.getString(SHARED_PREFERENCES_KEY_PRODUCTS_ETAG, null));
        request.setParser(new JsonObjectParser(new JacksonFactory()));

        HttpResponse response = execute(request);
        try {
            // A 304 never reaches here: execute turns it into NotModifiedException, and the stored
            // ETag stays.
            ProductListJson productList = response.parseAs(ProductListJson.class);
            // Kept only once the catalogue has parsed, so a failed parse is fetched again
            prefs.edit().putString(SHARED_PREFERENCES_KEY_PRODUCTS_ETAG, response.getHeaders().getETag()).apply();
            return productList;
        } finally {
            // Disconnected whether or not parsing succeeds.
            response.disconnect();
        }
    }

    /**
     * Downloads the help index and every help file it names into the "help" folder of the app's
     * files. Blocking; returns false if any download failed.
     */
    public static boolean getHelpFiles() {
        File folder = new File(TordaroApplication.getContext().getFilesDir(), "help");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            ZLog.ERROR(TAG, "getHelpFiles(): could not create " + folder);
            return false;
        }
        try {
            HttpResponse indexResponse = REQUEST_FACTORY.buildGetRequest(new GenericUrl(getBaseUrl() + "help/index.txt")).execute();
            String index = indexResponse.parseAsString();
            indexResponse.disconnect();
            // Lines are trimmed, so "\r\n" endings work, and blank lines are skipped.
            for (String line : index.split("\n")) {
                String name = line.trim();
                if (!name.isEmpty()) {
                    // appendPath encodes the name, so each index line is one path segment, spaces
                    // included.
                    HttpResponse response = REQUEST_FACTORY.buildGetRequest(new GenericUrl(Uri.parse(getBaseUrl()).buildUpon()
                            .appendPath("help").appendPath(name).build().toString())).execute();
                    writeToFile(response, new File(folder, name));
                }
            }
            return true;
        } catch (IOException e) {
            // Files written before the failure stay in the folder.
            ZLog.ERROR(TAG, "getHelpFiles(): download failed", e);
            return false;
        }
    }

    public static Uri getCofAURL(String partNumber, String batchNumber) {
        // Each part is encoded as one segment; part "A1" and batch "B 2" give cofa/A1/B%202.pdf
        // under the base.
        return Uri.parse(getBaseUrl()).buildUpon()
                .appendPath("cofa").appendPath(partNumber).appendPath(batchNumber + ".pdf").build();
    }

    /**
     * The MSDS address for a product's msds_url path; each path segment is encoded.
     */
    public static Uri getMSDSURL(String msdsPath) {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon().appendPath("msds");
        // Empty segments are dropped, so "/sds/x y.pdf" gives msds/sds/x%20y.pdf however the
        // slashes fall.
        for (String segment : msdsPath.split("/")) {
            if (!segment.isEmpty()) {
                builder.appendPath(segment);
            }
        }
        return builder.build();
    }

    /**
     * Turns %-escaped characters (e.g. "%20") back into the characters themselves.
     */
    public static String replaceEscapedCharacters(String text) {
        // A "+" stays as it is and is not turned into a space.
        return Uri.decode(text);
    }

    /**
     * Downloads url into cacheFile, sending eTag (if any) as If-None-Match.
     *
     * @return the new ETag of the file, or null if the server sent none
     * @throws NotModifiedException if the server copy matches eTag (304)
     * @throws HttpResponseException for any other unsuccessful answer
     */
    public static String getFile(Context context, String url, File cacheFile, String mimeType, String eTag) throws NotModifiedException, HttpResponseException, IOException {
        HttpRequest request = REQUEST_FACTORY.buildGetRequest(new GenericUrl(url));
        request.getHeaders().setAccept(mimeType);
        // A null eTag downloads the file unconditionally.
        request.getHeaders().setIfNoneMatch(eTag);

        // On 304 the exception comes before writeToFile, so cacheFile is left as it was.
        HttpResponse response = execute(request);
        writeToFile(response, cacheFile);
        return response.getHeaders().getETag();
    }

    /**
     * Posts the alarm e-mail, with the attachment's text if the file exists, to the e-mail relay.
     * The response is returned whatever its status.
     */
    public static HttpResponse sendEmail(String to, String subject, String htmlBody, File attachment) throws IOException {
        // The client's marker for an explicit JSON null, so both attachment keys are sent as null
        // rather than left out.
        String nullString = Data.nullOf(String.class);
        Map<String, Object> message = new HashMap<>();
        message.put("to", to);
        message.put("subject", subject);
        message.put("body", htmlBody);
        if (attachment != null && attachment.exists()) {
            message.put("attachment_name", attachment.getName());
            // The file is read as UTF-8 text into the JSON body.
            message.put("attachment", readFile(attachment));
        } else {
            message.put("attachment_name", nullString);
            message.put("attachment", nullString);
        }

        HttpRequest request = REQUEST_FACTORY.buildPostRequest(new GenericUrl(getBaseUrl() + "email"),
                new JsonHttpContent(new JacksonFactory(), message));
        // The caller must check the status and disconnect the response.
        request.setThrowExceptionOnExecuteError(false);
        return request.execute();
    }

    private static HttpResponse execute(HttpRequest request) throws NotModifiedException, IOException {
        try {
            return request.execute();
        } catch (HttpResponseException e) {
            // Only 304 is mapped; every other error status is rethrown unchanged.
            if (e.getStatusCode() == 304) {
                throw new NotModifiedException();
            }
            throw e;
        }
    }

    private static void writeToFile(HttpResponse response, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            response.download(out);
        } finally {
            // The file is closed and the response released even when the download fails.
            out.close();
            response.disconnect();
        }
    }

    private static String readFile(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IOUtils.copy(new FileInputStream(file), bytes);
        return bytes.toString("UTF-8");
    }
}
