/*
 * Network helpers for talking to the configured server and uploading files. getURL builds
 * addresses from Constants, and sendRequest POSTs a UTF-8 body, reads the whole reply and parses
 * it as a JSON object; the Tree overload serializes to JSON and delegates. getUri turns a link
 * into a Uri, adding an http scheme when none is given. TYPES is filled once by the static
 * initializer and read by detectMimeType, which uploadFiles calls for each file it hands to
 * ClientHttpRequest.
 */
package com.garbero.android.util;

import android.net.Uri;

import com.garbero.android.common.Tree;
import com.garbero.android.logic.Constants;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network-related utilities.
 *
 */
public final class Network {

    private static final String TAG = Network.class.getSimpleName();
    private static final String ENCODING = "UTF-8";
    /**
     * Keys include the leading dot because Files.getExtension returns the text from the last '.',
     * for example "shot.png" gives ".png". Lookup is case-sensitive, so ".PNG" finds nothing.
     */
    private static Map<String, String> TYPES;

    static {
        if (TYPES == null) {
            Map<String, String> types = new HashMap<String, String>();
            types.put(".png", "image/png");
            types.put(".jpg", "image/jpeg");
            types.put(".gif", "image/gif");
            TYPES = types;
        }

    }

    private Network() {
    }

    /**
     * One leading slash is dropped so the server and path join with a single "/"; for example
     * "/api/x" and "api/x" give the same URL.
     */
    private static String getURL(String target) {
        return (Constants.USE_SSL ? "https://" : "http://") + Constants.SERVER + "/"
                + (target.startsWith("/") ? target.substring(1) : target);
    }

    public static Uri getUri(String url) {
        return Uri.parse((url.startsWith("http://") || url.startsWith("https://") ? "" : "http://") + url);
    }

    public static JSONObject sendRequest(String target, Tree data) throws IOException {
        return sendRequest(target, data.toJSON());
    }

    /**
     * Returns null when the URL is malformed, POST cannot be set, or the reply is not valid JSON;
     * other I/O failures, including encoding the body, propagate as IOException.
     */
    public static JSONObject sendRequest(String target, String data) throws IOException {
        JSONObject object = null;
        URL url;
        try {
            url = new URL(getURL(target));
        } catch (MalformedURLException e) {
            return object;
        }
        URLConnection conn = url.openConnection();
        // Only HTTP connections get the POST method and timeouts; any other connection type is
        // written and read with its defaults.
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http_conn = (HttpURLConnection) conn;
            try {
                http_conn.setRequestMethod("POST");
            } catch (ProtocolException e) {
                return object;
            }
            http_conn.setDoInput(true);
            http_conn.setDoOutput(true);
            // Both timeouts are 30000 ms, that is 30 seconds.
            http_conn.setReadTimeout(30000); // in millis
            http_conn.setConnectTimeout(30000);
        }

        byte[] req_data = data.getBytes(ENCODING);

        Writer w = new StringWriter();
        OutputStream os = null;
        Reader r = null;
        // The streams and the connection are released whether the exchange succeeds or fails.
        try {
            // The whole body is written and flushed before getInputStream is called, which is when
            // the response is awaited.
            os = new BufferedOutputStream(conn.getOutputStream());
            os.write(req_data);
            os.flush();

            // Parse response data

            r = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING));
            // The reply is copied in chunks of up to 1024 characters until read returns -1.
            char[] buf = new char[1024];
            while (true) {
                int n = r.read(buf);
                if (n == -1)
                    break;
                w.write(buf, 0, n);
            }
        } finally {
            if (os != null)
                os.close();
            if (r != null)
                r.close();
            if (conn instanceof HttpURLConnection)
                ((HttpURLConnection) conn).disconnect();
        }
        // Parsing happens after the connection is closed; an empty reply "" fails to parse and
        // leaves the result null.
        String resp = w.toString();
        try {
            object = new JSONObject(resp);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * Detects MIME type for given file.
     * This method implements a naive approach, choosing type
     * according to extension of the filename.
     *
     * @param filename name of the file, must not be <tt>null</tt>
     * @return detected MIME type (if any can be determined) or <tt>null</tt>
     *         if file type could not be detected
     */
    private static String detectMimeType(String filename) {
        // Names without an extension, such as "README", and unmapped extensions, such as ".bmp",
        // both give null.
        if (filename == null || filename.length() == 0)
            throw new IllegalArgumentException("Filename must not be null or empty");
        String ext = Files.getExtension(filename);
        if (ext == null || ext.length() == 0)
            return null;
        return TYPES.get(ext);
    }

    /**
     * Uploads given file and its parameters.
     *
     * @param url   destination URL
     * @param files file to be uploaded
     * @return <tt>true</tt> if files were uploaded successfully;
     *         <tt>false</tt> otherwise
     */
    public static boolean uploadFiles(String url, Map<String, File> files) {
        // Each map key becomes the form parameter name and each file's own name is sent as the
        // file name. The method returns true only when post completes; any IOException, including
        // a file that cannot be opened, is logged and gives false.
        boolean success = false;
        if (url == null || url.length() == 0)
            throw new IllegalArgumentException("URL must not be null or empty");
        if (files == null || files.size() == 0)
            throw new IllegalArgumentException("No files specified for upload");
        try {
            ClientHttpRequest chr = new ClientHttpRequest(url);
            for (Map.Entry<String, File> e : files.entrySet()) {
                String param = e.getKey();
                File file = e.getValue();
                String fileName = file.getName();
                chr.setParameter(param, fileName, new FileInputStream(file), detectMimeType(fileName));
            }
            chr.post();
            success = true;
        } catch (IOException e) {
            Log.d(TAG, "Exception occured while uploading files", e);
        }
        return success;
    }
}
