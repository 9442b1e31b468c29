/*
 * Stand-in for the Dropbox Android SDK's session. Sign-in is a plain stand-in (see AuthActivity);
 * the session is linked once it holds a token.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private String oauth2AccessToken;
    private AccessTokenPair accessTokenPair;

    /**
     * The key pair is ignored here, while the SDK's session keeps it.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    public boolean isLinked() {
        return oauth2AccessToken != null || accessTokenPair != null;
    }

    public void unlink() {
        oauth2AccessToken = null;
        accessTokenPair = null;
    }

    public void startOAuth2Authentication(Context context) {
        startAuthentication(context);
    }

    public void startAuthentication(Context context) {
        AuthActivity.accepted = false;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.accepted;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (!AuthActivity.accepted)
            throw new IllegalStateException("Not authenticated");
        AuthActivity.accepted = false;
        // The token is a random UUID instead of one issued by Dropbox's sign-in.
        oauth2AccessToken = UUID.randomUUID().toString();
    }

    public String getOAuth2AccessToken() {
        return oauth2AccessToken;
    }

    public AccessTokenPair getAccessTokenPair() {
        return accessTokenPair;
    }

    public void setOAuth2AccessToken(String token) {
        oauth2AccessToken = token;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        accessTokenPair = pair;
    }
}
