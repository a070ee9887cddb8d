package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for the Facebook Android SDK 3.x, a sign-in service that is not rebuilt here: the login button. It opens no session.
 */
public class LoginButton extends Button
{
    public LoginButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
