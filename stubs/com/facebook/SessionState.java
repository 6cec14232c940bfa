/* Stand-in for the Facebook SDK's SessionState. */
package com.facebook;

public enum SessionState {
    /**
     * Lacks the SDK's OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED.
     */
    CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, CLOSED
}
