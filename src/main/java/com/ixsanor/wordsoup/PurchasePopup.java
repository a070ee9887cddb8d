/*
 * Shows the player's coin balance and five coin packages to buy, and passes a chosen package to
 * the main menu's billing service. The constructor sizes the window from the same resources as the
 * power-up dialog and styles its views through MainMenu's setup helpers. It then wires a close
 * button plus one listener per package. Every exit goes through cancel, whose listener runs
 * destroy to drop drawables, typefaces, texts and listeners, then clears MainMenu.isShowingDialog.
 */
package com.ixsanor.wordsoup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PurchasePopup extends Dialog
{
    /**
     * The context must be a MainMenu, which the code also casts to GenericMenu. It is final so the
     * click handlers can use it.
     */
    public PurchasePopup(final Context context)
    {
        super(context, R.style.Theme_Dialog);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.purchase_popup);
        
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        
        float screenWidth = outMetrics.widthPixels;
        float screenHeight = outMetrics.heightPixels;
        
        // Uses the power-up dialog's width and height resources, converted for the current screen
        // by Game.toPx.
        Resources r = context.getApplicationContext().getResources();
        int width = Game.toPx(r.getInteger(R.integer.power_up_dialog_width), Game.WIDTH, 
                screenWidth, screenHeight);
        int height = Game.toPx(r.getInteger(R.integer.power_up_dialog_height), Game.HEIGHT, 
                screenWidth, screenHeight);
        
        getWindow().setLayout(width, height);

        MainMenu parentContext = ((MainMenu) context);
        
        int[] sectionId = new int[] {R.id.purchase_section_title};
        int[] textId = new int[] {R.id.purchase_coins_available};
        int[] labelId = new int[] {R.id.purchase1_coins, R.id.purchase2_coins, R.id.purchase3_coins, 
                R.id.purchase4_coins, R.id.purchase5_coins};
        int[] buttonId = new int[] {R.id.button_close};
        final int[] purchaseButtons = new int[] {R.id.button_purchase1, R.id.button_purchase2, 
                R.id.button_purchase3, R.id.button_purchase4, R.id.button_purchase5};
    
        parentContext.setupElements((LinearLayout) findViewById(R.id.dialog_root), null, sectionId, textId, 
                labelId, buttonId, null, null);
        
        // The purchase buttons get their own setup call in addition to the shared setupElements.
        parentContext.setupPurchaseButtons((LinearLayout) findViewById(R.id.dialog_root), purchaseButtons);
        
        // The balance is read once, so the text does not change while the popup is open.
        long numCoinsAvailable = parentContext.settings.coinBalance;
        TextView info = (TextView) findViewById(R.id.purchase_coins_available);
        String temp = parentContext.getString(R.string.purchase_coins_available);
        temp = temp.replace("{NUMBER}", Long.toString(numCoinsAvailable));
        info.setText(temp);
        
        Button cancelButton = (Button) findViewById(R.id.button_close);
        cancelButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                //play sound
                ((MainMenu) context).soundManager.playSound(SoundManager.SFX_BUTTON, context, 
                        ((MainMenu) context).settings);
                // Cancelling routes through the cancel listener, which runs destroy and resets the
                // menu's dialog flag.
                cancel();
            }
        });
        
        setOnCancelListener(new OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                destroy();
                MainMenu.isShowingDialog = false;
            }
        });
        
        // Both arrays are indexed like purchaseButtons, so button i sells productIds[i] for
        // numCoins[i] coins; for example, the third button maps to coin_pkg03 and 70.
        String[] productIds = {"coin_pkg01", "coin_pkg02","coin_pkg03", "coin_pkg04", "coin_pkg05"};
        final long[] numCoins = {12, 25, 70, 150, 400};
        
        for(int i = 0 ; i < purchaseButtons.length ; i++)
        {
            // Copied into final locals so each listener keeps its own package.
            final String coinPackageName = productIds[i];
            final long coinPackageAmount = numCoins[i];
            
            final Button purchaseButton;
            
            purchaseButton = ((Button)findViewById(purchaseButtons[i]));

            purchaseButton.setOnClickListener(new View.OnClickListener() 
            {
                public void onClick(View v) 
                {
                    //play sound
                    ((MainMenu) context).soundManager.playSound(SoundManager.SFX_BUTTON, context, 
                            ((MainMenu) context).settings);
                    
                    // The popup is cancelled, and destroy runs, before the request; this handler
                    // keeps running and its captured values are unaffected. The amount is sent as
                    // a decimal string.
                    cancel();
                    ((MainMenu) context).billingService.requestPurchase(coinPackageName, Long.toString(coinPackageAmount));
                }
            });
        }
        
        ((GenericMenu) context).setSampledBitmap(getWindow(), GenericMenu.SAMPLED_WINDOW, R.drawable.power_up_dialog_bg);
    }
    
    /**
     * No lookup here is null-checked, so every listed id must be present in the purchase_popup
     * layout.
     */
    private void destroy()
    {
        int[] TVs = {R.id.purchase_section_title, R.id.purchase_coins_available, 
                R.id.purchase1_coins, R.id.purchase2_coins, R.id.purchase3_coins, 
                R.id.purchase4_coins, R.id.purchase5_coins};
        
        TextView TV;
        
        for(int i = 0 ; i < TVs.length ; i++)
        {
            TV = (TextView)this.findViewById(TVs[i]);
            TV.setTypeface(null);
            TV.setText(null);
        }
        
        ImageView IV;
        
        int[] IVs = {R.id.purchase1_coin_image, R.id.purchase2_coin_image, 
                R.id.purchase3_coin_image, R.id.purchase4_coin_image, 
                R.id.purchase5_coin_image};
        
        for(int i = 0 ; i < IVs.length ; i++)
        {
            IV = (ImageView)this.findViewById(IVs[i]);
    
            if(IV.getDrawable()!=null)
            {
                IV.getDrawable().setCallback(null);
            }
            
            IV.setImageResource(0);
        }
        
        Button BT;
        
        int[] BTs = {R.id.button_close, R.id.button_purchase1, R.id.button_purchase2, 
                R.id.button_purchase3, R.id.button_purchase4, R.id.button_purchase5};

        for(int i = 0 ; i < BTs.length ; i++)
        {
            BT = (Button) this.findViewById(BTs[i]);
            
            if(BT.getBackground()!=null)
            {
                BT.getBackground().setCallback(null);
            }
            
            BT.setBackgroundResource(0);
            BT.setTypeface(null);
            BT.setText(null);
            BT.setOnClickListener(null);
        }
        
        // The window background set by setSampledBitmap is released last.
        View backgroundView = getWindow().getDecorView();
        
        if(backgroundView.getBackground()!=null)
        {
            backgroundView.getBackground().setCallback(null);
        }
        
        backgroundView.setBackgroundDrawable(null);
        
        backgroundView.setBackgroundResource(0);
        
        getWindow().setBackgroundDrawable(null);
        
    }
}
