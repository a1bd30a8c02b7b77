/*
 * Downloads a stream's 7.html status page on a background thread, reads up to 16 KiB of it, and
 * parses the seven comma-separated values inside <body> into a TrackInfo. On failure it returns
 * the shared empty TrackInfo and sets an error code. onPostExecute reports that code through
 * onError and then calls onResult.
 */
package com.galravik.usanycradio;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

// Fetches the Shoutcast v1 status page (<stream>/7.html) of a stream and reads it into a TrackInfo
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {

    // Told on the main thread: onError (on failure) and then always onResult, unless the task was cancelled
    public interface ResultListener {
        void onResult(TrackInfo info);
        void onError(String url, int code);
    }

    /**
     * Pages longer than 16,384 bytes are cut at that length.
     */
    private static final int MaxPageSize = 16 * 1024;

    private final ResultListener listener;
    private String url;
    /**
     * 0 means success, -1 means no status page or an unparsable one, -2 means another I/O error,
     * and -3 means a malformed URL.
     */
    private int errorCode;

    public ShoutcastInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Kept so that onPostExecute can pass it to onError.
        url = urls[0];
        final String page;
        try {
            page = readPage(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
        } catch (MalformedURLException e) {
            errorCode = -3;
            return TrackInfo.empty();
        } catch (FileNotFoundException e) {
            errorCode = -1; // the server answers, but has no status page
            return TrackInfo.empty();
        } catch (IOException e) {
            errorCode = -2;
            return TrackInfo.empty();
        }

        // <body>current listeners,status,peak,max,unique listeners,bitrate,song title</body>
        final int start = page.indexOf("<body>");
        final int end = page.indexOf("</body>", start);
        // start + 6 skips "<body>". The split limit of 7 keeps commas inside the title, so
        // "5,1,10,100,4,128,Artist, Song" gives the title "Artist, Song".
        final String[] values = start >= 0 && end >= 0 ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (values.length == 7) {
            try {
                return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
            } catch (NumberFormatException e) {
                // not a status page: reported below
            }
        }
        // Reached when the body is missing, there are fewer than seven values, or a number fails
        // to parse.
        errorCode = -1;
        return TrackInfo.empty();
    }

    private static String readPage(String streamUrl) throws IOException {
        final InputStream in = new URL(streamUrl + "/7.html").openStream();
        try {
            final byte[] buffer = new byte[MaxPageSize];
            int length = 0;
            int count;
            // Reads until the buffer is full or read returns no more bytes.
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        // Called every time, with the empty TrackInfo after a failure.
        listener.onResult(info);
    }
}
