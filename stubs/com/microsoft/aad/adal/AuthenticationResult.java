/*
 * Keeps only the tokens, expiry and user; ADAL's own results also carry more, such as an id token
 * and a tenant id.
 */
package com.microsoft.aad.adal;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for ADAL's AuthenticationResult (see AuthenticationContext). Plain fields, as
 * LoginInformation is stored through Gson.
 */
public class AuthenticationResult implements Serializable {
    private String accessToken;
    private String refreshToken;
    private long expiresOn;
    private UserInfo userInfo;

    AuthenticationResult(String accessToken, String refreshToken, long expiresOn, UserInfo userInfo) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresOn = expiresOn;
        this.userInfo = userInfo;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getExpiresOn() {
        return new Date(expiresOn);
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
