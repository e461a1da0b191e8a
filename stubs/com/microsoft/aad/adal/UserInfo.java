package com.microsoft.aad.adal;

import java.io.Serializable;

/**
 * Stand-in for ADAL's UserInfo (see AuthenticationContext): both ids are the signed-in user's name.
 */
public class UserInfo implements Serializable {
    private String userId;
    private String displayableId;

    UserInfo(String userId, String displayableId) {
        this.userId = userId;
        this.displayableId = displayableId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayableId() {
        return displayableId;
    }
}
