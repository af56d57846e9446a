/*
 * Stand-in for GeckoView (a browser engine that can't be had here). A session remembers the URIs
 * it loads (and the flags of the last load), its history and its delegates, and tells the navigation and progress delegates when it
 * loads one; it fetches, parses and renders nothing. Prompt and permission types carry the fields
 * the app reads and build the responses it returns.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps history as an in-memory list with an index into it, and each load, reload or step back or
 * forward calls visit, which fires the delegates straight away, in one fixed order, on the
 * caller's thread; GeckoView instead loads pages in its engine and calls the delegates later, as
 * each page really starts, changes and finishes.
 */
public class GeckoSession {
    private final GeckoSessionSettings settings;
    private GeckoRuntime runtime;
    private boolean active;
    private boolean focused;
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private int lastLoadFlags;
    private final Map<String, WebExtension.MessageDelegate> messageDelegates = new HashMap<>();
    private final SessionAccessibility accessibility = new SessionAccessibility();
    private final SessionFinder finder = new SessionFinder();
    private GeckoDisplay display;
    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private MediaSession.Delegate mediaSessionDelegate;
    private ScrollDelegate scrollDelegate;

    public GeckoSession() { this(new GeckoSessionSettings()); }

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings == null ? new GeckoSessionSettings() : settings; }

    public GeckoSessionSettings getSettings() { return settings; }

    public void open(GeckoRuntime runtime) { this.runtime = runtime; }
    public boolean isOpen() { return runtime != null; }
    public void close() { runtime = null; }
    public GeckoRuntime getRuntime() { return runtime; }

    public void setActive(boolean active) { this.active = active; }
    public boolean isActive() { return active; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isFocused() { return focused; }

    /** The URI of the current history entry, or null before the first load. */
    public String getUri() { return index < 0 ? null : history.get(index); }

    public void loadUri(String uri) {
        if (navigationDelegate != null) {
            GeckoResult<AllowOrDeny> answer = navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
            if (answer != null && answer.poll() == AllowOrDeny.DENY) return;
        }
        lastLoadFlags = 0;
        while (history.size() > index + 1) history.remove(history.size() - 1);
        history.add(uri);
        index++;
        visit();
    }

    public void reload() { reload(0); }
    public static final int LOAD_FLAGS_BYPASS_CACHE = 1;
    /**
     * The flags are only stored for getLastLoadFlags, and the same visit callbacks run as for a
     * plain reload; in GeckoView, LOAD_FLAGS_BYPASS_CACHE makes the engine fetch the page again
     * instead of using its cache.
     */
    public void reload(int flags) {
        lastLoadFlags = flags;
        if (index >= 0) visit();
    }
    public int getLastLoadFlags() { return lastLoadFlags; }

    /**
     * No load is ever in progress here, so this reports a failed page stop whenever there is a
     * history entry, even after visit has already reported success; GeckoView halts a load that is
     * still running.
     */
    public void stop() {
        if (progressDelegate != null && index >= 0) progressDelegate.onPageStop(this, false);
    }

    public void goBack() { if (index > 0) { index--; visit(); } }
    public void goForward() { if (index + 1 < history.size()) { index++; visit(); } }

    private void visit() {
        String uri = history.get(index);
        if (progressDelegate != null) progressDelegate.onPageStart(this, uri);
        if (navigationDelegate != null) {
            // Always passes an empty permission list and false for the user-gesture flag, whatever
            // the page is; GeckoView fills these in from the page's permissions and from how the
            // navigation began.
            navigationDelegate.onLocationChange(this, uri, new ArrayList<>(), false);
            navigationDelegate.onCanGoBack(this, index > 0);
            navigationDelegate.onCanGoForward(this, index + 1 < history.size());
        }
        // Passes the URI as the title; GeckoView passes the title of the loaded document.
        if (contentDelegate != null) contentDelegate.onTitleChange(this, uri);
        if (progressDelegate != null) {
            // Progress goes straight to 100 with no values in between, unlike GeckoView, which
            // reports progress step by step while the page loads.
            progressDelegate.onProgressChange(this, 100);
            progressDelegate.onPageStop(this, true);
        }
    }

    public GeckoDisplay acquireDisplay() {
        if (display != null) throw new IllegalStateException("display already acquired");
        return display = new GeckoDisplay(this);
    }

    public void releaseDisplay(GeckoDisplay display) {
        if (this.display != display) throw new IllegalArgumentException("not this session's display");
        this.display = null;
    }

    public SessionAccessibility getAccessibility() { return accessibility; }
    public SessionFinder getFinder() { return finder; }

    public WebExtension.SessionController getWebExtensionController() {
        return new WebExtension.SessionController() {
            @Override
            public void setMessageDelegate(WebExtension extension, WebExtension.MessageDelegate delegate, String nativeApp) {
                String key = extension.id + "\n" + nativeApp;
                if (delegate == null) messageDelegates.remove(key); else messageDelegates.put(key, delegate);
            }

            @Override
            public WebExtension.MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
                return messageDelegates.get(extension.id + "\n" + nativeApp);
            }
        };
    }

    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }
    public PromptDelegate getPromptDelegate() { return promptDelegate; }
    public void setPermissionDelegate(PermissionDelegate delegate) { permissionDelegate = delegate; }
    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }
    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setProgressDelegate(ProgressDelegate delegate) { progressDelegate = delegate; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setMediaSessionDelegate(MediaSession.Delegate delegate) { mediaSessionDelegate = delegate; }
    public MediaSession.Delegate getMediaSessionDelegate() { return mediaSessionDelegate; }
    public void setScrollDelegate(ScrollDelegate delegate) { scrollDelegate = delegate; }
    public ScrollDelegate getScrollDelegate() { return scrollDelegate; }

    public static class SessionAccessibility {
        private View view;
        public View getView() { return view; }
        public void setView(View view) { this.view = view; }
    }

    public static final int FINDER_FIND_BACKWARDS = 1;

    /** What a search found; this stand-in renders no page, so it finds nothing in it. */
    public static class FinderResult {
        public final boolean found = false;
        public final int current = 0;
        public final int total = 0;
        public final String searchString;
        public final int flags;
        FinderResult(String searchString, int flags) { this.searchString = searchString; this.flags = flags; }
    }

    /** Keeps the search it was asked for (a null string repeats it) until it is cleared. */
    public static class SessionFinder {
        private String searchString;
        public GeckoResult<FinderResult> find(String searchString, int flags) {
            if (searchString != null) this.searchString = searchString;
            return GeckoResult.fromValue(new FinderResult(this.searchString, flags));
        }
        public void clear() { searchString = null; }
    }

    public interface ScrollDelegate {
        default void onScrollChanged(GeckoSession session, int scrollX, int scrollY) {}
    }

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }

        class LoadRequest {
            public final String uri;
            public LoadRequest(String uri) { this.uri = uri; }
        }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
        default void onFullScreen(GeckoSession session, boolean fullScreen) {}
        default void onWebAppManifest(GeckoSession session, org.json.JSONObject manifest) {}
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;
        int PERMISSION_PERSISTENT_STORAGE = 2;
        int PERMISSION_XR = 3;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;
        int PERMISSION_TRACKING = 7;
        int PERMISSION_STORAGE_ACCESS = 8;

        interface Callback {
            default void grant() {}
            default void reject() {}
        }

        interface MediaCallback {
            default void grant(String video, String audio) {}
            default void grant(MediaSource video, MediaSource audio) {}
            default void reject() {}
        }

        class ContentPermission {
            public static final int VALUE_PROMPT = 3;
            public static final int VALUE_DENY = 2;
            public static final int VALUE_ALLOW = 1;
            public final String uri;
            public final int permission;
            public final boolean privateMode;

            public ContentPermission(String uri, int permission, boolean privateMode) {
                this.uri = uri;
                this.permission = permission;
                this.privateMode = privateMode;
            }
        }

        class MediaSource {
            public static final int SOURCE_CAMERA = 0;
            public static final int SOURCE_SCREEN = 1;
            public static final int SOURCE_MICROPHONE = 2;
            public static final int SOURCE_AUDIOCAPTURE = 3;
            public static final int SOURCE_OTHER = 4;
            public static final int TYPE_VIDEO = 0;
            public static final int TYPE_AUDIO = 1;
            public final String id;
            public final String name;
            public final int source;
            public final int type;

            public MediaSource(String id, String name, int source, int type) {
                this.id = id;
                this.name = name;
                this.source = source;
                this.type = type;
            }
        }

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) { callback.reject(); }
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) { return GeckoResult.fromValue(ContentPermission.VALUE_PROMPT); }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) { callback.reject(); }
    }

    public interface PromptDelegate {
        /** What a prompt answers: confirmed with a value, or dismissed. */
        class PromptResponse {
            public final BasePrompt prompt;
            public final Object value;

            PromptResponse(BasePrompt prompt, Object value) {
                this.prompt = prompt;
                this.value = value;
            }

            public boolean isDismissed() { return value == null; }
        }

        class BasePrompt {
            public final String id;
            public final String title;
            private boolean complete;

            protected BasePrompt(String id, String title) {
                this.id = id;
                this.title = title;
            }

            public boolean isComplete() { return complete; }

            protected PromptResponse answer(Object value) {
                if (complete) throw new IllegalStateException("prompt already answered");
                complete = true;
                return new PromptResponse(this, value);
            }

            public PromptResponse dismiss() { return answer(null); }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;
            public AlertPrompt(String id, String title, String message) { super(id, title); this.message = message; }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type { public static final int POSITIVE = 0; public static final int NEGATIVE = 2; }
            public final String message;
            public ButtonPrompt(String id, String title, String message) { super(id, title); this.message = message; }
            public PromptResponse confirm(int type) { return answer(type); }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;
            public TextPrompt(String id, String title, String message, String defaultValue) { super(id, title); this.message = message; this.defaultValue = defaultValue; }
            public PromptResponse confirm(String text) { return answer(text); }
        }

        class AuthPrompt extends BasePrompt {
            public static class AuthOptions {
                public final String username;
                public final String password;
                public final String uri;
                public AuthOptions(String uri, String username, String password) { this.uri = uri; this.username = username; this.password = password; }
            }
            public final String message;
            public final AuthOptions authOptions;
            public AuthPrompt(String id, String title, String message, AuthOptions authOptions) { super(id, title); this.message = message; this.authOptions = authOptions; }
            public PromptResponse confirm(String password) { return answer(new String[] {password}); }
            public PromptResponse confirm(String username, String password) { return answer(new String[] {username, password}); }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type { public static final int MENU = 1; public static final int SINGLE = 2; public static final int MULTIPLE = 3; }
            public static class Choice {
                public final String id;
                public final String label;
                public final Choice[] items;
                public final boolean separator;
                public final boolean disabled;
                public final boolean selected;
                public Choice(String id, String label, Choice[] items, boolean separator, boolean disabled, boolean selected) {
                    this.id = id; this.label = label; this.items = items; this.separator = separator; this.disabled = disabled; this.selected = selected;
                }
            }
            public final String message;
            public final int type;
            public final Choice[] choices;
            public ChoicePrompt(String id, String title, String message, int type, Choice[] choices) { super(id, title); this.message = message; this.type = type; this.choices = choices; }
            public PromptResponse confirm(String selectedId) { return answer(new String[] {selectedId}); }
            public PromptResponse confirm(String[] selectedIds) { return answer(selectedIds); }
        }

        class DateTimePrompt extends BasePrompt {
            public static class Type { public static final int DATE = 1; public static final int MONTH = 2; public static final int WEEK = 3; public static final int TIME = 4; public static final int DATETIME_LOCAL = 5; }
            public final int type;
            public final String defaultValue;
            public final String minValue;
            public final String maxValue;
            public DateTimePrompt(String id, String title, int type, String defaultValue, String minValue, String maxValue) {
                super(id, title); this.type = type; this.defaultValue = defaultValue; this.minValue = minValue; this.maxValue = maxValue;
            }
            public PromptResponse confirm(String datetime) { return answer(datetime); }
        }

        class ColorPrompt extends BasePrompt {
            public final String defaultValue;
            public ColorPrompt(String id, String title, String defaultValue) { super(id, title); this.defaultValue = defaultValue; }
            public PromptResponse confirm(String color) { return answer(color); }
        }

        class FilePrompt extends BasePrompt {
            public static class Type { public static final int SINGLE = 1; public static final int MULTIPLE = 2; public static final int FOLDER = 3; }
            public final int type;
            public final String[] mimeTypes;
            public FilePrompt(String id, String title, int type, String[] mimeTypes) { super(id, title); this.type = type; this.mimeTypes = mimeTypes; }
            public PromptResponse confirm(Context context, Uri uri) { return answer(new Uri[] {uri}); }
            public PromptResponse confirm(Context context, Uri[] uris) { return answer(uris); }
        }

        class PopupPrompt extends BasePrompt {
            public final String targetUri;
            public PopupPrompt(String id, String title, String targetUri) { super(id, title); this.targetUri = targetUri; }
            public PromptResponse confirm(AllowOrDeny response) { return answer(response); }
        }

        class BeforeUnloadPrompt extends BasePrompt {
            public BeforeUnloadPrompt(String id, String title) { super(id, title); }
            public PromptResponse confirm(AllowOrDeny allowOrDeny) { return answer(allowOrDeny); }
        }

        class RepostConfirmPrompt extends BasePrompt {
            public RepostConfirmPrompt(String id, String title) { super(id, title); }
            public PromptResponse confirm(AllowOrDeny allowOrDeny) { return answer(allowOrDeny); }
        }

        class SharePrompt extends BasePrompt {
            public static class Result { public static final int SUCCESS = 0; public static final int FAILURE = 1; public static final int ABORT = 2; }
            public final String text;
            public final String uri;
            public SharePrompt(String id, String title, String text, String uri) { super(id, title); this.text = text; this.uri = uri; }
            public PromptResponse confirm(int response) { return answer(response); }
        }

        class AutocompleteRequest<T extends Autocomplete.Option<?>> extends BasePrompt {
            public final T[] options;
            public AutocompleteRequest(String id, T[] options) { super(id, null); this.options = options; }
            public PromptResponse confirm(Autocomplete.Option<?> selection) { return answer(selection); }
        }

        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session, DateTimePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onColorPrompt(GeckoSession session, ColorPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onRepostConfirmPrompt(GeckoSession session, RepostConfirmPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onSharePrompt(GeckoSession session, SharePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onLoginSave(GeckoSession session, AutocompleteRequest<Autocomplete.LoginSaveOption> request) { return null; }
        default GeckoResult<PromptResponse> onLoginSelect(GeckoSession session, AutocompleteRequest<Autocomplete.LoginSelectOption> request) { return null; }
    }
}
