/* Stand-in for GeckoView (a browser engine that can't be had here): installs built-in extensions by id. */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;

public class WebExtensionController {
    private final Map<String, WebExtension> installed = new HashMap<>();

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension extension = installed.get(id);
        if (extension == null) installed.put(id, extension = new WebExtension(uri, id));
        return GeckoResult.fromValue(extension);
    }

    public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension extension, boolean allowed) {
        extension.allowedInPrivateBrowsing = allowed;
        return GeckoResult.fromValue(extension);
    }

    /** Looks up an installed extension, as a host does to connect the extension's side of a port. */
    public WebExtension get(String id) { return installed.get(id); }
}
