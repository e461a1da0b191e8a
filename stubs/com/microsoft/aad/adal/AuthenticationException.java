/*
 * Carries only an ADALError code, with the code's name as its message.
 */
package com.microsoft.aad.adal;

/**
 * Stand-in for ADAL's AuthenticationException (see AuthenticationContext).
 */
public class AuthenticationException extends Exception {
    private final ADALError code;

    public AuthenticationException(ADALError code) {
        super(code.name());
        this.code = code;
    }

    public ADALError getCode() {
        return code;
    }
}
