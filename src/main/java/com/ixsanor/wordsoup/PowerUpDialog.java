/*
 * Lets the player pick up to two of four power-ups before a game starts, then saves the choice and
 * launches the game. A boolean array holds the selection, indexed like the power-up view ids and
 * the active and inactive drawables. Each icon click toggles one entry, trims the selection back
 * to the limit, redraws the icons through setPowerUpState and previews the coin balance through
 * setCoinsAvailable. Picking two power-ups costs one coin, which is only previewed while choosing
 * and is deducted from settings when Continue runs saveGamePowerUps. Cancelling, including the
 * cancel that Continue issues, strips drawables and listeners through destroy and clears the
 * GameDetail dialog flag.
 */
package com.ixsanor.wordsoup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;

/**
 * The context must be a GameDetail, and so also a GenericMenu, because the constructor and the
 * click handlers cast it to both.
 */
public class PowerUpDialog extends Dialog
{
    /**
     * Held weakly so the dialog does not keep the activity reachable; the handlers and helpers
     * call get() directly each time they need it.
     */
    private WeakReference<Context> contextReference;
    
    /**
     * The balance is read once, at construction. Clicks only display this value or this value
     * minus one; the real deduction happens in saveGamePowerUps.
     */
    private long coinsAvailableSnapshot;
    /**
     * Holds one flag per entry of powerUps, in the same index order.
     */
    private boolean[] powerUpState;
    /**
     * Index of the most recent pick, kept so a third pick can evict the older one; it stays -1
     * until the first selection.
     */
    private int lastSelection = -1;
    
    /**
     * These arrays are parallel: index i names the same power-up in powerUps, powerUpActive,
     * powerUpInactive and the label list in setPowerUpState.
     */
    private int[] powerUps = {R.id.power_up_time, R.id.power_up_mirror_h, R.id.power_up_mirror_v, 
            R.id.power_up_hint};
    
    private int[] powerUpActive = {R.drawable.skin_default_power_up_time, 
            R.drawable.skin_default_power_up_mirror_h, R.drawable.skin_default_power_up_mirror_v, 
            R.drawable.skin_default_power_up_hint};
    private int[] powerUpInactive = {R.drawable.skin_default_power_up_time_used, 
            R.drawable.skin_default_power_up_mirror_h_used, R.drawable.skin_default_power_up_mirror_v_used, 
            R.drawable.skin_default_power_up_hint_used};
    
    /**
     * Selection limit; reaching it also costs one coin.
     */
    public static final int MAX_POWER_UPS = 2;
    
    public PowerUpDialog(Context context)
    {
        super(context, R.style.Theme_Dialog);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.power_up_dialog);
        
        // The window size comes from integer resources, converted by Game.toPx using Game.WIDTH
        // and Game.HEIGHT and the screen's pixel dimensions.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
        float screenWidth = outMetrics.widthPixels;
        float screenHeight = outMetrics.heightPixels;
        
        Resources r = context.getApplicationContext().getResources();
        int width = Game.toPx(r.getInteger(R.integer.power_up_dialog_width), Game.WIDTH, 
                screenWidth, screenHeight);
        int height = Game.toPx(r.getInteger(R.integer.power_up_dialog_height), Game.HEIGHT, 
                screenWidth, screenHeight);
        
        getWindow().setLayout(width, height);

        // These id groups are handed to the activity's shared setup helpers for styling.
        int[] sectionId = new int[] {R.id.power_up_section_power_up};
        int[] textId = new int[] {R.id.power_up_description, R.id.power_up_coins_available};
        int[] labelId = new int[] {R.id.power_up_time_label, R.id.power_up_hint_label, 
                R.id.power_up_mirror_h_label, R.id.power_up_mirror_v_label};
        
        int[] buttonId = new int[] {R.id.button_continue};
    
        contextReference = new WeakReference<Context>(context);
        
        GameDetail parentContext = ((GameDetail) context);
        
        parentContext.setupElements((LinearLayout) findViewById(R.id.dialog_root), null, sectionId, textId, 
                null, buttonId, null, null);
        
        parentContext.setupPowerUpLabels(getWindow().getDecorView(), labelId);
        
        // After the shared setup, the coins line gets zero margins and zero padding.
        TextView textViewTemp = (TextView) findViewById(R.id.power_up_coins_available);
        LinearLayout.LayoutParams layoutParamsTemp = (LinearLayout.LayoutParams) textViewTemp.getLayoutParams();
        layoutParamsTemp.setMargins(0, 0, 0, 0);
        textViewTemp.setPadding(0, 0, 0, 0);
        textViewTemp.setLayoutParams(layoutParamsTemp);
        
        coinsAvailableSnapshot = parentContext.settings.coinBalance;
        setCoinsAvailable(coinsAvailableSnapshot);
        
        powerUpState = new boolean[powerUps.length];
        
