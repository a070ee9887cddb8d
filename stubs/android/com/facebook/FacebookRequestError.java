package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: why a request failed.
 */
public class FacebookRequestError
{
    private final String errorMessage;

    public FacebookRequestError(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
