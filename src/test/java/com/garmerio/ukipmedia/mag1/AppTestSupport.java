/*
 * A JUnit rule that starts each test with a fresh copy of the sample data served by CmsServer on
 * loopback, routes the app's plain HTTP through it as a proxy, and holds AsyncTasks in a queue.
 * Tests launch MainActivity through it, drain the queue with runTasks and advance time with
 * settle. They play DownloadManager's part by placing PDFs and broadcasting completion.
 * markDownloaded reads MainActivity.magazine, so it needs a launch that has loaded the feed first.
 */
package com.garmerio.ukipmedia.mag1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import cms.CmsServer;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * A rule that runs the app as its host does: the CMS stand-in serves a copy of the sample data on
 * loopback, the JVM's proxy settings send the app's URLs there, and AsyncTasks wait in a queue
 * until the test lets them run.
 */
class AppTestSupport extends ExternalResource {
    /**
     * The PDF copied wherever a download is made to look finished.
     */
    static final File SAMPLE_PDF = new File("stubs/cms/data/pdfs/101-high.pdf");
    /**
     * Background halves of AsyncTasks, in the order they were started; nothing runs them until
     * runTasks does or a test polls one.
     */
    final Deque<Runnable> tasks = new ArrayDeque<Runnable>();
    File dataDir;
    CmsServer cms;
    ActivityController<MainActivity> controller;

    @Override
    protected void before() throws Exception {
        // Each test gets its own copy of the data, so writing or deleting the feed never touches
        // the checked-in files.
        dataDir = Files.createTempDirectory("cms").toFile();
        copyTree(new File("stubs/cms/data").toPath(), dataDir.toPath());
        cms = new CmsServer(dataDir, 0);
        cms.start();
        // HttpURLConnection sends every plain http URL through these proxy settings, so the app's
        // requests to any host reach the local server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cms.getPort()));
        // Each AsyncTask's work goes into tasks instead of running, so the test decides when a
        // load finishes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // Clearing Picasso's static singleton makes its next use build one for this test's
        // application instead of reusing an earlier test's.
        singleton.set(null, null);
        // Tests start on a mobile connection; those that need Wi-Fi switch to it explicitly.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    protected void after() {
        cms.stop();
        // reset puts AsyncTask back on its usual executor for the next test.
        ShadowPausedAsyncTask.reset();
    }

    File feed() {
        return new File(dataDir, "api/magazines/1");
    }

    JSONObject readFeed() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(feed().toPath())));
    }

    void writeFeed(JSONObject feed) throws IOException {
        Files.writeString(feed().toPath(), feed.toString());
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches MainActivity as the launcher does and lets its feed load finish. */
    MainActivity launch() {
        // setup runs create, start and resume; the controller is kept so a test can drive later
        // lifecycle steps.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        runTasks();
        return controller.get();
    }

    /** Runs the queued AsyncTasks, and those they queue, then idles the main looper. */
    void runTasks() {
        idle();
        // Each task's result is delivered on the main looper, where it may start another task, so
        // the loop idles after every run until the queue stays empty; tasks that keep starting
        // each other would keep it going.
        while (!tasks.isEmpty()) {
            tasks.poll().run();
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's fades and pointer moves run to their end. */
    static void settle() {
        // Runs everything posted within the next second, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Puts an issue's PDF where a finished download leaves it. */
    static File markDownloaded(int issueOffset) throws IOException {
        // issueOffset is a position in MainActivity.magazine.issues, not an issue id; the file
        // name comes from the PDF URL for this build's PDF type.
        File file = new File(Magazine.getPDFFilenameFromUrl(
                MainActivity.magazine.issues.get(issueOffset).PDFs.get(Build.getPDFType()).payload_url, true));
        Files.copy(SAMPLE_PDF.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static long downloadId(int issueId) {
        // -1 when no download id is stored for the issue.
        return PreferenceManager.getDefaultSharedPreferences(app()).getLong("DOWNLOAD_ID_" + issueId, -1);
    }

    /** Plays the device: the issue's request ends with the status, its file in place on success. */
    static void finishDownload(int issueId, int status) throws IOException {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(downloadId(issueId)));
        request.setStatus(status);
        // Only a successful end gets a file; a failed one leaves the destination empty.
        if (status == DownloadManager.STATUS_SUCCESSFUL)
            Files.copy(SAMPLE_PDF.toPath(), new File(request.getDestination().getPath()).toPath());
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId(issueId)));
        // settle lets the app's reaction to the broadcast, and any animation it starts, run to its
        // end.
        settle();
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // Files.walk lists each directory before its contents, so the parent exists before
                // a file is copied into it; the root relativizes to an empty path, which resolves
                // to the target root itself.
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