        // The bound of 4 matches the length of powerUps. Each listener captures its own index in
        // powerUpIndex.
        for (int i = 0; i < 4; i++)
        {
            powerUpState[i] = false;
            
            ImageView info = (ImageView) findViewById(powerUps[i]);
            
            final int powerUpIndex = i;
            
            info.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    // The toggle happens first, so the count that follows includes this click.
                    powerUpState[powerUpIndex] = !powerUpState[powerUpIndex];
                    
                    int numPowerUpsSelected = getNumPowerUpsSelected();
                    
                    // A third pick, with a count of 3, keeps only the previous pick and this one.
                    // Example: picking 0, then 1, then 2 leaves 1 and 2 selected.
                    if(numPowerUpsSelected > MAX_POWER_UPS)
                    {
                        clearExtraPowerUp(lastSelection, powerUpIndex);
                    }
                    
                    // With no coins a second pick is refused: everything except the clicked entry
                    // is cleared, so exactly one stays selected.
                    if(numPowerUpsSelected == MAX_POWER_UPS && coinsAvailableSnapshot == 0)
                    {
                        clearExtraPowerUp(-1, powerUpIndex);
                    }
                    
                    // Only a selection updates lastSelection; a deselection leaves it pointing at
                    // the earlier pick.
                    if(powerUpState[powerUpIndex])
                    {
                        lastSelection = powerUpIndex;
                    }
                    
                    setPowerUpState();
                    
                    // This count was taken before trimming, so it is 3 after an overflow click,
                    // but the trim leaves exactly two, so showing one coin spent is still right.
                    // Example: 5 coins and two picks show 4.
                    if(numPowerUpsSelected >= MAX_POWER_UPS && coinsAvailableSnapshot > 0)
                    {
                        setCoinsAvailable(coinsAvailableSnapshot - 1);
                    }
                    else
                    {
                        setCoinsAvailable(coinsAvailableSnapshot);
                    }
                    
                    //play sound
                    GameDetail gameContext = (GameDetail) contextReference.get();
                    gameContext.soundManager.playSound(SoundManager.SFX_POWER_UP_SELECTED, gameContext.getApplicationContext(), gameContext.settings);
                }
            });
        }
        
        // Continue persists the choice, then opens the Game activity for this game's id.
        Button loadButton = (Button) findViewById(R.id.button_continue);
        loadButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                //save power ups to game
                saveGamePowerUps();
                
                //play sound
                GameDetail gameContext = (GameDetail) contextReference.get();
                gameContext.soundManager.playSound(SoundManager.SFX_BUTTON, gameContext.getApplicationContext(), 
                        gameContext.settings);
                
                Intent gameSession = new Intent(gameContext.getApplicationContext(), Game.class);
    
                gameSession.putExtra("gid", gameContext.gameRecord.gameId);
                
                // cancel() fires the cancel listener, so destroy runs and the dialog flag clears
                // before the game starts; gameContext was fetched earlier and is still used after
                // it.
                cancel();
                gameContext.startActivity(gameSession);
                // GameDetail is finished so it is removed from the back stack behind the game.
                gameContext.finish();
            }
        });
        
        // Draws all four icons in their unselected state at startup.
        setPowerUpState();
        
        // Both a back press (the dialog is cancelable) and the Continue button reach this
        // listener.
        setOnCancelListener(new OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                destroy();
                GameDetail.isShowingDialog = false;
            }
        });
        ((GenericMenu) context).setSampledBitmap(getWindow(), GenericMenu.SAMPLED_WINDOW, R.drawable.power_up_dialog_bg);
    }
    
    /**
     * Writes the selection into the current GameRecord and the stored game state, and charges one
     * coin when two power-ups are chosen, all while holding MainMenu.lock. SynchService saving is
     * off for the whole block and is turned back on only for the game types allowed below.
     */
    private void saveGamePowerUps()
    {
        synchronized(MainMenu.lock)
        {
            SynchService.disableSave();
            
            GameDetail gameContext = (GameDetail) contextReference.get();
            GameRecord game = gameContext.gameRecord;
            
            //get power up state
            game.numPowerUps = getNumPowerUpsSelected();
            // The array is sized from the count, so the fill index never runs past it.
            game.powerUps = new int[game.numPowerUps];
    
            for(int i = 0, index = 0 ; i < powerUpState.length ; i++)
            {
                if(powerUpState[i])
                {
                    // The stored code is the index doubled: time 0, mirror_h 2, mirror_v 4, hint
                    // 6.
                    game.powerUps[index] = i * 2;
                    index++;
                    FlurryAgent.logEvent("powerUpSelect" + Integer.toString(i));
                }
            }
            
            //save game
            GameState gameState = MainMenu.loadGameState(MainMenu.lock, gameContext.getApplicationContext());
            // The load, the replace by game id and the save all happen under the same lock, so no
            // other holder of the lock can write in between.
            gameState.games.put(game.gameId, game);
            MainMenu.saveGameState(MainMenu.lock, gameContext.getApplicationContext(), gameState);
            
            //save num coins
            if(game.numPowerUps == MAX_POWER_UPS)
            {
                // The coin is charged here, once, and only when the selection reached the limit.
                gameContext.settings.coinBalance -= 1;
                MainMenu.saveSettings(MainMenu.lock, gameContext.getApplicationContext(), gameContext.settings);
            }
            
            //re-enable saving unless this is a custom game where the user is the second player, or a random or invite game
            if(!(game.type.equalsIgnoreCase("CUSTOM") && game.uid2 == gameContext.registrationInfo.userId) &&
                    !game.type.equalsIgnoreCase("RANDOM") && 
                    !game.type.equalsIgnoreCase("INVITE"))
            {
                SynchService.enableSave();
            }
            
            FlurryAgent.logEvent("numPowerUp" + Integer.toString(game.numPowerUps));
        }
    }
    
    /**
     * Redraws each icon with its active or inactive drawable, and colours its label yellow when
     * selected and white otherwise.
     */
    private void setPowerUpState()
    {
        // The label order here follows powerUps (time, mirror_h, mirror_v, hint), unlike labelId
        // in the constructor, because it is indexed with powerUpState.
        int[] powerUpLabels = {R.id.power_up_time_label, R.id.power_up_mirror_h_label, 
                R.id.power_up_mirror_v_label, R.id.power_up_hint_label};
        
        for(int i = 0 ; i < 4 ; i++)
        {
            ImageView info = (ImageView) findViewById(powerUps[i]);
            
            if(info.getDrawable()!=null)
            {
                // The old drawable's callback is detached before its image is replaced, so that
                // drawable no longer refers to the view.
                info.getDrawable().setCallback(null);
            }
            
            ((GameDetail) contextReference.get()).setSampledBitmap(info, GenericMenu.SAMPLED_IMAGE_VIEW, (powerUpState[i] ? 
                    powerUpActive[i] : powerUpInactive[i]));
            
            TextView label = (TextView) findViewById(powerUpLabels[i]);
            
            label.setTextColor((powerUpState[i] ? 0xFFFFE762 : Color.WHITE));
        }
    }
    
    /**
     * Fills the {NUMBER} placeholder of the string resource with the given count; for example, 4
     * puts 4 in its place.
     */
    private void setCoinsAvailable(long numCoinsAvailable)
    {
        TextView info = (TextView) findViewById(R.id.power_up_coins_available);
        
        String temp = ((GameDetail) contextReference.get()).getString(R.string.power_up_coins_available);
        
        temp = temp.replace("{NUMBER}", Long.toString(numCoinsAvailable));
        
        info.setText(temp);
    }
    
    /**
     * Counts the true flags; right after a click the result can be 3, before clearExtraPowerUp
     * trims it.
     */
    private int getNumPowerUpsSelected()
    {
        int numSelected = 0;
        
        for(int i = 0 ; i < powerUpState.length ; i++)
        {
            if(powerUpState[i])
            {
                numSelected++;
            }
        }
        
        return numSelected;
    }
    
    //deselect every power up except the two given indices
    private void clearExtraPowerUp(int powerUp1, int powerUp2)
    {
        // Passing -1 as the first index keeps only the second.
        for(int i = 0 ; i < powerUpState.length ; i++)
        {
            if(powerUpState[i] && i != powerUp1 && i != powerUp2)
            {
                powerUpState[i] = false;
            }
        }
    }
    
    /**
     * Releases the dialog's drawables, texts, typefaces and click listeners, then asks the VM to
     * run garbage collection.
     */
    private void destroy()
    {
        View backgroundView = getWindow().getDecorView();
        
        if(backgroundView.getBackground()!=null)
        {
            backgroundView.getBackground().setCallback(null);
        }
        
        backgroundView.setBackgroundDrawable(null);
        
        backgroundView.setBackgroundResource(0);
        
        getWindow().setBackgroundDrawable(null);
        
        int[] IVs = {R.id.power_up_coin_image, R.id.power_up_time, R.id.power_up_mirror_h, R.id.power_up_mirror_v, R.id.power_up_hint};
        
        for(int i = 0 ; i < IVs.length ; i++)
        {
            ImageView iv = (ImageView)findViewById(IVs[i]);
    
            if(iv.getDrawable()!=null)
            {
                iv.getDrawable().setCallback(null);
            }
            
            iv.setImageResource(0);
            iv.setOnClickListener(null);
        }
        
        Button button;
        
        // The button and the text views are null-checked, but the image view lookups above are
        // not, so those ids must exist in the layout.
        if((button = (Button)this.findViewById(R.id.button_continue))!=null)
        {
            if(button.getBackground()!=null)
            {
                button.getBackground().setCallback(null);
            }
            
            button.setBackgroundResource(0);
            button.setText(null);
            button.setTypeface(null);
            button.setOnClickListener(null);
        }
        
        int[] TVs = {R.id.power_up_section_power_up, R.id.power_up_description, 
                R.id.power_up_coins_available, R.id.power_up_time_label, R.id.power_up_hint_label,
                R.id.power_up_mirror_h_label, R.id.power_up_mirror_v_label};
        
        TextView TV;
        
        for(int i = 0 ; i < TVs.length ; i++)
        {
            if((TV = (TextView)this.findViewById(TVs[i]))!=null)
            {
                TV.setTypeface(null);
                TV.setText(null);
            }
        }
        
        System.gc();
    }
}
