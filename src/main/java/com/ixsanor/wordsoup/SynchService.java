package com.ixsanor.wordsoup;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * SynchService - Checks the server for game updates (synch).  Takes any updates it finds
 * and stores them so that the game list is up to date.
 */
public class SynchService extends WakefulIntentService
{
    /**
     * In milliseconds: 300000 ms is 5 minutes.
     */
    public static final int DEFAULT_POLL_INTERVAL = 300000;         // 5 Minute default poll interval.
    public static final int BOOT_POLL_DELAY = 10000;                // After boot wait 10 seconds before polling the first time.
    /**
     * 432000000 ms = 5 × 24 × 3600 × 1000, which is 5 days.
     */
    public static final int RESET_TRIGGER = 432000000;              // 5 days.  If we haven't polled for this long, reset lastCheck.

	private GameState gameState;                   	    // State of the game.  Contains history of all active games and retry queues.

    private String latestNotificationString;    // The message we'll display in the notification bar if we update the UI.
    private long latestNotificationTime;        // The time of an update such that we can make sure we're only ever displaying the latest update notification.

    /**
     * Static, so these flags are shared by every service run and by the menus that call
     * disableSave/enableSave. They are read outside the lock, and only resetSave writes them under
     * MainMenu.lock.
     */
    private static boolean canSave = false;     // Set to FALSE when some other task is modifying data.  Prevents data corruption.
    private static boolean reallowSave = false; // Are we supposed to reallow saving soon?  If set to TRUE, saving is allowed again once the synch is done.
    private static boolean isSynching = false;  // Is synch currently in progress?  Used to decide whether enableSave allows saving right away or sets reallowSave.

    /**
	 * Constructor.  Relies on the super wake lock service.
	 */
	public SynchService()
	{
		super("Game Synch Service");
	}
	
