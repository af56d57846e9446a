/*
 * Stand-in for GeckoView (a browser engine that can't be had here). The extension's scripts do not
 * run: a host plays the extension's side by calling connect, which hands the app a Port as
 * connectNative would; what the app posts reaches the extension side's delegate, and deliver
 * passes the extension's messages to the app's delegate.
 */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtension {
    public final String id;
    public final String location;
    boolean allowedInPrivateBrowsing;
    private final Map<String, MessageDelegate> delegates = new HashMap<>();

    WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}
        default void onDisconnect(Port port) {}
    }

    public interface SessionController {
        void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp);
        MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp);
    }

    public static class MessageSender {
        public static final int ENV_TYPE_EXTENSION = 1;
        public static final int ENV_TYPE_CONTENT_SCRIPT = 2;
        public final WebExtension webExtension;
        public final GeckoSession session;
        public final String url;
        public final int environmentType;
        private final boolean topLevel;

        public MessageSender(WebExtension webExtension, GeckoSession session, String url, int environmentType, boolean topLevel) {
            this.webExtension = webExtension;
            this.session = session;
            this.url = url;
            this.environmentType = environmentType;
            this.topLevel = topLevel;
        }

        public boolean isTopLevel() { return topLevel; }
    }

    public static class Port {
        public final String name;
        public final MessageSender sender;
        private final PortDelegate extensionSide;
        private PortDelegate delegate;
        private boolean open = true;

        Port(String name, MessageSender sender, PortDelegate extensionSide) {
            this.name = name;
            this.sender = sender;
            this.extensionSide = extensionSide;
        }

        public void postMessage(org.json.JSONObject message) {
            if (open) extensionSide.onPortMessage(message, this);
        }

        public void setDelegate(PortDelegate delegate) { this.delegate = delegate; }

        public void disconnect() {
            if (!open) return;
            open = false;
            extensionSide.onDisconnect(this);
        }

        /** The extension side posts a message to the app. */
        public void deliver(Object message) {
            if (open && delegate != null) delegate.onPortMessage(message, this);
        }

        /** The extension side closes the port. */
        public void close() {
            if (!open) return;
            open = false;
            if (delegate != null) delegate.onDisconnect(this);
        }
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        if (delegate == null) delegates.remove(nativeApp);
        else delegates.put(nativeApp, delegate);
    }

    /**
     * Connects the extension's side to nativeApp from a background script (session null) or a
     * content script of session; returns null when the app registered no delegate for it.
     */
    public Port connect(String nativeApp, GeckoSession session, boolean topLevel, PortDelegate extensionSide) {
        MessageDelegate delegate = session == null ? delegates.get(nativeApp)
                : session.getWebExtensionController().getMessageDelegate(this, nativeApp);
        if (delegate == null) return null;
        Port port = new Port(nativeApp, new MessageSender(this, session, session == null ? location : session.getUri(),
                session == null ? MessageSender.ENV_TYPE_EXTENSION : MessageSender.ENV_TYPE_CONTENT_SCRIPT, topLevel), extensionSide);
        delegate.onConnect(port);
        return port;
    }
}
