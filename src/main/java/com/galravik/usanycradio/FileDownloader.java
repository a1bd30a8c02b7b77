/*
 * Downloads one file over HTTP per request into a local path, working through queued requests one
 * at a time on the IntentService worker thread, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR by local broadcasts that carry the request's extras. A cancel
 * request acts in two steps. onStartCommand records a cancel time for the URI at once on the main
 * thread, so a running download sees it between reads. The same cancel intent is later handled in
 * queue order behind earlier downloads and clears the entry. A download is cancelled when its
 * request timestamp is not later than the cancel time recorded for its URI, and on cancel or error
 * the partly written file is deleted.
 */
package com.galravik.usanycradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

// Service that downloads one file at a time and reports each download's progress and end by local broadcasts
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.galravik.usanycradio.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.galravik.usanycradio.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.galravik.usanycradio.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.galravik.usanycradio.extra.TIMESTAMP";

    /**
     * Minimum milliseconds between PROGRESS broadcasts, so a fast download sends about two a
     * second rather than one per 8 KB buffer.
     */
    private static final long PROGRESS_INTERVAL = 500;

    // per URI, the time of its last cancel request: downloads requested up to then are cancelled
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it for
     * onHandleIntent on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // seen at once, so that a running download stops too
            cancelRequests.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download requested before the cancel has been handled by now
            cancelRequests.remove(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        try {
            download(intent, file);
            broadcast(new Intent("com.galravik.usanycradio.FileDownloader.broadcast.DOWNLOADED"), intent);
        } catch (CancellationException e) {
            file.delete();
            broadcast(new Intent("com.galravik.usanycradio.FileDownloader.broadcast.CANCELLED"), intent);
        } catch (IOException e) {
            file.delete();
            broadcast(new Intent("com.galravik.usanycradio.FileDownloader.broadcast.ERROR")
                    .putExtra("com.galravik.usanycradio.extra.ERROR_MESSAGE", e.getMessage()), intent);
        }
    }

    /**
     * Example: a download requested at time 1000 is cancelled by a cancel stamped 1000 or 1200,
     * but not by one stamped 999, so an old cancel entry never stops a newer request for the same
     * URI.
     */
    private void checkCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelRequests.get(fromUri);
        if (cancelTime != null && cancelTime >= timestamp) {
            throw new CancellationException();
        }
    }

    private void download(Intent request, File file) throws IOException {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        // Checked before connecting, so a download cancelled while still waiting in the queue
        // never opens a connection.
        checkCancelled(fromUri, timestamp);
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra("com.galravik.usanycradio.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; any status other than 200, such as 206 or 404,
            // ends the download as an error.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            // Keeps only the media type, lowercased with Locale.US so the device language cannot
            // change it: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header gives "",
            // which is rejected only if the list holds "".
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptableTypes =
                    request.getStringArrayListExtra("com.galravik.usanycradio.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableTypes != null && unacceptableTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
            }
            // getContentLength gives -1 when the size is unknown, so receivers then see
            // TOTAL_BYTES as 0.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            // Sent only after the status and type checks pass.
            broadcast(new Intent("com.galravik.usanycradio.FileDownloader.broadcast.DOWNLOADING"), request);
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Starting at 0 makes the first chunk always trigger a PROGRESS broadcast.
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after every read, so a cancel takes effect as soon as the current
                    // read returns.
                    checkCancelled(fromUri, timestamp);
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcast(new Intent("com.galravik.usanycradio.FileDownloader.broadcast.PROGRESS")
                                .putExtra("com.galravik.usanycradio.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.galravik.usanycradio.extra.TOTAL_BYTES", totalBytes), request);
                    }
                }
            }
        } finally {
            // Runs on success, on error and on cancel alike.
            connection.disconnect();
        }
    }

    // every broadcast carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ...)
    private void broadcast(Intent broadcast, Intent request) {
        // An intent matches a filter only if the filter lists every one of its categories, so
        // receivers must include the default category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