	/**
	 * One synch pass: retry queued server calls, poll for updated games and chats, merge them,
	 * then save under MainMenu.lock only if saving is still allowed.
	 */
	@Override
	protected void doWakefulWork(Intent wakefulIntent)
	{
	    // Any exception, including a parse error from a malformed field, abandons the whole pass
	    // without saving. isSynching is reset on every path.
	    try
	    {
	        // If the menus aren't running, nothing else can be saving.
	        if (!GenericMenu.isRunning)
	        {
	            // With no menu running nothing else writes the data, so any leftover disable is
	            // cleared.
	            canSave = true;
	            reallowSave = false;
	        }

            // Apply any pending re-allow of saving, then mark the synch as in progress.
            resetSave();
            isSynching = true;

            // Load data which could have changed.
            gameState = MainMenu.loadGameState(MainMenu.lock, getApplicationContext());
            RegistrationInfo reg = MainMenu.loadRegistrationInfo(MainMenu.lock, getApplicationContext());
            SettingsInfo settings = MainMenu.loadSettings(MainMenu.lock, getApplicationContext());

            // Unregistered users do no network work. The ordering stays intact: the final reset at
            // the end still runs.
            if (reg.registrationCompleted)
            {
                // If polling is enabled...
                if (settings.pollInterval != -1)
                {
                	// Process retry queues.  Anything which doesn't complete
                    // successfully gets put into new lists and kept in the game state.
                    ArrayList<GameAckAttempt> tempGameAckRetryQueue = new ArrayList<GameAckAttempt>();
                    ArrayList<TurnAttempt> tempTurnRetryQueue = new ArrayList<TurnAttempt>();
                    ArrayList<TurnAckAttempt> tempTurnAckRetryQueue = new ArrayList<TurnAckAttempt>();

                    // Each queue is drained from the front and failures go to a new list. This
                    // keeps their order and makes one pass per synch. retryTurn appends to
                    // gameState.turnAckRetryQueue, so turn retries must run before the ack queue
                    // is drained, or new acks wait a cycle.
                    while (gameState.gameAckRetryQueue.size() > 0)
                    {
                    	GameAckAttempt tAttempt = gameState.gameAckRetryQueue.remove(0);
                    	if (retryGameAck(tAttempt) == false)
                    		tempGameAckRetryQueue.add(tAttempt);
                    }

                    while (gameState.turnRetryQueue.size() > 0)
                    {
                    	TurnAttempt tAttempt = gameState.turnRetryQueue.remove(0);
                    	if (retryTurn(tAttempt) == false)
                    		tempTurnRetryQueue.add(tAttempt);
                    }

                    while (gameState.turnAckRetryQueue.size() > 0)
                    {
                    	TurnAckAttempt tAttempt = gameState.turnAckRetryQueue.remove(0);
                    	if (retryTurnAck(tAttempt) == false)
                    		tempTurnAckRetryQueue.add(tAttempt);
                    }

                    // The queues are only swapped into gameState here. They are written to storage
                    // only by the save under the lock below, so a skipped save leaves the stored
                    // queues unchanged.
                    gameState.gameAckRetryQueue = tempGameAckRetryQueue;
                    gameState.turnRetryQueue = tempTurnRetryQueue;
                    gameState.turnAckRetryQueue = tempTurnAckRetryQueue;
                }

                // Stays null when saving is disabled or polling is off, so the whole merge and
                // save are skipped.
                String result = null;

                // Reset latest notification data...
                latestNotificationString = null;
                latestNotificationTime = 0;

                // If we're allowed to save then it's ok to get updates.
                if (canSave)
                {
                    // If polling is enabled...
                    if (settings.pollInterval != -1)
                    {
                        // Poll.
                        long lastCheck = settings.lastCheck;

                        // If we haven't polled in a long time, poll from 0 again.
                        if ((System.currentTimeMillis() - settings.lastCheckLocal) > RESET_TRIGGER)
                        {
                            // Polling from 0 asks the server for everything again. Local server
                            // games are dropped because the full poll replaces them, and
                            // negative-GID games are kept since the server does not return them.
                            lastCheck = 0;

                            // Drop every game except those created by the user (negative GIDs).
                            HashMap<Long, GameRecord> temp = new HashMap<Long, GameRecord>();
                            Set<Long> gids = gameState.games.keySet();
                            Iterator<Long> iterator = gids.iterator();

                            while (iterator.hasNext())
                            {
                                long gid = iterator.next();
                                if (gid < 0)
                                    temp.put(gid, gameState.games.get(gid));
                            }
                            gameState.games = temp;
                        }

                        // Poll server for updated games and chat messages.
                        result = GummiNetwork.poll(reg.userId, lastCheck);
                    }
                }
                    
                // The server returned a list of updated game/chat records.  Parse it and update our list.
                if (result != null)
                {
                    char ciGameDelim = '\u00A4', ciDataDelim = '\u00A7';
                    String gameDelim = Character.toString(ciGameDelim);
                    String dataDelim = Character.toString(ciDataDelim);
                    // Only indexes 1, 2 and 3 are used below: 1 is the server's check time, 2 the
                    // games and 3 the chats.
                    String[] pollReturnItems = GummiNetwork.parseResult(result, 4);

                    if (pollReturnItems != null)
                    {
                        // Line 2 of return from poll is a serialized list of all updated games.
                        String[] games = pollReturnItems[2].split(gameDelim);

                        // Parse the games if they exist.
                        if (games != null && !pollReturnItems[2].equalsIgnoreCase(""))
                        {
                            for (int i = 0; i < games.length; i++)
                            {
                                // Fewer than 14 fields throws ArrayIndexOutOfBoundsException,
                                // which ends the whole synch without saving. The limit -1 keeps
                                // an empty last field, such as the data of a new game.
                                String[] data = games[i].split(dataDelim, -1);
                                
                                // If we read data, convert it from a string to java objects...
                                if (data != null)
                                {
                                    // Create a new GameRecord and store the data in it.
                                    GameRecord gRecord = new GameRecord();
                                    gRecord.gameId = Long.parseLong(data[0]);
                                    gRecord.type = data[1];
                                    gRecord.uid1 = Long.parseLong(data[2]);
                                    gRecord.uid2 = Long.parseLong(data[3]);
                                    gRecord.username1 = data[4];
                                    gRecord.username2 = data[5];
                                    gRecord.created = Long.parseLong(data[6]);
                                    gRecord.updated = Long.parseLong(data[7]);
                                    gRecord.u1state = data[8];
                                    gRecord.u2state = data[9];
                                    gRecord.gstate = data[10];
                                    gRecord.languageCode = data[11];
                                    gRecord.turn = Integer.parseInt(data[12]);
                                    gRecord.data = data[13];

                                    // Set a latest notification string and time if we should notify.
                                    setNotificationString(gRecord, reg.userId);

                                    // If this is a custom game which is ready and we should play, deserialize it.
                                    if (gRecord.type.equalsIgnoreCase("CUSTOM") && gRecord.uid2 == reg.userId)
                                    {
                                        // Deserialize the game data and add the game.
                                        if (gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("READY"))
                                        {
                                            GameCreator.fromDataString(gRecord, gRecord.data, getApplicationContext());
                                            // Custom games are stored only when addressed to us
                                            // (uid2) and READY. An EXPIRED one replaces only a
                                            // game already tracked.
                                            gameState.games.put(new Long(gRecord.gameId), gRecord);
                                        }
                                        // Expired custom games we already track are updated too.
                                        else if (gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("EXPIRED") && gameState.games.containsKey(gRecord.gameId))
                                        {
                                            GameCreator.fromDataString(gRecord, gRecord.data, getApplicationContext());
                                            gameState.games.put(new Long(gRecord.gameId), gRecord);
                                        }
                                    }

                                    // If this is a random or invite game which has been updated, save it.
                                    if (gRecord.type.equalsIgnoreCase("RANDOM") || gRecord.type.equalsIgnoreCase("INVITE"))
                                    {
                                        // If the game is no longer pending, deserialize it so that we can play.
                                        if (gRecord.gstate != null && !gRecord.gstate.equalsIgnoreCase("PENDING"))
                                        {
                                            // Only deserialize if data is not blank.
                                            if (gRecord.data != null && !gRecord.data.equalsIgnoreCase(""))
                                            {
                                                // Deserialize the game data.
                                                GameCreator.fromMultiplayerDataString(gRecord);
                                                
                                                // If game is "ready" to be played, re-initialize at this time also.
                                                if (gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("READY"))
                                                    GameCreator.initializeGameplay(gRecord);
                                            }
                                            
                                        	// Save the game.  If it's a game we already have, copy
                                            // over the chat we are currently tracking so it
                                        	// isn't erased by the update.
                                        	GameRecord orig = gameState.games.get(gRecord.gameId);
                                        	// The server record has no chat, so local chat and its
                                        	// unread flag are carried over before replacing.
                                        	if (orig != null)
                                        	{
                                                gRecord.chat = orig.chat;
                                                gRecord.hasNewChat = orig.hasNewChat;
                                        	}
                                            // Local time is used so the updated game sorts to the
                                            // top; the server time was already used for
                                            // notifications above.
                                            gRecord.updated = System.currentTimeMillis();
                                            
                                            gameState.games.put(new Long(gRecord.gameId), gRecord);
                                        }

                                        // If this is an invite to us, just save the game and process later.
                                        if (gRecord.type.equalsIgnoreCase("INVITE") && gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("PENDING") && gRecord.u1state.equalsIgnoreCase("READY") && gRecord.u2state.equalsIgnoreCase("NOT_READY") && gRecord.uid2 == reg.userId)
                                        {
                                            gRecord.updated = System.currentTimeMillis();
                                        	gameState.games.put(new Long(gRecord.gameId), gRecord);
                                        }
                                    }
                                }
                            }
                        }

                        // Line 3 contains any updated chat messages.
                        String[] chats = pollReturnItems[3].split(gameDelim);

                        // Parse the chat messages if they exist.
                        if (chats != null && !pollReturnItems[3].equalsIgnoreCase(""))
                        {
                            for (int i = 0; i < chats.length; i++)
                            {
                                String[] data = chats[i].split(dataDelim, -1);

                                // If we read data, apply it to our chats...
                                if (data != null)
                                {
                                    // Parse out pieces.
                                    long gid = Long.parseLong(data[0]);
                                    // A chat update for a game not held locally is ignored, so
                                    // chats arrive only after their game.
                                    long update = Long.parseLong(data[1]);
                                    String messages = data[2];
                                    
                                    // Make sure there is chat data to deal with.
                                    if (messages != null && !messages.equalsIgnoreCase(""))
                                    {
                                        GameRecord gRecord = gameState.games.get(gid);
                                        
                                        if (gRecord != null)
                                        {
                                            // Determine who the opponent is
                                            long opponentId;
                                            if (gRecord.uid1 == reg.userId)
                                                opponentId = gRecord.uid2;
                                            else
                                                opponentId = gRecord.uid1;
                                            String opponentName;
                                            if (gRecord.uid1 == reg.userId)
                                                opponentName = gRecord.username2;
                                            else
                                                opponentName = gRecord.username1;
                                            
                                            // Flag the game if the opponent sent a new message.
                                            if (containsNewMessage(gRecord.chat, messages, update, opponentId, opponentName))
                                            {
                                                // Set time so it shows up at the top of the list, and mark new chat.
                                                gRecord.updated = System.currentTimeMillis();
                                                gRecord.hasNewChat = true;
                                            }
                                            
                                            // Store the chat data.
                                            gRecord.chat = messages;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Acquire lock now that all data processing is complete.  If we are still allowed
                        // to save, write the data.  Otherwise leave the data as is.
                        synchronized(MainMenu.lock)
                        {
                            // Checked again under the lock because disableSave may have run during
                            // the network work. When it has, the merged data is discarded and
                            // lastCheck is not advanced, so the next poll fetches the same updates
                            // again.
                            if (canSave)
                            {
                                // Save these games.
                                MainMenu.saveGameState(MainMenu.lock, getApplicationContext(), gameState);
                                
                                // Set the last update time to the time the server passed in.
                                settings.lastCheck = Long.parseLong(pollReturnItems[1]);
                                settings.lastCheckLocal = System.currentTimeMillis();
                                MainMenu.saveSettings(MainMenu.lock, this, settings);

                                // Update the notification bar.
                                updateNotificationBar(settings);
                                
                                // If the list of games/chats which were refreshed wasn't empty...
                                if (((games != null && games.length > 0) || (chats != null && chats.length > 0)))
                                {
                                    // Inform UI to update if it is loaded.
                                    Intent ui = new Intent();
                                    ui.setAction(SynchUpdater.ACTION_UPDATE_UI);
                                    ui.addCategory(Intent.CATEGORY_DEFAULT);
                                    sendBroadcast(ui);
                                }
                            }
                        }
                    }
                }
            }

	    }
	    catch (Exception e)
	    {
	        // Ignore malformed updates; the synch is simply skipped.
	    }
	    finally
	    {
            // No longer synching.  See if it's ok to start saving now.
            isSynching = false;
            // Applies an enableSave() that arrived while synching set reallowSave.
            resetSave();
	    }
	}

    // Helper method for retrying any "failed" GameAcks stored in a GameState.
    private boolean retryGameAck(GameAckAttempt tAttempt)
    {
    	// Every retry helper returns false while saving is disabled, so items stay queued for a
    	// later pass.
    	if (canSave)
    	{
    		String result = GummiNetwork.gameAck(tAttempt.gameId, tAttempt.userId, tAttempt.created, tAttempt.accept);

            // The GameAck is done if the server answers GG_OK, GG_IGNORE or GG_GAME_NOT_FOUND.  Otherwise keep it queued.
            if (result != null && result.startsWith("GG_OK"))
                return true;
            else if (result != null && result.startsWith("GG_IGNORE"))
                return true;
            else if (result != null && result.startsWith("GG_GAME_NOT_FOUND"))
                return true;
    	}
    	
    	return false;
    }
    
    // Helper method for retrying any failed Turns stored in a GameState.
    private boolean retryTurn(TurnAttempt tAttempt)
    {
    	if (canSave)
    	{
            // Send the TurnAttempt to the server.  On GG_OK, line 1 of the response holds the data ack.
            String result = GummiNetwork.turn(tAttempt.gameId, tAttempt.userId, tAttempt.data);
            String[] returnItems = null;
            
            if (result != null && result.startsWith("GG_OK"))
            {
                // An unparseable GG_OK response returns false, so the turn stays queued and is
                // sent again.
                returnItems = GummiNetwork.parseResult(result, 2);
                
                if (returnItems != null)
                {
	                // A non-numeric ack throws, which ends the whole synch without saving.
	                long dataAck = Long.parseLong(returnItems[1]);
	
	                // Queue the turn ack so it is retried until the server accepts it.
	                TurnAckAttempt taAttempt = new TurnAckAttempt();
	                taAttempt.gameId = tAttempt.gameId;
	                taAttempt.userId = tAttempt.userId;
	                taAttempt.dataAck = dataAck;
	                taAttempt.isGameOver = tAttempt.isGameOver;
	                taAttempt.winner = tAttempt.winner;
	                taAttempt.isResign = tAttempt.isResign;
	                gameState.turnAckRetryQueue.add(taAttempt);
	                
	                return true;
                }
            }
            else if (result != null && result.startsWith("GG_IGNORE"))
                return true;
            else if (result != null && result.startsWith("GG_GAME_NOT_FOUND"))
                return true;
    	}

        return false;
    }
    
    // Helper method for retrying any failed TurnAcks stored in a GameState.
    private boolean retryTurnAck(TurnAckAttempt tAttempt)
    {
    	if (canSave)
    	{
            // Send the TurnAckAttempt to the server.
            String result = GummiNetwork.turnAck(tAttempt.gameId, tAttempt.userId, tAttempt.dataAck, tAttempt.isGameOver ? "yes" : "no", tAttempt.winner, tAttempt.isResign ? "yes" : "no");

            // The TurnAck is done if the server answers GG_OK, GG_IGNORE or GG_GAME_NOT_FOUND.  Otherwise leave it in the queue and return false.
            if (result != null && result.startsWith("GG_OK"))
                return true;
            else if (result != null && result.startsWith("GG_IGNORE"))
                return true;
            else if (result != null && result.startsWith("GG_GAME_NOT_FOUND"))
                return true;
    	}

        return false;
    }
    
    /**
     * Keeps only the newest qualifying update by server time; later checks within one record
     * overwrite earlier ones at the same time.
     */
    private void setNotificationString(GameRecord gRecord, long userId)
    {
        // Only set if we haven't set a more recent notification.
        if (gRecord.updated > latestNotificationTime)
        {
            // A custom game is ready for us to play.
            if (gRecord.type.equalsIgnoreCase("CUSTOM") && gRecord.uid2 == userId && gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("READY"))
            {
                this.latestNotificationTime = gRecord.updated;
                this.latestNotificationString = this.getString(R.string.notify_custom);
                this.latestNotificationString = latestNotificationString.replace("{USERNAME}", gRecord.username1);
            }

            if (gRecord.type.equalsIgnoreCase("RANDOM") || gRecord.type.equalsIgnoreCase("INVITE"))
            {
                // If it's my turn, and (this is not an invite or it has game data), tell me it's my turn.
                if (gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("READY") && ((gRecord.uid1 == userId && gRecord.turn == 1) || (gRecord.uid2 == userId && gRecord.turn == 2)) && ((gRecord.data != null && !gRecord.data.equalsIgnoreCase("")) || !gRecord.type.equalsIgnoreCase("INVITE")))
                {
                    this.latestNotificationTime = gRecord.updated;
                    this.latestNotificationString = this.getString(R.string.notify_turn);
                    if (gRecord.uid1 == userId)
                        this.latestNotificationString = latestNotificationString.replace("{USERNAME}", gRecord.username2);
                    if (gRecord.uid2 == userId)
                        this.latestNotificationString = latestNotificationString.replace("{USERNAME}", gRecord.username1);
                }

                // If the game is over and I'm the second player, notify me.
                if (gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("OVER") && gRecord.uid2 == userId)
                {
                    this.latestNotificationTime = gRecord.updated;
                    this.latestNotificationString = this.getString(R.string.notify_over);
                    this.latestNotificationString = latestNotificationString.replace("{USERNAME}", gRecord.username1);
                }
                
                // If a game I started was declined...
                if (gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("DECLINED") && gRecord.uid1 == userId)
                {
                    this.latestNotificationTime = gRecord.updated;
                    this.latestNotificationString = this.getString(R.string.notify_declined);
                    this.latestNotificationString = latestNotificationString.replace("{USERNAME}", gRecord.username2);
                }
            }
            
            // If an invite is received, tell me I have a pending invite.
            if (gRecord.type.equalsIgnoreCase("INVITE") && gRecord.gstate != null && gRecord.gstate.equalsIgnoreCase("PENDING") && gRecord.u1state.equalsIgnoreCase("READY") && gRecord.u2state.equalsIgnoreCase("NOT_READY") && gRecord.uid2 == userId)
            {
                this.latestNotificationTime = gRecord.updated;
                this.latestNotificationString = this.getString(R.string.notify_invite);
                this.latestNotificationString = latestNotificationString.replace("{USERNAME}", gRecord.username1);
            }
        }
    }
    
    /**
     * Requires both a message and a nonzero time. A chat notification with update time 0 is
     * therefore never shown.
     */
    private void updateNotificationBar(SettingsInfo settings)
    {
        // If there is a notification string, and a notification time, then post a notification.
        if (this.latestNotificationString != null && this.latestNotificationTime != 0)
        {
            // Create the notification.
            Notification notification = new Notification(R.drawable.notification_icon, this.latestNotificationString, System.currentTimeMillis());
            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
            if (settings.notifyVibrate)
                notification.vibrate = new long[] { 0, 150, 10, 100, 10 };
            
            // Set up an intent to open the game list and bring it to top if it's already open.
            Intent intent = new Intent(this, MainMenu.class);
            // Reuses an open MainMenu instead of stacking a new one. FLAG_CANCEL_CURRENT replaces
            // any earlier pending intent with this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Set up the details of the intended notification.
            notification.setLatestEventInfo(this.getApplicationContext(), this.getString(R.string.app_name), this.latestNotificationString, pendingIntent);
            
            // Submit the notification.
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            if (settings.notifyStatusBar)
            {
                // A fixed id of 1, so each new notification replaces the previous one.
                manager.notify(1, notification);

                // Also play the "notify" sound effect.
                if (settings.notifySound)
                {
                    SoundManager sounds = SoundManager.getInstance(this.getApplicationContext());
                    sounds.playSound(SoundManager.SFX_NOTIFY, this.getApplicationContext(), settings);
                }
            }
        }
    }
    
    /**
     * Assumes new chat extends the old text; only the appended tail is searched for
     * "<opponentId>¦". If the new text is shorter, substring throws and the catch reports no new
     * message.
     */
    private boolean containsNewMessage(String oldChat, String newChat, long chatUpdated, long opponentId, String opponentName)
    {
        // Treat missing old chat as empty.
        if (oldChat == null)
            oldChat = "";
        
        char ciMessageDelim = '\u00A6';
        String messageDelim = Character.toString(ciMessageDelim);
        
        try
        {
            // Cut off the part of the new chat that matches the length of the
            // old chat and only look at the difference.
            String difference = newChat.substring(oldChat.length());
            
            // Check to see if the remainder contains the opponent's id followed by the delimiter.
            if (difference.contains(Long.toString(opponentId) + messageDelim))
            {
                // Set notify info, but only if no other notification has been set yet.
                if (this.latestNotificationString == null && this.latestNotificationTime == 0)
                {
                    this.latestNotificationTime = chatUpdated;
                    this.latestNotificationString = this.getString(R.string.notify_chat);
                    this.latestNotificationString = latestNotificationString.replace("{USERNAME}", opponentName);
                }
                return true;
            }
        }
        catch (Exception e)
        {
            // No new messages.
        }
        
        return false;
    }

    // Stops saving to the game list.
    public static void disableSave()
    {
        canSave = false;
        reallowSave = false;
    }
    
    // If we are currently synching data, enable save as soon as the synch
    // is done.  Otherwise enable right away.
    public static void enableSave()
    {
        // While synching, enabling is deferred so the running synch does not save data that
        // another task changed before the re-enable.
        if (isSynching == false)
        {
            canSave = true;
            reallowSave = false;
        }
        else
        {
            reallowSave = true;
        }
    }
    
    // Called to resume saving once the current saving operation
    // has been completed.
    public static void resetSave()
    {
        // Held on MainMenu.lock so it cannot change canSave in the middle of the synch's locked
        // save.
        synchronized(MainMenu.lock)
        {
            // If we are to resume saving, re-enable.
            if (reallowSave == true)
            {
                canSave = true;
                reallowSave = false;
            }
        }
    }
    
}
