package com.facebook;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: runs requests and calls their callbacks on the main
 * thread.
 */
public class RequestAsyncTask
{
    private final Request[] requests;

    public RequestAsyncTask(Request... requests)
    {
        this.requests = requests;
    }

    public RequestAsyncTask execute()
    {
        // Requests run on the main thread here, where the SDK runs them in the background.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                for (Request request : requests)
                    request.complete();
            }
        });
        return this;
    }
}
