package com.facebook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: the one session the app sees.
 * LoginButton opens it as one stand-in user and closes it again; the status callbacks that the
 * resumed UiLifecycleHelpers registered are told of every change, on the main thread.
 */
public class Session
{
    private static Session activeSession;
    private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    /**
     * A new session starts OPENED here; in the SDK it starts CREATED.
     */
    private SessionState state = SessionState.OPENED;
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

    /**
     * Callbacks are held for every session here; in the SDK each Session keeps its own.
     */
    static synchronized void addCallback(StatusCallback callback)
    {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    static synchronized void removeCallback(StatusCallback callback)
    {
        callbacks.remove(callback);
    }

    /** Opens a session for the stand-in user, or closes the open one. */
    static void toggle()
    {
        if (activeSession != null && activeSession.isOpened())
            activeSession.setState(SessionState.CLOSED);
        else
        {
            activeSession = new Session();
            activeSession.setState(SessionState.OPENED);
        }
    }

    private void setState(final SessionState newState)
    {
        state = newState;
        final List<StatusCallback> told;
        synchronized (Session.class)
        {
            told = new ArrayList<StatusCallback>(callbacks);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                for (StatusCallback callback : told)
                    callback.call(Session.this, newState, null);
            }
        });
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

    /** The stand-in user grants what is asked; the session reports its token updated. */
    public void requestNewPublishPermissions(NewPermissionsRequest request)
    {
        permissions.addAll(request.permissions);
        setState(SessionState.OPENED_TOKEN_UPDATED);
    }
}
