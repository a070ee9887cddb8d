package com.facebook.model;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: a user.
 */
public interface GraphUser extends GraphObject
{
    /**
     * This lacks the SDK's getName, getLink and other user getters.
     */
    String getId();

    String getFirstName();

    String getLastName();
}
