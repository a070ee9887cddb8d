package com.ixsanor.wordsoup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.flurry.android.FlurryAgent;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration extends GenericMenu {
	public static final int MINIMUM_INPUT_LENGTH = 4;
	public static final int MAXIMUM_INPUT_LENGTH = 30;
	public static final int MAXIMUM_EMAIL_LENGTH = 50;
	private int selectedSection;
	
	public static final int REGISTRATION_ACK_RETRY = 5;
	
	private boolean pendingFacebookRegistration = false;
	private boolean isRegisteringViaFacebook;

	private String facebookEmailAddress;
	private String facebookFirstName;
	private String facebookLastName;
	private String facebookId;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState, R.layout.registration );
		
		// we don't need the sound manager
		this.soundManager = null;
	}

	@Override
	public void setupViews() {
		super.setupViews();
		
    	final int[] spacers = { R.id.spacer_0,
    			R.id.spacer_1,
    			R.id.spacer_2,
    			R.id.spacer_3,
    			R.id.spacer_4,
    			R.id.spacer_5,
    			R.id.spacer_6 };
    	final int[] buttons = { R.id.button_goto_register,
    				R.id.button_goto_signin,
    				R.id.button_goto_password,
    				R.id.button_goto_facebook,
    				R.id.button_cancel,
    				R.id.button_register_function };
    	final int[] texts = { R.id.register_prompt,
    				R.id.register_username_label,
    				R.id.register_email_label,
    				R.id.register_password_label };
    	final int[] fields = { R.id.register_username,
    				R.id.register_email,
    				R.id.register_password };
    	
    	// setup all the UI elements
    	RelativeLayout roots = (RelativeLayout)findViewById( R.id.menu_root );
        setupElements( roots, null, null, texts, null, buttons, spacers, null );
        
        // setup the scroller
        setupScroller( R.id.menu_scroller );
        
        // setup edit text
    	for( int i = 0; i < fields.length; i++ ) {
    		EditText editText = (EditText)findViewById( fields[i] );
    		setupEditTextSingle( editText );
    	}

		// all the buttons
    	final int[] goToButtons = new int[] {
    			R.id.button_goto_register,
				R.id.button_goto_signin,
				R.id.button_goto_password,
				R.id.button_goto_facebook };

		// each button switches to its own section
		for( int i = 0; i < goToButtons.length; i++ ) {
			Button button = (Button)findViewById( goToButtons[i] );
			// Captures the loop index as a final copy so each listener keeps its own button.
			final int buttonResId = i;
			button.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View view ) {
					// Stores the button's resource id, not its index. The rest of the class
					// compares selectedSection against these R.id values.
					selectedSection = goToButtons[buttonResId];
					showSection();
				}
			});
		}
		
		Button cancelButton = (Button)findViewById( R.id.button_cancel );
		cancelButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				hideSection();
			}
		});
		
		Button functionButton = (Button)findViewById( R.id.button_register_function );
		functionButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				// only do this if we're not showing a dialog
				if( isShowingDialog == false ) {
					isShowingDialog = true;
					performRegisterFunction();
				}
			}
		});
		
		// check if a user has already attempted to register
		if( registrationInfo.registrationSubmitted == true ) {
			selectedSection = R.id.button_goto_register;
			showSection();
			setInputAvailability(new String[] {
				registrationInfo.username,
				registrationInfo.email,
				registrationInfo.password });
		}
		
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String prompt[] = new String[1];
            	
            	// Result codes from the worker threads: 0 register ok, 1 request error, 2 username
            	// taken, 3 email taken, 4 sign-in ok, 5 sign-in failed, 6 reset sent, 7 reset user
            	// not found. Any other value, such as -1, shows no dialog and only refreshes the
            	// inputs below.
            	if( msg.what == 0 ) {
            		prompt[0] = Registration.this.getString( R.string.register_result_success );
            		Registration.this.gameDialog.transitionDialog( GameDialog.REGISTRATION_SUCCESS, prompt );
            	}
            	else if( msg.what == 1 ) {
            		prompt[0] = Registration.this.getString( R.string.request_error );
            		Registration.this.gameDialog.transitionDialog( GameDialog.GENERIC_CONFIRM, prompt );
            	}
            	else if( msg.what == 2 ) {
            		prompt[0] = Registration.this.getString( R.string.register_result_username );
            		Registration.this.gameDialog.transitionDialog( GameDialog.GENERIC_CONFIRM, prompt );
            	}
            	else if( msg.what == 3 ) {
            		prompt[0] = Registration.this.getString( R.string.register_result_email );
            		Registration.this.gameDialog.transitionDialog( GameDialog.GENERIC_CONFIRM, prompt );
            	}
            	else if( msg.what == 4 ) {
            		prompt[0] = Registration.this.getString( R.string.signin_result_success );
            		Registration.this.gameDialog.transitionDialog( GameDialog.SIGNIN_SUCCESS, prompt );
            	}
            	else if( msg.what == 5 ) {
            		prompt[0] = Registration.this.getString( R.string.signin_result_fail );
            		Registration.this.gameDialog.transitionDialog( GameDialog.GENERIC_CONFIRM, prompt );
            	}
            	else if( msg.what == 6 ) {
            		prompt[0] = Registration.this.getString( R.string.password_result_success );
            		Registration.this.gameDialog.transitionDialog( GameDialog.GENERIC_CONFIRM, prompt );
            	}
            	else if( msg.what == 7 ) {
            		prompt[0] = Registration.this.getString( R.string.password_result_fail );
            		Registration.this.gameDialog.transitionDialog( GameDialog.GENERIC_CONFIRM, prompt );
            	}
            	
            	// A null argument keeps the typed text and only re-applies the enabled state,
            	// which turns off once registrationSubmitted is set.
            	Registration.this.setInputAvailability( null );
			}
		};
		
    	// setup the title
    	setupTitle( R.id.menu_title, R.drawable.title_register );
    	
        // setup background
    	RelativeLayout menuRoot = (RelativeLayout)findViewById( R.id.menu_root );
        setSampledBitmap( menuRoot, SAMPLED_RELATIVE_LAYOUT, R.drawable.menu_bg );
	}
	
	/**
	 * The click handler set isShowingDialog before calling this. Each branch either shows a
	 * GameDialog or hands control to the Facebook flow.
	 */
	private void performRegisterFunction() {
		// check if the user is signing up for facebook
		if( selectedSection == R.id.button_goto_facebook ) {
			// The Facebook flow manages its own dialog and flag, so the guard set by the click
			// handler is released here.
			this.isShowingDialog = false;
			performRegisterFacebook();
			return;
		}
		
		// get the inputs from the text fields
		final String username = ((EditText)findViewById( R.id.register_username )).getText().toString().trim();
		final String email = ((EditText)findViewById( R.id.register_email )).getText().toString().trim();
		final String password = ((EditText)findViewById( R.id.register_password )).getText().toString().trim();
		
		// parse inputs first to make sure they're valid
		boolean isValidEmail = isEmailAddress( email );
		boolean isValidPassword = isValidAlphaNumericField( password );
		boolean isValidUsername = isValidAlphaNumericField( username );
		
		// error processing
		boolean invalidInputFound = false;
		String errorString[] = new String[1];
		// Only the first invalid field is reported. The username is checked only when registering,
		// the email is always checked, and the password is skipped for a reset.
		if( !isValidUsername && selectedSection == R.id.button_goto_register ) {
			invalidInputFound = true;
			errorString[0] = getString( R.string.input_error_username_text );
		}
		if( !invalidInputFound && !isValidEmail ) {
			invalidInputFound = true;
			errorString[0] = getString( R.string.input_error_email_text );		
		}
		if( !invalidInputFound && !isValidPassword ) {
			if( selectedSection != R.id.button_goto_password ) {
				invalidInputFound = true;
				errorString[0] = getString( R.string.input_error_password_text );
			}
		}
		if( invalidInputFound ) {
			this.gameDialog = new GameDialog(this, GameDialog.GENERIC_CONFIRM, GameDialog.OWNER_REGISTRATION, errorString );
			this.gameDialog.show();
		}
		else {
			if( selectedSection == R.id.button_goto_register ) {
				String metaData[] = new String[] { getString( R.string.register_loading_text ) };
				this.gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_REGISTRATION, metaData );
				this.gameDialog.show();
	
				// create the thread that will launch the register request
				Thread registerThread = new Thread() {
					@Override
					public void run() {
						// Holds MainMenu.lock for the whole request and save, so this thread and
						// the other worker threads that write registrationInfo run one at a time.
						// saveRegistrationInfo is called with the lock already held, which the
						// reentrant monitor allows.
						synchronized( MainMenu.lock ) {
							int handlerMessage = 1;
							try {
								// check if this is the first time the user has attempted registration
								if( Registration.this.registrationInfo.registrationSubmitted == false ) {
									// if so, send register request to server
									String result = GummiNetwork.register( username, email, password );
									
									// check for error responses
									if( result == null ) {
										handlerMessage = 1;
									}
									else if( result.startsWith( "GG_OK" ) ) {
										// will receive the user id and the ack token
										String parsedResult[] = GummiNetwork.parseResult( result, 3 );
										if( parsedResult != null ) {
											Registration.this.registrationInfo.userId = Long.parseLong( parsedResult[1] );
											Registration.this.registrationInfo.ack = Integer.parseInt( parsedResult[2] );
											Registration.this.registrationInfo.username = username;
											Registration.this.registrationInfo.email = email;
											Registration.this.registrationInfo.password = password;
											
											// the initial server registration has been submitted..
											Registration.this.registrationInfo.registrationSubmitted = true;
											
											// need to acknowledge this response
											handlerMessage = retryRegisterAck();
										}
										else {
											handlerMessage = 1;
										}
									}
									else if( result.startsWith( "GG_USERNAME_TAKEN" ) ) {
										handlerMessage = 2;
									}
									else if( result.startsWith( "GG_EMAIL_TAKEN" ) ) {
										handlerMessage = 3;
									}
									else {
										handlerMessage = 1;
									}
								} 
								else {
									// negotiate the registration ack
									handlerMessage = retryRegisterAck();
								}
							}
							catch( Exception e ) {
								
							}
							
							// updare the saved registration data
							MainMenu.saveRegistrationInfo( MainMenu.lock, Registration.this.getApplicationContext(), Registration.this.registrationInfo );
							
							// tell the user the results
			            	Registration.this.handler.sendEmptyMessage( handlerMessage );		            	
						}		            	
					}
				};
				registerThread.start();
			}
			else if( selectedSection == R.id.button_goto_signin ) {
				String metaData[] = new String[] { getString( R.string.signin_loading_text ) };
				this.gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_REGISTRATION, metaData );
				this.gameDialog.show();
				
				// create the thread that will launch the sign in request
				Thread signInThread = new Thread() {
					@Override
					public void run() {
						synchronized( MainMenu.lock ) {
							int handlerMessage = -1;
							try {
								// check if this is the first time the user has attempted registration
								if( Registration.this.registrationInfo.registrationSubmitted == false ) {
									// send sign in request to server
									String result = GummiNetwork.signin( email, password );
									
									// check for error responses
									if( result == null ) {
										handlerMessage = 1;
									}
									else if( result.startsWith( "GG_OK" ) ) {
										// will receive user id, username, coins
										String parsedResult[] = GummiNetwork.parseResult( result, 4 );
										if( parsedResult != null ) {
											// update the registration info
											Registration.this.registrationInfo.userId = Long.parseLong( parsedResult[1] );
											Registration.this.registrationInfo.username = parsedResult[2];
											Registration.this.registrationInfo.email = email;
											Registration.this.registrationInfo.password = password;
											
											Registration.this.registrationInfo.registrationSubmitted = true;
											Registration.this.registrationInfo.registrationCompleted = true;
											
											// Registration info is saved before the coin balance
											// is parsed. If that parse throws, the info stays
											// saved, the settings are not, and code 1 is shown.
											MainMenu.saveRegistrationInfo( MainMenu.lock, Registration.this.getApplicationContext(), Registration.this.registrationInfo );

											// update settings with the coin balance
											Registration.this.settings.coinBalance = Long.parseLong( parsedResult[3] );
											
											MainMenu.saveSettings( MainMenu.lock, Registration.this.getApplicationContext(), Registration.this.settings );
																					
											handlerMessage = 4;	
										}
										else {
											handlerMessage = 1;
										}
									}
									else if( result.startsWith( "GG_INVALID" ) ) {
										handlerMessage = 5;
									}
									else if( result.startsWith( "GG_USER_NOT_FOUND" ) ) {
										handlerMessage = 5;
									}
									else {
										handlerMessage = 1;
									}
								}
							}
							catch( Exception e ) {
								handlerMessage = 1;
							}
							
							// tell the user the results
			            	Registration.this.handler.sendEmptyMessage( handlerMessage );		            	
						}		            	
					}
				};
				signInThread.start();
			}
			else if( selectedSection == R.id.button_goto_password ) {
				String metaData[] = new String[] { getString( R.string.password_loading_text ) };
				this.gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_REGISTRATION, metaData );
				this.gameDialog.show();
				
				// create the thread that will launch the retrieve request
				Thread retrieveThread = new Thread() {
					@Override
					public void run() {
						synchronized( MainMenu.lock ) {
							int handlerMessage = -1;
							try {
								// check if this is the first time the user has attempted registration
								if( Registration.this.registrationInfo.registrationSubmitted == false ) {
									// send reset request to server
									String result = GummiNetwork.reset( email );
									
									// check for error responses
									if( result == null ) {
										handlerMessage = 1;
									}
									else if( result.startsWith( "GG_OK" ) ) {
										handlerMessage = 6;	
									}
									else if( result.startsWith( "GG_USER_NOT_FOUND" ) ) {
										handlerMessage = 7;
									}
									else {
										handlerMessage = 1;
									}
								}
							}
							catch( Exception e ) {
								handlerMessage = 1;
							}
							
							// tell the user the results
			            	Registration.this.handler.sendEmptyMessage( handlerMessage );		            	
						}		            	
					}
				};
				retrieveThread.start();			
			}
		}
	}
	
	// acknowledges the registration with the server, retrying a few times
	// returns 0 if the registration was completed, 1 if it failed
	// returns -1 if no answer came but the registration was already completed
	private int retryRegisterAck() {
		int handlerMessage = -1;
		
		// register ack
		boolean resultReceived = false;
		for( int i = 0; i < Registration.REGISTRATION_ACK_RETRY; i++ ) {
			String result = GummiNetwork.registerAck( Registration.this.registrationInfo.userId,
					Registration.this.registrationInfo.ack );
			
			if( result != null && result.startsWith( "GG_OK" ) ) {
				// done with registration
				Registration.this.registrationInfo.registrationCompleted = true;

				handlerMessage = 0;
				resultReceived = true;
				break;
			}
			else if( result != null && result.startsWith( "GG_USER_NOT_FOUND" ) ) {
				// the server side failed..
				Registration.this.registrationInfo.registrationSubmitted = false;
				handlerMessage = 1;
				resultReceived = true;
				break;
			}				
			// Reset on every pass, so after the loop it is true only when one of the breaks above
			// ran.
			resultReceived = false;
		}
		if( resultReceived == false ) {
			if( Registration.this.registrationInfo.registrationCompleted == false ) {
				handlerMessage = 1;
			}
		}
		
		return handlerMessage;
	}
	
	private void performRegisterFacebook() {
		// check if we're signed into Facebook
		Session session = Session.getActiveSession();
		// Without an open session, the pending flag is set and a login is started.
		// facebookFunctionsOn resumes the flow once the session opens.
		if( session != null && ( session.isOpened() ) ) {

		}
		else {
			this.pendingFacebookRegistration = true;
			loginToFacebook();
			return;
		}

		
		this.pendingFacebookRegistration = false;

    	// request the Facebook user information
		if( session != null && session.isOpened() ) {
			// Stays true until the worker thread finishes, so facebookFunctionsOn cannot start a
			// second registration meanwhile.
			this.isRegisteringViaFacebook = true;
			this.isShowingDialog = true;

			String metaData[] = new String[] { getString( R.string.register_wait ) };
			this.gameDialog = new GameDialog(this, GameDialog.LOADING, GameDialog.OWNER_REGISTRATION, metaData );
			this.gameDialog.show();

    		Request request = Request.newMeRequest( session, new Request.GraphUserCallback() {
            	@Override
                public void onCompleted( GraphUser user, Response response ) {
                    if( user != null ) {
                    	try {
                        	// Retrieve the Facebook user information
                    		Registration.this.facebookEmailAddress = (String)user.getProperty( "email" );
                    		Registration.this.facebookFirstName = user.getFirstName();
                    		Registration.this.facebookLastName = user.getLastName();
                    		Registration.this.facebookId = user.getId();

                    		// sometimes Facebook does not return the user's email address
                    		// we just auto-generate one if that's the case
                    		if( Registration.this.facebookEmailAddress == null ) {
                    			if( Registration.this.facebookId != null ) {
                    				Registration.this.facebookEmailAddress = Registration.this.buildEmailAddress( Registration.this.facebookId );
                    			}
                    		}
                		}
                		catch( Exception e ) {
                			// we failed in getting the information we needed
                			// just let it error out later
                		}

                    	// spawn a thread that will perform the registration functionality
                    	performRegisterFacebookThread( Registration.this.facebookEmailAddress,
                    			Registration.this.facebookFirstName, Registration.this.facebookLastName );
                    }
                }
            });
			Request.executeBatchAsync( request );
		}
	}
	
	// performs the registration functionality
	private void performRegisterFacebookThread( final String email, final String firstName, final String lastName ) {
		// create the thread that will launch the register request
		Thread registerThread = new Thread() {
			@Override
			public void run() {
				// Starts at 1, so a null reply, an unknown reply, a parse result of null or an
				// invalid email all report a request error.
				int handlerMessage = 1;
				if( email != null && isEmailAddress( email ) ) {
					/*
					 * step 1: check if user exists. if they exist, sign them in
					 */
					// create password for facebook, use the first 10 characters of the hash
					String password = GummiNetwork.hash( Registration.this.facebookEmailAddress );
					password = password.substring( 0, 10 );
					// Signs in first. Only GG_USER_NOT_FOUND goes on to register a new account.
					String result = GummiNetwork.signin( email, password );
					if( result == null ) {
						// no action -- let it error out later...
					}
					else if( result.startsWith( "GG_OK" ) ) {
						// will receive user id, username, coins
						String parsedResult[] = GummiNetwork.parseResult( result, 4 );
						if( parsedResult != null ) {
							// update the registration info
							Registration.this.registrationInfo.userId = Long.parseLong( parsedResult[1] );
							Registration.this.registrationInfo.username = parsedResult[2];
							Registration.this.registrationInfo.email = email;
							Registration.this.registrationInfo.password = password;

							Registration.this.registrationInfo.registrationSubmitted = true;
							Registration.this.registrationInfo.registrationCompleted = true;

							MainMenu.saveRegistrationInfo( MainMenu.lock, Registration.this.getApplicationContext(), Registration.this.registrationInfo );

							// update settings with the coin balance
							Registration.this.settings.coinBalance = Long.parseLong( parsedResult[3] );

							MainMenu.saveSettings( MainMenu.lock, Registration.this.getApplicationContext(), Registration.this.settings );

							handlerMessage = 4;
							
							// flurry
							FlurryAgent.logEvent( "fbUserSignIn" );
						}
					}
					else if( result.startsWith( "GG_USER_NOT_FOUND" ) ){
						/*
						 * step 2: if they have not registered with IxsaNor, register to the server
						 */
						String username = buildFacebookUsername( firstName, lastName );
						result = GummiNetwork.register( username, email, password );

						// check for error responses
						if( result == null ) {
							// no action -- let it error out later...
						}
						else if( result.startsWith( "GG_OK" ) ) {
							// will receive the user id and the ack token
							String parsedResult[] = GummiNetwork.parseResult( result, 3 );
							if( parsedResult != null ) {
								Registration.this.registrationInfo.userId = Long.parseLong( parsedResult[1] );
								Registration.this.registrationInfo.ack = Integer.parseInt( parsedResult[2] );
								Registration.this.registrationInfo.username = username;
								Registration.this.registrationInfo.email = email;
								Registration.this.registrationInfo.password = password;

								// need to acknowledge this response
								handlerMessage = retryRegisterAck();
								// Unlike the manual path, the submitted and completed flags are
								// set and saved only after a successful ack.
								if( handlerMessage == 0 ) {
									// the initial server registration has been submitted..
									Registration.this.registrationInfo.registrationSubmitted = true;
									Registration.this.registrationInfo.registrationCompleted = true;

									// update the saved registration data
									MainMenu.saveRegistrationInfo( MainMenu.lock, Registration.this.getApplicationContext(), Registration.this.registrationInfo );
									
									// flurry
									FlurryAgent.logEvent( "fbUserRegister" );
								}
							}
						}
					}
				}

				// tell the user the results
            	Registration.this.handler.sendEmptyMessage( handlerMessage );
            	
            	// done with the thread
            	isRegisteringViaFacebook = false;
			}
		};
		registerThread.start();
	}
	
	// builds an email-compliant Facebook user id with the WS_ prefix
	private String buildEmailAddress( String id ) {
		String size = id;
		
		if( size.length() > Registration.MAXIMUM_EMAIL_LENGTH ) {
			size = size.substring( size.length() - Registration.MAXIMUM_EMAIL_LENGTH );
		}
		
		return "WS_" + size + "@player-mail.example";
	}
	
	// builds a facebook username using the first name and first char of last name
	// then appends a random 5-digit number
	private String buildFacebookUsername( String firstName, String lastName ) {
		if( firstName == null ) {
			firstName = "";
		}
		if( lastName == null ) {
			lastName = "";
		}
		
		StringBuffer result = new StringBuffer();
		
		// Stripping comes before the length checks, so a name with no allowed characters counts as
		// empty.
		firstName = stripInvalidChars( firstName );
		lastName = stripInvalidChars( lastName );
		if( firstName.length() > 0 ) {
			result.append( firstName );
		}
		if( lastName.length() > 0 ) {
			result.append( lastName.charAt( 0 ) );
		}
		
		// trim down the name if it's too long
		while( result.length() >= 25 ) {
			result.deleteCharAt( result.length() - 1 );
		}
		
		// The name can be empty when both names are null or contain no allowed characters. It then
		// becomes "User", giving a result like "User_" plus five digits, 10 characters in all.
		if( result.toString().trim().equalsIgnoreCase( "" ) ) {
			result.append( "User" );
		}
		
		result.append( "_" );
		
		// randomize user name
		Random randomizer = new Random( System.currentTimeMillis() );
		for( int i = 0; i < 5; i++ ) {
			int randomDigit = randomizer.nextInt( 10 );
			result.append( String.valueOf( randomDigit ) );
		}
		
		return result.toString();
	}
	
	private String stripInvalidChars( String name ) {
		StringBuffer result = new StringBuffer();
		// Same character set as isValidAlphaNumericField. Changing one without the other lets
		// generated names contain characters the manual form rejects.
		String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789*=-_~";
		for( int i = 0; i < name.length(); i++ ) {
			String currentLetter = String.valueOf( name.charAt( i ) );
			
			if( validChars.contains( currentLetter ) ) {
				result.append( currentLetter );
			}
		}
		
		
		return result.toString();
	}
	
	// gets called when the Facebook session actually exists
	@Override
	protected void facebookFunctionsOn() {
		// if we were pending a registration, make sure we take care of it
		if( this.isRegisteringViaFacebook == false && this.pendingFacebookRegistration == true ) {
			performRegisterFacebook();
		}
	}

	// gets called when the Facebook session does not exist or closes
	@Override
	protected void facebookFunctionsOff() {
		Session.getActiveSession();
		this.pendingFacebookRegistration = false;
	}
	
	private void showSection() {
		LinearLayout buttonGoToContainer = (LinearLayout)findViewById( R.id.button_goto_container );
		LinearLayout registerInputContainer = (LinearLayout)findViewById( R.id.register_input_container );
		
		// button section
		buttonGoToContainer.setVisibility( View.GONE );
		
		// input section
		registerInputContainer.setVisibility( View.VISIBLE );
		
		final int[] fieldIds = { R.id.register_username, R.id.register_email, R.id.register_password };
		final int[] labelIds = { R.id.register_username_label, R.id.register_email_label, R.id.register_password_label };
		// Indexed in step with fieldIds and labelIds: username, email, password.
		boolean registerDisplayInputs[] = { false, false, false };
		
   		TextView prompt = (TextView)findViewById( R.id.register_prompt );
   		Button functionButton = (Button)findViewById( R.id.button_register_function );
		if( selectedSection == R.id.button_goto_register ) {
			// show all inputs
			registerDisplayInputs = new boolean[] { true, true, true };
			prompt.setText( getString( R.string.register_prompt_register ) );
			functionButton.setText( getString( R.string.button_text_register ) );
		}
		else if( selectedSection == R.id.button_goto_signin ) {
			// show email and password
			registerDisplayInputs = new boolean[] { false, true, true };
 			prompt.setText( getString( R.string.register_prompt_signin ) );
 			functionButton.setText( getString( R.string.button_text_signin ) );
		}
		else if( selectedSection == R.id.button_goto_password ) {
			// show email only
			registerDisplayInputs = new boolean[] { false, true, false };
 			prompt.setText( getString( R.string.register_prompt_password ) );
 			functionButton.setText( getString( R.string.button_text_retrieve ) );
		}
		else if( selectedSection == R.id.button_goto_facebook ) {
			// hide all inputs
			registerDisplayInputs = new boolean[] { false, false, false };
 			prompt.setText( getString( R.string.register_prompt_facebook ) );
 			functionButton.setText( getString( R.string.button_text_continue ) );
		}

		// show or hide the input elements
		for( int i = 0; i < fieldIds.length; i++ ) {
			// input field
			EditText editText = (EditText)findViewById( fieldIds[i] );
			View label = findViewById( labelIds[i] );
			editText.setVisibility( registerDisplayInputs[i] ? View.VISIBLE : View.GONE );
			label.setVisibility( registerDisplayInputs[i] ? View.VISIBLE : View.GONE );
			if( editText.getText().toString().equalsIgnoreCase( "" ) ) {
				editText.setText( "" );
			}
		}
	}
	
	private void hideSection() {
		LinearLayout buttonGoToContainer = (LinearLayout)findViewById( R.id.button_goto_container );
		LinearLayout registerInputContainer = (LinearLayout)findViewById( R.id.register_input_container );

		// button section
		buttonGoToContainer.setVisibility( View.VISIBLE );
		
		// input section
		registerInputContainer.setVisibility( View.GONE );

   		TextView prompt = (TextView)findViewById( R.id.register_prompt );
		prompt.setText( getString( R.string.register_prompt_goto ) );
	}
	
	// an input value of null causes the input values to not be overwritten
	// once a registration has been submitted, the inputs and the cancel button are disabled
	private void setInputAvailability( final String[] inputValues ) {
		boolean enabled = true;
		
		if( this.registrationInfo.registrationSubmitted == true ) {
			enabled = false;
		}
		
		// setup input fields
		final int fieldIds[] = { R.id.register_username, R.id.register_email, R.id.register_password };
    	for( int i = 0; i < fieldIds.length; i++ ) {
    		EditText editText = (EditText)findViewById( fieldIds[i] );
    		editText.setEnabled( enabled );
    		if( inputValues != null ) {
    			editText.setText( inputValues[i] );
    		}
    	}
 		
    	Button cancelButton = (Button)findViewById( R.id.button_cancel );
    	cancelButton.setEnabled( enabled );
	}
	
	// regular expression for email validation
	private boolean isEmailAddress( String emailAddress ) {
		// matches() requires the whole string to fit the pattern, and the total is capped at 50
		// characters, the same as MAXIMUM_EMAIL_LENGTH.
		Pattern pattern = Pattern.compile( "([\\w-]+(?:\\.[\\w-]+)*@(?:[\\w-]+\\.)+\\w{2,7})\\b", Pattern.CASE_INSENSITIVE );
		Matcher matcher = pattern.matcher( emailAddress );
		if( matcher.matches() && emailAddress.length() <= 50 ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	// checks for for valid characters only
	private boolean isValidAlphaNumericField( String field ) {
		boolean result = false;
		int size = field.length();
		// Length must be 4 to 30 inclusive, and every character must be in the set. An empty
		// string, "abc" or "abc!" all fail.
		if( size >= MINIMUM_INPUT_LENGTH && size <= MAXIMUM_INPUT_LENGTH ) {
			result = true;
			String validChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789*=-_~";
			for( int i = 0; i < size; i++ ) {
				char currentChar = field.charAt( i );
				
				if( validChars.indexOf( currentChar ) == -1 ) {
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void destroyViews() {
		final int fieldIds[] = { R.id.register_username, R.id.register_email, R.id.register_password }; 
		for( int i = 0; i < fieldIds.length; i++ ) {
			// input field
			EditText editText = (EditText)findViewById( fieldIds[i] );
			// Detaches each drawable's callback before removing it, so the drawables no longer
			// reference these views.
			if( editText.getBackground() != null ) {
				editText.getBackground().setCallback( null );
			}
			editText.setBackgroundResource( 0 );
			editText.setTypeface( null );
			editText.setText( null );
		}
	
		final int[] textIds = { R.id.register_prompt, R.id.register_username_label, R.id.register_email_label,
			R.id.register_password_label };
		for( int i = 0; i < textIds.length; i++ ) {
			TextView textView = (TextView)findViewById( textIds[i] );
			textView.setTypeface( null );
			textView.setText( null );
		}
		
		// button mode - types of registration
		final int[] buttonIds = { R.id.button_goto_register,
			R.id.button_goto_signin,
			R.id.button_goto_password,
			R.id.button_goto_facebook,
			R.id.button_cancel,
			R.id.button_register_function };
		for( int i = 0; i < buttonIds.length; i++ ) {
			Button button = (Button)findViewById( buttonIds[i] );
			if( button.getBackground() != null ) {
				button.getBackground().setCallback( null );
			}
			button.setBackgroundResource( 0 );
			button.setTypeface( null );
			button.setText( null );
			button.setOnClickListener( null );
		}
		
		RelativeLayout root = (RelativeLayout)findViewById( R.id.menu_root );
		if( root.getBackground() != null ) {
			root.getBackground().setCallback( null );
		}
		root.setBackgroundResource( 0 );
		
		// destroy the title
		ImageView titleImage = (ImageView)findViewById( R.id.menu_title );
		if( titleImage.getDrawable() != null ) {
			titleImage.getDrawable().setCallback( null );
		}
		titleImage.setImageResource( 0 );
		
		// Runs after the local cleanup, so the views are still available to the steps above.
		super.destroyViews();
	}
}
