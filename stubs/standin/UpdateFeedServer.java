/*
 * Stand-in for the update feed and APK host, which can't be had here: a small HTTP server on
 * 127.0.0.1 that serves a feed for one release and the release's APK. The APK is made from real
 * inputs: Debian's aapt packages the app's manifest and resources under a higher version, and
 * apksigner signs it with a key made for this server; the feed carries the APK's size, digest and
 * signer digest.
 */
package standin;

import black.mouse.home.identity.HomeCrypto;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

public final class UpdateFeedServer {
    public final String versionName;
    public final long versionCode;
    public final File apk;
    public final String apkSha256;
    public final String signerSha256;
    private final HttpServer server;
    private final int targetSdk;

    /** Builds and signs the release under work from the app's manifest and resources, then serves it. */
    public UpdateFeedServer(File work, File manifest, File resources, long versionCode, String versionName) throws Exception {
        this.versionCode = versionCode;
        this.versionName = versionName;
        work.mkdirs();
        File release = new File(work, "manifest/AndroidManifest.xml");
        release.getParentFile().mkdirs();
        String text = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("android:versionCode=\"[0-9]+\"", "android:versionCode=\"" + versionCode + "\"")
                .replaceFirst("android:versionName=\"[^\"]*\"", "android:versionName=\"" + versionName + "\"");
        Files.write(release.toPath(), text.getBytes(StandardCharsets.UTF_8));
        java.util.regex.Matcher target = java.util.regex.Pattern.compile("android:targetSdkVersion=\"([0-9]+)\"").matcher(text);
        targetSdk = target.find() ? Integer.parseInt(target.group(1)) : 26;
        File unsigned = new File(work, "unsigned.apk");
        File keys = new File(work, "release.p12");
        apk = new File(work, "Mouse-Home-" + versionName + "-Android.apk");
        for (File old : new File[] {unsigned, keys, apk}) old.delete();
        run("aapt", "package", "-f", "-M", release.getPath(), "-S", resources.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath());
        run("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "stand-in",
                "-keypass", "stand-in", "-alias", "release", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Mouse Home update stand-in");
        run("apksigner", "sign", "--ks", keys.getPath(), "--ks-pass", "pass:stand-in", "--v1-signing-enabled", "true",
                "--out", apk.getPath(), unsigned.getPath());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) { store.load(in, "stand-in".toCharArray()); }
        signerSha256 = sha256(store.getCertificate("release").getEncoded());
        apkSha256 = sha256(Files.readAllBytes(apk.toPath()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.equals("/feed.json")) {
                body = feed().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else if (path.equals(releasePath())) {
                body = Files.readAllBytes(apk.toPath());
                type = "application/vnd.android.package-archive";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public String feedUrl() { return origin() + "/feed.json"; }
    public String releaseRoot() { return origin() + "/releases/"; }
    private String releasePath() { return "/releases/mouse-home-android-v" + versionName + "/Mouse-Home-" + versionName + "-Android.apk"; }

    private String feed() {
        return "{\"schema\":1,\"platform\":\"android\",\"arch\":\"universal\",\"applicationId\":\"black.mouse.home\","
                + "\"versionCode\":" + versionCode + ",\"version\":\"" + versionName + "\",\"url\":\"" + origin() + releasePath() + "\","
                + "\"size\":" + apk.length() + ",\"digest\":\"sha256:" + apkSha256 + "\",\"minSdk\":26,\"targetSdk\":" + targetSdk + ","
                + "\"signerSha256\":\"" + signerSha256 + "\",\"notes\":\"Version " + versionName + "\"}";
    }

    public void stop() { server.stop(0); }

    private static String sha256(byte[] bytes) {
        return HomeCrypto.INSTANCE.hex(HomeCrypto.INSTANCE.sha256(bytes));
    }

    private static void run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + " failed: " + output);
    }
}
