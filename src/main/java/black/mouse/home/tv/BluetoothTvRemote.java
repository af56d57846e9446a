/*
 * Public facade the UI talks to: on API 28 and above it lazily creates the HID driver, and it
 * forwards each call to it. Calls made before start, or after close, do nothing or return false.
 * States reach the Listener as the string constants below, together with the connected host's
 * label and the bonded devices built by the driver.
 */
package black.mouse.home.tv;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import java.util.Collections;
import java.util.List;

/** Android 9+ Bluetooth HID keyboard, mouse and media remote. */
public final class BluetoothTvRemote implements AutoCloseable {

    /**
     * Every state passed to Listener.changed is one of these strings.
     */
    public static final String UNSUPPORTED = "unsupported";
    public static final String DISABLED = "disabled";
    public static final String DISCONNECTED = "disconnected";
    public static final String CONNECTING = "connecting";
    public static final String READY = "ready";
    public static final String CONNECTED = "connected";
    public static final String PERMISSION = "permission";
    public static final String FAILED = "failed";
    public static final String UNAVAILABLE = "unavailable";
    public static final String STARTING = "starting";

    public interface Listener {
        /**
         * peer is the connected host's label or an empty string; devices is unmodifiable and holds
         * at most 32 entries.
         */
        void changed(String state, String peer, List<Device> devices);
    }

    public static final class Device {
        public final String name;
        /**
         * Package-private, so only the driver sees the underlying BluetoothDevice.
         */
        final BluetoothDevice value;

        Device(BluetoothDevice value) {
            this.value = value;
            this.name = label(value);
        }
    }

    private final Context context;
    private final Listener listener;
    private Driver driver;

    public BluetoothTvRemote(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void start() {
        // Reported directly, without creating a driver.
        if (Build.VERSION.SDK_INT < 28) {
            listener.changed(UNSUPPORTED, "", Collections.emptyList());
            return;
        }
        // The driver is reused across starts; its start() closes the previous session itself.
        if (driver == null) {
            driver = new BluetoothHidRemoteApi28(context, listener);
        }
        driver.start();
    }

    public boolean isConnected() {
        return driver != null && driver.isConnected();
    }

    public void refresh() {
        if (driver != null) {
            driver.refresh();
        }
    }

    public void connect(Device device) {
        if (driver != null) {
            driver.connect(device);
        }
    }

    public boolean move(int dx, int dy) {
        return driver != null && driver.move(dx, dy);
    }

    public boolean scroll(int dy) {
        return driver != null && driver.scroll(dy);
    }

    public boolean click() {
        return driver != null && driver.click();
    }

    public boolean key(String action) {
        return driver != null && driver.key(action);
    }

    public boolean media(String action) {
        return driver != null && driver.media(action);
    }

    /**
     * Removes control characters, trims the name and caps it at 128 characters; for example
     * "\tTV\n" becomes "TV". A null, blank or unreadable name falls back to "Bluetooth".
     */
    static String label(BluetoothDevice device) {
        try {
            String value = device.getName();
            if (value != null) {
                value = value.replaceAll("[\\p{Cntrl}]", "").trim();
                if (!value.isEmpty()) {
                    return value.substring(0, Math.min(128, value.length()));
                }
            }
        } catch (SecurityException ignore) {
        }
        return "Bluetooth";
    }

    @Override
    public void close() {
        if (driver != null) {
            driver.close();
            // Dropping the driver means the next start builds a fresh one.
            driver = null;
        }
    }

    /**
     * Overrides close without a checked exception, so callers need no try/catch.
     */
    interface Driver extends AutoCloseable {
        void start();

        boolean isConnected();

        void refresh();

        void connect(Device device);

        boolean move(int dx, int dy);

        boolean scroll(int dy);

        boolean click();

        boolean key(String action);

        boolean media(String action);

        @Override
        void close();
    }
}
