/*
 * Makes the phone act as a Bluetooth HID keyboard, mouse and media-key device for a paired host,
 * using Android's HID Device profile. start requests the profile proxy asynchronously, then
 * registers an SDP record and a callback bound to the current generation. Proxy callbacks, HID
 * callbacks and timeouts all run on the main looper, and each drops itself once the generation has
 * moved on. Connection progress is tracked in peer, pending and selected, and every change goes
 * through emit, which also records state for refresh. Input methods send press/release report
 * pairs only while isConnected holds, and close tears everything down.
 */
package black.mouse.home.tv;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHidDevice;
import android.bluetooth.BluetoothHidDeviceAppSdpSettings;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BluetoothHidRemoteApi28 implements BluetoothTvRemote.Driver {

    /**
     * Report IDs passed to sendReport and matched in onGetReport; each one selects which
     * HidReports builder produces the payload.
     */
    private static final int KEYBOARD_ID = 1;
    private static final int MOUSE_ID = 2;
    private static final int MEDIA_ID = 3;

    private final Context context;
    private final BluetoothTvRemote.Listener listener;
    /**
     * Proxy callbacks, HID callbacks and timeouts are posted here, so they run on the main thread
     * rather than on whatever thread the system delivers them on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private BluetoothHidDevice hid;
    /**
     * Host that has reached STATE_CONNECTED; reports are only sent to this device.
     */
    private BluetoothDevice peer;
    /**
     * Host the HID callbacks follow; while it is set, connection events from other devices are
     * ignored.
     */
    private BluetoothDevice selected;
    /**
     * Host whose connection is still in progress; a disconnect of this device is reported as
     * FAILED rather than READY.
     */
    private BluetoothDevice pending;
    private boolean active;
    /**
     * Mirrors the last onAppStatusChanged value.
     */
    private boolean registered;
    // Bumped on every start and close so callbacks from an older session are ignored.
    private int generation;
    // Bumped on every connect, so only the latest attempt's timeout can report FAILED.
    private int attempt;
    /**
     * Last emitted state, re-sent by refresh and checked by the start watchdog.
     */
    private String state = "idle";

    BluetoothHidRemoteApi28(Context context, BluetoothTvRemote.Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void start() {
        // Closing first tears down any earlier proxy and registration and bumps generation, so a
        // repeated start never leaves the old session's callbacks live.
        close();
        if (Build.VERSION.SDK_INT < 28) {
            emit(BluetoothTvRemote.UNSUPPORTED);
            return;
        }
        // From API 31 the runtime BLUETOOTH_CONNECT permission is required for these profile
        // calls.
        if (Build.VERSION.SDK_INT >= 31
                && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            emit(BluetoothTvRemote.PERMISSION);
            return;
        }
        active = true;
        // Every callback and delayed task captures this ticket. Example: the first start runs
        // close (generation 1) and then takes ticket 2. A second start moves generation to 3 and
        // then 4, so callbacks still holding ticket 2 do nothing.
        int ticket = ++generation;
        try {
            BluetoothManager manager = context.getSystemService(BluetoothManager.class);
            adapter = manager == null ? null : manager.getAdapter();
            if (adapter == null) {
                emit(BluetoothTvRemote.UNSUPPORTED);
                return;
            }
            if (!adapter.isEnabled()) {
                emit(BluetoothTvRemote.DISABLED);
                return;
            }
            emit(BluetoothTvRemote.STARTING);
            // A false return means the proxy could not even be requested; otherwise the profile
            // arrives later through onServiceConnected.
            if (!adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profileId, BluetoothProfile profile) {
                    main.post(() -> {
                        // The proxy arrived after close or after a newer start, so it is closed at
                        // once instead of being kept.
                        if (!active || ticket != generation) {
                            if (adapter != null) {
                                adapter.closeProfileProxy(
                                        BluetoothProfile.HID_DEVICE,
                                        profile);
                            }
                            return;
                        }
                        if (!(profile instanceof BluetoothHidDevice)) {
                            emit(BluetoothTvRemote.UNSUPPORTED);
                            return;
                        }
                        hid = (BluetoothHidDevice) profile;
                        try {
                            BluetoothHidDeviceAppSdpSettings sdp =
                                    new BluetoothHidDeviceAppSdpSettings(
                                            "Mouse TV Remote",
                                            "Mouse keyboard and air mouse",
                                            "Mouse",
                                            BluetoothHidDevice.SUBCLASS1_COMBO,
                                            HidReports.descriptor());
                            // Null QoS settings are passed for both directions, and the executor
                            // posts callbacks onto the main handler. A true return only means the
                            // request was accepted; registration is confirmed later in
                            // onAppStatusChanged.
                            if (!hid.registerApp(
                                    sdp,
                                    null,
                                    null,
                                    command -> main.post(command),
                                    callback(ticket))) {
                                emit(BluetoothTvRemote.UNAVAILABLE);
                            }
                        } catch (SecurityException e) {
                            emit(BluetoothTvRemote.PERMISSION);
                        } catch (RuntimeException e) {
                            emit(BluetoothTvRemote.UNAVAILABLE);
                        }
                    });
                }

                @Override
                public void onServiceDisconnected(int profileId) {
                    main.post(() -> {
                        // Only the current session reacts; its connection fields are cleared
                        // because the proxy is gone.
                        if (active && ticket == generation) {
                            hid = null;
                            registered = false;
                            peer = null;
                            selected = null;
                            pending = null;
                            emit(BluetoothTvRemote.DISCONNECTED);
                        }
                    });
                }
            }, BluetoothProfile.HID_DEVICE)) {
                emit(BluetoothTvRemote.UNSUPPORTED);
                return;
            }
            // Watchdog: if the app is still unregistered 10 seconds later and no other state has
            // been emitted since STARTING, report UNAVAILABLE. An intervening state such as
            // PERMISSION suppresses it.
            main.postDelayed(() -> {
                if (active && ticket == generation && !registered
                        && BluetoothTvRemote.STARTING.equals(state)) {
                    emit(BluetoothTvRemote.UNAVAILABLE);
                }
            }, 10000);
        } catch (SecurityException e) {
            emit(BluetoothTvRemote.PERMISSION);
        } catch (RuntimeException e) {
            emit(BluetoothTvRemote.UNAVAILABLE);
        }
    }

    /**
     * Builds the HID callback for one session; every handler first checks current(), so callbacks
     * from a stale registration are ignored.
     */
    private BluetoothHidDevice.Callback callback(int ticket) {
        return new BluetoothHidDevice.Callback() {
            private boolean current() {
                return active && ticket == generation;
            }

            @Override
            public void onAppStatusChanged(BluetoothDevice ignored, boolean registered) {
                if (!current()) {
                    return;
                }
                // The parameter shadows the field, so the outer instance is named explicitly.
                BluetoothHidRemoteApi28.this.registered = registered;
                if (!registered) {
                    peer = null;
                    selected = null;
                    pending = null;
                    emit(BluetoothTvRemote.UNAVAILABLE);
                } else {
                    // On (re)registration the known connection progress is reported: a connected
                    // peer gives CONNECTED, a pending host gives CONNECTING, and otherwise READY.
                    emit(peer != null
                            ? BluetoothTvRemote.CONNECTED
                            : pending != null
                            ? BluetoothTvRemote.CONNECTING
                            : BluetoothTvRemote.READY);
                }
            }

            @Override
            public void onConnectionStateChanged(BluetoothDevice device, int connectionState) {
                if (!current() || device == null) {
                    return;
                }
                // With nothing selected, any host that connects or starts connecting becomes
                // selected, which lets a host start the connection itself.
                if (selected != null && !selected.equals(device)) {
                    return;
                }
                if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                    selected = device;
                    pending = null;
                    peer = device;
                    emit(BluetoothTvRemote.CONNECTED);
                } else if (connectionState == BluetoothProfile.STATE_CONNECTING) {
                    selected = device;
                    pending = device;
                    emit(BluetoothTvRemote.CONNECTING);
                } else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Losing the still-pending host counts as a failed attempt, while losing an
                    // established peer returns to READY. selected is kept, so events from other
                    // hosts stay ignored.
                    boolean failed = pending != null && pending.equals(device);
                    peer = null;
                    pending = null;
                    emit(!registered
                            ? BluetoothTvRemote.DISCONNECTED
                            : failed
                            ? BluetoothTvRemote.FAILED
                            : BluetoothTvRemote.READY);
                }
            }

            @Override
            public void onGetReport(
                    BluetoothDevice device,
                    byte type,
                    byte id,
                    int bufferSize) {
                if (!current() || hid == null) {
                    return;
                }
                try {
                    // Only input-report reads are answered, with the idle report that the
                    // zero-argument builders produce for that ID. Unknown IDs get INVALID_RPT_ID.
                    if (type != BluetoothHidDevice.REPORT_TYPE_INPUT) {
                        hid.reportError(device, BluetoothHidDevice.ERROR_RSP_UNSUPPORTED_REQ);
                        return;
                    }
                    byte[] report = id == KEYBOARD_ID
                            ? HidReports.keyboard(0)
                            : id == MOUSE_ID
                            ? HidReports.mouse(0, 0, 0, 0)
                            : id == MEDIA_ID ? HidReports.consumer(0) : null;
                    if (report == null) {
                        hid.reportError(device, BluetoothHidDevice.ERROR_RSP_INVALID_RPT_ID);
                    } else {
                        hid.replyReport(device, type, id, report);
                    }
                } catch (SecurityException e) {
                    emit(BluetoothTvRemote.PERMISSION);
                }
            }

            @Override
            public void onSetReport(
                    BluetoothDevice device,
                    byte type,
                    byte id,
                    byte[] data) {
                if (!current() || hid == null) {
                    return;
                }
                try {
                    // Every set-report request is refused.
                    hid.reportError(device, BluetoothHidDevice.ERROR_RSP_UNSUPPORTED_REQ);
                } catch (SecurityException e) {
                    emit(BluetoothTvRemote.PERMISSION);
                }
            }

            @Override
            public void onVirtualCableUnplug(BluetoothDevice device) {
                // An unplug from the selected host, or from any host when none is selected, clears
                // the selection so another host can be chosen. The app stays registered, hence
                // READY.
                if (!current() || selected != null && !selected.equals(device)) {
                    return;
                }
                peer = null;
                selected = null;
                pending = null;
                emit(BluetoothTvRemote.READY);
            }
        };
    }

    @Override
    public boolean isConnected() {
        // report() relies on all four conditions before sending anything.
        return active && registered && peer != null && hid != null;
    }

    @Override
    public void refresh() {
        // Re-emits the stored state, which also re-reads the bonded-device list.
        emit(state);
    }

    @Override
    public void connect(BluetoothTvRemote.Device device) {
        if (!active || !registered || hid == null) {
            emit(BluetoothTvRemote.UNAVAILABLE);
            return;
        }
        // Captured so the timeout below is ignored after close, a restart or a later connect.
        int connectionTicket = generation;
        int attemptTicket = ++attempt;
        try {
            if (device.value.equals(peer)) {
                emit(BluetoothTvRemote.CONNECTED);
                return;
            }
            // Whatever host is connected or in progress is disconnected, so only one host is
            // attached. selected is switched first, so the callback for that disconnect is
            // filtered out by onConnectionStateChanged.
            BluetoothDevice previous = peer != null ? peer : pending;
            selected = device.value;
            pending = device.value;
            peer = null;
            emit(BluetoothTvRemote.CONNECTING);
            if (previous != null && !previous.equals(selected)) {
                hid.disconnect(previous);
            }
            if (!hid.connect(selected)) {
                pending = null;
                emit(BluetoothTvRemote.FAILED);
                return;
            }
            // 12-second timeout: fails only if this same device is still pending with no peer. A
            // later connect(), even to the same host, moves attempt on, so an older timeout
            // becomes a no-op.
            main.postDelayed(() -> {
                if (active && connectionTicket == generation && attemptTicket == attempt && peer == null
                        && device.value.equals(pending)) {
                    pending = null;
                    emit(BluetoothTvRemote.FAILED);
                }
            }, 12000);
        } catch (SecurityException e) {
            emit(BluetoothTvRemote.PERMISSION);
        } catch (RuntimeException e) {
            emit(BluetoothTvRemote.FAILED);
        }
    }

    @Override
    public boolean move(int dx, int dy) {
        return report(MOUSE_ID, HidReports.mouse(0, dx, dy, 0));
    }

    @Override
    public boolean scroll(int dy) {
        // dy is negated before it reaches HidReports.mouse; for example, scroll(3) passes -3 as
        // the fourth argument.
        return report(MOUSE_ID, HidReports.mouse(0, 0, 0, -dy));
    }

    @Override
    public boolean click() {
        // A press report is followed by a zero report as the release. Both are always sent, and
        // the result is true only if both succeed.
        boolean down = report(MOUSE_ID, HidReports.mouse(0x01, 0, 0, 0));
        boolean up = report(MOUSE_ID, HidReports.mouse(0, 0, 0, 0));
        return down && up;
    }

    @Override
    public boolean key(String action) {
        // A usage of 0 means the action has no keyboard usage, so it falls through to media and
        // key() also accepts consumer actions.
        int usage = HidReports.key(action);
        if (usage == 0) {
            return media(action);
        }
        boolean press = report(KEYBOARD_ID, HidReports.keyboard(usage));
        boolean release = report(KEYBOARD_ID, HidReports.keyboard(0));
        return press && release;
    }

    @Override
    public boolean media(String action) {
        int usage = HidReports.usage(action);
        // An unknown action sends nothing.
        if (usage == 0) {
            return false;
        }
        boolean press = report(MEDIA_ID, HidReports.consumer(usage));
        boolean release = report(MEDIA_ID, HidReports.consumer(0));
        return press && release;
    }

    /**
     * Returns sendReport's own result; exceptions are turned into PERMISSION or FAILED states and
     * a false result.
     */
    private boolean report(int id, byte[] value) {
        if (!isConnected()) {
            return false;
        }
        try {
            return hid.sendReport(peer, id, value);
        } catch (SecurityException e) {
            emit(BluetoothTvRemote.PERMISSION);
        } catch (RuntimeException e) {
            emit(BluetoothTvRemote.FAILED);
        }
        return false;
    }

    /**
     * The state is stored before notifying. Bonded devices are listed only while registered,
     * capped at 32 entries. A SecurityException leaves the list empty or partial, and the peer
     * label is empty when no host is connected.
     */
    private void emit(String value) {
        state = value;
        List<BluetoothTvRemote.Device> devices = new ArrayList<>();
        if (active && adapter != null && registered) {
            try {
                for (BluetoothDevice device : adapter.getBondedDevices()) {
                    if (devices.size() >= 32) {
                        break;
                    }
                    devices.add(new BluetoothTvRemote.Device(device));
                }
            } catch (SecurityException ignore) {
            }
        }
        listener.changed(value, peer == null ? "" : BluetoothTvRemote.label(peer),
                Collections.unmodifiableList(devices));
    }

    @Override
    public void close() {
        // Deactivating and bumping generation first turns every queued post and callback of this
        // session into a no-op.
        active = false;
        generation++;
        if (hid != null) {
            try {
                if (peer != null) {
                    // Sends the same zero reports that key() and click() use as releases before
                    // disconnecting.
                    hid.sendReport(peer, KEYBOARD_ID, HidReports.keyboard(0));
                    hid.sendReport(peer, MOUSE_ID, HidReports.mouse(0, 0, 0, 0));
                    hid.disconnect(peer);
                }
                // Also before onAppStatusChanged confirmed it: that confirmation is dropped once
                // generation has moved on, so the registration would stay live.
                hid.unregisterApp();
            } catch (RuntimeException ignore) {
            }
            try {
                if (adapter != null) {
                    adapter.closeProfileProxy(BluetoothProfile.HID_DEVICE, hid);
                }
            } catch (RuntimeException ignore) {
            }
        }
        hid = null;
        peer = null;
        selected = null;
        pending = null;
        registered = false;
    }
}
