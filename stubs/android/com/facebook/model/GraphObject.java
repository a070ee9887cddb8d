package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: a graph object.
 */
public interface GraphObject
{
    /**
     * This lacks the SDK's setProperty, removeProperty, cast and asMap.
     */
    Object getProperty(String propertyName);

    JSONObject getInnerJSONObject();
}
