package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: a graph request,
 * answered by StandIn from what it holds; with no open session every request fails.
 */
public class Request
{
    public interface Callback
    {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback)
    {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response)
            {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    void complete()
    {
        Response response = StandIn.answer(session, graphPath, parameters, httpMethod);
        if (callback != null)
            callback.onCompleted(response);
    }

    /**
     * Unlike the SDK, which sends the request over HTTP from a background task, this makes no
     * network call: complete() is posted to the main looper and answered from StandIn.
     */
    public RequestAsyncTask executeAsync()
    {
        RequestAsyncTask task = new RequestAsyncTask(this);
        task.execute();
        return task;
    }

    public static RequestAsyncTask executeBatchAsync(Request... requests)
    {
        RequestAsyncTask task = new RequestAsyncTask(requests);
        task.execute();
        return task;
    }
}
