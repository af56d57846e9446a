/*
 * Finds UPnP MediaRenderer devices on the local networks with an SSDP multicast search, checks
 * each reply by fetching its device and service descriptions over HTTP, and then controls the
 * chosen renderer's AVTransport service with SOAP calls. Every public operation is queued onto one
 * daemon worker thread with a small bounded queue, so discovery and control calls run one at a
 * time and return CompletableFutures. Each Device carries a private owner token, so only devices
 * produced by this controller instance are accepted, and every call also checks that the device is
 * still on a current local network. close() marks the controller closed, closes open multicast
 * sockets and the current HTTP connection, stops the worker and fails every pending future.
 */
package black.mouse.home.tv;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** UPnP/DLNA MediaRenderer discovery and playback control. */
public final class DlnaController implements AutoCloseable {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String DEVICE_NS = "urn:schemas-upnp-org:device-1-0";
    private static final String SERVICE_NS = "urn:schemas-upnp-org:service-1-0";
    private static final String CONTROL_NS = "urn:schemas-upnp-org:control-1-0";
    /**
     * Type prefixes end with a colon; versioned() accepts them only when followed by a version of
     * one to three digits without a leading zero, such as AVTransport:1 or AVTransport:12.
     */
    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:";
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";
    /**
     * Bounds both the distinct discovery replies kept per search and the executor queue length, so
     * at most 16 operations can wait behind the running one before submit reports BUSY.
     */
    private static final int MAX_CANDIDATES = 16;
    /**
     * Default scope that delegates both the current LAN list and the peer test to DlnaNetwork.
     */
    private static final NetworkScope LOCAL_NETWORK = new NetworkScope() {
        @Override public List<DlnaNetwork.Lan> networks() throws IOException {
            return DlnaNetwork.localNetworks();
        }

        @Override public boolean allows(InetAddress address, List<DlnaNetwork.Lan> networks) {
            return DlnaNetwork.isLocalPeer(address, networks);
        }
    };

    /** Discovery reply that passed SSDP syntax validation but is not yet verified as a device. */
    private static final class Candidate {
        /**
         * id is the UDN, the part of the USN before "::"; location is the description URL that
         * DlnaNetwork.endpoint built from the LOCATION header and the sender address.
         */
        final String id;
        final InetAddress peer;
        final URI location;

        Candidate(String id, InetAddress peer, URI location) {
            this.id = id;
            this.peer = peer;
            this.location = location;
        }
    }

    /** Immutable renderer verified by this controller. */
    public static final class Device {
        /**
         * Identity token that requireDevice compares by reference, so a Device made by another
         * controller instance is rejected as UNKNOWN_DEVICE.
         */
        private final Object owner;
        /**
         * Address the discovery reply came from; it is checked again against the current networks
         * before every control call.
         */
        private final InetAddress address;
        public final String id;
        public final String name;
        public final String manufacturer;
        public final String model;
        /**
         * The first AVTransport service in the description whose SCPD lists SetAVTransportURI,
         * Play and GetTransportInfo.
         */
        private final Service transport;
        public final boolean supportsPause;
        public final boolean supportsStop;
        public final boolean hasRenderingControl;

        private Device(Object owner, InetAddress address, String id, String name,
                String manufacturer, String model, Service transport, boolean hasRenderingControl) {
            this.owner = owner;
            this.address = address;
            this.id = id;
            this.name = name;
            this.manufacturer = manufacturer;
            this.model = model;
            this.transport = transport;
            // These flags come only from the SCPD action list. soap() still refuses any unlisted
            // action, so pause or stop on a device without it fails with UNSUPPORTED_ACTION.
            this.supportsPause = transport.actions.contains("Pause");
            this.supportsStop = transport.actions.contains("Stop");
            this.hasRenderingControl = hasRenderingControl;
        }
    }

    /**
     * Built only by statusNow, which throws for ERROR_OCCURRED and for any other value, so
     * transportStatus is always "OK" in a returned Status.
     */
    public static final class Status {
        public final String transportState;
        public final String transportStatus;
        /** Raw UPnP CurrentSpeed value. */
        public final String speed;

