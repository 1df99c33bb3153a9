/*
 * Checks the crash reporter end to end: a saved Java error becomes a JSON report on disk with
 * crashInfo and crashContext parts, and the next init uploads the saved Java report and the native
 * report to a local StubServer, then removes the files. A second test makes the phone-state
 * permission read as denied and checks that a direct post still succeeds. Both tests use app and
 * waitFor from PluginTestSupport, and rely on StubServer.uploads holding each received body in
 * arrival order.
 */
package com.sohu.android.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.sohu.android.plugin.crash.CrashReporter;
import com.sohu.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest extends PluginTestSupport {
    @Test
    public void savedReportsAreUploadedAtTheNextInitAndDeleted() throws Exception {
        // The cid is set before init; the p1 field of the report and the start of the uploaded
        // body are both checked against the value that results.
        CrashReporter.setCid("cid-1");
        CrashReporter.init(app, "pid9", false);
        // Pausing lets that empty pass finish, so the report saved next stays on disk for the
        // second init to upload.
        Thread.sleep(500); // the init's upload pass finds nothing yet
        CrashReporter.saveError(new IllegalStateException("boom"));
        File crashDir = new File(app.getFilesDir(), "crash");
        // Exactly one file is expected: the report just saved, because the init pass ran against
        // an empty directory.
        File[] saved = crashDir.listFiles();
        assertEquals(1, saved.length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(saved[0].toPath()), "utf-8"));
        JSONObject info = report.getJSONObject("crashInfo");
        JSONObject context = report.getJSONObject("crashContext");
        assertEquals("java", info.getString("type"));
        assertTrue(info.getString("stack").contains("boom"));
        // stackMd5 is checked only by its length, 32 characters, as for a hex MD5 digest.
        assertEquals(32, info.getString("stackMd5").length());
        assertEquals(app.getPackageName(), context.getString("packageName"));
        assertEquals("1.0", context.getString("version"));
        assertEquals(1, context.getInt("build"));
        // p1 must equal this exact text, and the uploaded body below has to start with the same
        // value.
        assertEquals("Y2lkLTE%3D", context.getString("p1"));
        assertTrue(context.getJSONObject("ext").has("installedPluigns"));

        File jniDir = new File(app.getFilesDir(), "jnicrash");
        jniDir.mkdirs();
        // This writes two native reports, one holding a first line and a signal line and one
        // empty. The server sees only two uploads in all, one Java and one native, so the empty
        // file yields no upload, yet the directory ends empty, so it is deleted too.
        Files.write(new File(jniDir, "1.stacktrace").toPath(), "1700000000\nsignal 11\n".getBytes());
        Files.write(new File(jniDir, "2.stacktrace").toPath(), new byte[0]);
        // The server is created before the second init so that init's upload pass has somewhere to
        // send the reports.
        StubServer server = new StubServer(Files.createTempDirectory("files").toFile(), true);
        try {
            CrashReporter.init(app, "pid9", false);
            // The wait ends only when both bodies have arrived and the Java crash directory is
            // empty, which shows the saved report was deleted after upload.
            waitFor(() -> server.uploads.size() == 2 && crashDir.list().length == 0);
            String java = server.uploads.get(0);
            // The Java upload starts with p1 and then gid, ends its fields with pid and
            // apiVersion, and puts the crash field after a newline.
            assertTrue(java.startsWith("p1=Y2lkLTE%3D&gid="));
            assertTrue(java.contains("&pid=pid9&apiVersion=29\ncrash="));
            // The text after the newline and crash= is URL-decoded back into the JSON native
            // report.
            JSONObject jni = new JSONObject(URLDecoder.decode(server.uploads.get(1).split("\ncrash=")[1], "utf-8"));
            assertEquals("jni", jni.getJSONObject("crashInfo").getString("type"));
            // The first line of the native file becomes the report's ctime.
            assertEquals("1700000000", jni.getJSONObject("crashContext").getString("ctime"));
        } finally {
            server.stop();
        }
        // This is checked after the server stops: both native files, the empty one included, are
        // gone.
        assertEquals(0, jniDir.list().length);
    }

    @Test
    public void aReportIsUploadedWithoutThePhoneStatePermission() throws Exception {
        CrashReporter.init(app, "pid9", false);
        // The Robolectric telephony shadow is told the phone-state permission is missing, and the
        // post below must still go through.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setReadPhoneStatePermission(false);
        StubServer server = new StubServer(Files.createTempDirectory("files").toFile(), true);
        try {
            // A true return means the post succeeded, and the body must still end with the crash
            // field exactly as given.
            assertTrue(CrashReporter.postErrorInfoToRemoteServer("crash=x"));
            assertTrue(server.uploads.get(0).endsWith("\ncrash=x"));
        } finally {
            // The permission is restored in finally so that a failed assertion does not leave it
            // denied.
            phone.setReadPhoneStatePermission(true);
            server.stop();
        }
    }
}
