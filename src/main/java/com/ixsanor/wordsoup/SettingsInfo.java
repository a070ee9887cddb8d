/*
 * Serializable holder of user preferences, notification switches, timestamps, the coin balance and
 * a statistics map, all stored as public fields.
 */
package com.ixsanor.wordsoup;

import java.io.Serializable;
import java.util.HashMap;

public class SettingsInfo implements Serializable
{
    /**
     * A fixed serial version lets saved instances still deserialize after compatible field
     * changes.
     */
    private static final long serialVersionUID = 2943458922323822253L;
    
    public boolean playSfx;
    public boolean playMusic;
    public long lastCheck;
    public long lastCheckLocal;
    public boolean isAmazon;
    /**
     * The purchase and power-up dialogs display this value, and the power-up dialog subtracts one
     * from it when two power-ups are chosen.
     */
    public long coinBalance;
    public long lastDailyBonus;
    public String customLastName;
    public String customLastWords;
    public String languageCode;
    public int inviteSelectorIndex;
    public boolean notifyAwards;
    public boolean notifyVibrate;
    public boolean notifySound;
    public boolean notifyStatusBar;
    public int skinIndex;
    public String awardsEarned;
    public String awardsNew;
    public boolean reorderWordList;
    public boolean showAds;
    public long pollInterval;
    public boolean touchLeniency;
    public HashMap<String, Long> statistics;
}