        private Status(String transportState, String transportStatus, String speed) {
            this.transportState = transportState;
            this.transportStatus = transportStatus;
            this.speed = speed;
        }

        /**
         * Exact, case-sensitive match; TRANSITIONING or PAUSED_PLAYBACK count as not playing.
         */
        public boolean isPlaying() { return "PLAYING".equals(transportState); }
    }

    /**
     * type is the full versioned service type and serves as the SOAP body namespace; actions is
     * the unmodifiable set read from the SCPD.
     */
    private static final class Service {
        final String type;
        final URI control;
        final Set<String> actions;

        Service(String type, URI control, Set<String> actions) {
            this.type = type;
            this.control = control;
            this.actions = actions;
        }
    }

    private final Object owner = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Passed to DlnaNetwork.request; close() takes whatever connection this reference holds and
     * disconnects it.
     */
    private final AtomicReference<HttpURLConnection> activeHttp = new AtomicReference<>();
    /**
     * Sockets are added as soon as they are created, so close() can close them and end a blocking
     * receive while discovery is running.
     */
    private final Set<MulticastSocket> activeSockets = ConcurrentHashMap.newKeySet();
    /**
     * Futures that are queued or running; close() fails whatever is still in here.
     */
    private final Set<CompletableFuture<?>> pending = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor;
    private final InetSocketAddress discoveryTarget;
    private final NetworkScope networkScope;

    /**
     * networks() lists the current LANs and allows() decides whether a peer belongs to them; the
     * package-private constructor takes another scope and discovery target.
     */
    interface NetworkScope {
        List<DlnaNetwork.Lan> networks() throws IOException;
        boolean allows(InetAddress peer, List<DlnaNetwork.Lan> current);
    }

