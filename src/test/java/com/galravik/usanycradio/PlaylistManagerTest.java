/*
 * Tests Radio112108_PlaylistManager by building its EXPAND, LOAD and CANCEL intents and calling
 * onHandleIntent directly. A local HTTP server on port 8000 answers the playlist links. Setup
 * records the manager's PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED
 * and ERROR broadcasts, and the helpers read the action suffix and STATUS extra of those records.
 * The current playlist is set and read through static calls, so tests set it before expanding and
 * clear it before loading. PREFIX, FILE and handle are also used by AudioServiceTest.
 */
package com.galravik.usanycradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Radio112108_PlaylistManager driven with the intents station 112108 sends
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    static final String PREFIX = "com.galravik.usanycradio.Radio112108.PlaylistManager.";
    static final String EXTRA = "com.galravik.usanycradio.PlaylistManager.extra.";
    static final String FILE = "Radio112108_playlist.json";
    static final String FOLDER = "Radio112108/radio_playlist_484517_504518_112108";
    /**
     * A two-entry PLS text: only entry 1 has a title, so entry 2 shows how an untitled entry is
     * named.
     */
    static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8000/Radio112108\n"
            + "Title1=Main\nLength1=-1\nFile2=http://localhost:8000/Radio112108b\nVersion=2\n";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    static HttpServer serve(String path, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    // The empty source playlist station 112108 hands over before EXPAND
    static Playlist sourcePlaylist(Context context) {
        // Only the path, load mode and owner are set. EXPAND fills in the tracks from resource
        // arrays, and the expanded playlist keeps this path as its folder.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.ownerClassName = "com.galravik.usanycradio.Radio112108";
        return expander.build();
    }

    static void handle(Intent intent) {
        // Each call creates a fresh manager and runs onHandleIntent on the calling thread, then
        // idles the main looper so the broadcasts it posted reach the receiver.
        Robolectric.buildService(Radio112108_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Points the manager at the four resource arrays of station 112108 and asks it to save to FILE
     * after expanding, which adds a PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent() {
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Radio112108_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio112108_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio112108_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio112108_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio112108_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is how old, in milliseconds, the saved file may be and still load; the tests pass
     * 86400000, which is one day.
     */
    private Intent loadIntent(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio112108_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private String action(int index) {
        // Strips PREFIX plus "broadcast.", so an action ending in broadcast.PLAYLIST_SAVED becomes
        // PLAYLIST_SAVED.
        return received.get(index).getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    private String lastAction() {
        return action(received.size() - 1);
    }

    private String lastStatus() {
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsThePlsLinkSavesAndLoadsItFresh() throws Exception {
        server = serve("/Radio112108.pls", PLS);
        // The station's type and file arrays contain an expandable entry, so EXPAND has a link to
        // fetch.
        assertTrue(Playlist.isExpandable(context, R.array.Radio112108_track_types, R.array.Radio112108_track_files));
        Radio112108_PlaylistManager.setCurrentPlaylist(sourcePlaylist(context));

        handle(expandIntent());
        assertEquals("PLAYLIST_EXPANDED", action(0));
        assertEquals("com.galravik.usanycradio.Radio112108", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, Radio112108_PlaylistManager.getStatus(context));
        Playlist expanded = Radio112108_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Main", expanded.getItem(0).title);
        // The second PLS entry has no Title2, so it takes the station title instead.
        assertEquals("Station 112108", expanded.getItem(1).title);
        assertEquals("http://localhost:8000/Radio112108b", expanded.getUri(1));
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertEquals(FOLDER, expanded.folder);

        // Clearing the current playlist makes the load below read it back from the saved file
        // rather than reuse the one in memory.
        Radio112108_PlaylistManager.setCurrentPlaylist(null);
        handle(loadIntent(86400000L));
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, Radio112108_PlaylistManager.getStatus(context));
        Playlist loaded = Radio112108_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(FOLDER, loaded.folder);
        assertEquals("Main", loaded.getItem(0).title);
        assertTrue(loaded.getItem(0).type.isLiveStream());
    }

    @Test
    public void staleOrMissingFileIsNotLoadedAndBrokenLinkFailsExpansion() throws Exception {
        // No file has been saved yet, so the status is NOT_FOUND.
        handle(loadIntent(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", lastStatus());

        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // A timestamp of 1000 ms after the epoch is far older than one day, so the one-day
            // load below reports STALE.
            out.write(("{\"timestamp\":1000,\"id\":\"com.galravik.usanycradio.Radio112108\",\"shuffleMode\":\"SEQUENTIAL\","
                    + "\"repeatMode\":\"OFF\",\"items\":[{\"uri\":\"http://localhost:8000/Radio112108\",\"type\":\"stream\"}]}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        handle(loadIntent(86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", lastStatus());

        // any age: the load intent AudioService fires for "download and play"
        handle(Radio112108_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("PLAYLIST_LOADED", lastAction());

        // the .pls link answers 404
        server = serve("/other", "");
        Radio112108_PlaylistManager.setCurrentPlaylist(sourcePlaylist(context));
        handle(expandIntent());
        // A failed expansion is broadcast as ERROR with status ERROR_EXPANDING.
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void expandsAnM3uLinkIntoItsStreams() throws Exception {
        // M3U text with one #EXTINF title and a blank line between two URLs. The blank line is
        // skipped and the query string is kept. The untitled second URL takes the title and
        // description of the source entry.
        server = serve("/list.m3u", "#EXTM3U\n#EXTINF:-1,First\nhttp://localhost:8000/a?x=1\n\nhttp://localhost:8000/b\n");
        Playlist playlist = new Playlist.PlaylistExpander("id", FOLDER).expand(new String[] {"http://127.0.0.1:8000/list.m3u"},
                new String[] {"Station"}, new String[] {"Live"}, new String[] {"playlist"}).build();
        assertEquals(2, playlist.size());
        assertEquals("First", playlist.getItem(0).title);
        assertEquals("http://localhost:8000/a?x=1", playlist.getUri(0));
        assertEquals("Station", playlist.getItem(1).title);
        assertEquals("Live", playlist.getItem(1).description);
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // requested signals that the server has received the request. release holds the response
        // back for up to five seconds, so CANCEL arrives while the expansion is waiting on the
        // network.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/Radio112108.pls", exchange -> {
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = PLS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Radio112108_PlaylistManager.setCurrentPlaylist(sourcePlaylist(context));
        ServiceController<Radio112108_PlaylistManager> manager = Robolectric.buildService(Radio112108_PlaylistManager.class).create();
        // The expansion runs on its own thread, so this thread stays free to deliver CANCEL while
        // the request is still open.
        Thread worker = new Thread(() -> manager.get().onHandleIntent(expandIntent()));
        worker.start();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // CANCEL is delivered through onStartCommand on the same manager instance while its worker
        // thread is still waiting.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL", null, context, Radio112108_PlaylistManager.class)).startCommand(0, 2);
        release.countDown();
        // Waits at most five seconds for the worker, then idles the looper so its final broadcast
        // arrives.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", lastStatus());
    }
}
