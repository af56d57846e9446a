/*
 * Stand-in for GeckoView (a browser engine that can't be had here): one runtime holding its
 * settings, its web extensions and the login storage delegate. It runs no engine.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final Context context;
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController extensions = new WebExtensionController();
    private Autocomplete.StorageDelegate autocompleteStorageDelegate;

    protected GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context.getApplicationContext(), settings);
    }

    public GeckoRuntimeSettings getSettings() { return settings; }
    public WebExtensionController getWebExtensionController() { return extensions; }
    public void setAutocompleteStorageDelegate(Autocomplete.StorageDelegate delegate) { autocompleteStorageDelegate = delegate; }
    public Autocomplete.StorageDelegate getAutocompleteStorageDelegate() { return autocompleteStorageDelegate; }
}
