package black.mouse.home.filter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.net.IDN;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.WebExtension;

public final class FilterController {
    private static final String ID = "mouse-filter@mouse.black";
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Long, GeckoResult<Void>> policies = new HashMap<>();
    private long revision = 0;
    private boolean ready = false;
    private int pageTop = 0;
    private int pageBottom = 0;
    private int pageWidth = 1;
    private String state = "Подготавливаем защиту";
    private volatile SharedPreferences prefs;
    private WebExtension installedExtension;
    private WebExtension.Port port;
    private GeckoResult<Void> installing;

    public FilterController(Context context) {
        this.context = context.getApplicationContext();
        setProfile("guest");
    }
    public WebExtension geometryExtension() { return installedExtension; }
    public void setProfile(String profile) {
        if (profile == null || profile.isEmpty() || profile.length() > 256 || profile.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException("Invalid filter profile");
        try {
            // Each profile gets its own preferences file, named after the SHA-256 of the profile
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(profile.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder("mouse-filter-policy-");
            for (byte v : digest) {
                name.append(String.format(Locale.ROOT, "%02x", v & 0xff));
            }
            prefs = context.getSharedPreferences(name.toString(), Context.MODE_PRIVATE);
        } catch (
                NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        if (ready) state = isEnabled() ? "Защита включена" : "Защита отключена";
        publish();
    }

    public boolean isEnabled() { return prefs.getBoolean("enabled", true); }

    public String status() { return state; }

    public void setEnabled(boolean enabled) {
        if (!prefs.edit().putBoolean("enabled", enabled).commit())
            throw new IllegalStateException("Не удалось сохранить настройку защиты");
        if (ready) state = enabled ? "Защита включена" : "Защита отключена";
        publish();
    }

    public boolean isSiteExcluded(String url) {
        String host = host(url);
        return !host.isEmpty() && hosts().contains(host);
    }

    public GeckoResult<Void> setSiteExcluded(String url, boolean excluded) {
        String host = host(url);
        if (host.isEmpty()) throw new IllegalArgumentException("Откройте сайт HTTP или HTTPS");
        Set<String> values = hosts();
        if (excluded) values.add(host);
        else values.remove(host);
        if (values.size() > 500)
            throw new IllegalStateException("Достигнут предел исключений");
        if (!prefs.edit().putStringSet("hosts", values).commit())
            throw new IllegalStateException("Не удалось сохранить исключение");
        GeckoResult<Void> result = new GeckoResult<>();
        publish(result);
        return result;
    }

    public GeckoResult<Void> install(GeckoRuntime runtime) {
        if (ready && port != null) {
            GeckoResult<Void> result = new GeckoResult<>();
            publish(result);
            return result;
        }
        if (installing != null) return installing;
        GeckoResult<Void> result = new GeckoResult<>();
        installing = result;
        main.postDelayed(() -> {
            if (!ready && installing == result) {
                state = "Защита не запустилась";
                installing = null;
                result.completeExceptionally(new IllegalStateException("Не удалось запустить защиту сайтов"));
            }
        }, 30000);
        runtime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/filter/", ID)
                .then(extension -> runtime.getWebExtensionController().setAllowedInPrivateBrowsing(extension, true))
                .accept(extension -> {
                    installedExtension = extension;
                    extension.setMessageDelegate(new WebExtension.MessageDelegate() {
                        @Override
                        public void onConnect(WebExtension.Port connected) {
                            if (connected.sender.session != null ||
                                    !ID.equals(connected.sender.webExtension.id)) {
                                connected.disconnect(); return;
                            }
                            port = connected;
                            connected.setDelegate(new WebExtension.PortDelegate() {
                                @Override
                                public void onPortMessage(Object raw, WebExtension.Port source) {
                                    if (source != port || !(raw instanceof JSONObject)) return;
                                    JSONObject message = (JSONObject) raw;
                                    String type = message.optString("type");
                                    if ("hello".equals(type)) {
                                        publish();
                                        publishPageInsets();
                                        return;
                                    }
                                    if ("ready".equals(type)) {
                                        long readyRevision = message.optLong("revision", -1);
                                        if (readyRevision < 1 || readyRevision > revision) return;
                                        if (readyRevision == revision) {
                                            ready = true;
                                            state = isEnabled() ? "Защита включена" : "Защита отключена";
                                            GeckoResult<Void> pending = installing;
                                            if (pending != null) { installing = null; pending.complete(null); }
                                        }
                                        GeckoResult<Void> policy = policies.remove(readyRevision);
                                        if (policy != null) policy.complete(null);
                                        return;
                                    }
                                    if ("updated".equals(type) && ready) {
                                        state = isEnabled() ? "Защита включена" : "Защита отключена";
                                        return;
                                    }
                                    if ("failed".equals(type)) {
                                        ready = false; state = "Защита не запустилась";
                                        failPolicies();
                                        GeckoResult<Void> pending = installing;
                                        if (pending != null) {
                                            installing = null;
                                            pending.completeExceptionally(new IllegalStateException(state));
                                        }
                                        return;
                                    }
                                    if ("update-failed".equals(type)) {
                                        state = "Работают сохранённые фильтры";
                                    }
                                }

                                @Override
                                public void onDisconnect(WebExtension.Port closed) {
                                    if (closed == port) { port = null; ready = false; failPolicies(); }
                                }
                            });
                            publish();
                            publishPageInsets();
                        }
                    }, "mouse_filters");
                }, error -> {
                    if (installing == result) {
                        installing = null; state = "Защита не запустилась";
                        result.completeExceptionally(error);
                    }
                });
        return result;
    }

    private Set<String> hosts() {
        return new HashSet<>(prefs.getStringSet("hosts", new HashSet<>()));
    }
    private void failPolicies() {
        List<GeckoResult<Void>> values = new ArrayList<>(policies.values());
        policies.clear();
        for (GeckoResult<Void> policy : values) {
            policy.completeExceptionally(new IllegalStateException(
                    "Не удалось применить настройку защиты. Попробуйте снова."));
        }
    }

    private void publish() { publish(null); }

    public void setPageInsets(int top, int bottom, int width) {
        if (top < 0 || bottom < 0 || width < 1 || top > 32768 ||
                bottom > 32768 || width > 32768 ||
                (pageTop == top && pageBottom == bottom && pageWidth == width)) return;
        pageTop = top; pageBottom = bottom; pageWidth = width; publishPageInsets();
    }
    private void publishPageInsets() {
        WebExtension.Port active = port;
        if (active == null) return;
        try {
            active.postMessage(new JSONObject().put("type", "page-insets")
                    .put("top", pageTop).put("bottom", pageBottom).put("width", pageWidth));
        } catch (Exception ignored) {}
    }

    private void publish(GeckoResult<Void> result) {
        Runnable operation = () -> {
            WebExtension.Port active = port;
            if (active == null) {
                if (result != null) result.completeExceptionally(
                        new IllegalStateException("Защита сайтов ещё не подключена"));
                return;
            }
            long nextRevision = ++revision;
            try {
                if (result != null) {
                    policies.put(nextRevision, result);
                    main.postDelayed(() -> {
                        GeckoResult<Void> pending = policies.remove(nextRevision);
                        if (pending != null) pending.completeExceptionally(
                                new IllegalStateException("Настройка защиты не подтверждена. Попробуйте снова."));
                    }, 10000);
                }
                active.postMessage(new JSONObject()
                        .put("type", "settings").put("revision", nextRevision)
                        .put("enabled", isEnabled()).put("hosts", new JSONArray(hosts())));
            } catch (Exception error) {
                if (result != null && policies.remove(nextRevision) != null)
                    result.completeExceptionally(error);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) operation.run();
        else main.post(operation);
    }

    static String host(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (!("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ||
                    uri.getUserInfo() != null) return "";
            String host = uri.getHost();
            if (host == null || host.isEmpty()) return "";
            return IDN.toASCII(host.toLowerCase(Locale.ROOT)
                    .replaceFirst("\\.$", "")).toLowerCase(Locale.ROOT);
        } catch (Exception ignored) { return ""; }
    }
}
