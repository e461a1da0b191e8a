package com.microsoft.aad.adal;

/**
 * Stand-in for ADAL's ADALError (see AuthenticationContext): only the code the app checks.
 */
public enum ADALError {
    AUTH_FAILED_CANCELLED
}
