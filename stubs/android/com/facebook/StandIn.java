package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: what the stand-in holds. Its one
 * user (an id, first and last name, no email), the posts the app made to me/feed, and the app
 * requests that were sent to that user, which a test puts here as Facebook would.
 */
public final class StandIn
{
    static final String USER_ID = "100004242";
    static final String FIRST_NAME = "Sam";
    static final String LAST_NAME = "Lee";

    private static final List<Bundle> posts = new ArrayList<Bundle>();
    private static final Map<String, JSONObject> appRequests = new HashMap<String, JSONObject>();

    private StandIn() {}

    public static void toggleSession()
    {
        Session.toggle();
    }

    /** Holds an app request sent to the stand-in user, with its data string and sender. */
    public static synchronized void holdAppRequest(String requestId, String data, String fromId, String fromName)
    {
        try
        {
            appRequests.put(requestId, new JSONObject().put("id", requestId).put("data", data)
                    .put("from", new JSONObject().put("id", fromId).put("name", fromName)));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static synchronized boolean holdsAppRequest(String requestId)
    {
        return appRequests.containsKey(requestId);
    }

    /** The parameters of every post made to me/feed, oldest first. */
    public static synchronized List<Bundle> posts()
    {
        return new ArrayList<Bundle>(posts);
    }

    /** Answers a graph request from what the stand-in holds. */
    static synchronized Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method)
    {
        if (session == null || !session.isOpened())
            return new Response(null, new FacebookRequestError("no open session"));
        try
        {
            if (graphPath.equals("me") && method == HttpMethod.GET)
                return new Response(new GraphObjectImpl(new JSONObject().put("id", USER_ID)
                        .put("first_name", FIRST_NAME).put("last_name", LAST_NAME)), null);
            if (graphPath.equals("me/feed") && method == HttpMethod.POST)
            {
                posts.add(new Bundle(parameters));
                return new Response(new GraphObjectImpl(new JSONObject().put("id", USER_ID + "_" + posts.size())), null);
            }
            JSONObject appRequest = appRequests.get(graphPath);
            if (appRequest != null && method == HttpMethod.GET)
                return new Response(new GraphObjectImpl(appRequest), null);
            if (appRequest != null && method == HttpMethod.DELETE)
            {
                appRequests.remove(graphPath);
                return new Response(new GraphObjectImpl(new JSONObject().put("success", true)), null);
            }
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return new Response(null, new FacebookRequestError("unsupported request " + method + " " + graphPath));
    }
}
