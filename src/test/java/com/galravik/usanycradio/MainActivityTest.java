/*
 * Checks the launcher list: the first child of the content view is a ListView with 41 rows running
 * from Station 112077 to Station 112121, and clicking a row starts the activity of that station.
 */
package com.galravik.usanycradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheStationsByTitleAndOpensTheTappedOne() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(41, list.getAdapter().getCount());
        assertEquals("Station 112077", row(list, 0));
        assertEquals("Station 112121", row(list, 40));

        // Rows follow station number but skip numbers that have no station, so 112108 sits at row
        // 28 rather than 31.
        int position = 28; // 112108: 112082, 112092 and 112104 have no station
        assertEquals("Station 112108", row(list, position));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals("com.galravik.usanycradio.Radio112108",
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    private static String row(ListView list, int position) {
        // Each row is a TextView that the adapter builds fresh, since no recycled view is passed
        // in.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }
}
