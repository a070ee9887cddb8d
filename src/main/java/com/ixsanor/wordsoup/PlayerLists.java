/*
 * Serializable holder for two string lists: buddies and recent players.
 */
package com.ixsanor.wordsoup;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayerLists implements Serializable {
    private static final long serialVersionUID = -4083570411275917701L;
    
    public ArrayList<String> buddies;
    public ArrayList<String> recentPlayers;
}
