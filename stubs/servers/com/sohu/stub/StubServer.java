package com.sohu.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import com.sohu.android.plugin.utils.MD5Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the download file server, the crash server and the plugin update server, which
 * can't be had here. It listens on 127.0.0.1:80, or with https on 127.0.0.1:443 with the build's
 * certificate (the run's hosts file points the code's host names there). It serves the files of a
 * folder under /files/ with Range, keeps each POSTed crash upload, and answers the update query
 * with an entry for each APK of the folder newer than the plugin's pluginVer, and a rollback entry
 * for each asked plugin that has a file "<plugin>.rollback" in the folder.
 */
public class StubServer {
    public final List<String> ranges = new CopyOnWriteArrayList<String>();
    public final List<String> uploads = new CopyOnWriteArrayList<String>();
    private final HttpServer server;
    private final File folder;

    public StubServer(File folder) throws IOException {
        this(folder, false);
    }

    public StubServer(File folder, boolean https) throws IOException {
        this.folder = folder;
        if (https) {
            HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            try {
                KeyStore keys = KeyStore.getInstance("JKS");
                keys.load(new FileInputStream(System.getProperty("stub.keystore")), "changeit".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, "changeit".toCharArray());
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
            } catch (Exception e) {
                throw new IOException(e);
            }
            server = secure;
        } else {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        }
        server.createContext("/api/client/sdkupgrade.go", this::answerUpdates);
        server.createContext("/files/", this::serveFile);
        server.createContext("/api/crash/v2/upload.go", exchange -> {
            uploads.add(exchange.getRequestURI().getRawQuery() + "\n" + new String(exchange.getRequestBody().readAllBytes(), "utf-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerUpdates(HttpExchange exchange) throws IOException {
        JSONArray data = new JSONArray();
        try {
            String plugins = null;
            for (String param : exchange.getRequestURI().getRawQuery().split("&")) {
                if (param.startsWith("plugins=")) plugins = URLDecoder.decode(param.substring(8), "utf-8");
            }
            JSONArray asked = new JSONArray(plugins);
            for (int i = 0; i < asked.length(); i++) {
                String name = asked.getJSONObject(i).getString("pluginName");
                if (new File(folder, name + ".rollback").isFile()) {
                    data.put(new JSONObject().put("pluginName", name).put("rollback", 1));
                }
            }
            for (File apk : folder.listFiles()) {
                // aapt reads the package name and version of each APK
                Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).start();
                Matcher m = Pattern.compile("package: name='([^']*)' versionCode='(\\d+)'").matcher(new String(aapt.getInputStream().readAllBytes(), "utf-8"));
                if (!m.find()) continue;
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject plugin = asked.getJSONObject(i);
                    int version = Integer.parseInt(m.group(2));
                    if (plugin.getString("pluginName").equals(m.group(1)) && version > plugin.getInt("pluginVer")) {
                        JSONObject entry = new JSONObject();
                        entry.put("pluginName", m.group(1));
                        entry.put("versionCode", version);
                        entry.put("url", "https://api.plugin-update.example/files/" + apk.getName());
                        entry.put("md5", MD5Utils.MD5File(apk));
                        entry.put("fileSize", apk.length());
                        data.put(entry);
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = ("{\"data\":" + data + "}").getBytes("utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            ranges.add(range);
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
