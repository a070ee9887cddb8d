package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: the session the app sees.
 * No session is open; getActiveSession answers null.
 */
public class Session
{
    private static Session activeSession;

    private SessionState state = SessionState.CLOSED;
    private final List<String> permissions = new ArrayList<String>();

    public interface StatusCallback
    {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class NewPermissionsRequest
    {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions)
        {
            this.permissions = permissions;
        }
    }

    public static Session getActiveSession()
    {
        return activeSession;
    }

    public boolean isOpened()
    {
        return state.isOpened();
    }

    public SessionState getState()
    {
        return state;
    }

    public List<String> getPermissions()
    {
        return new ArrayList<String>(permissions);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request)
    {
        permissions.addAll(request.permissions);
    }
}
