package com.galravik.usanycradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

// Plays the host's part for the station tests: the stations' stream server on this machine
// (streams, Shoutcast /7.html pages, the .pls playlist), the bound AudioService, and the started services
final class AppHost implements AutoCloseable {

    static final String SERVER = "http://localhost:8000/";
    static final String STATUS_PAGE = "<html><body>12,1,30,100,7,128,Night Song, Part 2</body></html>";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile String statusPage = STATUS_PAGE;
    private final HttpServer server;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private int startId;

    AppHost() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(worker);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", this::serve);
        server.start();
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        String body = null;
        if (path.endsWith("/7.html")) {
            body = statusPage;
        } else if (path.endsWith(".pls")) {
            String station = path.substring(1, path.length() - 4);
            body = "[playlist]\nFile1=" + SERVER + station + "\nTitle1=Station " + station.substring(5) + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // Taps the station in the launcher and starts the screen it opens; its stream is playable
    Activity open(String station) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + station), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(station);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    // Runs the main looper and hands each started service its intent until done holds (at most 10 s)
    void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                start(started);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > end) {
                fail("timed out");
            } else {
                Thread.sleep(10);
            }
        }
    }

    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, ++startId);
        } else {
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, ++startId);
        }
    }

    @Override
    public void close() {
        server.stop(0);
        worker.shutdownNow();
    }
}
