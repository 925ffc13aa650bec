package com.meldavik.monalisa_mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import feedstub.ChannelFeedStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for the tests and the launcher: it starts the activities the app asks for, as
 * Android does, runs the main looper, and points the app's feed URLs at the feed stub.
 */
class Host {

    static final File FEED = new File("target/feed/channel.json");
    private static ChannelFeedStub feedStub;
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * Starts the feed stub (once a run) serving FEED, and sends the app's HTTP and HTTPS through it.
     */
    static void serveFeed(String json) throws Exception {
        FEED.getParentFile().mkdirs();
        Files.write(FEED.toPath(), json.getBytes(StandardCharsets.UTF_8));
        if (feedStub == null) {
            File keystore = new File("target/feed/feed.p12");
            feedStub = new ChannelFeedStub(FEED, 0, keystore, "www.presentations.example");
            System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(feedStub.getPort()));
        }
    }

    static String item(int id, String title, String tag) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"url\":\"https://www.presentations.example/p/"
                + id + "\",\"user\":\"u" + id + "\",\"passwd\":\"p" + id + "\",\"desc\":\"\",\"tag\":\"" + tag + "\"}";
    }

    static String feed(String... items) {
        return "{\"monalisa\":{\"channel\":{\"item\":[" + String.join(",", items) + "]}}}";
    }

    /** Taps a list row, once the list is laid out. */
    static void select(ListView list, int position) {
        run(100);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        run(100);
    }

    /**
     * Launches the app as the launcher does and returns the activity it opens.
     */
    static Activity launch() {
        started.clear();
        started.add(Robolectric.buildActivity(StartActivity.class, new Intent(Intent.ACTION_MAIN)).setup());
        return follow();
    }

    /**
     * Starts the activity the app asked for last (waiting for it up to 5 s), then destroys the
     * finished ones.
     */
    static Activity follow() {
        Intent intent = null;
        for (int i = 0; i < 100 && intent == null; i++) {
            run(50);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            for (ActivityController<? extends Activity> finished : new ArrayList<>(started)) {
                if (finished.get().isFinishing()) {
                    finished.pause().stop().destroy();
                    started.remove(finished);
                }
            }
            started.add(controller);
            shadowOf(Looper.getMainLooper()).idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs until done holds, for up to 5 s.
     */
    static void runUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            run(50);
        }
    }

    /**
     * Lets ms pass, on the main looper's clock and for the app's own threads.
     */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
