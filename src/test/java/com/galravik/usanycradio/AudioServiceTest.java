/*
 * Drives AudioService with the start-command intents the stations send, under Robolectric, and
 * checks the local broadcasts it sends back. Setup gives three URIs fake media info so the shadow
 * MediaPlayer can prepare them. It records every STATE_CHANGED, POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR broadcast in one shared list, and it creates a
 * fresh service for each test. Each send delivers an intent through onStartCommand and then idles
 * the main looper, so posted work and broadcasts have finished before a test reads the service
 * state or the list. The received helper filters that list by action and extra.
 */
package com.galravik.usanycradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// AudioService driven by the intents the stations send
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ACTION = "com.galravik.usanycradio.audio.action.";
    private static final String EXTRA = "com.galravik.usanycradio.extra.";
    private static final String BROADCAST = "com.galravik.usanycradio.broadcast.";
    private static final String ID = "com.galravik.usanycradio.Radio112108";
    /**
     * Each of these URIs gets a 60000 ms duration in setup, so the completion checks idle for 61
     * seconds to run past the end.
     */
    private static final String[] URIS = {"http://localhost:8000/a", "http://localhost:8000/b", "http://localhost:8000/c"};

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void start() {
        for (String uri : URIS) {
            // MediaInfo(60000, 0) means a 60 second duration with no preparation delay, so prepare
            // completes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter rejects intents that carry categories it does not list, so the default category
        // is added to let broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() only runs onCreate; every command arrives later through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void destroy() {
        // Destroying the service after each test keeps playback and foreground state from leaking
        // into the next test.
        controller.destroy();
    }

    /**
     * Builds a three-item playlist owned by station ID from the fixed URIs, with titles A to C,
     * empty descriptions and the given type strings.
     */
    private static Playlist playlist() {
        return new Playlist.PlaylistExpander(ID, "Radio112108/tracks").expand(URIS, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"stream", "file", "file"}).build();
    }

    private void send(Intent intent) {
        // Every command reuses flags 0 and start id 1; the idle that follows runs anything the
        // command posted.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, AudioService.class));
    }

    /**
     * PLAYER_TYPE 3 goes out with every play and comes back unchanged as the PLAYER_TYPE extra of
     * STATE_CHANGED.
     */
    private void play(int index) {
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3));
    }

    /**
     * Returns one entry per recorded broadcast of that action, in arrival order. The entry is the
     * extra's value as a string, or the action name itself when extra is null, so broadcasts
     * without a useful extra can still be counted.
     */
    private List<String> received(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                values.add(extra == null ? name : String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    private int current() {
        // The position of the service's current item within its own playlist.
        return service.getPlaylist().indexOf(service.getCurrentItem());
    }

    @Test
    public void playPauseResumeAndStop() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(List.of("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(List.of("3", "3"), received("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(List.of("B"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(List.of("TRACK_CHANGED"), received("TRACK_CHANGED", null));
        assertEquals(List.of("0"), received("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // The content intent of the foreground notification must reopen the owning station
        // activity and be flagged as coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        // Playing the paused track again resumes it, so no second TRACK_CHANGED is sent.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(1, received("TRACK_CHANGED", null).size());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // Once stopped with no track, the position reads -1.
        assertEquals(-1, service.getPosition());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), received("STATE_CHANGED", "STATE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        play(2);
        // With repeat off, Next on the last track (index 2) stops playback instead of wrapping.
        send(service.getNextAction());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // ALL_TRACKS wraps in both directions: Next goes from 2 to 0, and Previous goes from 0
        // back to 2.
        send(service.getNextAction());
        assertEquals(0, current());
        send(service.getPreviousAction());
        assertEquals(2, current());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(0);
        // With repeat off, Previous on the first track stays on track 0 and keeps playing.
        send(service.getPreviousAction());
        assertEquals(0, current());
        assertTrue(service.isPlaying());

        // completion: ONE_TRACK plays the same track again, OFF stops after the last one
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling 61 seconds runs the 60 second track past its end, so the completion handling
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, current());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isStopped());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(1);
        // With shuffle on, each of five Next presses must move to an index different from the one
        // before and keep playing.
        for (int i = 0; i < 5; i++) {
            int before = current();
            send(service.getNextAction());
            assertNotEquals(before, current());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void playWaitsForThePlaylistItsLoadIntentLoads() throws Exception {
        // This play intent names a playlist the service does not hold and carries a PendingIntent
        // that starts the manager's load, so the service has to fire that load and act on its
        // result.
        Intent play = new Intent("com.galravik.usanycradio.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio112108_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "B")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Radio112108_PlaylistManager.createLoadIntent(context, PlaylistManagerTest.FILE), 0));

        // no saved playlist: the manager reports it not loaded, the service gives up
        send(play);
        // The service fired the pending load intent. Robolectric only records started services and
        // does not run them, so the test hands the intent to the manager itself.
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(PlaylistManagerTest.PREFIX + "action.LOAD", load.getAction());
        PlaylistManagerTest.handle(load);
        assertTrue(service.isStopped());
        assertEquals(List.of("No playlist"), received("ERROR", "ERROR_MESSAGE"));

        // Saving the playlist first lets the second load succeed, after which the service plays
        // track 1 from the loaded playlist.
        new Playlist.PlaylistLoader(playlist()).save(context, PlaylistManagerTest.FILE);
        send(play);
        PlaylistManagerTest.handle(shadowOf(context).getNextStartedService());
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        // Every now-playing broadcast across both attempts carries B, which matches both the TITLE
        // extra and the title of track 1.
        assertEquals(List.of("B", "B", "B"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void unplayableSourceBroadcastsError() {
        // addException makes the shadow player throw this IOException when the URI is set as its
        // data source. The service must then stop and broadcast the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[2]), new IOException("Unreachable stream"));
        service.setPlaylist(playlist());
        play(2);
        assertTrue(service.isStopped());
        assertEquals(List.of("Unreachable stream"), received("ERROR", "ERROR_MESSAGE"));
    }
}
