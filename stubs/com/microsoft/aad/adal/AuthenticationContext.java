package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for ADAL's AuthenticationContext (sign-in service, not rebuilt): no network. It signs in
 * the user named by the system property "adal.user" (default tester@example.com; empty = the user
 * cancels) and hands back the token "stub-token:" + user. Callbacks arrive on the main looper.
 */
public class AuthenticationContext {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final TokenCache cache = new TokenCache();

    public AuthenticationContext(Context context, String authority, boolean validateAuthority) {
    }

    /**
     * With PromptBehavior.Auto a cached user signs in again silently; otherwise the setting decides.
     */
    public void acquireToken(Activity activity, String resource, String clientId, String redirectUri,
                             PromptBehavior prompt, final AuthenticationCallback<AuthenticationResult> callback) {
        String user = (prompt == PromptBehavior.Auto) ? cache.user : null;
        if (user == null) user = System.getProperty("adal.user", "tester@example.com");
        final String signedIn = user.isEmpty() ? null : user;
        cache.user = signedIn;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn == null) {
                    callback.onError(new AuthenticationException(ADALError.AUTH_FAILED_CANCELLED));
                } else {
                    callback.onSuccess(new AuthenticationResult("stub-token:" + signedIn, "stub-refresh:" + signedIn,
                            System.currentTimeMillis() + TOKEN_LIFETIME_MS, new UserInfo(signedIn, signedIn)));
                }
            }
        });
    }

    public TokenCache getCache() {
        return cache;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static class TokenCache {
        private volatile String user;

        public void removeAll() {
            user = null;
        }
    }
}
