/*
 * Receives the login flow's outcomes: refresh started, success with the ADAL result, or failure.
 */
package nl.belletor.adalauth;

import com.microsoft.aad.adal.AuthenticationResult;

public interface ActionAfterLogin {
    void actionOnRefreshingAccount();
    void actionOnLoginSuccess(AuthenticationResult result);
    void actionOnLoginFailure(Throwable error);

}
