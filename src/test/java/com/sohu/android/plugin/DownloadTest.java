/*
 * Drives the download manager against a StubServer whose folder holds a 100000-byte random file. A
 * receiver registered before each test collects the success and failed broadcasts. The tests cover
 * a whole download with an MD5 check, a chunked response of unknown length, a POST through
 * BaseHttpClient, an MD5 mismatch and a missing file, resuming a cut file with a Range header, a
 * download started through PluginCoreService, and stored tasks resumed when the network returns.
 * The download helper returns the first broadcast heard, so a test making a second download clears
 * results first.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sohu.android.plugin.download.DownloadManager;
import com.sohu.android.plugin.download.DownloadManager.DownloadProgressInfo;
import com.sohu.android.plugin.download.DownloadManager.DownloadRequest;
import com.sohu.android.plugin.internal.NetworkStateMonitor;
import com.sohu.android.plugin.network.BaseHttpClient;
import com.sohu.android.plugin.service.PluginCoreService;
import com.sohu.android.plugin.utils.MD5Utils;
import com.sohu.stub.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends PluginTestSupport {
    /**
     * The path ends in data.bin, the file written into the folder the StubServer is given.
     */
    static final String URL = "http://api.plugin-update.example/files/data.bin";
    StubServer server;
    File folder;
    /**
     * The buffer is filled from Random seeded with 1, so its bytes are the same on every run.
     */
    byte[] data = new byte[100000];
    /**
     * A copy-on-write list is used because the receiver adds to it while waitFor polls it.
     */
    final List<Intent> results = new CopyOnWriteArrayList<Intent>();

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("files").toFile();
        new Random(1).nextBytes(data);
        Files.write(new File(folder, "data.bin").toPath(), data);
        server = new StubServer(folder);
        // One receiver hears both outcomes, and the intent's action tells success from failure.
        IntentFilter filter = new IntentFilter("com.sohu.plugin.action.DOWNLOAD_SUCCESS");
        filter.addAction("com.sohu.plugin.action.DOWNLOAD_FAILED");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Intent download(DownloadRequest request) throws Exception {
        DownloadManager.getDownloadManager(app).enqueue(request);
        // This blocks until any broadcast has arrived. results.get(0) is the oldest one, so
        // results must be cleared before the helper is used again in the same test.
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void enqueuedDownloadArrivesWholeAndIsFoundById() throws Exception {
        Intent done = download(new DownloadRequest(URL).setMd5(md5()));
        assertEquals("com.sohu.plugin.action.DOWNLOAD_SUCCESS", done.getAction());
        // The task id travels in the broadcast and maps back to the stored file through
        // getUriForDownloadedFile.
        long id = done.getLongExtra("extra_download_taskid", -1);
        File file = new File(DownloadManager.getDownloadManager(app).getUriForDownloadedFile(id).getPath());
        assertEquals(done.getStringExtra("extra_local_file"), file.getPath());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadOfUnknownLengthArrivesWholeAndIsFoundById() throws Exception {
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // no length: the body is sent in chunks
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        chunked.start();
        try {
            // The same host name is used with the chunked server's port. No MD5 is set, so only
            // the bytes are compared.
            Intent done = download(new DownloadRequest("http://api.plugin-update.example:" + chunked.getAddress().getPort() + "/chunked.bin"));
            assertEquals("com.sohu.plugin.action.DOWNLOAD_SUCCESS", done.getAction());
            File file = new File(DownloadManager.getDownloadManager(app).getUriForDownloadedFile(done.getLongExtra("extra_download_taskid", -1)).getPath());
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void requestIsSentWithItsMethod() throws Exception {
        Object[] done = new Object[1];
        // This is a POST with a single crash field. The callbacks store the URL on success or the
        // exception on failure, and either one ends the wait.
        new BaseHttpClient().REQUEST("http://api.crashreport.example/api/crash/v2/upload.go", "POST", Map.of("crash", "x"), null, null,
                (url, result) -> done[0] = url, (url, e) -> done[0] = e);
        waitFor(() -> done[0] != null);
        // The stub records exactly one body: null, a newline, then the form field, which shows a
        // single request was sent with that content.
        assertEquals(List.of("null\ncrash=x"), server.uploads);
    }

    String md5() throws Exception {
        return MD5Utils.MD5File(new File(folder, "data.bin"));
    }

    @Test
    public void wrongMd5OrMissingFileFails() throws Exception {
        // An MD5 that differs from the file's must end in failure, and the downloaded file must
        // not be left at its local path.
        Intent done = download(new DownloadRequest(URL).setMd5("00000000000000000000000000000000"));
        assertEquals("com.sohu.plugin.action.DOWNLOAD_FAILED", done.getAction());
        assertFalse(new File(done.getStringExtra("extra_local_file")).exists());
        // Clearing results makes the next download call return the new broadcast instead of this
        // one.
        results.clear();
        // A path the server does not have fails as well.
        assertEquals("com.sohu.plugin.action.DOWNLOAD_FAILED", download(new DownloadRequest(URL + ".missing")).getAction());
    }

    @Test
    public void cutDownloadResumesWithARange() throws Exception {
        DownloadRequest request = new DownloadRequest(URL);
        Bundle bundle = new Bundle();
        bundle.putString("URL", URL);
        // A probe request built from a Bundle with the same URL is bound to the manager by
        // reflection, so it yields the storage path the real request will use.
        DownloadRequest probe = new DownloadRequest(bundle);
        java.lang.reflect.Method bind = DownloadRequest.class.getDeclaredMethod("bindManager", DownloadManager.class);
        bind.setAccessible(true);
        bind.invoke(probe, DownloadManager.getDownloadManager(app));
        // the part that arrived before the cut, with its progress beside it
        File target = new File(probe.getStorageFilePath());
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            // 40000 of the 100000 bytes go to disk, and the saved progress records 40000
            // downloaded out of data.length.
            out.write(data, 0, 40000);
        }
        DownloadProgressInfo info = new DownloadProgressInfo();
        info.downloadedSize = 40000;
        info.totalSize = data.length;
        DownloadManager.setFileDownloadProgress(target.getPath(), info);
        assertEquals(40000, DownloadManager.getFileDownloadProgress(target).downloadedSize);
        assertEquals("com.sohu.plugin.action.DOWNLOAD_SUCCESS", download(request).getAction());
        // The resumed fetch asks only for bytes=40000-, the rest after the part on disk, and the
        // joined file must equal the whole data.
        assertEquals(List.of("bytes=40000-"), server.ranges);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertTrue(DownloadManager.getFileDownloadProgress(target).isComplete());
    }

    @Test
    public void coreServiceDownloadsFromItsBundle() throws Exception {
        // The service gets only the subAction and URL extras; a success broadcast shows it started
        // the download from them.
        Intent intent = new Intent(app, PluginCoreService.class).putExtra("subAction", 2).putExtra("URL", URL);
        Robolectric.buildService(PluginCoreService.class, intent).create().startCommand(0, 1);
        waitFor(() -> !results.isEmpty());
        assertEquals("com.sohu.plugin.action.DOWNLOAD_SUCCESS", results.get(0).getAction());
    }

    /**
     * Sets the active network on the connectivity shadow, broadcasts the change, and waits until
     * NetworkStateMonitor reports the given type. In these tests, wifi gives 1 and no network
     * gives 0.
     */
    void networkBecomes(NetworkInfo info, int type) throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> NetworkStateMonitor.getInstance(app).getNetworkType() == type);
    }

    static NetworkInfo wifi() {
        // A connected wifi NetworkInfo built through Robolectric's shadow.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void connectivityComingBackResumesTheStoredTasksButNotTheFinishedOnes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the monitor already created, the enqueued task must wait, and
        // 300 ms later no broadcast has come.
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkStateMonitor.getInstance(app);
        DownloadManager.getDownloadManager(app).enqueue(new DownloadRequest(URL));
        Thread.sleep(300);
        assertTrue(results.isEmpty());
        // Wifi coming back resumes the stored task, which then succeeds.
        networkBecomes(wifi(), 1);
        waitFor(() -> !results.isEmpty());
        assertEquals("com.sohu.plugin.action.DOWNLOAD_SUCCESS", results.get(0).getAction());
        results.clear();
        // Dropping the network and bringing it back again must not restart the finished task, so
        // no new broadcast arrives afterwards.
        networkBecomes(null, 0);
        networkBecomes(wifi(), 1);
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(results.isEmpty());
    }
}
