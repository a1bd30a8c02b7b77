/*
 * Runs the Radio112108 station screen end to end through an AppHost, which opens the activity and
 * exposes the audio service, the request paths the server has seen, and a statusPage setting.
 * Every test starts from a playing station. Tests press the screen's buttons, menu items, context
 * items and list rows, then poll host conditions, because the service's responses arrive
 * asynchronously.
 */
package com.galravik.usanycradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The first station screen, Radio112108, opened from the launcher: its playlist comes from a .pls link
@RunWith(RobolectricTestRunner.class)
public class Radio112108Test {

    private AppHost host;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        screen = host.open("Radio112108");
        // Every test begins only once the service reports that it is playing.
        host.waitFor(() -> host.audio.isPlaying());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void showsTheExpandedPlaylistAndFollowsThePosition() {
        // Opening the station fetched its .pls link, and the first row and the track title both
        // show the station title.
        assertTrue(host.requests.contains("/Radio112108.pls"));
        assertEquals("Station 112108", text(row(0).findViewById(android.R.id.text1)));
        assertEquals("Station 112108", text(screen.findViewById(R.id.track_title)));

        // Idling 2.1 seconds advances the shown position to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(screen.findViewById(R.id.time_current)));
    }

    @Test
    public void buttonsAndRowsControlPlaybackAndTheTimeBlinksWhilePaused() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        screen.findViewById(R.id.pause).performClick();
        host.waitFor(() -> host.audio.isPaused());
        // While paused, the current-time view blinks: it is hidden after 500 ms and visible again
        // after another 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.waitFor(() -> host.audio.isPlaying());
        screen.findViewById(R.id.stop).performClick();
        // Stop counts as done only when the service is stopped and the play button is shown again.
        host.waitFor(() -> host.audio.isStopped() && screen.findViewById(R.id.play).getVisibility() == View.VISIBLE);

        row(0).performClick();
        host.waitFor(() -> host.audio.isPlaying());
    }

    @Test
    public void optionsMenuKeepsModesAndRefreshesAndStops() throws Exception {
        // Mode choices are stored in the shared preferences file named after AudioActivity, under
        // PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = screen.getSharedPreferences("com.galravik.usanycradio.AudioActivity", 0);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh counts as done once the .pls link has been fetched a second time and the manager
        // status reads SAVED.
        host.waitFor(() -> host.requests.stream().filter("/Radio112108.pls"::equals).count() == 2
                && Radio112108_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.waitFor(() -> host.audio.isStopped());
    }

    @Test
    public void trackInfoOfAServerWithoutStatusPageShowsTheTitleAndIsNotAskedAgain() throws Exception {
        // With no status page served, the track info dialog shows only the title and hides the
        // shoutcast text.
        host.statusPage = null;
        for (int i = 0; i < 2; i++) {
            // Context group 6 opens the track info dialog; it is opened twice to check that the
            // status page is fetched only once.
            screen.onContextItemSelected(contextMenuItem(6));
            host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                    && ShadowDialog.getLatestDialog().isShowing());
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("Station 112108", text(info.findViewById(R.id.title_text)));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();
        }
        // Only one request reaches the /7.html status page across both dialogs.
        assertEquals(1, host.requests.stream().filter(p -> p.endsWith("/7.html")).count());

        // Context group 4 starts a send intent whose text names the station.
        screen.onContextItemSelected(contextMenuItem(4));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Station 112108"));
    }

    @Test
    public void notificationReopensTheStationWithoutRestartingPlayback() throws Exception {
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.galravik.usanycradio.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.galravik.usanycradio.extra.STATE"));
            }
        }, filter);

        // Reopening the station from the foreground notification's saved intent must show the
        // pause button without any STATE_CHANGED broadcast, so playback is not restarted.
        Intent reopen = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        Activity again = Robolectric.buildActivity(Radio112108.class, reopen).setup().get();
        host.waitFor(() -> again.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
        assertTrue(host.audio.isPlaying());
        assertEquals(List.of(), states);
    }

    private View row(int position) {
        // The list rows are the children of the recycler's first child view.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    /**
     * Builds the first row's context menu and returns its first item in the given group, failing
     * the test if none exists.
     */
    private MenuItem contextMenuItem(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu item of group " + group);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
