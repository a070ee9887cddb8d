/*
 * Shows an expandable menu of word-list categories fetched from the server, and turns a chosen
 * list into a new locally saved game. Network work runs on background threads that store parsed
 * data in fields and then post a numbered message, 0 to 5, to the handler, which updates views or
 * dialogs on the handler's thread. Categories and their dividers fill one container at two
 * children per category. Expanding a category inserts its lists right after that category's
 * divider, so categoryIndex and the child order must stay in step. Choosing a list creates the
 * game under MainMenu.lock and then opens the detail screen.
 */
package com.ixsanor.wordsoup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

// ----------------------------------------------------------------------------
public class ListBrowser extends GenericMenu 
{
	// category list browser ref
	private String[] categories;
	/**
	 * Like categories, each entry is a record whose fields are separated by U+00A7, with a numeric
	 * id first and a display name second; the load thread writes it and updateLists reads it after
	 * message 2.
	 */
	private String[] lists;
	/**
	 * Index of the currently expanded category, or -1 when none is expanded; a successful list
	 * load sets it, and it is used both to place list rows and to pick each category's expand or
	 * collapse icon.
	 */
	private int categoryIndex;
	
	// game browse id
	private long browseGameId;
	
	// on create
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
     	// generic setup
		super.onCreate(savedInstanceState, R.layout.list_browser);
	}
	
	// ------------------------------------------------------------------------
	@Override
	public void setupViews()
	{
		// super
		super.setupViews();
		
		// setup view elements
		int[] spacers = { R.id.spacer_0, R.id.spacer_1 };
		// The same label is cleared again in destroyViews.
		int[] labels = { R.id.categories_label };
		setupElements(
			(RelativeLayout)findViewById(R.id.menu_root),
			null, null, null, null, null, spacers, null
		);
		setupScroller(R.id.menu_scroller);
		setupGameListTitles(labels);
		
		// setup handler
		handler = new Handler() 
		{
			// Message codes posted by the worker threads: 0 and 1 are category load success and
			// failure, 2 and 3 list load success and failure, 4 and 5 game creation success and
			// failure. Success paths rebuild rows or open the game and dismiss the loading dialog;
			// failure paths turn that dialog into an error dialog.
			@Override
			public void handleMessage(Message msg) 
            {
				// category load success
				if(msg.what == 0)
				{
					// update categories
					updateCategories();
					
					// cancel dialog
					gameDialog.cancel();
				}
				
                // category load error
                else if(msg.what == 1)
                {
                	// update dialog
                	String[] dialogMetaData = { getString(R.string.category_load_error) };
    				gameDialog.transitionDialog(
    					GameDialog.CATEGORY_LOAD_ERROR, 
    					dialogMetaData
    				);
                }
				
			    // list load success
			    else if(msg.what == 2)
				{
					// update lists
					updateLists();
					
					// cancel dialog
					gameDialog.cancel();
				}
				
                // list load error
                else if(msg.what == 3)
                {
                	// update dialog
                	String[] dialogMetaData = { getString(R.string.list_load_error) };
    				gameDialog.transitionDialog(
    					GameDialog.GENERIC_CONFIRM, 
    					dialogMetaData
    				);
                }
                
				// game browse success
				else if(msg.what == 4)
				{
    				// cancel dialog
    				gameDialog.cancel();
    				
					// start new activity
			        Intent gameDetailIntent = new Intent(
			        	getApplicationContext(), GameDetail.class
			        );
			        // browseGameId was set by the browse thread before it posted message 4, so it
			        // holds the id of the game just saved.
			        gameDetailIntent.putExtra("gid", browseGameId);
			        startActivity(gameDetailIntent);
			        // Finishing means this browser is not left beneath the detail screen.
			        finish();
				}
				
				// game browse error
				else if(msg.what == 5)
				{
                	// update dialog
                	String[] dialogMetaData = { getString(R.string.request_error) };
    				gameDialog.transitionDialog(
    					GameDialog.GENERIC_CONFIRM, 
    					dialogMetaData
    				);
	            }
			}
		};

		// setup category list browser ref
		categoryIndex = -1;
		
		// make request to load categories
		loadCategories();
		
		// setup title
		setupTitle(R.id.menu_title, R.drawable.title_browse);
		
		// set background using sampled bitmap
		RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
		setSampledBitmap(menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg);
	}
	
	// ------------------------------------------------------------------------
	// category loading
	// ------------------------------------------------------------------------
	private void loadCategories()
	{
		// setup dialog
		String[] dialogMetaData = { getString(R.string.category_loading_text) };
		// Shows a loading dialog, then fetches categories on a new thread; the dialog stays up
		// until the handler receives message 0 or 1.
		gameDialog = new GameDialog(
			ListBrowser.this, GameDialog.LOADING, GameDialog.OWNER_LIST_BROWSER, dialogMetaData
		);
		gameDialog.show();

		// start load category browse thread
		Thread loadCategoriesThread = new Thread()
		{
			@Override
			public void run()
			{
				// Stays false unless every step succeeds, so a missing reply, a bad prefix, a null
				// parse or an exception all end in message 1.
				boolean loadSuccess = false;

				// retrieve and process categories
		    	try
		    	{
		    		String result = GummiNetwork.getCategories(
		    			settings.languageCode
		    		);
		    		// Only replies beginning with GG_OK are parsed; anything else, including null,
		    		// leaves loadSuccess false.
		    		if(result != null && result.startsWith("GG_OK") == true)
		    		{
		    			String[] results = GummiNetwork.parseResult(result, 2);
		    			if(results != null)
		    			{
		    				// parse categories
		    				String gameDelimiter = 
		    					Character.toString('\u00a4');
		    				// Records are separated by U+00A4; the array is kept in the field so
		    				// updateCategories can build rows after message 0.
		    				categories = results[1].split(gameDelimiter);
		    				if(categories != null)
		    				{
			    				// parse and validate category parameters
			    				String dataDelimiter = 
			    					Character.toString('\u00a7');
			    				for(int i = 0 ; i < categories.length ; i++)
			    				{
			    					String[] parameters = 
			    						categories[i].split(dataDelimiter);
			    					// Parsing the first field of each record only validates it: a
			    					// non-numeric id throws, which is caught below and reported as
			    					// a load failure before any row is built.
			    					Long.parseLong(parameters[0]);
			    				}
			    				loadSuccess = true;
		    				}
		    			}		    				
		    		}
		    	}
		    	catch(Exception exception)
		    	{
		    		// ignore
		    	}
		    	
		    	// send message to handler
				handler.sendEmptyMessage(loadSuccess == false ? 1 : 0);
			}
		};
		loadCategoriesThread.start();
	}
	
	// ------------------------------------------------------------------------
	// category list loading
	// ------------------------------------------------------------------------
	private void loadLists(final long categoryId, final int categoryListIndex)
	{
		// setup dialog
		String[] dialogMetaData = { getString(R.string.list_loading_text) };
		// Same flow as loadCategories but for one category: the touched category's id and position
		// are captured as final locals for the thread, and success posts 2 while failure posts 3.
		gameDialog = new GameDialog(
			ListBrowser.this, GameDialog.LOADING, GameDialog.OWNER_LIST_BROWSER, dialogMetaData
		);
		gameDialog.show();

		// start load category lists thread
		Thread loadCategoryListsThread = new Thread()
		{
			@Override
			public void run()
			{
				boolean loadSuccess = false;
				
				// retrieve and process category lists
		    	try
		    	{
		    		String result = GummiNetwork.getCategoryLists(
		    			categoryId, settings.languageCode
		    		);
		    		if(result != null && result.startsWith("GG_OK") == true)
		    		{
		    			String[] results = GummiNetwork.parseResult(result, 2);
		    			if(results != null)
		    			{
		    				// parse category lists
		    				String gameDelimiter = 
		    					Character.toString('\u00a4');
		    				lists = results[1].split(gameDelimiter);
		    				if(lists != null)
		    				{
		    					// parse and validate list parameters		    				
			    				String dataDelimiter = 
			    					Character.toString('\u00a7');
			    				for(int i = 0 ; i < lists.length ; i++)
			    				{
			    					String[] parameters = 
			    						lists[i].split(dataDelimiter);
			    					Long.parseLong(parameters[0]);
			    				}
			    				loadSuccess = true;
			    				// categoryIndex changes only after every list record has
			    				// validated, so a failed load leaves the previously expanded
			    				// category and its rows as they were.
			    				categoryIndex = categoryListIndex;
		    				}
		    			}
		    		}
		    	}
		    	catch(Exception exception)
		    	{
		    		// Failure posts 3 and leaves categoryIndex untouched.
		    		loadSuccess = false;
		    	}
		    	
		    	// send message to handler
				handler.sendEmptyMessage(loadSuccess == false ? 3 : 2);
			}
		};
		loadCategoryListsThread.start();

	}
	
	// update categories    
    private void updateCategories()
    {
	    // update categories
	    LinearLayout categoriesContainer = 
	    	(LinearLayout)findViewById(R.id.categories_container);
		// Builds one row per category record, each followed by a divider, so category i ends up at
		// child 2i and its divider at 2i + 1; updateLists and removeExistingLists rely on that
		// layout.
		String dataDelimiter = Character.toString('\u00a7');
    	int offset = 0;
		for(int i = 0 ; i < categories.length ; i++)
		{
			// parse category parameters
			String[] parameters = categories[i].split(dataDelimiter);
						
			// get new list items
			LinearLayout categoryListItem = 
				(LinearLayout)inflater.inflate(
					R.layout.category_list_item, null
				);
			final LinearLayout container = (LinearLayout)categoryListItem.findViewById(
				R.id.category_list_item_container
			);
			TextView categoryListItemName = 
				(TextView)categoryListItem.findViewById(
					R.id.category_list_item_name
				);
		
			// setup list item
			categoryListItemName.setText(parameters[1]);
			setupCategoryListItem(categoryListItem);
			
			// add to category container
			categoriesContainer.addView(categoryListItem, offset++);
			// A divider follows every row, which is why positions step by two.
			categoriesContainer.addView(getNewDivider(getApplicationContext()), offset++);
			
			// setup ui listener
			final long categoryId = Long.parseLong(parameters[0]);
			// Captured per row so the touch handler can compare it with categoryIndex: touching
			// the expanded category collapses it, and touching any other one starts a list load.
			final int selectedCategoryIndex = i;
			// Every touch event is consumed, but only ACTION_UP acts, and isShowingDialog blocks a
			// second selection while a load dialog is pending. Collapsing sets categoryIndex to -1
			// before removeExistingLists so every icon returns to expand, and it clears the flag
			// itself because no dialog opens.
			container.setOnTouchListener(new View.OnTouchListener() 
			{
		    	@Override
			    public boolean onTouch(View view, MotionEvent motionEvent) 
				{
			    	// highlight button
					highlightRow(motionEvent.getAction(), container);
		    		
			    	// check operation
			        if(motionEvent.getAction() == MotionEvent.ACTION_UP) 
			        {
			        	// prevent dialog display overlap
			        	if(isShowingDialog == false)
			        	{
							// play sound
				        	soundManager.playSound(
				        		SoundManager.SFX_SELECT, 
				        		getApplicationContext(), 
				        		settings
				        	);
							
				        	// set dialog flag
				        	isShowingDialog = true;
							
							// check index
							if(selectedCategoryIndex != categoryIndex)
							{
								// load lists
								loadLists(categoryId, selectedCategoryIndex);
							}
							else
							{
								// clear list index
								categoryIndex = -1;
								
								// toggle category
								removeExistingLists();
								
								// clear dialog flag
								isShowingDialog = false;
							}
			        	}
			        }
			        
			        // consume event
			        return true;
			    }
			});
		}	
    }
    
	// update lists
    private void updateLists()
    {
    	// clear existing lists
    	removeExistingLists();
    	
	    // update lists
	    LinearLayout categoriesContainer = 
	    	(LinearLayout)findViewById(R.id.categories_container);
		// Rebuilds the list rows for categoryIndex, which the load thread set before posting
		// message 2. Old list rows are removed first so that every category is back at an even
		// position.
		String dataDelimiter = Character.toString('\u00a7');
    	// Lists start right after the expanded category's divider: for categoryIndex 2 the
    	// category is at child 4 and its divider at 5, so offset is 6, and each list adds a row
    	// and a divider from there.
    	int offset = (categoryIndex + 1) * 2;
		for(int i = 0 ; i < lists.length ; i++)
		{
			// parse list parameters
			String[] parameters = lists[i].split(dataDelimiter);
						
			// get new list items
			LinearLayout listItem = 
				(LinearLayout)inflater.inflate(R.layout.list_item, null);
			final LinearLayout container = (LinearLayout)listItem.findViewById(
				R.id.list_item_container
			);
			TextView listName = 
				(TextView)listItem.findViewById(R.id.list_item_name);
		
			// setup list item
			listName.setText(parameters[1]);
			setupListItem(listItem);
			
			// add to category container
			categoriesContainer.addView(listItem, offset++);
			categoriesContainer.addView(getNewDivider(getApplicationContext()), offset++);
			
			// setup ui listener
			final long listId = Long.parseLong(parameters[0]);
			// A released touch with no dialog pending plays the select sound and starts browseGame
			// for this list's id.
			container.setOnTouchListener(new View.OnTouchListener() 
			{
		    	@Override
			    public boolean onTouch(View view, MotionEvent motionEvent) 
				{
			    	// highlight button
					highlightRow(motionEvent.getAction(), container);
		    		
			    	// check operation
			        if(motionEvent.getAction() == MotionEvent.ACTION_UP) 
			        {
			        	// prevent dialog display overlap
			        	if(isShowingDialog == false)
			        	{
							// play sound
				        	soundManager.playSound(
				        		SoundManager.SFX_SELECT, 
				        		getApplicationContext(), 
				        		settings
				        	);
							
				        	// set dialog flag
				        	isShowingDialog = true;
				        	
				        	// browse game
				        	browseGame(listId);
			        	}
			        }
			        
			        // consume event
			        return true;
			    }
			});
		}	
    }
    
    /**
     * Fetches the list by id and, if it has words, creates and saves a solo game from it, posting
     * 4 on success and 5 in every other case. All of this runs while holding MainMenu.lock with
     * SynchService saving disabled, so loading, inserting and saving the game state cannot
     * interleave with other holders of that lock. Saving is enabled again after the message is
     * posted.
     */
    private void browseGame(final long listId)
    {
		// setup dialog
		String[] dialogMetaData = { getString(R.string.browse_loading_text) };
		gameDialog = new GameDialog(
			ListBrowser.this, GameDialog.LOADING, GameDialog.OWNER_LIST_BROWSER, dialogMetaData
		);
		gameDialog.show();

		// start browse thread for list
		Thread browseThread = new Thread()
		{
			@Override
			public void run()
			{
				// acquire lock
				synchronized(MainMenu.lock)
				{
					// disable synch service save
					SynchService.disableSave();
					
					// declare handler message
					int handlerMessage = 5;
					
					// retrieve list
					try
					{						
			    		String result = GummiNetwork.getListById(
			    			listId, settings.languageCode
			    		);
			    		if(result != null && result.startsWith("GG_OK") == true)
			    		{
			    			// Of the five parts, indices 1 to 4 hold the language code, list name,
			    			// description and comma-separated words.
			    			String[] results = 
			    				GummiNetwork.parseResult(result, 5);
			    			if(results != null)
			    			{
		    					// parse results
		    					String languageCode = results[1]; 
		    					String listName = results[2];
		    					String listDescription = results[3];
		    					
		    					// check word list for empty
		    					if(
		    						results[4] == null || 
		    						results[4].trim().equalsIgnoreCase("") == true
		    					)
		    					{
		    						// set handler message
		    						handlerMessage = 5;
		    					}
		    					else
		    					{
			    					// delimit word list
			    					String[] words = results[4].split(",");
			    					// Words are trimmed, so "cat, dog" gives cat and dog; a blank
			    					// word list was already turned into message 5 above.
			    					for(int i = 0 ; i < words.length ; i++)
			    					{
			    						words[i] = words[i].trim();
			    					}
			    					
			    					// load game state
			    					GameState gameState = MainMenu.loadGameState(
			    						MainMenu.lock, getApplicationContext()
			    					);
			    					
					            	// setup game object
									GameRecord game = new GameRecord();
									// The new id is taken from the state just loaded, and the game
									// uses the list's own language code rather than the settings
									// language.
									GameCreator.initializeGame(
						  				getApplicationContext(), game, 
						  				"BROWSE",
						    			NewGameMenu.getNextSoloGameId(gameState),
					    				languageCode, listName, 
					    				listDescription, words
					    			);
						        	// Stored in the field before the message is posted so the
						        	// handler can pass it to the detail screen.
						        	browseGameId = game.gameId;
						        	
						        	// add game to state and save
						        	gameState.games.put(browseGameId, game);
						        	// The game is added to the loaded state and saved while the
						        	// lock is still held, so no other holder of the lock can save
						        	// an older state in between.
						        	MainMenu.saveGameState(
						        		MainMenu.lock, getApplicationContext(), 
						        		gameState
						        	);
						        	
			    					// set handler message
			    					handlerMessage = 4;
		    					}
			    			}
			    			else
			    			{
		    					// set handler message
		    					handlerMessage = 5;
			    			}
			    		}
			    		else
			    		{
		    				// set handler message
		    				handlerMessage = 5;
			    		}			    			
			    	}
					catch(Exception exception)
			    	{
						// set handler message
	    				handlerMessage = 5;
			    	}
					
					// send message to handler
					handler.sendEmptyMessage(handlerMessage);
			    	
					// enable synch service
			    	SynchService.enableSave();
				}
			}
		};
		browseThread.start();
    }
    
    // ------------------------------------------------------------------------
    // remove existing lists
    // ------------------------------------------------------------------------
    private void removeExistingLists()
    {
    	// Walks the container, removing each list row together with the divider after it, and
    	// resets every category icon from categoryIndex. The index only advances past kept
    	// children, so after a removal the next child slides into position i and is checked
    	// without being skipped.
    	LinearLayout categoriesContainer = 
    		(LinearLayout)findViewById(R.id.categories_container);
    	// The loop compares against the live child count because removals shrink the container
    	// during the walk.
    	for(int i = 0 ; i != categoriesContainer.getChildCount() ; )
    	{
    		// get category item
    		View view = categoriesContainer.getChildAt(i);
    		
    		// check view for list item
    		LinearLayout listItem = 
    			(LinearLayout)view.findViewById(R.id.list_item_container);
    		// A child counts as a list row only if it contains list_item_container; all other
    		// children take the else branch.
    		if(listItem != null)
    		{
    			// remove list item
    			destroyListItem((LinearLayout)view);
    			
    			// remove child and divider
	    		categoriesContainer.removeViewAt(i + 1);
	    		// The divider at i + 1 is removed before the row at i, because removing i first
	    		// would shift the divider down to i.
	    		categoriesContainer.removeViewAt(i);
    		}
    		else
    		{
    			// update expand collapse icon
    			i++;
    			// i has already advanced, so for a category at child 2k it is now 2k + 1 and i / 2
    			// gives k; list rows before it were removed earlier in the walk, so the category
    			// really is at 2k. Children without this icon are left unchanged.
    			ImageView categoryListItemIcon = (ImageView)view.findViewById(
    				R.id.category_list_item_icon
    			);
    			if(categoryListItemIcon != null)
    			{
    				// determine new icon
    				int currentCategoryIndex = i / 2;
    				// Only the expanded category gets the collapse image; every other category,
    				// and every category when categoryIndex is -1, gets the expand image.
    				setExpandCollapseIcon(
    					categoryListItemIcon, 
    					(currentCategoryIndex != categoryIndex)
    				);
    			}
    		}
    	}
    }
    
    // ------------------------------------------------------------------------
    // set expand collapse icon
    // ------------------------------------------------------------------------
    private void setExpandCollapseIcon(
    	ImageView icon, boolean isExpand
    )
    {
    	// true selects the expand image and false the collapse image.
    	int resourceId = isExpand == true ? 
    		R.drawable.browse_expand : R.drawable.browse_collapse;
    	
    	// set background bitmap
		if(icon.getDrawable() != null) 
		{
			// The old drawable's callback is cleared before the image is replaced, so it no longer
			// points back at the view.
			icon.getDrawable().setCallback(null);
  		}
		icon.setImageResource(resourceId);
    }
    
    // ------------------------------------------------------------------------
    // destroy list item
    // ------------------------------------------------------------------------
    private void destroyListItem(LinearLayout listItem)
    {
    	// get and cleanup container
    	LinearLayout container = (LinearLayout)listItem.findViewById(
			R.id.list_item_container
		);
		// Releases one list row's view references: background and icon drawables lose their
		// callbacks and resources, and the touch listener and text are cleared. Used both when
		// collapsing lists and in destroyViews.
		if(container.getBackground() != null) 
		{
			container.getBackground().setCallback(null);
  		}
		container.setBackgroundResource(0);
		container.setOnTouchListener(null);
	
		// get and cleanup list name
		TextView listName = 
			(TextView)listItem.findViewById(R.id.list_item_name);
		listName.setTypeface(null);
		listName.setText(null);
		
		// get and cleanup icon
		ImageView listItemIcon = 
			(ImageView)listItem.findViewById(R.id.list_item_icon);
		if(listItemIcon.getDrawable() != null) 
		{
			listItemIcon.getDrawable().setCallback(null);
  		}
		listItemIcon.setImageResource(0);

	}
    
	// ------------------------------------------------------------------------
	// cleanup
	// ------------------------------------------------------------------------
	@Override
	public void destroyViews()
	{
		// remove categories
    	LinearLayout categoriesContainer = 
    		(LinearLayout)findViewById(R.id.categories_container);
    	// Tells list rows from category rows by which icon id a child contains. List rows go
    	// through destroyListItem and category rows get the same cleanup inline, while other
    	// children are left alone until removeAllViews below.
    	for(int i = 0 ; i < categoriesContainer.getChildCount() ; i++)
    	{
    		// get category item
    		View view = categoriesContainer.getChildAt(i);
    		
    		// check view for list item
    		if(view.findViewById(R.id.list_item_icon) != null)
    		{
    			// remove list item
    			LinearLayout listItemLayout = (LinearLayout)view;
    			destroyListItem(listItemLayout);
    		}
    		else
    		{
    			ImageView categoryListItemIcon = (ImageView)view.findViewById(
    				R.id.category_list_item_icon
    			);
    			if(categoryListItemIcon != null)
    			{
        			// get and cleanup label
        			LinearLayout container = (LinearLayout)view.findViewById(
        				R.id.category_list_item_container
        			);
        			if(container.getBackground() != null) 
        			{
	        			container.getBackground().setCallback(null);
	    	  		}
        			container.setBackgroundResource(0);
        			container.setOnTouchListener(null);
        			TextView categoryListItemName = 
        				(TextView)view.findViewById(
        					R.id.category_list_item_name
        				);
        			categoryListItemName.setTypeface(null);
        			categoryListItemName.setText(null);
    				
        			// get and cleanup icon
        			ImageView icon = (ImageView)view.findViewById(
        				R.id.category_list_item_icon
        			);
					if(icon.getDrawable() != null) 
					{
						icon.getDrawable().setCallback(null);
			  		}
					icon.setImageResource(0);
    			}
    		}

    	}
    	// Children are removed only after the loop, so the index-based walk above sees a stable
    	// child count.
    	categoriesContainer.removeAllViews();
    	
		// cleanup element labels
		int[] labelIds = { R.id.categories_label };
		for(int i = 0 ; i < labelIds.length ; i++)
		{
	    	TextView label = (TextView)findViewById(labelIds[i]);
			label.setTypeface(null);
	    	label.setText(null);
		}
		
    	// cleanup background
    	RelativeLayout menuRoot = (RelativeLayout)findViewById(R.id.menu_root);
	    if(menuRoot.getBackground() != null) 
	    {
	    	menuRoot.getBackground().setCallback(null);
  		}
	    menuRoot.setBackgroundResource(0);
    	
    	// cleanup title
    	ImageView menuTitle = (ImageView)findViewById(R.id.menu_title);
	    if(menuTitle.getDrawable() != null) 
	    {
	    	menuTitle.getDrawable().setCallback(null);
  		}
	    menuTitle.setImageResource(0);

		// super call
    	super.destroyViews();
	}
}
