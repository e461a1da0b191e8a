package com.jalririx.playback.server;

import com.microsoft.aad.adal.AuthenticationResult;

import java.io.Serializable;
import java.util.Date;

/**
 * Class used to keep the user's login information
 *
 */
public class LoginInformation implements Serializable {
	
	/**
	 * Final field, so the token source never changes for this instance. A new login needs a new
	 * LoginInformation.
	 */
	private final AuthenticationResult authenticationResult_ADAL;
	private ServerCompany[] serverCompanies;
    private long lastLogin;

	/**
	 * Constructor used after successful login to server
     *
	 * AuthenticationResult is obtained from login to ADFS using ADAL
	 * ServerCompanies contain information of companies listed in the server
	 */
	public LoginInformation(AuthenticationResult authenticationResult_ADAL,
                            ServerCompany[] serverCompanies, long lastLogin) {
		super();
		this.authenticationResult_ADAL = authenticationResult_ADAL;
		this.serverCompanies = serverCompanies;
        this.lastLogin = lastLogin;
	}

	/**
	 * Constructor used to copy existing login information with a new last login time
	 *
	 */
	public LoginInformation(LoginInformation loginInformation, long lastLogin) {
		super();
		// Shares the AuthenticationResult and the companies array with the source object, not
		// copies of them. Only lastLogin differs.
		this.authenticationResult_ADAL = loginInformation.authenticationResult_ADAL;
		this.serverCompanies = loginInformation.serverCompanies;
        this.lastLogin = lastLogin;
	}

	/**
	 * These getters read straight from the ADAL result. The instance must have been built with a
	 * non-null AuthenticationResult, or they throw NullPointerException.
	 */
	public String getAccessToken() {
		return authenticationResult_ADAL.getAccessToken();
	}

	public String getRefreshToken() {
		return authenticationResult_ADAL.getRefreshToken();
	}

	public String getDisplayableId() {
		return authenticationResult_ADAL.getUserInfo().getDisplayableId();
	}

	/**
	 * The account RID is the ADAL user ID, not the displayable ID above.
	 */
	public String getAccountRid() {
		return authenticationResult_ADAL.getUserInfo().getUserId();
	}

	public ServerCompany[] getServerCompanies() {
		return serverCompanies;
	}

    public long getLastLogin() {
        return lastLogin;
    }

    /**
     * The expiration of token can be obtained from AuthenticationResult
     */
    public Date getExpiresOn() {
        return authenticationResult_ADAL.getExpiresOn();
    }

}
