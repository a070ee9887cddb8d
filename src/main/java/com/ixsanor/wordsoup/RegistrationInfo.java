/*
 * Serializable holder for a user's id, name, email, password and registration progress flags, all
 * stored as public fields.
 */
package com.ixsanor.wordsoup;

import java.io.Serializable;

public class RegistrationInfo implements Serializable
{
    private static final long serialVersionUID = -3501028042058232364L;
    
    public long userId;
    public String username;
    public String email;
    public String password;
    public boolean registrationSubmitted;
    public boolean registrationCompleted;
    public int ack;
}
