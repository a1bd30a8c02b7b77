package com.galravik.usanycradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Each station screen, opened from the launcher: it plays its stream, pauses (and stays paused when
// opened again), shows the stream's Shoutcast information and shares what it plays. -Dstations=Radio112077,... limits the run.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        String only = System.getProperty("stations", "");
        List<Object[]> stations = new ArrayList<>();
        for (int n = 112077; n <= 112121; n++) {
            String station = "Radio" + n;
            if (!Arrays.asList(112082, 112092, 112104, 112115).contains(n)
                    && (only.isEmpty() || Arrays.asList(only.split(",")).contains(station))) {
                stations.add(new Object[] {station});
            }
        }
        return stations;
    }

    private final String station;
    private AppHost host;

    public StationTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playsPausesShowsTrackInfoAndShares() throws Exception {
        String title = "Station " + station.substring(5);
        Activity screen = host.open(station);
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);

        // a fresh start plays the first track once the audio service is bound
        host.waitFor(() -> host.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
        assertEquals(AppHost.SERVER + station, host.audio.getCurrentItem().uri);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.GONE, play.getVisibility());

        pause.performClick();
        host.waitFor(() -> host.audio.isPaused() && play.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pause.getVisibility());

        // opened again from the launcher while paused on this station: it stays paused
        Activity again = host.open(station);
        host.waitFor(() -> again.findViewById(R.id.play).getVisibility() == View.VISIBLE);
        assertTrue(host.audio.isPaused());

        // the first row's context menu: track info reads the stream's Shoutcast status page
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rows.getChildAt(0).createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(trackInfo);
        host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(title + System.lineSeparator() + System.lineSeparator() + "Night Song, Part 2",
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains("Listeners: 12 (7 unique)"));

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + title));
    }
}
