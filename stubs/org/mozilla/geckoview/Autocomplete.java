/* Stand-in for GeckoView (a browser engine that can't be had here): saved-login types. */
package org.mozilla.geckoview;

public class Autocomplete {
    public static class LoginEntry {
        public final String guid;
        public final String origin;
        public final String formActionOrigin;
        public final String httpRealm;
        public final String username;
        public final String password;

        LoginEntry(Builder builder) {
            guid = builder.guid;
            origin = builder.origin;
            formActionOrigin = builder.formActionOrigin;
            httpRealm = builder.httpRealm;
            username = builder.username;
            password = builder.password;
        }

        public static class Builder {
            private String guid, origin, formActionOrigin, httpRealm, username = "", password = "";
            public Builder guid(String value) { guid = value; return this; }
            public Builder origin(String value) { origin = value; return this; }
            public Builder formActionOrigin(String value) { formActionOrigin = value; return this; }
            public Builder httpRealm(String value) { httpRealm = value; return this; }
            public Builder username(String value) { username = value; return this; }
            public Builder password(String value) { password = value; return this; }
            public LoginEntry build() { return new LoginEntry(this); }
        }
    }

    public abstract static class Option<T> {
        public final T value;
        public final int hint;
        protected Option(T value, int hint) { this.value = value; this.hint = hint; }
    }

    public static class LoginSaveOption extends Option<LoginEntry> {
        public LoginSaveOption(LoginEntry value) { super(value, 0); }
    }

    public static class LoginSelectOption extends Option<LoginEntry> {
        public LoginSelectOption(LoginEntry value) { super(value, 0); }
        public LoginSelectOption(LoginEntry value, int hint) { super(value, hint); }
    }

    public interface StorageDelegate {
        default GeckoResult<LoginEntry[]> onLoginFetch(String domain) { return null; }
        default GeckoResult<LoginEntry[]> onLoginFetch() { return null; }
        default void onLoginSave(LoginEntry login) {}
    }
}
