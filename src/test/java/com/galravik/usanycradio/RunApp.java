package com.galravik.usanycradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

/**
 * Not a unit test (surefire's default includes skip it). "Starts" the app the way a launcher
 * would: resolves the MAIN/LAUNCHER activity from the manifest via PackageManager, drives it
 * through onCreate/onStart/onResume under Robolectric, prints the screen as a view tree and
 * writes a rendering to target/screen.png (real rendering needs GraphicsMode NATIVE).
 * With -Dopen=RadioNNNNNN it then taps that station's row in the launcher's list, starts the
 * activity the launcher asked for and prints its screen too (rendering: target/screen-RadioNNNNNN.png).
 *
 *   mvn -q test -Dtest=RunApp [-Dopen=Radio112108]
 * or, via main() in a plain JVM: see the exec:exec command in the report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(RunApp.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new AssertionError("no MAIN/LAUNCHER activity in the manifest of " + app.getPackageName());
        }
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, launch).setup()) {
            shadowOf(Looper.getMainLooper()).idle(); // run pending layout/menu work
            Activity launcher = controller.get();
            print(launcher, launch, new File("target", "screen.png"));
            String open = System.getProperty("open");
            if (open != null) {
                open(open);
            }
        }
    }

    // Taps the station in the launcher, with this machine's stream server and the audio service
    // standing by as AppHost provides them, and prints the station's screen once it plays.
    private static void open(String station) throws Exception {
        try (AppHost host = new AppHost()) {
            Activity screen = host.open(station);
            host.waitFor(() -> host.audio.isPlaying());
            print(screen, screen.getIntent(), new File("target", "screen-" + station + ".png"));
        }
    }

    private static void print(Activity activity, Intent intent, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        out.append("=== ").append(intent.getComponent().flattenToShortString())
                .append(" on a ").append(decor.getWidth()).append('x').append(decor.getHeight())
                .append(" px window ===\n");
        if (activity.getActionBar() != null) {
            out.append("action bar: ").append(activity.getActionBar().getTitle()).append('\n');
        }
        Menu menu = new RoboMenu(activity);
        if (activity.onCreateOptionsMenu(menu)) {
            out.append("options menu:");
            for (int i = 0; i < menu.size(); i++) {
                out.append(" [").append(menu.getItem(i).getTitle()).append(']');
            }
            out.append('\n');
        }
        out.append("content (bounds are in window coordinates):\n");
        dump(activity.findViewById(android.R.id.content), "  ", activity.getResources(), out);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.append("rendering: ").append(png.getAbsolutePath()).append('\n');
        System.out.print(out);
    }

    private static void dump(View v, String indent, Resources res, StringBuilder out) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        out.append(indent).append(v.getClass().getName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                out.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        out.append(" [").append(xy[0]).append(',').append(xy[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v.getVisibility() != View.VISIBLE) {
            out.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
        }
        if (v instanceof TextView) {
            out.append(" text=\"").append(((TextView) v).getText()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", res, out);
            }
        }
    }
}
