/* Stand-in for GeckoView (a browser engine that can't be had here): per-session settings. */
package org.mozilla.geckoview;

public class GeckoSessionSettings {
    private boolean usePrivateMode;

    public boolean getUsePrivateMode() { return usePrivateMode; }

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();
        public Builder usePrivateMode(boolean value) { settings.usePrivateMode = value; return this; }
        public GeckoSessionSettings build() { return settings; }
    }
}
