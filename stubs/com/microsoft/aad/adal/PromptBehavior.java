package com.microsoft.aad.adal;

/**
 * Stand-in for ADAL's PromptBehavior (see AuthenticationContext).
 */
public enum PromptBehavior {
    Auto,
    FORCE_PROMPT
}