    DlnaController(InetSocketAddress discoveryTarget, NetworkScope networkScope) {
        // One core and one maximum thread with a 16-slot queue: a seventeenth waiting task makes
        // execute throw RejectedExecutionException, which submit turns into BUSY. The daemon
        // thread does not keep the JVM alive.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(MAX_CANDIDATES), runnable -> {
                    Thread thread = new Thread(runnable, "mouse-dlna");
                    thread.setDaemon(true);
                    return thread;
                });
        this.discoveryTarget = discoveryTarget;
        this.networkScope = networkScope;
    }

    public DlnaController() {
        // Standard SSDP multicast group and port.
        this(new InetSocketAddress("239.255.255.250", 1900), LOCAL_NETWORK);
    }

    public CompletableFuture<List<Device>> discover(int timeoutMillis) {
        // Clamps the timeout to 1000..15000 ms; for example 500 becomes 1000 and 20000 becomes
        // 15000.
        int timeout = Math.max(1000, Math.min(timeoutMillis, 15000));
        return submit(() -> discoverNow(timeout));
    }

    /**
     * Sets the transport URI, starts playback and then reads the status. All three SOAP calls
     * share one 9-second deadline.
     */
    public CompletableFuture<Status> loadMedia(Device device, URI mediaUrl) {
        return submit(() -> {
            requireDevice(device);
            final String mime;
            // DlnaNetwork.mediaType signals an unusable link with IOException, which is reported
            // as MEDIA_LINK_REQUIRED with its message.
            try { mime = DlnaNetwork.mediaType(mediaUrl); }
            catch (IOException unsupported) {
                throw new DlnaException("MEDIA_LINK_REQUIRED", unsupported.getMessage());
            }
            long deadline = deadline(9000);
            // toASCIIString percent-encodes non-ASCII characters, so the URL placed in XML is
            // plain ASCII.
            String escapedUrl = mediaUrl.toASCIIString();
            // Only audio/ types become audio items; every other type is labelled as a video item.
            String upnpClass = mime.startsWith("audio/") ? "object.item.audioItem" : "object.item.videoItem";
            // The URL is XML-escaped once inside the DIDL-Lite item. The whole DIDL string is then
            // escaped again below, because it is sent as the text of a SOAP argument and not as
            // nested elements.
            String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                    + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                    + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                    + "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>Mouse</dc:title>"
                    + "<upnp:class>" + upnpClass + "</upnp:class>"
                    + "<res protocolInfo=\"http-get:*:" + mime + ":*\">" + DlnaXml.escape(escapedUrl) + "</res>"
                    + "</item></DIDL-Lite>";
            soap(device.transport, "SetAVTransportURI", "<InstanceID>0</InstanceID>"
                    + "<CurrentURI>" + DlnaXml.escape(escapedUrl) + "</CurrentURI>"
                    + "<CurrentURIMetaData>" + DlnaXml.escape(didl) + "</CurrentURIMetaData>", deadline);
            // Speed 1 requests normal playback; a failure here leaves the URI already set on the
            // TV.
            soap(device.transport, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>", deadline);
            return statusNow(device, deadline);
        });
    }

    public CompletableFuture<Status> play(Device device) {
        // action() adds the InstanceID 0 argument before this payload.
        return action(device, "Play", "<Speed>1</Speed>");
    }

    public CompletableFuture<Status> pause(Device device) { return action(device, "Pause", ""); }

    public CompletableFuture<Status> stop(Device device) { return action(device, "Stop", ""); }

    /**
     * Uses a 4-second deadline for the single GetTransportInfo call.
     */
    public CompletableFuture<Status> status(Device device) {
        return submit(() -> {
            requireDevice(device);
            return statusNow(device, deadline(4000));
        });
    }

    /**
     * The action and the GetTransportInfo that follows share one 6.5-second deadline, so a slow
     * action leaves less time for the status read.
     */
    private CompletableFuture<Status> action(Device device, String name, String payload) {
        return submit(() -> {
            requireDevice(device);
            long deadline = deadline(6500);
            soap(device.transport, name, "<InstanceID>0</InstanceID>" + payload, deadline);
            return statusNow(device, deadline);
        });
    }

    private Status statusNow(Device device, long deadline) throws IOException {
        Element response = soap(device.transport, "GetTransportInfo", "<InstanceID>0</InstanceID>", deadline);
        // Length limits of 48, 48 and 24 characters are enforced by responseText, which throws
        // INVALID_RESPONSE when an element is missing, empty or too long.
        String state = responseText(response, "CurrentTransportState", 48);
        String status = responseText(response, "CurrentTransportStatus", 48);
        String speed = responseText(response, "CurrentSpeed", 24);
        // The state must be 1-48 upper-case letters or underscores, and the status must be exactly
        // OK or ERROR_OCCURRED; anything else is INVALID_RESPONSE.
        if (!state.matches("[A-Z_]{1,48}")
                || !(status.equals("OK") || status.equals("ERROR_OCCURRED"))) {
            throw new DlnaException("INVALID_RESPONSE", "TV returned an invalid playback status");
        }
        // A reported playback error becomes TV_PLAYBACK_ERROR, so callers never receive a Status
        // carrying ERROR_OCCURRED.
        if (status.equals("ERROR_OCCURRED")) {
            throw new DlnaException("TV_PLAYBACK_ERROR",
                    "TV reported a playback error; the media may be unsupported or unavailable");
        }
        return new Status(state, status, speed);
    }

    /**
     * Runs in two phases: collect SSDP replies until the search deadline, then verify candidates
     * over HTTP until the absolute deadline.
     */
    private List<Device> discoverNow(int timeout) throws IOException {
        List<DlnaNetwork.Lan> networks = networkScope.networks();
        if (networks.isEmpty()) {
            throw new DlnaException("NO_LOCAL_NETWORK", "Connect to the same local network as the TV");
        }
        long absoluteDeadline = deadline(timeout);
        // Search window examples: timeout 5000 gives max(300, 2000) = 2000 ms; timeout 1000 gives
        // 400 ms; timeout 15000 gives 6000, capped at 3000 ms. The rest of the timeout is left for
        // verification.
        int window = Math.max(300, timeout * 2 / 5);
        long searchDeadline = Math.min(absoluteDeadline, deadline(Math.min(3000, window)));
        List<MulticastSocket> sockets = new ArrayList<>();
        Map<String, Candidate> candidates = new LinkedHashMap<>();
        try {
            for (DlnaNetwork.Lan lan : networks) {
                MulticastSocket socket = null;
                try {
                    // Created unbound so SO_REUSEADDR can be set before binding to this LAN's
                    // address with an ephemeral port.
                    socket = new MulticastSocket(null);
                    activeSockets.add(socket);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(lan.address, 0));
                    // The interface is only set for a multicast target, so a unicast discovery
                    // target also works.
                    if (discoveryTarget.getAddress().isMulticastAddress()) {
                        socket.setNetworkInterface(lan.network);
                    }
                    // A TTL of 1 keeps the multicast search on the local link.
                    socket.setTimeToLive(1);
                    // A short 60 ms receive timeout makes the loop cycle through all sockets and
                    // check the deadline and the closed flag often.
                    socket.setSoTimeout(60);
                    // Sends two searches per socket, for MediaRenderer:1 and for AVTransport:1, so
                    // renderers that answer only one of them are still found.
                    for (String searchTarget : new String[] { MEDIA_RENDERER + '1', AV_TRANSPORT + '1' }) {
                        byte[] request = ("M-SEARCH * HTTP/1.1\r\n"
                                + "HOST: 239.255.255.250:1900\r\n"
                                + "MAN: \"ssdp:discover\"\r\n"
                                + "MX: 1\r\n"
                                + "ST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        socket.send(new DatagramPacket(request, request.length, discoveryTarget));
                    }
                    sockets.add(socket);
                } catch (IOException ignored) {
                    if (socket != null) { activeSockets.remove(socket); socket.close(); }
                }
            }
            if (sockets.isEmpty()) {
                throw new DlnaException("DISCOVERY_FAILED", "TV discovery could not open the local network");
            }
            int datagrams = 0;
            // One byte larger than the largest accepted reply, so a received length of 8193 shows
            // that the reply was too large, and it is dropped.
            byte[] discardBuffer = new byte[8193];
            // Stops at the search deadline, on close, after 96 datagrams (rejected ones included),
            // or once 16 distinct candidates are held.
            while (!closed.get() && System.nanoTime() < searchDeadline
                    && datagrams < 96 && candidates.size() < MAX_CANDIDATES) {
                for (MulticastSocket socket : sockets) {
                    if (socket.isClosed() || System.nanoTime() >= searchDeadline) continue;
                    DatagramPacket packet = new DatagramPacket(discardBuffer, discardBuffer.length);
                    try {
                        socket.receive(packet);
                        ++datagrams;
                        if (packet.getLength() > 8192
                                || !networkScope.allows(packet.getAddress(), networks)) continue;
                        // An IOException from parsing, for example from DlnaNetwork.endpoint,
                        // lands in the catch below, so that reply is skipped like a timeout.
                        Candidate candidate = candidate(packet);
                        if (candidate != null) {
                            // Keyed by UDN and sender, so a device answering both searches keeps
                            // its first reply; LinkedHashMap keeps arrival order for verification.
                            candidates.putIfAbsent(candidate.id + '@' + candidate.peer.getHostAddress(), candidate);
                        }
                    } catch (IOException expectedTimeout) {
                        // Receive timed out; keep polling until the search deadline.
                    }
                }
            }
        } finally {
            // Runs even when discovery throws, so no socket stays open or registered.
            for (MulticastSocket socket : sockets) { activeSockets.remove(socket); socket.close(); }
        }
        List<Device> devices = new ArrayList<>();
        for (Candidate candidate : candidates.values()) {
            // Verification stops once fewer than 100 ms remain or the controller is closed;
            // candidates not yet reached are dropped.
            if (closed.get() || System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(100) >= absoluteDeadline) break;
            try {
                // Any IOException, including a DlnaException, drops only this candidate.
                Device device = verify(candidate, absoluteDeadline);
                if (device != null) devices.add(device);
            } catch (IOException ignored) {
                // Skip candidates that fail verification.
            }
        }
        // Closing during discovery yields CLOSED instead of a partial list.
        if (closed.get()) throw new DlnaException("CLOSED", "TV controller is closed");
        return Collections.unmodifiableList(devices);
    }

    /**
     * Parses an SSDP search reply; it returns null for anything malformed, ambiguous or not a
     * renderer.
     */
    private Candidate candidate(DatagramPacket packet) throws IOException {
        String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.US_ASCII);
        // The -1 limit keeps trailing empty strings, so the blank line that ends the headers is
        // still seen.
        String[] lines = text.split("\r?\n", -1);
        // Rejects replies of more than 64 lines and any status line other than HTTP/1.0 or
        // HTTP/1.1 200.
        if (lines.length > 64 || !lines[0].matches("HTTP/1\\.[01] 200(?: .*)?")) return null;
        Map<String, String> headers = new HashMap<>();
        // Header parsing ends at the first empty line; anything after it is ignored.
        for (int index = 1; index < lines.length && !lines[index].isEmpty(); index++) {
            int colon = lines[index].indexOf(':');
            // Rejects a line with no name before the colon, a line longer than 2200 characters, or
            // a folded continuation line that starts with whitespace.
            if (colon <= 0 || lines[index].length() > 2200 || Character.isWhitespace(lines[index].charAt(0))) return null;
            // Header names are lower-cased with Locale.ROOT, so ST, st and St all match.
            String key = lines[index].substring(0, colon).toLowerCase(Locale.ROOT);
            String value = lines[index].substring(colon + 1).trim();
            if (headers.put(key, value) != null) return null; // duplicate SSDP headers are ambiguous
        }
        String searchTarget = headers.get("st");
        String usn = headers.get("usn");
        // ST may be MediaRenderer or AVTransport of any valid version, and a USN is required.
        if ((!versioned(searchTarget, MEDIA_RENDERER) && !versioned(searchTarget, AV_TRANSPORT)) || usn == null) return null;
        // For example "uuid:abc-1::urn:schemas-upnp-org:device:MediaRenderer:1" gives
        // "uuid:abc-1"; a USN without "::" is used whole.
        String udn = usn.split("::", 2)[0];
        // Requires the uuid: prefix followed by 2 to 181 allowed characters, starting with a
        // letter or digit.
        if (!udn.matches("uuid:[A-Za-z0-9][A-Za-z0-9._:-]{1,180}")) return null;
        URI location = DlnaNetwork.endpoint(headers.get("location"), null, packet.getAddress());
        return new Candidate(udn, packet.getAddress(), location);
    }

    /**
     * Returns null when the description is not a usable renderer; IOExceptions from fetching or
     * parsing propagate and discoverNow skips the candidate.
     */
    private Device verify(Candidate candidate, long deadline) throws IOException {
        Element root = getXml(candidate.location, deadline).getDocumentElement();
        if (!"root".equals(root.getLocalName()) || !DEVICE_NS.equals(root.getNamespaceURI())) return null;
        String urlBase = DlnaXml.text(root, DEVICE_NS, "URLBase", 2048, false);
        // A non-empty URLBase replaces the description location as the base for relative service
        // URLs.
        URI base = urlBase.isEmpty() ? candidate.location : DlnaNetwork.endpoint(urlBase, candidate.location, candidate.peer);
        Element deviceRoot = DlnaXml.child(root, DEVICE_NS, "device");
        if (deviceRoot == null) return null;
        // Searches the device tree for a MediaRenderer whose UDN equals the one from the SSDP
        // reply.
        Element renderer = findRenderer(deviceRoot, candidate.id, 0);
        if (renderer == null) return null; // the renderer must carry the advertised UDN
        Element services = DlnaXml.child(renderer, DEVICE_NS, "serviceList");
        if (services == null) return null;
        List<Element> advertised = DlnaXml.children(services, DEVICE_NS, "service");
        Service transport = null;
        for (Element item : advertised) {
            String type = DlnaXml.text(item, DEVICE_NS, "serviceType", 160, true);
            if (!versioned(type, AV_TRANSPORT)) continue;
            // An IOException from this service's SCPD ends verification of the whole candidate.
            Service candidateService = verifyService(item, type, base, candidate.peer, deadline);
            if (candidateService.actions.contains("SetAVTransportURI")
                    && candidateService.actions.contains("Play")
                    && candidateService.actions.contains("GetTransportInfo")) {
                transport = candidateService;
                break; // first AVTransport offering the required actions
            }
        }
        if (transport == null) return null;
        boolean volume = false;
        for (Element item : advertised) {
            // Optional RenderingControl checks are skipped once fewer than 150 ms remain, and
            // their errors are ignored, so they never cost the device.
            if (System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(150) >= deadline) break;
            try {
                String type = DlnaXml.text(item, DEVICE_NS, "serviceType", 160, true);
                if (!versioned(type, RENDERING_CONTROL)) continue;
                Service service = verifyService(item, type, base, candidate.peer, deadline);
                volume = service.actions.contains("GetVolume") && service.actions.contains("SetVolume");
            } catch (IOException ignored) { }
        }
        return new Device(owner, candidate.peer, candidate.id,
                DlnaXml.text(renderer, DEVICE_NS, "friendlyName", 128, true),
                DlnaXml.text(renderer, DEVICE_NS, "manufacturer", 128, false),
                DlnaXml.text(renderer, DEVICE_NS, "modelName", 128, false), transport, volume);
    }

    /**
     * Builds both URLs with DlnaNetwork.endpoint from the base and the peer address, then reads
     * the advertised actions from the fetched SCPD.
     */
    private Service verifyService(Element root, String type, URI base, InetAddress peer, long deadline) throws IOException {
        URI control = DlnaNetwork.endpoint(DlnaXml.text(root, DEVICE_NS, "controlURL", 2048, true), base, peer);
        URI scpd = DlnaNetwork.endpoint(DlnaXml.text(root, DEVICE_NS, "SCPDURL", 2048, true), base, peer);
        return new Service(type, control, readActions(getXml(scpd, deadline)));
    }

    /**
     * Depth-first search in document order that returns the first matching device; the UDN
     * comparison ignores case.
     */
    private Element findRenderer(Element device, String udn, int depth) throws IOException {
        // Descriptions nested more than eight levels deep throw, so such a candidate is skipped.
        if (depth > 8) throw new IOException("Too many nested TV devices");
        String type = DlnaXml.text(device, DEVICE_NS, "deviceType", 160, true);
        String deviceUdn = DlnaXml.text(device, DEVICE_NS, "UDN", 192, true);
        if (versioned(type, MEDIA_RENDERER) && udn.equalsIgnoreCase(deviceUdn)) return device;
        Element children = DlnaXml.child(device, DEVICE_NS, "deviceList");
        if (children == null) return null;
        for (Element child : DlnaXml.children(children, DEVICE_NS, "device")) {
            Element found = findRenderer(child, udn, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    private Set<String> readActions(Document document) throws IOException {
        Element root = document.getDocumentElement();
        if (!"scpd".equals(root.getLocalName()) || !SERVICE_NS.equals(root.getNamespaceURI())) {
            throw new IOException("Invalid TV service description");
        }
        Element list = DlnaXml.child(root, SERVICE_NS, "actionList");
        if (list == null) throw new IOException("TV service has no advertised actions");
        Set<String> actions = new HashSet<>();
        for (Element action : DlnaXml.children(list, SERVICE_NS, "action")) {
            String name = DlnaXml.text(action, SERVICE_NS, "name", 64, true);
            // Names must start with a letter and use only letters, digits or underscores. A
            // repeated name makes add() return false, and more than 128 actions also rejects the
            // whole description.
            if (!name.matches("[A-Za-z][A-Za-z0-9_]{0,63}") || !actions.add(name) || actions.size() > 128) {
                throw new IOException("Invalid TV service actions");
            }
        }
        return Collections.unmodifiableSet(actions);
    }

    private Document getXml(URI resource, long deadline) throws IOException {
        DlnaNetwork.Response response = DlnaNetwork.request(resource, null, null, deadline, activeHttp);
        // Only HTTP 200 is accepted for device and service descriptions.
        if (response.code != 200) throw new IOException("TV description request failed");
        return DlnaXml.parse(response.body);
    }

    private Element soap(Service service, String action, String arguments, long deadline) throws IOException {
        // Checked before any network traffic, so an unadvertised action never reaches the TV.
        if (!service.actions.contains(action)) {
            throw new DlnaException("UNSUPPORTED_ACTION", "This TV does not advertise the requested control");
        }
        // The action element uses the full versioned service type as its namespace, matching the
        // namespace checked on the response below.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"" + SOAP_NS + "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + service.type + "\">" + arguments
                + "</u:" + action + "></s:Body></s:Envelope>";
        DlnaNetwork.Response response;
        try {
            // The second argument has the UPnP SOAPACTION form serviceType#action.
            response = DlnaNetwork.request(service.control, service.type + '#' + action,
                    body.getBytes(StandardCharsets.UTF_8), deadline, activeHttp);
        } catch (IOException network) {
            // Every transport failure becomes NETWORK_ERROR; the underlying message is not passed
            // on.
            throw new DlnaException("NETWORK_ERROR", "Could not reach the TV; check its network connection");
        }
        Document document;
        try { document = DlnaXml.parse(response.body); }
        catch (IOException malformed) { throw new DlnaException("INVALID_RESPONSE", "TV returned an invalid control response"); }
        Element envelope = document.getDocumentElement();
        if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI())) {
            throw new DlnaException("INVALID_RESPONSE", "TV returned an invalid control response");
        }
        Element responseBody = DlnaXml.child(envelope, SOAP_NS, "Body");
        if (responseBody == null) {
            throw new DlnaException("INVALID_RESPONSE", "TV control response has no body");
        }
        // Faults are checked before the HTTP status because UPnP returns faults with HTTP 500, so
        // a fault yields TV_REJECTED with its code instead of HTTP_ERROR.
        Element fault = DlnaXml.child(responseBody, SOAP_NS, "Fault");
        if (fault != null) {
            int code = 0;
            // SOAP 1.1 detail is usually unqualified, so plainChild also accepts it without a
            // namespace.
            Element detail = plainChild(fault, "detail");
            Element upnp = detail == null ? null : DlnaXml.child(detail, CONTROL_NS, "UPnPError");
            if (upnp != null) {
                String value = DlnaXml.text(upnp, CONTROL_NS, "errorCode", 8, false);
                // Only 1-6 digits are parsed; for "701" the message ends "(UPnP 701)", and a
                // missing or odd code leaves 0 with no suffix.
                if (value.matches("[0-9]{1,6}")) code = Integer.parseInt(value);
            }
            throw new DlnaException("TV_REJECTED", "TV rejected the request"
                    + (code > 0 ? " (UPnP " + code + ')' : ""), code);
        }
        if (response.code != 200) {
            throw new DlnaException("HTTP_ERROR", "TV control request failed (HTTP " + response.code + ')');
        }
        // The reply must contain, for example, PlayResponse in the service type namespace, or the
        // action counts as not acknowledged.
        Element realAction = DlnaXml.child(responseBody, service.type, action + "Response");
        if (realAction == null) {
            throw new DlnaException("INVALID_RESPONSE", "TV did not acknowledge the requested action");
        }
        return realAction;
    }

    /**
     * Accepts children with no namespace, an empty one or the parent's; a second match throws, and
     * no match returns null.
     */
    private static Element plainChild(Element parent, String name) throws IOException {
        Element result = null;
        Node child = parent.getFirstChild();
        while (child != null) {
            if (child instanceof Element && name.equals(child.getLocalName())) {
                String namespace = child.getNamespaceURI();
                if (namespace == null || namespace.isEmpty() || namespace.equals(parent.getNamespaceURI())) {
                    if (result != null) throw new IOException("Duplicate TV response field");
                    result = (Element) child;
                }
            }
            child = child.getNextSibling();
        }
        return result;
    }

    /**
     * Returns the trimmed text, which must be non-empty and at most limit characters long.
     */
    private static String responseText(Element parent, String name, int limit) throws IOException {
        Element element = plainChild(parent, name);
        if (element == null) throw new DlnaException("INVALID_RESPONSE", "TV playback status is incomplete");
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            // A status value must be plain text without nested elements.
            if (child instanceof Element) {
                throw new DlnaException("INVALID_RESPONSE", "TV playback status is invalid");
            }
        }
        String text = element.getTextContent().trim();
        if (text.isEmpty() || text.length() > limit) {
            throw new DlnaException("INVALID_RESPONSE", "TV playback status is invalid");
        }
        return text;
    }

    private void requireDevice(Device device) throws IOException {
        // Reference comparison against this instance's token; the network check below calls
        // networks() again on every operation.
        if (device == null || device.owner != owner) {
            throw new DlnaException("UNKNOWN_DEVICE", "Select a TV found by this controller");
        }
        // The TV must still be a peer on one of the current local networks.
        if (!networkScope.allows(device.address, networkScope.networks())) {
            throw new DlnaException("NETWORK_CHANGED", "Reconnect to the TV's local network and search again");
        }
    }

    /**
     * Checks the closed flag before queuing, and registers the future in pending before execute so
     * close() can fail it even while it waits in the queue.
     */
    private <T> CompletableFuture<T> submit(Operation<T> operation) {
        CompletableFuture<T> future = new CompletableFuture<>();
        if (closed.get()) {
            future.completeExceptionally(new DlnaException("CLOSED", "TV controller is closed"));
            return future;
        }
        pending.add(future);
        try {
            executor.execute(() -> {
                try {
                    // Checked again on the worker, because close() may have run while the task
                    // waited in the queue.
                    if (closed.get()) throw new DlnaException("CLOSED", "TV controller is closed");
                    // A future cancelled while queued is never run.
                    if (!future.isCancelled()) future.complete(operation.run());
                } catch (Exception error) {
                    future.completeExceptionally(error);
                } finally {
                    pending.remove(future);
                }
            });
        } catch (RejectedExecutionException busy) {
            // The future was never queued, so it is removed from pending before it fails with
            // BUSY.
            pending.remove(future);
            future.completeExceptionally(new DlnaException("BUSY", "TV controller is busy; try again"));
        }
        return future;
    }

    @Override public void close() {
        // compareAndSet makes close idempotent; only the first call does the cleanup.
        if (!closed.compareAndSet(false, true)) return;
        // Sockets and the HTTP connection are closed first to unblock a running operation;
        // shutdownNow then interrupts the worker and drops queued tasks.
        for (MulticastSocket socket : activeSockets) socket.close();
        HttpURLConnection connection = activeHttp.getAndSet(null);
        if (connection != null) connection.disconnect();
        executor.shutdownNow();
        for (CompletableFuture<?> operation : pending) {
            // completeExceptionally has no effect on futures that have already finished, so
            // completed results are kept.
            operation.completeExceptionally(new DlnaException("CLOSED", "TV controller is closed"));
        }
        pending.clear();
    }

    /**
     * For example "urn:schemas-upnp-org:service:AVTransport:2" passes, while ":0", ":01" or
     * ":1000" fail.
     */
    private static boolean versioned(String actual, String prefix) {
        return actual != null && actual.startsWith(prefix)
                && actual.substring(prefix.length()).matches("[1-9][0-9]{0,2}");
    }

    /**
     * Deadlines use System.nanoTime, so they are monotonic and are only compared with later
     * nanoTime values.
     */
    private static long deadline(int timeoutMillis) {
        return System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
    }

    private interface Operation<T> { T run() throws Exception; }

    /**
     * Extends IOException so it passes through the IOException-declaring methods, and callers can
     * tell failures apart by code.
     */
    public static final class DlnaException extends IOException {
        private static final long serialVersionUID = 1L;
        /** Stable application error code. */
        public final String code;
        /** Numeric UPnP error code when present; zero otherwise. */
        public final int upnpErrorCode;

        DlnaException(String code, String message) {
            this(code, message, 0);
        }

        DlnaException(String code, String message, int upnpErrorCode) {
            super(message);
            this.code = code;
            this.upnpErrorCode = upnpErrorCode;
        }
    }
}
