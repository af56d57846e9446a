/* Stand-in for GeckoView (a browser engine that can't be had here): the settings the app sets. */
package org.mozilla.geckoview;

public class GeckoRuntimeSettings {
    /**
     * Plain public fields stand where GeckoView exposes getters such as getJavaScriptEnabled().
     */
    public boolean javaScriptEnabled = true;
    public boolean remoteDebuggingEnabled;
    public boolean consoleOutput;
    public boolean loginAutofillEnabled = true;
    public String configFilePath;

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();
        public Builder javaScriptEnabled(boolean value) { settings.javaScriptEnabled = value; return this; }
        public Builder remoteDebuggingEnabled(boolean value) { settings.remoteDebuggingEnabled = value; return this; }
        public Builder consoleOutput(boolean value) { settings.consoleOutput = value; return this; }
        public Builder loginAutofillEnabled(boolean value) { settings.loginAutofillEnabled = value; return this; }
        public Builder configFilePath(String value) { settings.configFilePath = value; return this; }
        public GeckoRuntimeSettings build() { return settings; }
    }
}
