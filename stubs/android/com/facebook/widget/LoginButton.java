package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.StandIn;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: the login button. A click opens the
 * session as the stand-in user; a click on an open session closes it.
 */
public class LoginButton extends Button
{
    public LoginButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // The session toggles at once, with none of the SDK's login or logout dialogs.
                StandIn.toggleSession();
            }
        });
    }
}
