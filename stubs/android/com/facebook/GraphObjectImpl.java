package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: a graph object, or user, read
 * from its JSON.
 */
class GraphObjectImpl implements GraphUser
{
    private final JSONObject json;

    GraphObjectImpl(JSONObject json)
    {
        this.json = json;
    }

    public Object getProperty(String propertyName)
    {
        return json.opt(propertyName);
    }

    public JSONObject getInnerJSONObject()
    {
        return json;
    }

    public String getId()
    {
        return json.optString("id", null);
    }

    public String getFirstName()
    {
        return json.optString("first_name", null);
    }

    public String getLastName()
    {
        return json.optString("last_name", null);
    }
}
