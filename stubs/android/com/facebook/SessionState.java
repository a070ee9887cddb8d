package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: the states of a session.
 */
public enum SessionState
{
    /**
     * This lacks the SDK's CREATED_TOKEN_LOADED state.
     */
    CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened()
    {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed()
    {
        return this == CLOSED || this == CLOSED_LOGIN_FAILED;
    }
}
