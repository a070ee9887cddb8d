package com.facebook;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: the HTTP method of a graph request.
 */
public enum HttpMethod { GET, POST, DELETE }
