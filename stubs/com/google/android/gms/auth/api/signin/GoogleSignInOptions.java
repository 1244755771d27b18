/*
 * Stand-in for Google Play services' GoogleSignInOptions
 * (com.google.android.gms.auth.api.signin.GoogleSignInOptions): the scopes sign-in asks for, and
 * the client ids that an id token and a server auth code are issued for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /**
     * Only the openid scope is requested here, whereas the default in Play services also asks for
     * the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder(null).requestScopes(new Scope("openid")).build();

    final Set<String> scopes;
    final String idTokenClientId;
    final String serverClientId;

    private GoogleSignInOptions(Builder builder) {
        scopes = builder.scopes;
        idTokenClientId = builder.idTokenClientId;
        serverClientId = builder.serverClientId;
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<String>();
        private String idTokenClientId;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            // A null argument starts an empty builder here, whereas the Play services builder
            // rejects null.
            if (options != null) {
                scopes.addAll(options.scopes);
                idTokenClientId = options.idTokenClientId;
                serverClientId = options.serverClientId;
            }
        }

        public Builder requestProfile() {
            scopes.add("profile");
            return this;
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestScopes(Scope scope) {
            scopes.add(scope.getScopeUri());
            return this;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestServerAuthCode(String clientId) {
            serverClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
