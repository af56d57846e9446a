/*
 * The network side of DLNA control: the local IPv4 networks the phone is on, whether a peer lies
 * inside one of them, description and control URLs resolved strictly against the answering
 * device, the media type of a link the TV can play, and bounded HTTP requests that close() can
 * interrupt through the shared connection slot.
 */
package black.mouse.home.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class DlnaNetwork {
    private DlnaNetwork() {}

    private static final int MAX_BODY = 256 * 1024;

    /** One local IPv4 network: this phone's address on it, its interface and its prefix length. */
    static final class Lan {
        final InetAddress address;
        final NetworkInterface network;
        final int prefix;

        Lan(InetAddress address, NetworkInterface network, int prefix) {
            this.address = address;
            this.network = network;
            this.prefix = prefix;
        }
    }

    static final class Response {
        final int code;
        final byte[] body;

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Up, multicast-capable interfaces with a site-local IPv4 address. */
    static List<Lan> localNetworks() throws IOException {
        List<Lan> networks = new ArrayList<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback() || !network.supportsMulticast()) continue;
            for (InterfaceAddress address : network.getInterfaceAddresses()) {
                if (address.getAddress() instanceof Inet4Address && address.getAddress().isSiteLocalAddress()) {
                    networks.add(new Lan(address.getAddress(), network, address.getNetworkPrefixLength()));
                }
            }
        }
        return networks;
    }

    private static int bits(InetAddress address) { return ByteBuffer.wrap(address.getAddress()).getInt(); }

    static boolean isLocalPeer(InetAddress peer, List<Lan> networks) {
        if (!(peer instanceof Inet4Address)) return false;
        for (Lan lan : networks) {
            int mask = lan.prefix == 0 ? 0 : -1 << (32 - lan.prefix);
            if ((bits(peer) & mask) == (bits(lan.address) & mask)) return true;
        }
        return false;
    }

    /** value resolved against base, which must be plain http on the answering device itself. */
    static URI endpoint(String value, URI base, InetAddress peer) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 2048) throw new IOException("Missing TV address");
        try {
            URI uri = base == null ? new URI(value) : base.resolve(new URI(value));
            if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                    || !InetAddress.getByName(uri.getHost()).equals(peer) || !uri.getHost().matches("[0-9.]+")
                    || uri.getPort() > 65535) {
                throw new IOException("TV address is not on the answering device");
            }
            return uri;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("Invalid TV address", error);
        }
    }

    /** The type of a direct http(s) link to an audio or video file, from its extension. */
    static String mediaType(URI url) throws IOException {
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);
        String path = url.getPath() == null ? "" : url.getPath().toLowerCase(Locale.ROOT);
        if ((scheme.equals("http") || scheme.equals("https")) && url.getHost() != null) {
            String extension = path.substring(path.lastIndexOf('.') + 1);
            switch (extension) {
                case "mp4": case "m4v": return "video/mp4";
                case "webm": return "video/webm";
                case "mkv": return "video/x-matroska";
                case "m3u8": return "application/vnd.apple.mpegurl";
                case "mp3": return "audio/mpeg";
                case "m4a": return "audio/mp4";
                case "aac": return "audio/aac";
                case "ogg": return "audio/ogg";
                case "flac": return "audio/flac";
                case "wav": return "audio/wav";
                default: break;
            }
        }
        throw new IOException("Open a direct link to a video or audio file to play it on the TV");
    }

    /** A GET, or a SOAP POST when body is given, finished before deadline (System.nanoTime). */
    static Response request(URI uri, String soapAction, byte[] body, long deadline,
            AtomicReference<HttpURLConnection> active) throws IOException {
        int remaining = (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
        if (deadline - System.nanoTime() <= 0) throw new IOException("TV did not answer in time");
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        active.set(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(remaining);
            connection.setReadTimeout(remaining);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream in = stream) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) >= 0; ) {
                        if (out.size() + read > MAX_BODY) throw new IOException("TV reply is too large");
                        out.write(buffer, 0, read);
                    }
                }
            }
            return new Response(code, out.toByteArray());
        } finally {
            active.compareAndSet(connection, null);
            connection.disconnect();
        }
    }
}
